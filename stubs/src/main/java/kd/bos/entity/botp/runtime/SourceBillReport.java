/* Stand-in for the kd.bos host platform: the push result of one source bill. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
    private final Object billId;
    private final String billNo;
    private final String failMessage;

    public SourceBillReport(Object billId, String billNo, String failMessage) {
        this.billId = billId;
        this.billNo = billNo;
        this.failMessage = failMessage;
    }

    public Object getBillId() { return billId; }
    public boolean isSuccess() { return failMessage == null; }
    public String getFailMessage() { return failMessage == null ? "" : failMessage; }

    @Override
    public String toString() {
        return (billNo == null ? String.valueOf(billId) : billNo) + ": " + (isSuccess() ? "success" : failMessage);
    }
}
