/*
 * An OpenAPI controller that takes an outside system's Base64 attachments, records them on a
 * middle bill, then copies the same files to the matching expense source bill through the image
 * system. saveAnnexMiddle drives the path. operateAnnexMiddleBill finds or creates the middle
 * bill, and dealBill rebuilds its entry rows, with each file written to disk, put in the temp file
 * cache and registered as an attachment. The middle bill is then saved, and setSourceAnnex picks
 * the source entity by type and lets bindSourceAnnex upload and bind the files. A RuntimeException
 * after the middle bill is built deletes it by number. testAnnex binds one uploaded file to a
 * fixed bill.
 */
package yrpg.fi.em.plugin.controller;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiFile;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.attachment.AttachmentFieldServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

import yrpg.fi.em.common.imagesys.ImageSystem;
import yrpg.fi.em.common.imagesys.bo.ScanOutsideFile;
import yrpg.fi.em.plugin.controller.pojo.request.Annex;
import yrpg.fi.em.plugin.controller.pojo.request.AnnexEntryEntity;
import yrpg.fi.em.plugin.controller.pojo.request.AnnexMiddleBillModel;
import yrpg.fi.em.plugin.controller.pojo.response.Data;

/**
 * Exposed under /er_annexmiddle; the save endpoint below resolves to /er_annexmiddle/save.
 */
@ApiController(value = "annexmiddle", desc = "附件中间表")
@ApiMapping("/er_annexmiddle")
public class AnnexMiddleBillController {

    private final static Log logger = LogFactory.getLog(AnnexMiddleBillController.class);

    /**
     * Entity key of the middle bill, used for lookup, save, delete and as the entity number
     * written into each attachment descriptor.
     */
    private final String ER_ANNEX_MIDDLE_BILL = "yrpg_er_annexmiddlebill";
    // 申请来源单据
    private final String APPLY_PROJECT_ENTITY_KEY = "er_applyprojectbill";
    // 变更申请来源单据
    private final String CHANGE_PROJECT_ENTITY_KEY = "er_applyprojectbill";
    // 立项附件类型 A 申请单
    private final String ANNEX_TYPE_SQ = "A";
    // 垫款附件类型 B 费用垫款单
    private final String ANNEX_TYPE_YF = "B";
    // 报销附件类型 C 费用报销单
    private final String ANNEX_TYPE_BX = "C";
    // 其他附件类型 D 其他单据
    private final String ANNEX_TYPE_QT = "D";

    // 外围系统单据转移至中间表 并生成费控来源单据和单据体的附件
    /**
     *  /er_annexmiddle/save
     */
    @ApiPostMapping("/save")
    public CustomApiResult<@ApiResponseBody String> saveAnnexMiddle(@NotNull @Valid @ApiRequestBody("附件中间表参数") AnnexMiddleBillModel model) {

        // Stays null until operateAnnexMiddleBill returns, so a failure while building the bill
        // deletes nothing in the catch; in the update path deleteEntry may already have saved the
        // cleared entries by then.
        String billno = null;
        try {
            List<DynamicObject> list = new ArrayList<>();
            // 判断中间表是否已保存单据，并返回新生成或更新后的中间表单据
            DynamicObject annexMiddleBill = operateAnnexMiddleBill(model);
            // Read before saving so the catch block can still delete the bill by number if a later
            // step throws.
            billno = annexMiddleBill.getString("billno");
            list.add(annexMiddleBill);
            // 保存中间表单据
            OperationResult saveResult = SaveServiceHelper.saveOperate(ER_ANNEX_MIDDLE_BILL, list.toArray(new DynamicObject[list.size()]), OperateOption.create());
            // A failed save is turned into a KDBizException so it reaches the catch below, which
            // removes the bill by number.
            if (!saveResult.isSuccess()) {
                throw new KDBizException("保存失败：" + saveResult.getMessage());
            }

            // 将附件从中间表传输至来源表
            String targetBillNo = setSourceAnnex(model);

            // The answer carries the source bill's number, not the middle bill's.
            return CustomApiResult.success(targetBillNo);

        } catch (RuntimeException e) {
            // 已取得中间表单号时删除中间表单据
            if (billno != null) {
                // The filter is by billno, so in the update path this also removes a middle bill
                // that existed before the request.
                DeleteServiceHelper.delete(ER_ANNEX_MIDDLE_BILL, new QFilter[]{new QFilter("billno", "=", billno)});
            }
            // Every runtime failure answers code 9999 with the exception's message as text.
            return CustomApiResult.fail("9999", e.getMessage());
        }
    }

    /**
     * 判断中间表是否生成 没有则新建 有则修改
     */
    private DynamicObject operateAnnexMiddleBill(AnnexMiddleBillModel model) {
        String sourceSysNumber = model.getYrpg_sourcesys_number();
        String billType = model.getYrpg_source_type();
        String sourceBillNo = model.getYrpg_source_billno();
        List<AnnexEntryEntity> annexEntryEntities = model.getAnnexEntryEntities();
        // Filled by either branch below; the returned object is not yet saved, and the caller
        // saves it.
        DynamicObject annexMiddleBill = null;
        // 判断中间表是否有对应来源单据
        DynamicObject existingMiddleBill = BusinessDataServiceHelper.loadSingle(ER_ANNEX_MIDDLE_BILL, new QFilter[]{
                new QFilter("yrpg_sourcesys", "=", sourceSysNumber),
                new QFilter("yrpg_source_billno", "=", sourceBillNo)});
        // The match uses source system and source bill number only; when a bill is found, the else
        // branch keeps its stored source type and does not write the request's type.
        if (existingMiddleBill == null) {

            // 新建中间表对象
            annexMiddleBill = BusinessDataServiceHelper.newDynamicObject(ER_ANNEX_MIDDLE_BILL);
            // The bill number comes from the code rule of this entity and is set before dealBill
            // runs.
            CodeRuleInfo codeRule = CodeRuleServiceHelper.getCodeRule(annexMiddleBill.getDataEntityType().getName(), annexMiddleBill, null);
            String billno = CodeRuleServiceHelper.getNumber(codeRule, annexMiddleBill);
            annexMiddleBill.set("billno", billno);
            annexMiddleBill.set("billstatus", "A");
            annexMiddleBill.set("yrpg_sourcesys", sourceSysNumber);
            annexMiddleBill.set("yrpg_source_billno", sourceBillNo);
            annexMiddleBill.set("yrpg_source_type", billType);

            // 附件写入中间表
            annexMiddleBill = dealBill(annexMiddleBill, annexEntryEntities);
        } else {
            // 先删除entry 再重新写入

            // 清除entry
            deleteEntry(existingMiddleBill);

            // entry中新增数据
            annexMiddleBill = dealBill(existingMiddleBill, annexEntryEntities);
        }
        // Returned unsaved; saveAnnexMiddle saves it with saveOperate.
        return annexMiddleBill;
    }

    // 附件传输至来源单据
    private String setSourceAnnex(AnnexMiddleBillModel model) {
        String sourceSysNumber = model.getYrpg_sourcesys_number();
        // The request's source type is both the switch key and the entity key of the source bill
        // to load.
        String sourceType = model.getYrpg_source_type();

        DynamicObject sourceBill = null;
        // An unlisted type skips the switch and leaves sourceBill null, so the return line then
        // throws a NullPointerException. A null sourceType throws one at the switch itself.
        switch (sourceType) {
            // A private final String with a literal initializer is a constant variable, so it can
            // be a case label. Mapping: both project bills use type A, both contract bills D,
            // prepay B, reimburse C.
            case APPLY_PROJECT_ENTITY_KEY:
                // 附件写入申请单
                sourceBill = getSourceBill(APPLY_PROJECT_ENTITY_KEY, model, sourceSysNumber);
                bindSourceAnnex(model, sourceBill, ANNEX_TYPE_SQ);
                break;
            case "er_changeprojectbill":
                //附件写入变更单
                sourceBill = getSourceBill(CHANGE_PROJECT_ENTITY_KEY, model, sourceSysNumber);
                bindSourceAnnex(model, sourceBill, ANNEX_TYPE_SQ);
                break;
            case "er_contractbill":
                //附件写入合同单
                sourceBill = getSourceBill("er_contractbill", model, sourceSysNumber);
                bindSourceAnnex(model, sourceBill, ANNEX_TYPE_QT);
                break;
            case "er_changecontractbill":
                //附件写入变更合同单
                sourceBill = getSourceBill("er_changecontractbill", model, sourceSysNumber);
                bindSourceAnnex(model, sourceBill, ANNEX_TYPE_QT);
                break;
            case "er_prepaybill":
                //附件写入费用垫款单
                sourceBill = getSourceBill("er_prepaybill", model, sourceSysNumber);
                bindSourceAnnex(model, sourceBill, ANNEX_TYPE_YF);
                break;
            case "er_publicreimbursebill":
                //附件写入费用报销单
                sourceBill = getSourceBill("er_publicreimbursebill", model, sourceSysNumber);
                bindSourceAnnex(model, sourceBill, ANNEX_TYPE_BX);
                break;
        }

        // A NullPointerException here is caught in saveAnnexMiddle, which deletes the middle bill
        // that was already saved and answers 9999.
        return sourceBill.getString("billno");
    }

    // 附件写入来源单据
    private void bindSourceAnnex(AnnexMiddleBillModel model, DynamicObject sourceBill, String annexType) {
        // A source bill whose status is C is left untouched: nothing is uploaded or saved and no
        // error is raised, so the request still succeeds and returns its number.
        if (!"C".equals(sourceBill.get("billstatus"))) {
            // 清除已传影像号,新增已传
            String token = ImageSystem.getToken();
            // The image number is "YES" plus the source bill number, e.g. BX001 gives YESBX001.
            String billno = "YES" + sourceBill.getString("billno");

            // 新增已传影像号附件
            List<AnnexEntryEntity> annexEntryEntities = model.getAnnexEntryEntities();

            // 上传影像系统
            List<ScanOutsideFile> scanOutsideFileList = new ArrayList<>();
            // With a null or empty entry list the loop is skipped, yet the images held under the
            // number are still deleted and an empty list is bound.
            if (annexEntryEntities != null && !annexEntryEntities.isEmpty()) {
                for (AnnexEntryEntity annexEntryEntity : annexEntryEntities) {
                    // One entry of any other annex type aborts the whole upload with a
                    // KDBizException. The earlier files in the loop have already been uploaded,
                    // but the images bound to the "YES" number are still in place.
                    if (annexType.equals(annexEntryEntity.getAnnexType())) {
                        Annex annex = annexEntryEntity.getAnnex();
                        String fileData = annex.getFileData();
                        // Each entry is decoded and written to a new temp file whose suffix is the
                        // annex file type.
                        File targetFile = convert(Base64.getDecoder().decode(fileData), annex.getFileType());
                        String fileId = ImageSystem.uploadImage(token, targetFile);
                        ScanOutsideFile scanOutsideFile = new ScanOutsideFile();
                        scanOutsideFile.setFileId(fileId);
                        scanOutsideFile.setCoverFlag(2);
                        scanOutsideFileList.add(scanOutsideFile);
                    } else {
                        throw new KDBizException("请传入正确的文件fileData！");
                    }
                }
            }

            // Images already held under the number are looked up and deleted before the new list
            // is bound, so the order of these two calls matters.
            ImageSystem.deleteImage(token, billno, ImageSystem.getInfo(token, billno));
            ImageSystem.bandingBill(token, billno, scanOutsideFileList);
            // The image number is stored on the source bill so it can be found again, then saved
            // with a plain save.
            sourceBill.set("imageno", billno);

            List<DynamicObject> list = new ArrayList<>();
            list.add(sourceBill);
            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
        }
    }

    // 删除某个单据的所有entry
    private void deleteEntry(DynamicObject bill) {
        // Only rows are removed; the bill itself is kept.
        List<DynamicObject> list = new ArrayList<>();
        Boolean isClearEntry = false;
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        // removeAll with the collection itself clears every row; a bill with no rows is not saved
        // at all.
        if (entryentity.size() > 0) {
            entryentity.removeAll(entryentity);
            isClearEntry = true;
        }
        if (isClearEntry) {
            list.add(bill);
            // The cleared bill is saved at once, before dealBill adds rows, so the empty state is
            // stored even if a later step fails.
            SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));
        }
    }

    // 附件写入中间表方法
    private DynamicObject dealBill(DynamicObject annexMiddleBill, List<AnnexEntryEntity> list) {
        // Two passes: the first builds one attachment descriptor per entry in list order; the
        // second pairs entry i with the i-th saved attachment.
        List<Map<String, Object>> attachments = new ArrayList<>();
        // 先将文件写入到临时文件
        for (AnnexEntryEntity annexEntryEntity : list) {
            Annex annex = annexEntryEntity.getAnnex();
            // The type is appended as is, so it must carry its dot: report plus .pdf gives
            // report.pdf.
            String name = annex.getFileName() + annex.getFileType();
            String fileData = annex.getFileData();
            byte[] bytes = Base64.getDecoder().decode(fileData);
            // 只保留文件名部分，避免写到工作目录之外
            File file = new File(new File(name).getName());
            // Written to the working directory; a failed write is rethrown unchecked so
            // saveAnnexMiddle's catch handles it.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }

            //将附件传输至临时缓存
            Map<String, Object> attachment = uploadFilesToCache(ER_ANNEX_MIDDLE_BILL, annexMiddleBill.getPkValue(), "yrpg_annex_x", file);
            // 已传入缓存，删除工作目录中的文件
            file.delete();

            // Descriptors stay in the same order as the request entries, which the pairing below
            // depends on.
            attachments.add(attachment);

        }

        // 返回附件信息
        List<DynamicObject> entryAttaList = uploadFiles(attachments, annexMiddleBill.getPkValue());

        // 遍历附件写入值到entry
        DynamicObjectCollection entrys = annexMiddleBill.getDynamicObjectCollection("entryentity");
        // Row type taken from the bill's entry collection so new rows fit its schema.
        DynamicObjectType dynamicObjectType = entrys.getDynamicObjectType();

        for (AnnexEntryEntity annexEntryEntity : list) {
            // One new row per request entry; in the update path the collection was cleared first,
            // so it holds only these rows.
            DynamicObject entryObject = new DynamicObject(dynamicObjectType);

            entryObject.set("yrpg_annex_id", annexEntryEntity.getAnnexId());
            entryObject.set("yrpg_annex_type", annexEntryEntity.getAnnexType());
            annexMiddleBill.getString("billno");

            DynamicObjectCollection attCol = entryObject.getDynamicObjectCollection("yrpg_annex_x");
            // 每个分录只取自己的附件
            for (DynamicObject attaObj : entryAttaList.subList(list.indexOf(annexEntryEntity), list.indexOf(annexEntryEntity) + 1)) {
                // subList(i, i + 1) hands entry i exactly the attachment saved from its own file;
                // a shorter attachment list would throw IndexOutOfBoundsException.
                DynamicObject attaRow = new DynamicObject(attCol.getDynamicObjectType());
                // The attachment object itself is stored as the row's base data value.
                attaRow.set("fbasedataId", attaObj);
                attCol.add(attaRow);
            }

            // 是否关联合同
            boolean isContract = annexEntryEntity.isContract();
            // The contract number is written only when the flag is true; otherwise it stays unset.
            entryObject.set("yrpg_iscontract", isContract);
            if (isContract) {
                // 赋值关联合同
                entryObject.set("yrpg_contractbillno", annexEntryEntity.getContractBillNo());
            }

            entrys.add(entryObject);
        }
        // The same object that was passed in, now with its new rows.
        return annexMiddleBill;
    }

    /**
     * Puts the file in the temp file cache and builds a map in the form of a web upload descriptor
     * for AttachmentFieldServiceHelper.
     */
    private Map<String, Object> uploadFilesToCache(String entityNumber, Object billPkId, String attaFieldKey, File file) {
        // 文件上传到缓存
        TempFileCache cache = CacheFactory.getCommonCacheFactory().getTempFileCache();
        InputStream in = null;
        String url = null;
        int size = 0;
        Map<String, Object> attachment = new HashMap<>();
        try {
            in = new FileInputStream(file);
            // On a freshly opened FileInputStream, available() gives the bytes left to read, which
            // serves as the file size here.
            size = in.available();
            // 60 * 120 = 7200 is the lifetime passed to the cache for this entry.
            url = cache.saveAsUrl(file.getName(), in, 60 * 120);

            // 使用客户端完整上下文路径作为前缀，如：http://127.0.0.1:8080/{环境码}/
            String prefix = RequestContext.get().getClientFullContextPath();
            // Makes sure one slash joins prefix and cache path, e.g. a prefix ending in /ierp
            // becomes /ierp/ before the cache URL is appended.
            if (!prefix.endsWith("/")) {
                prefix = prefix + "/";
            }
            url = prefix + url;
            logger.info("附件临时存储路径: " + url);
            // 构建附件上传信息
            attachment.put("name", file.getName());
            attachment.put("size", size);
            // Gives a uid such as rc-upload-<millis>-37; the random part is 0 to 99, since
            // Math.random() is below 1.
            StringBuffer uid = new StringBuffer("rc-upload-");
            uid.append(new Date().getTime()).append("-").append((int) (Math.random() * 100));
            attachment.put("uid", uid.toString());

            attachment.put("url", url);
            attachment.put("status", "success");
            attachment.put("entityNum", entityNumber);
            // The bill's primary key is stored as text; a null key would throw a
            // NullPointerException here.
            attachment.put("billPkId", billPkId.toString());
            attachment.put("attKey", attaFieldKey);
            attachment.put("client", "web");

        } catch (FileNotFoundException e) {
            // Both I/O failures are rethrown unchecked; the finally block still closes the stream.
            throw new RuntimeException(e);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            close(in);
        }
        return attachment;
    }

    /**
     * Null-safe close; a failing close is rethrown unchecked, and from a finally block it would
     * replace any earlier exception.
     */
    private void close(InputStream in) {
        if (in == null) {
            return;
        }
        try {
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private List<DynamicObject> uploadFiles(List<Map<String, Object>> attachmentList, Object billPkId) {

        // A random UUID without dashes, 32 hex characters, ties the two helper calls below
        // together.
        String pageId = UUID.randomUUID().toString().replace("-", "");

        //保存附件列表
        List<DynamicObject> attaList = AttachmentFieldServiceHelper.saveAttachments(null, pageId, attachmentList);
        // The same pageId and the bill's key are sent as JSON so the temporary attachments of that
        // page are saved to the bill.
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("PkId", billPkId);
        paramMap.put("PageId", pageId);
        String paramStr = SerializationUtils.toJsonString(paramMap);

        // 将附件保存到附件管理
        AttachmentFieldServiceHelper.saveTempAttachments(paramStr);
        return attaList;
    }

    /**
     * Never returns null: a missing bill throws KDBizException, which makes saveAnnexMiddle delete
     * the middle bill.
     */
    @NotNull
    private DynamicObject getSourceBill(String formId, AnnexMiddleBillModel model, String sourceSysNumber) {
        String sourceBillNo = model.getYrpg_source_billno();
        // Source bills are matched on the number of their linked source system and on their own
        // source bill number field.
        DynamicObject sourceSysBillObj = BusinessDataServiceHelper.loadSingle(formId, new QFilter[]{
                new QFilter("yrpg_sourcesys.number", "=", sourceSysNumber),
                new QFilter("yrpg_sourcesys_billno", "=", sourceBillNo)});
        if (sourceSysBillObj == null) {
            throw new KDBizException("暂未生成来源单据");
        }
        return sourceSysBillObj;
    }

    private InputStream getStringToInputStream(String string) {
        byte[] decode = Base64.getDecoder().decode(string);
        // Decoding happens before this check; a blank string gives null instead of a stream.
        if (string != null && !"".equals(string.trim())) {
            try {
                return new ByteArrayInputStream(decode);
            } catch (KDBizException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }

    }

    @ApiPostMapping("/testAnnex")
    public CustomApiResult<@ApiResponseBody Data> testAnnex(@ApiParam("文件") OpenApiFile file) {
        // The upload is encoded to Base64 here and decoded again below, so the same bytes reach
        // convert.
        byte[] bytes = file.getFileData();
        String fileData = Base64.getEncoder().encodeToString(bytes);

        // This uses a fixed bill number. If no such bill exists, nothing is sent to the image
        // system.
        DynamicObject sourceSysBillObj = BusinessDataServiceHelper.loadSingle(APPLY_PROJECT_ENTITY_KEY, new QFilter[]{
                new QFilter("billno", "=", "LX2412010106")});
        if (sourceSysBillObj == null) {
            throw new KDBizException("暂未生成来源单据");
        }

        String token = ImageSystem.getToken();
        // A null token stops the call with a message before anything is deleted or uploaded.
        if (token == null) {
            throw new KDBizException("获取影像token失败，请联系管理员！");
        }
        // Same "YES" plus bill number scheme as bindSourceAnnex, for the fixed bill.
        String billno = "YES" + "LX2412010106";
        ImageSystem.deleteImage(token, billno, ImageSystem.getInfo(token, billno));

        List<ScanOutsideFile> scanOutsideFileList = new ArrayList<>();
        // The suffix is always .pdf, whatever type was uploaded.
        File targetFile = convert(Base64.getDecoder().decode(fileData), ".pdf");
        String fileId = ImageSystem.uploadImage(token, targetFile);
        ScanOutsideFile scanOutsideFile = new ScanOutsideFile();
        scanOutsideFile.setFileId(fileId);
        scanOutsideFile.setCoverFlag(2);
        scanOutsideFileList.add(scanOutsideFile);
        ImageSystem.bandingBill(token, billno, scanOutsideFileList);
        sourceSysBillObj.set("imageno", billno);

        List<DynamicObject> list = new ArrayList<>();
        list.add(sourceSysBillObj);
        SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()]));

        // Success carries an empty Data object.
        return CustomApiResult.success(new Data());


    }

    private File convert(byte[] bytes, String fileType) { //转换文件, 每次调用都会生成新的临时文件
        File file = null;
        try {
            // Created in the default temp directory with prefix temp; a null fileType gives the
            // suffix .tmp.
            file = File.createTempFile("temp", fileType);
            // The inner try-with-resources closes the stream before the file is returned; any
            // IOException is rethrown unchecked.
            try (FileOutputStream fos = new FileOutputStream(file)) {
                fos.write(bytes);
            }
            return file;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

}
