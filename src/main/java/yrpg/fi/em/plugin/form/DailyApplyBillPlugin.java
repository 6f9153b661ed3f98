/*
 * Toolbar handlers on a daily expense application bill that push the checked expense rows into one
 * of five target bills and open the result. beforeItemClick runs first and throws unless the bill
 * status is "E". For the change item it also requires every downstream bill to be settled: loans,
 * reimbursements and public reimbursements with zero notpayamount, and contracts in status D or E.
 * itemClick then turns each checked row of expenseentryentity into a selected entry row. It
 * chooses the target entity and rule by item key, pushes, saves the generated bills and opens the
 * first one in a modal window. A KDBizException in either handler ends the click with that message.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 日常费用申请 - 按选中费用明细下推报销单、借款单、对公报销单、变更单、合同台账
 *
 */
public class DailyApplyBillPlugin extends AbstractBillPlugIn {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Item keys of this toolbar reach both beforeItemClick and itemClick below.
        this.addItemClickListeners(new String[]{"advcontoolbarap3"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        String status = this.getView().getModel().getValue("billstatus").toString();
        if ("yrpg_baoxiao".equals(itemKey)
                || "yrpg_jiekuan".equals(itemKey)
                || "yrpg_duigong".equals(itemKey)
                || "yrpg_activity_change".equals(itemKey)
                || "yrpg_hetong".equals(itemKey)) {
            if (!"E".equals(status)) {
                throw new KDBizException("只有审核通过才可以进行变更/报销/借款/下推合同等操作！");
            }
        }

        // 变更前检查下游单据是否还有在途
        if ("yrpg_activity_change".equals(itemKey)) {
            // Maps each target entity number to the ids of bills tracked as pushed from this bill;
            // this bill's id comes from the model.
            Map<String, HashSet<Long>> targetBills = BFTrackerServiceHelper.findTargetBills("er_dailyapplybill", new Long[]{Long.parseLong(getModel().getValue("id").toString())});
            HashSet<Long> jiekuan_ids = targetBills.get("er_dailyloanbill");
            // A null or empty set means no bill of that kind was pushed, so the check is skipped.
            if (jiekuan_ids != null && jiekuan_ids.size() > 0) {
                QFilter jiekuanFilter = new QFilter("id", "in", jiekuan_ids);
                QFilter[] jiekuanfilters = new QFilter[]{jiekuanFilter};
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_dailyloanbill", "id,payamount,notpayamount", jiekuanfilters);
                for (DynamicObject bill : bills) {
                    BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                    // Any non-zero unpaid amount on one loan bill is enough to block the change.
                    if(notpayamount.compareTo(new BigDecimal("0")) != 0){
                        throw new KDBizException("该单据已存在在途中的借款单");
                    }
                }
            }
            HashSet<Long> baoxiao_ids = targetBills.get("er_dailyreimbursebill");
            if (baoxiao_ids != null && baoxiao_ids.size() > 0) {
                QFilter baoxiaoFilter = new QFilter("id", "in", baoxiao_ids);
                QFilter[] baoxiaofilters = new QFilter[]{baoxiaoFilter};
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_dailyreimbursebill", "id,payedamount,notpayamount", baoxiaofilters);
                for (DynamicObject bill : bills) {
                    BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                    if(notpayamount.compareTo(new BigDecimal("0")) != 0){
                        throw new KDBizException("该单据已存在在途中的报销单");
                    }
                }
            }
            HashSet<Long> duigong_ids = targetBills.get("er_publicreimbursebill");
            if (duigong_ids != null && duigong_ids.size() > 0) {
                QFilter duigongFilter = new QFilter("id", "in", duigong_ids);
                QFilter[] duigongfilters = new QFilter[]{duigongFilter};
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_publicreimbursebill", "id,payedamount,notpayamount", duigongfilters);
                for (DynamicObject bill : bills) {
                    BigDecimal notpayamount = bill.getBigDecimal("notpayamount");
                    if(notpayamount.compareTo(new BigDecimal("0")) != 0){
                        throw new KDBizException("该单据已存在在途中的对公报销单");
                    }
                }
            }
            HashSet<Long> hetong_ids = targetBills.get("er_contractbill");
            if (hetong_ids != null && hetong_ids.size() > 0) {
                QFilter hetongFilter = new QFilter("id", "in", hetong_ids);
                QFilter[] hetongfilters = new QFilter[]{hetongFilter};
                DynamicObject[] bills = BusinessDataServiceHelper.load("er_contractbill", "id,billstatus", hetongfilters);
                for (DynamicObject bill : bills) {
                    String billstatus = bill.getString("billstatus");
                    // Any contract bill in a status other than D or E blocks the change.
                    if(!"D".equals(billstatus) && !"E".equals(billstatus)){
                        throw new KDBizException("该单据已存在在途中的合同台账单");
                    }
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String itemKey = evt.getItemKey();
        if ("yrpg_baoxiao".equals(itemKey)
                || "yrpg_jiekuan".equals(itemKey)
                || "yrpg_duigong".equals(itemKey)
                || "yrpg_activity_change".equals(itemKey)
                || "yrpg_hetong".equals(itemKey)) {
            // 获取选中行
            EntryGrid entryGrid = this.getControl("expenseentryentity");
            int[] selectRowsIndex = entryGrid.getSelectRows();
            // Nothing checked means nothing to push, so the user is stopped here.
            if (selectRowsIndex.length == 0) {
                throw new KDBizException("请先勾选费用明细行！");
            }
            // 获取单据ID
            Object id = this.getModel().getValue("id");
            // 收集选中行
            List<ListSelectedRow> selectedRows = new ArrayList<>(selectRowsIndex.length);

            DynamicObjectCollection billEntry = this.getModel().getEntryEntity("expenseentryentity");
            // 遍历选中行
            for (int rowIndex : selectRowsIndex) {
                // Grid selection indices are used directly as positions in the model's entry
                // collection.
                DynamicObject selectEntry = billEntry.get(rowIndex);
                Object selectPkValue = selectEntry.getPkValue();
                // Each selected row carries the bill id plus the entry key and entry primary key,
                // so only the checked expense rows are pushed, not the whole bill.
                ListSelectedRow selectedRow = new ListSelectedRow(id);
                selectedRow.setEntryEntityKey("expenseentryentity");
                selectedRow.setEntryPrimaryKeyValue(selectPkValue);
                selectedRows.add(selectedRow);
            }
            // 下推参数
            PushArgs pushArgs = new PushArgs();
            // The enclosing check admits only the five keys below, so targetCode is always set
            // before the push.
            String targetCode = "";
            if ("yrpg_baoxiao".equals(itemKey)) {
                targetCode = "er_dailyreimbursebill";
                pushArgs.setRuleId("1874749658866177024");//下推规则id
            } else if ("yrpg_jiekuan".equals(itemKey)) {
                targetCode = "er_dailyloanbill";
                pushArgs.setRuleId("1879682275562499072");//下推规则id
            } else if ("yrpg_duigong".equals(itemKey)) {
                targetCode = "er_publicreimbursebill";
                pushArgs.setRuleId("1875486181072836608");//下推规则id
            } else if ("yrpg_activity_change".equals(itemKey)) {
                targetCode = "yrpg_marketapplychange";
                pushArgs.setRuleId("1889947395232386048");//下推规则id
            } else if ("yrpg_hetong".equals(itemKey)) {
                targetCode = "er_contractbill";
                pushArgs.setRuleId("1889948641217498112");//下推规则id
            }
            // The source entity number is taken from this form's own entity type.
            pushArgs.setSourceEntityNumber(this.getModel().getDataEntityType().getName());
            pushArgs.setTargetEntityNumber(targetCode);
            pushArgs.setHasRight(false);
            pushArgs.setDefOrgId(0L);
            // The conversion report supplies the per-bill failure messages read below when the
            // push fails.
            pushArgs.setBuildConvReport(true);
            pushArgs.setSelectedRows(selectedRows);
            // 执行下推
            ConvertOperationResult pushResult = ConvertServiceHelper.push(pushArgs);
            if (!pushResult.isSuccess()) {
                String errMessage = pushResult.getMessage();
                String billMessage = "";
                // When several source bills fail, the message of the last failing one is shown;
                // with no failing bill report the overall message is used.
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
            }
            // 下推成功
            MainEntityType targetMainType = EntityMetadataCache.getDataEntityType(targetCode);
            // Reference data of the generated bills is filled through BusinessDataReader before
            // they are returned.
            List<DynamicObject> targetBillObjs = pushResult.loadTargetDataObjects(new IRefrencedataProvider() {
                public void fillReferenceData(Object[] objs, IDataEntityType dType) {
                    BusinessDataReader.loadRefence(objs, dType);
                }
            }, targetMainType);
            // The generated bills are saved before one is opened by its primary key.
            OperateOption saveOption = OperateOption.create();
            saveOption.setVariableValue("ignorewarn", String.valueOf(true));
            saveOption.setVariableValue("ignoreinteraction", String.valueOf(true));
            saveOption.setVariableValue("strictvalidation", String.valueOf(true));
            OperationResult saveResult = SaveServiceHelper.saveOperate(targetCode, targetBillObjs.toArray(new DynamicObject[0]), saveOption);
            if (!saveResult.isSuccess()) {
                String saveMessage = saveResult.getMessage();
                for (IOperateInfo errInfo : saveResult.getAllErrorOrValidateInfo()) {
                    saveMessage = errInfo.getMessage();
                }
                throw new KDBizException("保存失败：" + saveMessage);
            }
            // 打开生成的单据进行处理
            showTargetBillForm(targetBillObjs, targetCode);
        }
    }

    /**
     * 以模态窗口打开下推生成的第一张目标单据
     *
     * @param targetBillObjs 下推生成的目标单据
     * @param targetCode     目标单据标识
     */
    private void showTargetBillForm(List<DynamicObject> targetBillObjs, String targetCode) {
        // With no generated bill nothing is opened; when there are several, only the first is
        // shown.
        if (targetBillObjs.isEmpty()) {
            return;
        }
        BillShowParameter billShowParameter = new BillShowParameter();
        billShowParameter.setPkId(targetBillObjs.get(0).getPkValue());
        // 单据类型
        billShowParameter.setFormId(targetCode);
        // 弹窗打开
        billShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(billShowParameter);
    }

}
