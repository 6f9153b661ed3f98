/*
 * Fills the rows of a pushed payment application from travel settlement bills, and stamps a date
 * when the bill is submitted. After data binds on a push, setEntryAmount first gives each entry
 * row its tax and amount values. The row's operation type then picks a settlement bill type, and
 * the bill with the row's number is loaded. User, business, expense item, cost element, cost
 * center and request-bill fields are then written through the model at that row's index. The grid
 * is redrawn once after all rows are done, and clicking the submit item sets yrpg_bgdate to the
 * current time.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.EventObject;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

/**
 * 付款申请单 单据插件
 * 根据选中的结算单据获取相关信息
 */
 public class PaymentConvertInsertBillPlugin extends AbstractBillPlugIn implements Plugin {

    private static final Log logger = LogFactory.getLog(PaymentConvertInsertBillPlugin.class);
 
     /**
      * Runs only when the entity state reports a push change, so opening or reloading a bill
      * leaves its rows untouched.
      */
     @Override
     public void afterBindData(EventObject e) {
         super.afterBindData(e);

             // 只有在推送时执行才执行自动填充，否则不执行
             if(this.getModel().getDataEntity().getDataEntityState().isPushChanged()){
                 // Position i in this collection is also the row index passed to every setValue
                 // below, so the two must stay in step.
                 DynamicObjectCollection entryentity = this.getModel().getDataEntity(true).getDynamicObjectCollection("entryentity");
                 for (int i = 0; i < entryentity.size(); i++)
                 {
                     DynamicObject entry = entryentity.get(i); 
                     String entryOperationtype = entry.getString("entry_operationtype");
                     String checkingbillnum = entry.getString("checkingbillnum");           
                     // Amounts are adjusted before the settlement bill type is resolved, so this
                     // runs for every row, including rows that are skipped further down.
                     this.setEntryAmount(checkingbillnum,entry);
                     QFilter filter = new QFilter("billno", "=", checkingbillnum);
                     QFilter[] filters = { filter };
                     // Stays null for any operation type other than 1 to 5; such a row has no
                     // settlement bill to read.
                     String checkingbilltype = null;  
                    if ("2".equals(entryOperationtype)) {//机票
                        checkingbilltype = "er_planecheckingbill";
                    }
                    else if ("3".equals(entryOperationtype)) {//用车
                        checkingbilltype = "er_vehiclecheckingbill";
                    }
                    else if ("1".equals(entryOperationtype)) {//住宿费
                        checkingbilltype = "er_hotelcheckingbill";
                    }
                    else if ("4".equals(entryOperationtype)) {//火车
                        checkingbilltype = "er_traincheckingbill";
                    }
                    else if ("5".equals(entryOperationtype)) {//国内会议餐费
                        checkingbilltype = "er_mealcheckingbill";
                    }
                    if(StringUtils.isEmpty(checkingbilltype) && "5".equals(entryOperationtype))
                    {
                        checkingbilltype = "er_mealcheckingbill";
                    }
                    logger.info("结算付款单："+checkingbilltype + "---"+checkingbillnum);
                    // The settlement bill is matched by billno here, while setEntryAmount matches
                    // the train and hotel bills by ordernum. A row with no settlement bill type or
                    // no matching bill keeps its pushed values, and the next row is filled.
                    DynamicObject checkingbill = StringUtils.isEmpty(checkingbilltype) ? null : BusinessDataServiceHelper.loadSingle(checkingbilltype, "oabillnum,std_costcenter,auditdate,server,sourcebookedid,ordernum", filters);
                    if (checkingbill == null) {
                        continue;
                    }
                     
                    // The sourcebookedid reference on the settlement bill becomes the row's user,
                    // replacing the pushed user that setEntryAmount has already read.
                    DynamicObject sourcebookedid = checkingbill.getDynamicObject("sourcebookedid");       
                    this.getModel().setValue("user",sourcebookedid, i);
                    String server = checkingbill.getString("server");
                    // A missing OA bill number is turned into an empty string, so the later equals
                    // checks treat null and empty alike.
                    String oabillnum =  checkingbill.getString("oabillnum") == null ? "" : checkingbill.getString("oabillnum");
                    // An empty server field on the settlement bill takes the non-Ctrip branch.
                    if("XIECHENG".equals(server))//携程
                     {
                         // Ctrip rows first get a fixed business and expense item looked up by
                         // number; if a trip request with the OA bill number exists, its expense
                         // item, cost element, product and business replace them.
                         DynamicObject business = BusinessDataServiceHelper.loadSingle("yrpg_business", "number", new QFilter[] {new QFilter("number", "=", "FZXRCYW0001")});
                         this.getModel().setValue("yrpg_business",business, i);
                         
                         DynamicObject expenseitemedit = BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "number", new QFilter[] {new QFilter("number", "=", "EXP014.012")});
                         this.getModel().setValue("yrpg_expenseitemed", expenseitemedit, i);
                         DynamicObject tripreqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "billno,yrpg_tripexpenseitem,yrpg_costelem,yrpg_product,yrpg_business", new QFilter[] {new QFilter("billno", "=", oabillnum)});
                         if(tripreqbill != null)
                         {
                            this.getModel().setValue("yrpg_expenseitemed", tripreqbill.getDynamicObject("yrpg_tripexpenseitem"), i);
                            this.getModel().setValue("yrpg_costelem", tripreqbill.getDynamicObject("yrpg_costelem"), i);
                            this.getModel().setValue("yrpg_product", tripreqbill.getDynamicObject("yrpg_product"), i);
                            this.getModel().setValue("yrpg_business", tripreqbill.getDynamicObject("yrpg_business"), i);
                         }
                     }
                     else
                     {
                         // Non-Ctrip rows without an OA number get only the fixed expense item;
                         // with one, they copy the four fields from the trip request, and a
                         // request that is not found leaves the row's pushed values.
                         if("".equals(oabillnum))
                         {  
                             DynamicObject expenseitemedit = BusinessDataServiceHelper.loadSingle("er_expenseitemedit", "number", new QFilter[] {new QFilter("number", "=", "EXP014.012")});
                             this.getModel().setValue("yrpg_expenseitemed", expenseitemedit, i);
                         }
                         else
                         {
                             DynamicObject tripreqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "billno,yrpg_tripexpenseitem,yrpg_costelem,yrpg_product,yrpg_business", new QFilter[] {new QFilter("billno", "=", oabillnum)});
                             if(tripreqbill != null)
                             {
                                 DynamicObject yrpg_tripexpenseitem = tripreqbill.getDynamicObject("yrpg_tripexpenseitem");
                                 this.getModel().setValue("yrpg_expenseitemed", tripreqbill.getDynamicObject("yrpg_tripexpenseitem"), i);
                                 this.getModel().setValue("yrpg_costelem", tripreqbill.getDynamicObject("yrpg_costelem"), i);
                                 this.getModel().setValue("yrpg_product", tripreqbill.getDynamicObject("yrpg_product"), i);
                                 this.getModel().setValue("yrpg_business", tripreqbill.getDynamicObject("yrpg_business"), i);
                             }
                         }
                     } 
                     // The trip request is loaded again, this time for its type, whose number
                     // becomes the row's request bill type; this step runs for Ctrip and non-Ctrip
                     // rows alike.
                     if(!"".equals(oabillnum))
                     {
                         DynamicObject tripreqbill = BusinessDataServiceHelper.loadSingle("er_tripreqbill", "billno,yrpg_type,yrpg_tripexpenseitem", new QFilter[] {new QFilter("billno", "=", oabillnum)});
                         if(tripreqbill != null)
                         {
                             DynamicObject yrpg_type = tripreqbill.getDynamicObject("yrpg_type");
                             this.getModel().setValue("yrpg_reqbilltype", yrpg_type.getString("number"), i);
                         }
                     }
                     Date auditdate =  checkingbill.getDate("auditdate") ;
                     // This fixed cost element is set after the trip request copy, so on every row
                     // that reaches here it replaces any cost element taken from the request.
                     DynamicObject costelem = BusinessDataServiceHelper.loadSingle("yrpg_costelem", "number", new QFilter[] {new QFilter("number", "=", "FY020101")});
                     this.getModel().setValue("yrpg_costelem", costelem, i);
                     // The cost center always comes from the settlement bill, whatever the request
                     // bill holds.
                     DynamicObject costcenter = checkingbill.getDynamicObject("std_costcenter");
                     this.getModel().setValue("yrpg_costcenter",costcenter, i);
                     // yrpg_ishavereqbill records only whether an OA number is present, not
                     // whether the trip request was found.
                     if("".equals(oabillnum))
                     {
                         this.getModel().setValue("yrpg_ishavereqbill",false, i);
                     }
                     else
                     {
                         this.getModel().setValue("yrpg_ishavereqbill",true, i);
                     }
                 }
                 // Rows were changed both through setValue and directly by setEntryAmount, so the
                 // whole entry grid is redrawn once after the loop.
                 this.getView().updateView("entryentity");
             }
     }

     //设置付款申请金额
    private void setEntryAmount(String checkingbillnum,DynamicObject entry)
    {
        // Writes straight into the row object. Vehicle rows booked by the integration robot user
        // get a 6% tax split, and rows with service item TICKET look up train or hotel settlement
        // data by order number.
        logger.info("设置付款申请金额");
        String serviceitem = entry.getString("serviceitem");
        String entryOperationtype = entry.getString("entry_operationtype");
        //实付款金额
        BigDecimal actentryamount = entry.getBigDecimal("actentryamount");
        // This applies whatever the service item is, and the user read here is still the pushed
        // row's user.
        if ("3".equals(entryOperationtype)) {//用车 汇联易 增值税
            DynamicObject user = entry.getDynamicObject("user");
            if(user != null)
            {
                // The robot user is matched by display name, not by number.
                if("汇联易集成机器人".equals(user.getString("name")))
                {
                    // Splits a 6% tax out of a tax-inclusive amount, rounding half up, to
                    // 2 places: 106.00 gives tax 6.00 and net 100.00. actentryamount must not be
                    // null here.
                    BigDecimal tax = actentryamount.multiply(BigDecimal.valueOf(0.06)).divide(BigDecimal.valueOf(1.06),2,RoundingMode.HALF_UP);
                    // The rate is stored as the percentage 6, while the tax itself was computed
                    // with the fraction 0.06.
                    entry.set("taxrate",BigDecimal.valueOf(6));
                    entry.set("taxamount",tax);
                    entry.set("notaxoriamount",actentryamount.subtract(tax));
                 }
              }
            }
       // Only the train and hotel operation types are handled for TICKET rows; any other type
       // leaves the row unchanged here.
       if("TICKET".equals(serviceitem)){//服务项目
            if ("4".equals(entryOperationtype)) {//火车
                // The row's bill number is matched against ordernum here, and the found bill's
                // allorderbase order number is then used to find the train ticket bill.
                QFilter qfilter = new QFilter("ordernum", "=",
                        checkingbillnum);
                DynamicObject erTraincheckingbill = BusinessDataServiceHelper
                        .loadSingle("er_traincheckingbill",
                                "ordernum,allorderbase.ordernum,orderamounttax,ticketprice",
                                new QFilter[] { qfilter });
                if (erTraincheckingbill != null) {
                    DynamicObject allorderbase = erTraincheckingbill
                            .getDynamicObject("allorderbase");
                    // Without an order base there is no ticket bill to read; returning ends the
                    // method, since nothing follows the train branch.
                    if (allorderbase == null)
                        return;
                    String ordernum = allorderbase.getString("ordernum");
                    logger.info("设置付款申请订单号" + ordernum);
                    QFilter orderfilter = new QFilter("ordernum", "=",
                            ordernum);
                    DynamicObject trainbill = BusinessDataServiceHelper
                            .loadSingle("er_trainbill", "ordernum,ticketprice",
                                    new QFilter[] { orderfilter });
                    // ticketprice on er_trainbill is the ticket amount and ticketprice on the
                    // settlement bill is the transaction amount; both must be non-zero, or the row
                    // keeps its pushed amounts.
                    if (trainbill != null) {
                        BigDecimal ticketprice = trainbill
                                .getBigDecimal("ticketprice");//票据信息
                        BigDecimal ticketpriceCheck = erTraincheckingbill
                                .getBigDecimal("ticketprice");//交易信息
                        BigDecimal taxrate = entry
                                .getBigDecimal("taxrate");//税率
                        BigDecimal orderamounttax = erTraincheckingbill
                                .getBigDecimal("orderamounttax");//交易税额
                        if (ticketpriceCheck == null
                                || ticketpriceCheck.compareTo(BigDecimal.ZERO) == 0
                                || ticketprice == null
                                || ticketprice.compareTo(BigDecimal.ZERO) == 0)
                            return;
                        // Tax is derived from the transaction price only when the settlement bill
                        // has no tax and the row has a percentage rate: price 109 at rate 9 gives
                        // 109 / 1.09 = 100.000000, times 0.09 = 9.00 tax, and notaxoriamount
                        // becomes the ticket price minus that tax.
                        if (orderamounttax == null
                                || orderamounttax.compareTo(BigDecimal.ZERO) == 0) {
                            if (taxrate != null
                                    && taxrate.compareTo(BigDecimal.ZERO) != 0) {
                                orderamounttax = ticketpriceCheck.divide(
                                        BigDecimal.ONE.add(taxrate.divide(BigDecimal
                                                .valueOf(100))), 6, RoundingMode.HALF_UP).multiply(taxrate.divide(BigDecimal
                                        .valueOf(100))).setScale(2, RoundingMode.HALF_UP);
                                entry.set("taxamount", orderamounttax);
                                entry.set("notaxoriamount",ticketprice
                                        .subtract(orderamounttax));
                            }
                        }
                        // yrpg_pmje is set to the ticket price even when the row has no tax rate.
                        entry.set("yrpg_pmje",  ticketprice);
                        logger.info("设置付款申请yrpg_pmje" + ticketprice);
                        // Ticket tax yrpg_pmse uses the same formula on the ticket price, and
                        // yrpg_zcje is its excess over the row's taxamount: ticket 218 at rate 9
                        // gives 200 × 0.09 = 18.00, and with taxamount 9.00 the difference is
                        // 9.00.
                        if (taxrate == null || taxrate.compareTo(BigDecimal.ZERO) == 0 || ticketprice == null
                                || ticketprice.compareTo(BigDecimal.ZERO)==0) {
                                
                        }else{
                            logger.info("设置付款申请taxrate"+ticketprice+"/"+BigDecimal.ONE.add(taxrate)+"*"+taxrate);
                            BigDecimal tax = ticketprice.divide(BigDecimal.ONE.add(taxrate.divide(BigDecimal
                                                    .valueOf(100))), 6, RoundingMode.HALF_UP).multiply(taxrate.divide(BigDecimal
                                                    .valueOf(100))).setScale(2, RoundingMode.HALF_UP);
                            entry.set("yrpg_pmse",  tax);
                            logger.info("设置付款申请yrpg_pmse" + tax);
                            entry.set("yrpg_zcje",  tax.subtract(entry.getBigDecimal("taxamount")));
                            logger.info("设置付款申请yrpg_zcje" + tax.subtract(entry.getBigDecimal("taxamount")));
                    }
                }
              }
            }
            else if("1".equals(entryOperationtype)){//住宿
            QFilter qfilter = new QFilter("ordernum", "=",
                    checkingbillnum);
            DynamicObject hotelcheckingbill = BusinessDataServiceHelper
                    .loadSingle("er_hotelcheckingbill", "ordernum,pricebillingtype",
                            new QFilter[] { qfilter });
            if (hotelcheckingbill != null) {
                    String pricebillingtype = hotelcheckingbill
                            .getString("pricebillingtype");
                    logger.info("设置付款申请订单号pricebillingtype" + pricebillingtype);
                    // Only price billing type 2 sets yrpg_sfzp; any other type leaves the flag as
                    // it was.
                    if("2".equals(pricebillingtype)){
                        entry.set("yrpg_sfzp",  true);
                    }
                }
            }
        }
     }
    /**
     * Stamps the current date and time into yrpg_bgdate when the submit toolbar item is clicked,
     * ahead of the submit action; clicks on other items change nothing.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent e) {
        super.beforeItemClick(e);
        if("bar_submit".equals(e.getItemKey()))
        //按钮是提交
        {
            Date nowDate = new Date();
            this.getModel().setValue("yrpg_bgdate", nowDate);
        }
    }
}
