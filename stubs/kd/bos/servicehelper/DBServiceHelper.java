// Stand-in for the host platform's id generator: the store's one generator.
package kd.bos.servicehelper;

import host.Store;

public final class DBServiceHelper {

    private DBServiceHelper() {
    }

    public static long genGlobalLongId() {
        return Store.newId();
    }
}
