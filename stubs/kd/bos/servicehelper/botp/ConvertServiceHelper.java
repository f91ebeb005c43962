// Stand-in for the host platform's push service: makes the target bills from the selected source bills by
// the rule (host.Convert); pushAndSave also saves them through the target's save operation and links them
// to their source, and on any failure leaves the store as it was.
package kd.bos.servicehelper.botp;

import host.Convert;
import host.Metadata;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class ConvertServiceHelper {

    private ConvertServiceHelper() {
    }

    public static ConvertOperationResult push(PushArgs args) {
        return push(args, false);
    }

    public static ConvertOperationResult pushAndSave(PushArgs args) {
        return push(args, true);
    }

    private static ConvertOperationResult push(PushArgs args, boolean save) {
        ConvertOperationResult result = new ConvertOperationResult();
        String source = args.getSourceEntityNumber();
        String target = args.getTargetEntityNumber();
        if (args.getRuleId() != null && Metadata.rule(args.getRuleId()) == null) {
            result.setMessage(String.format("No convert rule %s.", args.getRuleId()));
            return result;
        }
        OperateOption option = OperateOption.create();
        args.getCustomParams().forEach(option::setVariableValue);
        Object snapshot = save ? Store.snapshot() : null;
        for (ListSelectedRow row : args.getSelectedRows()) {
            DynamicObject sourceBill = Store.load(source, row.getPrimaryKeyValue());
            if (sourceBill == null) {
                result.getBillReports().add(new SourceBillReport(row.getPrimaryKeyValue(), BusinessDataServiceHelper.notFound(source, row.getPrimaryKeyValue())));
                continue;
            }
            for (DynamicObject targetBill : Convert.make(sourceBill, target, args.getRuleId(), option)) {
                if (save) {
                    OperationResult saved = OperationServiceHelper.executeOperate("save", target, new DynamicObject[]{targetBill}, option);
                    if (!saved.isSuccess()) {
                        result.getBillReports().add(new SourceBillReport(sourceBill.getPkValue(), OperationServiceHelper.messages(saved)));
                        continue;
                    }
                }
                result.getTargets().add(targetBill);
            }
        }
        if (save && !result.isSuccess()) {
            Store.restore(snapshot);
            result.getTargets().clear();
        }
        return result;
    }
}
