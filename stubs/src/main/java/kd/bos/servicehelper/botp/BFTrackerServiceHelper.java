/* Stand-in for the kd.bos host platform: the BOTP tracker; finds linked bills from the store's botp_link rows. */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

/* A link row: {"source": "<entity>", "sourceid": id, "target": "<entity>", "targetid": id}. */
public class BFTrackerServiceHelper {

    public static final String LINK = "botp_link";

    public static Map<String, HashSet<Long>> findTargetBills(String entity, Long[] ids) {
        return linked(entity, ids, "source", "target");
    }

    public static Map<String, HashSet<Long>> findSourceBills(String entity, Long[] ids) {
        return linked(entity, ids, "target", "source");
    }

    public static boolean isPush(String entity, Long id) {
        return !findTargetBills(entity, new Long[]{id}).isEmpty();
    }

    private static Map<String, HashSet<Long>> linked(String entity, Long[] ids, String from, String to) {
        Map<String, HashSet<Long>> found = new LinkedHashMap<>();
        for (DynamicObject link : Store.rows(LINK)) {
            if (entity.equals(link.getString(from)) && Arrays.asList(ids).contains(link.getLong(from + "id"))) {
                found.computeIfAbsent(link.getString(to), k -> new HashSet<>()).add(link.getLong(to + "id"));
            }
        }
        return found;
    }
}
