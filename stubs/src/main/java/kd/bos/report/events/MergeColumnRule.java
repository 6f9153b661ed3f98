/* Stand-in for the kd.bos host platform: cells of the merge columns are merged while the main columns hold equal values. */
package kd.bos.report.events;

import java.util.List;

public class MergeColumnRule {

    private final List<String> mainColumns;
    private final List<String> mergeColumns;

    public MergeColumnRule(List<String> mainColumns, List<String> mergeColumns) {
        this.mainColumns = mainColumns;
        this.mergeColumns = mergeColumns;
    }

    public List<String> getMainColumns() {
        return mainColumns;
    }

    public List<String> getMergeColumns() {
        return mergeColumns;
    }
}
