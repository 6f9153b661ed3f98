/*
 * Pushes the checked rows of the expenseentryentity grid into a new er_prepaybill or
 * er_publicreimbursebill, depending on which toolbar item was clicked. itemClick builds one
 * ListSelectedRow per checked row and runs a conversion with the fixed rule id of the chosen
 * target. It then loads the generated target bills, saves them and, on success, hands them to
 * showTargetBillForm, which opens the first one in a modal window. A failure in either the push or
 * the save is raised as a KDBizException carrying a report message, so nothing is opened.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.sdk.plugin.Plugin;

//合同台账单据界面插件

public class ContractBillBillPlugin extends AbstractBillPlugIn implements Plugin {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Both item keys handled in itemClick must come from this toolbar, since clicks from other
        // toolbars are not delivered to this plugin.
        addItemClickListeners(new String[]{"advcontoolbarap3"});
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if("yrpg_barprepay".equals(itemKey) || "yrpg_baritemap".equals(itemKey)){
            EntryGrid entryGrid = (EntryGrid)this.getControl("expenseentryentity");
            int[] selectRowsIndex = entryGrid.getSelectRows();
            // Nothing is pushed without at least one checked row; the exception aborts the click
            // and shows the prompt.
            if (selectRowsIndex.length == 0) {
                throw new KDBizException("请先勾选费用明细行！");
            }
            Object id = this.getModel().getValue("id");
            List<ListSelectedRow> selectedRows = new ArrayList<>(selectRowsIndex.length);
            DynamicObjectCollection billEntry = this.getModel().getEntryEntity("expenseentryentity");
            // Every selected row shares the current bill id as its header key and is narrowed to
            // one expense entry by that entry's primary key, so the push carries only the checked
            // rows.
            for (int rowIndex : selectRowsIndex) {
                DynamicObject selectEntry = billEntry.get(rowIndex);
                Object selectPkValue = selectEntry.getPkValue();
                ListSelectedRow selectedRow = new ListSelectedRow(id);
                selectedRow.setEntryEntityKey("expenseentryentity");
                selectedRow.setEntryPrimaryKeyValue(selectPkValue);
                selectedRows.add(selectedRow);
            }
            PushArgs pushArgs = new PushArgs();
            String targetCode="";
            // Each button maps to a fixed target entity and conversion rule; targetCode could stay
            // empty only if neither key matched, which the enclosing if rules out.
            if("yrpg_barprepay".equals(itemKey)){
                targetCode="er_prepaybill";
                pushArgs.setRuleId("1874595302606901248");
            }else if("yrpg_baritemap".equals(itemKey)){
                targetCode="er_publicreimbursebill";
                pushArgs.setRuleId("1895212430099788800");
            }
            pushArgs.setSourceEntityNumber(this.getModel().getDataEntityType().getName());
            pushArgs.setTargetEntityNumber(targetCode);
            pushArgs.setHasRight(false);
            pushArgs.setDefOrgId(0L);
            // Building the conversion report is what fills getBillReports below with
            // per-source-bill results.
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(selectedRows);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            if (!pushResult.isSuccess()) {
                String errMessage = pushResult.getMessage();
                String billMessage = "";
                // The loop keeps overwriting billMessage, so the last failing source bill's
                // message is shown; the generic push message is used only when no bill report
                // failed.
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()) {
                        billMessage = billReport.getFailMessage();
                    }
                }
                if (billMessage.length() > 0) {
                    throw new KDBizException("下推失败:" + billMessage);
                } else {
                    throw new KDBizException("下推失败:" + errMessage);
                }
            }else{
                MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
                // Reference data of the generated objects is filled through BusinessDataReader, so
                // their referenced base-data fields are populated before saving.
                List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                    @Override
                    public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                        BusinessDataReader.loadRefence(objs, dType);
                    }
                }, targetMainType);
                OperateOption saveOption = OperateOption.create();
                // These options keep warnings and interactive confirmations from stopping the save
                // while still applying strict validation.
                saveOption.setVariableValue("ignorewarn", String.valueOf(true));
                saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
                saveOption.setVariableValue("strictvalidation", String.valueOf(true));
                OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
                if (!saveResult.isSuccess()) {
                    String detailMessage = saveResult.getMessage();
                    // Only the last error or validation message survives the loop and is shown in
                    // the exception; with none, the overall save message is shown.
                    for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                        detailMessage = errInfo.getMessage();
                    }

                    throw new KDBizException("保存失败：" + detailMessage);
                }else{
                    this.showTargetBillForm(targetBillObjs,targetCode);
                }
            }
        }
    }

    private void showTargetBillForm(List<DynamicObject> targetBillObjs,String targetCode) {
        // An empty result opens nothing; when several bills were generated, only the first is
        // shown.
        if (targetBillObjs.isEmpty()) {
            return;
        }

        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(targetBillObjs.get(0).getPkValue());
        billShowParameter.setFormId(targetCode);
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(billShowParameter);
    }
}
