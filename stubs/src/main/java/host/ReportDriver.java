/* Part of the host runner: runs a report's data plug-in query with the data file's filter and prints its rows, or fires a report form plug-in's exportInitialize and prints the merge rules. */
package host;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.entity.report.AbstractReportListDataPlugin;
import kd.bos.entity.report.FilterInfo;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.report.events.MergeColumnRule;
import kd.bos.report.events.ReportExportInitializeEvent;
import kd.bos.report.plugin.AbstractReportFormPlugin;

public class ReportDriver implements Run.Driver {

    @Override
    public void drive(JSONObject spec, Object plugin) throws Exception {
        if (plugin instanceof AbstractReportFormPlugin) {
            ReportExportInitializeEvent event = new ReportExportInitializeEvent(plugin);
            ((AbstractReportFormPlugin) plugin).exportInitialize(event);
            for (MergeColumnRule rule : event.getMergeColumnRules()) {
                Run.println("merge rule: main " + rule.getMainColumns() + " merge " + rule.getMergeColumns());
            }
            List<String> columns = new ArrayList<>();
            ((AbstractReportFormPlugin) plugin).setMergeColums(columns);
            Run.println("merge columns on screen: " + columns);
            return;
        }
        FilterInfo filter = new FilterInfo();
        JSONObject given = spec.getJSONObject("filter");
        if (given != null) {
            given.forEach((k, v) -> filter.addFilterItem(k, Store.value(k, v)));
        }
        ReportQueryParam param = new ReportQueryParam();
        param.setFilter(filter);
        DataSet rows;
        try {
            rows = ((AbstractReportListDataPlugin) plugin).query(param, null);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
        int count = 0;
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd");
        for (Row row : rows) {
            StringBuilder line = new StringBuilder("row:");
            for (String name : rows.names()) {
                Object v = row.get(name);
                if (v != null) {
                    line.append(' ').append(name).append('=').append(v instanceof Date ? day.format((Date) v) : v);
                }
            }
            Run.println(line.toString());
            count++;
        }
        Run.println("report rows: " + count);
        DataSet.release(); // the host closes the report's data sets once shown
    }
}
