/*
 * Pushes each request note down to the trade bill for its product type by running a push-and-save
 * operation on tm_reqnote, so that one failure does not stop the rest. During process, failures
 * are collected per note id in errorMap. onReturnOperation later turns each id into one Info-level
 * error record on the operation result, joining that note's messages with commas. Notes with no
 * product type, or with a type number that has no push operation, are skipped.
 */
package kd.tmc.tm.business.opservice.requestnote;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.tm.common.enums.ReqNoteEnum;

/**
 * @description: 需求单按产品类型下推生成交易单，失败信息在操作返回时汇总
 */
public class ReqNotePushTradeService extends AbstractTmcBizOppService {

    /**
     * Instance state shared between process and onReturnOperation; nothing here clears it, so it
     * lasts as long as this service instance.
     */
    Map<Long, List<String>> errorMap = new HashMap<>();

    @Override
    public List<String> getSelector() {
        List<String> selector = super.getSelector();
        selector.add("producttype");
        // number picks the push operation, and name goes into the failure message.
        selector.add("producttype" + ".number");
        selector.add("producttype" + ".name");
        return selector;
    }

    public void process(DynamicObject[] billEntityArray) throws KDException {

        for (DynamicObject entity : billEntityArray) {
            long id = entity.getLong("id");
            DynamicObject protectType = entity.getDynamicObject("producttype");
            if(protectType != null){
                // An empty string means the type has no push operation, and the note is skipped.
                String pushOperation = getPushOperation(protectType.getString("number"));
                if(EmptyUtil.isNotEmpty(pushOperation)){
                    // execOperateWithoutThrow returns the outcome instead of raising, so later
                    // notes are still pushed.
                    OperationResult res = TmcOperateServiceHelper.execOperateWithoutThrow(pushOperation, "tm_reqnote", new Long[]{id}, OperateOption.create());
                    if(!res.isSuccess()) {
                        List<String> errors = errorMap.get(id);
                        if(EmptyUtil.isEmpty(errors)){
                            errors = new ArrayList<>(5);
                            errorMap.put(id, errors);
                        }
                        // The message is the localized "push %s failed:" template filled with the
                        // product type name, followed by the decoded operation errors.
                        errors.add(String.format(ResManager.loadKDString("下推%s失败:", "ReqNotePushTradeService_0", "tmc-tm-business", new Object[0])
                                ,protectType.getString("name")) + TmcOperateServiceHelper.decodeErrorMsg(res));
                    }
                }
            }
        }
    }

    /**
     * Maps the four forex ReqNoteEnum numbers to their push operation names; any other number
     * returns "".
     */
    private String getPushOperation(String number){
        if(ReqNoteEnum.FOREXSPOT.getNumber().equals(number)) {
            return "pushandsavespot";
        } else if(ReqNoteEnum.FOREXFORWARD.getNumber().equals(number)) {
            return "pushandsavefwd";
        } else if(ReqNoteEnum.FOREXSWAPS.getNumber().equals(number)) {
            return "pushandsaveswaps";
        } else if(ReqNoteEnum.FOREXOPTION.getNumber().equals(number)) {
            return "pushandsaveoptions";
        } else {
            return "";
        }
    }

    @Override
    public void onReturnOperation(IOperationResult e) throws KDException {
        super.onReturnOperation(e);
        // All messages collected for one note id are joined with commas into a single error record
        // for that id.
        for(Map.Entry<Long,List<String>> err:errorMap.entrySet()){
            Long id = err.getKey();
            String val = String.join(",",err.getValue());
            OperateErrorInfo errorInfo = new OperateErrorInfo();
            // Set at Info level, so failures appear as informational entries on the result.
            errorInfo.setLevel(ErrorLevel.Info);
            errorInfo.setPkValue(id);
            errorInfo.setMessage(val);
            e.addErrorInfo(errorInfo);
        }
    }

}
