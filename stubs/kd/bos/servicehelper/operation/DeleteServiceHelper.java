// Stand-in for the host platform's delete service: removes rows without an operation.
package kd.bos.servicehelper.operation;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    /**
     * Deletes the rows of the entity (its name or type) that pass the filters (a QFilter[]) or
     * have the given primary keys; returns how many went.
     */
    public static int delete(Object entity, Object filtersOrPks) {
        String name = entity instanceof DynamicObjectType ? ((DynamicObjectType) entity).getName() : entity.toString();
        Object[] pks;
        if (filtersOrPks instanceof QFilter[]) {
            pks = Query.load(name, (QFilter[]) filtersOrPks, null).stream().map(DynamicObject::getPkValue).toArray();
        } else {
            pks = (Object[]) filtersOrPks;
        }
        int count = 0;
        for (Object pk : pks) {
            count += Store.delete(name, pk) ? 1 : 0;
        }
        return count;
    }
}
