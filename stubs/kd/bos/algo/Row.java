// Stand-in for the application platform (kd.bos): one row of a data set (columns by name, case-insensitive).
package kd.bos.algo;

import java.math.BigDecimal;

public interface Row {
    Object get(String column);

    Long getLong(String column);

    Integer getInteger(String column);

    String getString(String column);

    BigDecimal getBigDecimal(String column);
}
