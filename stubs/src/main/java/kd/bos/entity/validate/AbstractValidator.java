/* Stand-in for the kd.bos host platform: base of an operation validator; the host fills it and calls validate. */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected String entityKey;
    protected String operateKey;
    private ValidateContext validateContext;
    private ExtendedDataEntity[] dataEntities;
    private final List<ValidationErrorInfo> errors = new ArrayList<>();

    /** Set by the host before validate. */
    public void initialize(String entityKey, String operateKey, ValidateContext context, ExtendedDataEntity[] dataEntities) {
        this.entityKey = entityKey;
        this.operateKey = operateKey;
        this.validateContext = context;
        this.dataEntities = dataEntities;
    }

    public abstract void validate();

    public ValidateContext getValidateContext() {
        return validateContext;
    }

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Error);
    }

    public void addWarningMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.Warning);
    }

    public void addFatalErrorMessage(ExtendedDataEntity entity, String message) {
        addMessage(entity, message, ErrorLevel.FatalError);
    }

    public void addMessage(ExtendedDataEntity entity, String message, ErrorLevel level) {
        errors.add(new ValidationErrorInfo("", entity.getBillPkId(), entity.getDataEntityIndex(), 0, "", "", message, level));
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
