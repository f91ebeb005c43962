/*
 * Pushes a combined trade request into forex trade bills for each product type that still has
 * entries without a generated bill, then records whether the request is fully generated. process
 * walks each request's producttype entries and maps each product to a CombReqNoteEnum value, which
 * names the entry collection and the generated-flag field. It runs that value's push operation
 * when any entry is still unflagged. Push failures are stored per request id in errorMap, which
 * onReturnOperation later adds to the result as info-level messages. After pushing, the requests
 * are reloaded so that isalllgenbill reflects the flags as they stand after the pushes.
 */
package kd.tmc.tm.business.opservice.combreqnote;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.IOperationResult;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.common.enums.ProductTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.helper.TmcOperateServiceHelper;
import kd.tmc.tm.common.enums.CombReqNoteEnum;

/**
 * 组合交易申请单，点击下推按钮，若关联子申请单未生成对应的外汇交易单，则只生成子申请单对应的外汇交易单，若全部生成则状态改为已生成子单据
 */
public class CombReqNotePushTradeOpService extends AbstractTmcBizOppService {
	/**
	 * Shared between process and onReturnOperation, and maps a request id to one failure message
	 * per product type whose push failed.
	 */
	Map<Long, List<String>> errorMap = new HashMap<>();

	@Override
	public List<String> getSelector() {
		// Adds each enum value's entry, bill id and generated-flag fields so process can read them
		// from the loaded requests.
		List<String> selectors = super.getSelector();
		selectors.add("producttype");
		selectors.add("isalllgenbill");
		for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
			selectors.add(combReqNote.getEntryName());
			selectors.add(combReqNote.getBillIdName());
			selectors.add(combReqNote.getGenbizbillField());
		}
		return selectors;
	}

	@Override
	public void process(DynamicObject[] dataEntities) throws KDException {
		for (DynamicObject combReq : dataEntities) {
			Long id = combReq.getLong("id");
			DynamicObjectCollection productTypes = combReq.getDynamicObjectCollection("producttype");
			for (DynamicObject productType : productTypes) {
				DynamicObject product = productType.getDynamicObject("fbasedataid");
				// 产品类型
				String number = product.getString("number");
				// 组合申请单，产品分录对应的 获取父款类型
				CombReqNoteEnum combReqNote = CombReqNoteEnum.getByProductType(number);

				// A product type whose entry collection is empty is skipped without pushing.
				DynamicObjectCollection entryEntity = combReq.getDynamicObjectCollection(combReqNote.getEntryName());
				if (entryEntity.isEmpty()) {
					continue;
				}
				// 未生成交易单，再推；已生成交易单，不推
				// 筛选是否全部生成交易单
				Optional opt = entryEntity.stream().filter(e -> !e.getBoolean(combReqNote.getGenbizbillField())).findFirst();
				if (opt.isPresent()) {// 存在未生成交易单的分录
					// 执行下推操作，失败时记录操作提示
					OperationResult res = TmcOperateServiceHelper.execOperateWithoutThrow(combReqNote.getPushType(), "tm_combreqnote",  new Long[] { id }, OperateOption.create());
					if (!res.isSuccess()) {
						List<String> errors = errorMap.get(id);
						if (errors == null) {
							errors = new ArrayList<>(5);
							errorMap.put(id, errors);
						}
						// Fills the localized push-failed template with the product type's enum
						// name and appends the decoded operation error.
						errors.add(String.format(ResManager.loadKDString("下推%s失败:", "CombReqNotePushTradeOpService_0", "tmc-tm-business", new Object[0]), ProductTypeEnum.getEnumById(product.getString("id")).getName()) +
								TmcOperateServiceHelper.decodeErrorMsg(res));
					}
				}
			}
		}

		List<DynamicObject> updateDOs = new ArrayList<>(dataEntities.length);
		List<Object> ids = Arrays.stream(dataEntities).map(v -> v.getPkValue()).collect(Collectors.toList());
		// Reloads from storage instead of using dataEntities, so flags set by the pushes above are
		// seen.
		DynamicObject[] combTradeReqs = TmcDataServiceHelper.load("tm_combreqnote", "isalllgenbill,spotinfo.spisbizbill,forwardinfo.foisbizbill,swapsinfo.swisbizbill,optionsinfo.opisbizbill", new QFilter[]{new QFilter("id", "in", ids)});
		for (DynamicObject comReq : combTradeReqs) {
			// For example, spotinfo with every entry flagged and forwardinfo with one unflagged
			// entry gives false; a request whose collections are all empty is not updated.
			boolean isAllGenBizbill = true;
			boolean hasEntry = false; // 是否有分录，param:spotinfo、forwardinfo、swapsinfo、optionsinfo
			// 父款是否已经生成子申请单
			for (CombReqNoteEnum combReqNote : CombReqNoteEnum.values()) {
				DynamicObjectCollection entries = comReq.getDynamicObjectCollection(combReqNote.getEntryName());
				if (!entries.isEmpty()) {
					hasEntry = true;
					if (!entries.stream().allMatch(e -> e.getBoolean(combReqNote.getGenbizbillField()))) {
						isAllGenBizbill = false;
						// One collection with an unflagged row settles the result, so the
						// remaining collections are not checked.
						break;
					}
				}
			}
			if (hasEntry) {
				// 更新字段：是否已推单
				comReq.set("isalllgenbill", isAllGenBizbill);
				updateDOs.add(comReq);
			}
		}
		if (!updateDOs.isEmpty()) {
			SaveServiceHelper.update(updateDOs.toArray(new DynamicObject[0]));
		}
	}

	@Override
	public void onReturnOperation(IOperationResult result) throws KDException {
		super.onReturnOperation(result);
		// Each request's messages are joined with commas into one info-level entry against its id.
		for (Map.Entry<Long, List<String>> err : errorMap.entrySet()) {
			Long id = err.getKey();
			String val = String.join(",", err.getValue());
			OperateErrorInfo errorInfo = new OperateErrorInfo();
			errorInfo.setLevel(ErrorLevel.Info);
			errorInfo.setPkValue(id);
			errorInfo.setMessage(val);
			result.addErrorInfo(errorInfo);
		}
	}
}
