/* Stand-in for the kd.bos host platform: attachment-field service; attachments are bd_attachment rows of the store, first pointing at the temporary file cache, then moved to the file service. */
package kd.bos.servicehelper.attachment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import host.Store;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;

public class AttachmentFieldServiceHelper {

    /** Makes one bd_attachment row per uploaded file (its url a temporary-cache URL), tied to the page; answers the rows. */
    public static List<DynamicObject> saveAttachments(String appId, String pageId, List<Map<String, Object>> attachments) {
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        List<DynamicObject> rows = new ArrayList<>();
        for (Map<String, Object> attachment : attachments) {
            String url = (String) attachment.get("url");
            if (url == null || cache.getInputStream(url) == null) {
                throw new KDBizException("附件不存在或已过期：" + attachment.get("name"));
            }
            DynamicObject row = new DynamicObject(DynamicObjectType.of("bd_attachment"));
            row.set("number", attachment.get("uid"));
            row.set("name", attachment.get("name"));
            row.set("size", attachment.get("size"));
            row.set("url", url);
            row.set("status", "temp");
            row.set("entitynum", attachment.get("entityNum"));
            row.set("attkey", attachment.get("attKey"));
            row.set("billpkid", attachment.get("billPkId"));
            row.set("pageid", pageId);
            rows.add(Store.save(row));
        }
        return rows;
    }

    /** Moves the page's temporary attachments to the file service and binds them to the bill: {"PkId", "PageId"}. */
    public static void saveTempAttachments(String paramStr) {
        JSONObject param = JSON.parseObject(paramStr);
        String pkId = param.getString("PkId");
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        for (DynamicObject row : Store.select("bd_attachment", new QFilter[]{new QFilter("pageid", "=", param.getString("PageId"))})) {
            String url = row.getString("url");
            try (InputStream in = cache.getInputStream(url)) {
                if (in == null) {
                    throw new KDBizException("附件不存在或已过期：" + row.getString("name"));
                }
                row.set("size", in.readAllBytes().length);
            } catch (IOException e) {
                throw new KDBizException(e.getMessage());
            }
            cache.remove(url);
            row.set("url", "/" + row.getString("entitynum") + "/" + pkId + "/" + row.getString("attkey") + "/" + row.getString("name"));
            row.set("status", "saved");
            row.set("billpkid", pkId);
            Store.save(row);
        }
    }
}
