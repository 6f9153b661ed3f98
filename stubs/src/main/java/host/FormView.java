/* Part of the host runner: the in-memory view of an open form; it records messages, confirm boxes, controls shown or enabled, forms shown, URLs opened and operations run. */
package host;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    final FormModel model;
    final String entity;
    final boolean mobile;
    final FormView parent;
    AbstractFormPlugin plugin;
    /** Data-file key `cascade`: a value the plug-in sets on an entry row fires its propertyChanged again, as the host does. */
    boolean cascade;
    final Map<String, String> cache = new LinkedHashMap<>();
    final Map<String, Control> controls = new LinkedHashMap<>();
    /** What the view did since the runner last printed; a parent view writes into its child's record. */
    final List<String> record;
    private String prefix = "";
    String lastCallBackId;

    /** A view of the bill; a sub-form names its parent view, which then writes into the same record. */
    public FormView(DynamicObject data, boolean mobile, FormView parent) {
        this.entity = data.getDataEntityType().getName();
        this.mobile = mobile;
        this.parent = parent;
        this.record = parent == null ? new ArrayList<>() : parent.record;
        if (parent != null) {
            parent.prefix = "parent: ";
        }
        this.model = new FormModel(data, this);
    }

    public void log(String line) {
        record.add(prefix + line);
    }

    /** Records a line in the view's record (for controls of the view). */
    public static void record(IFormView view, String line) {
        if (view instanceof FormView) {
            ((FormView) view).log(line);
        }
    }

    /** A value as the runner prints it. */
    public static String show(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.get("number") != null ? o.get("number") + "(#" + o.getPkValue() + ")" : "#" + o.getPkValue();
        }
        if (v instanceof DynamicObjectCollection) {
            return "[" + ((DynamicObjectCollection) v).size() + " rows]";
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof Date) {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((Date) v);
        }
        return String.valueOf(v);
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.computeIfAbsent(key, k -> {
            boolean entry = model.getDataEntity().get(k) instanceof DynamicObjectCollection || model.entryPath(k).size() > 1
                    || k.endsWith("entry") || k.endsWith("entity");
            Control c = !entry ? new Button(k) : mobile ? new CardEntry(k) : new EntryGrid(k);
            c.setView(this);
            return c;
        });
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String get(String key) {
                return cache.get(key);
            }

            @Override
            public void put(String key, String value) {
                cache.put(key, value);
            }

            @Override
            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        log("showForm " + parameter);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmTypes type, ConfirmCallBackListener listener) {
        lastCallBackId = listener == null ? null : listener.getCallBackId();
        log("confirm [" + options + "] callback=" + lastCallBackId + ": " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        log("error notification: " + message);
    }

    @Override
    public void openUrl(String url) {
        log("openUrl " + url);
    }

    /** Runs the operation as the host does: the plug-in's beforeDoOperation, the operation on the bill, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String operationKey) {
        log("invokeOperation " + operationKey);
        FormOperate operate = new FormOperate(operationKey, this);
        if (plugin != null) {
            BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                log("operation " + operationKey + " cancelled");
                OperationResult result = new OperationResult();
                result.setSuccess(false);
                return result;
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entity,
                new DynamicObject[]{model.getDataEntity()}, null);
        log("operation " + operationKey + (result.isSuccess() ? " ok" : " failed: " + result.getMessage()));
        if (plugin != null) {
            plugin.afterDoOperation(new AfterDoOperationEventArgs(operate, operationKey, result));
        }
        return result;
    }

    @Override
    public void updateView(String key) {
        // an entry is shown again from the model, so rows changed on the data directly show their values now
        if (model.entryPath(key).size() > 1 || model.getDataEntity().get(key) instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = model.getEntryEntity(key);
            for (int i = 0; i < rows.size(); i++) {
                log("updateView " + key + "[" + i + "]: " + Store.describe(rows.get(i)));
            }
        }
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        log("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        log("enable " + enable + " row " + row + ": " + String.join(",", keys));
    }

    @Override
    public void sendFormAction(IFormView view) {
        log("sendFormAction " + (view == null ? null : ((FormView) view).entity));
    }
}
