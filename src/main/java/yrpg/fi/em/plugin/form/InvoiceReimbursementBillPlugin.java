/*
 * Keeps a reimbursement bill's invoice entry and its payment entry in step. An invoice row
 * qualifies when its remark contains the remark text and its goods name contains the goods-name
 * text, both read from system properties. A qualifying row gets editable VAT and other-tax cells,
 * and the tax columns are shown. Each qualifying row also gets one payment row, linked to it by
 * the invoice number stored in yrpg_invoiceno, whose amounts come from computeOrireceiveamount.
 * Binding, save or submit, field edits and invoice row deletion each re-apply these rules. Only
 * the tax-amount recalculation runs when either property is unset or empty.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 发票报销单插件，控制开票信息分录税费字段的可见与可编辑，并根据开票信息自动生成付款分录
 *
 */
public class InvoiceReimbursementBillPlugin extends AbstractBillPlugIn {
    /**
     * Entry key of the invoice grid, used both to read its rows and to recognise its deletions in
     * afterDeleteRow.
     */
    private String invoiceInfoEntityName = "invoiceentry";
    /**
     * Text that a qualifying row's invoicegoodsname must contain; it is read once, when the plugin
     * instance is created.
     */
    private String goodsName = System.getProperty("yrpg.fi.em.invoicegoodsname");
    /**
     * Text that a qualifying row's remark_invoice must contain; String.contains matches
     * case-sensitively, anywhere in the value.
     */
    private String remark = System.getProperty("yrpg.fi.em.remark_invoice");


    /**
     * 开票信息分录列表数据赋值后触发
     * @param e
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Without both match texts the whole handler stops here, so the payment rows below are not
        // made read-only either.
        if(goodsName ==null||remark ==null ||goodsName.equals("")||remark.equals(""))
            return;

        //给开票信息分录是否允许修改纳税人类型和征收率字段赋值
        DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
        // Both tax columns are hidden first and shown again only when at least one row qualifies,
        // so column visibility means "any row qualifies", while enablement is set row by row.
        getView().setVisible(false, new String[]{"yrpg_vat"});
        getView().setVisible(false, new String[]{"yrpg_othertaxes"});
        if (invoiceInfoEntitys.size() > 0) {
            for (DynamicObject row : invoiceInfoEntitys) {
                int index = invoiceInfoEntitys.indexOf(row);
                String remark_invoice = row.getString("remark_invoice");
                String invoicegoodsname = row.getString("invoicegoodsname");
                if (remark_invoice.contains(remark) && invoicegoodsname.contains(goodsName)) {
                    getView().setVisible(true, new String[]{"yrpg_vat"});
                    getView().setVisible(true, new String[]{"yrpg_othertaxes"});
                    getView().setEnable(true, index, new String[]{"yrpg_vat"});
                    getView().setEnable(true, index, new String[]{"yrpg_othertaxes"});
                } else{
                    getView().setEnable(false, index, new String[]{"yrpg_vat"});
                    getView().setEnable(false, index, new String[]{"yrpg_othertaxes"});
                }
            }
        }

        //已生成付款单的付款行设置为只读
        DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
        // Payment rows with an invoice number were generated from invoice rows, so their supplier,
        // payer name and amount are locked; rows with an empty number stay editable.
        for (DynamicObject row:accountentry){
            int index = accountentry.indexOf(row);
            if(!row.getString("yrpg_invoiceno").equals("")){
                getView().setEnable(false,index,new String[]{"supplier", "payername", "orireceiveamount"});
            }
        }
    }


    /**
     * 视图操作后触发
     * @param e
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        String key = e.getOperateKey();
        // After save or submit only per-row enablement is re-applied: columns are never hidden
        // here, and payment rows are not re-locked.
        if(key.equals("save")||key.equals("submit")) {
            if(goodsName ==null||remark ==null ||goodsName.equals("")||remark.equals(""))
                return;
            //给开票信息分录是否允许修改纳税人类型和征收率字段赋值
            DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
            if (invoiceInfoEntitys.size() > 0) {
                for (DynamicObject row : invoiceInfoEntitys) {
                    int index = invoiceInfoEntitys.indexOf(row);
                    String remark_invoice = row.getString("remark_invoice");
                    String invoicegoodsname = row.getString("invoicegoodsname");
                    if (remark_invoice.contains(remark) && invoicegoodsname.contains(goodsName)) {
                        getView().setVisible(true, new String[]{"yrpg_vat"});
                        getView().setVisible(true, new String[]{"yrpg_othertaxes"});
                        getView().setEnable(true, index, new String[]{"yrpg_vat"});
                        getView().setEnable(true, index, new String[]{"yrpg_othertaxes"});
                    } else{
                        getView().setEnable(false, index, new String[]{"yrpg_vat"});
                        getView().setEnable(false, index, new String[]{"yrpg_othertaxes"});
                    }
                }
            }
        }
    }


    /**
     * 字段值变化时触发
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        //获取当前行号
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        //若多选备注和品名中的任一条件发生变化时触发判断多选备注和品名条件
        if (fieldKey.equals("invoiceno")||fieldKey.equals("remark_invoice") || fieldKey.equals("invoicegoodsname")) {
            if(goodsName ==null||remark ==null ||goodsName.equals("")||remark.equals(""))
                return;
            String remark_invoice = (String) this.getModel().getValue("remark_invoice", rowIndex);
            String invoicegoodsname = (String) this.getModel().getValue("invoicegoodsname", rowIndex);
            // The payment row made earlier from this invoice row, found by the invoice number the
            // row had before this change.
            String madeInvoiceno = fieldKey.equals("invoiceno") ? (String) changeData.getOldValue() : (String) this.getModel().getValue("invoiceno", rowIndex);
            DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
            // With a null or empty earlier number nothing matches, so a row that never had a
            // number finds no payment row; every payment row with the same number is collected.
            List<DynamicObject> madeRows = accountentry.stream()
                    .filter(q -> madeInvoiceno != null && !madeInvoiceno.equals("") && madeInvoiceno.equals(q.getString("yrpg_invoiceno"))).collect(Collectors.toList());
            // The row qualifies: its tax cells open, and it either gets a new payment row or keeps
            // its existing one.
            if(remark_invoice.contains(remark)&&invoicegoodsname.contains(goodsName)){
                getView().setVisible(true, new String[]{"yrpg_vat"});
                getView().setVisible(true, new String[]{"yrpg_othertaxes"});
                getView().setEnable(true, rowIndex, new String[]{"yrpg_vat"});
                getView().setEnable(true, rowIndex, new String[]{"yrpg_othertaxes"});
                //根据发票信息自动生成付款单
                DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
                DynamicObject row = invoiceInfoEntitys.get(rowIndex);
                // A row that already has its payment row keeps it, under its current invoice number.
                if (madeRows.isEmpty()) {
                    addAccountInfoEntity(row);
                } else {
                    // Only the first matching payment row is renumbered, and its amounts are not
                    // recomputed here.
                    this.getModel().setValue("yrpg_invoiceno", row.getString("invoiceno"), accountentry.indexOf(madeRows.get(0)));
                }
            }else {
                // The row no longer qualifies: its tax cells are locked, but the columns stay
                // visible even if no row qualifies any more.
                getView().setEnable(false, rowIndex, new String[]{"yrpg_vat"});
                getView().setEnable(false, rowIndex, new String[]{"yrpg_othertaxes"});
                // A row that no longer qualifies loses the payment row made from it.
                for (DynamicObject madeRow : madeRows) {
                    this.getModel().deleteEntryRow("accountentry", accountentry.indexOf(madeRow));
                }
            }
        }

        //开票信息页签纳税人类型和征收率发生改变时，触发应收款分录的本位币应收款的变化
        if (fieldKey.equals("yrpg_vat")||fieldKey.equals("yrpg_othertaxes")){
            //根据发票号定位付款单行
            DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
            DynamicObject row = invoiceInfoEntitys.get(rowIndex);
            // The payment row is found by the invoice row's current number; this branch runs even
            // when the match texts are unset.
            String invoiceno = row.getString("invoiceno");

            DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
            List<DynamicObject> accountentrys = accountentry.stream()
                    .filter(q -> q.getString("yrpg_invoiceno").equals(invoiceno)).collect(Collectors.toList());
            // Amounts are updated only when exactly one payment row carries the number; with none
            // or several, nothing changes.
            if(accountentrys.size()==1) {
                DynamicObject accountRow = accountentrys.get(0);

                // Both amount fields get the same value, computed once for each call.
                this.getModel().setValue("orireceiveamount",computeOrireceiveamount(row),accountentry.indexOf(accountRow));
                this.getModel().setValue("receiveamount",computeOrireceiveamount(row),accountentry.indexOf(accountRow));
            }

        }
    }


    /**
     *开票信息删行时触发，自动删除对应的付款单
     * @param aft
     */
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs aft) {
        super.afterDeleteRow(aft);
        String name = aft.getEntryProp().getName();
        // Deletions in other entries, including the payment entry, are ignored.
        if(name.equals(invoiceInfoEntityName)) {
            if(goodsName ==null||remark ==null ||goodsName.equals("")||remark.equals(""))
                return;
            DynamicObjectCollection invoiceInfoEntitys = this.getModel().getEntryEntity(invoiceInfoEntityName);
            // taxList holds the invoice rows that still qualify after the deletion.
            List<DynamicObject> taxList = invoiceInfoEntitys.stream().filter(row -> row.getString("remark_invoice").contains(remark) && row.getString("invoicegoodsname").contains(goodsName)).collect(Collectors.toList());
            if (taxList.size() > 0){
                getView().setVisible(true, new String[]{"yrpg_vat"});
                getView().setVisible(true, new String[]{"yrpg_othertaxes"});
            }else {
                getView().setVisible(false, new String[]{"yrpg_vat"});
                getView().setVisible(false, new String[]{"yrpg_othertaxes"});
            }
            //判断付款分录中有多少个付款单，然后删除全部的付款单行
            DynamicObjectCollection accountentry = this.getModel().getEntryEntity("accountentry");
            // Every generated payment row is deleted and then rebuilt from taxList, rather than
            // only the deleted row's own row being located; manually entered rows with an empty
            // invoice number remain.
            List<Integer> invoiceRows = accountentry.stream()
                    .filter(a -> !a.getString("yrpg_invoiceno").equals(""))
                    .map(a -> accountentry.indexOf(a))
                    .collect(Collectors.toList());
            // Indexes are collected again after each delete because removing a row shifts later
            // ones up. For example, with generated rows at 1 and 3, deleting 1 moves the other one
            // to 2.
            while (invoiceRows.size()>0) {
                this.getModel().deleteEntryRow("accountentry", invoiceRows.get(0));
                //重新获取新的面单数据源和数据行
                DynamicObjectCollection newEntity = this.getModel().getEntryEntity("accountentry");
                invoiceRows = newEntity.stream()
                        .filter(a -> !a.getString("yrpg_invoiceno").equals(""))
                        .map(a -> newEntity.indexOf(a))
                        .collect(Collectors.toList());
            }

            //删除开票信息行后，又有了符合条件的行时，重新自动添加付款单行
            if (taxList.size() > 0){
                // Rebuilt rows are appended in invoice-row order, with fresh amounts and supplier
                // data.
                for (DynamicObject row : taxList) {
                    addAccountInfoEntity(row);
                }
            }
        }

    }

    //根据开票信息生成预生成付款单的方法
    public void addAccountInfoEntity(DynamicObject row){
        // Appends one payment row for the invoice row, linked by its invoice number, with amounts
        // from computeOrireceiveamount and payer data taken from a fixed supplier.
        String invoiceno = row.getString("invoiceno");
        //付款分录新增一行
        int newEntryRow = this.getModel().createNewEntryRow("accountentry");
        // The amount is locked at once because it is derived from the invoice row.
        getView().setEnable(false, newEntryRow, new String[]{"orireceiveamount"});
        //赋值
        this.getModel().setValue("yrpg_invoiceno", invoiceno, newEntryRow);
        this.getModel().setValue("orireceiveamount", this.computeOrireceiveamount(row), newEntryRow);
        this.getModel().setValue("receiveamount", this.computeOrireceiveamount(row), newEntryRow);
        // Unlike the other values, payertype is set without a row index.
        this.getModel().setValue("payertype", "bd_supplier");
        // The supplier is looked up by a fixed number, and only its bank-entry fields are loaded.
        QFilter qFilter = new QFilter("number", "=", "114247");
        DynamicObject supplier = BusinessDataServiceHelper.loadSingle("bd_supplier", "entry_bank,entry_bank.bankaccount,entry_bank.accountname,entry_bank.bank,entry_bank.isdefault_bank", qFilter.toArray());
        // With no supplier found, the new row carries only the invoice number and the amounts.
        if (supplier != null) {
            for (DynamicObject entryBank : supplier.getDynamicObjectCollection("entry_bank")) {
                boolean isdefaultBank = entryBank.getBoolean("isdefault_bank");
                // Only a bank entry flagged as default fills the payer fields. If several are
                // flagged, the last one wins; if none is, the supplier itself is not set.
                if (isdefaultBank) {
                    this.getModel().setValue("supplier", supplier, newEntryRow);
                    this.getModel().setValue("payername", entryBank.getString("accountname"), newEntryRow);
                    this.getModel().setValue("payeraccount", entryBank.getString("bankaccount"), newEntryRow);
                    this.getModel().setValue("yrpg_payeraccount", entryBank.getString("bankaccount"), newEntryRow);
                    this.getModel().setValue("payerbank", entryBank.getDynamicObject("bank"), newEntryRow);
                    // Supplier and payer name are locked only when a default bank entry filled
                    // them.
                    getView().setEnable(false, newEntryRow, new String[]{"supplier", "payername"});

                }
            }
        }

        getView().updateView("accountentry");
    }

    //根据不含税金额及其他税费计算劳务报酬预扣税额
    public BigDecimal computeOrireceiveamount(DynamicObject row){
        // Derives the amount from the row's amount before tax and its other taxes, first forming a
        // taxable income and then applying a tiered rate.
        BigDecimal deduction = new BigDecimal("800");
        BigDecimal invoicenotaxamount = row.getBigDecimal("invoicenotaxamount");//不含税金额
        BigDecimal taxamount = row.getBigDecimal("taxamount_invoice");//税额
        BigDecimal yrpg_vat = row.getBigDecimal("yrpg_vat");
        BigDecimal yrpg_othertaxes = row.getBigDecimal("yrpg_othertaxes");
        BigDecimal taxableIncome = null;//应纳税所得额
        // The amount minus deductions becomes taxable income. Above 4000 it is 80% of the amount
        // minus other taxes; above 800 up to 4000 it is the amount minus 800 minus other taxes; at
        // 800 or below the result is zero. For example, 5000 with other taxes of 100 gives 3900.
        if(invoicenotaxamount.compareTo((new BigDecimal("4000")))>0) {
            taxableIncome = invoicenotaxamount.multiply((new BigDecimal("0.8"))).subtract(yrpg_othertaxes);
        }
        else if(invoicenotaxamount.compareTo(deduction)>0){
            taxableIncome = (invoicenotaxamount.subtract(deduction)).subtract(yrpg_othertaxes);
        }
        else{
            return BigDecimal.ZERO;

        }
        //根据劳务所得预扣税算法确定出最终实际的劳务所得
        if(taxableIncome.compareTo(BigDecimal.ZERO)<=0)
            return BigDecimal.ZERO;
        else if(taxableIncome.compareTo(new BigDecimal("20000"))<=0)
            return taxableIncome.multiply((new BigDecimal("0.2")));
        else if((taxableIncome.compareTo(new BigDecimal("20000"))>0)&&(taxableIncome.compareTo(new BigDecimal("50000"))<=0))
            return taxableIncome.multiply((new BigDecimal("0.3"))).subtract(new BigDecimal("2000"));
        else if(taxableIncome.compareTo(new BigDecimal("50000"))>0)
            return taxableIncome.multiply((new BigDecimal("0.4"))).subtract(new BigDecimal("7000"));
        else
            return BigDecimal.ZERO;

    }

}
