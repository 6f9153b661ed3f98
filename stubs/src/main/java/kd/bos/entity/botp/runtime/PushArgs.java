/* Stand-in for the kd.bos host platform: the arguments of a BOTP push. */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String ruleId;
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private boolean hasRight;
    private long defOrgId;
    private boolean buildConvReport;
    private boolean autoSave;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();

    public String getRuleId() { return ruleId; }
    public void setRuleId(String ruleId) { this.ruleId = ruleId; }
    public String getSourceEntityNumber() { return sourceEntityNumber; }
    public void setSourceEntityNumber(String s) { this.sourceEntityNumber = s; }
    public String getTargetEntityNumber() { return targetEntityNumber; }
    public void setTargetEntityNumber(String t) { this.targetEntityNumber = t; }
    /**
     * hasRight, defOrgId, buildConvReport and autoSave have only setters in this stub, so nothing
     * reads them back, while the platform's PushArgs also has getters for them.
     */
    public void setHasRight(boolean hasRight) { this.hasRight = hasRight; }
    public void setDefOrgId(long defOrgId) { this.defOrgId = defOrgId; }
    public void setBuildConvReport(boolean b) { this.buildConvReport = b; }
    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }
    public List<ListSelectedRow> getSelectedRows() { return selectedRows; }
    public void setSelectedRows(List<ListSelectedRow> rows) { this.selectedRows = rows; }
}
