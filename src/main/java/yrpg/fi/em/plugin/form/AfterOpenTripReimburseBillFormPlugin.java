/*
 * When a trip reimbursement bill form binds its data, recomputes two expense amounts and rebuilds
 * a travel order list, but only for a bill in status A that has no stored row yet. It follows the
 * bill's first writeoffapply row to the upstream er_tripreqbill. From there it gathers each
 * traveler's allowance end date, reimbursement level and company. It then sums the daily lodging
 * savings from hotel orders (getHotelPerk) and the daily allowances from the latest approved
 * yrpg_travelallowancebill. The results go into the expense rows numbered 999 and 998. Last,
 * yrpg_travelorderentry is refilled from hotel, train and plane orders.
 */
package yrpg.fi.em.plugin.form;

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
import kd.bos.form.plugin.AbstractFormPlugin;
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
 * Form plugin whose whole effect happens in afterBindData; the private helpers are called only
 * from there and keep no state between calls, so every computation starts over each time the form
 * binds its data.
 */
public class AfterOpenTripReimburseBillFormPlugin extends AbstractFormPlugin implements Plugin {
    private static Log logger = LogFactory.getLog(AfterOpenTripReimburseBillFormPlugin.class);
    /**
     * Runs after the model is filled, so the bill entity and its entries can be read and changed
     * here, and values written through the model show on the opened form. The method works in four
     * steps: it collects per-user data, computes savings and allowances, writes the amounts into
     * expense rows, and rebuilds the order rows. Each step reads maps filled by the one before it.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject bill = this.getModel().getDataEntity();
        IDataModel model = this.getModel();
        // Used both to build the day keys of every map below and to cut a Date down to local
        // midnight through a format and parse round trip; a local instance keeps it out of shared
        // state.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        DynamicObject costelem = bill.getDynamicObject("yrpg_costelem");
        if(costelem!=null){
            // Bills whose cost element number is one of these three are left exactly as loaded;
            // nothing below runs for them.
            if("FY020141".equals(costelem.getString("number"))||"FY020161".equals(costelem.getString("number"))||"FY020164".equals(costelem.getString("number"))){
                return;
            }
        }
        // hasbill becomes true only when er_tripreimbursebill already has a row with this bill's
        // id, so a reopened saved bill keeps its stored amounts and order rows.
        Boolean hasbill = false;
        long id = bill.getLong("id");
        // An id of 0 means the bill has no primary key yet, so the lookup is skipped and hasbill
        // stays false.
        if(id!=0){
            QFilter idFilter = new QFilter("id", "=", id);
            QFilter[] tripreimbursebillfilters={idFilter};
            DynamicObjectCollection tripreimbursebills = QueryServiceHelper.query("er_tripreimbursebill", "id", tripreimbursebillfilters);
            if(tripreimbursebills.size()>0){
                hasbill = true;
            }
        }
        // Recalculation needs both conditions: the status string equals A and no stored row was
        // found above.
        if ("A".equals(bill.getString("billstatus"))&&!hasbill){
            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
            // With no write-off application row there is no trip request number to follow, so
            // opening stops with a business error.
            if(writeoffapplys.size()<=0){
                throw new KDBizException("上游出差申请单为空");
            }
            // Only the first write-off row is read; its applybillno is the trip request bill
            // number used by every query below, including the order lookups.
            String tripno = writeoffapplys.get(0).getString("applybillno");
            QFilter billnoFilter = new QFilter("billno", "=", tripno);
            QFilter[] tripreqfilters={billnoFilter};
            // Loads only the type and the confirmation entry fields; typeno comes from the first
            // loaded bill and later switches off savings and allowances for type
            // er_tripreqbill_WB.
            DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);
            String typeno = tripreqbills[0].getDynamicObject("yrpg_type").getString("number");
            //key为用户id，value为补助及交通费结束时间
            Map<Long,Date> tripconfirm = new HashMap<Long,Date>();
            // When a user appears in more than one confirmation row, the row read last wins, so
            // each user keeps a single end date.
            for(DynamicObject tripreqbill:tripreqbills){
                DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                for(DynamicObject tripconfirmentry:tripconfirmentrys){
                    tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"),tripconfirmentry.getDate("yrpg_enddate"));
                }
            }
            // Both maps are keyed by user id. islev7 holds whether the user's reimbursement level
            // number is General-05, and bsjb holds the level id used to filter accommodation
            // standards.
            Map<Long,Boolean> islev7 = new HashMap<Long,Boolean>();
            Map<Long,Long> bsjb = new HashMap<Long,Long>();
            if(tripconfirm.size()>0){
                for(Map.Entry<Long,Date> entry:tripconfirm.entrySet()){
                    QFilter useridFilter = new QFilter("id", "=", entry.getKey());
                    // Only a department row whose ispartjob flag is false is matched, so a user
                    // listed only under part-time departments yields null and is left out of both
                    // maps.
                    QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
                    QFilter[] userfilters={useridFilter,deptFilter};
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
                    if(user!=null){
                        String userno = user.getString("number");
                        String dptno = user.getString("entryentity.dpt.number");
                        // When the department resolves to a company, the company number replaces
                        // dptno; otherwise the department number itself is used as the company
                        // number filter on the next query.
                        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                        DynamicObject company = null;
                        if (companyMap.size() > 0) {
                            Object companyid = companyMap.get("id");
                            company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                            dptno = company.getString("number");
                        }
                        QFilter usernumber = new QFilter("user.number","=",userno);
                        QFilter companyfi = new QFilter("company.number","=",dptno);

                        QFilter[] reimbursesettingfilters = {usernumber,companyfi};
                        // The setting is matched on both user number and company number; a user
                        // found above without such a setting stops the open with an error.
                        DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id,reimburselevel.number", reimbursesettingfilters);
                        if(reimbursesetting!=null){
                            bsjb.put(entry.getKey(),reimbursesetting.getLong("reimburselevel.id"));
                            String general = reimbursesetting.getString("reimburselevel.number");
                            // A level number of General-05 marks the user so that the 999 and 998
                            // expense rows are later set to zero for them.
                            if("General-05".equals(general)){
                                islev7.put(entry.getKey(),true);
                            }else{
                                islev7.put(entry.getKey(),false);
                            }
                        }else{
                            throw new KDBizException("人员报销级别未维护，请维护好后重新进行报销");
                        }
                    }
                }
            }
            //住宿节约金额合计
            BigDecimal zsbzsum = new BigDecimal(0);
            //住宿节约
            BigDecimal zsjysum = new BigDecimal(0);
            //出行人数
            int usercount = tripconfirm.size();
            //住宿节约下浮比例
            BigDecimal zsjyrate = new BigDecimal(0.4);
            //key为用户id-日期，value为节约金额、住宿标准
            Map<String,Object[]> userbzbyday = new HashMap<String,Object[]>();
            // Each trip entry is handled on its own: its own standard map goes to getHotelPerk,
            // while userbzbyday collects results across all entries.
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripentry : tripentrys) {
                Map<String,BigDecimal> edamountMap = new HashMap<String,BigDecimal>();

                // Only the first traveler of the entry is used; the entry's days and savings
                // belong to that user alone.
                long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                DynamicObject to = tripentry.getDynamicObject("to");
                // Returns an empty string when the destination is null or matches no trip area; no
                // standard is loaded then, and getHotelPerk starts every day at zero.
                String areaNum = getAreaNum(to);

                Date conenddate = tripconfirm.get(userid);
                Date thisbegindate = tripentry.getDate("startdate");
                Date thisenddate = tripentry.getDate("enddate");
                int thisdays = 0;
                BigDecimal zsbz = new BigDecimal(0);
                Date enddate,startdate;

                //截取日期 当补助及交通费结束时间小于出差结束时间时，取补助及交通费结束时间，反之取出差结束时间
                enddate = new Date(conenddate.compareTo(thisenddate)<=0?conenddate.getTime():thisenddate.getTime());
                // A copy, because the loop below moves startdate forward one day at a time while
                // thisbegindate must stay at the trip start for getHotelPerk.
                startdate = new Date(thisbegindate.getTime());
                //截取天数
                if(conenddate.compareTo(thisenddate)<=0){
                    if(conenddate.compareTo(thisbegindate)>=0){
                        try {
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(conenddate);
                            //两个时间之间的天数
                            java.util.Date star = sdf.parse(strbegin);
                            Date endDay = sdf.parse(strend);
                            long starTime = star.getTime();
                            long endTime = endDay.getTime();
                            long num = endTime - starTime;
                            long days = num / 24 / 60 / 60 / 1000;
                            thisdays = (int)days+1;
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }
                }else{
                    try {
                        String strbegin = sdf.format(thisbegindate);
                        String strend = sdf.format(thisenddate);
                        //两个时间之间的天数
                        java.util.Date star = sdf.parse(strbegin);
                        Date endDay = sdf.parse(strend);
                        long starTime = star.getTime();
                        long endTime = endDay.getTime();
                        long num = endTime - starTime;
                        long days = num / 24 / 60 / 60 / 1000;
                        thisdays = (int)days+1;
                    } catch (ParseException exc) {
                        exc.printStackTrace();
                    }
                }
                if(!StringUtils.isEmpty(areaNum)){
                    logger.info("节约奖级别："+bsjb.get(userid));
                    // Standard lookup filters on the user's level id from bsjb, standard type 002
                    // and the destination's area number; the first matching row supplies the
                    // amount.
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb.get(userid));
                    QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                    QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                    QFilter[] tripstandaccmodationfilters={reimburselevelFilter,tripstandardtypeFilter,tripareaFilter};
                    DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                    if(tripstandaccmodation!=null){
                        zsbz= tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                        logger.info("节约奖额度："+zsbz);
                        //存入节约奖额度
                        while(enddate.compareTo(startdate)>=0){
                            String dateStr = sdf.format(startdate);
                            edamountMap.put(dateStr+"-"+userid,zsbz);
                            logger.info("节约奖额度："+dateStr+"-"+userid+"#"+zsbz);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(startdate);
                            calendar.add(Calendar.DAY_OF_MONTH,1);
                            startdate=calendar.getTime();
                        }
                    }
                }
                // Walks the same days, compares each night's hotel cost with the standard and
                // fills userbzbyday; the returned total is also added up here.
                BigDecimal perk = getHotelPerk(tripno, thisbegindate, enddate, zsjyrate, userid, edamountMap, userbzbyday, bsjb.get(userid));
                zsbzsum = zsbzsum.add(perk);
            }
            BigDecimal bzsum = new BigDecimal(0);
            // Each userbzbyday value is {saving, standard}, so index 0 sums the savings over every
            // user and day.
            for(String key:userbzbyday.keySet()){
                Object[] objects = userbzbyday.get(key);
                bzsum = bzsum.add(new BigDecimal(objects[0].toString()));
            }
            // Rounded to 2 decimals, half up, and applied equally to every user's 999 row whatever
            // that user saved.
            BigDecimal zsjyavg = ((bzsum.multiply(zsjyrate)).divide(new BigDecimal(usercount),2, BigDecimal.ROUND_HALF_UP));
            if("er_tripreqbill_WB".equals(typeno)){
                zsjyavg = new BigDecimal(0);
            }
            //每个用户的差旅补助合计
            Map<Long,BigDecimal> clbz = new HashMap<Long, BigDecimal>();

            // Loads the same trip request bills again, this time with the trip entry fields that
            // daily allowances need.
            DynamicObject[] tripreqbillswithtrips = BusinessDataServiceHelper.load("er_tripreqbill",
                    "id,tripentry.travelers,tripentry.startdate,tripentry.enddate,tripentry.to,tripentry.yrpg_allowancetype,tripentry.yrpg_travellocation", tripreqfilters);
            //key为日期#用户id,value为补助类型，是否第一站，城市,所在地区，城市名称，补助标准
            Map<String,Object[]> clbzMap = new HashMap<String, Object[]>();
            for(DynamicObject tripreqbill:tripreqbillswithtrips){
                DynamicObjectCollection tripents = tripreqbill.getDynamicObjectCollection("tripentry");
                for(DynamicObject tripent:tripents){
                    DynamicObjectCollection travelers = tripent.getDynamicObjectCollection("travelers");
                    String allowancetype = tripent.getString("yrpg_allowancetype");
                    String travellocation = tripent.getString("yrpg_travellocation");
                    DynamicObject city = tripent.getDynamicObject("to");
                    //判断是否第一站城市
                    Boolean isfirstcity = false;
                    // A destination counts as a first-station city when it appears in the trip
                    // area numbered YZJ-01; this picks which allowance amount a non-D type day
                    // uses.
                    QFilter citynumFilter = new QFilter("entryentity.city.number","=",city.getString("number"));
                    QFilter numberFilter = new QFilter("number","=","YZJ-01");
                    QFilter[] tripareafilters={citynumFilter,numberFilter};
                    DynamicObject triparea = QueryServiceHelper.queryOne("er_triparea", "id", tripareafilters);
                    if(triparea!=null){
                        isfirstcity = true;
                    }

                    Date begdate = tripent.getDate("startdate");
                    Date endate = tripent.getDate("enddate");
                    // Covers start to end inclusive; a traveler gets a day only when it is on or
                    // before their allowance end date, and a later entry for the same day and user
                    // overwrites an earlier one.
                    while(endate.compareTo(begdate)>=0){
                        String dateStr = sdf.format(begdate);
                        for(DynamicObject traveler:travelers){
                            long userid = (long)traveler.getDynamicObject("fbasedataid").getPkValue();
                            Date conenddate = tripconfirm.get(userid);
                            if(conenddate.compareTo(begdate)>=0){
                                clbzMap.put(dateStr+"#"+userid,new Object[] {allowancetype,isfirstcity,city,travellocation,city.getString("name"),new BigDecimal(0)});
                            }
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(begdate);
                        calendar.add(Calendar.DAY_OF_MONTH,1);
                        begdate=calendar.getTime();
                    }
                }
            }
            // Each day key is priced on its own and added to the user's running total in clbz;
            // HashMap order does not change the sums.
            for(String key:clbzMap.keySet()){
                Object[] objects = clbzMap.get(key);
                String allowancetype = objects[0].toString();
                Boolean isfirstcity = (Boolean)objects[1];
                DynamicObject city = (DynamicObject)objects[2];
                String[] split = key.split("#");
                String useridStr = split[1];
                Long userid = Long.parseLong(useridStr);
                // Type D is priced by city and travel location; a D day with an empty travel
                // location adds zero but still records a zero amount in slot 5.
                if("D".equals(allowancetype)){
                    String travellocation = objects[3].toString();
                    if(StringUtils.isEmpty(travellocation)){
                        BigDecimal citybz =new BigDecimal(0);
                        if(clbz.containsKey(userid)){
                            BigDecimal befosum = clbz.get(userid);
                            clbz.put(userid,befosum.add(citybz));
                        }else{
                            clbz.put(userid,citybz);
                        }
                        objects[5] = citybz;
                    }else{
                        QFilter billstaFilter = new QFilter("billstatus", "=", "C");
                        QFilter cityFilter = new QFilter("yrpg_cityentryentity.yrpg_city.number", "=", city.getString("number"));
                        QFilter travellocationFilter = new QFilter("yrpg_cityentryentity.yrpg_travellocation", "=", travellocation);
                        QFilter[] travelallowancebillfilters={billstaFilter,cityFilter,travellocationFilter};
                        // Only approved bills (status C) with a matching city row are read, newest
                        // audit date first, so the first row gives the current city amount.
                        DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_cityentryentity.yrpg_cityamount,auditdate", travelallowancebillfilters,"auditdate desc");
                        //获取最新的已生效差旅补助维护单
                        if(travelallowancebills.size()>0){
                            DynamicObject travelallowancebill = travelallowancebills.get(0);
                            //获取城市金额
                            BigDecimal citybz = travelallowancebill.getBigDecimal("yrpg_cityentryentity.yrpg_cityamount");
                            //根据用户id进行累加补助
                            if(clbz.containsKey(userid)){
                                BigDecimal befosum = clbz.get(userid);
                                clbz.put(userid,befosum.add(citybz));
                            }else{
                                clbz.put(userid,citybz);
                            }
                            objects[5] = citybz;
                        }else{
                            // With no matching maintenance bill, opening stops unless the trip
                            // type is er_tripreqbill_WB; in that case the day adds nothing and
                            // slot 5 stays zero.
                            if(!"er_tripreqbill_WB".equals(typeno)){
                                throw new KDBizException("请先维护差旅补助维护单");
                            }
                        }
                    }
                }else{
                    QFilter billstaFilter = new QFilter("billstatus", "=", "C");
                    QFilter allowancetypeFilter = new QFilter("yrpg_typeentryentity.yrpg_allowancetype", "=", allowancetype);
                    QFilter[] travelallowancebillfilters={billstaFilter,allowancetypeFilter};
                    // Non-D types match by allowance type; the newest approved bill gives both the
                    // ordinary amount and the first-city amount.
                    DynamicObjectCollection travelallowancebills = QueryServiceHelper.query("yrpg_travelallowancebill", "yrpg_typeentryentity.yrpg_amount,yrpg_typeentryentity.yrpg_firstcityamount,auditdate", travelallowancebillfilters,"auditdate desc");
                    //获取最新的已生效差旅补助维护单
                    if(travelallowancebills.size()>0){
                        DynamicObject travelallowancebill = travelallowancebills.get(0);
                        //获取城市金额
                        BigDecimal citybz =new BigDecimal(0);
                        if(isfirstcity){
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_firstcityamount");
                        }else{
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_amount");
                        }
                        //根据用户id进行累加补助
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
            // Walks every trip entry by position, pairing each with its first traveler, and
            // writes into that entry's expense rows; i and j are the parent and child row indexes
            // for the model. Each confirmed traveler is filled once, on their first entry, so a
            // traveler's totals are not counted on several entries.
            Set<Long> unfilledusers = new HashSet<>(tripconfirm.keySet());
            for (int i = 0; i < tripentrys.size(); i++){
                DynamicObject tripentry = tripentrys.get(i);
                long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                if (!unfilledusers.remove(userid)) {
                    continue;
                }
                DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entryentitys.size(); j++) {
                    DynamicObject entryentity = entryentitys.get(j);
                    //住宿节约
                    DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                    // Expense item 999 takes the shared savings share, or zero for a General-05
                    // user. It is set on the entity and in the model, then tax and the entry and
                    // header totals are recomputed for that row.
                    if("999".equals(expenseitem.getString("number"))){
                        // A traveler with no main department row has no flag and counts as not
                        // General-05.
                        Boolean lev7 = Boolean.TRUE.equals(islev7.get(userid));
                        if(lev7){
                            entryentity.set("orientryamount",new BigDecimal(0));
                            entryentity.set("entryamount",new BigDecimal(0));
                            model.setValue("orientryamount", new BigDecimal(0), j, i);
                            model.setValue("entryamount", new BigDecimal(0), j, i);
                            model.setValue("orientryappamount", new BigDecimal(0), j, i);
                        }else{
                            entryentity.set("orientryamount",zsjyavg);
                            entryentity.set("entryamount",zsjyavg);
                            model.setValue("orientryamount", zsjyavg, j, i);
                            model.setValue("entryamount", zsjyavg, j, i);
                            model.setValue("orientryappamount", zsjyavg, j, i);
                        }
                        BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", j, i);
                        // The last argument tells the helper whether this row's tax rate is
                        // nonzero.
                        AmountChangeUtil.updateTaxAmount(this.getView(), j, i, taxRate.compareTo(BigDecimal.ZERO) != 0);
                        AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), i);
                    }
                    // Expense item 998 takes the user's summed daily allowance from clbz, forced
                    // to zero for the er_tripreqbill_WB type or a General-05 user.
                    if("998".equals(expenseitem.getString("number"))){
                        BigDecimal thisclbz = clbz.get(userid);
                        if("er_tripreqbill_WB".equals(typeno)){
                            thisclbz = new BigDecimal(0);
                        }
                        Boolean lev7 = Boolean.TRUE.equals(islev7.get(userid));
                        if(lev7){
                            thisclbz = new BigDecimal(0);
                        }
                        entryentity.set("orientryamount",thisclbz);
                        entryentity.set("entryamount",thisclbz);
                        model.setValue("orientryamount", thisclbz, j, i);
                        model.setValue("entryamount", thisclbz, j, i);
                        model.setValue("orientryappamount", thisclbz, j, i);
                        BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", j, i);
                        AmountChangeUtil.updateTaxAmount(this.getView(), j, i, taxRate.compareTo(BigDecimal.ZERO) != 0);
                        AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), i);
                    }
                }
            }
            DynamicObjectCollection travelorderentrys = bill.getDynamicObjectCollection("yrpg_travelorderentry");
            if(travelorderentrys.size()>0){
                // Cleared first so each calculation rebuilds the order list instead of adding to
                // rows already bound to the form.
                travelorderentrys.clear();
            }
            // One counter runs across all users and all three order kinds, so hotel, train and
            // plane rows share one numbering.
            int seq = 1;
            for(Map.Entry<Long,Date> entry:tripconfirm.entrySet()){
                // The trip request number filter is reused by the train and plane queries below as
                // well.
                QFilter oabillnumFilter = new QFilter("oabillnum", "=", tripno);
                QFilter userFilter = new QFilter("sourcetravelerid", "=", entry.getKey());
                QFilter ordertypeFilter = new QFilter("ordertype", "=", "O");
                QFilter orderstatusFilter = new QFilter("orderstatus", "=", "7");
                QFilter[] hotelbillfilters={oabillnumFilter,userFilter,ordertypeFilter,orderstatusFilter};
                // Original orders (type O) with status 7 for this user on this trip, newest
                // check-in first, which sets the row order.
                DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "ordernum,server,operationtype,travelername,cityname,checkindate,checkoutdate,totalamount,parentordernum,ordertype,orderstatus,yrpg_actcheckindate,yrpg_actcheckoutdate,yrpg_totalamount", hotelbillfilters,"checkindate desc");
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
                        // When both actual dates exist, they replace the booked ones. The amount
                        // switches to the actual total only when either day differs: booked 1st to
                        // 3rd, actual 1st to 2nd, takes yrpg_totalamount.
                        if(actcheckindate!=null&&actcheckoutdate!=null){
                            if(!sdf.format(checkindate).equals(sdf.format(actcheckindate))||!sdf.format(checkoutdate).equals(sdf.format(actcheckoutdate))){
                                totalamount = acttotalamount;
                            }
                            checkindate = actcheckindate;
                            checkoutdate = actcheckoutdate;
                        }else{
                            // A XIECHENG order without actual dates is skipped when an order
                            // numbered with the same number plus -T1 exists.
                            if("XIECHENG".equals(server)){
                                //存在对应的-T1订单时跳过
                                QFilter ordernumFilter = new QFilter("ordernum", "=", ordernum+"-T1");
                                QFilter[] rehotelbillfilters={ordernumFilter};
                                DynamicObject rehotelbill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,id", rehotelbillfilters);
                                if(rehotelbill!=null){
                                    continue;
                                }
                            }
                        }
                        // Kept with their time of day for display, because the dates below are cut
                        // to midnight for counting.
                        Date showcheckindate = checkindate;
                        Date showcheckoutdate = checkoutdate;
                        try {
                            // Cutting to midnight makes the difference a whole number of nights:
                            // in at 14:00 on the 1st and out at 12:00 on the 3rd gives 2, where
                            // the raw 46 hours would divide down to 1.
                            checkindate = sdf.parse(sdf.format(checkindate));
                            checkoutdate = sdf.parse(sdf.format(checkoutdate));
                        } catch (ParseException ex) {
                            throw new RuntimeException(ex);
                        }
                        long difference = checkoutdate.getTime() - checkindate.getTime();
                        long daysDifference = difference / (24 * 60 * 60 * 1000);
                        BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
                        // The two maps use different key shapes (day#user and user-day); a row is
                        // added only when the check-in day has both an allowance entry and a
                        // recorded saving.
                        Object[] clbzobjects = clbzMap.get(sdf.format(checkindate)+"#"+entry.getKey());
                        Object[] userbzbydayobjects = userbzbyday.get(entry.getKey()+"-"+sdf.format(checkindate));
                        if(clbzobjects!=null&&userbzbydayobjects!=null){
                            String cityname = clbzobjects[4].toString();
                            BigDecimal citybz = new BigDecimal(clbzobjects[5].toString());
                            BigDecimal staysubsidy = new BigDecimal(0);
                            BigDecimal zsbz = new BigDecimal(userbzbydayobjects[1].toString());
                            // Adds the saving of each night from check-in up to but not including
                            // the checkout day; nights without a saving add nothing.
                            while(checkoutdate.compareTo(checkindate)>0){
                                Object[] userbzbyobjects = userbzbyday.get(entry.getKey()+"-"+sdf.format(checkindate));
                                if(userbzbyobjects!=null){
                                    staysubsidy = staysubsidy.add(new BigDecimal(userbzbyobjects[0].toString()));
                                }
                                Calendar calendar = Calendar.getInstance();
                                calendar.setTime(checkindate);
                                calendar.add(Calendar.DAY_OF_MONTH,1);
                                checkindate=calendar.getTime();
                            }
                            // The hotel row shows original times but the possibly replaced amount;
                            // the travel subsidy is the check-in day's allowance times nights,
                            // e.g. 100 × 2 = 200.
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
                            travelorderentry.set("yrpg_travelsubsidy",citybz.multiply(days));
                            travelorderentry.set("yrpg_staystandard",zsbz);
                            travelorderentry.set("yrpg_staydays",days);
                            travelorderentry.set("yrpg_staysubsidy",staysubsidy);
                            seq++;
                        }
                    }
                }
                // Train orders match the user through the passeger field with order status 1, on
                // the same trip number, newest departure first.
                QFilter trainuserFilter = new QFilter("passeger", "=", entry.getKey());
                QFilter trainorderstatusFilter = new QFilter("orderstatus", "=", "1");
                QFilter[] trainbillfilters={oabillnumFilter,trainuserFilter,trainorderstatusFilter};
                DynamicObjectCollection trainbills = QueryServiceHelper.query("er_trainbill", "operationtype,passegername,departcity,arrivecity,departtime,arrivetime,totalamount,parentordernum,ordertype,orderstatus", trainbillfilters,"departtime desc");
                if(trainbills.size()>0){
                    for(DynamicObject trainbill:trainbills){
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("seq",seq);
                        travelorderentry.set("yrpg_biztype","国内火车");
                        travelorderentry.set("yrpg_useperson",trainbill.getString("passegername"));
                        travelorderentry.set("yrpg_startplace",trainbill.getString("departcity"));
                        travelorderentry.set("yrpg_endplace",trainbill.getString("arrivecity"));
                        travelorderentry.set("yrpg_starttime",sdf.format(trainbill.getDate("departtime")));
                        travelorderentry.set("yrpg_endtime",sdf.format(trainbill.getDate("arrivetime")));
                        travelorderentry.set("yrpg_ticketprice",trainbill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder",trainbill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype",getOrderTypeByValue(trainbill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus","已出票");
                        seq++;
                    }
                }

                // Plane orders need order status 40000 and ticket status USED, filtered by this
                // user and trip, newest takeoff first.
                QFilter planeorderstatusFilter = new QFilter("orderstatus", "=", "40000");
                QFilter planeticketstatusFilter = new QFilter("ticketstatus", "=", "USED");
                QFilter[] planebillfilters={oabillnumFilter,userFilter,planeorderstatusFilter,planeticketstatusFilter};
                DynamicObjectCollection planebills = QueryServiceHelper.query("er_planebill", "sourcetravelerid,operationtype,travelername,fromcityname,tocityname,takeofftime,landingtime,totalamount,parentordernum,ordertype,orderstatus", planebillfilters,"takeofftime desc");
                if(planebills.size()>0){
                    for(DynamicObject planebill:planebills){
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("seq",seq);
                        travelorderentry.set("yrpg_biztype","国内机票");
                        travelorderentry.set("yrpg_useperson",planebill.getString("travelername"));
                        travelorderentry.set("yrpg_startplace",planebill.getString("fromcityname"));
                        travelorderentry.set("yrpg_endplace",planebill.getString("tocityname"));
                        travelorderentry.set("yrpg_starttime",sdf.format(planebill.getDate("takeofftime")));
                        travelorderentry.set("yrpg_endtime",sdf.format(planebill.getDate("landingtime")));
                        travelorderentry.set("yrpg_ticketprice",planebill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder",planebill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype",getOrderTypeByValue(planebill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus","已出票(已使用)");
                        seq++;
                    }
                }
            }
            // Refreshes the order grid so rows added to the entity collection show on the form.
            this.getView().updateView("yrpg_travelorderentry");
            DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
            // Any trip entry whose trip amount equals zero after the updates above loses all its
            // expense rows.
            for (DynamicObject entry:tripentry){
                BigDecimal tripamount = entry.getBigDecimal("tripamount");
                if(BigDecimal.ZERO.compareTo(tripamount)==0){
                    DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                    entryentity.clear();
                }
            }
        }
    }
    /**
     * Maps an order type code to its display label; O and any code not listed both give the
     * original-order label.
     */
    private String getOrderTypeByValue(String value){
        switch (value){
            case "O":
                return "原始单";
            case "G":
                return "改签单";
            case "T":
                return "退票单";
            case "C":
                return "调整单";
        }
        return "原始单";
    }
    //通过城市取地区编码
    private String getAreaNum(DynamicObject to){
        String areaNum = "";
        if(to!=null){
            QFilter filter = new QFilter("entryentity.city.number","=",to.getString("number"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("","er_triparea","number", new QFilter[]{filter},"");
            if(dataSet.hasNext()){
                Row next = dataSet.next();
                areaNum= next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    }
    //通过城市编码取地区编码
    private String getAreaNumByCitynum(String cityNum){
        String areaNum = "";
        if(!StringUtils.isEmpty(cityNum)){
            QFilter filter = new QFilter("entryentity.city.number","=",cityNum);
            DataSet dataSet = QueryServiceHelper.queryDataSet("","er_triparea","number", new QFilter[]{filter},"");
            if(dataSet.hasNext()){
                Row next = dataSet.next();
                areaNum= next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    }
    //获取住宿节约金额
    private BigDecimal getHotelPerk(String tripno,Date startdate,Date enddate,BigDecimal zsjyrate,long userid,Map<String,BigDecimal> edamountMap,Map<String,Object[]> userbzbyday,Long bsjb){
        BigDecimal amount = BigDecimal.ZERO;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        while(enddate.compareTo(startdate)>=0){
            String dateStr = sdf.format(startdate);
            BigDecimal ed = edamountMap.get(dateStr+"-"+userid);
            if(ed==null){
                ed = new BigDecimal(0);
            }
            //设置为当天23:59:59用于查询
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(startdate);
            dayEnd.set(Calendar.HOUR_OF_DAY,23);
            dayEnd.set(Calendar.MINUTE,59);
            dayEnd.set(Calendar.SECOND, 59);
            Date dayEndTime = dayEnd.getTime();

            //根据ed和实际金额比较
            //实际住宿金额
            BigDecimal amountdetail = BigDecimal.ZERO;
            QFilter oabillnumFilter = new QFilter("oabillnum", "=", tripno);
            QFilter userFilter = new QFilter("sourcetravelerid", "=", userid);
            QFilter checkindateFilter = new QFilter("checkindate", "<=", dayEndTime);
            QFilter checkoutdateFilter = new QFilter("checkoutdate", ">", dayEndTime);
            QFilter orderstatusFilter = new QFilter("orderstatus", "=", "7");
            QFilter ordertypeFilter = new QFilter("ordertype", "=", "O");
            // The query picks orders by booked dates; the check below repeats the test after
            // actual dates may have replaced them.
            QFilter[] hotelbillfilters={oabillnumFilter,checkindateFilter,checkoutdateFilter,userFilter,orderstatusFilter,ordertypeFilter};
            DynamicObjectCollection hotelbills = QueryServiceHelper.query("er_hotelbill", "ordernum,server,cityname,hotelname,id,totalamount,roomcount,checkindate,checkoutdate,orderstatus,yrpg_cityid,yrpg_actcheckindate,yrpg_actcheckoutdate,yrpg_totalamount", hotelbillfilters);
            //自营酒店金额
            BigDecimal selfhotel = BigDecimal.ZERO;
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
                // Same actual-date rule as the order list: actual dates replace booked ones, and
                // the actual total is used only when a day differs.
                if(actcheckindate!=null&&actcheckoutdate!=null){
                    if(!sdf.format(checkindate).equals(sdf.format(actcheckindate))||!sdf.format(checkoutdate).equals(sdf.format(actcheckoutdate))){
                        totalamount = acttotalamount;
                    }
                    checkindate = actcheckindate;
                    checkoutdate = actcheckoutdate;
                }else{
                    if("XIECHENG".equals(server)){
                        //存在对应的-T1订单时跳过
                        QFilter ordernumFilter = new QFilter("ordernum", "=", ordernum+"-T1");
                        QFilter[] rehotelbillfilters={ordernumFilter};
                        DynamicObject rehotelbill = QueryServiceHelper.queryOne("er_hotelbill", "ordernum,id", rehotelbillfilters);
                        if(rehotelbill!=null){
                            continue;
                        }
                    }
                }
                if(checkindate.compareTo(dayEndTime)<=0&&checkoutdate.compareTo(dayEndTime)>0){
                    String cityname = hotelbill.getString("cityname");
                    String hotelname = hotelbill.getString("hotelname");
                    QFilter cityFilter = null;
                    // The hotel's city id resolves through er_city: XIECHENG ids are parsed as
                    // integers, so a non-numeric id leaves no filter; HUILIANYI ids match
                    // yrpg_hlycode; other servers keep the order's city name.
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
                    if(cityFilter!=null){
                        // A resolved city replaces the city name with its administrative division
                        // name, and when that division has an area with a standard, replaces the
                        // day's standard with that hotel city's amount.
                        DynamicObjectCollection ercitys = QueryServiceHelper.query("er_city", "admindivisionid.number,admindivisionid.name", new QFilter[]{cityFilter});
                        if(ercitys.size()>0){
                            cityname = ercitys.get(0).getString("admindivisionid.name");
                            String areaNum = getAreaNumByCitynum(ercitys.get(0).getString("admindivisionid.number"));
                            if(!StringUtils.isEmpty(areaNum)){
                                QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb);
                                QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                                QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                                QFilter[] tripstandaccmodationfilters={reimburselevelFilter,tripstandardtypeFilter,tripareaFilter};
                                DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                                if(tripstandaccmodation!=null){
                                    ed= tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                                }
                            }
                        }
                    }
                    // The self-operated hotel table is matched on exact hotel name and a like
                    // comparison on the city name.
                    QFilter hotelnameFilter = new QFilter("yrpg_hotelname", "=", hotelname);
                    QFilter citynameFilter = new QFilter("yrpg_cityname", "like", cityname);
                    DynamicObjectCollection selfhotels = QueryServiceHelper.query("yrpg_selfhotel", "id", new QFilter[]{hotelnameFilter, citynameFilter});
                    // A room count of zero is treated as one, so the division never divides by
                    // zero; 600 for 2 rooms gives 300.00 per room.
                    BigDecimal roomcount = new BigDecimal(1);
                    if (hotelbill.getBigDecimal("roomcount").compareTo(new BigDecimal(0)) != 0) {
                        roomcount = hotelbill.getBigDecimal("roomcount");
                    }
                    totalamount = totalamount.divide(roomcount, 2, BigDecimal.ROUND_HALF_UP);
                    try {
                        checkindate = sdf.parse(sdf.format(checkindate));
                        checkoutdate = sdf.parse(sdf.format(checkoutdate));
                    } catch (ParseException e) {
                        throw new RuntimeException(e);
                    }
                    // The nights count uses midnight-cut dates; with more than one night the
                    // per-room amount is spread per night, so 300 over 3 nights gives 100.00,
                    // while 0 or 1 night keeps the amount.
                    long difference = checkoutdate.getTime() - checkindate.getTime();
                    long daysDifference = difference / (24 * 60 * 60 * 1000);
                    BigDecimal days = BigDecimal.valueOf(daysDifference).setScale(0, RoundingMode.HALF_UP);
                    if(days.compareTo(BigDecimal.ONE)>0){
                        totalamount = totalamount.divide(days, 2, BigDecimal.ROUND_HALF_UP);
                    }
                    // Orders that overlap the same night add together into that day's actual cost.
                    amountdetail=amountdetail.add(totalamount);
                    // A self-hotel match sets selfhotel from the running amounts, so with positive
                    // costs the day gets no saving below.
                    if(selfhotels.size()>0){
                        selfhotel=amountdetail.add(totalamount);
                    }
                }
            }
            //无自营酒店且实际金额比额度小
            if(selfhotel.compareTo(BigDecimal.ZERO)<=0&&amountdetail.compareTo(ed)<0){
                if(amountdetail.compareTo(BigDecimal.ZERO)>0){
                    userbzbyday.put(userid+"-"+dateStr,new Object[]{(ed.subtract(amountdetail)),ed});
                    amount = amount.add((ed.subtract(amountdetail)));
                    logger.info("节约奖1："+sdf.format(startdate)+"-"+ed+"-"+amountdetail);
                }
            }
            // Reassigning the parameter moves only the local copy, so the caller's dates stay as
            // passed.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startdate);
            calendar.add(Calendar.DAY_OF_MONTH,1);
            startdate=calendar.getTime();
        }
        return amount;
    }
    /**
     * Hands the changed value, row index and model on to AmountChangeUtil with no extra handling.
     */
    protected void orireceiveamountChange(Object propValue, int rowIndex, IDataModel model) {
        AmountChangeUtil.orireceiveamountChange(propValue, rowIndex, model);
    }
}
