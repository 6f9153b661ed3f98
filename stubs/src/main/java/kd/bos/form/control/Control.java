/* Stand-in for the kd.bos host platform: a control of a form, by key. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;

public class Control {
    private final String key;
    private IFormView view;
    protected final List<Object> listeners = new ArrayList<>();

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        listeners.add(listener);
    }

    /** The listeners registered on the control (the runner fires them). */
    public List<Object> getListeners() {
        return listeners;
    }
}
