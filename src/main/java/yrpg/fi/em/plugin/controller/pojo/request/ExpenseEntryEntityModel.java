/*
 * One expense row of a project-change request, held entirely as strings with getters and setters
 * and no checks of its own.
 */
package yrpg.fi.em.plugin.controller.pojo.request;

public class ExpenseEntryEntityModel {
    /**
     * The change test expects this and yrpg_mbdetailno to reach the saved row unchanged, as B and
     * 001.
     */
    private String yrpg_mbbilltype;
    /**
     * Kept as text so a leading zero survives, as the expected 001 shows.
     */
    private String yrpg_mbdetailno;
    /**
     * Kept as text, so this class accepts any string, empty included; the test that blanks 1200
     * expects the request to fail with 9999 rather than succeed.
     */
    private String expenseamount;
    /**
     * Fields ending in _number are plain strings; this class does not look up or validate what
     * they refer to.
     */
    private String entrycostdept_number;
    /**
     * The company is given per row, next to the department, rather than once for the request.
     */
    private String entrycostcompany_number;
    private String yrpg_entrycostdeptscb_number;
    /**
     * Each row names its own cost element and cost department, so rows of one request can point at
     * different ones.
     */
    private String yrpg_costelem_number;
    private String expenseitem_number;
    private String yrpg_business_number;
    private String yrpg_product_number;
    /**
     * Free-text fields copied as given; null when the request omits them, since nothing here sets
     * a default.
     */
    private String yrpg_speaker;
    private String yrpg_hospital;
    private String yrpg_grade;
    private String yrpg_place;
    private String entryremark;

    public String getYrpg_mbbilltype() {
        return yrpg_mbbilltype;
    }

    public void setYrpg_mbbilltype(String yrpg_mbbilltype) {
        this.yrpg_mbbilltype = yrpg_mbbilltype;
    }

    public String getYrpg_mbdetailno() {
        return yrpg_mbdetailno;
    }

    public void setYrpg_mbdetailno(String yrpg_mbdetailno) {
        this.yrpg_mbdetailno = yrpg_mbdetailno;
    }

    public String getExpenseamount() {
        return expenseamount;
    }

    public void setExpenseamount(String expenseamount) {
        this.expenseamount = expenseamount;
    }

    public String getEntrycostdept_number() {
        return entrycostdept_number;
    }

    public void setEntrycostdept_number(String entrycostdept_number) {
        this.entrycostdept_number = entrycostdept_number;
    }

    public String getEntrycostcompany_number() {
        return entrycostcompany_number;
    }

    public void setEntrycostcompany_number(String entrycostcompany_number) {
        this.entrycostcompany_number = entrycostcompany_number;
    }

    public String getYrpg_entrycostdeptscb_number() {
        return yrpg_entrycostdeptscb_number;
    }

    public void setYrpg_entrycostdeptscb_number(String yrpg_entrycostdeptscb_number) {
        this.yrpg_entrycostdeptscb_number = yrpg_entrycostdeptscb_number;
    }

    public String getYrpg_costelem_number() {
        return yrpg_costelem_number;
    }

    public void setYrpg_costelem_number(String yrpg_costelem_number) {
        this.yrpg_costelem_number = yrpg_costelem_number;
    }

    public String getExpenseitem_number() {
        return expenseitem_number;
    }

    public void setExpenseitem_number(String expenseitem_number) {
        this.expenseitem_number = expenseitem_number;
    }

    public String getYrpg_business_number() {
        return yrpg_business_number;
    }

    public void setYrpg_business_number(String yrpg_business_number) {
        this.yrpg_business_number = yrpg_business_number;
    }

    public String getYrpg_product_number() {
        return yrpg_product_number;
    }

    public void setYrpg_product_number(String yrpg_product_number) {
        this.yrpg_product_number = yrpg_product_number;
    }

    public String getYrpg_speaker() {
        return yrpg_speaker;
    }

    public void setYrpg_speaker(String yrpg_speaker) {
        this.yrpg_speaker = yrpg_speaker;
    }

    public String getYrpg_hospital() {
        return yrpg_hospital;
    }

    public void setYrpg_hospital(String yrpg_hospital) {
        this.yrpg_hospital = yrpg_hospital;
    }

    public String getYrpg_grade() {
        return yrpg_grade;
    }

    public void setYrpg_grade(String yrpg_grade) {
        this.yrpg_grade = yrpg_grade;
    }

    public String getYrpg_place() {
        return yrpg_place;
    }

    public void setYrpg_place(String yrpg_place) {
        this.yrpg_place = yrpg_place;
    }

    public String getEntryremark() {
        return entryremark;
    }

    public void setEntryremark(String entryremark) {
        this.entryremark = entryremark;
    }
}
