// Stand-in for the framework library's database routes (the names that kd.bos.db.DB takes).
package kd.tmc.fbp.common.constant;

public final class DBRouteConst {

    public static final String META = "meta";
    public static final String SYS = "sys";
    public static final String TC = "tc";

    private DBRouteConst() {
    }
}
