// Stand-in for the application platform (kd.bos): cached (random-access) data set.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public interface CachedDataSet {
    /** 从 start 起最多 count 行 */
    List<Row> getList(int start, int count);

    int getRowCount();

    /** 行 [from, to) */
    Iterator<Row> iterator(int from, int to);

    void close();
}
