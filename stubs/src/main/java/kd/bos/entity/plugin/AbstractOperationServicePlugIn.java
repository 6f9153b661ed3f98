/* Stand-in for the kd.bos host platform: base of an operation plug-in; the host calls its hooks in order. */
package kd.bos.entity.plugin;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected MainEntityType billEntityType;
    protected OperationResult operationResult;

    /** Set by the host before initialize. */
    public void setContext(MainEntityType billEntityType, OperationResult operationResult) {
        this.billEntityType = billEntityType;
        this.operationResult = operationResult;
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
