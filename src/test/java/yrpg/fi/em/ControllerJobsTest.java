/*
 * Drives the project-change controller through a success case, an unknown source bill and a
 * blanked row amount, checking the reply and which bill operations ran.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ControllerJobsTest {

    @Test
    public void projectChangePushedSavedAndSubmitted() throws Exception {
        String out = host.Run.run("data/controller-project-change.json");
        // One bill changed: the result's number and type come right before the success count in
        // the serialized reply.
        assertTrue(out, out.contains("\"number\":\"LX2501-BG1\",\"type\":\"Update\"}],\"successCount\":\"1\""));
        assertTrue(out, out.contains("\"yrpg_mbbilltype\":\"B\",\"yrpg_mbdetailno\":\"001\""));
        assertTrue(out, out.contains("submit er_applyprojectbill ok"));
    }

    @Test
    public void projectChangeUnknownSourceBillFails() throws Exception {
        String out = host.Run.run("data/controller-project-change-unknown.json");
        assertTrue(out, out.contains("\"errorCode\":\"9999\",\"message\":\"根据来源系统编码：MB和来源系统会议申请单单号：MB-HY-999过滤"));
        assertTrue(out, !out.contains("inserted er_applyprojectbill"));
    }

    @Test
    public void projectChangeWithAnEmptyAmountDeletesThePushedBill() throws Exception {
        // Same case with only the row amount emptied, so any difference in the output comes from
        // that field.
        String out = Variant.of("data/controller-project-change.json")
                .replace("\"expenseamount\": \"1200\"", "\"expenseamount\": \"\"").run();
        assertTrue(out, out.contains("\"errorCode\":\"9999\"") && out.contains("deleted er_applyprojectbill id="));
        assertTrue(out, !out.contains("submit er_applyprojectbill"));
    }
}
