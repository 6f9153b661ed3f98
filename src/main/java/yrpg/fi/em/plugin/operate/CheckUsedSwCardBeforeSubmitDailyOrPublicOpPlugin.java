/*
 * Validates expense bills before submit against a business-card rule. When the bill's cost company
 * and at least one of its expense cost centers both have their check flag set, and no payee in the
 * payment entries is flagged as a business card, a no-card reason must be filled in, plus a reason
 * detail when that reason is "4". onPreparePropertys requests the fields the check reads, and
 * onAddValidators registers the inner validator. The validator passes each bill to
 * checkUsedSwCard, which queries organizations, payees and cost centers and throws KDBizException
 * on the first rule broken.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class CheckUsedSwCardBeforeSubmitDailyOrPublicOpPlugin  extends AbstractOperationServicePlugIn implements Plugin {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Payer id and payer type are read per payment entry to find payee accounts; the other
		// keys feed the org and cost-center lookups and the reason checks.
		e.getFieldKeys().add("accountentry.payer.id");	
		e.getFieldKeys().add("accountentry.payertype");
		//未使用商务卡原因
		e.getFieldKeys().add("yrpg_noswcardreason");
		//理由明细
		e.getFieldKeys().add("yrpg_easondetail");	
		///成本单位
		e.getFieldKeys().add("costcompany.number");
		///会计分录-费用承担部门
		e.getFieldKeys().add("expenseentryentity.std_entrycostcenter.number");
	}

	@Override	
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		 
		// The validator runs during the operation, and an exception thrown from it stops the
		// submit.
		e.getValidators().add(new VertifyAttachCategoryValidator());	 
		
	}
 
	/**
	 * The name does not match the rule; this validator only applies the business-card rules,
	 * through checkUsedSwCard.
	 */
	class VertifyAttachCategoryValidator extends AbstractValidator {
		@Override
		public void validate() {
			RowDataModel rowDataModel = new RowDataModel(this.entityKey, this.getValidateContext().getSubEntityType());

			for (ExtendedDataEntity rowDataEntity : this.getDataEntities()) {
				rowDataModel.setRowContext(rowDataEntity.getDataEntity());
				DynamicObject dataEntity = rowDataEntity.getDataEntity();
				
				checkUsedSwCard(dataEntity,rowDataEntity);
			}

		}
		/**
		 * Computes three flags: ischeck from the cost company's organization record, isUsed from
		 * the payee accounts, and ischeckcostcenter from the expense rows' cost centers. The
		 * reason fields are only demanded when both check flags are true and isUsed is false.
		 */
		private void checkUsedSwCard(DynamicObject bill,ExtendedDataEntity rowDataEntity) {
			///校验：如果报销单未使用商务卡，则校验商务卡使用情况
			///成本公司和费用承担部门是否启用商务卡校验
			///付款信息-收款人中，是否有商务卡账户
			///未使用商务卡时，必填：未使用商务卡原因，原因为其他时还须填写理由明细
			DynamicObject costcompany = bill.getDynamicObject("costcompany");
			String comnum = "";
			if (costcompany!=null) {
				comnum = costcompany.getString("number");
			}
			Boolean ischeck = false;
			QFilter numberFilter = new QFilter("number", "=", comnum);
			QFilter[] orgfilters = { numberFilter};
			// queryOne gives a single row or null; with no matching organization, ischeck stays
			// false and the reason rule never applies.
			DynamicObject org = QueryServiceHelper.queryOne("bos_org", "id,number,yrpg_ischeck", orgfilters);
			if(org!=null) {
				ischeck = org.getBoolean("yrpg_ischeck");
			}
			DynamicObjectCollection accountentrys = bill.getDynamicObjectCollection("accountentry");
			Boolean isUsed = false;
			///是否使用商务卡
			if(accountentrys.size()>0) {
				for(DynamicObject accountentry:accountentrys) {
					String payertype = accountentry.getString("payertype");
					// Only entries whose payer type is er_payeer are looked up, so other payer
					// types can never set isUsed.
					if("er_payeer".equals(payertype)) {
						long payerid = 0L;
						if(accountentry.getDynamicObject("payer")!=null) {
							
							payerid = accountentry.getDynamicObject("payer").getLong("id");
						}
						// A payee entry with no payer throws here even when neither check flag is
						// set, because this loop runs before the flags are combined.
						if(payerid==0) {
							throw new KDBizException("收款人未填写");
						}
						///查详细信息
						QFilter idFilter = new QFilter("id", "=", payerid);
						QFilter[] payeerfilters = { idFilter };
						DynamicObject payeer = QueryServiceHelper.queryOne("er_payeer", "id,yrpg_isbusinesscrd", payeerfilters);
						if(payeer!=null) {
							Boolean isbusinesscrd = payeer.getBoolean("yrpg_isbusinesscrd");
							// One business-card payee is enough; isUsed is never reset to false,
							// so later entries cannot undo it.
							if(isbusinesscrd) {
								
								isUsed=true;
								
							}
						}
						
					}
				}
			}
			
			///费用承担部门是否启用商务卡校验，只要有一个启用即可
			Boolean ischeckcostcenter = false;
			DynamicObjectCollection expenseentryentitys = bill.getDynamicObjectCollection("expenseentryentity");
			if(expenseentryentitys.size()>0) {
				// Each expense row costs one cost-center query, and a single row whose cost center
				// has yrpg_isswcheck set turns the check on for the whole bill.
				for(DynamicObject expenseentryentity:expenseentryentitys) {
					
					DynamicObject entrycostcenter = expenseentryentity.getDynamicObject("std_entrycostcenter");
					String entrycostcenterno = "" ;
					if(entrycostcenter!=null) {
						entrycostcenterno = entrycostcenter.getString("number");
							
					}
					QFilter numFilter = new QFilter("number", "=", entrycostcenterno);
					QFilter[] costcenterfilters = { numFilter };
					DynamicObject costcenter = QueryServiceHelper.queryOne("bos_costcenter", "id,number,yrpg_isswcheck", costcenterfilters);
					if(costcenter!=null) {
						
						Boolean checkcostcenter = costcenter.getBoolean("yrpg_isswcheck");
						if(checkcostcenter) {
							ischeckcostcenter = true;
						}
					}
					
				}
			}
			
			
			
			///如果成本公司启用使用商务卡，并且费用承担部门启用了，则判断是否使用商务卡，只要启用一个，就需要判断
			///商务卡使用情况
			if(isUsed==false&&ischeck&&ischeckcostcenter) {
				String noswcardreason = bill.getString("yrpg_noswcardreason");
				if(StringUtils.isEmpty(noswcardreason)) {
					throw new KDBizException("报销单未使用商务卡，请选择未使用商务卡的理由再提交");
				}else {
					///原因为其他理由，则理由明细必填
					if("4".equals(noswcardreason)) {
						String easondetail = bill.getString("yrpg_easondetail");
						if(StringUtils.isEmpty(easondetail)) {
							throw new KDBizException("未使用商务卡理由为'其他原因'时，'理由明细'字段必填");
						}
					}
				}
			}
			
		
		}
		
	}
}
