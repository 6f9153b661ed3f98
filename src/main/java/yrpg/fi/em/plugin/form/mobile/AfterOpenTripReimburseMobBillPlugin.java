/*
 * Fills a mobile travel reimbursement bill, after its data is bound, with hotel savings, daily
 * travel allowances and a rebuilt list of hotel, train and plane orders taken from its upstream
 * trip request. afterBindData works only on unsaved bills in status A whose request has budget
 * type LX001. It chains maps in order: confirmed users to end dates, users to reimbursement
 * levels, per-day accommodation standards, getHotelPerk's per-day savings, then per-day
 * allowances. Hotel order rows join the savings and allowance maps by user and check-in day, so
 * their string key formats must stay in step.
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
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

import yrpg.fi.em.plugin.form.AfterOpenTripReimburseBillFormPlugin;

/**
 * @description 移动端差旅报销单
 */
public class AfterOpenTripReimburseMobBillPlugin extends AbstractMobBillPlugIn implements Plugin {
    /**
     * Log entries go under the category of the imported AfterOpenTripReimburseBillFormPlugin
     * class, so they appear mixed with that class's output.
     */
    private static Log logger = LogFactory.getLog(AfterOpenTripReimburseBillFormPlugin.class);

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
    }

    /**
     * Recomputes savings and allowances and rebuilds the order entry on each bind, but only for a
     * new bill that has not yet been stored. Expects the bill's first write-off row to name an
     * existing trip request; travelers who are not confirmed users get no saving or allowance.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject bill = this.getModel().getDataEntity(true);

        // The yyyy-MM-dd formatter has three jobs: display strings in order rows, day parts of map
        // keys, and cutting dates to midnight by formatting and then parsing them.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");

        //指定费用项目不计算酒店预订情况
        DynamicObject costelem = bill.getDynamicObject("yrpg_costelem");
        // Bills whose cost element has one of these three numbers return at once, so their hotel,
        // allowance and order entries are left as loaded.
        if (costelem != null && ("FY020141".equals(costelem.getString("number")) || "FY020161".equals(costelem.getString("number")) || "FY020164".equals(costelem.getString("number")))) {

            return;
        }

        // hasbill becomes true only when a stored reimbursement bill has this id; a stored bill
        // skips all recalculation and keeps its saved entries.
        Boolean hasbill = false;
        long id = bill.getLong("id");
        // An id of 0 means the bill has not been persisted, so no lookup is needed and hasbill
        // stays false.
        if (id != 0) {
            QFilter idFilter = new QFilter("id", QCP.equals, id);

            QFilter[] tripreimbursebillfilters = new QFilter[]{idFilter};
            DynamicObjectCollection tripreimbursebills = QueryServiceHelper.query("er_tripreimbursebill",
                    "id", tripreimbursebillfilters);

            if (tripreimbursebills.size() > 0) {
                hasbill = true;
            }
        }

        //判断单据为创建状态,并且没有引入过差旅报销单才加载酒店预订
        if ("A".equals(bill.getString("billstatus")) && hasbill == false) {
            //获取出差申请单号
            DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
            // Only the first write-off row is read; a bill with no rows stops the bind with an
            // error.
            if (writeoffapplys.size() <= 0) {
                throw new KDBizException("上游出差申请单为空");
            }
            String tripno = writeoffapplys.get(0).getString("applybillno");
            QFilter billnoFilter = new QFilter("billno", QCP.equals, tripno);
            QFilter[] tripreqfilters = new QFilter[]{billnoFilter};
            // Only the first loaded request's budget type and type are read below, so at least one
            // request must have this bill number.
            DynamicObject[] tripreqbills = BusinessDataServiceHelper.load(
                    "er_tripreqbill", "yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_enddate,yrpg_bgtype", tripreqfilters
            );
            String bgtypeno = tripreqbills[0].getDynamicObject("yrpg_bgtype").getString("number");
            String typeno = tripreqbills[0].getDynamicObject("yrpg_type").getString("number");
            // Any budget type other than LX001 leaves the bill untouched from here on.
            if (!"LX001".equals(bgtypeno)) {
                //仅LX001类型继续计算
                return;
            }

            //获取确认人员
            Map<Long, Date> tripconfirm = new HashMap<Long, Date>();
            // Keys are user ids; if the same user is confirmed twice, HashMap.put keeps the end
            // date from the last entry read.
            for (DynamicObject tripreqbill : tripreqbills) {
                DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                    tripconfirm.put(
                            tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate")
                    );
                }
            }

            //根据确认人员获取节约奖级别
            Map<Long, Long> bsjb = new HashMap<>();
            if (tripconfirm.size() > 0) {
                // Resolves each confirmed user's reimbursement level; users with no matching
                // setting get no entry in bsjb, and later standard lookups then pass a null level.
                for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                    //获取人员部门
                    QFilter useridFilter = new QFilter("id", QCP.equals, entry.getKey());
                    // Restricting to entries that are not part-time jobs picks the user's primary
                    // department for the company lookup.
                    QFilter deptFilter = new QFilter("entryentity.ispartjob", QCP.equals, false);
                    QFilter[] userfilters = new QFilter[]{useridFilter,deptFilter};
                    DynamicObject user = QueryServiceHelper.queryOne(
                            "bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);


                    if (user != null) {
                        String userno = user.getString("number");
                        String dptno = user.getString("entryentity.dpt.number");
                        //获取用户部门的父一级的公司
                        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                        DynamicObject company = null;
                        if (companyMap.size() > 0) {
                            Object companyid = companyMap.get("id");
                            company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                            dptno = company.getString("number");
                        }

                        QFilter usernumber = new QFilter("user.number", QCP.equals, userno);
                        QFilter companyfi = new QFilter("company.number", QCP.equals, dptno);

                        QFilter[] reimbursesettingfilters = new QFilter[]{usernumber,companyfi};

                        DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel",
                                "id,reimburselevel.id", reimbursesettingfilters);

                        if (reimbursesetting != null) {
                            bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));
                        }else{
                            logger.info("节约奖报销级别设置关联表为空");
                        }
                    }


                }
            }

            //节约奖计算
            BigDecimal zsbzsum = new BigDecimal(0);
            // The number of confirmed users is the divisor for the per-person saving award below.
            int usercount = tripconfirm.size();
            // Share of the total hotel saving that is paid out as the award.
            BigDecimal zsjyrate = new BigDecimal(0.4);
            // Filled by getHotelPerk with key userid-yyyy-MM-dd and value {daily saving, daily
            // standard}; read by the award total and by the hotel order rows.
            Map<String, Object[]> userbzbyday = new HashMap<>();

            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            for (DynamicObject tripentry : tripentrys) {
                Map<String, BigDecimal> edamountMap = new HashMap<>();
                // Only the first traveler of each bill trip row is counted for that row.
                long userid = (long) tripentry.getDynamicObjectCollection("travelers").get(0)
                        .getDynamicObject("fbasedataid").getPkValue();
                DynamicObject to = tripentry.getDynamicObject("to");
                String areaNum = getAreaNum(to);


                // A traveler who is not a confirmed user has no confirmed days, so the row adds no
                // saving.
                Date conenddate = tripconfirm.get(userid);
                if (conenddate == null) {
                    continue;
                }
                Date thisbegindate = tripentry.getDate("startdate");
                Date thisenddate = tripentry.getDate("enddate");
                Date enddate;
                Date startdate;
                int thisdays = 0;
                BigDecimal zsbz = new BigDecimal(0);


                // enddate is the earlier of the confirmed end date and the row's end date; for a
                // row from day 1 to day 5 confirmed until day 3, enddate is day 3.
                if (conenddate.compareTo(thisenddate) <= 0) {
                    enddate = new Date(conenddate.getTime());
                } else {

                    enddate = new Date(thisenddate.getTime());
                }

                startdate = new Date(thisbegindate.getTime());
                // thisdays is counted, through the confirmed end, only when that end falls within
                // the row; if confirmation ended before the row began it stays 0.
                if (conenddate.compareTo(thisenddate) <= 0) {
                    if (conenddate.compareTo(thisbegindate) >= 0) {

                        try {
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(conenddate);
                            Date star = sdf.parse(strbegin);
                            Date endDay = sdf.parse(strend);
                            long starTime = star.getTime();
                            long endTime = endDay.getTime();
                            long num = endTime - starTime;
                            // Both ends are cut to midnight before subtracting, so the count is
                            // inclusive: day 1 to day 3 gives 2 days of difference, plus 1, giving
                            // 3.
                            long days = num / 24 / 60 / 60 / 1000;
                            thisdays = (int) (days + 1);
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }


                    }
                } else {

                    // Confirmation runs past the row's end, so the whole row from start to end is
                    // counted inclusively.
                    try {
                        String strbegin = sdf.format(thisbegindate);
                        String strend = sdf.format(thisenddate);
                        Date star = sdf.parse(strbegin);
                        Date endDay = sdf.parse(strend);
                        long starTime = star.getTime();
                        long endTime = endDay.getTime();
                        long num = endTime - starTime;
                        long days = num / 24 / 60 / 60 / 1000;
                        thisdays = (int) (days + 1);
                    } catch (ParseException exc) {
                        exc.printStackTrace();
                    }


                }
                // Only destinations that belong to a trip area get a standard; otherwise
                // edamountMap stays empty and getHotelPerk starts each day from a zero standard.
                if (!StringUtils.isEmpty(areaNum)) {
                    logger.info("节约奖级别："+bsjb.get(userid));
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", QCP.equals,
                            bsjb.get(userid));
                    // Type number 002 picks the accommodation standard within the standards table.
                    QFilter tripstandardtypeFilter =
                            new QFilter("entryentity.tripstandardtype.number", QCP.equals, "002");
                    QFilter tripareaFilter =
                            new QFilter("entryentity.triparea.number", QCP.equals, areaNum);

                    QFilter[] tripstandaccmodationfilters =
                            new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                    DynamicObject tripstandaccmodation =
                            QueryServiceHelper.queryOne("er_tripstand_accmodation",
                                    "id,entryentity.standardamount", tripstandaccmodationfilters);
                    if (tripstandaccmodation != null) {
                        zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                        logger.info("节约奖额度："+zsbz);
                        // Writes the same standard for every day from start through the capped
                        // enddate inclusive, under key yyyy-MM-dd-userid, which is the format
                        // getHotelPerk reads. startdate is a copy, so thisbegindate stays
                        // unchanged for the call below.
                        while (enddate.compareTo(startdate) >= 0) {
                            String dateStr = sdf.format(startdate);
                            edamountMap.put(dateStr + "-" + userid, zsbz);
                            logger.info("节约奖额度："+dateStr + "-" + userid+"#"+zsbz);
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(startdate);
                            calendar.add(Calendar.DATE, 1);
                            startdate = calendar.getTime();
                        }
                    }
                }
                //计算住宿节约额
                BigDecimal perk = getHotelPerk(tripno, thisbegindate, enddate, zsjyrate,
                        userid, edamountMap, userbzbyday, bsjb.get(userid));

                zsbzsum = zsbzsum.add(perk);


            }


            // Sums the daily savings of all users; map keys are unique per user and day, so a day
            // covered by two trip rows counts once.
            BigDecimal bzsum = new BigDecimal(0);
            for (String key : userbzbyday.keySet()) {
                Object[] objects = userbzbyday.get(key);
                bzsum = bzsum.add(new BigDecimal(objects[0].toString()));
            }
            //计算人均节约奖
            BigDecimal zsjyavg = bzsum.multiply(zsjyrate).divide(new BigDecimal(usercount), 2, BigDecimal.ROUND_HALF_UP);

            // Trip requests of type er_tripreqbill_WB get a zero award.
            if ("er_tripreqbill_WB".equals(typeno)) {//外宾出差类单据不计算奖项
                zsjyavg = new BigDecimal(0);
            }

            Map<Long, BigDecimal> clbz = new HashMap<Long, BigDecimal>();
            // Reloads the same trip request, this time with its trip rows, to build allowances per
            // user and day.
            DynamicObject[] entrys = BusinessDataServiceHelper.load(
                    "er_tripreqbill", "id,tripentry.travelers,tripentry.startdate,tripentry.enddate,tripentry.to,tripentry.yrpg_allowancetype,tripentry.yrpg_travellocation", tripreqfilters
            );
            // Key is yyyy-MM-dd#userid; the value holds {allowance type, first-city flag, city
            // object, travel location, city name, allowance amount}, and slot 5 starts at 0 and is
            // filled in the next loop.
            Map<String, Object[]> clbzMap = new HashMap<>();
            for (DynamicObject entry : entrys) {
                DynamicObjectCollection tripents = entry.getDynamicObjectCollection("tripentry");
                for (DynamicObject tripent : tripents) {
                    DynamicObjectCollection travelers = tripent.getDynamicObjectCollection("travelers");
                    String allowancetype = tripent.getString("yrpg_allowancetype");
                    String travellocation = tripent.getString("yrpg_travellocation");
                    DynamicObject city = tripent.getDynamicObject("to");
                    Boolean isfirstcity = false;
                    //获取是否是第一站
                    QFilter citynumFilter = new QFilter("entryentity.city.number", QCP.equals, city.getString("number"));
                    QFilter numberFilter = new QFilter("number", QCP.equals, "YZJ-01");

                    QFilter[] tripareafilters = new QFilter[]{citynumFilter, numberFilter};
                    DynamicObject triparea = QueryServiceHelper.queryOne("er_triparea", "id", tripareafilters);
                    if (triparea != null) {
                        isfirstcity = true;
                    }


                    Date begdate = tripent.getDate("startdate");
                    Date endate = tripent.getDate("enddate");
                    // Walks every day of the request row inclusively; when two rows cover the same
                    // user and day, the row read later overwrites the earlier entry.
                    while (endate.compareTo(begdate) >= 0) {
                        String dateStr = sdf.format(begdate);
                        for (DynamicObject traveler : travelers) {
                            long userid = (long) traveler.getDynamicObject("fbasedataid").getPkValue();
                            Date conenddate = tripconfirm.get(userid);

                            // Days after a traveler's confirmed end date, and all days of a traveler
                            // with no confirmation, get no allowance entry, so no hotel row can be
                            // built for them later.
                            if (conenddate != null && conenddate.compareTo(begdate) >= 0) {
                                clbzMap.put(dateStr + "#" + userid,
                                        new Object[]{allowancetype, isfirstcity, city, travellocation, city.getString("name"), new BigDecimal(0)});
                            }
                        }
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(begdate);
                        calendar.add(Calendar.DATE, 1);
                        begdate = calendar.getTime();
                    }
                }
            }


            // Resolves the allowance amount for each user-day and writes it back into slot 5 of
            // the shared array.
            for (String key : clbzMap.keySet()) {
                Object[] objects = clbzMap.get(key);
                String allowancetype = objects[0].toString();
                Boolean isfirstcity = (Boolean) objects[1];

                DynamicObject city = (DynamicObject) objects[2];
                String[] split = key.split("#");
                String useridStr = split[1];
                Long userid = Long.parseLong(useridStr);
                //先获取人员、按天的出差城市使用出差补助，再使用差旅补助
                if (!"D".equals(allowancetype)) {
                    QFilter billstaFilter = new QFilter("billstatus", QCP.equals, "C");
                    QFilter allowancetypeFilter =
                            new QFilter("yrpg_typeentryentity.yrpg_allowancetype", QCP.equals, allowancetype);

                    QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter, allowancetypeFilter};

                    DynamicObjectCollection travelallowancebills = QueryServiceHelper.query(
                            "yrpg_travelallowancebill", "yrpg_typeentryentity.yrpg_amount,yrpg_typeentryentity.yrpg_firstcityamount,auditdate", travelallowancebillfilters, "auditdate desc"
                    );
                    if (travelallowancebills.size() > 0) {
                        DynamicObject travelallowancebill = travelallowancebills.get(0);
                        BigDecimal citybz = new BigDecimal(0);
                        // First-city destinations use the first-city amount, others the regular
                        // amount.
                        if (isfirstcity) {
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_firstcityamount");
                        } else {
                            citybz = travelallowancebill.getBigDecimal("yrpg_typeentryentity.yrpg_amount");
                        }

                        if (clbz.containsKey(userid)) {
                            BigDecimal befosum = clbz.get(userid);
                            clbz.put(userid, befosum.add(citybz));
                        } else {
                            clbz.put(userid, citybz);
                        }
                        // Writing into the array held by clbzMap makes the amount visible when
                        // hotel rows look up the check-in day.
                        objects[5] = citybz;
                    } else {
                        // A missing allowance bill stops the bind, except for er_tripreqbill_WB
                        // requests, whose amount then stays 0.
                        if (!"er_tripreqbill_WB".equals(typeno)) {//外宾出差类单据不用判断是否有差旅补助
                            throw new KDBizException("请先维护差旅补助维护单");
                        }
                    }
                } else {
                    // Type D is priced by destination city and travel location; an empty location
                    // means an allowance of 0 with no query.
                    String travellocation = objects[3].toString();

                    if (StringUtils.isEmpty(travellocation)) {
                        BigDecimal citybz = new BigDecimal(0);
                        if (clbz.containsKey(userid)) {
                            BigDecimal befosum = clbz.get(userid);
                            clbz.put(userid, befosum.add(citybz));
                        } else {
                            clbz.put(userid, citybz);
                        }
                        objects[5] = citybz;
                    } else {
                        QFilter billstaFilter = new QFilter("billstatus", QCP.equals, "C");
                        QFilter cityFilter =
                                new QFilter("yrpg_cityentryentity.yrpg_city.number", QCP.equals, city.getString("number"));
                        QFilter travellocationFilter =
                                new QFilter("yrpg_cityentryentity.yrpg_travellocation", QCP.equals, travellocation);
                        QFilter[] travelallowancebillfilters = new QFilter[]{billstaFilter, cityFilter, travellocationFilter};

                        DynamicObjectCollection travelallowancebills = QueryServiceHelper.query(
                                "yrpg_travelallowancebill", "yrpg_cityentryentity.yrpg_cityamount,auditdate", travelallowancebillfilters, "auditdate desc"
                        );
                        if (travelallowancebills.size() > 0) {
                            DynamicObject travelallowancebill = travelallowancebills.get(0);
                            BigDecimal citybz = travelallowancebill.getBigDecimal("yrpg_cityentryentity.yrpg_cityamount");
                            if (clbz.containsKey(userid)) {
                                BigDecimal befosum = clbz.get(userid);
                                clbz.put(userid, befosum.add(citybz));
                            } else {
                                clbz.put(userid, citybz);
                            }
                            objects[5] = citybz;
                        } else {
                            if (!"er_tripreqbill_WB".equals(typeno)) {//外宾出差类单据不用判断是否有差旅补助
                                throw new KDBizException("请先维护差旅补助维护单");
                            }
                        }
                    }


                }
            }

            // The order entry is cleared before it is rebuilt, so repeated binds do not pile up
            // duplicate rows.
            DynamicObjectCollection travelorderentrys = bill.getDynamicObjectCollection("yrpg_travelorderentry");
            if (travelorderentrys.size() > 0) {
                travelorderentrys.clear();
            }
            for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                //住宿费判断确认出差人员是否有订酒店、机票行为
                QFilter oabillnumFilter = new QFilter("oabillnum", QCP.equals, tripno);
                QFilter userFilter = new QFilter("sourcetravelerid", QCP.equals, entry.getKey());
                // Only hotel orders with status 7 are listed; their rows are labelled as checked
                // out.
                QFilter orderstatusFilter = new QFilter("orderstatus", QCP.equals, "7");
                QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter, userFilter, orderstatusFilter};
                DynamicObjectCollection hotelbills = QueryServiceHelper.query(
                        "er_hotelbill", "operationtype,travelername,cityname,checkindate,checkoutdate,totalamount,parentordernum,ordertype,orderstatus", hotelbillfilters, "checkindate desc"
                );
                //出行补助
                if (hotelbills.size() > 0) {
                    for (DynamicObject hotelbill : hotelbills) {
                        Date checkindate = hotelbill.getDate("checkindate");
                        Date checkoutdate = hotelbill.getDate("checkoutdate");
                        try {
                            // Cutting both dates to midnight makes the difference whole nights:
                            // check-in at 15:00 on day 1 and check-out at 11:00 on day 3 give 2.
                            checkindate = sdf.parse(sdf.format(checkindate));
                            checkoutdate = sdf.parse(sdf.format(checkoutdate));
                        } catch (ParseException ex) {
                            throw new RuntimeException(ex);
                        }
                        long difference = checkoutdate.getTime() - checkindate.getTime();
                        long daysDifference = difference / (24 * 60 * 60 * 1000);

                        BigDecimal days = BigDecimal.valueOf(daysDifference)
                                .setScale(0, RoundingMode.HALF_UP);

                        // The two maps use different key formats, date#user and user-date; an
                        // order is skipped when its check-in day has no allowance or no recorded
                        // saving.
                        Object[] clbzobjects = clbzMap.get(sdf.format(checkindate) + "#" + entry.getKey());
                        Object[] userbzbydayobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
                        if (clbzobjects == null || userbzbydayobjects == null) {
                            continue;
                        }
                        String cityname = clbzobjects[4].toString();

                        BigDecimal citybz = new BigDecimal(clbzobjects[5].toString());
                        BigDecimal staysubsidy = new BigDecimal(0);
                        // The stay standard shown is the standard recorded for the check-in day.
                        BigDecimal zsbz = new BigDecimal(userbzbydayobjects[1].toString());

                        // Adds up the recorded savings for each night from check-in up to the day
                        // before check-out; nights without a recorded saving add nothing.
                        while (checkoutdate.compareTo(checkindate) > 0) {
                            Object[] userbzbyobjects = userbzbyday.get(entry.getKey() + "-" + sdf.format(checkindate));
                            if (userbzbyobjects != null) {
                                staysubsidy = staysubsidy.add(new BigDecimal(userbzbyobjects[0].toString()));
                            }
                            Calendar calendar = Calendar.getInstance();
                            calendar.setTime(checkindate);
                            calendar.add(Calendar.DATE, 1);
                            checkindate = calendar.getTime();
                        }
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("yrpg_biztype", "国内酒店");
                        travelorderentry.set("yrpg_useperson", hotelbill.getString("travelername"));
                        travelorderentry.set("yrpg_startplace", "");
                        travelorderentry.set("yrpg_endplace", cityname);
                        // Start and end times come from the order again because checkindate has
                        // been moved forward by the loop.
                        travelorderentry.set("yrpg_starttime", sdf.format(hotelbill.getDate("checkindate")));
                        travelorderentry.set("yrpg_endtime", sdf.format(hotelbill.getDate("checkoutdate")));
                        travelorderentry.set("yrpg_ticketprice", hotelbill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder", hotelbill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(hotelbill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus", "已离店");
                        travelorderentry.set("yrpg_travelstandard", citybz);
                        travelorderentry.set("yrpg_traveldays", days);
                        // Travel subsidy = daily allowance × nights; an allowance of 100 over 3
                        // nights gives 300.
                        travelorderentry.set("yrpg_travelsubsidy", citybz.multiply(days));
                        travelorderentry.set("yrpg_staystandard", zsbz);
                        travelorderentry.set("yrpg_staydays", days);
                        travelorderentry.set("yrpg_staysubsidy", staysubsidy);
                    }
                }

                //火车
                QFilter trainuserFilter = new QFilter("passeger", QCP.equals, entry.getKey());
                QFilter trainorderstatusFilter = new QFilter("orderstatus", QCP.equals, "1");
                QFilter[] trainbillfilters = new QFilter[]{oabillnumFilter, trainuserFilter, trainorderstatusFilter};
                DynamicObjectCollection trainbills = QueryServiceHelper.query(
                        "er_trainbill", "operationtype,passegername,departcity,arrivecity,departtime,arrivetime,totalamount,parentordernum,ordertype,orderstatus", trainbillfilters, "departtime desc"
                );
                if (trainbills.size() > 0) {
                    for (DynamicObject trainbill : trainbills) {
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("yrpg_biztype", "国内火车");
                        travelorderentry.set("yrpg_useperson", trainbill.getString("passegername"));
                        travelorderentry.set("yrpg_startplace", trainbill.getString("departcity"));
                        travelorderentry.set("yrpg_endplace", trainbill.getString("arrivecity"));
                        travelorderentry.set("yrpg_starttime", sdf.format(trainbill.getDate("departtime")));
                        travelorderentry.set("yrpg_endtime", sdf.format(trainbill.getDate("arrivetime")));
                        travelorderentry.set("yrpg_ticketprice", trainbill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder", trainbill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(trainbill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus", "已出票");
                    }
                }

                //机票
                QFilter planeorderstatusFilter = new QFilter("orderstatus", QCP.equals, "40000");
                QFilter planeticketstatusFilter = new QFilter("ticketstatus", QCP.equals, "USED");
                QFilter[] planebillfilters = new QFilter[]{oabillnumFilter, userFilter, planeorderstatusFilter, planeticketstatusFilter};
                DynamicObjectCollection planebills = QueryServiceHelper.query(
                        "er_planebill", "sourcetravelerid,operationtype,travelername,fromcityname,tocityname,takeofftime,landingtime,totalamount,parentordernum,ordertype,orderstatus", planebillfilters, "takeofftime desc"
                );
                if (planebills.size() > 0) {
                    for (DynamicObject planebill : planebills) {
                        DynamicObject travelorderentry = travelorderentrys.addNew();
                        travelorderentry.set("yrpg_biztype", "国内机票");
                        travelorderentry.set("yrpg_useperson", planebill.getString("travelername"));
                        travelorderentry.set("yrpg_startplace", planebill.getString("fromcityname"));
                        travelorderentry.set("yrpg_endplace", planebill.getString("tocityname"));
                        travelorderentry.set("yrpg_starttime", sdf.format(planebill.getDate("takeofftime")));
                        travelorderentry.set("yrpg_endtime", sdf.format(planebill.getDate("landingtime")));
                        travelorderentry.set("yrpg_ticketprice", planebill.getBigDecimal("totalamount"));
                        travelorderentry.set("yrpg_parentorder", planebill.getString("parentordernum"));
                        travelorderentry.set("yrpg_ordertype", getOrderTypeByValue(planebill.getString("ordertype")));
                        travelorderentry.set("yrpg_orderstatus", "已出票(已使用)");
                    }
                }


            }
            // Refreshes the order entry on screen, since it was changed in the model after
            // binding.
            this.getView().updateView("yrpg_travelorderentry");

            //清空行程金额为0的行程的明细分录
            DynamicObjectCollection tripentry = bill.getDynamicObjectCollection("tripentry");
            // compareTo ignores scale, so amounts such as 0.00 also count as zero and have their
            // detail entries cleared.
            for (DynamicObject entry : tripentry) {
                BigDecimal tripamount = entry.getBigDecimal("tripamount");
                if (new BigDecimal(0).compareTo(tripamount) == 0) {
                    DynamicObjectCollection entryentity = entry.getDynamicObjectCollection("entryentity");
                    entryentity.clear();
                }
            }

        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Maps order type codes O, G, T and C to their labels; any other code falls back to the
     * original-order label, and a null code throws NullPointerException from the String switch.
     */
    private String getOrderTypeByValue(String value) {
        switch (value) {
            case "O":
                return "原始单";
            case "G":
                return "改签单";
            case "T":
                return "退票单";
            case "C":
                return "调整单";
            default:
                return "原始单";
        }
    }

    /**
     * Returns the number of a trip area whose city rows include the given city, or an empty string
     * when the city is null or no area matches. When several areas match, the first row of the
     * query result decides.
     */
    private String getAreaNum(DynamicObject to) {
        String areaNum = "";
        if (to != null) {
            QFilter filter = new QFilter(
                    "entryentity.city.number", QCP.equals, to.getString("number")
            );
            DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "",
                    "er_triparea", "number", new QFilter[]{filter}, ""
            );
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    };

    /**
     * Same area lookup as getAreaNum, but from a city number; a null or empty number returns an
     * empty string without querying.
     */
    private String getAreaNumByCitynum(String cityNum) {
        String areaNum = "";
        if (!StringUtils.isEmpty(cityNum)) {
            QFilter filter = new QFilter(
                    "entryentity.city.number", QCP.equals, cityNum
            );
            DataSet dataSet = QueryServiceHelper.queryDataSet(
                    "",
                    "er_triparea", "number", new QFilter[]{filter}, ""
            );
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    }

    /**
     * Returns the hotel saving for one user over startdate through enddate inclusive, and records
     * each day's saving and standard in userbzbyday. For each day, the standard is the value
     * pre-filled in edamountMap, or 0, and it can be replaced by a standard resolved from a booked
     * hotel's city. The hotel cost is the sum of that day's per-room, per-night prices. A saving
     * is recorded only when no in-house hotel was booked that day and the cost is above 0 but
     * below the standard.
     */
    private BigDecimal getHotelPerk(String tripno, Date startdate, Date enddate, BigDecimal zsjyrate,
                                    long userid, Map<String, BigDecimal> edamountMap, Map<String, Object[]> userbzbyday, Long bsjb) {
        //用户花费住宿费情况
        BigDecimal amount = BigDecimal.ZERO;

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        // startdate is reassigned to new Date objects from Calendar, so the caller's Date is not
        // changed.
        while (enddate.compareTo(startdate) >= 0) {
            //逐日计算住宿费低于标准的节约额

            String dateStr = sdf.format(startdate);
            // Key format yyyy-MM-dd-userid must match the one written in afterBindData.
            BigDecimal ed = edamountMap.get(dateStr + "-" + userid);
            if (ed == null) {
                ed = new BigDecimal(0);
            }
            BigDecimal amountdetail = BigDecimal.ZERO;


            // An order overlaps the day when check-in ≤ day < check-out, so the check-out day is
            // not charged. Unlike the order listing in afterBindData, no order status is filtered,
            // and the day is compared at 23:59:59, whatever time of day startdate carries.
            Calendar dayEnd = Calendar.getInstance();
            dayEnd.setTime(startdate);
            dayEnd.set(Calendar.HOUR_OF_DAY, 23);
            dayEnd.set(Calendar.MINUTE, 59);
            dayEnd.set(Calendar.SECOND, 59);
            QFilter oabillnumFilter = new QFilter("oabillnum", QCP.equals, tripno);
            QFilter userFilter = new QFilter("sourcetravelerid", QCP.equals, userid);
            QFilter checkindateFilter = new QFilter("checkindate", QCP.less_equals, dayEnd.getTime());
            QFilter checkoutdateFilter = new QFilter("checkoutdate", QCP.large_than, dayEnd.getTime());

            QFilter[] hotelbillfilters = new QFilter[]{oabillnumFilter, checkindateFilter, checkoutdateFilter, userFilter};
            DynamicObjectCollection hotelbills = QueryServiceHelper.query(
                    "er_hotelbill",
                    "server,cityname,hotelname,id,totalamount,roomcount,checkindate,checkoutdate",
                    hotelbillfilters
            );

            BigDecimal selfhotel = BigDecimal.ZERO;

            for (DynamicObject hotelbill : hotelbills) {
                //根据订单查询城市
                String cityname = hotelbill.getString("cityname");
                String hotelname = hotelbill.getString("hotelname");
                String server = hotelbill.getString("server");
                QFilter cityFilter = null;
                // XIECHENG orders carry a numeric city id in cityname; if it does not parse, no
                // city lookup is made. HUILIANYI orders are matched on their own city code. Orders
                // from any other server keep the raw city name and the current standard.
                if ("XIECHENG".equals(server)) {
                    try {
                        int cityid = Integer.valueOf(cityname);
                        cityFilter = new QFilter("cityid", QCP.equals, cityid);
                    } catch (Exception e) {
                        cityFilter = null;
                    }

                } else if ("HUILIANYI".equals(server)) {
                    cityFilter = new QFilter("yrpg_hlycode", QCP.equals, cityname);
                }
                if (cityFilter != null) {
                    DynamicObjectCollection ercitys = QueryServiceHelper.query("er_city",
                            "admindivisionid.number,admindivisionid.name", new QFilter[]{cityFilter});
                    // The resolved admin division name replaces cityname for the in-house hotel
                    // check. A standard found here overrides ed for the rest of the day, including
                    // later orders.
                    if (ercitys.size() > 0) {
                        cityname = ercitys.get(0).getString("admindivisionid.name");
                        String areaNum = getAreaNumByCitynum(ercitys.get(0).getString("admindivisionid.number"));
                        if (!StringUtils.isEmpty(areaNum)) {
                            QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", QCP.equals,
                                    bsjb);
                            QFilter tripstandardtypeFilter =
                                    new QFilter("entryentity.tripstandardtype.number", QCP.equals, "002");
                            QFilter tripareaFilter =
                                    new QFilter("entryentity.triparea.number", QCP.equals, areaNum);

                            QFilter[] tripstandaccmodationfilters =
                                    new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                            DynamicObject tripstandaccmodation =
                                    QueryServiceHelper.queryOne("er_tripstand_accmodation",
                                            "id,entryentity.standardamount", tripstandaccmodationfilters);
                            if (tripstandaccmodation != null) {
                                ed = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                            }
                        }

                    }
                }
                //查看是否是自家酒店
                QFilter hotelnameFilter = new QFilter("yrpg_hotelname", QCP.equals, hotelname);
                // In-house hotels are matched by exact hotel name and a like filter on the city
                // name.
                QFilter citynameFilter = new QFilter("yrpg_cityname", QCP.like, cityname);
                DynamicObjectCollection selfhotels = QueryServiceHelper.query("yrpg_selfhotel", "id", new QFilter[]{hotelnameFilter, citynameFilter});
                //算出当天的酒店费用
                BigDecimal totalamount = hotelbill.getBigDecimal("totalamount");
                // A room count of zero is treated as one room, so the division below cannot be by
                // zero.
                BigDecimal roomcount = new BigDecimal(1);
                if (hotelbill.getBigDecimal("roomcount").compareTo(new BigDecimal(0)) != 0) {
                    roomcount = hotelbill.getBigDecimal("roomcount");
                }
                // Price per room, then per night when more than one night; 1200 for 2 rooms over 3
                // nights gives 600, then 200.00.
                totalamount = totalamount.divide(roomcount, 2, RoundingMode.HALF_UP);

                Date checkindate = hotelbill.getDate("checkindate");
                Date checkoutdate = hotelbill.getDate("checkoutdate");

                try {
                    checkindate = sdf.parse(sdf.format(checkindate));
                    checkoutdate = sdf.parse(sdf.format(checkoutdate));
                } catch (ParseException e) {
                    throw new RuntimeException(e);
                }
                long difference = checkoutdate.getTime() - checkindate.getTime();
                long daysDifference = difference / (24 * 60 * 60 * 1000);

                BigDecimal days = BigDecimal.valueOf(daysDifference)
                        .setScale(0, RoundingMode.HALF_UP);
                //总天数大于1，取平均值
                if (days.compareTo(BigDecimal.ONE) > 0) {
                    totalamount = totalamount.divide(days, 2, RoundingMode.HALF_UP);
                }

                amountdetail = amountdetail.add(totalamount);
                // For a positive price, any in-house booking makes selfhotel positive, which
                // suppresses the saving for the whole day.
                if (selfhotels.size() > 0) {
                    selfhotel = amountdetail.add(totalamount);
                }

            }

            // Example: standard 400 and cost 300 store {100, 400} and add 100; a day with no
            // orders has cost 0 and records nothing.
            if (selfhotel.compareTo(BigDecimal.ZERO) <= 0
                    && amountdetail.compareTo(ed) < 0 && amountdetail.compareTo(BigDecimal.ZERO) > 0) {
                //没有自家酒店
                userbzbyday.put(userid + "-" + dateStr, new Object[]{ed.subtract(amountdetail), ed});
                amount = amount.add(ed.subtract(amountdetail));
                logger.info("节约奖1："+sdf.format(startdate)+"-"+ed+"-"+amountdetail);
            }

            // Moves to the next calendar day, keeping the time of day.
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(startdate);
            calendar.add(Calendar.DATE, 1);
            startdate = calendar.getTime();
        }


        // Sum of all recorded daily savings for this user and range.
        return amount;

    }


}
