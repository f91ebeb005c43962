// Stand-in for the host platform's save service: stores the bills as they are, without an operation.
package kd.bos.servicehelper.operation;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public final class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject bill : dataEntities) {
            Store.save(bill);
        }
        return dataEntities;
    }

    /** Stores one bill or an array of bills. */
    public static void update(Object dataEntities) {
        save(dataEntities instanceof DynamicObject ? new DynamicObject[]{(DynamicObject) dataEntities} : (DynamicObject[]) dataEntities);
    }
}
