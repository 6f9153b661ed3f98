/*
 * Request that changes an existing bill from a source system; the project-change tests expect the
 * changed bill to be saved and then submitted as er_applyprojectbill.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

import java.math.BigDecimal;
import java.util.List;

public class ChangeApplyProjectBillModel {
    /**
     * The unknown-bill test expects a 9999 message naming this code (MB) and the source meeting
     * application number (MB-HY-999) it filtered on, with no bill inserted.
     */
    private String yrpg_sourcesys_number;
    private String yrpg_sourcesys_billno;
    private String yrpg_sourcesys_bgbillno;
    private String description;
    private String yrpg_itemtype_number;
    /**
     * A BigDecimal here, whereas each row's expenseamount is text; the tests expect an empty row
     * amount to fail with 9999, delete the already pushed bill and skip submit.
     */
    private BigDecimal applyamount;
    private List<ExpenseEntryEntityModel> expenseEntryEntityModelList;

    public String getYrpg_sourcesys_number() {
        return yrpg_sourcesys_number;
    }

    public void setYrpg_sourcesys_number(String yrpg_sourcesys_number) {
        this.yrpg_sourcesys_number = yrpg_sourcesys_number;
    }

    public String getYrpg_sourcesys_billno() {
        return yrpg_sourcesys_billno;
    }

    public void setYrpg_sourcesys_billno(String yrpg_sourcesys_billno) {
        this.yrpg_sourcesys_billno = yrpg_sourcesys_billno;
    }

    public String getYrpg_sourcesys_bgbillno() {
        return yrpg_sourcesys_bgbillno;
    }

    public void setYrpg_sourcesys_bgbillno(String yrpg_sourcesys_bgbillno) {
        this.yrpg_sourcesys_bgbillno = yrpg_sourcesys_bgbillno;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getYrpg_itemtype_number() {
        return yrpg_itemtype_number;
    }

    public void setYrpg_itemtype_number(String yrpg_itemtype_number) {
        this.yrpg_itemtype_number = yrpg_itemtype_number;
    }

    public BigDecimal getApplyamount() {
        return applyamount;
    }

    public void setApplyamount(BigDecimal applyamount) {
        this.applyamount = applyamount;
    }

    public List<ExpenseEntryEntityModel> getExpenseEntryEntityModelList() {
        return expenseEntryEntityModelList;
    }

    public void setExpenseEntryEntityModelList(List<ExpenseEntryEntityModel> expenseEntryEntityModelList) {
        this.expenseEntryEntityModelList = expenseEntryEntityModelList;
    }
}
