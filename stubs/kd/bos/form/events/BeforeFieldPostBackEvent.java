// Stand-in for the application platform (kd.bos): event before a field value is posted back.
package kd.bos.form.events;

/** 字段值回传前事件，可取消。 */
public class BeforeFieldPostBackEvent {

    private final Object value;
    private boolean cancel;

    public BeforeFieldPostBackEvent(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
