// Stand-in for the host platform's transactions: a new transaction over the H2 database and the store.
package kd.bos.db.tx;

public final class TX {

    private TX() {
    }

    public static TXHandle requiresNew() {
        return new TXHandle();
    }
}
