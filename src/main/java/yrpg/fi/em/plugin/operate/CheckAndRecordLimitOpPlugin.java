/*
 * Runs on an expense bill operation: it asks the platform to load the header and expense-entry
 * fields the later steps need, adds a CheckAndRecordValidator, and then records execution amounts
 * for each bill inside the operation transaction. For each bill, the transaction step builds
 * key-to-field maps and passes them to UpdateCostExecuteUtil. It calls recordExeCute, which uses
 * the header applier, unless every expense row has a "yrpg_expense_user". In that case it calls
 * recordExeCute1 with the per-row user. A bill whose recording throws is logged and reported, and
 * it is dropped from the entities that continue through the operation.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.utils.UpdateCostExecuteUtil;

/*
 * 添加校验器，并记录执行金额
 */
public class CheckAndRecordLimitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
	private static Log logger = LogFactory.getLog(CheckAndRecordLimitOpPlugin.class);


	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// Each key listed here is loaded into the data entities the later events receive, so any
		// field named in the maps below or checked for null must be in this list.
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("yrpg_bgdate");
		e.getFieldKeys().add("applier");
		e.getFieldKeys().add("company");
		e.getFieldKeys().add("yrpg_bgtype");
		e.getFieldKeys().add("expenseentryentity");
		e.getFieldKeys().add("expenseentryentity.expenseitem");
		e.getFieldKeys().add("expenseentryentity.expenseitem.name");
		e.getFieldKeys().add("expenseentryentity.expenseitem.number");
		e.getFieldKeys().add("expenseentryentity.yrpg_costelem");
		e.getFieldKeys().add("expenseentryentity.yrpg_costelem.name");
		e.getFieldKeys().add("expenseentryentity.yrpg_costelem.number");
		e.getFieldKeys().add("expenseentryentity.expeapprovecurramount");
		e.getFieldKeys().add("expenseentryentity.yrpg_expense_user");
		e.getFieldKeys().add("currency");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// The validator runs before the transaction step, so bills it rejects never reach the
		// recording below.
		e.getValidators().add(new CheckAndRecordValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		//字段映射
		Map<String,String> fieldMap = new HashMap<String,String>();
		fieldMap.put("currency", "currency");
		fieldMap.put("bgdate", "yrpg_bgdate");
		fieldMap.put("company", "company");
		fieldMap.put("entry", "expenseentryentity");
		fieldMap.put("billno", "billno");

		Map<String,String> entryMap = new HashMap<String,String>();
		entryMap.put("expense", "expenseitem");
		entryMap.put("costelem", "yrpg_costelem");
		entryMap.put("amount", "expeapprovecurramount");

		DynamicObject[] dataEntities = e.getDataEntities();
		List<DynamicObject> successObjs = new ArrayList<DynamicObject>();
		for(DynamicObject dataEntity : dataEntities) {
			try {

				// Only entry types that define the per-row user field can use per-row control; all
				// others fall back to the header applier.
				if(dataEntity.getDynamicObjectCollection("expenseentryentity").getDynamicObjectType().getProperties().containsKey("yrpg_expense_user")) {
					Boolean hasNull = false;
					DynamicObjectCollection expenseEntries = dataEntity.getDynamicObjectCollection("expenseentryentity");
					for(DynamicObject expenseentryentity : expenseEntries) {
						DynamicObject yrpgExpenseUser = expenseentryentity.getDynamicObject("yrpg_expense_user");
						if(yrpgExpenseUser == null) {
							hasNull = true;
						}
					}
					//有人员字段有！=null但是有字段没录的情况下还是走申请人控制
					if(hasNull) {
						fieldMap.put("applier", "applier");
						UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
					}else {
						entryMap.put("applier", "yrpg_expense_user");
						UpdateCostExecuteUtil.recordExeCute1(dataEntity, fieldMap, entryMap);
					}
				}else {
					fieldMap.put("applier", "applier");
					UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
				}
				// A bill is kept only when recording finished without an exception.
				successObjs.add(dataEntity);
			}catch (Exception exp) {
				logger.error(exp);
				this.operationResult.addErrorInfo(buildErrMessage(dataEntity, exp));
			}
		}
		// Replacing the entity array means the remaining stages of the operation see only the
		// bills that recorded successfully.
		e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
	}

	/**
	 * Builds a submit-failed error with code "503" tied to the bill's primary key; the data and
	 * row indexes are fixed at 0, and the text is the exception message, which may be null.
	 */
	private ValidationErrorInfo buildErrMessage(DynamicObject bill, Exception exp) {
		Object pkId  = bill.getPkValue();
		int dataIndex = 0;
		int rowIndex = 0;
		ErrorLevel errorLevel = ErrorLevel.Error;
		String msg = exp.getMessage();
		return new ValidationErrorInfo("",pkId,dataIndex,rowIndex,"503","提交失败",msg,errorLevel);
	}
}
