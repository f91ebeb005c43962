// Stand-in for the host platform's ORM utilities.
package kd.bos.dataentity.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public final class OrmUtils {

    private OrmUtils() {
    }

    /** A deep copy of the data entity as the given type; clearPk leaves the copy's ids empty. */
    public static Object clone(DynamicObject dataEntity, DynamicObjectType type, boolean onlyDbProperty, boolean clearPk) {
        return dataEntity.cloneAs(type, clearPk);
    }
}
