/*
 * Runs dialog scenarios through Run.run and searches the printed log. A contract number link must
 * open the contract bill as a main tab page, and an unknown number must open nothing. The meeting
 * button must open a login URL, or fail on an empty source bill number before any POST is sent.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class FormDialogJobsTest {

    @Test
    public void contractNumberLinkOpensThatContractBill() throws Exception {
        String out = Run.run("data/form-contract-link.json");
        assertTrue(out, out.contains("showForm er_contractbill showType=MainNewTabPage caption=合同台账单 pk=702"));
        assertTrue(out, out.contains("pk=701"));
        assertFalse(Run.run("data/form-contract-link-unknown.json").contains("showForm"));
    }

    @Test
    public void meetingButtonOpensTheApplierLoginUrl() throws Exception {
        String out = Run.run("data/form-meeting-login.json");
        assertTrue(out, out.contains("openUrl http://127.0.0.1:") && out.contains("/meeting/web/event_detail?meeting_id=MT-2026-088&ticket="));
        // The logged request keeps the Authorization value masked, and its operation name
        // identifies the call.
        assertTrue(out, out.contains("\"opname\":\"MeetingGetUrl\"") && out.contains("Authorization=******"));
        String err = Run.run("data/form-meeting-no-source-billno.json");
        assertTrue(err, err.contains("error: KDBizException: 来源系统单据号为空！") && !err.contains("POST /meeting"));
    }
}
