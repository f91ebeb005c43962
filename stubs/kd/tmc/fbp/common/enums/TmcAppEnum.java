// Stand-in for the framework library's treasury applications (their ids key the app parameters).
package kd.tmc.fbp.common.enums;

public enum TmcAppEnum {

    TM("tm");

    private final String id;

    TmcAppEnum(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}
