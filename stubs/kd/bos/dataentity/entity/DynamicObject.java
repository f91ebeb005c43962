// Stand-in for the host platform's data entity: values by property, typed by the entity metadata.
// A base-data property holds the referenced row, read from the store when first used; <prop>_id reads and sets
// its id, and a path <prop>.<field> reads through it. A bill's number is its billno.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import host.Prop;
import host.Store;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();

    /** A base-data value not read yet: the referenced row's id. */
    private static final class RefId {
        final Object id;

        RefId(Object id) {
            this.id = id;
        }
    }

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName().toLowerCase(), ((Prop) property).defaultValue());
        }
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public Object getPkValue() {
        return type.getProperty("id") == null ? null : get("id");
    }

    private Prop prop(String name) {
        Prop prop = (Prop) type.getProperty(name);
        if (prop == null) {
            throw new IllegalArgumentException("entity " + type.getName() + " has no property " + name);
        }
        return prop;
    }

    /** The base-data property that a name <prop>_id stands for, or null. */
    private Prop idOf(String name) {
        if (type.getProperty(name) == null && name.endsWith("_id")) {
            Prop prop = (Prop) type.getProperty(name.substring(0, name.length() - 3));
            if (prop != null && "ref".equals(prop.kind)) {
                return prop;
            }
        }
        return null;
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public Object get(String name) {
        int dot = name.indexOf('.');
        if (dot > 0 && type.getProperty(name) == null) {
            DynamicObject ref = getDynamicObject(name.substring(0, dot));
            return ref == null ? null : ref.get(name.substring(dot + 1));
        }
        if ("number".equalsIgnoreCase(name) && type.getProperty(name) == null && type.getProperty("billno") != null) {
            return get("billno");
        }
        Prop ref = idOf(name);
        if (ref != null) {
            Object value = values.get(ref.name.toLowerCase());
            if (value instanceof RefId) {
                return ((RefId) value).id;
            }
            return value == null ? 0L : ((DynamicObject) value).getPkValue();
        }
        Prop prop = prop(name);
        Object value = values.get(prop.name.toLowerCase());
        if (value instanceof RefId) {
            value = Store.loadRef(prop.refEntity, ((RefId) value).id);
            values.put(prop.name.toLowerCase(), value);
        }
        return value;
    }

    public void set(String name, Object value) {
        Prop ref = idOf(name);
        Prop prop = ref != null ? ref : prop(name);
        if ("ref".equals(prop.kind)) {
            boolean empty = value == null || (!(value instanceof DynamicObject) && Prop.toNumberOrZero(value) == 0L);
            values.put(prop.name.toLowerCase(), empty ? null : value instanceof DynamicObject ? value : new RefId(Prop.toNumberOrZero(value)));
        } else if (prop.isCollection()) {
            DynamicObjectCollection rows = (DynamicObjectCollection) values.get(prop.name.toLowerCase());
            if (rows != value) {
                rows.clear();
                if (value != null) {
                    rows.addAll((DynamicObjectCollection) value);
                }
            }
        } else {
            values.put(prop.name.toLowerCase(), prop.convert(value));
        }
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        Object value = get(name);
        return value == null ? 0L : Prop.toNumberOrZero(value);
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null || value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString());
    }

    public boolean getBoolean(String name) {
        return Prop.truth(get(name));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    /**
     * A deep copy typed as the given type (the properties of the same name are copied); base-data
     * values are kept as ids, so the copy reads the referenced rows from the store.
     */
    public DynamicObject cloneAs(DynamicObjectType target, boolean clearPk) {
        DynamicObject copy = new DynamicObject(target);
        for (IDataEntityProperty property : target.getProperties()) {
            Prop prop = (Prop) property;
            String key = prop.name.toLowerCase();
            if (type.getProperty(prop.name) == null || clearPk && "id".equals(key)) {
                continue;
            }
            Object value = values.get(key);
            if (prop.isCollection()) {
                DynamicObjectCollection rows = (DynamicObjectCollection) copy.values.get(key);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add(row.cloneAs(prop.itemType, clearPk));
                }
            } else if ("ref".equals(prop.kind)) {
                Object id = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value instanceof RefId ? ((RefId) value).id : value;
                copy.set(prop.name, id);
            } else {
                copy.values.put(key, value instanceof Date ? new Date(((Date) value).getTime()) : value);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return type.getName() + "#" + getPkValue();
    }
}
