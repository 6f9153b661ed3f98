/* Stand-in for the kd.ssc shared-service platform: the vouchers (gl_voucher rows of the store) generated from a bill. */
package kd.ssc.task.formplugin.util;

import java.util.ArrayList;
import java.util.List;

import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class VoucherUtil {
    public static List<Long> getVouncheridByBillid(long billid) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject v : Store.select("gl_voucher", new QFilter[]{new QFilter("sourcebillid", "=", billid)})) {
            ids.add(v.getLong("id"));
        }
        return ids;
    }
}
