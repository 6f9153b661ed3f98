/*
 * Configures cell merging for a report grid. On screen, equal adjacent values in the
 * organization-name and first-level cost element name columns are merged. On export, two rules are
 * set: one merges organization cells, and one merges cost element cells only within the same
 * organization.
 */
package yrpg.fi.em.plugin.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.sdk.plugin.Plugin;

public class ZhiBiaoReportFormPlugin extends AbstractReportFormPlugin implements Plugin {
    /**
     * Columns listed here are merged on the on-screen grid.
     */
    @Override
    public void setMergeColums(List<String> list) {
        list.add("yrpg_org_name");
        list.add("yrpg_first_costelem_name");
    }

    /**
     * Export merge rules pair parent columns, which bound each merge group, with the child columns
     * actually merged.
     */
    @Override
    public void exportInitialize(ReportExportInitializeEvent event) {
        List<MergeColumnRule> mergeRules = new ArrayList<MergeColumnRule>(10);//规则集合
        List<String> mainColumNames = new ArrayList<String>(1);
        mainColumNames.add("yrpg_org_name");//父列列名
        List<String> mergeColumNames = new ArrayList<String>(1);
        mergeColumNames.add("yrpg_org_name");//要合并的子列列名
        //合并规则1 组织
        MergeColumnRule mergeRule = new MergeColumnRule(mainColumNames, mergeColumNames);
        mergeRules.add(mergeRule);
        //合并规则2 组织 | 一级成本要素
        List<String> mainColumNames2 = new ArrayList<String>(2);
        mainColumNames2.add("yrpg_org_name");//父列列名
        mainColumNames2.add("yrpg_first_costelem_name");//父列列名
        List<String> mergeColumNames2 = new ArrayList<String>(1);
        mergeColumNames2.add("yrpg_first_costelem_name");//要合并的子列列名
        // With the organization also a parent column, equal cost element names under two different
        // organizations stay in separate cells.
        MergeColumnRule mergeRule2 = new MergeColumnRule(mainColumNames2, mergeColumNames2);
        mergeRules.add(mergeRule2);
        event.setMergeColumnRules(mergeRules);
    }
}
