/* Stand-in for the kd.bos host platform: rows of an entry were deleted. */
package kd.bos.entity.datamodel.events;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class AfterDeleteRowEventArgs {
    private final IDataEntityProperty entryProp;
    private final int[] rowIndexs;

    public AfterDeleteRowEventArgs(IDataEntityProperty entryProp, int[] rowIndexs) {
        this.entryProp = entryProp;
        this.rowIndexs = rowIndexs;
    }

    public IDataEntityProperty getEntryProp() {
        return entryProp;
    }
}
