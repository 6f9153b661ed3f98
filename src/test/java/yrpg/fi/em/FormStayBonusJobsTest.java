package yrpg.fi.em;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class FormStayBonusJobsTest {

    @Test
    public void stayBonusGoesIntoTheTravelersAllowanceRowAndBackOnDelete() throws Exception {
        String out = Run.run("data/form-stay-bonus.json");
        assertTrue(out, out.contains("set tripentry[0].entryentity[0].yrpg_staystand = 600")
                && out.contains("tripentry[0].entryentity[1].entryamount = 110")
                && out.contains("set tripentry[1].entryentity[1].entryamount = 200")
                && out.contains("tripentry[1].entryentity[1].entryamount = 80") && !out.contains("error"));
        // one confirmation row for two trip rows; an amount over the standard clears the bonus
        out = Run.run("data/form-stay-bonus-one-confirmation.json");
        assertTrue(out, out.contains("set tripentry[1].entryentity[1].entryamount = 200")
                && out.contains("entryamount = 1300\n  set tripentry[1].entryentity[0].yrpg_staybonus = 0\n  set tripentry[1].entryentity[1].orientryamount = 80")
                && out.contains("set tripentry[1].entryentity[1].entryamount = 160") && out.contains("  tripentry[1].entryentity[1].entryamount = 80")
                && !out.contains("tripentry[2]")); // the traveller's second trip row keeps its amount
    }

    @Test
    public void mobileStayBonusDeltaGoesIntoTheParents999Row() throws Exception {
        String out = Run.run("data/form-stay-bonus-mob.json");
        assertTrue(out, out.contains("parent: set tripentry[0].entryentity[1].entryamount = 130")
                && out.contains("parent: set tripentry[0].entryentity[1].entryamount = 150")
                && out.contains("  tripentry[0].entryentity[1].entryamount = 70") && !out.contains("error"));
        assertTrue(out, out.contains("entryamount = 700\n  set tripentry[0].entryentity[0].yrpg_staybonus = 0") && !out.contains("unclosed DataSets"));
    }

    @Test
    public void cityWithoutAreaIsRejected() throws Exception {
        String out = Run.run("data/form-stay-bonus-no-area.json");
        assertTrue(out, out.contains("error: KDBizException: 差旅城市所属地域未维护"));
    }
}
