/*
 * Converts a quantity in some unit into the material's base unit using a conversion row from
 * bd_measureunitconv, then rounds it to the base unit's precision with that unit's rounding mode.
 * The overload without a cache makes a fresh map for each call, while the cached overload lets
 * callers share lookups across rows, and getConv queries only on a cache miss. A missing input,
 * the same unit, no conversion row, or an unusable ratio each return the quantity unchanged.
 */
package kd.qmc.qcbd.common.util;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 数量换算为基本单位数量（按物料单位换算关系 bd_measureunitconv 及基本单位精度、舍入方式）；同单位或无换算关系时不变
 */
public class BaseUnitQtyConVertUtil {

    public static BigDecimal getQtyConvert(long materialId, long unitId, BigDecimal qty, DynamicObject baseUnit) {
        return getQtyConvert(materialId, unitId, qty, baseUnit, new HashMap<>(4));
    }

    /**
     * @param cacheMap 换算关系缓存，键为 物料_单位_基本单位，同一次调用的多行共用
     */
    public static BigDecimal getQtyConvert(Long materialId, Long unitId, BigDecimal qty, DynamicObject baseUnit,
            Map<String, DynamicObject> cacheMap) {
        if (qty == null || baseUnit == null || unitId == null) {
            return qty;
        }
        long baseUnitId = baseUnit.getLong("id");
        // Long is unboxed here, so the units are compared by value.
        if (unitId == baseUnitId) {
            return qty;
        }
        String key = materialId + "_" + unitId + "_" + baseUnitId;
        // containsKey is used instead of a null check, so a missing conversion, cached as null, is
        // remembered and not queried again.
        if (!cacheMap.containsKey(key)) {
            cacheMap.put(key, getConv(materialId, unitId, baseUnitId));
        }
        DynamicObject conv = cacheMap.get(key);
        if (conv == null) {
            return qty;
        }
        BigDecimal num = conv.getBigDecimal("numerator");
        BigDecimal den = conv.getBigDecimal("denominator");
        // The row may be stored base to unit; swapping numerator and denominator then still maps
        // unit to base. For example, with unit box, base piece and only the row piece→box 1/12,
        // the swap gives 12/1, so 3 box becomes 36.
        if (conv.getLong("measureunitid") != unitId) {
            BigDecimal swap = num;
            num = den;
            den = swap;
        }
        if (num == null || den == null || den.signum() == 0) {
            return qty;
        }
        // The intermediate result is kept at 10 decimals before the final rounding to the unit's
        // precision.
        BigDecimal base = qty.multiply(num).divide(den, 10, RoundingMode.HALF_UP);
        String account = baseUnit.getString("precisionaccount");
        // precisionaccount 2 rounds down, 3 rounds up, and anything else rounds half-up; for
        // example, 2.345 at precision 2 gives 2.34, 2.35 and 2.35.
        RoundingMode mode = "2".equals(account) ? RoundingMode.DOWN : "3".equals(account) ? RoundingMode.UP : RoundingMode.HALF_UP;
        return base.setScale(baseUnit.getInt("precision"), mode);
    }

    /**
     * 物料的单位换算行：优先 单位→基本单位，其次反向
     */
    private static DynamicObject getConv(Long materialId, long unitId, long baseUnitId) {
        List<Long> units = Arrays.asList(unitId, baseUnitId);
        DynamicObject reverse = null;
        for (DynamicObject row : QueryServiceHelper.query("bd_measureunitconv",
                "measureunitid, destmeasureunitid, numerator, denominator",
                new QFilter("materialid", "=", materialId).and("measureunitid", "in", units)
                        .and("destmeasureunitid", "in", units).toArray())) {
            long from = row.getLong("measureunitid");
            long to = row.getLong("destmeasureunitid");
            // A unit-to-base row is returned at once, and a base-to-unit row is only kept as a
            // fallback, so when both exist the direct row wins; null means neither was found.
            if (from == unitId && to == baseUnitId) {
                return row;
            }
            if (from == baseUnitId && to == unitId) {
                reverse = row;
            }
        }
        return reverse;
    }
}
