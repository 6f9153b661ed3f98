/* Stand-in for the kd.bos host platform: base of a report form's plug-in. */
package kd.bos.report.plugin;

import java.util.List;

import kd.bos.report.events.ReportExportInitializeEvent;

public class AbstractReportFormPlugin {

    public void setMergeColums(List<String> columns) {
    }

    public void exportInitialize(ReportExportInitializeEvent event) {
    }
}
