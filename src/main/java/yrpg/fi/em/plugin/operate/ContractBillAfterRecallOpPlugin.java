/*
 * Reverses, after a recall, the amounts that the submit of a supplementary-agreement contract
 * change wrote onto its source project application bills. For each such bill, every project row
 * with a source bill and a positive write-off amount loads that source, moves the write-off amount
 * back across its header totals and the matching expense row, and saves it. The signs are the
 * exact opposite of ContractBillAfterSubmitOpPlugin, so a submit followed by a recall leaves the
 * source amounts where they started.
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

public class ContractBillAfterRecallOpPlugin  extends AbstractOperationServicePlugIn implements Plugin {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The bill type number, change type, and project-row source and write-off fields are all
		// read after the transaction, so they are requested here.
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
			///变更合同，并且合同变更信息的变更类型为补充协议时，撤回后回退反写的项目申请单
			DynamicObject billtype = bill.getDynamicObject("stdbilltype");
			String billtypeno = billtype.getString("number");
			String changetype = bill.getString("changetype");
			// Only bill type er_changecontractbill_BT_S with change type C is reversed; any other
			// change bill leaves the source untouched.
			if("er_changecontractbill_BT_S".equals(billtypeno)&&"C".equals(changetype)) {
				DynamicObjectCollection projectentryentitys = bill.getDynamicObjectCollection("projectentryentity");
				if(projectentryentitys.size()>0) {
					for(DynamicObject projectentryentity:projectentryentitys) {
						// sourcebillid picks the project application bill, and sourceentryid picks
						// the expense row inside it to adjust.
						long sourceid = projectentryentity.getLong("sourcebillid");
						long sourceentryid = projectentryentity.getLong("sourceentryid");
						BigDecimal projectwriteoffamount = projectentryentity.getBigDecimal("yrpg_writeoffamount");
						// Only rows with a source bill and a write-off amount above zero write back,
						// so zero or negative amounts never touch the source.
						if(sourceid != 0 && BigDecimal.ZERO.compareTo(projectwriteoffamount) < 0) {
							///合同金额-已核销金额，可合同金额+已核销金额，未付款+已核销金额，
							/// 可放款金额+已核销金额，结余金额+已核销金额，
							
							DynamicObject applyprojectbill = BusinessDataServiceHelper.loadSingle(sourceid, "er_applyprojectbill");
							// Example: a write-off of 200 with contract 1000, can-contract 300 and
							// unpaid 500 gives, after recall, contract 800, can-contract 500 and
							// unpaid 700; the balance and loanable amounts also rise by 200.
							BigDecimal contractamount = applyprojectbill.getBigDecimal("contractamount");
							applyprojectbill.set("contractamount", contractamount.subtract(projectwriteoffamount));
							
							BigDecimal cancontractamount = applyprojectbill.getBigDecimal("cancontractamount");
						
							applyprojectbill.set("cancontractamount", cancontractamount.add(projectwriteoffamount));
							
							BigDecimal notpayamount = applyprojectbill.getBigDecimal("notpayamount");
						
							applyprojectbill.set("notpayamount", notpayamount.add(projectwriteoffamount));
							
							BigDecimal balanceamount = applyprojectbill.getBigDecimal("balanceamount");
						
							applyprojectbill.set("balanceamount", balanceamount.add(projectwriteoffamount));
							
						
							
							BigDecimal billcanloanamount = applyprojectbill.getBigDecimal("billcanloanamount");
						
							applyprojectbill.set("billcanloanamount", billcanloanamount.add(projectwriteoffamount));
							
							DynamicObjectCollection expenseentryentitys = applyprojectbill.getDynamicObjectCollection("expenseentryentity");
							if(expenseentryentitys.size()>0) {
								for(DynamicObject expenseentryentity:expenseentryentitys) {
									// Only the expense row whose id equals sourceentryid is
									// changed; if no row matches, only the header amounts move.
									if(expenseentryentity.getLong("id")==sourceentryid)
									{
										
											BigDecimal oriexpcontractamount = expenseentryentity.getBigDecimal("oriexpcontractamount");
										
												// Row-level amounts follow the header: the contract
												// amounts fall by the write-off, while the
												// can-contract, loanable and balance amounts rise by
												// it.
												expenseentryentity.set("oriexpcontractamount", oriexpcontractamount.subtract(projectwriteoffamount));
											
												BigDecimal expcontractamount = expenseentryentity.getBigDecimal("expcontractamount");
											
												expenseentryentity.set("expcontractamount", expcontractamount.subtract(projectwriteoffamount));
										
												BigDecimal oriexpcancontractamount = expenseentryentity.getBigDecimal("oriexpcancontractamount");
												
												expenseentryentity.set("oriexpcancontractamount", oriexpcancontractamount.add(projectwriteoffamount));
										
												BigDecimal expcancontractamount = expenseentryentity.getBigDecimal("expcancontractamount");
									
												expenseentryentity.set("expcancontractamount", expcancontractamount.add(projectwriteoffamount));
											
											
												BigDecimal canloanamount = expenseentryentity.getBigDecimal("canloanamount");
										
												expenseentryentity.set("canloanamount", canloanamount.add(projectwriteoffamount));
										
												BigDecimal canloancurramount = expenseentryentity.getBigDecimal("canloancurramount");
									
												expenseentryentity.set("canloancurramount", canloancurramount.add(projectwriteoffamount));
									
												BigDecimal orgiexpebalanceamount = expenseentryentity.getBigDecimal("orgiexpebalanceamount");
												
												expenseentryentity.set("orgiexpebalanceamount", orgiexpebalanceamount.add(projectwriteoffamount));
										
												BigDecimal expebalanceamount = expenseentryentity.getBigDecimal("expebalanceamount");
											
												expenseentryentity.set("expebalanceamount", expebalanceamount.add(projectwriteoffamount));
			
									}
								}
							}
							
							// The source is loaded and saved once per qualifying project row, so
							// several rows pointing at one source bill each update it separately.
							SaveServiceHelper.update(applyprojectbill);
						}
					}
				}
			}
			
			
		}
		
	}
}
