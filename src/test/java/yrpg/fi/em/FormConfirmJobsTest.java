/*
 * Replays form events for the expense bill and checks the confirmations asked before submit, the
 * payee check, and when the product column is shown and editable.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class FormConfirmJobsTest {

    @Test
    public void largeEntertainmentWithoutBusinessCardAsksBeforeSubmit() throws Exception {
        String out = Run.run("data/form-business-card-submit.json");
        // The first submit is cancelled and a confirm box raised; the output then shows submit
        // invoked and the bill at status B.
        assertTrue(out, out.contains("cancel: true\n  confirm [OKCancel] callback=swcardcontentChange: 存在业务招待费或运营费"));
        assertTrue(out, out.contains("invokeOperation submit\n  operation submit ok") && out.contains("\"billstatus\":\"B\""));
    }

    @Test
    public void businessCardPayeeSkipsTheBoxAndMissingPayerIsRejected() throws Exception {
        String out = Run.run("data/form-business-card-submit-card-used.json");
        // With the business card used as payee no box appears, yet a missing payee is still
        // refused.
        assertTrue(out, out.contains("cancel: false") && !out.contains("confirm ["));
        assertTrue(out, out.contains("error: KDBizException: 收款人未填写"));
    }

    @Test
    public void missingAttachmentCategoriesAskBeforeSubmit() throws Exception {
        String out = Run.run("data/form-attach-category.json");
        // All three missing categories are named in one message.
        assertTrue(out, out.contains("callback=contentChange: 附件类型(招待清单,会议通知,签到表)均未上传"));
        assertTrue(out, out.contains("invokeOperation submit\n  operation submit ok"));
        String done = Run.run("data/form-attach-category-complete.json");
        assertTrue(done, done.contains("cancel: false") && !done.contains("confirm ["));
    }

    @Test
    public void productShownAndEnabledForQualityCostCenters() throws Exception {
        String out = Run.run("data/form-quality-detail.json");
        // For a quality cost center the column shows, row 0 is enabled and row 1 first disabled;
        // the next check finds row 1 enabled later.
        assertTrue(out, out.contains("visible true: yrpg_product\n  enable true row 0: yrpg_product\n  enable false row 1"));
        assertTrue(out, out.contains("enable true row 1: yrpg_product"));
        String other = Run.run("data/form-quality-detail-other.json");
        assertTrue(other, other.contains("visible false: yrpg_product\n  enable false row 0: yrpg_product\n  enable false row 1"));
        assertFalse(other, other.contains("error:"));
    }
}
