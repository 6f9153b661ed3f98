/*
 * Fills in a travel reward, a travel allowance and an order list on a mobile trip reimbursement
 * bill when it opens in status A, has no stored record yet and yrpg_issetreward is false.
 * afterBindData reads each traveller's confirmed end date from the upstream trip request and finds
 * each traveller's reimbursement level. For every trip entry of a confirmed traveller it asks
 * getHotelPerk for the days on which hotel cost fell below the accommodation standard, and those
 * savings are kept in a map shared by user and day. The pooled savings, times a rate and averaged over the travellers, fill
 * the 999 expense rows, while daily allowances from status-C allowance bills fill the 998 rows.
 * The travel order entry is then rebuilt from hotel, train and plane orders, and the flag is set.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.sdk.plugin.Plugin;

/**
 * 携程、汇联易出差报销单打开界面设置节约奖
 */
public class AfterOpenTripReimburseBillMobFormPlugin extends AbstractMobFormPlugin implements Plugin {
    private static Log logger = LogFactory.getLog(AfterOpenTripReimburseBillMobFormPlugin.class);

    /**
     * 界面数据加载完成事件
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject bill = this.getModel().getDataEntity();
        IDataModel model = this.getModel();
        // Every day key in the maps below is built with this yyyy-MM-dd pattern, and format
        // followed by parse is also used to cut the time off a date, so all keys and day counts
        // depend on this single format.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject costelem = bill.getDynamicObject("yrpg_costelem");
        // A bill whose cost element number is one of the three listed numbers is left as loaded,
        // with no reward, allowance or order list; a bill with no cost element continues.
        if(costelem != null){
            if("FY020141".equals(costelem.getString("number")) || "FY020161".equals(costelem.getString("number"))
                    || "FY020164".equals(costelem.getString("number"))){
                return;
            }
        }
        Boolean hasbill = false;
        long id = bill.getLong("id");
        // An id of 0 skips the query and leaves hasbill false; otherwise hasbill is true only when
        // er_tripreimbursebill already holds a row with this id.
        if(id != 0){
            QFilter idFilter = new QFilter("id", "=", id);
            QFilter[] tripreimbursebillfilters = new QFilter[]{idFilter};
            DynamicObjectCollection tripreimbursebills = QueryServiceHelper.query("er_tripreimbursebill", "id", tripreimbursebillfilters);
            if (tripreimbursebills.size() >0){
                hasbill = true;
            }
        }
        Boolean issetreward = bill.getBoolean("yrpg_issetreward");
        // All work runs only under these three conditions together; setting yrpg_issetreward at
        // the end makes a later bind of the same data skip it.
        if("A".equals(bill.getString("billstatus")) && !hasbill && !issetreward){
            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
            // Without an upstream trip application the traveller dates cannot be found, so opening
            // fails with a business error instead of filling partial amounts.
            if (writeoffapplys.size()<=0){
                throw new KDBizException("上游出差申请单为空");
            }
            // Only the first write-off entry is used; its application bill number (tripno) is the
            // key for the trip request here and for every hotel, train and plane order query
            // below.
            String tripno = writeoffapplys.get(0).getString("applybillno");
            QFilter billnoFilter = new QFilter("billno", "=", tripno);
            QFilter[] tripreqfilters = new QFilter[]{billnoFilter};
            DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill",
                    "yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);
            // typeno is read from the first loaded request; the value er_tripreqbill_WB later
            // forces the averaged reward and the allowance to 0 and suppresses the
            // missing-allowance-bill errors.
            String typeno = tripreqbills[0].getDynamicObject("yrpg_type").getString("number");
            // tripconfirm maps user id to the confirmed end date; when a user appears in several
            // confirmation rows the last row read wins. Its size is the traveller count used as
            // the divisor for the average.
            Map<Long,Date> tripconfirm = new HashMap<>();
            for(DynamicObject tripreqbill:tripreqbills){
                DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                for(DynamicObject tripconfirmentry:tripconfirmentrys){
                    tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
                }
            }
            // Both maps are keyed by user id and get an entry only when the user and a
            // reimbursement setting are found; bsjb holds the reimbursement level id used to pick
            // accommodation standards.
            Map<Long,Boolean> islev7 = new HashMap<>();
            Map<Long,Long> bsjb = new HashMap<>();
            if(tripconfirm.size()>0){
                for(Map.Entry<Long, Date> entry : tripconfirm.entrySet()){
                    QFilter useridFilter = new QFilter("id", "=", entry.getKey());
                    // Restricting to rows with ispartjob false takes the user's main department,
                    // so the company derived from it is the one the reimbursement setting is
                    // stored under.
                    QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
                    QFilter[] userfilters = new QFilter[]{useridFilter,deptFilter};
                    // 查询人员
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
                    if(user != null){
                        String userno = user.getString("number");   // 人员工号
                        String dptno = user.getString("entryentity.dpt.number");
                        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                        DynamicObject company = null;
                        // When the department resolves to a company, dptno is replaced with the
                        // company number so the company.number filter below can match; otherwise
                        // the department number is used as it stands.
                        if(companyMap.size() > 0){
                            Object companyid = companyMap.get("id");
                            company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                            dptno= company.getString("number");     // 公司编码
                        }
                        QFilter usernumber = new QFilter("user.number", "=", userno);
                        QFilter companyfi = new QFilter("company.number", "=", dptno);
                        QFilter[] reimbursesettingfilters = new QFilter[]{usernumber,companyfi};
                        DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id,reimburselevel.number", reimbursesettingfilters);
                        if(reimbursesetting != null){
                            bsjb.put(entry.getKey(),reimbursesetting.getLong("reimburselevel.id"));
                            String general = reimbursesetting.getString("reimburselevel.number");//人员等级编码
                            // A user whose level number is General-05 gets true here, which later
                            // zeroes both their 999 reward row and their 998 allowance row.
                            if("General-05".equals(general)){
                                islev7.put(entry.getKey(),true);
                            }else{
                                islev7.put(entry.getKey(),false);
                            }
                        }else{
                            // With no setting the user is left out of bsjb and islev7, so later
                            // lookups for that user return null.
                            logger.info("节约奖报销级别设置关联表为空");
                        }

                    }
                }
            }
            BigDecimal zsbzsum = new BigDecimal(0);//住宿住补总额
            BigDecimal zsbzsumyhjs = new BigDecimal(0);
            // usercount equals the number of distinct confirmed travellers, not the number of trip
            // entries.
            int usercount = tripconfirm.size();
            BigDecimal zsjyrate = new BigDecimal(0.4);
            // Key is userid-yyyy-MM-dd and value is {saving below standard, standard amount};
            // getHotelPerk fills it and the hotel rows of the order list read it. The other maps
            // use other key orders (date-userid, date#userid), so keys must be built exactly as
            // each map expects.
            Map<String,Object[]> userbzbyday = new HashMap<>();//某天某人节约部分={节约部分金额，标准金额}
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            for(DynamicObject tripentry:tripentrys){
                // Created fresh for every trip entry: date-userid mapped to that day's
                // accommodation standard for the destination area, handed to getHotelPerk as the
                // default standard per day.
                Map<String,BigDecimal> edamountMap = new HashMap<>();
                // Each trip entry is attributed to its first traveller only.
                long userid = (Long)tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                DynamicObject to = tripentry.getDynamicObject("to");
                // Empty when the destination is missing or matches no trip area, in which case no
                // standard is loaded and edamountMap stays empty.
                String areaNum = getAreaNum(to);

                Date conenddate = tripconfirm.get(userid);//出差申请单指定人员结束日期
                // A traveller with no confirmation row has no confirmed days, so the entry adds no
                // savings.
                if(conenddate == null){
                    continue;
                }
                Date thisbegindate = tripentry.getDate("startdate");//报销单开始日期
                Date thisenddate = tripentry.getDate("enddate");//报销单结束日期
                int thisdays = 0;
                BigDecimal zsbz = new BigDecimal(0);//住宿标准
                // enddate is the earlier of the confirmed end and the entry end, so the per-day
                // standards and savings below never extend past the confirmed end date.
                Date enddate = new Date((conenddate.compareTo(thisenddate)<=0)?conenddate.getTime():thisenddate.getTime());
                Date startdate = new Date(thisbegindate.getTime());
                if(conenddate.compareTo(thisenddate)<=0){
                    //出差申请单结束日期小于等于单据结束日期
                    if(conenddate.compareTo(thisbegindate)>=0){
                        //出差申请单结束日期大于等于单据开始日期
                        try {
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(conenddate);
                            Date star = sdf.parse(strbegin);
                            Date endDay = sdf.parse(strend);
                            long starTime = star.getTime();
                            long endTime = endDay.getTime();
                            long num = endTime - starTime;
                            long days = num / 24 / 60 / 60 / 1000;
                            thisdays = ((int) days)+1;
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }
                }else{
                    //计算天数
                    try {
                        String strbegin = sdf.format(thisbegindate);
                        String strend = sdf.format(thisenddate);
                        Date star = sdf.parse(strbegin);
                        Date endDay = sdf.parse(strend);
                        long starTime = star.getTime();
                        long endTime = endDay.getTime();
                        long num = endTime - starTime;
                        long days = num / 24 / 60 / 60 / 1000;
                        thisdays = ((int) days)+1;
                    } catch (ParseException exc) {
                        exc.printStackTrace();
                    }
                }
                if(!StringUtils.isEmpty(areaNum)){
                    logger.info("节约奖级别："+bsjb.get(userid));
                    // Standard lookup uses the traveller's level, accommodation standard type 002
                    // and the destination area; queryOne gives a single matching row.
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb.get(userid));
                    QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                    QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                    QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter,tripstandardtypeFilter,tripareaFilter};
                    DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation","id,entryentity.standardamount", tripstandaccmodationfilters);
                    if(tripstandaccmodation != null){
                        zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                        logger.info("节约奖额度："+zsbz);
                        // Writes the same standard for each day from startdate to enddate
                        // inclusive; for a start on day D and enddate on D+2 that is three keys,
                        // D, D+1 and D+2.
                        while(enddate.compareTo(startdate)>=0){
                            String dateStr = sdf.format(startdate);
                            edamountMap.put(dateStr+"-"+userid,zsbz);
                            logger.info("节约奖额度："+dateStr+"-"+userid+"#"+zsbz);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(startdate);
                            calendar.add(Calendar.DATE, 1);
                            startdate = calendar.getTime();
                        }
                    }
                }
                // getHotelPerk walks the same range from the entry start to the capped end; it
                // records savings in userbzbyday as a side effect, which is what the average below
                // is built from.
                BigDecimal perk = getHotelPerk(tripno,thisbegindate,enddate,zsjyrate,userid,edamountMap,userbzbyday,bsjb.get(userid));
                zsbzsum = zsbzsum.add(perk);
            }
            BigDecimal bzsum = new BigDecimal(0);
            // Sums the saving part of every user-day record across all travellers, since the
            // reward is pooled and shared out evenly.
            for (String key:userbzbyday.keySet()){
                Object[] objects = userbzbyday.get(key);
                bzsum = bzsum.add(new BigDecimal(objects[0].toString()));
            }
            // Average reward per traveller, rounded half up to 2 places: savings of 100 and 50 at
            // rate 0.4 across 2 travellers give 150 × 0.4 / 2 = 30.00.
            BigDecimal zsjyavg = bzsum.multiply(zsjyrate).divide(new BigDecimal(usercount),2, BigDecimal.ROUND_HALF_UP);
            if("er_tripreqbill_WB".equals(typeno)){
                zsjyavg = new BigDecimal(0);
            }
            Map<Long,BigDecimal> clbz = new HashMap<>();
            // The same trip request is read again, this time with its trip entries, to build
            // per-day allowance rows from the planned itinerary.
            DynamicObject[] entrys = BusinessDataServiceHelper.load("er_tripreqbill",
                    "id,tripentry.travelers,tripentry.startdate,tripentry.enddate,tripentry.to,tripentry.yrpg_allowancetype,tripentry.yrpg_travellocation",
                    tripreqfilters);
            // Key is yyyy-MM-dd#userid; value is {allowance type, first-city flag, destination
            // city, travel location, city name, daily allowance}, where the last slot starts at 0
            // and is set by the allowance loop below.
            Map<String,Object[]> clbzMap = new HashMap<>();
            for(DynamicObject entry:entrys){
                DynamicObjectCollection tripents = entry.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripent:tripents){
                    DynamicObjectCollection travelers = tripent.getDynamicObjectCollection("travelers");
                    String allowancetype = tripent.getString("yrpg_allowancetype"); // 补助类型
                    String travellocation = tripent.getString("yrpg_travellocation"); // 出行地点
                    DynamicObject city = tripent.getDynamicObject("to");    // 目的城市
                    Boolean isfirstcity = false;    // 是否首次
                    // The first-city flag is true when the destination city belongs to the trip
                    // area numbered YZJ-01, which selects the first-city amount of the allowance
                    // bill.
                    QFilter citynumFilter = new QFilter("entryentity.city.number", "=", city.getString("number"));
                    QFilter numberFilter = new QFilter("number", "=", "YZJ-01");
                    QFilter[] tripareafilters = new QFilter[]{citynumFilter,numberFilter};
                    DynamicObject triparea = QueryServiceHelper.queryOne("er_triparea", "id", tripareafilters);
                    if(triparea != null){
                        isfirstcity = true;
                    }
                    Date begdate = tripent.getDate("startdate");
                    Date endate = tripent.getDate("enddate");
                    // Walks each day of the request entry inclusively and adds a key only for
                    // travellers whose confirmed end date is on or after that day; a later entry
                    // covering the same day and user overwrites the earlier one.
                    while(endate.compareTo(begdate)>=0){
                        String dateStr = sdf.format(begdate);
                        for (DynamicObject traveler:travelers){
                            long userid = (Long)traveler.getDynamicObject("fbasedataid").getPkValue();
                            Date conenddate = tripconfirm.get(userid);
                            if(conenddate != null && conenddate.compareTo(begdate)>=0){
                                clbzMap.put(dateStr+"#"+userid,new Object[]{allowancetype, isfirstcity, city,travellocation,city.getString("name"),new BigDecimal(0)});
                            }
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(begdate);
                        calendar.add(Calendar.DATE, 1);
                        begdate = calendar.getTime();
                    }
                }
            }
            //差旅补助计算
            for (String key:clbzMap.keySet()){
                // One allowance bill query runs for each person-day key, and the chosen daily
                // amount is both added to that user's total in clbz and written back into
                // objects[5] for the order list.
                Object[] objects = clbzMap.get(key);
                String allowancetype = objects[0].toString();
                Boolean isfirstcity = (Boolean)objects[1];
                DynamicObject city = (DynamicObject)objects[2];
                String[] split = key.split("#");
                String useridStr = split[1];
                Long userid = Long.parseLong(useridStr);
                // For any type other than D, the newest status-C allowance bill (auditdate
                // descending) with this type supplies the amount, using the first-city amount or
                // the regular amount.
                if(!"D".equals(allowancetype)){
                    QFilter billstaFilter = new QFilter("billstatus", "=", "C");
                    QFilter allowancetypeFilter = new QFilter("yrpg_typeentryentity.yrpg_allowancetype","=", allowancetype);
                    QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter,allowancetypeFilter};
                    DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill",
                            "yrpg_typeentryentity.yrpg_amount,yrpg_typeentryentity.yrpg_firstcityamount,auditdate",
                            travelallowancebillfilters, "auditdate desc");
                    if(travelallowancebills.size()>0){
                        DynamicObject travelallowancebill = travelallowancebills.get(0);
                        BigDecimal citybz = new BigDecimal(0);
                        if(isfirstcity){
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_firstcityamount");
                        }else {
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_amount");
                        }
                        if(clbz.containsKey(userid)){
                            BigDecimal befosum = clbz.get(userid);
                            clbz.put(userid,befosum.add(citybz));
                        }else{
                            clbz.put(userid,citybz);
                        }
                        objects[5] = citybz;
                    }else{
                        // When no allowance bill matches, opening fails unless the request type is
                        // er_tripreqbill_WB, in which case the day keeps 0 and adds nothing to the
                        // user's total.
                        if(!"er_tripreqbill_WB".equals(typeno)){
                            throw new KDBizException("请先维护差旅补助维护单");
                        }
                    }
                }else{
                    String travellocation = objects[3].toString();
                    // For type D, an empty travel location gives 0 for the day; otherwise the
                    // amount comes from the newest status-C bill whose city row matches both the
                    // destination city and the travel location.
                    if(StringUtils.isEmpty(travellocation)){
                        //为空固定补助为0
                        BigDecimal citybz = new BigDecimal(0);
                        if(clbz.containsKey(userid)){
                            BigDecimal befosum = clbz.get(userid);
                            clbz.put(userid,befosum.add(citybz));
                        }else{
                            clbz.put(userid,citybz);
                        }
                        objects[5] = citybz;
                    }
                    else{
                        QFilter billstaFilter = new QFilter("billstatus", "=", "C");
                        QFilter cityFilter = new QFilter("yrpg_cityentryentity.yrpg_city.number", "=", city.getString("number"));
                        QFilter travellocationFilter = new QFilter("yrpg_cityentryentity.yrpg_travellocation", "=", travellocation);
                        QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter,cityFilter,travellocationFilter};
                        DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill",
                                "yrpg_cityentryentity.yrpg_cityamount,auditdate",
                                travelallowancebillfilters, "auditdate desc");
                        if(travelallowancebills.size()>0){
                            DynamicObject travelallowancebill = travelallowancebills.get(0);
                            BigDecimal citybz = travelallowancebill.getBigDecimal("yrpg_cityentryentity.yrpg_cityamount");
                            if(clbz.containsKey(userid)){
                                BigDecimal befosum = clbz.get(userid);
                                clbz.put(userid,befosum.add(citybz));
                            }else{
                                clbz.put(userid,citybz);
                            }
                            objects[5] = citybz;
                        }else{
                            if(!"er_tripreqbill_WB".equals(typeno)){
                                throw new KDBizException("请先维护差旅补助维护单");
                            }
                        }

                    }

                }
            }
            // Trip entry i is matched with its first traveller; in its expense rows, item 999 gets
            // the averaged reward and item 998 gets that traveller's summed allowance. Each confirmed
            // traveller is filled once, on their first entry; entries of unconfirmed travellers and
            // later entries of the same traveller are left as they are.
            Set<Long> unfilledusers = new HashSet<>(tripconfirm.keySet());
            for(int i=0;i<tripentrys.size();i++){
                DynamicObject tripentry = tripentrys.get(i);
                long userid = (Long)tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                if(!unfilledusers.remove(userid)){
                    continue;
                }
                DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for(int j=0;j<entryentitys.size();j++){
                    DynamicObject entryentity = entryentitys.get(j);
                    DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                    if("999".equals(expenseitem.getString("number"))){
                        Boolean lev7 = islev7.get(userid);
                        if(Boolean.TRUE.equals(lev7)){
                            // Each value is written to the entity and through the model at row j
                            // of parent row i, so the mobile view shows it and the model's own row
                            // value agrees with the entity.
                            entryentity.set("orientryamount",new BigDecimal(0));
                            entryentity.set("entryamount",new BigDecimal(0));
                            model.setValue("orientryamount",new BigDecimal(0),j,i);
                            model.setValue("entryamount",new BigDecimal(0),j,i);
                            model.setValue("orientryappamount",new BigDecimal(0),j,i);
                        }else{
                            entryentity.set("orientryamount",zsjyavg);
                            entryentity.set("entryamount",zsjyavg);
                            model.setValue("orientryamount",zsjyavg,j,i);
                            model.setValue("entryamount",zsjyavg,j,i);
                            model.setValue("orientryappamount",zsjyavg,j,i);
                        }
                        // Tax is recomputed from the row's tax rate (tax applies when the rate is
                        // non-zero), then the trip entry and header totals are rolled up; this
                        // must follow the setValue calls or the totals keep the old amounts.
                        BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", j, i);
                        AmountChangeUtil.updateTaxAmount(this.getView(), j, i, taxRate.compareTo(BigDecimal.ZERO) != 0);
                        AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), i);
                    }
                    if("998".equals(expenseitem.getString("number"))){
                        BigDecimal thisclbz = clbz.get(userid);
                        // The allowance total is replaced by 0 for request type er_tripreqbill_WB
                        // and for users flagged in islev7, in that order.
                        if("er_tripreqbill_WB".equals(typeno)){
                            thisclbz = new BigDecimal(0);
                        }
                        Boolean lev7 = islev7.get(userid);
                        if(Boolean.TRUE.equals(lev7)){
                            thisclbz = new BigDecimal(0);
                        }
                        entryentity.set("orientryamount",thisclbz);
                        entryentity.set("entryamount",thisclbz);
                        model.setValue("orientryamount",thisclbz,j,i);
                        model.setValue("entryamount",thisclbz,j,i);
                        model.setValue("orientryappamount",thisclbz,j,i);
                        BigDecimal taxRate = (BigDecimal) this.getModel().getValue("taxrate", j, i);
                        AmountChangeUtil.updateTaxAmount(this.getView(), j, i, taxRate.compareTo(BigDecimal.ZERO) != 0);
                        AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), i);
                    }

                }
            }
            DynamicObjectCollection travelorderentrys = bill.getDynamicObjectCollection("yrpg_travelorderentry");
            int seq = 1;
            // The order entry is cleared and rebuilt on every run, and seq counts from 1 across
            // all travellers and all three order kinds.
            if(travelorderentrys.size()>0){
                travelorderentrys.clear();
            }
            for(Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                //国内酒店
                QFilter oabillnumFilter = new QFilter("oabillnum", "=", tripno);
                QFilter userFilter = new QFilter("sourcetravelerid", "=", entry.getKey());
                QFilter ordertypeFilter = new QFilter("ordertype", "=", "O");
                QFilter orderstatusFilter = new QFilter("orderstatus", "=", "7");
                QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter,userFilter,ordertypeFilter,orderstatusFilter};
                DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "ordernum,server,operationtype,travelername,cityname,checkindate,checkoutdate,totalamount,parentordernum,ordertype,orderstatus,yrpg_actcheckindate,yrpg_actcheckoutdate,yrpg_totalamount",
                hotelbillfilters, "checkindate desc");
                if(hotelbills.size()>0){
                    for(DynamicObject hotelbill:hotelbills){
                        String ordernum = hotelbill.getString("ordernum");
                        String server = hotelbill.getString("server");
                        Date checkindate = hotelbill.getDate("checkindate");
                        Date checkoutdate = hotelbill.getDate("checkoutdate");
                        BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
                        Date actcheckindate = hotelbill.getDate("yrpg_actcheckindate");
                        Date actcheckoutdate = hotelbill.getDate("yrpg_actcheckoutdate");
                        BigDecimal acttotalamount = hotelbill.getBigDecimal("yrpg_totalamount");
                        // When both actual dates exist they replace the booked dates, and the
                        // actual total replaces the booked total only when either actual day
                        // differs from the booked day.
                        if(actcheckindate != null && actcheckoutdate != null){
                            if(!sdf.format(checkindate).equals(sdf.format(actcheckindate)) || !sdf.format(checkoutdate).equals(sdf.format(actcheckoutdate))){
                                totalamount = acttotalamount;
                            }
                            checkindate = actcheckindate;
                            checkoutdate = actcheckoutdate;
                        }else{
                            // A XIECHENG order with no actual dates is skipped when another order
                            // numbered with the -T1 suffix exists, so that order is left out of
                            // the list.
                            if("XIECHENG".equals(server)){
                                QFilter ordernumFilter = new QFilter("ordernum", "=", ordernum+"-T1");
                                QFilter[] rehotelbillfilters = new QFilter[]{ordernumFilter};
                                DynamicObject rehotelbill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,id", rehotelbillfilters);
                                if(rehotelbill != null){
                                    continue;
                                }
                            }
                        }

                        // The show dates keep the original values for display, while the working
                        // dates are cut to midnight so the day difference counts whole nights:
                        // check-in on day D afternoon and checkout on D+2 morning give 2.
                        Date showcheckindate = checkindate;
                        Date showcheckoutdate = checkoutdate;
                        try {
                            checkindate = sdf.parse(sdf.format(checkindate));
                            checkoutdate = sdf.parse(sdf.format(checkoutdate));
                        } catch (ParseException ex) {
                            throw new RuntimeException(ex);
                        }
                        long difference = checkoutdate.getTime() - checkindate.getTime();
                        long daysDifference = difference / (1000 * 60 * 60 * 24);
                        BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
                        Object[] clbzobjects = clbzMap.get(sdf.format(checkindate)+"#"+entry.getKey());
                        Object[] userbzbydayobjects = userbzbyday.get(entry.getKey()+"-"+sdf.format(checkindate));
                        // A hotel row is added only when the check-in day has both an allowance
                        // record and a saving record for this traveller; otherwise the order does
                        // not appear in the list.
                        if(clbzobjects != null && userbzbydayobjects != null){
                            String cityname = clbzobjects[4].toString();
                            BigDecimal citybz = new BigDecimal(clbzobjects[5].toString());
                            BigDecimal staysubsidy = new BigDecimal(0);
                            BigDecimal zsbz = new BigDecimal(userbzbydayobjects[1].toString());
                            // Adds the saving part of every night from check-in up to, but not
                            // including, the checkout day; nights without a saving record add
                            // nothing.
                            while (checkoutdate.compareTo(checkindate)>0){
                                Object[] userbzbyobjects = userbzbyday.get(entry.getKey()+"-"+sdf.format(checkindate));
                                if(userbzbyobjects != null){
                                    staysubsidy = staysubsidy.add(new BigDecimal(userbzbyobjects[0].toString()));
                                }
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(checkindate);
                                calendar.add(Calendar.DATE, 1);
                                checkindate = calendar.getTime();
                            }
                            DynamicObject travelorderentry = travelorderentrys.addNew();
                            travelorderentry.set("seq",seq);
                            travelorderentry.set("yrpg_biztype","国内酒店");
                            travelorderentry.set("yrpg_useperson",hotelbill.getString("travelername"));
                            travelorderentry.set("yrpg_startplace","");
                            travelorderentry.set("yrpg_endplace",cityname);
                            travelorderentry.set("yrpg_starttime",sdf.format(showcheckindate));
                            travelorderentry.set("yrpg_endtime",sdf.format(showcheckoutdate));
                            travelorderentry.set("yrpg_ticketprice",totalamount);
                            travelorderentry.set("yrpg_parentorder",hotelbill.getString("parentordernum"));
                            travelorderentry.set("yrpg_ordertype",getOrderTypeByValue(hotelbill.getString("ordertype")));
                            travelorderentry.set("yrpg_orderstatus","已离店");
                            travelorderentry.set("yrpg_travelstandard",citybz);
                            travelorderentry.set("yrpg_traveldays",days);
                            // The travel subsidy applies the check-in day's allowance to every
                            // night: an allowance of 80 over 2 nights gives 160.
                            travelorderentry.set("yrpg_travelsubsidy",citybz.multiply(days));
                            travelorderentry.set("yrpg_staystandard",zsbz);
                            travelorderentry.set("yrpg_staydays",days);
                            travelorderentry.set("yrpg_staysubsidy",staysubsidy);
                            seq++;
                        }
                    }
                }
                //国内火车
                QFilter trainuserFilter = new QFilter("passeger", "=", entry.getKey());
                // Train orders are filtered by passenger and order status 1, and each one becomes
                // a row without standard or subsidy fields.
                QFilter trainorderstatusFilter = new QFilter("orderstatus", "=", "1");
                QFilter[] trainbillfilters = new QFilter[]{oabillnumFilter,trainuserFilter,trainorderstatusFilter};
                DynamicObjectCollection trainbills = QueryServiceHelper.query("er_trainbill", "operationtype,passegername,departcity,arrivecity,departtime,arrivetime,totalamount,parentordernum,ordertype,orderstatus",
                trainbillfilters, "departtime desc");
                if(trainbills.size()>0){
                    for(DynamicObject trainbill:trainbills){
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("seq",seq);
                        travelorderentry.set("yrpg_biztype","国内火车");
                        travelorderentry.set("yrpg_useperson",trainbill.getString("passegername"));
                        travelorderentry.set("yrpg_startplace",trainbill.getString("departcity"));
                        travelorderentry.set("yrpg_endplace",trainbill.getString("arrivecity"));
                        travelorderentry.set("yrpg_starttime",sdf.format(trainbill.getDate(("departtime"))));
                        travelorderentry.set("yrpg_endtime",sdf.format(trainbill.getDate(("arrivetime"))));
                        travelorderentry.set("yrpg_ticketprice",trainbill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder",trainbill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype",getOrderTypeByValue(trainbill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus","已出票");
                        seq++;
                    }
                }
                //国内飞机
                QFilter planeorderstatusFilter = new QFilter("orderstatus", "=", "40000");
                // Plane orders need both order status 40000 and ticket status USED, and like train
                // rows they carry no standard or subsidy fields.
                QFilter planeticketstatusFilter = new QFilter("ticketstatus", "=", "USED");
                QFilter[] planebillfilters = new QFilter[]{oabillnumFilter,userFilter,planeorderstatusFilter,planeticketstatusFilter};
                DynamicObjectCollection planebills = QueryServiceHelper.query("er_planebill", "sourcetravelerid,operationtype,travelername,fromcityname,tocityname,takeofftime,landingtime,totalamount,parentordernum,ordertype,orderstatus",
                planebillfilters, "takeofftime desc");
                if(planebills.size()>0){
                    for(DynamicObject planebill:planebills){
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("seq",seq);
                        travelorderentry.set("yrpg_biztype","国内机票");
                        travelorderentry.set("yrpg_useperson",planebill.getString("travelername"));
                        travelorderentry.set("yrpg_startplace",planebill.getString("fromcityname"));
                        travelorderentry.set("yrpg_endplace",planebill.getString("tocityname"));
                        travelorderentry.set("yrpg_starttime",sdf.format(planebill.getDate(("takeofftime"))));
                        travelorderentry.set("yrpg_endtime",sdf.format(planebill.getDate(("landingtime"))));
                        travelorderentry.set("yrpg_ticketprice",planebill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder",planebill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype",getOrderTypeByValue(planebill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus","已出票(已使用)");
                        seq++;
                    }
                }
            }
            // The collection was changed directly on the entity, so the grid is refreshed for the
            // mobile view to show the rebuilt rows.
            this.getView().updateView("yrpg_travelorderentry");
            DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
            // Runs after the amount updates above: trip entries whose trip amount is still zero
            // have all their expense rows removed.
            for(DynamicObject entry:tripentry){
                BigDecimal tripamount = entry.getBigDecimal("tripamount");
                if(BigDecimal.ZERO.compareTo(tripamount) == 0){
                    DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                    entryentity.clear();
                }
            }
            bill.set("yrpg_issetreward",true);
        }


    }

    /**
     * 订单类型数值填充显示
     */
    private String getOrderTypeByValue(String value){
        // Maps the order type codes O, G, T and C to display labels; any other code gets the same
        // label as O.
        switch(value){
            case "O":
            {return "原始单";}
            case "G":
            {return "改签单";}
            case "T":
            {return "退票单";}
            case "C":
            {return "调整单";}
            default :
            {return "原始单";}
        }
    }
    /**
     * 返回城市对应的区域编码
     */
    private String getAreaNum(DynamicObject to)
    {
        // Returns the number of the first er_triparea whose city rows contain the given city, or
        // an empty string when the city is null or no area matches.
        String areaNum = "";
        if (to != null)
        {
            QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{ filter }, "");
            if (dataSet.hasNext())
            {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    }

    /**
     * Same lookup as getAreaNum but keyed by a city number; an empty number returns an empty
     * string without querying.
     */
    private String getAreaNumByCitynum(String cityNum)
    {
        String areaNum = "";
        if(!StringUtils.isEmpty(cityNum)){
            QFilter filter = new QFilter("entryentity.city.number", "=", cityNum);
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{ filter }, "");
            if (dataSet.hasNext())
            {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    }

    /**
     * 返回指定日期区间内人员的住宿节约金额，并按天记录节约部分及标准金额
     */
    private BigDecimal getHotelPerk(String tripno,Date startdate,Date enddate,BigDecimal zsjyrate,long userid,Map<String,BigDecimal> edamountMap,Map<String,Object[]> userbzbyday,Long bsjb){
        // amount totals the savings over the range; each day whose cost is below its standard also
        // records {saving, standard} in userbzbyday under userid-yyyy-MM-dd.
        BigDecimal amount = BigDecimal.ZERO;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        while(enddate.compareTo(startdate)>=0){
            String dateStr = sdf.format(startdate);
            // The default standard for the day comes from the caller's edamountMap and is 0 when
            // the caller had none, so such a day can only record a saving if a standard is found
            // from the hotel's own city.
            BigDecimal ed = edamountMap.get(dateStr+"-"+userid);
            if(ed == null){
                ed = new BigDecimal(0);
            }
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(startdate);
            dayEnd.set(Calendar.HOUR_OF_DAY,23);
            dayEnd.set(Calendar.MINUTE,59);
            dayEnd.set(Calendar.SECOND,59);
            // dayEndTime is the probe instant for the day: an order counts as covering the day
            // when check-in is at or before it and checkout is after it.
            Date dayEndTime = dayEnd.getTime();
            BigDecimal amountdetail = BigDecimal.ZERO; //合规金额
            QFilter oabillnumFilter = new QFilter("oabillnum", "=", tripno);
            QFilter userFilter = new QFilter("sourcetravelerid", "=", userid);
            QFilter checkindateFilter = new QFilter("checkindate", "<=", dayEndTime);
            QFilter checkoutdateFilter = new QFilter("checkoutdate", ">", dayEndTime);
            QFilter orderstatusFilter = new QFilter("orderstatus", "=", "7");
            QFilter ordertypeFilter = new QFilter("ordertype", "=", "O");
            QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter,checkindateFilter,checkoutdateFilter,userFilter,orderstatusFilter,ordertypeFilter};
            // One query runs per day; the filter uses the booked dates, and coverage is checked
            // again after any actual dates are applied.
            DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "ordernum,server,cityname,hotelname,id,totalamount,roomcount,checkindate,checkoutdate,orderstatus," +
                    "yrpg_cityid,yrpg_actcheckindate,yrpg_actcheckoutdate,yrpg_totalamount", hotelbillfilters);
            BigDecimal selfhotel = BigDecimal.ZERO;//自有酒店住宿费用
            for(DynamicObject hotelbill:hotelbills){
                String ordernum = hotelbill.getString("ordernum");
                String server = hotelbill.getString("server");
                Date checkindate = hotelbill.getDate("checkindate");
                Date checkoutdate = hotelbill.getDate("checkoutdate");
                BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
                Date actcheckindate = hotelbill.getDate("yrpg_actcheckindate");
                Date actcheckoutdate = hotelbill.getDate("yrpg_actcheckoutdate");
                BigDecimal acttotalamount = hotelbill.getBigDecimal("yrpg_totalamount");
                String cityidStr = hotelbill.getString("yrpg_cityid");


                // The same actual-date and -T1 rules as the order list apply here, so an order is
                // priced and dated the same way in both places.
                if(actcheckindate != null && actcheckoutdate != null){
                    if(!sdf.format(checkindate).equals(sdf.format(actcheckindate)) || !sdf.format(checkoutdate).equals(sdf.format(actcheckoutdate))){
                        totalamount = acttotalamount;
                    }
                    checkindate = actcheckindate;
                    checkoutdate = actcheckoutdate;
                }else{
                    if("XIECHENG".equals(server)){
                        QFilter ordernumFilter = new QFilter("ordernum", "=", ordernum+"-T1");
                        QFilter[] rehotelbillfilters = new QFilter[]{ordernumFilter};
                        DynamicObject rehotelbill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,id", rehotelbillfilters);
                        if(rehotelbill != null){
                            continue;
                        }
                    }
                }
                // Re-checks that the possibly replaced actual dates still cover the probe instant,
                // because the query matched only on the booked dates.
                if(checkindate.compareTo(dayEndTime)<=0 && checkoutdate.compareTo(dayEndTime)>0){
                    String cityname = hotelbill.getString("cityname");
                    String hotelname = hotelbill.getString("hotelname");
                    QFilter cityFilter = null;
                    // The city id is read according to the provider: XIECHENG expects a numeric
                    // er_city cityid, and a non-numeric value leaves no filter; HUILIANYI matches
                    // yrpg_hlycode. Any other provider keeps the order's city name and the default
                    // standard.
                    if("XIECHENG".equals(server)){
                        try{
                            int cityid = Integer.valueOf(cityidStr);
                            cityFilter = new QFilter("cityid", "=", cityid);
                        }catch (Exception e){
                            cityFilter = null;
                        }
                    }else if("HUILIANYI".equals(server)){
                        cityFilter = new QFilter("yrpg_hlycode", "=", cityidStr);
                    }
                    if(cityFilter != null){
                        DynamicObjectCollection ercitys = QueryServiceHelper.query("er_city", "admindivisionid.number,admindivisionid.name", new QFilter[]{cityFilter});
                        // When the city resolves, the order's city name is replaced by the
                        // administrative division name, and the day's standard is replaced by the
                        // standard for that division's area and the traveller's level.
                        if(ercitys.size()>0){
                            cityname = ercitys.get(0).getString("admindivisionid.name");
                            String areaNum = getAreaNumByCitynum(ercitys.get(0).getString("admindivisionid.number"));
                            if(!StringUtils.isEmpty(areaNum)){
                                QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb);
                                QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                                QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                                QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter,tripstandardtypeFilter,tripareaFilter};
                                DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation","id,entryentity.standardamount", tripstandaccmodationfilters);
                                if(tripstandaccmodation != null){
                                    ed = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                                }
                            }
                        }
                    }
                    // Looks for a self-operated hotel by exact hotel name and a like match on city
                    // name.
                    QFilter hotelnameFilter = new QFilter("yrpg_hotelname", "=", hotelname);
                    QFilter citynameFilter = new QFilter("yrpg_cityname", "like", cityname);
                    DynamicObjectCollection selfhotels = QueryServiceHelper.query("yrpg_selfhotel", "id", new QFilter[]{hotelnameFilter,citynameFilter});
                    // A room count of 0 is treated as 1. The total is split per room and then,
                    // when more than one night, per night: 600 for 2 rooms over 3 nights gives
                    // 300, then 100.00.
                    BigDecimal roomcount = new BigDecimal(1);
                    if(hotelbill.getBigDecimal("roomcount").compareTo(new BigDecimal(0)) !=0 ){
                        roomcount = hotelbill.getBigDecimal("roomcount");
                    }
                    totalamount = totalamount.divide(roomcount,2,RoundingMode.HALF_UP);
                    try {
                        checkindate = sdf.parse(sdf.format(checkindate));
                        checkoutdate = sdf.parse(sdf.format(checkoutdate));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    long difference = checkoutdate.getTime() - checkindate.getTime();
                    long daysDifference = difference / (1000 * 60 * 60 * 24);
                    BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0,RoundingMode.HALF_UP);
                    if(days.compareTo(BigDecimal.ONE)>0){
                        totalamount = totalamount.divide(days,2,RoundingMode.HALF_UP);
                    }
                    // amountdetail adds the per-room, per-night cost of every order covering this
                    // day.
                    amountdetail = amountdetail.add(totalamount);
                    // A self-hotel match gives selfhotel a positive value when the amounts are
                    // positive, which keeps the day out of the savings.
                    if(selfhotels.size()>0){
                        selfhotel = amountdetail.add(totalamount);
                    }
                }
            }

            // A saving is recorded only with no self-hotel cost and a cost above zero but below
            // the standard: with a standard of 300 and a cost of 220 the day stores {80, 300} and
            // adds 80. Days with no order, or at or above the standard, store nothing.
            if(selfhotel.compareTo(BigDecimal.ZERO)<=0 && amountdetail.compareTo(ed)<0 && amountdetail.compareTo(BigDecimal.ZERO)>0){
                userbzbyday.put(userid+"-"+dateStr,new Object[]{ed.subtract(amountdetail),ed});
                amount = amount.add(ed.subtract(amountdetail));
                logger.info("节约奖1："+sdf.format(startdate)+"-"+ed+"-"+amountdetail);
            }
            // Moves to the next day, so the range is walked day by day with enddate included.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startdate);
            calendar.add(Calendar.DATE, 1);
            startdate = calendar.getTime();
        }
        return amount;

    }

    /**
     * Passes the changed receive amount and row index straight on to AmountChangeUtil.
     */
    protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        AmountChangeUtil.orireceiveamountChange(propValue, rowIndex, model);
    }
}
