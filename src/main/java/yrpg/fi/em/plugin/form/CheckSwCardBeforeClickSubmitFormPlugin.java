/*
 * Intercepts the submit toolbar click on the reimbursement form and asks the user to confirm when
 * a large business entertainment or operating expense line is not covered by a business-card
 * payee. beforeItemClick first reads the cost company's yrpg_ischeck flag from bos_org. It then
 * scans the account entries for a payee whose yrpg_isbusinesscrd flag is set. Only when no such
 * payee is found are the expense rows checked against item and cost-element codes, the cost
 * center's yrpg_isswcheck flag and a 2000 amount threshold. A match cancels the click and opens a
 * confirm box tagged with CALLBACKID, and confirmCallBack reissues the submit operation when that
 * box returns Yes.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;

import java.math.BigDecimal;
import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

//报销单提交前，根据条件判断是否提示是否使用商务卡

public class CheckSwCardBeforeClickSubmitFormPlugin extends AbstractFormPlugin implements Plugin {
    /**
     * Item key of the submit toolbar button: beforeItemClick compares against it, and
     * registerListener looks up a control by the same key.
     */
    public static final String CONFIRM_CALLBACKBTN_KEY = "bar_submit";
    /**
     * Callback id shared by the confirm box and confirmCallBack, so only that box's answer can
     * trigger the resubmit.
     */
    public static final String CALLBACKID = "swcardcontentChange";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The toolbar listener is what delivers beforeItemClick for bar_submit; the extra button
        // click listener is added only when a control with that key exists.
        this.addItemClickListeners("tbmain");
        Control bar_submit=this.getControl(CONFIRM_CALLBACKBTN_KEY);
        if(bar_submit!=null){
            ((Button) bar_submit).addClickListener(this);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String key = evt.getItemKey();
        if (StringUtils.equals(key, CONFIRM_CALLBACKBTN_KEY)) {
            // getDataEntity(true) returns the bill together with its entry collections, which both
            // loops below read.
            DynamicObject bill = this.getModel().getDataEntity(true);
            DynamicObject costcompany=bill.getDynamicObject("costcompany");
            String comnum="";
            // Without a cost company comnum is never filled from base data; ischeck keeps its
            // false default whenever the org query returns no row.
            if(costcompany!=null) comnum=costcompany.getString("number");
            Boolean ischeck=false;
            QFilter numberFilter=new QFilter("number","=",comnum);
            QFilter[] orgfilters=new QFilter[]{numberFilter};
            DynamicObject org= QueryServiceHelper.queryOne("bos_org","id,number,yrpg_ischeck",orgfilters);
            if(org!=null){
                ischeck=org.getBoolean("yrpg_ischeck");
            }
            DynamicObjectCollection accountentrys=bill.getDynamicObjectCollection("accountentry");
            Boolean isUsed=false;
            // Only rows whose payertype is er_payeer are examined, and a single such row with
            // yrpg_isbusinesscrd set marks the bill as using a business card, which skips the
            // expense check entirely.
            if(accountentrys.size()>0){
                for(DynamicObject accountentry:accountentrys){
                    String payertype=accountentry.getString("payertype");
                    if("er_payeer".equals(payertype)){
                        long payerid=0;
                        if(accountentry.getDynamicObject("payer")!=null){
                            payerid=accountentry.getDynamicObject("payer").getLong("id");
                        }
                        // A payee-type row without a payer aborts the click with an error before
                        // any confirm box can be shown.
                        if(payerid==0){
                            throw new KDBizException("收款人未填写");
                        }
                        QFilter idFilter=new QFilter("id","=",payerid);
                        QFilter[] payeerfilters=new QFilter[]{idFilter};
                        DynamicObject payeer=QueryServiceHelper.queryOne("er_payeer","id,yrpg_isbusinesscrd",payeerfilters);
                        if(payeer!=null){
                            Boolean isbusinesscrd=payeer.getBoolean("yrpg_isbusinesscrd");
                            if(isbusinesscrd){
                                isUsed=true;
                            }
                        }
                    }
                }
            }
            if(!isUsed){
                DynamicObjectCollection expenseentryentitys=bill.getDynamicObjectCollection("expenseentryentity");
                if(expenseentryentitys.size()>0){
                    for(DynamicObject expenseentryentity:expenseentryentitys){
                        DynamicObject costelem=expenseentryentity.getDynamicObject("yrpg_costelem");
                        String costelemno="";
                        if(costelem!=null) costelemno=costelem.getString("number");
                        DynamicObject entrycostcenter=expenseentryentity.getDynamicObject("std_entrycostcenter");
                        String entrycostcenterno="";
                        if(entrycostcenter!=null) entrycostcenterno=entrycostcenter.getString("number");
                        Boolean ischeckcostcenter=false;
                        // The cost center is queried by number once per expense row; its
                        // yrpg_isswcheck flag must be true together with the company flag for the
                        // row to count.
                        QFilter numFilter=new QFilter("number","=",entrycostcenterno);
                        QFilter[] costcenterfilters=new QFilter[]{numFilter};
                        DynamicObject costcenter=QueryServiceHelper.queryOne("bos_costcenter","id,number,yrpg_isswcheck",costcenterfilters);
                        if(costcenter!=null) ischeckcostcenter=costcenter.getBoolean("yrpg_isswcheck");
                        DynamicObject expenseitem=expenseentryentity.getDynamicObject("expenseitem");
                        String expenseitemno="";
                        if(expenseitem!=null) expenseitemno=expenseitem.getString("number");
                        // A row qualifies when its expense item is EXP014.005 whatever the cost
                        // element, or EXP014.019 combined with cost element FY020102.
                        if("EXP014.005".equals(expenseitemno)||("EXP014.019".equals(expenseitemno)&&"FY020102".equals(costelemno))){
                            BigDecimal expenseamount=expenseentryentity.getBigDecimal("expenseamount");
                            // The comparison is strictly greater than 2000: an amount of 2000.00
                            // passes silently, while 2000.01 with both flags true triggers the
                            // prompt.
                            if(expenseamount.compareTo(new BigDecimal(2000))>0&&ischeck&&ischeckcostcenter){
                                // Cancelling stops the pending submit; submission resumes only
                                // through confirmCallBack after the user answers.
                                evt.setCancel(true);
                                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
                                String confirmTip = "存在业务招待费或运营费的单个费用行金额超过2000元的费用明细行，且未使用商务卡，请确认是否继续提交";
                                this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
                                // One box for the bill, so one Yes submits once.
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    //二次确认弹出框回调
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Any other callback id or result leaves the bill unsubmitted, because the original click
        // has already been cancelled.
        if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(), CALLBACKID) && messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
            this.getView().invokeOperation("submit");
        }
    }
}
