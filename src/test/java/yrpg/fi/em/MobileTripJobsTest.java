package yrpg.fi.em;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class MobileTripJobsTest {

    @Test
    public void openingSetsRewardAllowanceAndOrderListOnce() throws Exception {
        String out = Run.run("data/mobile-trip-reimburse-open.json");
        assertTrue(out, out.contains("tripentry[0].entryentity[0].entryamount = 52")
                && out.contains("tripentry[0].entryentity[1].taxamount = 20.38")
                && out.contains("tripentry[1].entryentity[1].entryamount = 0")
                && out.contains("expenseamount = 1012") && !out.contains("error"));
        assertTrue(out, out.contains("\"yrpg_staysubsidy\":\"200\"") && out.contains("yrpg_travelorderentry[3]")
                && !out.contains("yrpg_travelorderentry[4]") && out.contains("\"yrpg_ordertype\":\"改签单\""));
        // the second bind finds yrpg_issetreward set and leaves the bill alone
        assertTrue(out, out.split("updateView yrpg_travelorderentry\\[0\\]").length == 2);
        // a trip entry starting in the afternoon: each day's hotels are still looked up on that day
        out = Variant.of("data/mobile-trip-reimburse-open.json")
                .replace("\"startdate\": \"2026-11-03 08:00\"", "\"startdate\": \"2026-11-03 14:00\"").run();
        assertTrue(out, out.contains("tripentry[0].entryentity[0].entryamount = 52") && !out.contains("error"));
    }

    /** Trip entries and confirmed travellers that don't pair one to one: each confirmed traveller is filled once. */
    @Test
    public void openingFillsEachConfirmedTravellerOnce() throws Exception {
        // an unconfirmed traveller's entry between two others; a confirmed traveller with no reimbursement setting
        String out = Run.run("data/mobile-trip-reimburse-open-unconfirmed.json");
        assertTrue(out, out.contains("set tripentry[2].entryentity[0].entryamount = 40")
                && out.contains("set tripentry[2].entryentity[1].entryamount = 520")
                && !out.contains("tripentry[1].entryentity[") && !out.contains("error"));
        // two confirmed travellers on one entry
        out = Variant.of("data/mobile-trip-reimburse-open.json")
                .replace("\"id\": 5}}], \"to\"", "\"id\": 5}}, {\"fbasedataid\": {\"$ref\": \"bos_user\", \"id\": 6}}], \"to\"")
                .replace(",\n      {\"seq\": 2", "],\n    \"yrpg_travelorderentry\"", "").run();
        assertTrue(out, out.contains("set tripentry[0].entryentity[1].entryamount = 360") && !out.contains("error"));
    }

    @Test
    public void unauditedAllowanceBillsStopTheOpening() throws Exception {
        String out = Variant.of("data/mobile-trip-reimburse-open.json").replace("\"billno\": \"TR31\"", "\"billno\": \"TR33\"")
                .replace("[{\"event\": \"afterBindData\"}, {\"event\": \"afterBindData\"}]", "[{\"event\": \"afterBindData\"}]")
                .replace("\"TA71\", \"billstatus\": \"C\"", "\"TA71\", \"billstatus\": \"B\"")
                .replace("\"TA72\", \"billstatus\": \"C\"", "\"TA72\", \"billstatus\": \"B\"").run();
        assertTrue(out, out.contains("error: KDBizException: 请先维护差旅补助维护单") && !out.contains("updateView"));
    }

    @Test
    public void bindingListsOrdersWithSavingsButNotTheOwnHotel() throws Exception {
        String out = Run.run("data/mobile-trip-reimburse-load.json");
        assertTrue(out, out.contains("\"yrpg_ticketprice\":\"1200\"") && out.contains("\"yrpg_staysubsidy\":\"60\"")
                && out.contains("国内火车") && out.contains("国内机票") && !out.contains("P83")
                && out.split("国内酒店").length == 3 && !out.contains("error"));
        // a traveller with no confirmation, on the request and first on a bill row, stops nothing
        out = Variant.of("data/mobile-trip-reimburse-load.json")
                .replace("\"entryamount\": 0.00}]}],", """
                        "entryamount": 0.00}]},
                        {"seq": 3, "travelers": [{"fbasedataid": {"$ref": "bos_user", "id": 8}}], "to": {"$ref": "bd_admindivision", "id": 1},
                         "startdate": "2026-11-03 18:00", "enddate": "2026-11-05 18:00", "tripamount": 0.00,
                         "entryentity": [{"expenseitem": {"$ref": "er_expenseitem", "id": 101}, "entryamount": 0.00}]}],""")
                .replace("\"ispartjob\": false}]}],", "\"ispartjob\": false}]}, {\"id\": 8, \"number\": \"U008\", \"name\": \"王五\", "
                        + "\"entryentity\": [{\"dpt\": {\"$ref\": \"bos_org\", \"id\": 11}, \"ispartjob\": false}]}],")
                .replace("{\"fbasedataid\": {\"$ref\": \"bos_user\", \"id\": 6}}],\n", "{\"fbasedataid\": {\"$ref\": \"bos_user\", \"id\": 6}}, "
                        + "{\"fbasedataid\": {\"$ref\": \"bos_user\", \"id\": 8}}],\n").run();
        assertTrue(out, out.contains("\"yrpg_staysubsidy\":\"200\"") && !out.contains("error"));
        // a trip entry starting in the morning keeps the hotel night of its first day
        out = Variant.of("data/mobile-trip-reimburse-load.json")
                .replace("\"startdate\": \"2026-11-02 18:00\"", "\"startdate\": \"2026-11-02 08:00\"").run();
        assertTrue(out, out.contains("\"yrpg_staysubsidy\":\"200\"") && out.split("国内酒店").length == 3);
    }
}
