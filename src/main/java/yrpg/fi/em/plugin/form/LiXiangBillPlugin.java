/*
 * Pushes selected expense-entry rows of the current bill into a daily loan bill or a public
 * reimbursement bill through a BOTP conversion rule, then saves the results and opens the first
 * one. itemClick collects the chosen grid rows as entry-level selections, runs the push, loads the
 * generated target objects and saves them in one call. Any failure is raised as a KDBizException,
 * which stops the chain. itemClick only receives these clicks because registerListener attaches
 * the toolbar listener.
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

public class LiXiangBillPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 增加按钮点击事件
        this.addItemClickListeners("advcontoolbarap3");// 工具栏
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        String itemKey = evt.getItemKey();
        // Only the two push buttons are handled here; other items go only to the base class.
        if ("yrpg_bar_pushloan".equals(itemKey) || "yrpg_bar_pushpubreimburse".equals(itemKey)) {
            // 获取单据分录列表
            EntryGrid entryGrid = this.getControl("expenseentryentity");
            // 获取操作行
            int[] selectRowsIndex = entryGrid.getSelectRows();
            // At least one expense row must be checked in the grid.
            if(selectRowsIndex.length == 0){
                throw new KDBizException("请先勾选费用明细行！");
            }
            Object id = getModel().getValue("id");
            List<ListSelectedRow> selectedRows = new ArrayList<>(selectRowsIndex.length);
            DynamicObjectCollection billEntry = this.getModel()
                    .getEntryEntity("expenseentryentity");
            for (int rowIndex : selectRowsIndex) {
                DynamicObject selectEntry = billEntry.get(rowIndex);
                Object selectPkValue = selectEntry.getPkValue();
                // Each selection names this bill's id plus the entry row's primary key, so only
                // the chosen rows are converted, not the whole bill.
                ListSelectedRow selectedRow = new ListSelectedRow(id);
                selectedRow.setEntryEntityKey("expenseentryentity");
                selectedRow.setEntryPrimaryKeyValue(selectPkValue);
                selectedRows.add(selectedRow);
            }
            PushArgs pushArgs = new PushArgs();
            String targetCode = "";
            // Each button selects a target entity and a conversion rule id as a pair, and the two
            // must stay matched.
            if("yrpg_bar_pushloan".equals(itemKey)){
                targetCode = "er_dailyloanbill";
                pushArgs.setRuleId("1899227639156062208");
            }else if("yrpg_bar_pushpubreimburse".equals(itemKey)){
                targetCode = "er_publicreimbursebill";
                pushArgs.setRuleId("1899360128176503808");
            }
            // The source entity is this form's own entity type.
            pushArgs.setSourceEntityNumber(this.getModel().getDataEntityType().getName());
            pushArgs.setTargetEntityNumber(targetCode);
            pushArgs.setHasRight(false);
            pushArgs.setDefOrgId(0L);
            // The conversion report is requested so that per-bill failure messages are available
            // if the push fails.
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(selectedRows);
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);

            if (!pushResult.isSuccess()) {
                String errMessage = pushResult.getMessage();
                String billMessage="";
                // The last failing bill report's message wins; when none gives one, the overall
                // push message is used.
                for (SourceBillReport billReport : pushResult.getBillReports()) {
                    if (!billReport.isSuccess()) {
                        billMessage=billReport.getFailMessage();
                    }
                }
                if (billMessage.length()>0){
                    throw new KDBizException("下推失败:" + billMessage);
                }else {
                    throw new KDBizException("下推失败:" + errMessage);
                }
            }
            // 获取下推成功的单据
            MainEntityType targetMainType=EntityMetadataCache.getDataEntityType(targetCode);
            // Loads the target bill objects produced by the push, with their referenced data
            // filled through BusinessDataReader.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider(){

                @Override
                public void fillReferenceData(Object[] pks, IDataEntityType datatype) {
                    BusinessDataReader.loadRefence(pks,datatype);

                }
            }, targetMainType);
            // 批量保存
            OperateOption saveOption = OperateOption.create();
            // 忽略警告
            saveOption.setVariableValue("ignorewarn", String.valueOf(true));
            // 忽略交互提示
            saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            saveOption.setVariableValue("strictvalidation",String.valueOf(true));
            // All generated bills are saved in a single call under the target entity number.
            OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
            if (!saveResult.isSuccess()){
                String message = saveResult.getMessage();
                for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()){
                    message=errInfo.getMessage();
                }
                // Only the last error or validation message is shown to the user; with none, the
                // overall save message.
                throw new KDBizException("保存失败：" + message );
            }
            // Reached only when both the push and the save succeeded.
            showTargetBillForm(targetBillObjs,targetCode);


        }
    }
    /**
     * 显示下推后的单据
     *
     * @param targetBillObjs 下推结果object
     */
    private void showTargetBillForm(List<DynamicObject> targetBillObjs, String targetCode) {
        // With no generated bills, no form is opened.
        if (targetBillObjs.isEmpty()) {
            return;
        }
        // 仅打开第一张下推生成的单据

        BillShowParameter billShowParameter = new BillShowParameter();

        // Only the first generated bill opens, identified by its primary key and the target form
        // id, as a modal window.
        billShowParameter.setPkId(targetBillObjs.get(0).getPkValue());
        billShowParameter.setFormId(targetCode);

        // 弹窗
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(billShowParameter);
    }
}
