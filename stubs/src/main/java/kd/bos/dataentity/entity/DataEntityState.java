/* Stand-in for the kd.bos host platform: the state of a data row (whether it was made by a push). */
package kd.bos.dataentity.entity;

public class DataEntityState {
    private boolean pushChanged;

    public boolean isPushChanged() {
        return pushChanged;
    }

    public void setPushChanged(boolean pushChanged) {
        this.pushChanged = pushChanged;
    }
}
