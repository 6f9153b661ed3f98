/*
 * Outcome of one bill in a batch reply: position in the batch, success flag, the saved bill's id
 * and number, and any errors.
 */
package yrpg.fi.em.plugin.controller.pojo.response;

import java.util.List;

public class Result {
    /**
     * Primitive int, so an unset index reads as 0, the same as the first bill.
     */
    private int billIndex;
    /**
     * A primitive that defaults to false, so a result never marked successful counts as failed.
     */
    private boolean billStatus;
    private String id;
    private String number;
    private Keys keys;
    private List<Errors> errors;
    /**
     * Operation kind as text; the change test expects Update for bill LX2501-BG1.
     */
    private String type;

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Keys getKeys() {
        return keys;
    }

    public void setKeys(Keys keys) {
        this.keys = keys;
    }

    public List<Errors> getErrors() {
        return errors;
    }

    public void setErrors(List<Errors> errors) {
        this.errors = errors;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
