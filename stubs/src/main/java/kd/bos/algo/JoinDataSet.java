/* Stand-in for the kd.bos host platform: a join of two DataSets being built (on, select, finish). */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JoinDataSet {

    private final DataSet left;
    private final DataSet right;
    private final boolean keepLeft;
    private final List<String[]> keys = new ArrayList<>();
    private String[] leftFields;
    private String[] rightFields;

    JoinDataSet(DataSet left, DataSet right, boolean keepLeft) {
        this.left = left;
        this.right = right;
        this.keepLeft = keepLeft;
    }

    public JoinDataSet on(String leftField, String rightField) {
        keys.add(new String[]{leftField, rightField});
        return this;
    }

    public JoinDataSet select(String[] leftFields, String[] rightFields) {
        this.leftFields = leftFields;
        this.rightFields = rightFields;
        return this;
    }

    /** Each left row joined to every right row with equal keys; an unmatched left row is kept with nulls on a left join. */
    public DataSet finish() {
        List<String> names = new ArrayList<>(Arrays.asList(leftFields));
        names.addAll(Arrays.asList(rightFields));
        List<Object[]> rows = new ArrayList<>();
        for (Row l : left.rows()) {
            boolean matched = false;
            for (Row r : right.rows()) {
                boolean same = true;
                for (String[] k : keys) {
                    Object a = l.get(k[0]);
                    same &= a != null && kd.bos.orm.query.QFilter.compare(a, "=", r.get(k[1]));
                }
                if (same) {
                    matched = true;
                    rows.add(combine(l, r));
                }
            }
            if (!matched && keepLeft) {
                rows.add(combine(l, null));
            }
        }
        return new DataSet(names, rows);
    }

    private Object[] combine(Row l, Row r) {
        Object[] v = new Object[leftFields.length + rightFields.length];
        for (int i = 0; i < leftFields.length; i++) {
            v[i] = l.get(leftFields[i]);
        }
        for (int i = 0; i < rightFields.length; i++) {
            v[leftFields.length + i] = r == null ? null : r.get(rightFields[i]);
        }
        return v;
    }
}
