// Stand-in for the host platform's report on a source bill that a push could not convert.
package kd.bos.entity.botp.runtime;

public class SourceBillReport {

    private final Object billId;
    private final String message;

    public SourceBillReport(Object billId, String message) {
        this.billId = billId;
        this.message = message;
    }

    @Override
    public String toString() {
        return billId + ": " + message;
    }
}
