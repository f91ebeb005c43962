/*
 * On save of an option combination that has a request note number, loads the tm_combreqnote with
 * that billno and reads its composeno. If that value already names a different combination bill,
 * the save gets an error, so each request note is pushed to only one combination.
 */
package kd.tmc.tm.business.validate.optioncom;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

public class OptionCombSaveOpValidator extends AbstractTmcBizOppValidator {

    @Override
    public List<String> getSelector() {
        List<String> sic = super.getSelector();
        sic.add("billno");
        sic.add("reqno");

        return sic;
    }

    @Override
    public void validate(ExtendedDataEntity[] DataEntity) throws KDBizException {

        for (ExtendedDataEntity data : DataEntity) {
            String reqnoteno = data.getDataEntity().getString("reqno");
            String billno = data.getDataEntity().getString("billno");
            // An empty reqno skips the check entirely, and no request note is loaded.
            if (EmptyUtil.isNotEmpty(reqnoteno)) {
                DynamicObject combreqnote = BusinessDataServiceHelper.loadSingle("tm_combreqnote","composeno",new QFilter[] {new QFilter("billno","=",reqnoteno)});
                if(combreqnote != null){

                    String composeno = combreqnote.getString("composeno");
                    // Example: composeno "A" with billno "B" fails. composeno equal to billno
                    // passes, so re-saving the same combination is allowed. An empty composeno
                    // means the note has not been pushed yet.
                    if(EmptyUtil.isNotEmpty(composeno) && !StringUtils.equals(composeno, billno)){
                        this.addErrorMessage(data, ResManager.loadKDString("组合交易已下推，不能重复下推。", "CombTradeSubmitOpValidator_6", "tmc-tm-business"));
                    }
                }
            }
        }
    }
}
