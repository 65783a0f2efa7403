// Stand-in for the application platform (kd.bos): grouping in progress on a data set.
package kd.bos.algo;

public interface GroupbyDataSet {
    DataSet finish();
}
