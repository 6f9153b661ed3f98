/* Stand-in for the kd.bos host platform: arguments of an operation plug-in's initialize. */
package kd.bos.entity.plugin.args;

public class InitOperationArgs {

    private final String operationKey;

    public InitOperationArgs(String operationKey) {
        this.operationKey = operationKey;
    }

    public String getOperationKey() {
        return operationKey;
    }
}
