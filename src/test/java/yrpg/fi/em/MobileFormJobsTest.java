/*
 * Checks mobile form rules. City trip rows are validated on save, and contract links on expense
 * and entry rows open the contract modally or fail when it cannot be found. The allowance rule
 * test loads the passing scenario as ordered JSON and changes one field of one trip row per case.
 * It then expects that row's rule to stop the save.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import host.Run;

public class MobileFormJobsTest {

    @Test
    public void cityTripRowsThatKeepEveryRuleAreSaved() throws Exception {
        String out = Run.run("data/mobile-city-trip-check.json");
        // The passing scenario must end with the save not cancelled and no error printed.
        assertTrue(out, out.contains("cancel: false") && !out.contains("error"));
        out = Run.run("data/mobile-city-trip-wrong-location.json");
        assertTrue(out, out.contains("error: KDBizException: 市内交通地域填写错误"));
    }

    /** One row of the passing bill changed at a time (row index, field, value) -> the rule that stops the save. */
    @Test
    public void eachAllowanceTypeRuleStopsTheSave() throws Exception {
        // Each case holds a row index, a field, a new value and the expected message; an Integer
        // value is used as an admin division id.
        Object[][] cases = {
            {0, "yrpg_allowancetype", null, "请选择补助类型！"},
            {0, "to", 3, "跨市出差出发地与目的地须为不同城市"},
            {1, "to", 1, "目的地须为泰州市"},
            {2, "to", 2, "目的地不可为泰州市"},
            {3, "yrpg_bgtype1", null, "请先选择预算类型！"},
            {3, "yrpg_travellocation", "", "市内交通地域未填写"},
            {4, "to", 1, "市内出差出发地与目的地须为同一个城市"},
        };
        for (Object[] c : cases) {
            // The file is read again for every case so that edits never accumulate, and
            // OrderedField keeps the scenario's key order.
            JSONObject spec = JSON.parseObject(new String(Files.readAllBytes(Paths.get("data/mobile-city-trip-check.json")),
                    StandardCharsets.UTF_8), Feature.OrderedField);
            // For example, 3 becomes {"$ref": "bd_admindivision", "id": 3}, while null and "" are
            // stored as they are.
            Object value = c[2] instanceof Integer ? JSON.parseObject("{\"$ref\": \"bd_admindivision\", \"id\": " + c[2] + "}") : c[2];
            spec.getJSONObject("model").getJSONArray("tripentry").getJSONObject((Integer) c[0]).put((String) c[1], value);
            String out = Run.run(spec);
            assertTrue(out, out.contains("error: KDBizException: ") && out.contains((String) c[3]));
        }
        // without any allowance bill a location is only required, not matched
        JSONObject spec = JSON.parseObject(new String(Files.readAllBytes(Paths.get("data/mobile-city-trip-wrong-location.json")),
                StandardCharsets.UTF_8), Feature.OrderedField);
        // Removing the allowance bills from the store leaves only the check that a location is
        // filled, so the wrong location passes.
        spec.getJSONObject("store").remove("yrpg_travelallowancebill");
        String out = Run.run(spec);
        assertFalse(out, out.contains("error"));
    }

    @Test
    public void expenseRowContractOpensAsModalAndUnknownIsAnError() throws Exception {
        String out = Run.run("data/mobile-contract-link-expense.json");
        assertTrue(out, out.contains("showForm er_contractbill_mob showType=Modal caption=合同台账单 pk=702")
                && out.contains("pk=701") && !out.contains("error"));
        out = Run.run("data/mobile-contract-link-expense-unknown.json");
        // An unknown contract fails with a business exception and opens no form.
        assertTrue(out, out.contains("error: KDBizException: 未找到对应合同！") && !out.contains("showForm"));
    }

    @Test
    public void contractEntryNameOpensTheContractByItsCode() throws Exception {
        String out = Run.run("data/mobile-contract-link-entry.json");
        assertTrue(out, out.contains("showForm er_contractbill_mob showType=Modal caption=合同台账单 pk=702")
                && out.split("showForm").length == 3);
        out = Run.run("data/mobile-contract-link-entry-unknown.json");
        // The run prints pk=701 and also the not-found error for the unknown code.
        assertTrue(out, out.contains("pk=701") && out.contains("error: KDBizException: 未找到对应合同！"));
    }
}
