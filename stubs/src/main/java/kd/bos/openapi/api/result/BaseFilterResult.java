/* Stand-in for the kd.bos host platform: the data of an OpenAPI operation on bills chosen by a filter. */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;

public class BaseFilterResult {
    private final List<BaseFilterItemData> result = new ArrayList<>();

    public int getSuccessCount() {
        return (int) result.stream().filter(BaseFilterItemData::isBillStatus).count();
    }

    public int getFailCount() {
        return result.size() - getSuccessCount();
    }

    public List<BaseFilterItemData> getResult() {
        return result;
    }
}
