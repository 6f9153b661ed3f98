/*
 * Checks a travel reimbursement bill before it is submitted and asks the user to confirm when it
 * breaks travel standards. beforeDoOperation loads the linked trip request, resolves each
 * traveller's reimbursement level, and from it the allowed train and air seat grades and the
 * accommodation allowance. Accommodation days are split between own-hotel days and ordinary days;
 * getSelfHotelDays gathers them first into the selfHotelDays and offlineSelfHotelDays fields. Every
 * breach is collected into one message shown in an OK/Cancel dialog. The page-cache key
 * "yrpgconfirmOver" links beforeDoOperation, confirmCallBack and afterDoOperation, so a confirmed
 * resubmission skips the checks and the key is cleared after a submit.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.StringUtils;
import kd.sdk.plugin.Plugin;

public class TripReimburseBillSubmitFormPlugin extends AbstractFormPlugin implements Plugin {
    private static Log logger = LogFactory.getLog(TripReimburseBillSubmitFormPlugin.class);
    /**
     * Offline own-hotel days, keyed by departure city name and then destination city name.
     * getSelfHotelDays fills it from invoiced accommodation rows, and beforeDoOperation reads it
     * for each trip card with the same two names; a missing pair counts as zero.
     */
    private HashMap<String, HashMap<String, BigDecimal>> offlineSelfHotelDays = new HashMap<>();
    /**
     * Dates covered by online own-hotel orders (check-in included, check-out excluded). It stays
     * null until getSelfHotelDays runs, so that call must come before the trip-card loop that
     * intersects with it.
     */
    Set<LocalDate> selfHotelDays=null;
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // The flag is read before the operation key is checked. A non-empty value means the user
        // already confirmed the warning and submit was invoked again, so the checks are skipped.
        String isover = this.getView().getPageCache().get("yrpgconfirmOver");
        if (!"submit".equalsIgnoreCase(operateKey)) {
            return;
        } else if (!StringUtils.isEmpty(isover)) {
            return;      //避免回调一次校验一次
        }
        //1.获取单据值
        DynamicObject bill = this.getModel().getDataEntity();


        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        StringBuffer sb = new StringBuffer();  //最终提示信息

        //2.获取个人的报销级别
        DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection("writeoffapply");
        // Validation runs only when the bill is linked to a trip application. With no linked rows
        // sb stays empty, so the submit goes ahead with no dialog.
        if (writeoffapplys.size() > 0) {
            //出差申请行程编码
            String tripno = writeoffapplys.get(0).getString("applybillno");
            //根据编码字段获取行程代办登记单
            QFilter billnoFilter = new QFilter("billno", "=", tripno);
            QFilter[] tripreqfilters = new QFilter[]{billnoFilter};
            // Only the first linked row's application number is used, and index 0 below assumes a
            // trip request bill with that number exists.
            DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill", "billno,yrpg_type,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_startdate,yrpg_tripconfirmentry.yrpg_enddate", tripreqfilters);
            //出差类型
            tripreqbills[0].getDynamicObject("yrpg_type").getString("number");
            // Both maps are keyed by traveller user id. A user who appears in several confirmation
            // rows keeps only the values from the last row read.
            Map<Long, Date> tripconfirm = new HashMap<Long, Date>();     //key：userid   value:出差结束日期
            //行程代办登记单差旅确认单分录
            Map<Long, Integer> confirmday = new HashMap<Long, Integer>(); //出差日期数
            for (DynamicObject tripreqbill : tripreqbills) {
                //差旅确认单分录
                DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                for (DynamicObject tripconfirmentry : tripconfirmentrys) {
                    Date bedate = tripconfirmentry.getDate("yrpg_startdate");
                    Date endate = tripconfirmentry.getDate("yrpg_enddate");
                    long time = endate.getTime() - bedate.getTime();
                    // Whole days between start and end, truncated by integer division. A span of
                    // three days and twenty hours gives 3.
                    int days = (int) (time / (24 * 60 * 60 * 1000));
                    confirmday.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), days);
                    tripconfirm.put(tripconfirmentry.getDynamicObject("yrpg_user").getLong("id"), tripconfirmentry.getDate("yrpg_enddate"));
                }
            }
            Map<Long, Long> bsjb = new HashMap<Long, Long>();   //节约奖级别
            if (tripconfirm.size() > 0) {
                for (Map.Entry<Long, Date> entry : tripconfirm.entrySet()) {
                    //第二步开始只在行程代办登记单出差人中查找
                    //查找该员工十分是其兼职
                    QFilter useridFilter = new QFilter("id", "=", entry.getKey());
                    // Restricts the user lookup to the primary (non part-time) job row, so the
                    // department number and id come from that post.
                    QFilter deptFilter = new QFilter("entryentity.ispartjob", "=", false);
                    QFilter[] userfilters = new QFilter[]{useridFilter, deptFilter};
                    DynamicObject user = QueryServiceHelper.queryOne("bos_user", "id,number,entryentity.dpt.number,entryentity.dpt.id", userfilters);
                    if (user != null) {
                        String userno = user.getString("number");    //人员编号
                        String dptno = user.getString("entryentity.dpt.number");      //部门编码
                        //首先判断部门下是否关联公司
                        Map<String, Object> companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
                        DynamicObject company = null;
                        if (companyMap.size() > 0) {
                            Object companyid = companyMap.get("id");
                            company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
                            dptno = company.getString("number");
                        }
                        QFilter usernumber = new QFilter("user.number", "=", userno);      //此处必须关联上
                        QFilter companyfi = new QFilter("company.number", "=", dptno);
                        QFilter[] reimbursesettingfilters = new QFilter[]{usernumber, companyfi};
                        // A user with no level setting is only logged. No level is then stored in
                        // bsjb, so no seat standards are loaded for them and every seat grade they
                        // claim is flagged.
                        DynamicObject reimbursesetting = QueryServiceHelper.queryOne("er_reimbursesetting_rel", "id,reimburselevel.id", reimbursesettingfilters);
                        if (reimbursesetting != null) {
                            bsjb.put(entry.getKey(), reimbursesetting.getLong("reimburselevel.id"));
                        } else {
                            logger.info("报销级别设置关联表为空");
                        }
                    }
                }
            }


            //3.获取交通工具
            Map<Long, List<String>> hcbz = new HashMap<Long, List<String>>();    //火车标准
            Map<Long, List<String>> fjbz = new HashMap<Long, List<String>>();    //飞机标准
            // For each reimbursement level the enabled train standard is read first and then the
            // enabled air standard. A missing train standard throws before air is checked, and a
            // missing air standard also throws, so both must exist.
            if (bsjb.size() > 0) {
                for (Map.Entry<Long, Long> entry : bsjb.entrySet()) {
                    List<String> hcbzArr = new ArrayList<String>();//火车标准舱等数组
                    //根据人员级别查找交通工具标准
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", entry.getValue());
                    QFilter standardtypeFilter = new QFilter("standardtype", "=", "train");
                    QFilter enableFilter = new QFilter("enable", "=", "1");
                    QFilter[] tripstandardfilters = new QFilter[]{reimburselevelFilter, standardtypeFilter, enableFilter};
                    DynamicObject tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                    if (tripstandard != null) {
                        //获取舱等,此处存在逗号，则一个标准有多个舱等
                        String cabinstr = tripstandard.getString("cabinstr");
                        if (!StringUtils.isEmpty(cabinstr)) {
                            // cabinstr holds comma-separated seat grade names. Each piece is kept
                            // exactly as written and later compared with the seat grade's display
                            // name.
                            String[] cabstrs = cabinstr.split(",");
                            for (String cabstr : cabstrs) {
                                hcbzArr.add(cabstr);
                            }
                        }
                        hcbz.put(entry.getKey(), hcbzArr);
                        //继续查找飞机标准
                        List<String> fjbzArr = new ArrayList<String>();//飞机标准舱等数组
                        standardtypeFilter = new QFilter("standardtype", "=", "air");
                        tripstandardfilters = new QFilter[]{reimburselevelFilter, standardtypeFilter, enableFilter};
                        tripstandard = QueryServiceHelper.queryOne("er_tripstandard_vehicle", "id,number,cabinstr", tripstandardfilters);
                        if (tripstandard != null) {
                            //获取舱等,此处存在逗号，则一个标准有多个舱等
                            String cabinstr1 = tripstandard.getString("cabinstr");
                            if (!StringUtils.isEmpty(cabinstr1)) {
                                String[] cabstrs = cabinstr1.split(",");
                                for (String cabstr : cabstrs) {
                                    fjbzArr.add(cabstr);
                                }
                            }
                            fjbz.put(entry.getKey(), fjbzArr);
                        } else {
                            throw new KDBizException("人员级别对应交通工具标准(飞机)未维护!");
                        }

                    } else {
                        throw new KDBizException("人员级别对应交通工具标准(火车)未维护!");
                    }
                }
            }

            //4.获取发票所在公司
            DynamicObjectCollection invoiceentrys = bill.getDynamicObjectCollection("invoiceentry");
            // Maps each invoice number to the issuing company name. If an invoice number repeats,
            // the last row wins. getSelfHotelDays uses it to find offline own-hotel invoices.
            Map<String, String> fpxx = new HashMap<>();
            for (DynamicObject invoiceentry : invoiceentrys) {
                fpxx.put(invoiceentry.getString("invoiceno"), invoiceentry.getString("makeoutcompname"));
            }
            //开始核算住宿标准
            //解析分录：1.获取人员姓名2.获取交通工具费用项目，此处根据设置项目
            Map<Long, BigDecimal> cced = new HashMap<Long, BigDecimal>();      //计算值
            BigDecimal sumbxamount = new BigDecimal(0);     //此处累计出差行程总费用
            BigDecimal sumamount = new BigDecimal(0);      //融合自有酒店的总费用(自有酒店金额计算 = 计算停留天数和住宿标准)
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            //获取所有费用明细中住宿子项为线上且开票公司有自有酒店的住宿总天数
            getSelfHotelDays(bill,fpxx);
            for (int i = 0; i < tripentrys.size(); i++) {
                DynamicObject tripentry = tripentrys.get(i);
                //出差人
                long userid = (Long) tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
                //1.单独核算该行程住宿
                //根据人员id查询出差行程时间
                //查找出目的地的区域
                DynamicObject to = tripentry.getDynamicObject("to");
                String areaNum = getAreaNum(to);


                Date conenddate = tripconfirm.get(userid);   //申请单出差结束时间
                Date thisbegindate = tripentry.getDate("startdate");  //本行程出差开始时间
                Date thisenddate = tripentry.getDate("enddate");   //本行程出差结束时间
                BigDecimal thisdays = BigDecimal.ZERO;//本行程住宿天数
                String fromName = tripentry.getDynamicObject("from").getString("name");
                String toName = tripentry.getDynamicObject("to").getString("name");
                // Offline own-hotel days that were invoiced for the same departure and destination
                // names as this card. It falls back to zero when either key is absent.
                BigDecimal invoiceDays = (offlineSelfHotelDays.get(fromName) == null ? BigDecimal.ZERO : offlineSelfHotelDays.get(fromName).get(toName) == null ? BigDecimal.ZERO : offlineSelfHotelDays.get(fromName).get(toName));
                BigDecimal onLineDays = BigDecimal.ZERO;
                Set<LocalDate> datesInRange =null;
                // When the application ends on or before this card's end, only dates from the card
                // start up to the application end count. If the application ended before the card
                // began, no dates count. Otherwise the card's own start-to-end range is used. Each
                // range leaves out its end date.
                if (conenddate.compareTo(thisenddate) <= 0) {   //申请单结束时间<本单结束时间
                    //只算当天
                    if (conenddate.compareTo(thisbegindate) >= 0) {//当天在行程结束时间内
                        datesInRange = getDatesInRange(thisbegindate, conenddate);
                    }else{
                        datesInRange = new HashSet<>();
                    }
                } else {
                    //正常的开始时间和结束时间段
                    datesInRange = getDatesInRange(thisbegindate, thisenddate);
                }
                //计算行程出差主体开票的天数与本行程的天数交集
                // 计算两个集合的交集
                datesInRange.retainAll(selfHotelDays);
                //本行程与线上结算的自有酒店交集的天数
                onLineDays = new BigDecimal(datesInRange.size());
                //自有酒店共计住宿天数
                BigDecimal  selfEntryDays = invoiceDays.add(onLineDays);
                //自有酒店计算标准金额（取行程代办登记单自有酒店标准和实际补助标准中的最大值，不重复计算金额）
                BigDecimal zyjdbz=BigDecimal.ZERO;
                // The own-hotel rate is taken as the highest yrpg_amount among own hotels whose
                // city name equals the destination name. It stays zero when no own-hotel days
                // apply.
                if(selfEntryDays.compareTo(BigDecimal.ZERO)>0){
                    //查找自有酒店标准，取同城市最大的结算标准
                    QFilter qFilter = new QFilter("yrpg_cityname", "=",to.getString("name"));
                    DynamicObjectCollection selfhotels = QueryServiceHelper.query("yrpg_selfhotel", "yrpg_amount", qFilter.toArray());
                    for (DynamicObject selfhotel : selfhotels) {
                        if(zyjdbz.compareTo(selfhotel.getBigDecimal("yrpg_amount"))<0){
                            zyjdbz = selfhotel.getBigDecimal("yrpg_amount");
                        }
                    }
                    if(selfhotels==null){
                        throw new KDBizException(to.getString("name")+"未维护自有酒店标准!");
                    }
                }
                logger.info(toName+"线上自有酒店住宿总天数@@："+selfEntryDays.toString());
                logger.info(toName+"自有酒店住宿标准@@："+zyjdbz.toString());

                BigDecimal zsbz = new BigDecimal(0);    //住宿标准
                if (conenddate.compareTo(thisenddate) <= 0) {   //申请单结束时间<本单结束时间
                    //只算当天
                    if (conenddate.compareTo(thisbegindate) >= 0) {//当天在行程结束时间内
                        // Formatting and reparsing with the day pattern removes the time of day,
                        // so the difference counts calendar days. A start at 10:00 on day 1 and an
                        // end at 08:00 on day 3 give 2. On a ParseException thisdays stays zero.
                        try {
                            String strbegin = sdf.format(thisbegindate);
                            String strend = sdf.format(conenddate);
                            Date star = sdf.parse(strbegin);
                            Date endDay = sdf.parse(strend);
                            long starTime = star.getTime();
                            long endTime = endDay.getTime();
                            long num = endTime - starTime;//时间戳相差的毫秒数
                            long days = num / 24 / 60 / 60 / 1000;
                            thisdays = new BigDecimal((int) days);
                        } catch (ParseException exc) {
                            exc.printStackTrace();
                        }
                    }
                } else {
                    //正常的开始时间和结束时间段
                    try {
                        String strbegin = sdf.format(thisbegindate);
                        String strend = sdf.format(thisenddate);
                        Date star = sdf.parse(strbegin);
                        Date endDay = sdf.parse(strend);
                        long starTime = star.getTime();
                        long endTime = endDay.getTime();
                        long num = endTime - starTime;//时间戳相差的毫秒数
                        long days = num / 24 / 60 / 60 / 1000;
                        thisdays = new BigDecimal((int) days);
                    } catch (ParseException exc) {
                        exc.printStackTrace();
                    }
                }
                // An allowance is added only when the destination maps to a trip area and the card
                // has at least one day. Cards outside any area add nothing to the total.
                if(!StringUtils.isEmpty(areaNum)&&thisdays.compareTo(BigDecimal.ZERO)>0){
                    BigDecimal selfAmount=BigDecimal.ZERO;
                    logger.info("节约奖级别："+bsjb.get(userid));
                    //住宿补助标准
                    QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=", bsjb.get(userid));
                    // Accommodation standards are matched by the traveller's level, standard type
                    // number "002" and the destination's area number. A missing match stops the
                    // submit with the card number.
                    QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=", "002");
                    QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=", areaNum);
                    QFilter[] tripstandaccmodationfilters = new QFilter[]{reimburselevelFilter, tripstandardtypeFilter, tripareaFilter};
                    //此处后期可优化，无需每次查询，查出后按区域和人员级别存键值对后从map中取
                    DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne("er_tripstand_accmodation", "id,entryentity.standardamount", tripstandaccmodationfilters);
                    if (tripstandaccmodation == null) {
                        throw new KDBizException("行程卡片" + (i + 1) + "存在住宿补助标准未维护的差旅项目");
                    }
                    zsbz = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
                    //同城市按照最大取一个金额
                    if(zsbz.compareTo(zyjdbz)>0){
                        zyjdbz = zsbz;
                    }
                    //按（本行程单独计算本行程与自有酒店标准重合天数，然后取currentpgsurplus和自有酒店标准的最大值）再减去自有酒店天数
                    if(thisdays.compareTo(selfEntryDays)>0){
                        thisdays = thisdays.subtract(selfEntryDays);
                        selfAmount = selfEntryDays.multiply(zyjdbz);
                    }else {
                        //本行程计算金额后，自有酒店天数完全跟本行程天数交集，所以本行程住宿天数为零
                        selfAmount = thisdays.multiply(zyjdbz);
                        thisdays = BigDecimal.ZERO;
                    }
                    BigDecimal standerAmount = BigDecimal.ZERO;
                    // Adds this card's amount to the traveller's running total, so several cards
                    // for the same person are summed.
                    if (cced.containsKey(userid)) {
                        standerAmount = cced.get(userid).add(thisdays.multiply(zsbz)).add(selfAmount);
                    } else {
                        standerAmount = thisdays.multiply(zsbz).add(selfAmount);
                    }

                    cced.put(userid, standerAmount);
                }

                //2.交通工具报销明细
                DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
                for (int j = 0; j < entryentitys.size(); j++) {
                    DynamicObject entryentity = entryentitys.get(j);
                    //2.1判断费用项目
                    DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                    //飞机
                    if ("001".equals(expenseitem.getString("number"))) {
                        DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                        if (mulseatgrades.size() == 0) {
                            throw new KDBizException("行程卡片" + (i + 1) + "存在飞机座位等级为空的差旅项目");
                        }
                        DynamicObject mulseatgrade = mulseatgrades.get(0).getDynamicObject("fbasedataid");
                        String settlementtype = entryentity.getString("settlementtype");   //结算方式
                        if (mulseatgrade == null) {   //未选择
                            throw new KDBizException("行程卡片" + (i + 1) + "存在飞机座位等级为空的差旅项目");
                        }
                        String mulseatgradename = mulseatgrade.getString("name");
                        if (!"2".equals(settlementtype)) {
                            //结算方式为2的不用判断
                            List<String> fjbzList = fjbz.get(userid);
                            //取明细中舱等比较
                            // A traveller with no level has no standard, so any seat grade is a
                            // breach. One seat-grade warning per card; the card's later rows are
                            // still scanned, so its accommodation amounts are summed.
                            if ((fjbzList == null || !fjbzList.contains(mulseatgradename)) && sb.indexOf("行程卡片" + (i + 1) + "存在") < 0) {
                                sb.append("行程卡片" + (i + 1) + "存在飞机座位超出等级标准的差旅项目\n");
                            }
                        }
                    }
                    //火车
                    if ("006".equals(expenseitem.getString("number"))) {
                        DynamicObjectCollection mulseatgrades = entryentity.getDynamicObjectCollection("mulseatgrade");
                        if (mulseatgrades.size() == 0) {
                            throw new KDBizException("行程卡片" + (i + 1) + "存在火车座位等级为空的差旅项目");
                        }
                        DynamicObject mulseatgrade = mulseatgrades.get(0).getDynamicObject("fbasedataid");
                        String settlementtype = entryentity.getString("settlementtype");   //结算方式
                        if (mulseatgrade == null) {   //未选择
                            throw new KDBizException("行程卡片" + (i + 1) + "存在火车座位等级为空的差旅项目");
                        }
                        String mulseatgradename = mulseatgrade.getString("name");
                        if (!"2".equals(settlementtype)) {
                            //结算方式为2的不用判断
                            List<String> hcbzList = hcbz.get(userid);
                            if ((hcbzList == null || !hcbzList.contains(mulseatgradename)) && sb.indexOf("行程卡片" + (i + 1) + "存在") < 0) {
                                sb.append("行程卡片" + (i + 1) + "存在火车座位超出等级标准的差旅项目\n");
                            }
                        }
                    }
                    // Expense item "002" rows are accommodation claims. Their original amounts are
                    // added to the total that the allowance is compared with.
                    if ("002".equals(expenseitem.getString("number"))) {
                        //累加报销金额
                        BigDecimal orientryamount = entryentity.getBigDecimal("orientryamount");
                        sumbxamount = sumbxamount.add(orientryamount);
                    }
                }
            }

            // The allowance is compared with the claimed accommodation total for the whole bill,
            // not per traveller. A lower allowance adds a warning rather than blocking the submit.
            for (Map.Entry<Long, BigDecimal> entry : cced.entrySet()) {
                sumamount = sumamount.add(entry.getValue());

            }
            logger.info("@@住宿总额度：" + sumamount);
            logger.info("@@总报销费用：" + sumbxamount);
            if (sumamount.compareTo(sumbxamount) < 0) {
                sb.append("住宿费总额度为" + sumamount.setScale(2) + ",小于总报销费用" + sumbxamount.setScale(2) + "\n");
            }


        }

        logger.info("@@提示信息：" + sb);
        // Any warning cancels this submit and opens an OK/Cancel dialog. The flag is stored so
        // that, after the user confirms, the resubmit skips these checks.
        if (sb.length() > 0) {
            String CALLBACKID = "yrpgconfirmOver";
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID, this);
            String confirmTip = sb.toString();
            this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default, confirmCallBacks);
            this.getView().getPageCache().put("yrpgconfirmOver", "true");
            args.setCancel(true);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {

        super.confirmCallBack(messageBoxClosedEvent);

        // Only the dialog opened with this callback id is handled here. Other dialogs pass through
        // to the base class.
        if ("yrpgconfirmOver".equals(messageBoxClosedEvent.getCallBackId())) {
            // On confirmation the bill is marked with yrpg_isover and submit is invoked again. The
            // cached flag makes beforeDoOperation return early for that call.
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                //是
                this.getModel().getDataEntity().set("yrpg_isover", true);
                this.getView().invokeOperation("submit");

            } else {
                //否
                this.getView().getPageCache().remove("yrpgconfirmOver");

            }
        }
    }

    /**
     * Returns the number of the first trip area whose city entries include the destination city's
     * number. It returns an empty string when the destination is null or no area matches, and the
     * caller then skips the allowance.
     */
    private String getAreaNum(DynamicObject to) {
        String areaNum = "";
        if(to!=null){
            QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
            DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[]{filter}, "");
            if (dataSet.hasNext()) {
                Row next = dataSet.next();
                areaNum = next.getString("number");
            }
            dataSet.close();
        }
        return areaNum;
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateKey = operate.getOperateKey();
        // The flag is removed after every submit, so a later submit of the same page is validated
        // again.
        if ("submit".equalsIgnoreCase(operateKey)) {
            //所有提交的操作完成后清除缓存
            this.getView().getPageCache().remove("yrpgconfirmOver");
        }

    }
    //获取所有费用明细中住宿子项为线上且开票公司有自有酒店的住宿总天数
    private void getSelfHotelDays(DynamicObject tripReimburse,Map<String, String> fpxx) {
        Set<LocalDate> allDays=new HashSet<>();
        offlineSelfHotelDays.clear();
        for(DynamicObject tripentry:tripReimburse.getDynamicObjectCollection("tripentry")){
            for(DynamicObject entryentity:tripentry.getDynamicObjectCollection("entryentity")){
                DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
                 if(expenseitem==null){
                    // Any detail row with no expense item stops the submit. Because this runs
                    // before the card loop, the later number checks can assume the item is
                    // present.
                    throw new KDBizException("存在费用项目为空的报销分录，请检查后再提交");
                }
                if("002".equals(expenseitem.getString("number"))){  //住宿费
                   String ordernum = entryentity.getString("ordernum");
                   DynamicObject selfhotel = null;
                    if(!StringUtils.isEmpty(ordernum)){
                        //1.先根据订单号找出酒店名称orderstatus
                        DynamicObject hotelBill = QueryServiceHelper.queryOne("er_hotelbill", "hotelname,checkindate,checkoutdate", new QFilter[]{new QFilter("ordernum", "=", ordernum).and(new QFilter("orderstatus", "in", new String[]{"5", "7"}))});
                        if(hotelBill!=null){
                            if(!StringUtils.isEmpty(hotelBill.getString("hotelname"))){
                                QFilter invoicingFilter = new QFilter("yrpg_hotelname", "=", hotelBill.getString("hotelname"));
                                logger.info("自有酒店名称："+hotelBill.getString("hotelname"));
                                QFilter[] selfhotelfilters = new QFilter[]{invoicingFilter};
                                selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);
                                if(selfhotel!=null){
                                    //该订单为自有线上
                                    Date checkindate = hotelBill.getDate("checkindate");    //线上以订单为准
                                    Date checkoutdate = hotelBill.getDate("checkoutdate");  //线上以订单为准

                                    allDays.addAll(getDatesInRange(checkindate,checkoutdate));
                                }
                            }
                        }
                    }else{
                        //线下获取发票号所在分录的开票公司是否有自有酒店
                        String invoicenoentry = entryentity.getString("invoiceno_entry");
                        String kpcompany = fpxx.get(invoicenoentry);
                        QFilter invoicingFilter = new QFilter("yrpg_invoicing", "=", kpcompany);
                        QFilter[] selfhotelfilters = new QFilter[]{invoicingFilter};
                        selfhotel = QueryServiceHelper.queryOne("yrpg_selfhotel", "id,number,yrpg_invoicing,yrpg_amount", selfhotelfilters);
                        BigDecimal invoiceDays = BigDecimal.ZERO;
                        if(selfhotel!=null){

                            tripentry.getString("id");

                            String from = tripentry.getDynamicObject("from").getString("name");
                            String to = tripentry.getDynamicObject("to").getString("name");
                            // A null day count adds zero, so the route still gets an entry in the
                            // map.
                            BigDecimal caldaycount = entryentity.getBigDecimal("caldaycount") == null ? BigDecimal.ZERO : entryentity.getBigDecimal("caldaycount");
                            //按出发地、目的地累计线下自有酒店天数
                            HashMap<String, BigDecimal> innerMap = null;
                            // Adds to an existing route total when one exists and starts a new one
                            // otherwise. The inner map is put back so that a newly created map is
                            // stored.
                            if (offlineSelfHotelDays.containsKey(from)) {
                                innerMap = offlineSelfHotelDays.get(from);
                                if (innerMap.containsKey(to)) {
                                    invoiceDays = innerMap.get(to).add(caldaycount);
                                } else {
                                    invoiceDays = caldaycount;
                                }
                            } else {
                                innerMap = new HashMap<>();
                                invoiceDays = caldaycount;
                            }
                            innerMap.put(to, invoiceDays);
                            offlineSelfHotelDays.put(from, innerMap);
                        }


                    }




                }

            }
        }
        // Replaces the previous set on each call, so the dates reflect only the bill just scanned.
        selfHotelDays=allDays;
        logger.info("所有行程线上自有酒店住宿总天数："+selfHotelDays);

    }

    private static LocalDate convertToDate(Date date) {
        // Conversion uses the JVM's default time zone, so the calendar date depends on where the
        // server runs.
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static Set<LocalDate> getDatesInRange(Date startDate, Date endDate) {
        Set<LocalDate> dates = new HashSet<>();
        LocalDate current = convertToDate(startDate);

        // The end date itself is excluded, so the set holds nights. A start three days before the
        // end yields the start day and the next two days. An end on or before the start yields an
        // empty set.
        while (!current.isAfter(convertToDate(endDate)) && !current.isEqual(convertToDate(endDate))) {
            dates.add(current);
            current = current.plusDays(1);
        }

        return dates;
    }


}
