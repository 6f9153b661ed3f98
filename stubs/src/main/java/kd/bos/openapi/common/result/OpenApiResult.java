/* Stand-in for the kd.bos host platform: the answer of an OpenAPI call made through OpenApiSdkUtil. */
package kd.bos.openapi.common.result;

public class OpenApiResult {
    private boolean status;
    private String errorCode;
    private String message;
    private Object data;

    public OpenApiResult(boolean status, String errorCode, String message, Object data) {
        this.status = status;
        this.errorCode = errorCode;
        this.message = message;
        this.data = data;
    }

    public boolean isStatus() {
        return status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getMessage() {
        return message;
    }

    public Object getData() {
        return data;
    }
}
