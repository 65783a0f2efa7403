/*
 * Reads quality parameters from the entry rows of qcbd_sysconfig, either one key across all
 * configurations or every key of one configuration selected by its number.
 */
package kd.qmc.qcbd.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 质量系统参数：读取系统配置 qcbd_sysconfig（分录 entryentity 的 attrkey → attrvalue）
 */
public class ParameterUtil {

    private static final String SYSCONFIG = "qcbd_sysconfig";
    private static final String SELECT = "entryentity.attrkey attrkey, entryentity.attrvalue attrvalue";

    /**
     * 任一配置中键为 key 的参数值，没有时返回 null
     */
    public static String getQmcSystemProp(String key) {
        // Rows are filtered by key in the query and rechecked in code; when several configurations
        // hold the key, the first row returned wins.
        for (DynamicObject row : QueryServiceHelper.query(SYSCONFIG, SELECT,
                new QFilter("entryentity.attrkey", "=", key).toArray())) {
            if (key.equals(row.getString("attrkey"))) {
                return row.getString("attrvalue");
            }
        }
        return null;
    }

    /**
     * 编码为 group 的配置的全部参数（attrkey → attrvalue），不返回 null
     */
    public static Map<String, String> getQmcSystemPropMap(String group) {
        Map<String, String> map = new HashMap<>(16);
        // Blank keys are skipped, and a key repeated within the configuration keeps the last value
        // read.
        for (DynamicObject row : QueryServiceHelper.query(SYSCONFIG, SELECT, new QFilter("number", "=", group).toArray())) {
            String key = row.getString("attrkey");
            if (StringUtils.isNotBlank(key)) {
                map.put(key, row.getString("attrvalue"));
            }
        }
        return map;
    }
}
