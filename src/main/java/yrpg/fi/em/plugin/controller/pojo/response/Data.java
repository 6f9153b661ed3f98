/*
 * Payload of a batch reply: success and failure counts plus one Result per bill, as the change
 * test expects successCount 1 after a result of type Update.
 */
package yrpg.fi.em.plugin.controller.pojo.response;

import java.util.List;

public class Data {
    private String successCount;
    private String failCount;
    private List<Result> result;

    public String getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(String successCount) {
        this.successCount = successCount;
    }

    public String getFailCount() {
        return failCount;
    }

    public void setFailCount(String failCount) {
        this.failCount = failCount;
    }

    public List<Result> getResult() {
        return result;
    }

    public void setResult(List<Result> result) {
        this.result = result;
    }
}
