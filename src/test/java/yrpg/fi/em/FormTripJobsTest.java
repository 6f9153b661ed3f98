/*
 * Checks the trip reimbursement form on open and on submit. Opening fills the allowance amounts,
 * the total expense amount and the travel order list. Submitting over the standards raises one
 * confirmation that lists each breach, and a second submit then goes through. Variant derives edge
 * cases from the opening scenario, such as one card for two confirmed travellers or a second card
 * for the same traveller.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class FormTripJobsTest {

    @Test
    public void openingTripReimbursementFillsSavingsAllowancesAndOrders() throws Exception {
        String out = Run.run("data/form-trip-reimburse-open.json");
        assertTrue(out, out.contains("tripentry[0].entryentity[0].entryamount = 80") && out.contains("tripentry[0].entryentity[1].entryamount = 280"));
        // expenseamount is the bill total after all rows are filled, so a change to any filled
        // amount changes it.
        assertTrue(out, out.contains("tripentry[1].entryentity[1].entryamount = 220") && out.contains("expenseamount = 1660"));
        assertTrue(out, out.contains("\"yrpg_staysubsidy\":\"300\"") && out.contains("updateView yrpg_travelorderentry[3]: {\"seq\":4,\"yrpg_biztype\":\"国内机票\""));
        // Neither a stale row nor a cancelled hotel order may reach the order list.
        assertFalse(out, out.contains("stale row") || out.contains("Cancelled Hotel"));
        // one card for two confirmed travellers; its traveller has no main department
        out = Variant.of("data/form-trip-reimburse-open.json").replace("{\"id\": 50021,", "{\"id\": 50022,", "")
                .replace("\"ispartjob\": false}]}],", "\"ispartjob\": true}]}],").run();
        // With the edited data the total drops to 520, and a traveller without a main department
        // must not raise an error.
        assertTrue(out, out.contains("tripentry[0].entryentity[1].entryamount = 220") && out.contains("expenseamount = 520") && !out.contains("error"));
        // a second card of the same traveller: the traveller's allowance is not counted twice
        out = Variant.of("data/form-trip-reimburse-open.json").replace("{\"id\": 50021,", "{\"id\": 50022,", "")
                .replace("\"ispartjob\": false}]}],", "\"ispartjob\": true}]}],")
                .replace("\"taxamount\": 0.00}]}],", """
                        "taxamount": 0.00}]},
                        {"id": 50023, "startdate": "2026-11-03", "enddate": "2026-11-03", "tripamount": 0.00,
                         "to": {"$ref": "bd_admindivision", "id": 2},
                         "travelers": [{"fbasedataid": {"$ref": "bos_user", "id": 2}}],
                         "entryentity": [
                           {"id": 500231, "expenseitem": {"$ref": "er_expenseitemedit", "id": 999}, "orientryamount": 0.00, "entryamount": 0.00, "orientryappamount": 0.00, "taxrate": 6.00, "taxamount": 0.00},
                           {"id": 500232, "expenseitem": {"$ref": "er_expenseitemedit", "id": 998}, "orientryamount": 0.00, "entryamount": 0.00, "orientryappamount": 0.00, "taxrate": 0.00, "taxamount": 0.00}]}],""").run();
        // The extra card for the same traveller adds nothing to the total, and no line for
        // tripentry[1] is printed.
        assertTrue(out, out.contains("expenseamount = 520") && !out.contains("tripentry[1]") && !out.contains("error"));
    }

    @Test
    public void openingWithoutTripRequestIsRefused() throws Exception {
        String out = Run.run("data/form-trip-reimburse-open-no-request.json");
        assertTrue(out, out.contains("error: KDBizException: 上游出差申请单为空"));
    }

    @Test
    public void submitOverStandardsAsksOnceThenSubmits() throws Exception {
        String out = Run.run("data/form-trip-reimburse-submit.json");
        // The confirm text joins each card's seat breach and the hotel total on separate lines, in
        // card order, under the yrpgconfirmOver callback.
        assertTrue(out, out.contains("confirm [OKCancel] callback=yrpgconfirmOver: 行程卡片1存在飞机座位超出等级标准的差旅项目\n行程卡片2存在火车座位超出等级标准的差旅项目\n住宿费总额度为2600.00,小于总报销费用3000.00"));
        // After confirming, the bill is saved with status B and the over-standard flag set, and no
        // page cache line appears.
        assertTrue(out, out.contains("\"billstatus\":\"B\",\"yrpg_isover\":true") && !out.contains("page cache"));
        // the second submit counts the own-hotel days afresh: the same standard, not 2800
        assertTrue(out, out.split("住宿费总额度为2600.00,小于总报销费用3000.00").length == 3);
        String within = Run.run("data/form-trip-reimburse-submit-within.json");
        // Within the standards, the submit succeeds without any confirm.
        assertTrue(within, within.contains("operation submit ok") && !within.contains("confirm"));
        // a seat-grade breach before the card's hotel row; a traveller with no level takes a train
        String order = Run.run("data/form-trip-reimburse-submit-row-order.json");
        // The seat breaches are still listed before the hotel total, even when a breach row comes
        // before the card's hotel row.
        assertTrue(order, order.contains("行程卡片1存在飞机座位超出等级标准的差旅项目\n行程卡片2存在火车座位超出等级标准的差旅项目\n住宿费总额度为1500.00,小于总报销费用1800.00"));
    }
}
