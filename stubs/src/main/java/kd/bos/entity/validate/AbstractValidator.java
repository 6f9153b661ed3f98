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

    public void addErrorMessage(ExtendedDataEntity entity, String message) {
        errors.add(new ValidationErrorInfo("", entity.getBillPkId(), entity.getDataEntityIndex(), 0, "", "", message, ErrorLevel.Error));
    }

    public List<ValidationErrorInfo> getErrors() {
        return errors;
    }
}
