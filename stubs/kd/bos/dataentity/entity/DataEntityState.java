// Stand-in for the application platform (kd.bos): state of a data entity.
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean fromDatabase;

    /** 是否从数据库加载（新建的行为 false） */
    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }
}
