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
    }

    @Test
    public void unauditedAllowanceBillsStopTheOpening() throws Exception {
        String out = Run.run("data/mobile-trip-reimburse-allowance-unaudited.json");
        assertTrue(out, out.contains("error: KDBizException: 请先维护差旅补助维护单") && !out.contains("updateView"));
    }

    @Test
    public void bindingListsOrdersWithSavingsButNotTheOwnHotel() throws Exception {
        String out = Run.run("data/mobile-trip-reimburse-load.json");
        assertTrue(out, out.contains("\"yrpg_ticketprice\":\"1200\"") && out.contains("\"yrpg_staysubsidy\":\"60\"")
                && out.contains("国内火车") && out.contains("国内机票") && !out.contains("P83")
                && out.split("国内酒店").length == 3 && !out.contains("error"));
    }
}
