// Host stand-in: reads the entity metadata files (metadata/<entity>.json on the class path) and the
// convert rules (rules/<rule id>.json). An entity file holds:
//   "base": the entity whose table stores its rows (optional),
//   "properties": name -> "text" | "long" | "int" | "decimal" | "amount" | "boolean" | "date"
//                 | "<entity>" (base data) | "<entity>[]" (multi base data) | { entry properties },
//                 a type may be followed by "|display name",
//   "operations": key -> { "type": save | submit | unsubmit | audit | unaudit | delete | push | custom
//                 (default: the key if it names a type, else custom), "name": the name that validators
//                 get as the operation name (optional, default: the key), "validators": [classes],
//                 "services": [classes], for a push "target" and "rule" }.
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.AmountProp;

public final class Metadata {

    private static final String[] KINDS = {"text", "long", "int", "decimal", "amount", "boolean", "date"};
    private static final Map<String, JSONObject> FILES = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Metadata() {
    }

    private static JSONObject read(String path) {
        InputStream in = Metadata.class.getClassLoader().getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try (InputStream stream = in) {
            return JSON.parseObject(new String(readAll(stream), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean exists(String entity) {
        return file(entity) != null;
    }

    /** The entity's base entity, or null. */
    public static String base(String entity) {
        JSONObject file = file(entity);
        return file == null ? null : file.getString("base");
    }

    private static JSONObject file(String entity) {
        return FILES.computeIfAbsent(entity.toLowerCase(), e -> read("metadata/" + e + ".json"));
    }

    public static synchronized MainEntityType type(String name) {
        String entity = name.toLowerCase();
        MainEntityType type = TYPES.get(entity);
        if (type == null) {
            JSONObject file = file(entity);
            if (file == null) {
                throw new IllegalArgumentException("no metadata for entity " + entity);
            }
            String base = file.getString("base");
            type = new MainEntityType(entity, base == null ? null : type(base).getStorage());
            if (base == null) {
                type.getProperties().add(new Prop("id", "long", null, null));
            } else {
                type.getProperties().addAll(type(base).getProperties());
            }
            addProperties(type, file.getJSONObject("properties"));
            TYPES.put(entity, type);
        }
        return type;
    }

    private static void addProperties(DynamicObjectType type, JSONObject properties) {
        if (properties == null) {
            return;
        }
        for (Map.Entry<String, Object> entry : properties.entrySet()) {
            String name = entry.getKey();
            IDataEntityProperty old = type.getProperty(name);
            if (old != null) {
                type.getProperties().remove(old);
            }
            if (entry.getValue() instanceof JSONObject) {
                Prop prop = new Prop(name, "entry", null, null);
                prop.itemType = rowType(name);
                addProperties(prop.itemType, (JSONObject) entry.getValue());
                type.getProperties().add(prop);
                continue;
            }
            String[] spec = entry.getValue().toString().split("\\|", 2);
            String kind = spec[0];
            String display = spec.length > 1 ? spec[1] : null;
            if ("amount".equals(kind)) {
                type.getProperties().add(new AmountProp(name, display));
            } else if (java.util.Arrays.asList(KINDS).contains(kind)) {
                type.getProperties().add(new Prop(name, kind, null, display));
            } else if (kind.endsWith("[]")) {
                String ref = kind.substring(0, kind.length() - 2);
                Prop prop = new Prop(name, "mulref", ref, display);
                prop.itemType = rowType(name);
                prop.itemType.getProperties().add(new Prop("fbasedataid", "ref", ref, null));
                type.getProperties().add(prop);
            } else {
                type.getProperties().add(new Prop(name, "ref", kind, display));
            }
        }
    }

    private static DynamicObjectType rowType(String name) {
        DynamicObjectType rowType = new DynamicObjectType(name);
        rowType.getProperties().add(new Prop("id", "long", null, null));
        rowType.getProperties().add(new Prop("seq", "int", null, null));
        return rowType;
    }

    /** The operation of an entity with the given key, or null when the entity has none. */
    public static JSONObject operation(String entity, String key) {
        JSONObject file = file(entity);
        JSONObject operations = file == null ? null : file.getJSONObject("operations");
        return operations == null ? null : operations.getJSONObject(key);
    }

    public static JSONObject rule(String ruleId) {
        return read("rules/" + ruleId + ".json");
    }
}
