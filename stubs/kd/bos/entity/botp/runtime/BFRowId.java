// Stand-in for the application platform (kd.bos): id of a tracked bill row (bill id + entry id).
package kd.bos.entity.botp.runtime;

public class BFRowId {
    private final Long billId;
    private final Long entryId;

    public BFRowId(Long billId, Long entryId) {
        this.billId = billId;
        this.entryId = entryId;
    }

    public Long getBillId() {
        return billId;
    }

    public Long getEntryId() {
        return entryId;
    }
}
