/* Stand-in for the kd.bos host platform: one validation error of an operation, tied to a bill. */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final int dataEntityIndex;
    private final int rowIndex;
    private final String errorCode;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public ValidationErrorInfo(String errorField, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
            String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.dataEntityIndex = dataEntityIndex;
        this.rowIndex = rowIndex;
        this.errorCode = errorCode;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public int getRowIndex() {
        return rowIndex;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    public ErrorLevel getLevel() {
        return level;
    }
}
