/* Stand-in for the kd.bos host platform: BOTP push; builds target bills from the source rows by the store's botp_rule rows. */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/*
 * A rule is a row of the store entity botp_rule:
 * {"rule": "<rule id>", "source": "<entity>", "target": "<entity>", "condition": {"field": "value"},
 *  "fields": {"targetField": "sourceField" or "=constant"}, "entry": "<source entry>", "targetentry": "<target entry>",
 *  "entryfields": {"targetField": "sourceEntryField"}}. One target bill is made per source bill, one target entry
 * row per selected source entry row (all rows when none is named). Saved pushes record botp_link rows.
 */
public class ConvertServiceHelper {

    /**
     * Rules come only from botp_rule rows of the store, and no conversion plug-ins run here; on
     * the platform a push uses the conversion rules set up between the two entities, and their
     * plug-ins.
     */
    public static ConvertOperationResult push(PushArgs args) {
        ConvertOperationResult result = new ConvertOperationResult();
        DynamicObject rule = findRule(args);
        if (rule == null) {
            result.setMessage("no conversion rule from " + args.getSourceEntityNumber() + " to " + args.getTargetEntityNumber());
            return result;
        }
        Map<Object, List<Object>> bills = new LinkedHashMap<>();
        for (ListSelectedRow row : args.getSelectedRows()) {
            List<Object> entries = bills.computeIfAbsent(row.getPrimaryKeyValue(), k -> new ArrayList<>());
            if (row.getEntryPrimaryKeyValue() != null) {
                entries.add(row.getEntryPrimaryKeyValue());
            }
        }
        for (Map.Entry<Object, List<Object>> bill : bills.entrySet()) {
            DynamicObject src = Store.find(args.getSourceEntityNumber(), bill.getKey());
            String fail = src == null ? "source bill " + bill.getKey() + " not found" : unmet(rule, src);
            if (fail == null) {
                DynamicObject target = convert(rule, src, bill.getValue(), args.getTargetEntityNumber());
                result.getTargets().add(target);
                Store.note("pushed " + args.getSourceEntityNumber() + " " + src.getString("billno") + " -> "
                        + args.getTargetEntityNumber() + " " + Store.describe(target));
            } else {
                result.setMessage(fail);
            }
            result.getBillReports().add(new SourceBillReport(bill.getKey(), src == null ? null : src.getString("billno"), fail));
        }
        return result;
    }

    /** Pushes, saves the target bills through the save operation and links them to their source bills. */
    public static ConvertOperationResult pushAndSave(PushArgs args) {
        ConvertOperationResult result = push(args);
        if (result.isSuccess()) {
            DynamicObject[] targets = result.getTargets().toArray(new DynamicObject[0]);
            OperationResult saved = OperationServiceHelper.executeOperate("save", args.getTargetEntityNumber(), targets, OperateOption.create());
            result.getTargetBillIds().addAll(saved.getSuccessPkIds());
            List<SourceBillReport> sources = new ArrayList<>(result.getBillReports());
            sources.removeIf(r -> !r.isSuccess());
            for (int i = 0; i < targets.length; i++) {
                DynamicObject t = targets[i];
                if (saved.getSuccessPkIds().contains(t.getPkValue())) {
                    DynamicObject link = new DynamicObject(DynamicObjectType.of(BFTrackerServiceHelper.LINK));
                    link.set("source", args.getSourceEntityNumber());
                    link.set("sourceid", sources.get(i).getBillId());
                    link.set("target", args.getTargetEntityNumber());
                    link.set("targetid", t.getPkValue());
                    Store.save(link);
                }
            }
            if (!saved.isSuccess()) {
                result.setMessage(saved.getMessage());
            }
        }
        return result;
    }

    private static DynamicObject findRule(PushArgs args) {
        for (DynamicObject r : Store.rows("botp_rule")) {
            boolean ruleMatches = args.getRuleId() == null || args.getRuleId().isEmpty() || args.getRuleId().equals(r.getString("rule"));
            if (ruleMatches && args.getSourceEntityNumber().equals(r.getString("source"))
                    && args.getTargetEntityNumber().equals(r.getString("target"))) {
                return r;
            }
        }
        return null;
    }

    private static String unmet(DynamicObject rule, DynamicObject src) {
        DynamicObject condition = rule.getDynamicObject("condition");
        if (condition != null) {
            for (String field : condition.values().keySet()) {
                if (!"id".equals(field) && !String.valueOf(condition.get(field)).equals(String.valueOf(src.getString(field)))) {
                    return "bill " + src.getString("billno") + " does not meet the rule condition " + field + " = " + condition.get(field);
                }
            }
        }
        return null;
    }

    private static DynamicObject convert(DynamicObject rule, DynamicObject src, List<Object> entryIds, String targetEntity) {
        DynamicObject target = new DynamicObject(DynamicObjectType.of(targetEntity));
        target.set("id", Store.nextId());
        copyFields(rule.getDynamicObject("fields"), src, target);
        String entry = rule.getString("entry");
        if (entry != null) {
            DynamicObjectCollection lines = target.getDynamicObjectCollection(rule.getString("targetentry"));
            for (DynamicObject line : src.getDynamicObjectCollection(entry)) {
                if (entryIds.isEmpty() || entryIds.stream().anyMatch(id -> String.valueOf(id).equals(String.valueOf(line.getPkValue())))) {
                    DynamicObject newLine = lines.addNew();
                    newLine.set("id", Store.nextId());
                    copyFields(rule.getDynamicObject("entryfields"), line, newLine);
                }
            }
        }
        return target;
    }

    private static void copyFields(DynamicObject map, DynamicObject from, DynamicObject to) {
        if (map == null) {
            return;
        }
        for (Map.Entry<String, Object> e : map.values().entrySet()) {
            String source = String.valueOf(e.getValue());
            if (!"id".equals(e.getKey())) {
                to.set(e.getKey(), source.startsWith("=") ? source.substring(1) : from.get(source));
            }
        }
    }
}
