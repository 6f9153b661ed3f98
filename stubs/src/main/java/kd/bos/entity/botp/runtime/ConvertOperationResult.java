/* Stand-in for the kd.bos host platform: the result of a BOTP push (generated target bills and one report per source bill). */
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();
    private String message = "";

    public boolean isSuccess() {
        return !targets.isEmpty() && billReports.stream().allMatch(SourceBillReport::isSuccess);
    }

    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public List<SourceBillReport> getBillReports() { return billReports; }
    public List<DynamicObject> getTargets() { return targets; }
    public Set<Object> getTargetBillIds() { return targetBillIds; }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, IDataEntityType targetType) {
        provider.fillReferenceData(targets.toArray(), targetType);
        return new ArrayList<>(targets);
    }
}
