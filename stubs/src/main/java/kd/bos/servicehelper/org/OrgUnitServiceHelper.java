/* Stand-in for the kd.bos host platform: org-unit lookups over the in-memory store (bos_org rows). */
package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;

public class OrgUnitServiceHelper {
    /** The company of an administrative org: the org's "company" reference, else its nearest "parent" that is a company ("iscompany"); empty when none. */
    public static Map<String, Object> getCompanyByAdminOrg(Long orgId) {
        Map<String, Object> map = new HashMap<>();
        DynamicObject org = orgId == null ? null : Store.find("bos_org", orgId);
        for (int depth = 0; org != null && depth < 20; depth++) {
            DynamicObject company = org.values().get("company") instanceof DynamicObject ? (DynamicObject) org.get("company") : null;
            if (company == null && Boolean.TRUE.equals(org.values().get("iscompany"))) {
                company = org;
            }
            if (company != null) {
                map.put("id", company.getPkValue());
                map.put("number", company.get("number"));
                map.put("name", company.get("name"));
                return map;
            }
            Object parent = org.values().get("parent");
            org = parent instanceof DynamicObject ? Store.find("bos_org", ((DynamicObject) parent).getPkValue()) : null;
        }
        return map;
    }
}
