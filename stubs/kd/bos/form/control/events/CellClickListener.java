// Stand-in for the application platform (kd.bos): cell click listener.
package kd.bos.form.control.events;

/** 单元格点击监听。 */
public interface CellClickListener {
}
