/*
 * Opens the linked contract bill in a new main tab when the user clicks the contract-number
 * hyperlink in an expense detail row. registerListener attaches the plugin to the
 * expenseentryentity grid. hyperLinkClick reads the clicked row's number, loads the
 * er_contractbill whose billno equals it, and shows that bill.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

//费用明细合同号超链接跳转合同台账单

public class ContractNoRedirectHyperClickBillPlugin extends AbstractBillPlugIn implements HyperLinkClickListener {
    /**
     * Field key of the hyperlink column; the handler reacts only to clicks on this field.
     */
    private static String contractFieldName="yrpg_entrycontractnum";
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid expenseentryentity = this.getView().getControl("expenseentryentity");
        expenseentryentity.addHyperClickListener(this);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
        String fieldName = hyperLinkClickEvent.getFieldName();
        if((StringUtils.equals(fieldName,contractFieldName))){
            int rowIndex = hyperLinkClickEvent.getRowIndex();
            // A null cell value is replaced before the lookup; whenever loadSingle finds no
            // contract bill with a matching billno, the click is silently ignored.
            String number = (getModel().getValue(contractFieldName,rowIndex)==null?"":(String)getModel().getValue(contractFieldName,rowIndex));
            DynamicObject contractbill = BusinessDataServiceHelper.loadSingle("er_contractbill", "id", new QFilter[]{new QFilter("billno", "=", number)});
            if (contractbill == null) {
                return;
            }
            BillShowParameter billShowParameter = new BillShowParameter();
            billShowParameter.setFormId("er_contractbill");
            billShowParameter.setCaption(new LocaleString("合同台账单").toString());
            // The bill is opened by the primary key of the loaded record, so the lookup above only
            // needs to select id.
            billShowParameter.setPkId(contractbill.getPkValue());
            // 设置打开新页签
            billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(billShowParameter);
        }
    }
}
