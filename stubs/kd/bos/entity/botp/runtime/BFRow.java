// Stand-in for the application platform (kd.bos): tracked link row (own bill/entry and its source bill/entry).
package kd.bos.entity.botp.runtime;

public class BFRow {
    private final BFRowId id;
    private final BFRowId sId;

    public BFRow(BFRowId id, BFRowId sId) {
        this.id = id;
        this.sId = sId;
    }

    public BFRowId getId() {
        return id;
    }

    /** 来源单据行 */
    public BFRowId getSId() {
        return sId;
    }
}
