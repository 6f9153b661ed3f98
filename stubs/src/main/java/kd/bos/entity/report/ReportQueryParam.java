/* Stand-in for the kd.bos host platform: the parameters of a report query. */
package kd.bos.entity.report;

public class ReportQueryParam {

    private FilterInfo filter = new FilterInfo();

    public FilterInfo getFilter() {
        return filter;
    }

    public void setFilter(FilterInfo filter) {
        this.filter = filter;
    }
}
