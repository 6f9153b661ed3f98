/*
 * Runs two limit-check data files through the host runner and asserts on the text it prints: which
 * bill the validator refuses, which bill fails in the operation, which bills the operation
 * finishes, and how many yrpg_costexecute rows are inserted.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class OperationJobsTest {

    @Test
    public void dailyLimitCheckRejectsTheOverLimitBillAndRecordsTheOthers() throws Exception {
        String out = Run.run("data/operation-check-record-limit.json");
        assertTrue(out, out.contains("validator error: DR3:") && out.contains("超出限额1000"));
        assertTrue(out, out.contains("operation error: 单据DR4预算日期为空"));
        assertTrue(out, out.contains("operation done: [DR1, DR2]"));
        // Split gives one more piece than there are markers, so a length of 4 means exactly three
        // inserts, as long as some output follows the last one.
        assertTrue(out, out.split("inserted yrpg_costexecute").length == 4);
        assertTrue(out, out.contains("\"yrpg_billno\":\"DR1\"") && out.contains("\"yrpg_applier\":{\"id\":6}"));
        assertFalse(out, out.contains("\"yrpg_billno\":\"DR3\""));
    }

    @Test
    public void publicLimitCheckRejectsTheOverLimitBillAndRecordsTheOthers() throws Exception {
        String out = Run.run("data/operation-pub-check-record-limit.json");
        assertTrue(out, out.contains("validator error: PR3:"));
        assertTrue(out, out.contains("operation done: [PR1, PR2]"));
        assertTrue(out, out.split("inserted yrpg_costexecute").length == 4);
        assertFalse(out, out.contains("\"yrpg_billno\":\"PR3\""));
    }
}
