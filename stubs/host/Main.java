// Host stand-in: the runner, doing the host's part from the command line.
//   DATA.json ENTITY OPERATION [ID ...]   runs the operation on those bills through OperationServiceHelper
//                                         (no ids: on every stored row of the entity, as a scheduled run)
//   DATA.json upgrade CLASS               calls the IUpgradeService's beforeExecuteSqlWithResult
//   DATA.json call SERVICE METHOD ARGS... calls the public method of the service that ServiceFactory hands out for the
//                                         interface SERVICE, the arguments parsed to its parameter types (Long,
//                                         BigDecimal ... by their String constructor, Date as yyyy-MM-dd)
// DATA.json holds rows by entity: {"bd_currency":[{"id":1,"number":"CNY"}], "tm_reqlimit":[{...}]};
// a base-data property gives the referenced row's id, an entry an array of rows, a multi base-data
// property an array of ids, a date "yyyy-MM-dd"; "option" gives the operation's variables; "sql" holds
// statements run on the H2 database (host.Sql) for the code's own SQL; "links" holds push links
// [source entity, source id, target entity, target id] (a bill made from another); "form" holds, by entity, the
// operation's bills as the user's form holds them: a row whose id is not stored is a new bill, a row of a stored
// id gives the fields changed (an entry given whole). The store keeps them as stored until the operation saves.
// It prints the operation result, then every stored row (properties at their default left out) and the push links;
// an upgrade prints the UpgradeResult, then the rows of every H2 table that has rows (null columns left out);
// a call prints what the method returns as JSON.
package host;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.ServiceFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException {
        if (args.length < 3) {
            System.err.println("usage: DATA.json ENTITY OPERATION [ID ...] | DATA.json upgrade CLASS | DATA.json call SERVICE METHOD ARGS...");
            System.exit(2);
        }
        JSONObject data = loadFile(args[0]);
        if ("upgrade".equals(args[1])) {
            IUpgradeService upgrade = (IUpgradeService) Class.forName(args[2]).getDeclaredConstructor().newInstance();
            print(upgrade.beforeExecuteSqlWithResult("1.0", "1", "tbo", ""), System.out);
            printTables(System.out);
            return;
        }
        if ("call".equals(args[1])) {
            System.out.println(JSON.toJSONString(call(args[2], args[3], Arrays.copyOfRange(args, 4, args.length))));
            return;
        }
        List<Object> ids = new ArrayList<>();
        for (int i = 3; i < args.length; i++) {
            ids.add(Long.valueOf(args[i]));
        }
        if (args.length == 3) {
            // no ids: every stored row of the entity, as a schedule plan without a filter runs it
            Store.rows(args[1]).forEach(row -> ids.add(row.getPkValue()));
        }
        print(run(data, args[1], args[2], ids.toArray()), System.out);
        printStore(System.out);
    }

    /** {@link #load} of the data file at the path (UTF-8). */
    public static JSONObject loadFile(String path) throws IOException {
        return load(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
    }

    /** Clears the store and the H2 tables, fills them with the rows and SQL of a data file; returns the file. */
    public static JSONObject load(String json) {
        JSONObject data = JSON.parseObject(json, Feature.OrderedField);
        Store.clear();
        Sql.clear();
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            if (Arrays.asList("option", "sql", "links", "form").contains(entry.getKey())) {
                continue;
            }
            for (Object row : (JSONArray) entry.getValue()) {
                DynamicObject bill = new DynamicObject(Metadata.type(entry.getKey()));
                fill(bill, (JSONObject) row);
                Store.save(bill);
            }
        }
        for (Object link : data.containsKey("links") ? data.getJSONArray("links") : new JSONArray()) {
            JSONArray l = (JSONArray) link;
            Store.link(l.getString(0), l.getLongValue(1), l.getString(2), l.getLongValue(3));
        }
        if (data.containsKey("sql")) {
            Sql.run(data.getJSONArray("sql").toJavaList(String.class));
        }
        return data;
    }

    /** Runs the operation on the bills of these ids, as the data file's form holds them or else as stored. */
    public static OperationResult run(JSONObject data, String entity, String operation, Object... ids) {
        JSONArray form = data.containsKey("form") ? data.getJSONObject("form").getJSONArray(entity) : null;
        if (form == null) {
            return OperationServiceHelper.executeOperate(operation, entity, ids, option(data));
        }
        List<DynamicObject> bills = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject bill = Store.load(entity, id);
            for (Object row : form) {
                if (((JSONObject) row).getLongValue("id") == ((Number) id).longValue()) {
                    bill = bill == null ? new DynamicObject(Metadata.type(entity)) : bill;
                    fill(bill, (JSONObject) row);
                }
            }
            if (bill == null) {
                throw new IllegalArgumentException(BusinessDataServiceHelper.notFound(entity, id));
            }
            bills.add(bill);
        }
        return OperationServiceHelper.executeOperate(operation, entity, bills.toArray(new DynamicObject[0]), option(data));
    }

    /** Calls the method of the service registered for the interface, the arguments parsed to its parameter types. */
    public static Object call(String service, String method, String... args) throws ReflectiveOperationException {
        Class<?> type = Class.forName(service);
        for (Method candidate : type.getMethods()) {
            if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
                Object[] values = new Object[args.length];
                for (int i = 0; i < args.length; i++) {
                    Class<?> parameter = candidate.getParameterTypes()[i];
                    values[i] = parameter == String.class ? args[i] : parameter == Date.class ? Prop.parseDate(args[i])
                            : parameter.getConstructor(String.class).newInstance(args[i]);
                }
                try {
                    return candidate.invoke(ServiceFactory.getService(type), values);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw e;
                }
            }
        }
        throw new NoSuchMethodException(service + "." + method + " with " + args.length + " arguments");
    }

    public static OperateOption option(JSONObject data) {
        OperateOption option = OperateOption.create();
        JSONObject variables = data.getJSONObject("option");
        if (variables != null) {
            variables.forEach(option::setVariableValue);
        }
        return option;
    }

    private static void fill(DynamicObject row, JSONObject values) {
        for (Map.Entry<String, Object> value : values.entrySet()) {
            Prop prop = (Prop) row.getDataEntityType().getProperty(value.getKey());
            if (prop != null && prop.isCollection()) {
                DynamicObjectCollection rows = row.getDynamicObjectCollection(prop.name);
                rows.clear();
                for (Object item : (JSONArray) value.getValue()) {
                    DynamicObject entryRow = rows.addNew();
                    if ("entry".equals(prop.kind)) {
                        fill(entryRow, (JSONObject) item);
                    } else {
                        entryRow.set("fbasedataid", item);
                    }
                }
            } else {
                row.set(value.getKey(), value.getValue());
            }
        }
    }

    public static void print(OperationResult result, PrintStream out) {
        out.println("success: " + result.isSuccess());
        for (OperateErrorInfo info : result.getAllErrorInfo()) {
            out.println(info.getLevel() + (info.getPkValue() == null ? "" : " [" + info.getPkValue() + "]") + ": " + info.getMessage());
        }
        if (result.getValidateResult() != null) {
            out.println("message: " + result.getValidateResult().getMessage());
        }
    }

    public static void print(UpgradeResult result, PrintStream out) {
        out.println("success: " + result.isSuccess());
        out.println("el: " + result.getEl());
        out.println("log: " + result.getLog());
        if (result.getErrorInfo() != null) {
            out.println("errorInfo: " + result.getErrorInfo());
        }
    }

    public static void printTables(PrintStream out) {
        Sql.tables().forEach((table, rows) -> {
            out.println(table + ":");
            rows.forEach(row -> out.println("  " + JSON.toJSONString(row.entrySet().stream()
                    .filter(e -> e.getValue() != null)
                    .collect(Collectors.toMap(Map.Entry::getKey, e -> plain(e.getValue()), (a, b) -> a, LinkedHashMap::new)))));
        });
    }

    private static Object plain(Object value) {
        if (value instanceof BigDecimal) {
            return new BigDecimal(((BigDecimal) value).stripTrailingZeros().toPlainString());
        }
        return value instanceof Date ? new SimpleDateFormat("yyyy-MM-dd").format((Date) value) : value;
    }

    public static void printStore(PrintStream out) {
        Store.tables().forEach((table, rows) -> {
            out.println(table + ":");
            rows.values().forEach(row -> out.println("  " + JSON.toJSONString(toMap(row, table))));
        });
        if (!Store.links().isEmpty()) {
            out.println("links:");
            Store.links().forEach(l -> out.println("  " + l.source + " " + l.sourceId + " -> " + l.target + " " + l.targetId));
        }
    }

    private static Map<String, Object> toMap(DynamicObject row, String table) {
        Map<String, Object> map = new LinkedHashMap<>();
        if (table != null && !table.equals(row.getDataEntityType().getName())) {
            map.put("entity", row.getDataEntityType().getName());
        }
        for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
            Prop prop = (Prop) property;
            Object value = "ref".equals(prop.kind) ? row.get(prop.name + "_id") : row.get(prop.name);
            if (prop.isCollection()) {
                List<Object> items = new ArrayList<>();
                for (DynamicObject item : (DynamicObjectCollection) value) {
                    items.add("entry".equals(prop.kind) ? toMap(item, null) : item.get("fbasedataid_id"));
                }
                value = items.isEmpty() ? null : items;
            } else if (value instanceof Date) {
                value = new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            boolean isDefault = value == null || "".equals(value) || Boolean.FALSE.equals(value)
                    || value instanceof BigDecimal && ((BigDecimal) value).signum() == 0
                    || value instanceof Number && !(value instanceof BigDecimal) && ((Number) value).longValue() == 0;
            if (!isDefault) {
                map.put(prop.name, value);
            }
        }
        return map;
    }
}
