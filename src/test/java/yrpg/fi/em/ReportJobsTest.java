/*
 * Runs two report data files through the host runner and checks the printed result: the
 * expense-use report's rows, content and order, and the merge rules the zhiBiao report sets on
 * export.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class ReportJobsTest {

    @Test
    public void expenseUseReportListsTheFiveBillKindsOfTheChosenOrgByBillNumber() throws Exception {
        String out = Run.run("data/report-expense-use.json");
        assertTrue(out, out.contains("report rows: 5"));
        // Each indexOf finds the first occurrence, so the chain holds only if BR001, CP001, DR001,
        // PR001 and TR001 print in that order, which is sorted by bill number.
        assertTrue(out, out.indexOf("yrpg_billno=BR001 yrpg_billtype=指标扣减单") < out.indexOf("yrpg_billno=CP001 yrpg_billtype=商旅付款申请单")
                && out.indexOf("CP001") < out.indexOf("yrpg_billno=DR001 yrpg_billtype=日常报销单")
                && out.indexOf("DR001") < out.indexOf("yrpg_billno=PR001 yrpg_billtype=对公报销单")
                && out.indexOf("PR001") < out.indexOf("yrpg_billno=TR001 yrpg_billtype=差旅报销单"));
        assertTrue(out, out.contains("yrpg_description=budget cut yrpg_billstatus=E") && out.contains("yrpg_budget_org=North Co"));
        // None of the 002 bills may appear anywhere in the output.
        assertTrue(out, !out.contains("DR002") && !out.contains("PR002") && !out.contains("TR002") && !out.contains("BR002"));
    }

    @Test
    public void zhiBiaoReportSetsTheMergeRulesOnExport() throws Exception {
        String out = Run.run("data/report-zhibiao-export.json");
        assertTrue(out, out.contains("merge rule: main [yrpg_org_name] merge [yrpg_org_name]"));
        assertTrue(out, out.contains("merge rule: main [yrpg_org_name, yrpg_first_costelem_name] merge [yrpg_first_costelem_name]"));
    }
}
