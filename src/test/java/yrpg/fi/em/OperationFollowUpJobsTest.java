/*
 * Checks the follow-up actions of operations. Submitting, recalling and auditing a contract write
 * amounts back to project bills, and a stopped contract returns its amounts. Confirmed trips push
 * a signed latest end date to the middleware, and paying a department cost loan sets a repayment
 * date. A schedule change first queries the order status and any failed pushes. Asserts match
 * fragments of the JSON that each update prints, so field order and quoted versus bare numbers
 * matter. The repayment test reads the clock, so its expected value depends on the day it runs.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;

import org.junit.Test;

import host.Run;

public class OperationFollowUpJobsTest {

    /**
     * Shared prefix of the printed AP11 project bill update; each test appends the amount fields
     * it expects next, in order.
     */
    private static final String AP11 = "updated er_applyprojectbill {\"id\":11,\"billno\":\"AP11\",";

    @Test
    public void contractSubmitWritesTheSupplementAmountsToTheProjectBills() throws Exception {
        String out = Run.run("data/operation-contract-submit.json");
        // Contract and can-contract amounts add up to 1500 here, as after recall (800 + 700) and
        // audit (900 + 600), so the write-back moves amount between the two fields.
        assertTrue(out, out.contains(AP11 + "\"contractamount\":\"1200\",\"cancontractamount\":\"300\",\"notpayamount\":\"200\""));
        // Entry 111 is printed with a quoted amount and entry 112 with a bare 200, which tells the
        // two apart.
        assertTrue(out, out.contains("{\"id\":111,\"oriexpcontractamount\":\"1000\"") && out.contains("{\"id\":112,\"oriexpcontractamount\":200,"));
        assertTrue(out, out.contains("\"contractamount\":\"350\",\"cancontractamount\":\"650\""));
        out = Run.run("data/operation-contract-submit-no-source.json");
        // Without a source, the same AP11 amounts are written and no error is raised.
        assertTrue(out, out.contains(AP11 + "\"contractamount\":\"1200\",\"cancontractamount\":\"300\"") && !out.contains("error:"));
    }

    @Test
    public void contractSubmitLeavesProjectBillsAloneWhenNotASupplement() throws Exception {
        String out = Run.run("data/operation-contract-submit-not-supplement.json");
        // A contract that is not a supplement finishes with no project bill update at all.
        assertTrue(out, out.contains("operation done: [CC3, CC4]"));
        assertFalse(out, out.contains("er_applyprojectbill"));
    }

    @Test
    public void contractRecallReversesTheWriteBack() throws Exception {
        String out = Run.run("data/operation-contract-recall.json");
        assertTrue(out, out.contains(AP11 + "\"contractamount\":\"800\",\"cancontractamount\":\"700\",\"notpayamount\":\"600\""));
        assertTrue(out, out.contains("\"contractamount\":\"250\",\"cancontractamount\":\"750\""));
        out = Run.run("data/operation-contract-recall-no-source.json");
        assertTrue(out, out.contains(AP11 + "\"contractamount\":\"800\",\"cancontractamount\":\"700\"") && !out.contains("error:"));
    }

    @Test
    public void confirmedTripsPushTheirLatestEndDateSigned() throws Exception {
        String out = Run.run("data/operation-push-end-date.json");
        // Each request's end date is pushed as 23:59:59 of its latest day.
        assertTrue(out, out.contains("POST /mid/pushEndDate {\"businessCode\":\"TR1\",\"endDate\":\"2026-12-04 23:59:59\"}"));
        assertTrue(out, out.contains("POST /mid/pushEndDate {\"businessCode\":\"TR2\",\"endDate\":\"2026-12-05 23:59:59\"}"));
        // Splitting gives three parts, so the success message is logged exactly twice, once per
        // pushed request.
        assertTrue(out, out.split("调用汇联易修改申请单结束时间接口成功").length == 3);
        // TR3 and TR4 are never pushed.
        assertFalse(out, out.contains("\"businessCode\":\"TR3\"") || out.contains("\"businessCode\":\"TR4\""));
        assertTrue(out, out.contains("\"billno\":\"TR3\",\"billstatus\":\"C\",\"yrpg_bgtype\":{\"id\":72,\"number\":\"BG02\"},\"istravelers\":false,\"applier\":{\"id\":6},\"yrpg_tripall\":true"));
    }

    @Test
    public void endDatePushWithABadSignatureIsLoggedAsFailed() throws Exception {
        String out = Run.run("data/operation-push-end-date-bad-signature.json");
        // A signature mismatch is logged with its message and the status false.
        assertTrue(out, out.contains("接口返回异常！错误信息是signature does not match\",") && out.contains("\"status\":\"false\""));
        out = Variant.of("data/operation-push-end-date.json").replace("\"TR1\": {\"status\": \"approved\"}",
                "\"TR1\": {\"status\": \"approved\", \"middlewareReply\": {\"returnCode\": \"5000\"}}").run();
        assertTrue(out, out.contains("接口返回异常！错误信息是null\",") && out.contains("POST /mid/pushEndDate {\"businessCode\":\"TR2\""));
        assertTrue(out, out.contains("\"billno\":\"TR2\",\"billstatus\":\"C\",\"yrpg_bgtype\":{\"id\":71,\"number\":\"BG01\"},\"istravelers\":true,\"applier\":{\"id\":5},\"yrpg_tripall\":true"));
    }

    @Test
    public void paymentSetsTheRepaymentDateOnDepartmentCostLoans() throws Exception {
        String out = Run.run("data/operation-repayment-date.json");
        // The expected LN1 fields depend on today. Before the cutoff day in the current year, the
        // test expects that cutoff date with the handled flag true. Otherwise it expects the
        // scenario's own date with the flag false.
        LocalDate today = LocalDate.now();
        String ln1 = today.isBefore(LocalDate.of(today.getYear(), 12, 25))
                ? "\"yrpg_ishandle\":true,\"repaymentdate\":\"" + today.getYear() + "-12-25 00:00:00\""
                : "\"yrpg_ishandle\":false,\"repaymentdate\":\"2026-06-30 00:00:00\"";
        // Splitting on the pay line gives two parts, so there is exactly one pay save, and both
        // loans are looked for after it.
        String[] saves = out.split("pay er_dailyloanbill ok");
        assertTrue(out, saves.length == 2 && saves[1].contains("\"billno\":\"LN1\",\"billstatus\":\"C\"," + ln1));
        assertTrue(out, saves[1].contains("\"billno\":\"LN2\",\"billstatus\":\"C\",\"yrpg_ishandle\":true,\"repaymentdate\":\"2026-07-31 00:00:00\""));
        out = Run.run("data/operation-repayment-date-handled.json");
        // Three parts after the split: the repayment date string occurs exactly twice.
        assertTrue(out, out.split("\"repaymentdate\":\"2026-08-31 00:00:00\"").length == 3);
    }

    @Test
    public void contractAuditReturnsNegativeWriteOffs() throws Exception {
        String out = Run.run("data/operation-return-contract-audit.json");
        // The negative write-off leaves AP11 at 900 and 600 and entry 111 at 700, while entry 112
        // stays a bare 200.
        assertTrue(out, out.contains(AP11 + "\"contractamount\":\"900\",\"cancontractamount\":\"600\""));
        assertTrue(out, out.contains("{\"id\":111,\"oriexpcontractamount\":\"700\"") && out.contains("{\"id\":112,\"oriexpcontractamount\":200,"));
        out = Run.run("data/operation-return-contract-audit-no-source.json");
        assertTrue(out, out.contains(AP11 + "\"contractamount\":\"900\",\"cancontractamount\":\"600\"") && !out.contains("error:"));
    }

    @Test
    public void stoppedContractReturnsItsAmounts() throws Exception {
        String out = Run.run("data/operation-return-stop-contract.json");
        // Stopping the contract updates AP11's can-contract, available and not-paid amounts, its
        // entry 111, and also AP12.
        assertTrue(out, out.contains(AP11 + "\"cancontractamount\":\"600\",\"availableamount\":\"600\",\"notpayamount\":\"540\""));
        assertTrue(out, out.contains("{\"id\":111,\"oriexpcancontractamount\":\"60\""));
        assertTrue(out, out.contains("\"billno\":\"AP12\",\"cancontractamount\":\"80\""));
        // A contract of another type updates no project bill.
        assertFalse(out, Run.run("data/operation-return-stop-contract-other-type.json").contains("er_applyprojectbill"));
    }

    @Test
    public void scheduleChangePassesAndLogsBothChecks() throws Exception {
        String out = Run.run("data/operation-schedule-change-check.json");
        assertTrue(out, out.contains("operation done: [TR1, TR2]"));
        // Both status queries are logged under their operation names.
        assertTrue(out, out.contains("\"opname\":\"行程变更查询汇联易订单状态接口\"") && out.contains("\"opname\":\"行程变更查询汇联易订单推送失败状态接口\""));
        assertTrue(out, out.contains("POST /mid/checkFailedPush {\"businessCode\":\"TR2\",\"status\":false}"));
        out = Run.run("data/operation-schedule-change-no-message.json");
        // A reply with no message still lets TR1 finish and logs null as the error.
        assertTrue(out, out.contains("operation done: [TR1]") && out.contains("调用汇联易订单状态接口异常！错误信息是null"));
    }

    @Test
    public void scheduleChangeIsBlockedByTicketingOrFailedPushes() throws Exception {
        String out = Run.run("data/operation-schedule-change-ticketing.json");
        // A ticketing order blocks the change before the operation finishes.
        assertTrue(out, out.contains("error: KDBizException: 商旅订单正在出票中") && !out.contains("operation done"));
        out = Run.run("data/operation-schedule-change-failed-push.json");
        // A failed push blocks the change, and no openapi log data row is written.
        assertTrue(out, out.contains("error: KDBizException: 该申请单在汇联易平台中有推送失败的订单") && !out.contains("openapi_log_data"));
    }
}
