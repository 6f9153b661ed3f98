/*
 * Checks operation validators and actions. Abandoning trip requests or reimbursements invalidates
 * them on the middleware and logs each call. The trip request check refuses overlapping trips per
 * traveller, and the business card check needs a reason when no card payer is used. A push needs
 * every voucher to be created and synced, and meeting attachments are uploaded by URL into one
 * scan bill. Each scenario prints HTTP calls, saved rows and a final "operation done" list, which
 * the asserts match.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class OperationCheckJobsTest {

    @Test
    public void abandonInvalidatesTravelRequestsAndClosesThemOnTheMiddleware() throws Exception {
        String out = Run.run("data/operation-abandon-trip-requests.json");
        // The invalid call carries a business code with an underscore suffix, while the close call
        // below carries the plain code with an employee and a status.
        assertTrue(out, out.contains("POST /hly/api/open/application/invalid {\"businessCode\":\"TR002_1\""));
        assertTrue(out, out.contains("POST /mid/closebill {\"businessCode\":\"TR001\",\"employeeID\":\"E005\",\"status\":\"1012\"}"));
        // The success message must be logged, and no close call with an employee may be made for
        // TR003.
        assertTrue(out, out.contains("推送出差申请单到汇联易中间件成功") && !out.contains("TR003\",\"employeeID"));
        // The saved TR002 row must carry status C, its budget type and yrpg_hlyserial 2.
        assertTrue(out, out.contains("\"billno\":\"TR002\",\"billstatus\":\"C\",\"yrpg_bgtype\":{\"id\":71,\"number\":\"BG01\"},\"yrpg_hlyserial\":2"));
        out = Run.run("data/operation-abandon-trip-reimbursements.json");
        assertTrue(out, out.contains("invalid {\"businessCode\":\"TR011\"") && out.contains("invalid {\"businessCode\":\"TR012_2\""));
        // Reimbursements are only invalidated: no close call is made for them.
        assertFalse(out, out.contains("/mid/closebill") || out.contains("TR013\",\"employeeID"));
        out = Run.run("data/operation-abandon-trip-invalid-refused.json");
        // A refused invalid call shows the reason from the reply and still writes a detail log
        // row.
        assertTrue(out, out.contains("详细原因:application TR031 is already invalid") && out.contains("inserted openapi_log_detail"));
        assertFalse(out, out.contains("/mid/closebill"));
    }

    @Test
    public void abandonLogsAReplyThatIsNotJsonAndGoesOn() throws Exception {
        String out = Run.run("data/operation-abandon-trip-requests-not-json.json");
        // Splitting on the 502 body gives three parts, so two log rows record it, yet all three
        // bills still finish.
        assertTrue(out, out.contains("operation done: [TR001, TR002, TR003]") && out.split("\"resppara_tag\":\"<html>502 Bad Gateway</html>\"").length == 3);
        // A reply without a message is logged with null in the error text.
        assertTrue(out, out.contains("\"resppara_tag\":\"调用汇率易中间件接口异常！错误信息是null\""));
        assertTrue(out, out.contains("\"billno\":\"TR002\",\"billstatus\":\"C\",\"yrpg_bgtype\":{\"id\":71,\"number\":\"BG01\"},\"yrpg_hlyserial\":2"));
        out = Run.run("data/operation-abandon-trip-reimbursements-not-json.json");
        assertTrue(out, out.contains("operation done: [RB020, RB021, RB022]") && out.split("\"resppara_tag\":\"<html>502 Bad Gateway</html>\"").length == 3);
        assertTrue(out, out.contains("\"billno\":\"TR012\",\"billstatus\":\"C\",\"yrpg_bgtype\":{\"id\":71,\"number\":\"BG01\"},\"yrpg_hlyserial\":3"));
    }

    @Test
    public void tripRequestCheckPassesContinuousTripsAndRejectsAnOverlap() throws Exception {
        String out = Run.run("data/operation-check-trip-requests.json");
        // Trips that follow one another count as continuous, not overlapping.
        assertTrue(out, out.contains("operation done: [TR101, TR102]") && !out.contains("error:"));
        out = Run.run("data/operation-check-trip-overlap.json");
        assertTrue(out, out.contains("error: KDBizException: Han Mei于单据编码为TR190的出差申请单中存在重合的历史行程！"));
        out = Run.run("data/operation-check-trip-overlap-second-traveller.json");
        // The overlap is also found when the traveller is the second one on the request.
        assertTrue(out, out.contains("error: KDBizException: Han Mei于单据编码为TR195的出差申请单中存在重合的历史行程！"));
        out = Run.run("data/operation-check-trip-requests-other-travellers.json");
        assertTrue(out, out.contains("operation done: [TR101, TR102]") && !out.contains("error:"));
    }

    @Test
    public void businessCardCheckAsksForAReasonWithoutACardPayer() throws Exception {
        String out = Run.run("data/operation-check-business-card.json");
        // All four bills pass the business card check.
        assertTrue(out, out.contains("operation done: [DR11, DR12, DR13, DR14]"));
        out = Run.run("data/operation-check-business-card-no-reason.json");
        assertTrue(out, out.contains("error: KDBizException: 报销单未使用商务卡，请选择未使用商务卡的理由再提交"));
    }

    @Test
    public void pushIsBlockedUntilVouchersExistAndAreSynced() throws Exception {
        String out = Run.run("data/operation-check-vouchers-before-push.json");
        assertTrue(out, out.contains("operation done: [DR31, DR32]"));
        out = Run.run("data/operation-check-vouchers-not-synced.json");
        // The error names both the bill and the voucher that is not synced.
        assertTrue(out, out.contains("error: KDBizException: 单据PR42下凭证V403未成功生成SAP/JDE/BIP凭证,无法下推"));
        out = Run.run("data/operation-check-vouchers-missing.json");
        // A bill whose vouchers are not fully generated is blocked with its own message.
        assertTrue(out, out.contains("error: KDBizException: 单据DR51未完全生成凭证,无法下推"));
    }

    @Test
    public void meetingAttachmentsAreUploadedByUrlAndBoundToOneScanBill() throws Exception {
        String out = Run.run("data/operation-meeting-attachments.json");
        // Both files go into the outside file list of one scan bill, each with cover flag 2.
        assertTrue(out, out.contains("\"fscanBillNo\":\"YESPR61\",\"scanOutsideFileVoList\":[{\"coverFlag\":\"2\",\"fileId\":\"F1\"},{\"coverFlag\":\"2\",\"fileId\":\"F2\"}]"));
        assertTrue(out, out.contains("\"billno\":\"PR62\",\"billstatus\":\"B\",\"yrpg_isattachmenttoim\":\"1\""));
        // Splitting gives three parts, so there are exactly two scan bill additions, and PR64 is
        // printed without the attachment flag.
        assertTrue(out, out.split("scanbill/add \\{").length == 3 && out.contains("\"billno\":\"PR64\",\"billstatus\":\"B\"}"));
        out = Run.run("data/operation-meeting-attachment-missing.json");
        // A file that cannot be fetched fails the upload, and both the exception and the fetch
        // message appear in the log.
        assertTrue(out, out.contains("error: KDBizException: 中间表附件上传影像失败！") && out.contains("the file could not be fetched"));
        out = Run.run("data/operation-meeting-attachments-same-name.json");
        // Two attachments with the same name still produce the two files F1 and F2.
        assertTrue(out, out.contains("\"fscanBillNo\":\"YESPR61\",\"scanOutsideFileVoList\":[{\"coverFlag\":\"2\",\"fileId\":\"F1\"},{\"coverFlag\":\"2\",\"fileId\":\"F2\"}]"));
    }
}
