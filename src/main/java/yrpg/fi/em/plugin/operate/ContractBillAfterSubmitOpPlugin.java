/*
 * Writes, after the submit of a supplementary-agreement contract change, each project row's
 * positive write-off amount onto its source project application bill and the matching expense row,
 * then saves that source. Rows without a source bill, or with a write-off of zero or less, are
 * skipped. ContractBillAfterRecallOpPlugin applies the same fields with opposite signs, so the two
 * plugins must change together or a submit followed by a recall will leave the source amounts off.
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
	变更合同提交后，判断是否为补充协议，
	如果是，并且填写来源单据时，需要反写填写的项目申请单：
	合同金额+已核销金额，可合同金额-已核销金额，未付款-已核销金额，可放款金额-已核销金额，结余金额-已核销金额
 */
public class ContractBillAfterSubmitOpPlugin  extends AbstractOperationServicePlugIn implements Plugin {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The bill type, change type and project-row fields are read after the transaction, so
		// they are requested here.
		e.getFieldKeys().add("stdbilltype");	
		//变更类型
		e.getFieldKeys().add("changetype");	
		//来源单据
		e.getFieldKeys().add("projectentryentity.sourcebillid");
		//来源单据来源行
		e.getFieldKeys().add("projectentryentity.sourceentryid");
		//项目分录-已核销金额
		e.getFieldKeys().add("projectentryentity.yrpg_writeoffamount");

	}
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for(DynamicObject bill:bills) {
			///变更合同，并且合同变更信息的变更类型为补充协议时，反写项目申请单
			DynamicObject billtype = bill.getDynamicObject("stdbilltype");
			String billtypeno = billtype.getString("number");
			String changetype = bill.getString("changetype");
			// Bill type er_changecontractbill_BT_S together with change type C selects the bills
			// to write back; all other bills pass through with no update.
			if("er_changecontractbill_BT_S".equals(billtypeno)&&"C".equals(changetype)) {
				DynamicObjectCollection projectentryentitys = bill.getDynamicObjectCollection("projectentryentity");
				if(projectentryentitys.size()>0) {
					for(DynamicObject projectentryentity:projectentryentitys) {
						long sourceid = projectentryentity.getLong("sourcebillid");
						// sourceentryid selects which expense row of the source bill gets the
						// row-level amounts.
						long sourceentryid = projectentryentity.getLong("sourceentryid");
						BigDecimal projectwriteoffamount = projectentryentity.getBigDecimal("yrpg_writeoffamount");
						// Rows with a write-off of zero or less, or with no source bill, are skipped,
						// matching the recall side so the two stay balanced.
						if(sourceid != 0 && BigDecimal.ZERO.compareTo(projectwriteoffamount) < 0) {
							///合同金额+已核销金额，可合同金额-已核销金额，未付款-已核销金额，
							/// 可放款金额-已核销金额，结余金额-已核销金额，
							DynamicObject applyprojectbill = BusinessDataServiceHelper.loadSingle(sourceid, "er_applyprojectbill");
							// Example: a write-off of 200 on a source with contract 1000,
							// can-contract 300, unpaid 500, balance 400 and loanable 250 gives,
							// after submit, contract 1200, can-contract 100, unpaid 300, balance
							// 200 and loanable 50.
							BigDecimal contractamount = applyprojectbill.getBigDecimal("contractamount");
							applyprojectbill.set("contractamount", contractamount.add(projectwriteoffamount));
							
							BigDecimal cancontractamount = applyprojectbill.getBigDecimal("cancontractamount");
						
							applyprojectbill.set("cancontractamount", cancontractamount.subtract(projectwriteoffamount));
							
							BigDecimal notpayamount = applyprojectbill.getBigDecimal("notpayamount");
						
							applyprojectbill.set("notpayamount", notpayamount.subtract(projectwriteoffamount));
							
							BigDecimal balanceamount = applyprojectbill.getBigDecimal("balanceamount");
						
							applyprojectbill.set("balanceamount", balanceamount.subtract(projectwriteoffamount));
							
						
							
							BigDecimal billcanloanamount = applyprojectbill.getBigDecimal("billcanloanamount");
						
							applyprojectbill.set("billcanloanamount", billcanloanamount.subtract(projectwriteoffamount));
							
							DynamicObjectCollection expenseentryentitys = applyprojectbill.getDynamicObjectCollection("expenseentryentity");
							if(expenseentryentitys.size()>0) {
								for(DynamicObject expenseentryentity:expenseentryentitys) {
									// The matching expense row takes the same change: its contract
									// amounts rise by the write-off, and its can-contract,
									// loanable and balance amounts fall by it. With no matching
									// row, only the header changes.
									if(expenseentryentity.getLong("id")==sourceentryid)
									{
										
											BigDecimal oriexpcontractamount = expenseentryentity.getBigDecimal("oriexpcontractamount");
										
												expenseentryentity.set("oriexpcontractamount", oriexpcontractamount.add(projectwriteoffamount));
											
												BigDecimal expcontractamount = expenseentryentity.getBigDecimal("expcontractamount");
											
												expenseentryentity.set("expcontractamount", expcontractamount.add(projectwriteoffamount));
										
												BigDecimal oriexpcancontractamount = expenseentryentity.getBigDecimal("oriexpcancontractamount");
												
												expenseentryentity.set("oriexpcancontractamount", oriexpcancontractamount.subtract(projectwriteoffamount));
										
												BigDecimal expcancontractamount = expenseentryentity.getBigDecimal("expcancontractamount");
									
												expenseentryentity.set("expcancontractamount", expcancontractamount.subtract(projectwriteoffamount));
											
											
												BigDecimal canloanamount = expenseentryentity.getBigDecimal("canloanamount");
										
												expenseentryentity.set("canloanamount", canloanamount.subtract(projectwriteoffamount));
										
												BigDecimal canloancurramount = expenseentryentity.getBigDecimal("canloancurramount");
									
												expenseentryentity.set("canloancurramount", canloancurramount.subtract(projectwriteoffamount));
									
												BigDecimal orgiexpebalanceamount = expenseentryentity.getBigDecimal("orgiexpebalanceamount");
												
												expenseentryentity.set("orgiexpebalanceamount", orgiexpebalanceamount.subtract(projectwriteoffamount));
										
												BigDecimal expebalanceamount = expenseentryentity.getBigDecimal("expebalanceamount");
											
												expenseentryentity.set("expebalanceamount", expebalanceamount.subtract(projectwriteoffamount));
			
									}
								}
							}
							
							// Each qualifying project row loads and saves its source separately,
							// so several rows pointing at one source bill produce several updates.
							SaveServiceHelper.update(applyprojectbill);
						}
					}
				}
			}
			
			
		}
		
	}
}
