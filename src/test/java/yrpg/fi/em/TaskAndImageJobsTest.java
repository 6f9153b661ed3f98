/*
 * Runs cost-centre push, update and wrong-secret cases, and two image-system cases, through the
 * host runner, checking the HTTP calls it prints and the openapi_log_data and openapi_log_detail
 * rows it inserts.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class TaskAndImageJobsTest {

    @Test
    public void pushTaskPostsEveryCostCenterAndLogsTheRefusedOne() throws Exception {
        String out = Run.run("data/task-push-cost-centers.json");
        assertTrue(out, out.contains("POST /hly/api/open/costCenterItem {\"costCenterCode\":\"PROJECT\",\"code\":\"CC01\""));
        assertTrue(out, out.contains("POST /hly/api/open/costCenterItem {\"costCenterCode\":\"PROJECT\",\"code\":\"CC02\""));
        // Four split pieces mean three openapi_log_data inserts.
        assertTrue(out, out.split("inserted openapi_log_data").length == 4);
        // Two pieces mean one openapi_log_detail insert; CC03's request shows with escaped quotes
        // because it is stored as a string inside that row's printed JSON.
        assertTrue(out, out.split("inserted openapi_log_detail").length == 2 && out.contains("\"code\\\":\\\"CC03\\\""));
        out = Run.run("data/task-push-cost-centers-server-error.json");
        // The server-error variant prints the 503 message and still inserts three openapi_log_data
        // rows.
        assertTrue(out, out.contains("调用汇联易成本中心接口异常！503 Service Unavailable") && out.split("inserted openapi_log_data").length == 4);
    }

    @Test
    public void updateTaskPutsEveryCostCenterAndLogsTheUnknownOne() throws Exception {
        String out = Run.run("data/task-update-cost-centers.json");
        assertTrue(out, out.contains("PUT /hly/api/open/costCenterItem {\"costCenterCode\":\"PROJECT\",\"code\":\"CC02\",\"name\":\"Research\",\"enabled\":false}"));
        assertTrue(out, out.split("inserted openapi_log_data").length == 4);
        // The single detail row holds the request named New centre, followed by its resppara_tag
        // field.
        assertTrue(out, out.split("inserted openapi_log_detail").length == 2 && out.contains("New centre\\\",\\\"enabled\\\":true}\",\"resppara_tag"));
        out = Run.run("data/task-update-cost-centers-server-error.json");
        assertTrue(out, out.contains("调用汇联易成本中心接口异常！503 Service Unavailable") && out.split("inserted openapi_log_data").length == 4);
    }

    @Test
    public void wrongClientSecretStopsTheTaskBeforeAnyCostCenterIsSent() throws Exception {
        String out = Run.run("data/task-update-wrong-secret.json");
        assertTrue(out, out.contains("error: Unauthorized"));
        // Neither a costCenterItem call nor any insert may follow the Unauthorized error.
        assertFalse(out, out.contains("costCenterItem"));
        assertFalse(out, out.contains("inserted"));
    }

    @Test
    public void imageClientUploadsBindsDeletesAndAnswersTheViewUrl() throws Exception {
        String out = Run.run("data/image-system-calls.json");
        assertTrue(out, out.contains("uploadImage(url ticket.pdf): F3"));
        // The two getInfo lines list the files before and after F1 is gone.
        assertTrue(out, out.contains("getInfo: [F1, F2, F3]") && out.contains("getInfo: [F2, F3]"));
        assertTrue(out, out.contains("updateImageStatus: 0000"));
        assertTrue(out, out.contains("getImageUrl: http://") && out.contains("scanBillNo=SCAN2412001"));
    }

    @Test
    public void imageSystemErrorCodeIsThrown() throws Exception {
        String out = Run.run("data/image-system-wrong-token.json");
        assertTrue(out, out.contains("error: KDBizException") && out.contains("1002"));
        // Error code 1002 must end the run before any bandingBill call is printed.
        assertFalse(out, out.contains("bandingBill"));
    }
}
