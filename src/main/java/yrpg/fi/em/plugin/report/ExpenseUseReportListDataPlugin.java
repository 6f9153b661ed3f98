/*
 * Builds the rows of an expense-usage report from the report's filter panel: each filled-in field
 * becomes a query filter, and one column mapping is run against five bill entities (daily, public
 * and trip reimbursements, checking-pay bills and the yrpg_bgreduce budget reduction bill). The
 * five data sets are unioned and left-joined to dimension member mapping 001 to attach a budget
 * organization per cost center. They are then narrowed in memory by organization, expense item and
 * cost element, and sorted by bill number. Filters whose fields are empty are left as null entries
 * in the filter arrays.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.earlywarn.kit.StringUtil;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.sdk.plugin.Plugin;

public class ExpenseUseReportListDataPlugin extends AbstractReportListDataPlugin implements Plugin {
    /**
     * Entry point called by the report framework with the current filter values; the second
     * parameter is never read.
     */
    @Override
    public DataSet query(ReportQueryParam reportQueryParam, Object o) throws Throwable {
        FilterInfo filterInfo = reportQueryParam.getFilter();
        // Free-text fragment matched anywhere inside billno through a like pattern wrapped in
        // percent signs.
        String yrpg_number = filterInfo.getString("yrpg_number");
        //公司
        DynamicObjectCollection orgList = filterInfo.getDynamicObjectCollection("yrpg_org");
        //费用项目
        DynamicObjectCollection expenseList = filterInfo.getDynamicObjectCollection("yrpg_expense");
        //成本要素
        DynamicObjectCollection costelemList = filterInfo.getDynamicObjectCollection("yrpg_costelem_query");
        //单据状态
        String yrpg_status = filterInfo.getString("yrpg_status");
        //申请日期
        Date yrpg_startdate = filterInfo.getDate("yrpg_startdate");
        Date yrpg_enddate = filterInfo.getDate("yrpg_enddate");
        //审批日期
        Date yrpg_audit_startdate = filterInfo.getDate("yrpg_audit_startdate");
        Date yrpg_audit_enddate = filterInfo.getDate("yrpg_audit_enddate");
        // Each bound is built only when its date is set, so either end of the range can stay open.
        // The comparison is on yrpg_bgdate, the column reported as yrpg_deductiondate, not on
        // bizdate.
        QFilter startFilter = yrpg_startdate != null ? new QFilter("yrpg_bgdate", ">=", yrpg_startdate) : null;
        QFilter endFilter = yrpg_enddate != null ? new QFilter("yrpg_bgdate", "<=", yrpg_enddate) : null;
        //审批日期
        QFilter auditStartFilter = yrpg_audit_startdate != null ? new QFilter("auditdate", ">=", yrpg_audit_startdate) : null;
        // Both audit bounds are inclusive and compare the standard auditdate field of every
        // entity.
        QFilter auditEndFilter = yrpg_audit_enddate != null ? new QFilter("auditdate", "<=", yrpg_audit_enddate) : null;
        //单据编号
        QFilter numberFilter = StringUtil.isNotEmpty(yrpg_number) ? new QFilter("billno", "like", "%" + yrpg_number + "%") : null;
        //单据状态（指标扣减单的C状态按E展示）
        QFilter statusFilter = null;
        QFilter bgReduceStatusFilter = null;
        // yrpg_status arrives as comma-separated status codes; empty fragments are dropped, so
        // "A,,E" yields [A, E].
        if(StringUtil.isNotEmpty(yrpg_status)){
            List<String> statusList = new ArrayList<String>();
            for(String status:yrpg_status.split(",")){
                if(StringUtil.isNotEmpty(status)){
                    statusList.add(status);
                }
            }
            // The reduction bill reports a stored C as E, so its status list is rewritten. C is
            // removed because no reduction row is ever shown as C, and C is added when E is
            // requested so stored C rows appear under E. Example: "C,E" gives [C, E] for the
            // reimbursement bills but [E, C] for reduction bills, and "C" alone leaves the
            // reduction list empty.
            List<String> bgReduceStatusList = new ArrayList<String>();
            for(String status:statusList){
                if(!"C".equals(status)){
                    bgReduceStatusList.add(status);
                }
            }
            if(statusList.contains("E")){
                bgReduceStatusList.add("C");
            }
            // The unmodified list applies to the four reimbursement and payment entities.
            statusFilter = new QFilter("billstatus", "in", statusList);
            bgReduceStatusFilter = new QFilter("billstatus", "in", bgReduceStatusList);
        }
        //公司（预算组织名称）
        QFilter orgFilter = null;
        // Selected companies are matched by their name against showdimmember of the mapping, not
        // by id. This filter is used only in the mapping query, never on the bill queries.
        if(orgList!=null && orgList.size()>0){
            List<String> orgNames = new ArrayList<String>();
            for(DynamicObject org:orgList){
                orgNames.add(org.getString("name"));
            }
            orgFilter = new QFilter("entryentity.showdimmember", "in", orgNames);
        }
        //查询日常费用
        DataSet dailyDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_dailyreimbursebill",
                "billno as yrpg_billno,creator as yrpg_creator,applier as yrpg_applicant,bizdate as yrpg_applydate,auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate,yrpg_activitygroup as yrpg_activitygroup,yrpg_activityitem as yrpg_activityitem," +
                        "yrpg_actime_startdate,yrpg_actime_enddate," +
                        "description as yrpg_description,billstatus as yrpg_billstatus,costcompany as yrpg_costcompany," +
                        "expenseentryentity.entrycostdept as yrpg_costdept,expenseentryentity.expenseitem as yrpg_expenseitem," +
                        "expenseentryentity.std_entrycostcenter as yrpg_costcenter,expenseentryentity.yrpg_costelem as yrpg_costelem," +
                        "expenseentryentity.yrpg_product as yrpg_product,expenseentryentity.entrycurrency as yrpg_currency,expenseentryentity.expenseamount as yrpg_amount," +
                        "yrpg_billtypefield.name as yrpg_billtype",
                new QFilter[]{startFilter,endFilter,auditStartFilter,auditEndFilter,numberFilter,statusFilter},null);
        //查询公务费用
        DataSet publicDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_publicreimbursebill",
                "billno as yrpg_billno,creator as yrpg_creator,applier as yrpg_applicant,bizdate as yrpg_applydate,auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate,yrpg_activitygroup as yrpg_activitygroup,yrpg_activityitem as yrpg_activityitem," +
                        "yrpg_actime_startdate,yrpg_actime_enddate," +
                        "description as yrpg_description,billstatus as yrpg_billstatus,costcompany as yrpg_costcompany," +
                        "expenseentryentity.entrycostdept as yrpg_costdept,expenseentryentity.expenseitem as yrpg_expenseitem," +
                        "expenseentryentity.std_entrycostcenter as yrpg_costcenter,expenseentryentity.yrpg_costelem as yrpg_costelem," +
                        "expenseentryentity.yrpg_product as yrpg_product,expenseentryentity.entrycurrency as yrpg_currency,expenseentryentity.expenseamount as yrpg_amount," +
                        "yrpg_billtypefield.name as yrpg_billtype",
                new QFilter[]{startFilter,endFilter,auditStartFilter,auditEndFilter,numberFilter,statusFilter},null);
        //查询出差费用
        DataSet tripDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_tripreimbursebill",
                "billno as yrpg_billno,creator as yrpg_creator,applier as yrpg_applicant,bizdate as yrpg_applydate,auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate,null as yrpg_activitygroup,null as yrpg_activityitem," +
                        "null as yrpg_actime_startdate,null as yrpg_actime_enddate," +
                        "description as yrpg_description,billstatus as yrpg_billstatus,costcompany as yrpg_costcompany," +
                        "costdept as yrpg_costdept,yrpg_tripexpenseitem as yrpg_expenseitem,std_costcenter as yrpg_costcenter," +
                        "yrpg_costelem as yrpg_costelem," +
                        "yrpg_product as yrpg_product,currency as yrpg_currency,approveamount as yrpg_amount," +
                        "yrpg_type.name as yrpg_billtype",
                new QFilter[]{startFilter,endFilter,auditStartFilter,auditEndFilter,numberFilter,statusFilter},null);
        //查询商旅
        DataSet checkingDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "er_checkingpaybill",
                "billno as yrpg_billno,creator as yrpg_creator,applier as yrpg_applicant,bizdate as yrpg_applydate,auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate,null as yrpg_activitygroup,null as yrpg_activityitem," +
                        "null as yrpg_actime_startdate,null as yrpg_actime_enddate," +
                        "applyexplain as yrpg_description,billstatus as yrpg_billstatus,company as yrpg_costcompany," +
                        "null as yrpg_costdept,entryentity.yrpg_expenseitemed as yrpg_expenseitem,entryentity.yrpg_costcenter as yrpg_costcenter," +
                        "entryentity.yrpg_costelem as yrpg_costelem," +
                        "entryentity.yrpg_product as yrpg_product,currency as yrpg_currency,entryentity.actentryamount as yrpg_amount",
                new QFilter[]{startFilter,endFilter,auditStartFilter,auditEndFilter,numberFilter,statusFilter},null);
        // The checking-pay query has no bill-type field, so a constant label is added. This gives
        // it the same yrpg_billtype column as the other sets before the union.
        checkingDataSet = checkingDataSet.addField("'商旅付款申请单' as yrpg_billtype","yrpg_billtype");
        //查询指标扣减信息
        DataSet bgReduceDataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "yrpg_bgreduce",
                "billno as yrpg_billno,creator as yrpg_creator,creator as yrpg_applicant,yrpg_bizdate as yrpg_applydate,auditdate as yrpg_auditdate," +
                        "yrpg_bgdate as yrpg_deductiondate,null as yrpg_activitygroup,null as yrpg_activityitem," +
                        "null as yrpg_actime_startdate,null as yrpg_actime_enddate," +
                        "yrpg_remark as yrpg_description,case when billstatus='C' then 'E' else billstatus end as yrpg_billstatus,yrpg_company as yrpg_costcompany," +
                        "null as yrpg_costdept,entryentity.yrpg_expense as yrpg_expenseitem,entryentity.yrpg_costcenter as yrpg_costcenter," +
                        "entryentity.yrpg_costelem as yrpg_costelem," +
                        "entryentity.yrpg_innerorder as yrpg_product,entryentity.yrpg_currency as yrpg_currency,entryentity.yrpg_amount as yrpg_amount",
                new QFilter[]{startFilter,endFilter,auditStartFilter,auditEndFilter,numberFilter,bgReduceStatusFilter},null);
        // Same constant labelling for reduction bills, since they also select no bill-type field.
        bgReduceDataSet = bgReduceDataSet.addField("'指标扣减单' as yrpg_billtype","yrpg_billtype");

        //合并各类单据
        DataSet resultDataSet = dailyDataSet.union(publicDataSet).union(tripDataSet).union(checkingDataSet).union(bgReduceDataSet);

        // Mapping 001 pairs cost centers (bizmember) with budget organizations (showdimmember);
        // orgFilter, when set, restricts it to the chosen organizations.
        DataSet dataSetCenter= QueryServiceHelper.queryDataSet(this.getClass().getName(), "eb_dimmembermapping",
                "entryentity.bizmember as costcenter,entryentity.showdimmember as yrpg_budget_org",
                new QFilter[]{new QFilter("number","=","001"),orgFilter},null);
        // A left join keeps every bill row. Rows whose cost center has no mapping entry, or whose
        // entry was excluded by orgFilter, get a null yrpg_budget_org. The select keeps all
        // left-side columns and adds only yrpg_budget_org from the mapping.
        resultDataSet = resultDataSet.copy().leftJoin(dataSetCenter).on("yrpg_costcenter", "costcenter")
                .select(new String[]{"yrpg_billno", "yrpg_billtype", "yrpg_creator", "yrpg_applicant", "yrpg_applydate",
                                "yrpg_auditdate", "yrpg_deductiondate", "yrpg_activitygroup", "yrpg_activityitem",
                                "yrpg_actime_startdate", "yrpg_actime_enddate", "yrpg_description", "yrpg_billstatus",
                                "yrpg_costcompany", "yrpg_costdept", "yrpg_expenseitem", "yrpg_costcenter", "yrpg_costelem",
                                "yrpg_product", "yrpg_currency", "yrpg_amount"},
                new String[]{"yrpg_budget_org"}).finish();

        // Because the join is left, the organization selection takes effect only here, by dropping
        // rows that found no budget organization.
        if(orgFilter != null){
            resultDataSet = resultDataSet.filter("yrpg_budget_org is not null");
        }

        // Primary keys are concatenated without quotes into an in-list, e.g. keys 101 and 102 give
        // "yrpg_expenseitem in (101,102)", evaluated in memory against the unioned rows.
        if(expenseList!=null && expenseList.size()>0){
            String expenseIds = "";
            for(DynamicObject expense:expenseList){
                if(expenseIds.length()>0){
                    expenseIds += ",";
                }
                expenseIds += ""+expense.getPkValue()+"";
            }
            resultDataSet = resultDataSet.filter("yrpg_expenseitem in ("+expenseIds+")");
        }
        // Same in-list construction for cost elements, applied after the expense filter so both
        // conditions must hold.
        if(costelemList!=null && costelemList.size()>0){
            String costelemIds = "";
            for(DynamicObject costelem:costelemList){
                if(costelemIds.length()>0){
                    costelemIds += ",";
                }
                costelemIds += ""+costelem.getPkValue()+"";
            }
            resultDataSet = resultDataSet.filter("yrpg_costelem in ("+costelemIds+")");
        }
        // Sorting by bill number keeps the entry rows of one bill together across all five
        // sources.
        resultDataSet = resultDataSet.orderBy(new String[]{"yrpg_billno"});
        return resultDataSet;
    }
}
