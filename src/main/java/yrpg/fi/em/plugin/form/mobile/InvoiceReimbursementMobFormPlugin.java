/*
 * On a mobile reimbursement form, invoice rows whose remark and goods name contain two configured
 * texts get their VAT and other-tax fields shown and enabled, and each such row is mirrored by an
 * account row keyed by its invoice number, with amounts computed by computeOrireceiveamount.
 * afterBindData sets this up when data loads, propertyChanged keeps it in step with edits, and
 * afterDeleteRow rebuilds every linked account row after an invoice row is removed. The two texts
 * come from system properties read once per plugin instance; when either is missing or empty, all
 * invoice handling is skipped except recalculating amounts after a tax-field edit.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.sdk.plugin.Plugin;

public class InvoiceReimbursementMobFormPlugin extends AbstractMobFormPlugin implements  Plugin {

    /**
     * Entry key of the invoice card entry, used both for model data and for the CardEntry control,
     * so row indexes line up between the two.
     */
    private String invoiceInfoEntityName = "invoiceentry";

    //货物名称配置
    private String goodsName = System.getProperty("yrpg.fi.em.invoicegoodsname");

    //备注配置
    private String remark = System.getProperty("yrpg.fi.em.remark_invoice");

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Missing configuration also skips the account-row locking below, since the whole method
        // returns here.
        if (goodsName == null || remark == null || goodsName.equals("") || remark.equals(""))
            return;
        //发票信息
        DynamicObjectCollection invoiceInfoEntitys = getModel().getEntryEntity(invoiceInfoEntityName);
        CardEntry cardEntry = this.getControl(invoiceInfoEntityName);
        if (invoiceInfoEntitys.size() > 0) {
            for (DynamicObject row : invoiceInfoEntitys) {
                // The data row's position doubles as the card row index for the visibility calls.
                int index = invoiceInfoEntitys.indexOf(row);
                String remark_invoice = row.getString("remark_invoice");
                String invoicegoodsname = row.getString("invoicegoodsname");
                // A row qualifies only when both configured texts appear anywhere inside the
                // respective fields, e.g. a goods name that merely contains the configured text
                // still matches.
                if(remark_invoice.contains(remark)&&invoicegoodsname.contains(goodsName)){
                    //显示增值税和其他税
                    cardEntry.setChildVisible(true,index, "yrpg_vat");
                    cardEntry.setChildVisible(true,index, "yrpg_othertaxes");
                    cardEntry.setChildEnable(true,index, "yrpg_vat");
                    cardEntry.setChildEnable(true,index, "yrpg_othertaxes");
                }else{
                    //隐藏增值税和其他税
                    cardEntry.setChildVisible(false,index, "yrpg_vat");
                    cardEntry.setChildVisible(false,index, "yrpg_othertaxes");
                }
            }

        }

        //账号信息
        DynamicObjectCollection accountentry = getModel().getEntryEntity("accountentry");
        // Account rows carrying an invoice number hold computed amounts, so their original amount
        // is locked against manual edits.
        for(DynamicObject row:accountentry){
            int index = accountentry.indexOf(row);
            if(!row.getString("yrpg_invoiceno").equals("")){
                getView().setEnable(false,index,"orireceiveamount");
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String fieldKey = e.getProperty().getName();
        // Only the first entry of the change set is examined; its row index addresses the invoice
        // entry for the invoice fields and is reused for the tax fields.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        // A qualifying row edited on one of these fields gets a new account row only when no account
        // row carries its invoice number (the number before the change, when that is what changed);
        // an existing one takes the new invoice number.
        if (fieldKey.equals("invoiceno")||fieldKey.equals("remark_invoice")||fieldKey.equals("invoicegoodsname")){
            if (goodsName == null || remark == null || goodsName.equals("") || remark.equals(""))
                return;
            CardEntry cardEntry = this.getControl(invoiceInfoEntityName);
            String remark_invoice = (String)getModel().getValue("remark_invoice",rowIndex);
            String invoicegoodsname = (String)getModel().getValue("invoicegoodsname",rowIndex);
            if(remark_invoice.contains(remark)&&invoicegoodsname.contains(goodsName)){
                //显示增值税和其他税
                cardEntry.setChildVisible(true,rowIndex, "yrpg_vat");
                cardEntry.setChildVisible(true,rowIndex, "yrpg_othertaxes");
                cardEntry.setChildEnable(true,rowIndex, "yrpg_vat");
                cardEntry.setChildEnable(true,rowIndex, "yrpg_othertaxes");
                //新增账户信息表数据
                DynamicObjectCollection invoiceInfoEntitys = getModel().getEntryEntity(invoiceInfoEntityName);
                DynamicObject row =  invoiceInfoEntitys.get(rowIndex);
                // Example: renaming A1 to A2 searches for A1; if an account row has A1 it is
                // renamed to A2 below, otherwise a new row for A2 is created.
                Object invoiceno = fieldKey.equals("invoiceno") ? changeData.getOldValue() : row.getString("invoiceno");
                DynamicObjectCollection accountentry = getModel().getEntryEntity("accountentry");
                // Account rows with an empty invoice number are never treated as linked.
                List<DynamicObject> accountentrys = accountentry.stream().filter((q)->{return !q.getString("yrpg_invoiceno").equals("") && q.getString("yrpg_invoiceno").equals(invoiceno);}).collect(Collectors.toList());
                if (accountentrys.size() == 0) {
                    addAccountInfoEntity(row);
                } else if (fieldKey.equals("invoiceno")) {
                    // Only the first matching account row is renamed.
                    getModel().setValue("yrpg_invoiceno", row.getString("invoiceno"), accountentry.indexOf(accountentrys.get(0)));
                }

            }else{
                //隐藏增值税和其他税
                cardEntry.setChildVisible(false,rowIndex, "yrpg_vat");
                cardEntry.setChildVisible(false,rowIndex, "yrpg_othertaxes");
            }

        }
        // This branch has no configuration guard and runs for any row where a tax field changes.
        if(fieldKey.equals("yrpg_vat")||fieldKey.equals("yrpg_othertaxes")){
            DynamicObjectCollection invoiceInfoEntitys = getModel().getEntryEntity(invoiceInfoEntityName);
            DynamicObject row = invoiceInfoEntitys.get(rowIndex);
            String invoiceno = row.getString("invoiceno");
            DynamicObjectCollection accountentry = getModel().getEntryEntity("accountentry");
            List<DynamicObject> accountentrys = accountentry.stream().filter((q)->{return q.getString("yrpg_invoiceno").equals(invoiceno);}).collect(Collectors.toList());
            // Amounts are written only when exactly one account row matches; with none or several,
            // nothing changes.
            if (accountentrys.size() == 1) {
                DynamicObject accountRow = accountentrys.get(0);
                // Both amount fields receive the same computed value.
                getModel().setValue("orireceiveamount", computeOrireceiveamount(row), accountentry.indexOf(accountRow));
                getModel().setValue("receiveamount", computeOrireceiveamount(row), accountentry.indexOf(accountRow));
            }
        }
    }

    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs aft) {
        super.afterDeleteRow(aft);
        String name = aft.getEntryProp().getName();
        // Deletions in other entries, including the account entry, are ignored.
        if(name.equals(invoiceInfoEntityName)){
            if (goodsName == null || remark == null || goodsName.equals("") || remark.equals(""))
                return;
            //发票信息
            CardEntry cardEntry = this.getControl(invoiceInfoEntityName);
            DynamicObjectCollection invoiceInfoEntitys = getModel().getEntryEntity(invoiceInfoEntityName);
            if (invoiceInfoEntitys.size() > 0) {
                for (DynamicObject row : invoiceInfoEntitys) {
                    int index = invoiceInfoEntitys.indexOf(row);
                    String remark_invoice = row.getString("remark_invoice");
                    String invoicegoodsname = row.getString("invoicegoodsname");
                    if(remark_invoice.contains(remark)&&invoicegoodsname.contains(goodsName)){
                        //显示增值税和其他税
                        cardEntry.setChildVisible(true,index, "yrpg_vat");
                        cardEntry.setChildVisible(true,index, "yrpg_othertaxes");
                        cardEntry.setChildEnable(true,index, "yrpg_vat");
                        cardEntry.setChildEnable(true,index, "yrpg_othertaxes");
                    }else{
                        //隐藏增值税和其他税
                        cardEntry.setChildVisible(false,index, "yrpg_vat");
                        cardEntry.setChildVisible(false,index, "yrpg_othertaxes");
                    }
                }
            }
            //账号信息
            DynamicObjectCollection entity = getModel().getEntryEntity("accountentry");
            // Positions of every account row linked to an invoice, collected so they can all be
            // removed before rebuilding.
            List<Integer> invoiceRows = entity.stream().filter((a)->{return !a.getString("yrpg_invoiceno").equals("");}).map((a)->{return entity.indexOf(a);}).collect(Collectors.toList());
            // Qualifying invoice rows are gathered from what remains after the deletion; each gets
            // one fresh account row afterwards.
            List<DynamicObject> taxList = invoiceInfoEntitys.stream().filter((row)->{return row.getString("remark_invoice").contains(remark)&&row.getString("invoicegoodsname").contains(goodsName);}).collect(Collectors.toList());
            // Deletes one linked row per pass and recollects positions, stopping only when the
            // filter finds no row with a non-empty invoice number.
            while (invoiceRows.size() > 0){
                getModel().deleteEntryRow("accountentry",invoiceRows.get(0));
                //有可能会报错：根据索引删除会变化 所以从新查询，重新获取集合，然后筛选要删除的条目集合，取第一条，然后删除。
                DynamicObjectCollection newEntity = getModel().getEntryEntity("accountentry");
                invoiceRows = newEntity.stream().filter((a)->{return !a.getString("yrpg_invoiceno").equals("");}).map((a)->{return entity.indexOf(a);}).collect(Collectors.toList());
            }
            // Linked rows are rebuilt from scratch, so amounts reflect current invoice values and
            // rows for deleted invoices disappear.
            if ((taxList.size() > 0)) {
                for (DynamicObject row : taxList) {
                    addAccountInfoEntity(row);
                }
            }
        }
    }

    /**
     * Appends an account row for a qualifying invoice row; createNewEntryRow returns the new index
     * that the following calls address. Shared by propertyChanged and afterDeleteRow.
     */
    public void addAccountInfoEntity(DynamicObject row){
        //往账户信息表加入发票对应的新行
        String invoiceno = row.getString("invoiceno");
        int newEntryRow = getModel().createNewEntryRow("accountentry");
        getView().setEnable(false,newEntryRow,"orireceiveamount");
        getModel().setValue("yrpg_invoiceno",invoiceno,newEntryRow);
        getModel().setValue("orireceiveamount", computeOrireceiveamount(row), newEntryRow);
        getModel().setValue("receiveamount", computeOrireceiveamount(row), newEntryRow);
    }

    //计算原币金额
    public BigDecimal computeOrireceiveamount(DynamicObject row) {
        // Amounts at or below this deduction yield zero; between it and 4000 the deduction is
        // subtracted, above 4000 the amount is scaled to 80%.
        BigDecimal deduction = new BigDecimal("800");
        BigDecimal invoicenotaxamount = row.getBigDecimal("invoicenotaxamount");
        BigDecimal taxamount_invoice = row.getBigDecimal("taxamount_invoice");
        BigDecimal yrpg_vat = row.getBigDecimal("yrpg_vat");
        BigDecimal yrpg_othertaxes = row.getBigDecimal("yrpg_othertaxes");
        BigDecimal taxableIncome = null;
        // Example: amount 10000, other taxes 0 gives taxable 8000, which falls in the 20% bracket
        // and yields 1600.
        if (invoicenotaxamount.compareTo(new BigDecimal("4000")) > 0) {
            taxableIncome = invoicenotaxamount.multiply(new BigDecimal("0.8")).subtract(yrpg_othertaxes);
        } else if (invoicenotaxamount.compareTo(deduction) <= 0 ) {
            return BigDecimal.ZERO;
        } else {
            // Example: amount 3000, other taxes 200 gives taxable 3000 - 800 - 200 = 2000,
            // yielding 400.
            taxableIncome = invoicenotaxamount.subtract(deduction).subtract(yrpg_othertaxes);
        }
        // The brackets join without jumps: at 20000 both 20% and 30% - 2000 give 4000, and at
        // 50000 both 30% - 2000 and 40% - 7000 give 13000. Zero or negative taxable income,
        // possible when other taxes exceed it, yields zero.
        if(taxableIncome.compareTo(BigDecimal.ZERO)<=0){
            return BigDecimal.ZERO;
        }else if(taxableIncome.compareTo(new BigDecimal("20000")) <= 0 ){
            return taxableIncome.multiply(new BigDecimal("0.2"));
        }else if(taxableIncome.compareTo(new BigDecimal("20000")) > 0 &&  taxableIncome.compareTo(new BigDecimal("50000")) <= 0){
            // Example: amount 50000, other taxes 1000 gives taxable 39000, yielding 11700 - 2000 =
            // 9700.
            return taxableIncome.multiply(new BigDecimal("0.3")).subtract(new BigDecimal("2000"));
        }else if(taxableIncome.compareTo(new BigDecimal("50000")) > 0){
            // Example: amount 100000, other taxes 0 gives taxable 80000, yielding 32000 - 7000 =
            // 25000.
            return taxableIncome.multiply(new BigDecimal("0.4")).subtract(new BigDecimal("7000"));
        }else{
            return BigDecimal.ZERO;
        }

    }

}
