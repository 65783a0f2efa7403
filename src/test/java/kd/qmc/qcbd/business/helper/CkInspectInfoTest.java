/*
 * Exercises CkInspectInfoHelper, which decides for each request (material, using organisation,
 * business type number) whether an audited, enabled material inspection config exists. check()
 * replays the service plugin's order: it seeds a result per request, queries configs group by
 * group, then rewrites failures into messages. Results are keyed "org_biztype_material", with 0 in
 * place of an absent part. judgeInspectInfo is tested separately and reports configs that cannot
 * be used, together with their material.
 */
package kd.qmc.qcbd.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.qmc.qcbd.business.Fixture;
import kd.qmc.qcbd.business.helper.inspectexecute.CkInspectInfoHelper;

class CkInspectInfoTest {

    /**
     * The organisation number O1 is fixed because setUp always creates O1; %s takes the material
     * number.
     */
    private static final String NO_CFG = "使用组织O1，物料%s，未维护物料质检信息。";
    private final CkInspectInfoHelper helper = new CkInspectInfoHelper();
    private DynamicObject org;
    private DynamicObject biz;

    @BeforeEach
    void setUp() {
        Fixture.reset();
        org = Fixture.save("bos_org", "number", "O1", "name", "总部");
        biz = Fixture.save("qcbd_biztype", "number", "BT1", "name", "采购");
    }

    private DynamicObject material(String number) {
        return Fixture.save("bd_material", "number", number, "name", "名称" + number);
    }

    /**
     * Configs need status C to count (status A is rejected below); the single entry row ties the
     * config to one business type, and the Long key is returned for comparison.
     */
    private long cfg(DynamicObject material, DynamicObject cfgOrg, DynamicObject bizType, String status) {
        DynamicObject c = Fixture.set(BusinessDataServiceHelper.newDynamicObject("bd_inspect_cfg"),
                "masterid", material, "createorg", cfgOrg, "status", status, "enable", "1");
        Fixture.addRow(c, "entryentity", "inspecttype", bizType);
        SaveServiceHelper.save(new DynamicObject[]{c});
        return (Long) c.getPkValue();
    }

    /**
     * The request keys are lower case and biztype carries a number, not a key; judgeInspectInfo
     * uses other, camelCase keys.
     */
    private static JSONObject req(Object material, Object userOrg, String bizType) {
        JSONObject r = new JSONObject();
        r.put("materialid", material);
        r.put("userorg", userOrg);
        r.put("biztype", bizType);
        return r;
    }

    /** 服务插件的调用次序：初始化结果、按组织与业务类型分组逐组查方案、改写失败提示 */
    private Map<String, JSONObject> check(List<JSONObject> reqs) {
        // The request list is changed in place: the incomplete-request test expects only the valid
        // request to remain, so callers pass a mutable ArrayList.
        Map<String, JSONObject> res = new HashMap<>();
        helper.iniResReqObjs(reqs, res);
        // Each organisation group is looked up separately, and results land in the shared map by
        // key.
        for (List<JSONObject> group : helper.getReqObjsByOrg(reqs).values()) {
            helper.setSingleInspectInfo(res, group);
        }
        helper.updateResult(res, reqs);
        return res;
    }

    /**
     * Builds the key for BT1 requests from the organisation and material keys.
     */
    private JSONObject result(Map<String, JSONObject> res, DynamicObject material) {
        return res.get(org.getPkValue() + "_BT1_" + material.getPkValue());
    }

    @Test
    void checkGivesConfigIdsOrMissingMessage() {
        DynamicObject m1 = material("M1");
        DynamicObject m2 = material("M2");
        // Two configs for the same material and type are both returned as a set, and a third one
        // under the platform business type BD9 is reported under its own key.
        long c1 = cfg(m1, org, biz, "C");
        long c2 = cfg(m1, org, biz, "C");
        long c3 = cfg(m1, org, Fixture.save("bd_biztype", "number", "BD9", "name", "平台业务类型"), "C");
        Map<String, JSONObject> res = check(new ArrayList<>(Arrays.asList(req(m1.getPkValue(), org.getPkValue(), "BT1"),
                req(m2.getPkValue(), org.getPkValue(), "BT1"), req(m1.getPkValue(), org.getPkValue(), "BD9"))));

        JSONObject r1 = result(res, m1);
        assertTrue(r1.getBoolean("successful"));
        // Reading the field as Set<Long> makes the comparison ignore order.
        assertEquals(new HashSet<>(Arrays.asList(c1, c2)), r1.getObject("materialcfgids", new TypeReference<Set<Long>>() {
        }));
        assertEquals(new HashSet<>(Arrays.asList(c3)), res.get(org.getPkValue() + "_BD9_" + m1.getPkValue())
                .getObject("materialcfgids", new TypeReference<Set<Long>>() {
                }));
        JSONObject r2 = result(res, m2);
        assertFalse(r2.getBoolean("successful"));
        assertEquals(String.format(NO_CFG, "M2"), r2.getString("message"));
    }

    @Test
    void incompleteRequestsGetTheirMessages() {
        DynamicObject m1 = material("M1");
        Object o = org.getPkValue();
        Object m = m1.getPkValue();
        // 同物料同组织的有效请求在前：缺业务类型的提示不被"未维护"覆盖
        List<JSONObject> reqs = new ArrayList<>(Arrays.asList(req(m, o, "BT1"), req(null, o, "BT1"), req(m, "", "BT1"), req(m, o, null)));
        Map<String, JSONObject> res = check(reqs);

        assertEquals(1, reqs.size());
        // A null material key becomes 0, an empty organisation becomes 0 and a null business type
        // becomes 0, so the three failures get distinct keys.
        assertEquals("物料不能为空。", res.get(o + "_BT1_0").getString("message"));
        assertEquals("请填写使用组织。", res.get("0_BT1_" + m).getString("message"));
        assertEquals("业务类型不能为空。", res.get(o + "_0_" + m).getString("message"));
        // The valid request fails too, because M1 has no config in this test.
        for (JSONObject r : res.values()) {
            assertFalse(r.getBoolean("successful"));
        }
    }

    @Test
    void configsOfOtherOrgOrBizTypeOrUnauditedDoNotCount() {
        DynamicObject otherOrg = Fixture.save("bos_org", "number", "O2", "name", "分部");
        DynamicObject otherBiz = Fixture.save("qcbd_biztype", "number", "BT2", "name", "委外");
        DynamicObject m1 = material("M1");
        DynamicObject m2 = material("M2");
        DynamicObject m3 = material("M3");
        // Each config is wrong in exactly one way: another organisation, another business type, or
        // unaudited status A.
        cfg(m1, otherOrg, biz, "C");
        cfg(m2, org, otherBiz, "C");
        cfg(m3, org, biz, "A");
        List<JSONObject> reqs = new ArrayList<>();
        for (DynamicObject m : Arrays.asList(m1, m2, m3)) {
            reqs.add(req(m.getPkValue(), org.getPkValue(), "BT1"));
        }
        Map<String, JSONObject> res = check(reqs);

        for (DynamicObject m : Arrays.asList(m1, m2, m3)) {
            JSONObject r = result(res, m);
            assertFalse(r.getBoolean("successful"));
            assertEquals(String.format(NO_CFG, m.getString("number")), r.getString("message"));
        }
    }

    @Test
    void judgeReturnsUnusableConfigsWithMaterial() {
        // judgeInspectInfo takes config key, organisation and business type number under camelCase
        // keys.
        long ok = cfg(material("M1"), org, biz, "C");
        long bad = cfg(material("M2"), org, biz, "A");
        JSONObject okReq = new JSONObject();
        okReq.put("materialCfg", ok);
        okReq.put("userOrg", org.getPkValue());
        okReq.put("bizType", "BT1");
        // clone copies the map, so changing materialCfg on badReq leaves okReq untouched.
        JSONObject badReq = (JSONObject) okReq.clone();
        badReq.put("materialCfg", bad);

        // The usable config never appears, whether the unusable one is checked alone or alongside
        // it.
        for (List<JSONObject> reqs : Arrays.asList(Arrays.asList(okReq, badReq), Arrays.asList(badReq))) {
            DynamicObjectCollection invalid = helper.judgeInspectInfo(reqs);
            assertEquals(1, invalid.size());
            assertEquals(bad, invalid.get(0).getLong("inspectcfgid"));
            assertEquals("M2", invalid.get(0).getString("masterid.number"));
            assertEquals("名称M2", invalid.get(0).getString("masterid.name"));
        }
    }
}
