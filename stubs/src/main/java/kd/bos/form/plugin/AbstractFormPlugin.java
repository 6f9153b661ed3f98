/* Stand-in for the kd.bos host platform: the base of form plug-ins: its view and model, listener registration and the event hooks (all empty). */
package kd.bos.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;

public abstract class AbstractFormPlugin implements IFormPlugin, ClickListener, ItemClickListener {
    private IFormView view;
    /** Keys of the toolbars and controls whose clicks this plug-in listens to. */
    private final List<String> listened = new ArrayList<>();

    public void setView(IFormView view) {
        this.view = view;
    }

    public IFormView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public void addItemClickListeners(String... keys) {
        // Only records the key in listened; unlike the platform, no toolbar control gets this
        // plug-in as an item click listener here.
        for (String k : keys) {
            listened.add("items " + k);
        }
    }

    public void addClickListeners(String... keys) {
        for (String k : keys) {
            listened.add("click " + k);
            Control c = view.getControl(k);
            if (c != null) {
                c.addClickListener(this);
            }
        }
    }

    public List<String> listened() {
        return listened;
    }

    public void registerListener(EventObject e) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void afterLoadData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
    }

    @Override
    public void beforeClick(BeforeClickEvent evt) {
    }

    @Override
    public void click(EventObject evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void afterDoOperation(AfterDoOperationEventArgs args) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
    }
}
