/*
 * Drives single-value judgments through CheckProjectCaleFactory, a singleton. judge turns string
 * arguments into a CheckProjectCaleModel, asks the factory for the strategy that matches the match
 * flag and type, and reads its judgmentResultMain. The result is "Y" or "N", or "" when an operand
 * is missing. The factory itself returns null when no strategy fits.
 */
package kd.qmc.qcbd.business.inspbill.project;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.math.BigDecimal;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.qmc.qcbd.business.Fixture;
import kd.qmc.qcbd.common.model.inspbill.project.CheckProjectCaleModel;

/** 经工厂取策略判定单个实测值。 */
class CheckProjectCaleTest {

    private final CheckProjectCaleFactory factory = CheckProjectCaleFactory.getInstance();

    @BeforeEach
    void setUp() {
        Fixture.reset();
    }

    /**
     * Limits and the numeric measured value become BigDecimal only when non-null, so a null stays
     * a missing operand instead of making new BigDecimal throw. A null strategy would fail on this
     * line, which is why the no-strategy cases at the end call the factory directly.
     */
    private String judge(String type, String flag, String spec, String top, String down, String deter, String rat) {
        return factory.getCkProjectStrategy(flag, type).judgmentResultMain(new CheckProjectCaleModel(type, flag, spec,
                top == null ? null : new BigDecimal(top), down == null ? null : new BigDecimal(down), deter,
                rat == null ? null : new BigDecimal(rat)));
    }

    @Test
    void judgesQuantitativeAndQualitativeValues() {
        // With ">=" only the lower limit counts: 5.0 >= 5 gives "Y" even though the upper limit,
        // 0, lies below it.
        assertEquals("Y", judge("A", ">=", "", "0", "5", null, "5.0"));
        // Qualitative values compare regardless of case: measured "y" matches standard "Y".
        assertEquals("Y", judge("B", "=", "Y", null, null, "y", null));
        assertEquals("N", judge("B", "≠", "Y", null, null, "Y", null));
    }

    /** = / ≠ 比标准值，> / >= 比下限，< / <= 比上限，区间比两者；边界两侧 */
    @Test
    void eachMatchFlagJudgesAtItsBoundary() {
        // Each row is flag, standard value, measured value and expected result, all judged against
        // upper limit 8 and lower limit 2. "=" with 5 vs 5.00 shows that numeric equality ignores
        // scale; "[ )" accepts 2 but not 8; "( ]" accepts 8 but not 2.
        String[][] cases = {{"=", "5", "5.00", "Y"}, {"=", "5", "5.01", "N"}, {"≠", "5", "5", "N"}, {"≠", "5", "4", "Y"},
            {">", null, "2", "N"}, {">", null, "2.01", "Y"}, {">=", null, "1.99", "N"}, {"<", null, "8", "N"},
            {"<", null, "7.99", "Y"}, {"<=", null, "8", "Y"}, {"<=", null, "8.01", "N"}, {"[ )", null, "2", "Y"},
            {"[ )", null, "8", "N"}, {"( ]", null, "2", "N"}, {"( ]", null, "8", "Y"}, {"( ]", null, "8.01", "N"}};
        for (String[] c : cases) {
            assertEquals(c[3], judge("A", c[0], c[1], "8", "2", null, c[2]), c[0] + " " + c[2]);
        }
    }

    /** 缺实测值、数值标准值或所需上下限时为 ""；无适用策略时为 null */
    @Test
    void missingOperandOrNoStrategy() {
        assertEquals("", judge("A", "=", "5", null, null, null, null));
        // A standard value that is not a number, "abc", gives "" for type A.
        assertEquals("", judge("A", "=", "abc", null, null, null, "5"));
        // ">" needs the lower limit and "<=" the upper one, so a missing one gives "" even when
        // the other is present.
        assertEquals("", judge("A", ">", "", "8", null, null, "5"));
        assertEquals("", judge("A", "<=", "", null, "2", null, "5"));
        assertEquals("", judge("A", "( ]", "", null, "2", null, "5"));
        assertEquals("", judge("B", "=", "Y", null, null, "", null));
        assertEquals("", judge("B", "≠", null, null, null, "N", null));
        // An empty flag, an empty type, or a numeric flag on type B each yield no strategy.
        assertNull(factory.getCkProjectStrategy("", "A"));
        assertNull(factory.getCkProjectStrategy("=", ""));
        assertNull(factory.getCkProjectStrategy(">", "B"));
    }
}
