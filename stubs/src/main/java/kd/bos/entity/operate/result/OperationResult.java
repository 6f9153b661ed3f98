/* Stand-in for the kd.bos host platform: the outcome of a save or other operation. */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private String message;
    private final List<Object> successPkIds = new ArrayList<>();
    private final List<IOperateInfo> errors = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return errors;
    }

    /** Records a validation error: the result is no longer a success. */
    public void addErrorInfo(IOperateInfo info) {
        success = false;
        if (message == null) {
            message = info.getMessage();
        }
        errors.add(info);
    }

    /** Records a failure: the result is no longer a success. */
    public void addError(String text) {
        success = false;
        if (message == null) {
            message = text;
        }
        errors.add(() -> text);
    }
}
