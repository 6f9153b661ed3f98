/* Part of the host runner: fires a scheduled task's execute. */
package host;

import java.util.HashMap;

import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.schedule.executor.AbstractTask;

public class TaskDriver implements Run.Driver {
    @Override
    public void drive(JSONObject spec, Object plugin) {
        ((AbstractTask) plugin).execute(RequestContext.get(), new HashMap<>());
        Run.println("task finished");
    }
}
