/*
 * Checks how the stay bonus is spread. The scenario sets the stay standard on a trip row, moves
 * the bonus into the traveller's allowance row, and returns it when rows change or are deleted.
 * Variant copies the base scenario with text replacements to add a second trip row, change events
 * and drop a confirmation row. Each replacement therefore depends on the exact text in the data
 * file.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class FormStayBonusJobsTest {

    @Test
    public void stayBonusGoesIntoTheTravelersAllowanceRowAndBackOnDelete() throws Exception {
        String out = Run.run("data/form-stay-bonus.json");
        // Each expected string is matched literally, so a line with the leading "set" and a line
        // without it count as different log lines.
        assertTrue(out, out.contains("set tripentry[0].entryentity[0].yrpg_staystand = 600")
                && out.contains("tripentry[0].entryentity[1].entryamount = 110")
                && out.contains("set tripentry[1].entryentity[1].entryamount = 200")
                && out.contains("tripentry[1].entryentity[1].entryamount = 80") && !out.contains("error"));
        // one confirmation row for two trip rows; an amount over the standard clears the bonus
        out = Variant.of("data/form-stay-bonus.json").replace("\"taxamount\": 4.53}]}]},", """
                        "taxamount": 4.53}]},
                        {"travelers": [{"fbasedataid": {"$ref": "bos_user", "id": 6}}], "tripamount": 50.00,
                         "entryentity": [
                           {"expenseitem": {"$ref": "bd_expenseitem", "id": 9}, "settlementtype": "1", "yrpg_tripcity": null, "caldaycount": 0.0,
                            "entryamount": 50.00, "orientryamount": 50.00, "orientryappamount": 50.00, "yrpg_staystand": 0.00, "yrpg_staybonus": 0.00, "taxrate": 0.00, "taxamount": 0.00}]}]},""")
                .replace("{\"event\": \"propertyChanged\", \"field\": \"yrpg_tripcity\"", "{\"event\": \"propertyChanged\", \"field\": \"caldaycount\"", "")
                .replace("{\"event\": \"beforeClick\"", "{\"event\": \"propertyChanged\", \"field\": \"entryamount\", \"row\": 0, \"parentRow\": 1, \"new\": 1000.00},\n"
                        + "    {\"event\": \"beforeClick\"")
                .replace(",\n        {\"yrpg_user\": {\"$ref\": \"bos_user\", \"id\": 6}}", "").run();
        // The embedded newlines require three lines to be printed one after another: the
        // entryamount of 1300, the cleared bonus and the orientryamount of 80. This fixes their
        // order.
        assertTrue(out, out.contains("set tripentry[1].entryentity[1].entryamount = 200")
                && out.contains("entryamount = 1300\n  set tripentry[1].entryentity[0].yrpg_staybonus = 0\n  set tripentry[1].entryentity[1].orientryamount = 80")
                && out.contains("set tripentry[1].entryentity[1].entryamount = 160") && out.contains("  tripentry[1].entryentity[1].entryamount = 80")
                && !out.contains("tripentry[2]")); // the traveller's second trip row keeps its amount
    }

    @Test
    public void mobileStayBonusDeltaGoesIntoTheParents999Row() throws Exception {
        String out = Run.run("data/form-stay-bonus-mob.json");
        // The delta is written into the parent form, so its lines carry the "parent:" prefix.
        assertTrue(out, out.contains("parent: set tripentry[0].entryentity[1].entryamount = 130")
                && out.contains("parent: set tripentry[0].entryentity[1].entryamount = 150")
                && out.contains("  tripentry[0].entryentity[1].entryamount = 70") && !out.contains("error"));
        // The same run must also leave no unclosed DataSets behind.
        assertTrue(out, out.contains("entryamount = 700\n  set tripentry[0].entryentity[0].yrpg_staybonus = 0") && !out.contains("unclosed DataSets"));
    }

    @Test
    public void cityWithoutAreaIsRejected() throws Exception {
        // The edit swaps in admin division id 3, and the run must fail with the message for a city
        // whose area is not maintained.
        String out = Variant.of("data/form-stay-bonus.json")
                .replace("{\"$ref\": \"bd_admindivision\", \"id\": 1}},", "\n  ]", "{\"$ref\": \"bd_admindivision\", \"id\": 3}}").run();
        assertTrue(out, out.contains("error: KDBizException: 差旅城市所属地域未维护"));
    }
}
