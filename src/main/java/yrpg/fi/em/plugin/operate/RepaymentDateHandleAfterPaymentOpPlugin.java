/*
 * After the operation's transaction, the plugin adjusts the repayment date on bills not yet
 * handled that have at least one expense row whose item is flagged as a department cost. Such a
 * bill gets December 25 of the current year as its repayment date, but only while the current time
 * is still before that day. Bills without such rows are simply marked handled. The yrpg_ishandle
 * flag makes the adjustment happen once per bill, and all bills are saved together at the end.
 */
package yrpg.fi.em.plugin.operate;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * @desc: 操作后处理还款日期
 */
public class RepaymentDateHandleAfterPaymentOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * 属性装载
     * @param e
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The handled flag, the expense items with their department-cost flag and the repayment
        // date are requested here because the loop below reads or writes them.
        e.getFieldKeys().add("yrpg_ishandle");
        e.getFieldKeys().add("expenseentryentity.expenseitem");
        e.getFieldKeys().add("expenseentryentity.expenseitem.yrpg_isdepartmentcost");
        e.getFieldKeys().add("repaymentdate");
    }

    /**
     * 事务提交后执行
     * @param e
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            Boolean ishandle = bill.getBoolean("yrpg_ishandle");
            Boolean hasDepartmentCost = false;
            // 费用明细分录，判断是否含部门费用项目
            DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
            if (expenseentryentitys.size() > 0) {
                for (DynamicObject expenseentryentity : expenseentryentitys) {
                    DynamicObject expenseitem = expenseentryentity.getDynamicObject("expenseitem");
                    // A null expense item is skipped. A single flagged row is enough to make the
                    // bill a department-cost bill.
                    if (expenseitem != null && expenseitem.getBoolean("yrpg_isdepartmentcost")) {
                        hasDepartmentCost = true;
                    }
                }
            }
            if (!ishandle && hasDepartmentCost) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                Date now = new Date();
                Calendar calendar = Calendar.getInstance();
                int year = calendar.get(Calendar.YEAR);
                // For a year Y, the string is Y-12-25, which parses to midnight at the start of
                // that day.
                String specialStr = year + "-12-25";
                Date specialDate = null;
                try {
                    specialDate = sdf.parse(specialStr);
                } catch (ParseException ex) {
                    throw new RuntimeException(ex);
                }
                if (specialDate != null) {
                    // The date is set and the bill marked handled only before December 25 begins.
                    // On or after it nothing changes and the flag stays false, so a later run
                    // reconsiders the bill against that run's year.
                    if (now.compareTo(specialDate) < 0) {
                        bill.set("repaymentdate", specialDate);
                        bill.set("yrpg_ishandle", true);
                    }
                }
            } else {
                // Bills already handled, or without department-cost rows, are marked handled so
                // they are not considered again.
                bill.set("yrpg_ishandle", true);
            }
        }
        SaveServiceHelper.update(bills);
    }
}
