/* Stand-in for the kd.bos host platform: the view of an open form. */
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;

public interface IFormView {
    IDataModel getModel();

    <T extends Control> T getControl(String key);

    IPageCache getPageCache();

    IFormView getParentView();

    void showForm(FormShowParameter parameter);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener);

    void showErrorNotification(String message);

    void openUrl(String url);

    OperationResult invokeOperation(String operationKey);

    void updateView(String key);

    void setVisible(Boolean visible, String... keys);

    void setEnable(Boolean enable, int row, String... keys);

    void sendFormAction(IFormView view);
}
