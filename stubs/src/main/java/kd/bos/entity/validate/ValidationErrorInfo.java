/* Stand-in for the kd.bos host platform: one validation error of an operation, tied to a bill. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

    private final int dataEntityIndex;
    private final String message;

    public ValidationErrorInfo(String errorField, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.dataEntityIndex = dataEntityIndex;
        this.message = message;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
