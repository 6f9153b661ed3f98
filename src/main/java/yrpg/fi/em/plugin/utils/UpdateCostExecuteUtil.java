/*
 * Records the execution amounts of an expense bill: one yrpg_costexecute row per expense row, keyed
 * by the bill number so that a bill submitted again replaces its earlier rows. The callers pass
 * maps from logical keys to the bill's own field names: fieldMap holds currency, bgdate, company,
 * entry, billno and (for recordExeCute) applier; entryMap holds expense, costelem, amount and (for
 * recordExeCute1) the per-row applier. The limit check against yrpg_costlimit reads the same rows.
 */
package yrpg.fi.em.plugin.utils;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class UpdateCostExecuteUtil {

    public static final String EXECUTE_ENTITY = "yrpg_costexecute";
    public static final String LIMIT_ENTITY = "yrpg_costlimit";

    /** 按表头申请人记录执行金额 */
    public static void recordExeCute(DynamicObject bill, Map<String, String> fieldMap, Map<String, String> entryMap) {
        record(bill, fieldMap, entryMap, false);
    }

    /** 按分录费用承担人记录执行金额 */
    public static void recordExeCute1(DynamicObject bill, Map<String, String> fieldMap, Map<String, String> entryMap) {
        record(bill, fieldMap, entryMap, true);
    }

    private static void record(DynamicObject bill, Map<String, String> fieldMap, Map<String, String> entryMap, boolean rowApplier) {
        String billno = bill.getString(fieldMap.get("billno"));
        if (bill.getDate(fieldMap.get("bgdate")) == null) {
            throw new KDBizException("单据" + billno + "预算日期为空，无法记录执行金额");
        }
        List<DynamicObject> rows = new ArrayList<>();
        for (DynamicObject entry : bill.getDynamicObjectCollection(fieldMap.get("entry"))) {
            DynamicObject applier = rowApplier ? entry.getDynamicObject(entryMap.get("applier")) : bill.getDynamicObject(fieldMap.get("applier"));
            DynamicObject exec = BusinessDataServiceHelper.newDynamicObject(EXECUTE_ENTITY);
            exec.set("yrpg_billno", billno);
            exec.set("yrpg_bgdate", bill.getDate(fieldMap.get("bgdate")));
            exec.set("yrpg_company", bill.getDynamicObject(fieldMap.get("company")));
            exec.set("yrpg_currency", bill.getDynamicObject(fieldMap.get("currency")));
            exec.set("yrpg_applier", applier);
            exec.set("yrpg_expenseitem", entry.getDynamicObject(entryMap.get("expense")));
            exec.set("yrpg_costelem", entry.getDynamicObject(entryMap.get("costelem")));
            exec.set("yrpg_amount", entry.getBigDecimal(entryMap.get("amount")));
            rows.add(exec);
        }
        DeleteServiceHelper.delete(EXECUTE_ENTITY, new QFilter[]{new QFilter("yrpg_billno", "=", billno)});
        SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
    }

    /**
     * Checks the bill's expense rows against the limits of its company: for each cost element with
     * a limit, the amounts already executed by other bills plus this bill's rows must not exceed it.
     * Returns the first breach as a message, or null.
     */
    public static String checkLimit(DynamicObject bill, String companyField, String entryField, String costelemField, String amountField) {
        DynamicObject company = bill.getDynamicObject(companyField);
        String billno = bill.getString("billno");
        if (company == null) {
            return null;
        }
        for (DynamicObject limit : BusinessDataServiceHelper.load(LIMIT_ENTITY, "yrpg_costelem,yrpg_amount",
                new QFilter[]{new QFilter("yrpg_company", "=", company.getPkValue())})) {
            DynamicObject costelem = limit.getDynamicObject("yrpg_costelem");
            BigDecimal used = BigDecimal.ZERO;
            for (DynamicObject entry : bill.getDynamicObjectCollection(entryField)) {
                DynamicObject rowElem = entry.getDynamicObject(costelemField);
                if (rowElem != null && rowElem.getPkValue().equals(costelem.getPkValue())) {
                    used = used.add(entry.getBigDecimal(amountField));
                }
            }
            if (used.signum() == 0) {
                continue;
            }
            for (DynamicObject exec : BusinessDataServiceHelper.load(EXECUTE_ENTITY, "yrpg_amount", new QFilter[]{
                    new QFilter("yrpg_company", "=", company.getPkValue()), new QFilter("yrpg_costelem", "=", costelem.getPkValue()),
                    new QFilter("yrpg_billno", "!=", billno)})) {
                used = used.add(exec.getBigDecimal("yrpg_amount"));
            }
            if (used.compareTo(limit.getBigDecimal("yrpg_amount")) > 0) {
                return "成本要素" + costelem.getString("name") + "执行金额" + used.stripTrailingZeros().toPlainString()
                        + "超出限额" + limit.getBigDecimal("yrpg_amount").stripTrailingZeros().toPlainString();
            }
        }
        return null;
    }
}
