/*
 * Runs the annex controller over recorded cases and checks its output: a successful save stores
 * the middle bill, deletes earlier files from the source bill's scan bill, binds the new ones and
 * stamps the image number, while bad types or an unknown source bill fail with 9999 and the middle
 * bill is deleted.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.After;
import org.junit.Test;

import host.Run;

public class AnnexControllerJobsTest {

    /** The controller writes each annex into the working directory before caching it. */
    @After
    public void removeAnnexFiles() {
        // listFiles returns null when the directory cannot be read, hence the empty-array fallback
        // below; removing the files keeps one test's annexes from leaking into the next.
        File[] files = new File(".").listFiles((dir, name) -> name.startsWith("annex-"));
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
    }

    @Test
    public void saveStoresTheMiddleBillAndBindsTheFilesToTheSourceBill() throws Exception {
        String out = Run.run("data/controller-annex-save.json");
        assertTrue(out, out.contains("\"data\":\"LX2412010101\"") && out.contains("inserted yrpg_er_annexmiddlebill {\"id\":"));
        assertTrue(out, out.contains("\"billno\":\"AM24120007\"") && out.contains("\"yrpg_contractbillno\":\"HT2412001\""));
        // Splitting into 4 parts means each marker appears three times, provided the output does
        // not end with it.
        assertTrue(out, out.split("\"status\":\"saved\"").length == 4 && out.split("\"fbasedataId\"").length == 4);
        // F1 is removed from the scan bill and F5 bound with cover flag 2.
        assertTrue(out, out.contains("scanbill/delete {\"fileIds\":[\"F1\"]") && out.contains("{\"coverFlag\":2,\"fileId\":\"F5\"}]}"));
        assertTrue(out, out.contains("updated er_applyprojectbill {\"id\":71,") && out.contains("\"imageno\":\"YESLX2412010101\""));
    }

    @Test
    public void prepayAnnexesBindToANewScanBillAndAWrongTypeFails() throws Exception {
        String out = Run.run("data/controller-annex-prepay.json");
        assertTrue(out, out.contains("\"data\":\"DK2412000031\"") && out.contains("scanbill/delete {\"fileIds\":[]"));
        assertTrue(out, out.contains("scanbill/add {\"fscanBillNo\":\"YESDK2412000031\",\"scanOutsideFileVoList\":[{\"coverFlag\":2,\"fileId\":\"F1\"},{\"coverFlag\":2,\"fileId\":\"F2\"}]}"));
        assertTrue(out, out.contains("\"imageno\":\"YESDK2412000031\""));
        out = Run.run("data/controller-annex-wrong-type.json");
        // A wrong type still produces a reply: the middle bill is deleted and no image number is
        // written.
        assertTrue(out, out.contains("\"errorCode\":\"9999\"") && out.contains("deleted yrpg_er_annexmiddlebill"));
        assertFalse(out, out.contains("imageno"));
        out = Run.run("data/controller-annex-mixed-types.json");
        assertTrue(out, out.contains("\"errorCode\":\"9999\"") && out.contains("deleted yrpg_er_annexmiddlebill"));
        // Mixed types fail before the scan system is called at all, unlike the wrong-type case,
        // which does not check for a delete call.
        assertFalse(out, out.contains("scanbill/delete") || out.contains("imageno"));
    }

    @Test
    public void unknownSourceBillFailsWith9999AndDeletesTheMiddleBill() throws Exception {
        String out = Run.run("data/controller-annex-unknown-bill.json");
        assertTrue(out, out.contains("\"errorCode\":\"9999\"") && out.contains("暂未生成来源单据"));
        assertTrue(out, out.contains("deleted yrpg_er_annexmiddlebill"));
        // An unknown source bill stops before the apply bill is updated or the scan system is
        // called.
        assertFalse(out, out.contains("er_applyprojectbill {") || out.contains("scanbill"));
        out = Run.run("data/controller-annex-unlisted-type.json");
        assertTrue(out, out.contains("\"errorCode\":\"9999\"") && out.contains("deleted yrpg_er_annexmiddlebill"));
    }

    @Test
    public void testAnnexUploadsTheFileAndSetsTheImageNumber() throws Exception {
        String out = Run.run("data/controller-annex-test.json");
        assertTrue(out, out.contains("scanbill/add {\"fscanBillNo\":\"YESLX2412010106\",\"scanOutsideFileVoList\":[{\"coverFlag\":2,\"fileId\":\"F3\"}]}"));
        assertTrue(out, out.contains("updated er_applyprojectbill {\"id\":76,\"billno\":\"LX2412010106\",\"billstatus\":\"A\",\"imageno\":\"YESLX2412010106\"}"));
    }
}
