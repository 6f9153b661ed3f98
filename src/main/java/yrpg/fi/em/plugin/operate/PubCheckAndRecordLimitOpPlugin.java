/*
 * The operation first adds a custom validator. Then, inside the transaction, it records each
 * bill's expense amounts through a shared utility, choosing per bill whether the applier comes
 * from the bill header or from each expense row. Two field-name maps tell the utility which header
 * and row fields hold the currency, budget date, company, entries, cost element and amount. Bills
 * whose recording throws are logged and reported as errors, and they are removed from the set that
 * continues through the operation.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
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

public class PubCheckAndRecordLimitOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    private static Log logger = LogFactory.getLog(PubCheckAndRecordLimitOpPlugin.class);

    /**
     * Loads the header and expense-row fields the recording step reads, including the optional
     * per-row expense user that decides which utility method runs.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("yrpg_bgdate");
        e.getFieldKeys().add("company");
        e.getFieldKeys().add("applier");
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

    /**
     * The validator is registered here, so its checks run before beginOperationTransaction is
     * reached.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // 新增校验
        e.getValidators().add(new PubCheckAndRecordValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Logical keys are mapped to this bill's field names, and the map is handed to the
        // utility. Both maps are built once and reused for every bill in the loop.
        Map<String,String> fieldMap = new HashMap<>();
        fieldMap.put("currency","currency");
        fieldMap.put("bgdate","yrpg_bgdate");
        fieldMap.put("company","company");
        fieldMap.put("entry","expenseentryentity");
        fieldMap.put("billno","billno");

        Map<String,String> entryMap = new HashMap<>();
        entryMap.put("expense","expenseitem");
        entryMap.put("costelem","yrpg_costelem");
        entryMap.put("amount","expeapprovecurramount");

        DynamicObject[] dataEntities = e.getDataEntities();
        List<DynamicObject> successObjs = new ArrayList<>();

        for (DynamicObject dataEntity : dataEntities) {
            try {
                // The check runs against the entry type's metadata, not the data. Bills whose
                // expense rows have no per-row user field always take the header-applier path.
                if(dataEntity.getDynamicObjectCollection("expenseentryentity").getDynamicObjectType().getProperties().containsKey("yrpg_expense_user")){

                    // If any row lacks an expense user, the whole bill uses recordExeCute with the
                    // header applier. Only when every row has one does recordExeCute1 receive the
                    // per-row user mapping, e.g. three rows with one empty user take the header
                    // path.
                    Boolean hasNull = false;

                    for (DynamicObject expenseentryentity : dataEntity.getDynamicObjectCollection("expenseentryentity")) {
                        DynamicObject yrpgExpenseUser = expenseentryentity.getDynamicObject("yrpg_expense_user");
                        if(yrpgExpenseUser == null){
                            hasNull = true;
                        }
                    }

                    if(hasNull){
                        fieldMap.put("applier","applier");
                        UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
                    }else{
                        entryMap.put("applier","yrpg_expense_user");
                        UpdateCostExecuteUtil.recordExeCute1(dataEntity, fieldMap, entryMap);
                    }

                }else{
                    fieldMap.put("applier","applier");
                    UpdateCostExecuteUtil.recordExeCute(dataEntity, fieldMap, entryMap);
                }

                // Only bills whose recording finished without an exception are kept.
                successObjs.add(dataEntity);
            } catch (Exception exp) {
                logger.error(exp);
                // A failing bill gets an error entry but does not stop the rest of the batch.
                this.operationResult.addErrorInfo(buildErrMessage(dataEntity, exp));
            }
        }
        // Replacing the data entities drops the failed bills from the remaining steps of the
        // operation, e.g. five bills with one failure leave four.
        e.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
    }


    /**
     * 构建错误信息
     *
     * @param bill
     * @param exp
     * @return 校验信息
     */
    private ValidationErrorInfo buildErrMessage(DynamicObject bill, Exception exp) {
        // The error is tied to the bill's primary key with fixed indexes of 0 and code "503". The
        // exception message becomes the detail text under the fixed title.
        Object pkId = bill.getPkValue();
        int dataIndex = 0;
        int rowIndex = 0;
        ErrorLevel errorLevel = ErrorLevel.Error;
        String msg = exp.getMessage();
        return new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "503", "提交失败",
                msg, errorLevel);
    }

}
