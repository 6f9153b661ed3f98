/*
 * One validation error of a bill in a batch reply, located by entity key, keys and row indexes,
 * with its messages.
 */
package yrpg.fi.em.plugin.controller.pojo.response;

import java.util.List;

public class Errors {
    private String entityKey;
    /**
     * A list, so one row can report several messages.
     */
    private List<String> rowMsg;
    private Keys keys;
    /**
     * Boxed, so an absent index stays null and is not confused with row 0.
     */
    private Integer entryRowIndex;
    private Integer subEntryRowIndex;

    public String getEntityKey() {
        return entityKey;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }

    public List<String> getRowMsg() {
        return rowMsg;
    }

    public void setRowMsg(List<String> rowMsg) {
        this.rowMsg = rowMsg;
    }

    public Keys getKeys() {
        return keys;
    }

    public void setKeys(Keys keys) {
        this.keys = keys;
    }

    public Integer getEntryRowIndex() {
        return entryRowIndex;
    }

    public void setEntryRowIndex(Integer entryRowIndex) {
        this.entryRowIndex = entryRowIndex;
    }

    public Integer getSubEntryRowIndex() {
        return subEntryRowIndex;
    }

    public void setSubEntryRowIndex(Integer subEntryRowIndex) {
        this.subEntryRowIndex = subEntryRowIndex;
    }
}
