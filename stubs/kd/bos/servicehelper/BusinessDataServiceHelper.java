// Stand-in for the host platform's bill loader, reading the in-memory store (host.Store).
package kd.bos.servicehelper;

import host.Metadata;
import host.Prop;
import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public final class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return Query.load(entity, filters, null).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject row = Store.load(entity, pk);
        if (row == null) {
            throw new KDBizException(notFound(entity, pk));
        }
        return row;
    }

    /** The message for a row of the entity that is not stored. */
    public static String notFound(String entity, Object pk) {
        return String.format("%s %s does not exist.", entity, pk);
    }

    public static DynamicObject loadSingle(String entity, String selectProperties, QFilter[] filters) {
        DynamicObject[] rows = load(entity, selectProperties, filters);
        return rows.length == 0 ? null : rows[0];
    }

    /** The row, or null when there is none. */
    public static DynamicObject loadSingleFromCache(Object pk, String entity) {
        return Store.load(entity, pk);
    }

    // Throws on a missing row, unlike the 2-argument form: its caller (RateSwapSaveOpValidator) reads the row at once.
    public static DynamicObject loadSingleFromCache(Long pk, String entity, String selectProperties) {
        return loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        DynamicObject bill = new DynamicObject(Metadata.type(entity));
        return bill;
    }

    /** Reads the base data that the bills refer to from the store. */
    public static void loadRefence(Object[] dataEntities, DynamicObjectType type) {
        for (Object dataEntity : dataEntities) {
            DynamicObject bill = (DynamicObject) dataEntity;
            for (IDataEntityProperty property : type.getProperties()) {
                if ("ref".equals(((Prop) property).kind)) {
                    bill.get(property.getName());
                }
            }
        }
    }
}
