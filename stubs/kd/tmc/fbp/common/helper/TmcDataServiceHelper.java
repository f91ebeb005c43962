// Stand-in for the framework library's data service, on top of the host's loaders.
package kd.tmc.fbp.common.helper;

import host.Query;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcDataServiceHelper {

    private TmcDataServiceHelper() {
    }

    public static int count(String entity, QFilter[] filters) {
        return Query.load(entity, filters, null).size();
    }

    /** exists(entity, QFilter[]) or exists(primary key, entity). */
    public static boolean exists(Object entityOrPk, Object filtersOrEntity) {
        if (filtersOrEntity instanceof QFilter[]) {
            return QueryServiceHelper.exists(entityOrPk.toString(), filtersOrEntity);
        }
        return Store.load(filtersOrEntity.toString(), entityOrPk) != null;
    }

    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectProperties, filters);
    }

    /**
     * In this stub selectProperties is ignored and whole rows are loaded in orderBy order, unlike
     * the library helper, which loads only the listed properties.
     */
    public static DynamicObject[] load(String entity, String selectProperties, QFilter[] filters, String orderBy) {
        return Query.load(entity, filters, orderBy).toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    /** loadSingle(entity, select properties, QFilter[]) or loadSingle(primary key, entity, select properties). */
    public static DynamicObject loadSingle(Object entityOrPk, String selectOrEntity, Object filtersOrSelect) {
        if (filtersOrSelect instanceof QFilter[]) {
            return BusinessDataServiceHelper.loadSingle(entityOrPk.toString(), selectOrEntity, (QFilter[]) filtersOrSelect);
        }
        return BusinessDataServiceHelper.loadSingle(entityOrPk, selectOrEntity);
    }

    // Throws on a missing row, unlike BusinessDataServiceHelper's: TradeBillCfgOpService reads the row at once.
    public static DynamicObject loadSingleFromCache(Long pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject newDynamicObject(String entity) {
        return BusinessDataServiceHelper.newDynamicObject(entity);
    }
}
