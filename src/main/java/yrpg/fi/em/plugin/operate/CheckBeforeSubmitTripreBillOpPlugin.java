/*
 * Before a travel request is submitted, this plugin checks it and aborts the operation with a
 * KDBizException on the first rule that fails. It takes the travellers of each trip row: the row's
 * traveller list if "istravelers" is set, otherwise the header applier. Each trip must keep the
 * same travellers as the trip before it. For the first trip, every traveller is checked against
 * other travel requests: confirmed trip rows and the first batch of change history must not
 * overlap the trip's dates. Every later trip must start on the day the previous trip ended.
 */
package yrpg.fi.em.plugin.operate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.sdk.plugin.Plugin;

public class CheckBeforeSubmitTripreBillOpPlugin extends AbstractOperationServicePlugIn implements Plugin {
    /**
     * 在事务内执行之前触发该事件
     *
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {

        super.beforeExecuteOperationTransaction(e);

        // 从传递进来的参数中获取单据数据包
        DynamicObject[] bills = e.getDataEntities();

        // 日期格式
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");


        // 对单据开始进行逐一处理
        for (DynamicObject bill : bills) {
            // 保存上一条行程的出差人，用于比较
            // The traveller list from the previous trip starts empty for each bill, so the first
            // trip of a bill is not compared with the bill before it.
            List<Long> userlists_history = new ArrayList<>();
            // 抽取分录集合
            DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
            Boolean istravelers = bill.getBoolean("istravelers");
            List<Long> userlists
                = null;
            Date begindate = null;
            Date enddate = null;
            Date enddatePre = null;
            // 遍历行程分录
            for (int i = 0; i < tripentrys.size(); i++) {
                // A fresh list is built for every trip, so the history always holds only the
                // immediately preceding trip's travellers.
                userlists = new ArrayList<>();
                // 多次行程出差人一致性校验
                if (istravelers) {
                    DynamicObject tripentry = tripentrys.get(i);
                    DynamicObjectCollection travelers = tripentry.getDynamicObjectCollection("travelers");
                    // 遍历当前行程出差人，逐个与上一条行程的出差人对比，不一致则报错
                    long id;
                    for (DynamicObject traveler : travelers) {
                        DynamicObject basedataObj = traveler.getDynamicObject("fbasedataid");
                        id = (long) basedataObj.getPkValue();
                        // Fails when a previous trip exists and either the traveller counts differ
                        // or this traveller is absent: previous [1,2] with current [2,3] throws at
                        // id 3, and previous [1,2] with current [1] throws on the size check.
                        if (userlists_history.size() != 0 && !(userlists_history.size() == travelers.size() && userlists_history.contains(id))) {
                            throw new KDBizException("多次行程出差人不一致！");
                        } else {
                            userlists.add(id);
                        }
                    }
                } else {
                    // Without per-trip travellers, the list holds just the applier id, so only its
                    // first element needs comparing.
                    if (userlists_history.size() != 0 && !userlists_history.get(0).equals(bill.getDynamicObject("applier").getLong("id"))) {
                        throw new KDBizException("多次行程出差人不一致！");
                    } else {
                        userlists.add(bill.getDynamicObject("applier").getLong("id"));
                    }
                }

                // The current trip becomes the reference for the next trip's consistency check.
                userlists_history = userlists;
                begindate = tripentrys.get(i).getDate("startdate");
                enddate = tripentrys.get(i).getDate("enddate");

                // 第一条行程校验历史行程重合，其余行程校验与上一条行程的连续性
                if (i == 0) {
                    // 1.先取出 tripreqbill所有单据 以出差人id、begindate、enddate、!=billno 作为筛选条件 查找所有相符的
                    // 2.排除状态为H的单据及状态为I且未下推的单据，逐个遍历比较
                    // 3.遍历每个单据的行程确认分录，把员工确认为是的行的时间与当前行程比较（时间范围有交集则报错）
                    for (int j = 0; j < userlists.size(); j++) {
                        // Only the first trip's dates are checked for overlap; the query finds
                        // other requests (any bill number but this one) where this traveller has a
                        // trip row with start <= this end and end >= this begin.
                        QFilter travelerFilter = new QFilter("tripentry.travelers.fbasedataid.id", "=", userlists.get(j));
                        QFilter startFilter = new QFilter("tripentry.startdate", "<=", enddate);
                        QFilter endFilter = new QFilter("tripentry.enddate", ">=", begindate);
                        QFilter billnoFilter = new QFilter("billno", "!=", bill.getString("billno"));
                        QFilter[] tripFilters = new QFilter[]{travelerFilter, startFilter, endFilter, billnoFilter};
                        DynamicObject[] tripreqbills = BusinessDataServiceHelper.load("er_tripreqbill"
                                            , "billno,billstatus,tripentry.startdate,tripentry.enddate,tripentry.travelers,yrpg_tripconfirmentry.yrpg_startdate,yrpg_tripconfirmentry.yrpg_enddate,yrpg_tripconfirmentry.yrpg_user,yrpg_tripconfirmentry.yrpg_isconfirm"
                                            , tripFilters);
                        for (DynamicObject tripreqbill : tripreqbills) {
                            // 跳过状态为H的单据及状态为I且未下推的单据
                            if ("H".equals(tripreqbill.getString("billstatus")) || ("I".equals(tripreqbill.getString("billstatus")) && !BFTrackerServiceHelper.isPush("er_tripreqbill", (long) tripreqbill.getPkValue()))) {
                                continue;
                            }
                            // 遍历行程确认分录，查找当前出差人已确认的行
                            DynamicObjectCollection tripconfirmentrys = tripreqbill.getDynamicObjectCollection("yrpg_tripconfirmentry");
                            // 是否不存在当前出差人已确认的行程
                            boolean noConfirmedTrip = true;
                            for (int k = 0; k < tripconfirmentrys.size(); k++) {
                                String id = tripconfirmentrys.get(k).getDynamicObject("yrpg_user").getString("id");
                                // The user id is read as a string, so the traveller's long id is
                                // turned into a string before comparing.
                                if (id.equals(userlists.get(j) + "") && tripconfirmentrys.get(k).getBoolean("yrpg_isconfirm")) {
                                    Date startDate = tripconfirmentrys.get(k).getDate("yrpg_startdate");
                                    Date endDate = tripconfirmentrys.get(k).getDate("yrpg_enddate");
                                    // Both ends are inclusive: a confirmed trip from the 5th to
                                    // the 10th and a new trip from the 10th to the 12th share the
                                    // 10th and fail.
                                    if ((startDate.compareTo(enddate) < 0 || startDate.compareTo(enddate) == 0) &&
                                        (endDate.compareTo(begindate) > 0 || endDate.compareTo(begindate) == 0)) {
                                        throw new KDBizException(tripconfirmentrys.get(k).getDynamicObject("yrpg_user").getString("name") + "于单据编码为" + tripreqbill.getString("billno") + "的出差申请单中存在重合的历史行程！");
                                    }
                                    // A confirmed row that does not overlap clears the flag, so
                                    // the matched request is accepted for this traveller.
                                    noConfirmedTrip = false;
                                }
                            }
                            // The request matched the date query but nothing confirmed disproves
                            // the overlap, so the traveller's name is looked up for the error
                            // message.
                            if (noConfirmedTrip) {
                                // 按出差人id查询姓名
                                QFilter idFilter = new QFilter("id", "=", userlists.get(j));
                                QFilter[] userFilters = new QFilter[]{idFilter};
                                DynamicObject[] userInfo = BusinessDataServiceHelper.load("bos_user", "id,name", userFilters, null);
                                throw new KDBizException(userInfo[0].getString("name") + "于单据编码为" + tripreqbill.getString("billno") + "的出差申请单中存在重合的历史行程！");
                            }
                        }


                        // 再查找变更历史，不考虑员工确认
                        QFilter historyTravelerFilter = new QFilter("tripchangehistoryentry.historytripchangetravel.fbasedataid.id", "=", userlists.get(j));
                        // The change-history search uses the same inclusive overlap and
                        // bill-number exclusion, on the history traveller and dates, and it
                        // ignores employee confirmation.
                        QFilter historyStartFilter = new QFilter("tripchangehistoryentry.historystartdate", "<=", enddate);
                        QFilter historyEndFilter = new QFilter("tripchangehistoryentry.historyenddate", ">=", begindate);
                        QFilter historyBillnoFilter = new QFilter("billno", "!=", bill.getString("billno"));
                        QFilter[] historyFilters = new QFilter[]{historyTravelerFilter, historyStartFilter, historyEndFilter, historyBillnoFilter};
                        DynamicObject[] tripreqhistorybills = BusinessDataServiceHelper.load("er_tripreqbill"
                                , "billno,billstatus,tripchangehistoryentry.historystartdate,tripchangehistoryentry.historyenddate,tripchangehistoryentry.changetime"
                                , historyFilters);
                        for (DynamicObject tripreqhistorybill : tripreqhistorybills) {
                            // 跳过状态为H、I、E的单据
                            if ("H".equals(tripreqhistorybill.getString("billstatus")) || "I".equals(tripreqhistorybill.getString("billstatus")) || "E".equals(tripreqhistorybill.getString("billstatus"))) {
                                continue;
                            }
                            // 取变更历史分录
                            DynamicObjectCollection tripchangehistoryentry = tripreqhistorybill.getDynamicObjectCollection("tripchangehistoryentry");
                            Date changetime = null;
                            Date historystartdate;
                            Date historyenddate;
                            for (int n = 0; n < tripchangehistoryentry.size(); n++) {
                                // The first row's change time fixes which change batch is
                                // compared; rows stamped with a different time are ignored.
                                if (changetime == null) {
                                    changetime = tripchangehistoryentry.get(n).getDate("changetime");
                                }
                                // 只比较与第一行变更时间相同的变更历史
                                if (changetime.compareTo(tripchangehistoryentry.get(n).getDate("changetime")) == 0) {
                                    historystartdate = tripchangehistoryentry.get(n).getDate("historystartdate");
                                    historyenddate = tripchangehistoryentry.get(n).getDate("historyenddate");
                                    // Same inclusive test as the confirmation check: history from
                                    // the 1st to the 3rd against a new trip from the 3rd to the
                                    // 6th fails.
                                    if (historystartdate.compareTo(enddate) <= 0 && historyenddate.compareTo(begindate) >= 0) {
                                        // 按出差人id查询姓名
                                        QFilter idFilter = new QFilter("id", "=", userlists.get(j));
                                        QFilter[] userFilters = new QFilter[]{idFilter};
                                        DynamicObject[] userInfo = BusinessDataServiceHelper.load("bos_user", "id,name", userFilters, null);
                                        throw new KDBizException(userInfo[0].getString("name") + "于单据编码为" + tripreqhistorybill.getString("billno") + "的出差申请单未审批通过的变更历史中存在重合的历史行程！");
                                    }
                                }
                            }
                        }


                    }

                } else {
                    // Each trip after the first must start exactly on the previous trip's end
                    // date; a gap or an overlap of any size fails. The message uses i and i+1 as
                    // one-based positions, so a fault at index 1 reports trips 1 and 2.
                    enddatePre = tripentrys.get(i - 1).getDate("enddate");
                    if (begindate.compareTo(enddatePre) != 0) {
                        throw new KDBizException("第" + i + "条行程的结束日期与第" + (i + 1) + "条行程的开始日期不连续，请重新调整行程日期！");
                    }
                }
            }

        }
    }


}
