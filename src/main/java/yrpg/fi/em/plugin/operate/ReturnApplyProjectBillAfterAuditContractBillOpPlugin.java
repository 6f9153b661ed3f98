/*
 * Pushes negative write-off amounts from a changed contract back into its source project bill once
 * the operation's transaction has finished. onPreparePropertys loads the fields that the
 * after-transaction hook reads: the bill type, the change type, and each project entry's source
 * bill id, source entry id and write-off amount. Only bills whose type number is
 * er_changecontractbill_BT_S and whose change type is C are handled. For each of their project
 * entries with a negative write-off and a source bill, the referenced er_applyprojectbill is
 * loaded, its header totals and the matching expense row are adjusted by that amount, and the bill
 * is saved.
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

public class ReturnApplyProjectBillAfterAuditContractBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {


    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Only the field keys listed here are prepared for the data entities, so each get call in
        // afterExecuteOperationTransaction depends on its key being added.
        e.getFieldKeys().add("stdbilltype");
        e.getFieldKeys().add("changetype");
        e.getFieldKeys().add("projectentryentity.sourcebillid");
        e.getFieldKeys().add("projectentryentity.sourceentryid");
        e.getFieldKeys().add("projectentryentity.yrpg_writeoffamount");
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        super.afterExecuteOperationTransaction(e);

        //变更合同台帐
        DynamicObject[] bills = e.getDataEntities();
        for (DynamicObject bill : bills) {
            // stdbilltype is a reference object, and its number, not its id, decides whether the
            // bill is handled.
            DynamicObject billtype = bill.getDynamicObject("stdbilltype");
            String billtypeno = billtype.getString("number");
            String changetype = bill.getString("changetype");
            // Both conditions must hold, so a bill of type er_changecontractbill_BT_S with any
            // change type other than C is skipped entirely.
            if ("er_changecontractbill_BT_S".equals(billtypeno) && "C".equals(changetype)) {
                DynamicObjectCollection projectentryentitys = bill.getDynamicObjectCollection("projectentryentity");

                if (projectentryentitys.size() > 0) {
                    for (DynamicObject projectentryentity : projectentryentitys) {

                        // sourcebillid names the er_applyprojectbill to adjust, and sourceentryid
                        // names the expense row inside it that receives the same adjustment.
                        long sourceid = projectentryentity.getLong("sourcebillid");

                        long sourceentryid = projectentryentity.getLong("sourceentryid");

                        BigDecimal projectwriteoffamount = projectentryentity.getBigDecimal("yrpg_writeoffamount");

                        // This is true only when the write-off is below zero and a source bill is
                        // filled in. A write-off of zero or above, or a row with no source bill,
                        // leaves the project bill untouched, so it is neither loaded nor saved.
                        if (sourceid != 0 && BigDecimal.ZERO.compareTo(projectwriteoffamount) > 0) {

                            //项目台帐
                            DynamicObject applyprojectbill = BusinessDataServiceHelper.loadSingle(sourceid, "er_applyprojectbill");

                            //contractamount	合同金额
                            BigDecimal contractamount = applyprojectbill.getBigDecimal("contractamount");
                            // Because the write-off is negative, add lowers contractamount and the
                            // subtract calls below raise the other totals. With a write-off of
                            // -100, contractamount 1000 becomes 900 and cancontractamount 200
                            // becomes 300.
                            applyprojectbill.set("contractamount", contractamount.add(projectwriteoffamount));

                            //cancontractamount	可签合同金额
                            BigDecimal cancontractamount = applyprojectbill.getBigDecimal("cancontractamount");
                            applyprojectbill.set("cancontractamount", cancontractamount.subtract(projectwriteoffamount));

                            //notpayamount	未付金额
                            BigDecimal notpayamount = applyprojectbill.getBigDecimal("notpayamount");
                            applyprojectbill.set("notpayamount", notpayamount.subtract(projectwriteoffamount));

                            //balanceamount 可用余额
                            BigDecimal balanceamount = applyprojectbill.getBigDecimal("balanceamount");
                            applyprojectbill.set("balanceamount", balanceamount.subtract(projectwriteoffamount));

                            //billcanloanamount 可提借款
                            BigDecimal billcanloanamount = applyprojectbill.getBigDecimal("billcanloanamount");
                            applyprojectbill.set("billcanloanamount", billcanloanamount.subtract(projectwriteoffamount));

                            // Only the expense row whose id equals this entry's sourceentryid is
                            // changed. If no row matches, just the header totals are adjusted
                            // before the save.
                            DynamicObjectCollection expenseentryentitys = applyprojectbill.getDynamicObjectCollection("expenseentryentity");
                            if (expenseentryentitys.size() > 0) {
                                for (DynamicObject expenseentryentity : expenseentryentitys) {
                                    //若该费用类别序号相等
                                    long id = expenseentryentity.getLong("id");
                                    if (id == sourceentryid) {
                                        //oriexpcontractamount 序时项合同金额
                                        BigDecimal oriexpcontractamount = expenseentryentity.getBigDecimal("oriexpcontractamount");

                                        // The row follows the header's pattern. Both contract
                                        // amounts get the negative write-off added, so they fall,
                                        // while the can-sign, can-loan and balance amounts have it
                                        // subtracted, so they rise.
                                        expenseentryentity.set("oriexpcontractamount", oriexpcontractamount.add(projectwriteoffamount));

                                        //expcontractamount 币种承包金额
                                        BigDecimal expcontractamount = expenseentryentity.getBigDecimal("expcontractamount");
                                        expenseentryentity.set("expcontractamount", expcontractamount.add(projectwriteoffamount));

                                        //oriexpcancontractamount 序时项可签合同金额
                                        BigDecimal oriexpcancontractamount = expenseentryentity.getBigDecimal("oriexpcancontractamount");
                                        expenseentryentity.set("oriexpcancontractamount", oriexpcancontractamount.subtract(projectwriteoffamount));

                                        //expcancontractamount 可签合同承包金额
                                        BigDecimal expcancontractamount = expenseentryentity.getBigDecimal("expcancontractamount");
                                        expenseentryentity.set("expcancontractamount", expcancontractamount.subtract(projectwriteoffamount));

                                        //canloanamount 可提借款(仅公司本位币)
                                        BigDecimal canloanamount = expenseentryentity.getBigDecimal("canloanamount");
                                        expenseentryentity.set("canloanamount", canloanamount.subtract(projectwriteoffamount));

                                        //canloancurramount 可提借款(仅限币种)
                                        BigDecimal canloancurramount = expenseentryentity.getBigDecimal("canloancurramount");
                                        expenseentryentity.set("canloancurramount", canloancurramount.subtract(projectwriteoffamount));

                                        //orgiexpebalanceamount 可用余额(仅公司本位币)
                                        BigDecimal orgiexpebalanceamount = expenseentryentity.getBigDecimal("orgiexpebalanceamount");
                                        expenseentryentity.set("orgiexpebalanceamount", orgiexpebalanceamount.subtract(projectwriteoffamount));

                                        //expebalanceamount 可用余额(仅限币种)
                                        BigDecimal expebalanceamount = expenseentryentity.getBigDecimal("expebalanceamount");
                                        expenseentryentity.set("expebalanceamount", expebalanceamount.subtract(projectwriteoffamount));
                                    }
                                }
                            }

                            // Writes the header and expense-row changes together, once per
                            // qualifying project entry, inside the entry loop.
                            SaveServiceHelper.update(applyprojectbill);
                        }
                    }
                }
            }
        }
    }
}
