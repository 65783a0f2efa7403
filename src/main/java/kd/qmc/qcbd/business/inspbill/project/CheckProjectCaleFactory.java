/*
 * Keeps one shared registry from an indicator type plus a comparison sign to the strategy that
 * judges a measured value. All keys are put in by the private constructor, so the map does not
 * change after the singleton is built.
 */
package kd.qmc.qcbd.business.inspbill.project;

import java.util.HashMap;
import java.util.Map;

/**
 * 检验项目判定策略工厂（单例），按指标类型与比较符取策略。
 */
public class CheckProjectCaleFactory {
    private static final CheckProjectCaleFactory INSTANCE = new CheckProjectCaleFactory();
    private final Map<String, ICheckProjectCaleStrategy> strategies = new HashMap<>();

    private CheckProjectCaleFactory() {
        register("A", new QuantitativeCaleStrategy(), QuantitativeCaleStrategy.FLAGS);
        register("B", new QualitativeCaleStrategy(), QualitativeCaleStrategy.FLAGS);
    }

    private void register(String normType, ICheckProjectCaleStrategy strategy, String[] flags) {
        for (String flag : flags) {
            // The key joins type and sign with "|", e.g. "A|>=" or "B|≠". A sign listed by both
            // strategies still gets two distinct keys because the type prefix differs.
            strategies.put(normType + '|' + flag, strategy);
        }
    }

    public static CheckProjectCaleFactory getInstance() {
        return INSTANCE;
    }

    /**
     * @param matchFlag 比较符编码（如 "="、">="、"[ )"）
     * @param normType 指标类型：A 定量数值，B 定性描述
     * @return 判定策略；比较符或指标类型为空、不支持时返回 null
     */
    public ICheckProjectCaleStrategy getCkProjectStrategy(String matchFlag, String normType) {
        // A null argument concatenates as "null", which matches no key, so null or unknown inputs
        // give null.
        return strategies.get(normType + '|' + matchFlag);
    }
}
