/* Part of the host runner: opens a form on the data file's bill (model), lets the plug-in register its listeners, fires the data file's events in order and prints what the view recorded. */
package host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;

public class FormDriver implements Run.Driver {
    protected FormView view;
    protected AbstractFormPlugin plugin;

    protected boolean mobile() {
        return false;
    }

    @Override
    public void drive(JSONObject spec, Object p) throws Exception {
        plugin = (AbstractFormPlugin) p;
        FormView parent = spec.containsKey("parent") ? open(spec.getJSONObject("parent"), null) : null;
        view = open(spec, parent);
        view.plugin = plugin;
        plugin.setView(view);
        plugin.registerListener(new EventObject(view));
        List<String> listened = new ArrayList<>(plugin.listened());
        view.controls.values().forEach(c -> {
            if (!c.getListeners().isEmpty()) {
                listened.add((c instanceof EntryGrid ? "grid " : "control ") + c.getKey());
            }
        });
        Run.println("listeners: " + String.join(", ", listened));
        JSONArray events = spec.getJSONArray("events");
        try {
            for (int i = 0; events != null && i < events.size(); i++) {
                JSONObject ev = events.getJSONObject(i);
                Run.println("event " + ev.toJSONString());
                try {
                    Boolean cancel = fire(ev.getString("event"), ev);
                    if (cancel != null) {
                        Run.println("  cancel: " + cancel);
                    }
                } finally {
                    view.record.forEach(line -> Run.println("  " + line));
                    view.record.clear();
                }
            }
        } finally {
            print("changed fields:", view.model.changes);
            if (parent != null) {
                print("parent changed fields:", parent.model.changes);
            }
            if (!view.cache.isEmpty()) {
                Run.println("page cache: " + view.cache);
            }
        }
    }

    private static void print(String title, Map<String, String> changes) {
        Run.println(title);
        changes.forEach((k, v) -> Run.println("  " + k + " = " + v));
    }

    /** Builds a view on {"entity", "model": bill row or {"$ref": entity, key: value}, "fields", "basedata", "selectRows", "currentRows", "pageCache", "pushChanged"}. */
    protected FormView open(JSONObject s, FormView parent) {
        String entity = s.getString("entity");
        JSONObject m = s.getJSONObject("model");
        DynamicObject data;
        if (m == null) {
            data = (DynamicObject) Store.value(entity == null ? "bill" : entity, new JSONObject());
        } else if (m.containsKey("$ref")) {
            data = Store.copy((DynamicObject) Store.value(m.getString("$ref"), m));
        } else {
            data = (DynamicObject) Store.value(entity == null ? "bill" : entity, m);
        }
        data.getDataEntityState().setPushChanged(s.getBooleanValue("pushChanged"));
        FormView v = new FormView(data, mobile(), parent);
        v.cascade = s.getBooleanValue("cascade");
        if (s.containsKey("fields")) {
            s.getJSONObject("fields").forEach((f, e) -> v.model.entryOfField.put(f, e.toString()));
        }
        if (s.containsKey("basedata")) {
            s.getJSONObject("basedata").forEach((f, e) -> v.model.baseData.put(f, e.toString()));
        }
        if (s.containsKey("pageCache")) {
            s.getJSONObject("pageCache").forEach((k, x) -> v.cache.put(k, x.toString()));
        }
        if (s.containsKey("currentRows")) {
            s.getJSONObject("currentRows").forEach((k, x) -> v.model.setEntryCurrentRowIndex(k, ((Number) x).intValue()));
        }
        select(v, s);
        return v;
    }

    private static void select(FormView v, JSONObject s) {
        if (s.containsKey("selectRows")) {
            s.getJSONObject("selectRows").forEach((k, x) -> {
                JSONArray a = (JSONArray) x;
                int[] rows = new int[a.size()];
                for (int i = 0; i < rows.length; i++) {
                    rows[i] = a.getIntValue(i);
                }
                ((EntryGrid) v.getControl(k)).selectRows(rows);
            });
        }
    }

    /** Fires one event on the plug-in; answers the cancel flag for events that have one, else null. */
    protected Boolean fire(String name, JSONObject ev) {
        select(view, ev);
        String op = ev.getString("operation");
        switch (name) {
            case "afterCreateNewData":
                plugin.afterCreateNewData(new EventObject(view));
                return null;
            case "afterLoadData":
                plugin.afterLoadData(new EventObject(view));
                return null;
            case "afterBindData":
                plugin.afterBindData(new EventObject(view));
                return null;
            case "beforeItemClick": {
                BeforeItemClickEvent e = new BeforeItemClickEvent(view.getControl(ev.getString("toolbar") == null ? "tbmain" : ev.getString("toolbar")), ev.getString("key"), op);
                plugin.beforeItemClick(e);
                return e.isCancel();
            }
            case "itemClick":
                plugin.itemClick(new ItemClickEvent(view.getControl(ev.getString("toolbar") == null ? "tbmain" : ev.getString("toolbar")), ev.getString("key"), op));
                return null;
            case "beforeClick": {
                BeforeClickEvent e = new BeforeClickEvent(view.getControl(ev.getString("key")));
                plugin.beforeClick(e);
                return e.isCancel();
            }
            case "click":
                plugin.click(new EventObject(view.getControl(ev.getString("key"))));
                return null;
            case "propertyChanged": {
                String field = ev.getString("field");
                int row = ev.containsKey("row") ? ev.getIntValue("row") : -1;
                int parentRow = ev.containsKey("parentRow") ? ev.getIntValue("parentRow") : -1;
                List<String> path = view.model.pathOf(field);
                if (path != null && row >= 0) {
                    view.model.setEntryCurrentRowIndex(path.get(path.size() - 1), row);
                    if (parentRow >= 0 && path.size() > 1) {
                        view.model.setEntryCurrentRowIndex(path.get(path.size() - 2), parentRow);
                    }
                }
                Object old = ev.containsKey("old") ? Store.value(field, ev.get("old"))
                        : row < 0 ? view.model.getValue(field) : view.model.getValue(field, row, parentRow);
                Object now = ev.containsKey("new") ? Store.value(field, ev.get("new")) : old;
                if (ev.containsKey("new")) {
                    view.model.put(field, now, row, parentRow, false);
                }
                DynamicObject line = path == null || row < 0 ? view.model.getDataEntity()
                        : view.model.getEntryEntity(path.get(path.size() - 1), parentRow).get(row);
                plugin.propertyChanged(new PropertyChangedArgs(() -> field, new ChangeData[]{new ChangeData(row, parentRow, old, now, line)}));
                return null;
            }
            case "afterDeleteRow": {
                String entry = ev.getString("entry");
                int row = ev.getIntValue("row");
                view.model.remove(entry, row, false);
                plugin.afterDeleteRow(new AfterDeleteRowEventArgs(() -> entry, new int[]{row}));
                return null;
            }
            case "hyperLinkClick": {
                String field = ev.getString("field");
                List<String> path = view.model.pathOf(field);
                List<Control> grids = new ArrayList<>();
                if (ev.containsKey("grid") || path != null) {
                    grids.add(view.getControl(ev.containsKey("grid") ? ev.getString("grid") : path.get(path.size() - 1)));
                } else {
                    grids.addAll(view.controls.values());
                }
                HyperLinkClickEvent e = new HyperLinkClickEvent(grids.get(0), field, ev.getIntValue("row"));
                boolean heard = false;
                for (Control g : grids) {
                    for (Object l : new ArrayList<>(g.getListeners())) {
                        if (l instanceof HyperLinkClickListener) {
                            heard = true;
                            ((HyperLinkClickListener) l).hyperLinkClick(e);
                        }
                    }
                }
                if (!heard) {
                    view.log("no hyperlink listener");
                }
                return null;
            }
            case "confirmCallBack": {
                String id = ev.containsKey("callback") ? ev.getString("callback") : view.lastCallBackId;
                MessageBoxResult result = MessageBoxResult.valueOf(ev.containsKey("result") ? ev.getString("result") : "Yes");
                plugin.confirmCallBack(new MessageBoxClosedEvent(view, id, result));
                return null;
            }
            case "beforeDoOperation": {
                BeforeDoOperationEventArgs e = new BeforeDoOperationEventArgs(new FormOperate(op, view));
                plugin.beforeDoOperation(e);
                return e.isCancel();
            }
            case "afterDoOperation": {
                OperationResult result = new OperationResult();
                if (ev.containsKey("error")) {
                    result.addError(ev.getString("error"));
                }
                plugin.afterDoOperation(new AfterDoOperationEventArgs(new FormOperate(op, view), op, result));
                return null;
            }
            case "operation":
                view.invokeOperation(op);
                return null;
            default:
                throw new IllegalArgumentException("data file: unknown form event " + name);
        }
    }
}
