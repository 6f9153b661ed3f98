/* Stand-in for the kd.bos host platform: one bill's outcome in a BaseFilterResult. */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class BaseFilterItemData {
    private final String id;
    private final String number;
    private final boolean billStatus;
    private final List<String> errors = new ArrayList<>();

    public BaseFilterItemData(String id, String number, boolean billStatus) {
        this.id = id;
        this.number = number;
        this.billStatus = billStatus;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public List<String> getErrors() {
        return errors;
    }
}
