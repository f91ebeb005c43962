// Stand-in for the application parameter service, over bos_appparameter rows in the store: app
// (the application id), org, key and value (text). The value of a key is the row of the org, else
// the app's row without an org; with neither the parameter is unset: null text, false switch.
package kd.tmc.fbp.common.helper;

import host.Prop;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public final class TmcParameterHelper {

    private TmcParameterHelper() {
    }

    public static String getAppStringParameter(String appId, long orgId, String key) {
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_appparameter", "org,value",
                new QFilter("app", "=", appId).and("key", "=", key).toArray());
        String appValue = null;
        for (DynamicObject row : rows) {
            if (row.getLong("org") == orgId) {
                return row.getString("value");
            }
            if (row.getLong("org") == 0L) {
                appValue = row.getString("value");
            }
        }
        return appValue;
    }

    /** The parameter read as a switch: "true" or "1" is on. */
    public static boolean getAppBoolParameter(String appId, long orgId, String key) {
        String value = getAppStringParameter(appId, orgId, key);
        return value != null && Prop.truth(value.trim());
    }
}
