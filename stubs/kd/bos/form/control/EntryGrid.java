// Stand-in for the application platform (kd.bos): entry grid control.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.CellClickListener;

/** 分录表格控件：勾选行、单元格点击监听与点击记录。 */
public class EntryGrid {

    private int[] selectRows = new int[0];
    private final List<CellClickListener> cellClickListeners = new ArrayList<>();
    private final List<String> clickedCells = new ArrayList<>();

    public int[] getSelectRows() {
        return selectRows;
    }

    /** 测试钩子：设置勾选行。 */
    public void setSelectRows(int... rows) {
        selectRows = rows;
    }

    public void addCellClickListener(CellClickListener listener) {
        cellClickListeners.add(listener);
    }

    public List<CellClickListener> getCellClickListeners() {
        return cellClickListeners;
    }

    /** 点击单元格，记为 "key:row"。 */
    public void clickCell(String key, int row) {
        clickedCells.add(key + ":" + row);
    }

    public List<String> getClickedCells() {
        return clickedCells;
    }
}
