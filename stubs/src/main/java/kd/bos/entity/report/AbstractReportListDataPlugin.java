/* Stand-in for the kd.bos host platform: base of a report's data plug-in. */
package kd.bos.entity.report;

import kd.bos.algo.DataSet;

public abstract class AbstractReportListDataPlugin {

    public abstract DataSet query(ReportQueryParam queryParam, Object selectedObj) throws Throwable;
}
