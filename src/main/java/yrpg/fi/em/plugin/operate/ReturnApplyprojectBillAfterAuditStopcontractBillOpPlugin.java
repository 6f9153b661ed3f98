/*
 * Gives amounts back to the source project bill when a bill of type er_stopcontractbill_BT_S goes
 * through the operation. onPreparePropertys loads the bill type number, the header oriapplyamount,
 * and each project entry's source ids and projectcanamount for the after-transaction hook. That
 * hook adds oriapplyamount to five header totals of the er_applyprojectbill named by the first
 * project entry. It then adds each entry's projectcanamount to the expense row that entry points
 * at and saves the project bill once.
 */
package yrpg.fi.em.plugin.operate;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

/**
 * 此类是取消合同才会调
 */
public class ReturnApplyprojectBillAfterAuditStopcontractBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("stdbilltype.number");
        e.getFieldKeys().add("oriapplyamount");
        e.getFieldKeys().add("projectentryentity.projectbillno");
        e.getFieldKeys().add("projectentryentity.sourcebillid");
        e.getFieldKeys().add("projectentryentity.sourceentryid");
        e.getFieldKeys().add("projectentryentity.projectcanamount");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        DynamicObject[] bills = e.getDataEntities();

        for (DynamicObject bill : bills) {

            DynamicObject billtype = bill.getDynamicObject("stdbilltype");
            //要属于合同台账
            BigDecimal oriapplyamount = bill.getBigDecimal("oriapplyamount");

            if ("er_stopcontractbill_BT_S".equals(billtype.getString("number"))) {
                DynamicObjectCollection projectentryentitys = bill.getDynamicObjectCollection("projectentryentity");
                // A bill with no project entries is skipped, because the target project bill can
                // only be found through them.
                if (projectentryentitys.size() > 0) {
                    // Only the first entry's sourcebillid picks the project bill. Every later
                    // entry's sourceentryid is matched against the expense rows of that same bill.
                    long sourcebillid = projectentryentitys.get(0).getLong("sourcebillid");
                    DynamicObject applyprojectbill = BusinessDataServiceHelper.loadSingle(sourcebillid, "er_applyprojectbill");
                    //cancontractamount	可签合同金额
                    BigDecimal cancontractamount = applyprojectbill.getBigDecimal("cancontractamount");
                    // Each header total rises by the full oriapplyamount. With oriapplyamount 500,
                    // cancontractamount 100 becomes 600 and notpayamount 40 becomes 540.
                    applyprojectbill.set("cancontractamount", cancontractamount.add(oriapplyamount));
                    //availableamount	可用金额
                    BigDecimal availableamount = applyprojectbill.getBigDecimal("availableamount");
                    applyprojectbill.set("availableamount", availableamount.add(oriapplyamount));
                    //balanceamount 可用余额
                    BigDecimal balanceamount = applyprojectbill.getBigDecimal("balanceamount");
                    applyprojectbill.set("balanceamount", balanceamount.add(oriapplyamount));
                    BigDecimal billcanloanamount = applyprojectbill.getBigDecimal("billcanloanamount");
                    applyprojectbill.set("billcanloanamount", billcanloanamount.add(oriapplyamount));
                    //notpayamount	未付金额
                    BigDecimal notpayamount = applyprojectbill.getBigDecimal("notpayamount");
                    applyprojectbill.set("notpayamount", notpayamount.add(oriapplyamount));


                    for (DynamicObject projectentryentity : projectentryentitys) {
                        long sourceentryid = projectentryentity.getLong("sourceentryid");

                        // projectcanamount belongs to a single entry, unlike the bill-wide
                        // oriapplyamount, and it feeds only the expense row that entry matches.
                        BigDecimal projectcanamount = projectentryentity.getBigDecimal("projectcanamount");

                        DynamicObjectCollection expenseentryentitys = applyprojectbill.getDynamicObjectCollection("expenseentryentity");
                        if (expenseentryentitys.size() > 0) {
                            for (DynamicObject expenseentryentity : expenseentryentitys) {
                                //若该费用类别序号相等
                                long id = expenseentryentity.getLong("id");
                                // A row receives the amount of every entry that matches it. Two
                                // entries whose sourceentryid equals its id, with projectcanamount
                                // 30 and 20, raise each of its six fields by 50.
                                if (id == sourceentryid) {

                                    BigDecimal oriexpcancontractamount = expenseentryentity.getBigDecimal("oriexpcancontractamount");
                                    expenseentryentity.set("oriexpcancontractamount", oriexpcancontractamount.add(projectcanamount));

                                    BigDecimal expcancontractamount = expenseentryentity.getBigDecimal("expcancontractamount");
                                    expenseentryentity.set("expcancontractamount", expcancontractamount.add(projectcanamount));

                                    BigDecimal orgiexpebalanceamount = expenseentryentity.getBigDecimal("orgiexpebalanceamount");
                                    expenseentryentity.set("orgiexpebalanceamount", orgiexpebalanceamount.add(projectcanamount));

                                    //expebalanceamount 可用余额(仅限币种)
                                    BigDecimal expebalanceamount = expenseentryentity.getBigDecimal("expebalanceamount");
                                    expenseentryentity.set("expebalanceamount", expebalanceamount.add(projectcanamount));

                                    BigDecimal canloanamount = expenseentryentity.getBigDecimal("canloanamount");
                                    expenseentryentity.set("canloanamount", canloanamount.add(projectcanamount));

                                    BigDecimal canloancurramount = expenseentryentity.getBigDecimal("canloancurramount");
                                    expenseentryentity.set("canloancurramount", canloancurramount.add(projectcanamount));
                                }
                            }
                        }
                    }
                    // A single save after all entries are applied, so the header and row changes
                    // for this bill are written together.
                    SaveServiceHelper.update(applyprojectbill);

                }
            }

        }
    }
}
