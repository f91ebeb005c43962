// Stand-in for the host platform's operation service: runs an operation of an entity as its
// metadata (host.Metadata) defines it. The operation's validators run first (a bill with errors is
// dropped; a validator that throws fails the whole operation with its message); then, in one
// transaction of the store, the services' beforeProcess, the new bill status of submit / unsubmit
// / audit / unaudit (and the audit date), the services' process, the effect (store the bills, a new
// one with its create time and, with no status, status A; delete them; or for a push make, save and
// link the target bills, the source bills themselves not stored), the services' beforeCommit; then
// afterProcess and onReturnOperation. A failure rolls the store back (but for what a transaction of
// its own committed), calls handlerException, then onReturnOperation.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import host.Convert;
import host.Metadata;
import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.fbp.business.opservice.AbstractTmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public final class OperationServiceHelper {

    private static final Log LOG = LogFactory.getLog(OperationServiceHelper.class);
    private static final List<String> TYPES = Arrays.asList("save", "submit", "unsubmit", "audit", "unaudit", "delete");

    private OperationServiceHelper() {
    }

    /**
     * Bills are read from the in-memory store rather than the platform's database; a key with no
     * stored bill becomes an error in the result, and the bills that were found still run.
     */
    public static OperationResult executeOperate(String operateKey, String entity, Object[] pks, OperateOption option) {
        OperationResult result = new OperationResult();
        List<DynamicObject> bills = new ArrayList<>();
        for (Object pk : pks) {
            DynamicObject bill = Store.load(entity, pk);
            if (bill == null) {
                result.addErrorInfo(new OperateErrorInfo(pk, BusinessDataServiceHelper.notFound(entity, pk)));
            } else {
                bills.add(bill);
            }
        }
        return execute(operateKey, entity, bills, option, result);
    }

    public static OperationResult executeOperate(String operateKey, String entity, DynamicObject[] dataEntities, OperateOption option) {
        return execute(operateKey, entity, new ArrayList<>(Arrays.asList(dataEntities)), option, new OperationResult());
    }

    private static OperationResult execute(String key, String entity, List<DynamicObject> bills, OperateOption option, OperationResult result) {
        JSONObject operation = Metadata.operation(entity, key);
        if (operation == null) {
            result.addErrorInfo(new OperateErrorInfo(null, String.format("%s has no operation %s.", entity, key)));
            return result;
        }
        OperateOption options = option == null ? OperateOption.create() : option;
        String type = operation.getString("type") != null ? operation.getString("type") : TYPES.contains(key) ? key : "custom";
        String name = operation.getString("name") != null ? operation.getString("name") : key;
        for (String validatorClass : classes(operation, "validators")) {
            if (bills.isEmpty()) {
                break;
            }
            ExtendedDataEntity[] dataEntities = bills.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            AbstractTmcBizOppValidator validator = (AbstractTmcBizOppValidator) newInstance(validatorClass);
            Map<ExtendedDataEntity, List<String>> found;
            try {
                found = validator.run(key, name, options, dataEntities);
            } catch (RuntimeException e) {
                fail(result, e);
                return result;
            }
            for (Map.Entry<ExtendedDataEntity, List<String>> errors : found.entrySet()) {
                DynamicObject bill = errors.getKey().getDataEntity();
                errors.getValue().forEach(message -> result.addErrorInfo(new OperateErrorInfo(bill.getPkValue(), message)));
                bills.remove(bill);
            }
        }
        if (bills.isEmpty()) {
            result.setSuccess(false);
            return result;
        }
        DynamicObject[] dataEntities = bills.toArray(new DynamicObject[0]);
        List<AbstractTmcBizOppService> services = classes(operation, "services").stream()
                .map(c -> (AbstractTmcBizOppService) newInstance(c)).collect(Collectors.toList());
        services.forEach(s -> s.init(options, result));
        Object snapshot = Store.snapshot();
        try {
            List<ExtendedDataEntity> extended = bills.stream().map(ExtendedDataEntity::new).collect(Collectors.toList());
            services.forEach(s -> s.beforeProcess(extended));
            setStatus(type, dataEntities);
            services.forEach(s -> s.process(dataEntities));
            effect(type, operation, entity, dataEntities, options);
            services.forEach(s -> s.beforeCommit(dataEntities));
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            fail(result, e);
            try {
                services.forEach(s -> s.handlerException(dataEntities));
            } catch (RuntimeException again) {
                fail(result, again);
            }
            services.forEach(s -> s.onReturnOperation(result));
            return result;
        }
        for (DynamicObject bill : dataEntities) {
            result.getSuccessPkIds().add(bill.getPkValue());
        }
        try {
            services.forEach(s -> s.afterProcess(dataEntities));
        } catch (RuntimeException e) {
            fail(result, e);
        }
        services.forEach(s -> s.onReturnOperation(result));
        return result;
    }

    /** The messages of an operation result, one after another. */
    public static String messages(OperationResult result) {
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.joining("; "));
    }

    private static void fail(OperationResult result, RuntimeException e) {
        if (!(e instanceof KDBizException)) {
            LOG.error(e);
        }
        result.addErrorInfo(new OperateErrorInfo(null, e.getMessage() == null ? e.toString() : e.getMessage()));
    }

    private static List<String> classes(JSONObject operation, String name) {
        JSONArray classes = operation.getJSONArray(name);
        return classes == null ? new ArrayList<>() : classes.toJavaList(String.class);
    }

    private static Object newInstance(String className) {
        try {
            return Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private static void setStatus(String type, DynamicObject[] bills) {
        String status = "submit".equals(type) ? "B" : "audit".equals(type) ? "C" : "unsubmit".equals(type) || "unaudit".equals(type) ? "A" : null;
        for (DynamicObject bill : bills) {
            if (status != null && bill.getDataEntityType().getProperty("billstatus") != null) {
                bill.set("billstatus", status);
            }
            // the platform's audit date field follows audit and unaudit
            if (("audit".equals(type) || "unaudit".equals(type)) && bill.getDataEntityType().getProperty("auditdate") != null) {
                bill.set("auditdate", "audit".equals(type) ? new java.util.Date() : null);
            }
        }
    }

    private static void effect(String type, JSONObject operation, String entity, DynamicObject[] bills, OperateOption option) {
        for (DynamicObject bill : bills) {
            if ("delete".equals(type)) {
                Store.delete(entity, bill.getPkValue());
            } else if ("push".equals(type)) {
                String target = operation.getString("target");
                for (DynamicObject targetBill : Convert.make(bill, target, operation.getString("rule"), option)) {
                    OperationResult saved = executeOperate("save", target, new DynamicObject[]{targetBill}, option);
                    if (!saved.isSuccess()) {
                        throw new KDBizException(messages(saved));
                    }
                }
            } else if (TYPES.contains(type)) {
                if ("save".equals(type) && bill.getDataEntityType().getProperty("billstatus") != null && bill.getString("billstatus").isEmpty()) {
                    bill.set("billstatus", "A");
                }
                // the platform's create time field is filled when a bill is first saved
                if ("save".equals(type) && bill.getDataEntityType().getProperty("createtime") != null && bill.get("createtime") == null) {
                    bill.set("createtime", new java.util.Date());
                }
                Store.save(bill);
            }
        }
    }
}
