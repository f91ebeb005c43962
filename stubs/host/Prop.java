// Host stand-in: one property of an entity type, read from the entity metadata files.
package host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Prop implements IDataEntityProperty {

    /** text, long, int, decimal, amount, boolean, date, ref (base data), mulref (multi base data), entry */
    public final String kind;
    public final String name;
    /** the referenced entity of a ref or mulref */
    public final String refEntity;
    /** the row type of an entry or mulref */
    public DynamicObjectType itemType;
    private final String displayName;

    public Prop(String name, String kind, String refEntity, String displayName) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.displayName = displayName == null ? name : displayName;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public LocaleString getDisplayName() {
        return new LocaleString(displayName);
    }

    public boolean isCollection() {
        return "entry".equals(kind) || "mulref".equals(kind);
    }

    public Object defaultValue() {
        switch (kind) {
            case "text": return "";
            case "long": return 0L;
            case "int": return 0;
            case "decimal":
            case "amount": return BigDecimal.ZERO;
            case "boolean": return Boolean.FALSE;
            case "entry":
            case "mulref": return new DynamicObjectCollection(itemType);
            default: return null;
        }
    }

    /** Converts a value set on this property to the property's own type. */
    public Object convert(Object value) {
        if (value == null) {
            switch (kind) {
                case "long": return 0L;
                case "int": return 0;
                case "boolean": return Boolean.FALSE;
                default: return null;
            }
        }
        switch (kind) {
            case "text": return value instanceof DynamicObject ? String.valueOf(((DynamicObject) value).getPkValue()) : value.toString();
            case "long": return toNumber(value).longValue();
            case "int": return toNumber(value).intValue();
            case "decimal":
            case "amount": return value instanceof BigDecimal ? value : new BigDecimal(toNumber(value).toString());
            case "boolean": return truth(value);
            case "date": return value instanceof Date ? new Date(((Date) value).getTime()) : parseDate(value.toString());
            default: return value;
        }
    }

    /** A value read as a boolean: a Boolean as it is, else the text "true" (any case) or "1" is true, null false. */
    public static boolean truth(Object value) {
        return value instanceof Boolean ? (Boolean) value : value != null && ("true".equalsIgnoreCase(value.toString()) || "1".equals(value.toString()));
    }

    public static long toNumberOrZero(Object value) {
        return toNumber(value).longValue();
    }

    static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0 : new BigDecimal(text);
    }

    public static Date parseDate(String text) {
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date (yyyy-MM-dd): " + text);
        }
    }
}
