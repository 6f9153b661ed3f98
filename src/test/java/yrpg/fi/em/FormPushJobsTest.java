/*
 * Checks push jobs started from expense forms. Each test runs one or more scenario files with
 * Run.run and searches the returned log for the showForm, save, push, set and delete lines that
 * the job prints. Contract and project bills push their checked rows into prepay, loan and
 * reimbursement bills. A daily apply pushes into a change bill and a reimbursement bill. Invoice
 * reimbursements build payment rows from labour invoices, and payment applications fill their rows
 * from settlement bills. Rejected inputs must stop the job with a business exception before
 * anything is inserted or pushed.
 */
package yrpg.fi.em;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import host.Run;

public class FormPushJobsTest {

    @Test
    public void contractExpenseRowsArePushedSavedAndOpened() throws Exception {
        String out = Run.run("data/form-contract-push.json");
        // A modal showForm of the prepay bill plus both save lines shows the push chain ran to the
        // end, and the billno fragment pins which prepay bill was saved.
        assertTrue(out, out.contains("showForm er_prepaybill showType=Modal") && out.contains("save er_prepaybill ok")
                && out.contains("\"billno\":\"PR-HT61\"") && out.contains("save er_publicreimbursebill ok"));
    }

    @Test
    public void dailyApplyPushesCheckedRowsAndOpensTheBill() throws Exception {
        String out = Run.run("data/form-daily-apply-push.json");
        // The remark fragment followed by ",{" shows the pushed payload holds more than one
        // checked row, and both target bills must be shown as modal and saved.
        assertTrue(out, out.contains("pushed er_dailyapplybill RC81 -> yrpg_marketapplychange {")
                && out.contains("\"remark\":\"taxi\"},{") && out.contains("showForm yrpg_marketapplychange showType=Modal pk=")
                && out.contains("-> er_dailyreimbursebill {") && out.contains("showForm er_dailyreimbursebill showType=Modal pk=")
                && out.contains("save yrpg_marketapplychange ok") && out.contains("save er_dailyreimbursebill ok"));
    }

    @Test
    public void invoiceReimbursementMakesPaymentRowsFromLabourInvoices() throws Exception {
        String out = Run.run("data/form-invoice-reimburse-tax.json");
        // Payment amounts are matched at exact row indexes, so a change in the order the job adds
        // account rows fails this test even if the amounts are right.
        assertTrue(out, out.contains("set accountentry[2].orireceiveamount = 440") && out.contains("set accountentry[0].orireceiveamount = 680"));
        out = Run.run("data/form-invoice-reimburse-not-labour.json");
        // For an invoice that is not labour, the VAT field is hidden and no account row is
        // created.
        assertTrue(out, out.contains("visible false: yrpg_vat") && !out.contains("new row"));
        // edits of a qualifying invoice row keep its one payment row; once it no longer qualifies the row goes
        out = Run.run("data/form-invoice-reimburse-edit.json");
        // No "new row" at all means editing reuses the existing payment row; the invoice number
        // update and the deletion both target row 0.
        assertTrue(out, !out.contains("new row") && out.contains("set accountentry[0].yrpg_invoiceno = INV1A") && out.contains("delete row accountentry[0]"));
    }

    @Test
    public void projectBillPushesLoanAndPublicReimbursement() throws Exception {
        String out = Run.run("data/form-project-push.json");
        assertTrue(out, out.contains("save er_dailyloanbill ok") && out.contains("showForm er_dailyloanbill showType=Modal")
                && out.contains("save er_publicreimbursebill ok"));
    }

    @Test
    public void paymentApplicationRowsAreFilledFromSettlementBills() throws Exception {
        String out = Run.run("data/form-payment-convert.json");
        // Row 1 receives its request bill type and row 2 the has-request flag, while tax and
        // untaxed amounts appear as quoted strings in the JSON payload.
        assertTrue(out, out.contains("entryentity[1].yrpg_reqbilltype = CL01") && out.contains("entryentity[2].yrpg_ishavereqbill = true")
                && out.contains("\"taxamount\":\"6\",\"notaxoriamount\":\"100\"") && out.contains("\"yrpg_pmse\":\"9\"")
                && out.contains("\"yrpg_sfzp\":true") && out.contains("set yrpg_bgdate = "));
        // rows with no settlement bill type or no settlement bill are skipped; a bill with no server is filled
        out = Run.run("data/form-payment-convert-unmatched.json");
        // An unmatched row still gets its cost center, no user field is written to row 1, and no
        // error is printed.
        assertTrue(out, out.contains("set entryentity[2].yrpg_costcenter = CC42(#42)") && !out.contains("entryentity[1].user") && !out.contains("error"));
        out = Run.run("data/form-payment-convert-no-settlement.json");
        assertTrue(out, out.contains("entryentity[0].yrpg_costcenter = CC41(#41)") && !out.contains("entryentity[1].user") && !out.contains("error"));
    }

    @Test
    public void mobileInvoiceReimbursementShowsTaxCardsAndMakesPaymentRows() throws Exception {
        String out = Run.run("data/mobile-invoice-reimburse-tax.json");
        // On mobile, the VAT field is enabled per invoice row, and an account row is also deleted.
        assertTrue(out, out.contains("enable true invoiceentry[1]: yrpg_vat") && out.contains("set accountentry[2].orireceiveamount = 440")
                && out.contains("set accountentry[0].orireceiveamount = 680") && out.contains("delete row accountentry[1]"));
        out = Run.run("data/mobile-invoice-reimburse-not-labour.json");
        assertTrue(out, out.contains("visible false invoiceentry[1]: yrpg_vat") && !out.contains("new row"));
        // editing a qualifying row again, or its invoice number, keeps one account row per invoice
        out = Run.run("data/mobile-invoice-reimburse-edit-twice.json");
        // Row 3 must never be added, so repeated edits keep the count at one account row per
        // invoice.
        assertTrue(out, !out.contains("new row accountentry[3]") && out.contains("set accountentry[0].yrpg_invoiceno = INV1A")
                && out.contains("set accountentry[2].orireceiveamount = 400"));
    }

    /** Rejected inputs: no checked row, a bill not audited, an open loan. */
    @Test
    public void rejectedInputsStopTheJobWithoutChanges() throws Exception {
        // Both the contract push and the project push share the same no-checked-row check, and the
        // absence of "inserted" proves that nothing reached storage.
        for (String f : new String[]{"form-contract-push-no-row", "form-project-push-no-row"}) {
            String out = Run.run("data/" + f + ".json");
            assertTrue(out, out.contains("error: KDBizException: 请先勾选费用明细行！") && !out.contains("inserted"));
        }
        // A bill that is not yet audited is rejected by its message before any "pushed" line
        // appears.
        String out = Run.run("data/form-daily-apply-not-audited.json");
        assertTrue(out, out.contains("只有审核通过才可以进行变更/报销/借款/下推合同等操作！") && !out.contains("pushed"));
        // A loan already in progress on the bill blocks the change.
        out = Run.run("data/form-daily-apply-change-loan-open.json");
        assertTrue(out, out.contains("error: KDBizException: 该单据已存在在途中的借款单"));
    }
}
