/*
 * Recomputes two lodging fields on one expense row of a mobile trip-expense sub-form, then carries
 * bonus changes into the parent bill. Only rows whose expense item number is "002" and whose
 * settlement type reads "1" are handled. A change of trip city or day count sets yrpg_staystand to
 * a looked-up standard amount times caldaycount. A change of yrpg_staystand or entryamount sets
 * yrpg_staybonus to 0.4 of the standard minus the amount. Each change of yrpg_staybonus adds its
 * delta to every parent entry whose expense item number is "999". The standard lookup chains
 * traveler user id, then reimbursement level id, then area number from the city, then the standard
 * amount.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.sdk.plugin.Plugin;

/**
 * 移动端差旅报销：住宿标准与住宿补助的联动计算
 */
public class CountDownLineStayBonusMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {

    /**
     * 字段值变更时计算住宿标准、住宿补助，并将补助差额累加到父单据
     * @param e
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String propName = e.getProperty().getName();
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read; parentRowIndex and rowIndex together
        // address the changed row inside a nested entry, and every getValue/setValue below reuses
        // that pair.
        int parentIndex = valueSet[0].getParentRowIndex();
        int Index = valueSet[0].getRowIndex();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
        IDataModel model = this.getModel();

        // With no expense item, expenseitemno stays "" so the "002" test fails and no case runs.
        Object expenseitemobj = model.getValue("expenseitem", Index, parentIndex);
        String expenseitemno = "";
        //判断空对象，判断是否有取到对应的对象
        if (expenseitemobj != null) {
            DynamicObject expenseitem = (DynamicObject) expenseitemobj;
            //获取费用项目编码
            expenseitemno = expenseitem.getString("number");
        }
        //获取结算方式对象
        Object settlementtypeobj = model.getValue("settlementtype", Index, parentIndex);
        if ("002".equals(expenseitemno) && "1".equals(settlementtypeobj.toString())) {//费用项目和结算方式判断
            switch (propName) {
                //出差去向变更时重新计算住宿标准
                case "yrpg_tripcity":
                    if (newValue == null) {
                        // Clearing the city zeroes the standard without any lookup.
                        model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
                        break;
                    }
                    long userid = getCurrUser(model.getValue("trip2travelers", Index, parentIndex));
                    String areaNum = getAreaNum((DynamicObject) newValue);
                    long  reimbursesetid = getReimbursesetting(userid);
                    // Both lookups above throw KDBizException when the area or the reimbursement
                    // relation is not found, which aborts the whole change.
                    BigDecimal standardamount = getStandardamount(reimbursesetid, areaNum);
                    Object caldaycount = model.getValue("caldaycount", Index, parentIndex);
                    //将算好的住宿费写入住宿标准
                    if (standardamount.multiply((BigDecimal) caldaycount).compareTo(new BigDecimal(0)) <= 0) {
                        model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
                        break;
                    }
                    model.setValue("yrpg_staystand",standardamount.multiply((BigDecimal) caldaycount),Index, parentIndex);
                    break;
                //普通文本框此事件是失去焦点后触发，下拉框为选中下拉值后触发
                case "caldaycount":
                    Object caldaycountca = newValue;
                    // A day count of zero or less zeroes the standard before any query is made.
                    if (new BigDecimal(0).compareTo((BigDecimal) caldaycountca) >= 0) {
                        model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
                        break;
                    }
                    long useridca = getCurrUser(model.getValue("trip2travelers", Index, parentIndex));
                    Object tripcity = model.getValue("yrpg_tripcity", Index, parentIndex);
                    // Without a city there is nothing to look up, so the current standard is kept.
                    if (tripcity == null){
                        break;
                    }
                    String areaNumca = getAreaNum((DynamicObject) tripcity);
                    long  reimbursesetidca = getReimbursesetting(useridca);
                    BigDecimal standardamountca = getStandardamount(reimbursesetidca, areaNumca);
                    //将算好的住宿费写入住宿标准
                    model.setValue("yrpg_staystand", standardamountca.multiply((BigDecimal) caldaycountca), Index, parentIndex);
                    break;
                //金额变更时重新计算住宿补助
                case "entryamount":
                    //当 金额 不大于 0时，住宿补助直接给0
                    if (new BigDecimal(0).compareTo((BigDecimal) newValue) >= 0) {
                        model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
                        break;
                    }
                    //当 住宿标准 不大于 0时，不计算住宿补助
                    BigDecimal staystand = (BigDecimal) model.getValue("yrpg_staystand", Index, parentIndex);
                    // Unlike a non-positive amount, a non-positive standard leaves the existing
                    // bonus untouched rather than zeroing it.
                    if (new BigDecimal(0).compareTo(staystand) >= 0) {
                        break;
                    }
                    //当 住宿标准 减去 金额 小于等于0时，住宿补助直接给0
                    BigDecimal staybonus = staystand.subtract((BigDecimal) newValue);
                    // Example: standard 600 and amount 450 give 150, so the bonus is 60; an amount
                    // of 600 or more earns none, so an earlier bonus is cleared.
                    if (new BigDecimal(0).compareTo(staybonus) >= 0) {
                        model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
                        break;
                    }
                    //计算住宿补助字段值
                    model.setValue("yrpg_staybonus", staybonus.multiply(new BigDecimal("0.4")), Index, parentIndex);
                    break;
                //当住宿标准发生变化时的相关计算
                case "yrpg_staystand":
                    BigDecimal staystandval = (BigDecimal) newValue;
                    //当 住宿标准 不大于 0时，住宿补助直接给0
                    if (new BigDecimal(0).compareTo(staystandval) >= 0) {
                        model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
                        break;
                    }
                    //当 金额 不大于 0时，不计算住宿补助
                    BigDecimal orientryamountstay = (BigDecimal) model.getValue("entryamount", Index, parentIndex);
                    if (new BigDecimal(0).compareTo(orientryamountstay) >= 0) {
                        break;
                    }
                    //当 住宿标准 减去 金额 小于等于0时，住宿补助直接给0
                    BigDecimal staybonusval = staystandval.subtract(orientryamountstay);
                    if (new BigDecimal(0).compareTo(staybonusval) >= 0) {
                        model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
                        break;
                    }
                    //计算住宿补助字段值
                    model.setValue("yrpg_staybonus", staybonusval.multiply(new BigDecimal("0.4")), Index, parentIndex);
                    break;
                //当住宿补助变更时，将差额累加到父单据费用项目999的金额
                case "yrpg_staybonus":
                    // A null old value counts as 0, so the first bonus written adds its full
                    // amount to the parent.
                    BigDecimal oldval = new BigDecimal(0);
                    if (oldValue != null) {
                        oldval = (BigDecimal) oldValue;
                    }
                    BigDecimal newval = (BigDecimal) newValue;
                    // Only the difference is applied, so repeated edits do not add up twice;
                    // example: old 60 and new 80 add 20.
                    BigDecimal sumval = newval.subtract(oldval);

                    //将补助金额自动算到报销金额里的逻辑开始
                    IDataModel parentModel = this.getView().getParentView().getModel();
                    IFormView parentView = this.getView().getParentView();
                    DynamicObject parentBill = parentModel.getDataEntity(true);
                    DynamicObjectCollection tripentrys = parentBill.getDynamicObjectCollection("tripentry");
                    // Only the first trip entry of the parent bill is scanned for "999" rows.
                    DynamicObjectCollection entryentitys = tripentrys.get(0).getDynamicObjectCollection("entryentity");

                    for (int i = 0; i < entryentitys.size(); i++) {
                        DynamicObject entryentity = entryentitys.get(i);
                        DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                        //获取费用项目编码
                        if ("999".equals(expenseitem.getString("number"))) {
                            // The current amount is read from the parent model at row i under
                            // parent row 0, so the delta builds on what the parent already shows.
                            BigDecimal orientryamount = (BigDecimal) parentModel.getValue("orientryamount", i, 0);
                            BigDecimal finaamount = orientryamount.add(sumval);
                            // The three amount fields are set both on the entity and through the
                            // parent model, so the data object and the parent view's model both
                            // carry the new total.
                            entryentity.set("orientryamount", finaamount);
                            entryentity.set("entryamount", finaamount);
                            entryentity.set("orientryappamount", finaamount);
                            parentModel.setValue("orientryamount", finaamount, i, 0);
                            parentModel.setValue("entryamount", finaamount, i, 0);
                            parentModel.setValue("orientryappamount", finaamount, i, 0);

                            //重新联动计算
                            BigDecimal taxRate = (BigDecimal) parentModel.getValue("taxrate", i, 0);
                            AmountChangeUtil.updateTaxAmount(parentView, i, 0, taxRate.compareTo(BigDecimal.ZERO) != 0);
                            //刷新视图
                            this.getView().sendFormAction(this.getView().getParentView());
                        }
                    }
                    //将补助金额自动算到报销金额里的逻辑结束
                    break;
            }
        }
    }


    // 通过住宿人员获取当前userid
    private long getCurrUser(Object travelersObj) {
        // Uses only the first traveler of the multi-select collection and returns the id of its
        // base-data object.
        DynamicObjectCollection travelers = (DynamicObjectCollection) travelersObj;
        //获取动态对象对应的对象
        DynamicObject traveler = (DynamicObject) travelers.get(0).get("fbasedataId");

        return traveler.getLong("id");
    }

    //查询住宿标准 方法
    private BigDecimal getStandardamount(long reimbursesetid, String areaNum) {
        //定义住宿标准
        BigDecimal standardamount = new BigDecimal(0);
        //根据报销级别id、差旅标准类型002、差旅地区编码三个条件，查询住宿标准单
        QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", reimbursesetid);
        QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
        QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
        QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
        DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
        //查询到则取标准金额
        if (tripstandaccmodation != null) {
            standardamount = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
        }
        return standardamount;
    }

    //查询地区编码 方法
    private String getAreaNum(DynamicObject to) {
        //定义地区编码
        String areaNum = "";
        //根据出差城市，查询差旅地区，并获取编码
        if (to != null) {
            QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
            // Takes the number of the first er_triparea whose city entry matches the city number.
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }
        //判断地区编码是否为空，为空则提示地域未维护
        if ("".equals(areaNum)) {
            throw new KDBizException("差旅城市所属地域未维护，请维护好后重新进行报销");
        }
        return areaNum;
    }

    //查询报销级别id 方法
    private long getReimbursesetting(long userid) {
        //定义报销级别id
        long reimburselevelid = 0;
        //根据住宿人员信息，获取所在部门编码，再从用户报销标准关系表获取报销级别
        QFilter useridFilter = new QFilter("id", "=", userid);
        QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
        QFilter[] userfilters = new QFilter[]{useridFilter, deptFilter};
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
        //判断是否查询到需要的信息
        if (user != null) {
            String userno = user.getString("number");
            String dptno = user.getString("entryentity.dpt.number");
            //如果部门有所属公司，则改用公司编码
            Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
            DynamicObject company = null;
            // An empty map keeps the department number as the company number used in the relation
            // query.
            if (companyMap.size() > 0) {
                Object companyid = companyMap.get("id");
                company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                dptno = company.getString("number");
            }
            //再根据人员编码和公司编码，到报销标准关系表查询到报销标准对象
            QFilter usernumber = new QFilter("user.number", "=", userno);
            QFilter companyfi = new QFilter("company.number", "=", dptno);
            QFilter[] reimbursesettingfilters = new QFilter[]{usernumber, companyfi};
            DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id,reimburselevel.number", reimbursesettingfilters);
            //根据是否有查询到报销标准对象，进行下一步操作，如果有查询结果，则获取报销级别id，否则弹提示框：人员报销级别未维护
            if (reimbursesetting == null) {
                // A user without a relation for that company stops the calculation with this
                // message.
                throw new KDBizException("人员报销级别未维护，请维护好后重新进行报销");
            }
            reimburselevelid = reimbursesetting.getLong("reimburselevel.id");
        }
        return reimburselevelid;
    }
}
