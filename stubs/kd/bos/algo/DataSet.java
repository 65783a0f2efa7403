// Stand-in for the application platform (kd.bos): row set produced by a query.
package kd.bos.algo;

public interface DataSet extends Iterable<Row>, AutoCloseable {
    /** 按列分组（finish 后得到这些列的去重行） */
    GroupbyDataSet groupBy(String[] columns);

    CachedDataSet cache(CacheHint hint);

    /** 从 start 起最多 count 行 */
    DataSet limit(int start, int count);

    @Override
    void close();
}
