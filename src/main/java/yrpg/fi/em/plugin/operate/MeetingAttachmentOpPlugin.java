/*
 * Before the operation's transaction runs, each reimbursement bill that is not yet flagged as
 * synced is traced back to its upstream application bills. Their external bill numbers locate
 * intermediate attachment bills, and every attachment on those is resolved to a full URL and
 * uploaded to the imaging system by URL. The file ids that come back are then linked to one
 * imaging scan bill, keyed by the reimbursement bill number. The two HTTP helpers share a base
 * address read once from a system property, and they use one token fetched per bill. Each helper
 * writes an API log row. The bill is flagged only after the scan bill call succeeds, so any
 * failure throws and aborts the operation.
 */
package yrpg.fi.em.plugin.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.url.UrlService;
import kd.sdk.plugin.Plugin;

import org.json.JSONArray;
import org.json.JSONObject;

import yrpg.fi.em.common.imagesys.ImageSystem;
import yrpg.fi.em.plugin.utils.MeetingApiUtil;

public class MeetingAttachmentOpPlugin extends AbstractOperationServicePlugIn implements Plugin {

    private final static Log log = LogFactory.getLog(MeetingAttachmentOpPlugin.class);

    // 获取影像的基础地址
    private static final String IMAGE_SYSTEM_UAT = System.getProperty("yrpg.imagesys.home");

    /**
     * Both fields are read later: billno names the scan bill, and yrpg_isattachmenttoim gates all
     * the work. They must therefore be requested here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("yrpg_isattachmenttoim");
    }

    /**
     * 报销单附件推送到影像
     * @param e
     */
    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        for (DynamicObject dataEntity : e.getDataEntities()) {
            // Any value other than the string "1" counts as not yet synced, and that includes an
            // empty or null flag. Bills already flagged by an earlier successful run are skipped,
            // so their files are not uploaded again.
            if (!"1".equals(dataEntity.getString("yrpg_isattachmenttoim"))) {
                // 获取报销单来源单据
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("er_publicreimbursebill", new Long[]{dataEntity.getLong("id")});
                // Only bills traced to application bills are handled. A reimbursement bill with no
                // such source gets no upload and keeps its flag unset.
                if (sourceBills.containsKey("er_applyprojectbill")) {
                    //如果报销单的来源为er_applyprojectbill（申请单）：从申请单上获取外部单号，根据外部单号从中间单获取附件
                    HashSet<Long> erApplyProjectBillIds = sourceBills.get("er_applyprojectbill");
                    // Of the traced ids, only application bills whose source system matches the
                    // fixed number are loaded, and only their external bill number is read. Traced
                    // bills from other systems drop out here.
                    DynamicObject[] applyProjectBills = BusinessDataServiceHelper.load("er_applyprojectbill", "yrpg_sourcesys_billno", new QFilter[]{new QFilter("id", "in", erApplyProjectBillIds), new QFilter("yrpg_sourcesys.number", "=", "MeetingBest")});
                    // These external numbers are the join key to the intermediate bills, which are
                    // matched by yrpg_source_billno together with a source type of application
                    // bill.
                    List<String> sourceBillnos = Arrays.stream(applyProjectBills).map(x -> x.getString("yrpg_sourcesys_billno")).collect(Collectors.toList());

                    // 获取中间单
                    DynamicObject[] middles = BusinessDataServiceHelper.load("yrpg_er_annexmiddlebill", "entryentity.yrpg_annex_x,entryentity.yrpg_annex_id",
                            new QFilter[]{new QFilter("yrpg_source_billno", "in", sourceBillnos),
                                    new QFilter("yrpg_source_type", "=", "er_applyprojectbill")});

                    // 定义附件MAP
                    Map<String, String> attachmentMap = new LinkedHashMap<>();
                    // Flattens every entry row of every matching intermediate bill into one
                    // URL-to-name map, in row order.
                    for (DynamicObject middle : middles) {
                        for (DynamicObject row : middle.getDynamicObjectCollection("entryentity")) {
                            // 获取附件
                            DynamicObjectCollection attachments = row.getDynamicObjectCollection("yrpg_annex_x");
                            for (DynamicObject attachment : attachments) {
                                // fbasedataid is the attachment record behind each cell of the
                                // multi-attachment field. Its name becomes the upload file name,
                                // and its stored url is expanded to a full URL.
                                DynamicObject fbasedataid = attachment.getDynamicObject("fbasedataid");
                                String name = fbasedataid.getString("name");
                                Object url = fbasedataid.get("url");
                                // 根据url获取附件的全路径
                                String attachmentFullUrl = UrlService.getAttachmentFullUrl(url.toString());
                                // Keyed by URL, so the same file listed twice is uploaded once,
                                // while two files both named a.pdf are both uploaded.
                                attachmentMap.put(attachmentFullUrl, name);
                            }
                        }
                    }

                    // 附件上传并获取附件fileId
                    if (!attachmentMap.isEmpty()) {
                        log.info("attachments", attachmentMap.toString());
                        boolean result = true;
                        // 获取token
                        String token = ImageSystem.getToken();
                        // 存储fileId
                        List<String> fileIds = new ArrayList<>();
                        // Uploads one file per map entry with the same token, in the order the
                        // attachments were found.
                        for (String attachmentUrl : attachmentMap.keySet()) {
                            String name = attachmentMap.get(attachmentUrl);
                            // 上传返回fileId
                            JSONObject resultObject = uploadByUrl(token, name, attachmentUrl);
                            // errcode "0000" is the only value treated as success. Any other reply
                            // throws at once, so files uploaded earlier in this loop are not
                            // linked to a scan bill and the whole operation fails.
                            if ("0000".equals(resultObject.getString("errcode"))) {
                                JSONObject data = resultObject.getJSONObject("data");
                                String fileId = data.getString("fileId");
                                fileIds.add(fileId);
                            } else {
                                result = false;
                                throw new KDBizException("中间表附件上传影像失败！");
                            }
                        }

                        // 附件关联到影像单据上
                        if (!fileIds.isEmpty()) {
                        log.info("fileIds", fileIds.toString());
                            String billno = dataEntity.getString("billno");
                            // All file ids for this reimbursement bill go into a single scan bill
                            // call.
                            JSONObject resultObject = scanBill(token, fileIds, billno);
                            if ("0000".equals(resultObject.getString("errcode"))) {
                                // The flag is set only after the scan bill call succeeds, and it
                                // is the value that the check at the top of the loop reads.
                                dataEntity.set("yrpg_isattachmenttoim", "1");
                            } else {
                                // A failed link throws with the remote description and aborts the
                                // operation, even though the files were already uploaded.
                                throw new KDBizException("附件同步影像失败，" + resultObject.getString("description"));
                            }
                        }
                    }
                }
            }
        }
    }

    // 上传影像url
    private static JSONObject uploadByUrl(String token, String name, String attachmentUrl) {
        //1、请求路径
        String loginUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/file/uploadByUrl?access_token=" + token;
        //2、请求头
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        //3、请求参数
        JSONObject body = new JSONObject();
        // Only the URL and the file name are sent; the request body carries no file content.
        body.put("url", attachmentUrl);
        body.put("hashType", "2");
        body.put("fileName", name);
        // The reply text is parsed into JSON twice, once for the log and once for the return
        // value. A reply that is not JSON throws while the log map is being built, so no log row
        // is written for it.
        String result = MeetingApiUtil.getHttp(body.toString(), loginUrl, header);

        // 日志（不记录access_token）
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "uploadByUrl");
        // The logged description is the endpoint without the access_token query, which keeps the
        // token out of the log table.
        logMap.put("opdesc", IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/file/uploadByUrl");
        logMap.put("request", body.toString());
        logMap.put("response", new JSONObject(result).toString());
        logMap.put("thirdappname", "影像");
        // Status is always logged as "true", even when errcode reports a failure. The caller alone
        // decides success from errcode.
        logMap.put("status", "true");
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);
        return new JSONObject(result);
    }

    // 生成影像单据
    private static JSONObject scanBill(String token, List<String> fileIds, String billno) {
        // 1.请求路径
        String loginUrl = IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/add?access_token=" + token;
        // 2.请求头
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json;charset=utf-8");
        // 3.请求参数
        JSONObject body = new JSONObject();
        // The scan bill number is the reimbursement bill number with a fixed "YES" prefix, e.g.
        // billno BX001 becomes YESBX001.
        body.put("fscanBillNo", "YES" + billno);
        JSONArray jsonArray = new JSONArray();
        // Builds one list entry per uploaded file id, each carrying the same coverFlag value.
        for (String fileId : fileIds) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("coverFlag", "2");
            jsonObject.put("fileId", fileId);
            jsonArray.put(jsonObject);
        }
        body.put("scanOutsideFileVoList", jsonArray);
        // The call and its logging follow the same pattern as uploadByUrl: the endpoint is logged
        // without the token, status is fixed at "true", and a non-JSON reply throws before
        // logging.
        String result = MeetingApiUtil.getHttp(body.toString(), loginUrl, header);

        // 日志（不记录access_token）
        Map<String, Object> logMap = new HashMap<>();
        logMap.put("opname", "scanBill");
        logMap.put("opdesc", IMAGE_SYSTEM_UAT + "/imgsys/bill/outside/scanbill/add");
        logMap.put("request", body.toString());
        logMap.put("response", new JSONObject(result).toString());
        logMap.put("thirdappname", "影像");
        logMap.put("status", "true");
        logMap.put("username", UserServiceHelper.getCurrentUserId());
        MeetingApiUtil.saveApiLog(logMap);
        return new JSONObject(result);
    }
}
