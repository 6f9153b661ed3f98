/*
 * Creates or updates a change bill for an academic expense application sent by an external meeting
 * system, then submits it through an open API call. A request first looks for an existing change
 * bill by source system number and source change number. If none is found, the application bill
 * found by source system number and source bill number is pushed into a new change bill through a
 * conversion rule. saveAndSubmitBill sets the header amounts, merges the incoming detail rows into
 * the entry collection through setExpenseEntryEntityInfo and setBaseDataInfo, saves the bill and
 * calls the submit endpoint. getCustomApiResult reshapes that endpoint's result for the caller,
 * and a newly pushed bill is deleted again when submission fails or a runtime exception follows
 * the push.
 */
package yrpg.fi.em.plugin.controller;

import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.validation.Valid;
import javax.validation.constraints.NotNull;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.botp.ConvertRuleReader;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.custom.annotation.ApiRequestBody;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.result.OpenApiResult;
import kd.bos.openapi.common.util.OpenApiSdkUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;

import yrpg.fi.em.plugin.controller.pojo.request.ChangeApplyProjectBillModel;
import yrpg.fi.em.plugin.controller.pojo.request.ExpenseEntryEntityModel;
import yrpg.fi.em.plugin.controller.pojo.response.Data;
import yrpg.fi.em.plugin.controller.pojo.response.Errors;
import yrpg.fi.em.plugin.controller.pojo.response.Keys;
import yrpg.fi.em.plugin.controller.pojo.response.Result;

/**
 * Open API controller mounted under the er_applyprojectbill path; its only public endpoint is
 * changeProjectBill, and the private methods all serve that one request flow.
 */
@ApiController(value = "meetingbest", desc = "会议系统对接")
@ApiMapping("/er_applyprojectbill")
public class MeetingBestBillController implements Serializable {
    private static final long serialVersionUID = 1973649437299122938L;
    /**
     * Both entity keys hold the same value, so the push, the loads and the deletes all act on one
     * entity, and the change bill is a bill of that entity.
     */
    private final String APPLY_PROJECT_ENTITY_KEY = "er_applyprojectbill";
    private final String CHANGE_PROJECT_ENTITY_KEY = "er_applyprojectbill";
    /**
     * Header fields that must be non-empty before saving; saveAndSubmitBill checks them after the
     * request values have been applied.
     */
    private final String[] NOT_NULL_HEAD_FIELDS = {"yrpg_sourcesys", "yrpg_sourcesys_bgbillno", "yrpg_sourcesys_billno", "description", "yrpg_itemtype"};
    /**
     * Entry fields checked at the end of setExpenseEntryEntityInfo, once per incoming row.
     */
    private final String[] NOT_NULL_ENTRY_FIELDS = {"expenseamount", "yrpg_mbbilltype", "yrpg_mbdetailno"};

    /**
     * Handles one request for one change bill. Any RuntimeException is caught and answered as code
     * 9999 with the exception message, so the caller never receives a raw exception.
     */
    @ApiPostMapping("/changeprojectbill_save")
    public CustomApiResult<@ApiResponseBody Data> changeProjectBill(@NotNull @Valid @ApiRequestBody("学术费用变更单参数") ChangeApplyProjectBillModel model) {
        // loadSingle fills only the properties named here. entrychangeableamount, yrpg_mbbilltype
        // and yrpg_mbdetailno must stay in the list because the entry matching and the amount sums
        // read them from loaded rows.
        String changeProjectSelector = "id,yrpg_sourcesys_bgbillno,yrpg_sourcesys.id,yrpg_sourcesys.number,yrpg_sourcesys_billno,yrpg_itemtype,description"
                + ",expenseentryentity.id,expenseentryentity.entrychangeableamount,expenseentryentity.yrpg_mbbilltype,expenseentryentity.yrpg_mbdetailno,expenseentryentity.expenseamount,expenseentryentity.entrycostdept.id,expenseentryentity.entrycostcompany.id,expenseentryentity.yrpg_entrycostdeptscb.id,expenseentryentity.yrpg_costelem.id,expenseentryentity.expenseitem.id,expenseentryentity.yrpg_business.id,expenseentryentity.yrpg_product.id,expenseentryentity.yrpg_speaker,expenseentryentity.yrpg_hospital,expenseentryentity.yrpg_grade,expenseentryentity.yrpg_place,expenseentryentity.entryremark";
        // Zero means that no bill has been pushed in this call. Both the failed-submit branch and
        // the catch block delete a bill only when this value is non-zero, so a bill that already
        // existed is never deleted here.
        Long targetBillId = 0L;
        try {

            String yrpgSourcesysNumber = model.getYrpg_sourcesys_number();
            String yrpgSourcesysBillNo = model.getYrpg_sourcesys_billno();
            String yrpgSourcesysBGBillNo = model.getYrpg_sourcesys_bgbillno();
            // 查询学术费用变更单
            QFilter oldChangeProjectInfoFilter = new QFilter("yrpg_sourcesys.number", QCP.equals, yrpgSourcesysNumber)
                    .and(new QFilter("yrpg_sourcesys_bgbillno", QCP.equals, yrpgSourcesysBGBillNo));
            DynamicObject oldChangeProjectInfo = BusinessDataServiceHelper.loadSingle(CHANGE_PROJECT_ENTITY_KEY, changeProjectSelector, oldChangeProjectInfoFilter.toArray());
            // 是否存在学术费用变更单
            if (oldChangeProjectInfo != null) {
                JSONObject respJson = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("yrpg_sourcesys_number", yrpgSourcesysNumber);
                data.put("yrpg_sourcesys_bgbillno", yrpgSourcesysBGBillNo);
                // 变更处理、提交

                OpenApiResult submitResult = saveAndSubmitBill(model, oldChangeProjectInfo, yrpgSourcesysNumber, yrpgSourcesysBGBillNo);
                return getCustomApiResult(submitResult, yrpgSourcesysNumber, yrpgSourcesysBillNo);
            }
            // 获取学术费用申请单
            QFilter filter = new QFilter("yrpg_sourcesys.number", QCP.equals, yrpgSourcesysNumber);
            filter.and(new QFilter("yrpg_sourcesys_billno", QCP.equals, yrpgSourcesysBillNo));
            // Only the id is needed here, so a plain query row is enough; the full bill is loaded
            // after the push.
            DynamicObject applyProjectBillInfo = QueryServiceHelper.queryOne(APPLY_PROJECT_ENTITY_KEY, "id", filter.toArray());
            // 如果没有查询到对应的学术费用申请单的ID则抛出异常
            if (applyProjectBillInfo == null) {
                // Without a source application there is nothing to push; this exception goes to
                // the catch block while targetBillId is still 0.
                throw new KDBizException("根据来源系统编码：" + yrpgSourcesysNumber + "和来源系统会议申请单单号：" + yrpgSourcesysBillNo + "过滤，未查询到有效数据，无法生成学术类费用变更单。");
            }
            // 获取学术费用申请单的ID
            long pkid = applyProjectBillInfo.getLong("id");
            // 生成变更单
            targetBillId = convertToTargetBill(pkid, APPLY_PROJECT_ENTITY_KEY, CHANGE_PROJECT_ENTITY_KEY);
            // The pushed bill is reloaded with the same selector as the existing-bill lookup, so
            // both paths hand saveAndSubmitBill an object with the same properties.
            QFilter targetBillFilter = new QFilter("id", QCP.equals, targetBillId);
            DynamicObject changeProjectBillInfo = BusinessDataServiceHelper.loadSingle(APPLY_PROJECT_ENTITY_KEY, changeProjectSelector, targetBillFilter.toArray());
            // An empty description keeps whatever the push copied. The header check in
            // saveAndSubmitBill then still requires that value to be non-empty.
            if (StringUtils.isNotEmpty(model.getDescription())) {
                changeProjectBillInfo.set("description", model.getDescription());
            }
            // 来源系统变更单号
            changeProjectBillInfo.set("yrpg_sourcesys_bgbillno", yrpgSourcesysBGBillNo);
            // 变更单处理、提交
            OpenApiResult submitResult = saveAndSubmitBill(model, changeProjectBillInfo, yrpgSourcesysNumber, yrpgSourcesysBGBillNo);
            // A submit that returns status false throws nothing, so the pushed bill is deleted
            // here rather than in the catch block.
            if (!submitResult.isStatus()) {
                // 如果提交失败，需要删除生成的变更单
                if (targetBillId != 0L) {
                    OperationServiceHelper.executeOperate("delete", APPLY_PROJECT_ENTITY_KEY, new Object[]{targetBillId}, null);
                }
            }
            return getCustomApiResult(submitResult, yrpgSourcesysNumber, yrpgSourcesysBillNo);
        } catch (RuntimeException e) {
            // 如果业务异常生成的变更单需要删除
            if (targetBillId != 0L) {
                // Covers any exception thrown after the push, including the checks in
                // saveAndSubmitBill and setBaseDataInfo and an amount that is not a number. The
                // pushed bill is removed before the call returns code 9999.
                OperationServiceHelper.executeOperate("delete", APPLY_PROJECT_ENTITY_KEY, new Object[]{targetBillId}, null);
            }
            return CustomApiResult.fail("9999", e.getMessage());
        }

    }

    /**
     * 保存/提交变更单
     */
    private OpenApiResult saveAndSubmitBill(ChangeApplyProjectBillModel model, DynamicObject changeProjectBillInfo, String yrpgSourcesysNumber, String yrpgSourcesysBGBillNo) {
        // The base data entity keys equal the field names for both header references. An empty
        // number leaves the existing reference unchanged.
        setBaseDataInfo(changeProjectBillInfo, "yrpg_sourcesys", "yrpg_sourcesys", model.getYrpg_sourcesys_number());
        setBaseDataInfo(changeProjectBillInfo, "yrpg_itemtype", "yrpg_itemtype", model.getYrpg_itemtype_number());
        // 申请金额
        changeProjectBillInfo.set("applyamount", model.getApplyamount());
        // 审批金额是和申请金额一致
        changeProjectBillInfo.set("approveamount", model.getApplyamount());
        // 借款余额同申请金额、可借金额同申请金额
        changeProjectBillInfo.set("balanceamount", model.getApplyamount());
        // All four header amounts take the request's applyamount unchanged.
        changeProjectBillInfo.set("billcanloanamount", model.getApplyamount());
        //验证字段
        List<String> list = Arrays.asList(NOT_NULL_HEAD_FIELDS);
        for (String field : list) {
            // Only String values and nulls are tested. A base data reference that is set is a
            // DynamicObject and passes, while an unset reference or an empty string throws.
            if (changeProjectBillInfo.get(field) instanceof String || changeProjectBillInfo.get(field) == null) {
                if (changeProjectBillInfo.get(field) == null || StringUtils.isEmpty(changeProjectBillInfo.getString(field))) {
                    throw new KDBizException("字段【" + field + "】必填。");
                }
            }
        }
        //去重用
        List<String> addedKeys = new ArrayList<>();
        DynamicObjectCollection expenseentryentity = changeProjectBillInfo.getDynamicObjectCollection("expenseentryentity");
        List<ExpenseEntryEntityModel> expenseEntryEntityModelList = model.getExpenseEntryEntityModelList();
        // Gathers the key of every existing entry that failed to match the current incoming row.
        // It is collected once per incoming row, so it holds duplicates until matched keys are
        // removed after the loop.
        List<String> oldEntryEntity = new ArrayList<>();
        // 已匹配到的原明细行
        List<String> matchedEntryEntity = new ArrayList<>();
        // Every existing entry must be matched by some incoming row. Unmatched incoming rows are
        // appended, and leftover originals abort the change before anything is saved.
        for (ExpenseEntryEntityModel expenseEntryEntityModel : expenseEntryEntityModelList) {
            // 凭证类型
            String yrpgMbbilltype = expenseEntryEntityModel.getYrpg_mbbilltype();
            // 明细序号
            String yrpgMbdetailno = expenseEntryEntityModel.getYrpg_mbdetailno();
            boolean isOldDetail = false;
            for (DynamicObject expenseEntryEntityInfo : expenseentryentity) {
                String oldMbbilltype = expenseEntryEntityInfo.getString("yrpg_mbbilltype");
                String oldMBDetailNo = expenseEntryEntityInfo.getString("yrpg_mbdetailno");
                String entryKey = oldMbbilltype + ":" + oldMBDetailNo;
                if (addedKeys.contains(entryKey)) {
                    continue;
                }
                // Example: existing A:1 and A:2, incoming A:1 then B:1. A:1 matches and is
                // updated, while A:2 is listed. B:1 matches nothing, which lists A:1 and A:2
                // again, and B:1 is appended. removing A:1 leaves A:2 twice, so the call throws. A
                // null type or detail number on an incoming row throws NullPointerException here,
                // which becomes a 9999 answer.
                if (yrpgMbbilltype.equals(oldMbbilltype) && yrpgMbdetailno.equals(oldMBDetailNo)) {
                    isOldDetail = true;
                    setExpenseEntryEntityInfo(expenseEntryEntityModel, expenseEntryEntityInfo);
                    matchedEntryEntity.add(entryKey);
                } else {
                    oldEntryEntity.add(entryKey);
                }
            }
            if (!isOldDetail) {
                // The new row takes the entry collection's own type, so it carries the same
                // properties as the loaded rows.
                DynamicObject newExpenseEntryEntityInfo = new DynamicObject(expenseentryentity.getDynamicObjectType());
                newExpenseEntryEntityInfo.set("yrpg_mbbilltype", yrpgMbbilltype);
                newExpenseEntryEntityInfo.set("yrpg_mbdetailno", yrpgMbdetailno);
                // 新增分录可变化金额行字段置0
                newExpenseEntryEntityInfo.set("entrychangeableamount", BigDecimal.ZERO);
                setExpenseEntryEntityInfo(expenseEntryEntityModel, newExpenseEntryEntityInfo);
                expenseentryentity.add(newExpenseEntryEntityInfo);
                addedKeys.add(yrpgMbbilltype + ":" + yrpgMbdetailno);
            }
        }
        // 剩下的是变更明细中未包含的原明细行
        oldEntryEntity.removeAll(matchedEntryEntity);
        if (!oldEntryEntity.isEmpty()) {
            String missingDetails = "";
            for (String errorFlag : oldEntryEntity) {
                // Each key is prepended, so the message lists keys in reverse order of the list;
                // duplicates are repeated.
                missingDetails = "【" + errorFlag + "】" + missingDetails;
            }
            throw new KDBizException("变更明细行中未包含原学术类费用申请单的" + missingDetails + "的明细行，变更处理失败！不允许删除原学术类费用申请单明细行，只能增行或修改！");
        }

        // The bill is stored before the submit call, which is passed only the two source keys and
        // not this object.
        SaveServiceHelper.update(changeProjectBillInfo);
        //构建提交的API参数
        JSONObject submitJson = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("yrpg_sourcesys_number", yrpgSourcesysNumber);
        data.put("yrpg_sourcesys_bgbillno", yrpgSourcesysBGBillNo);
        submitJson.put("data", data);
        //提交变更单
        return (OpenApiResult) OpenApiSdkUtil.invokeOpenApi("/v2/yrpg/em/er_applyprojectbill/changeprojectbill_submit", submitJson, new HashMap<>());
    }

    /**
     * Converts the submit result into this endpoint's response. Status, error code and message
     * pass through, and detail data is built only when the result carries a BaseFilterResult;
     * otherwise the data stays null.
     */
    @org.jetbrains.annotations.NotNull
    private CustomApiResult<@ApiResponseBody Data> getCustomApiResult(OpenApiResult result, String yrpgSourcesysNumber, String yrpgSourcesysBillNo) {
        Data resData = null;
        // 错误代码
        String errorCode = result.getErrorCode();
        // 错误的消息内容
        String message = result.getMessage();
        // 执行状态
        boolean status = result.isStatus();
        // instanceof is already false for null, so the payload must be a BaseFilterResult to
        // produce detail data.
        if (result.getData() != null && result.getData() instanceof BaseFilterResult) {
            resData = new Data();
            List<Result> returnRes = new ArrayList<>();
            BaseFilterResult baseFilterResult = (BaseFilterResult) result.getData();
            // 失败数量
            resData.setFailCount(String.valueOf(baseFilterResult.getFailCount()));
            // 成功数量
            resData.setSuccessCount(String.valueOf(baseFilterResult.getSuccessCount()));
            //数据明细
            List<BaseFilterItemData> baseFilterResults = baseFilterResult.getResult();
            for (BaseFilterItemData filterResult : baseFilterResults) {
                Result resultObj = new Result();
                // Each call handles a single bill, so every item gets index 0.
                resultObj.setBillIndex(0);
                // 是否成功变更
                resultObj.setBillStatus(filterResult.isBillStatus());
                // 单据ID
                resultObj.setId(filterResult.getId());
                // 单据编码
                resultObj.setNumber(filterResult.getNumber());
                // The keys report the source bill number from the request, not the change number,
                // on both the result item and its error entry.
                Keys keys = new Keys();
                keys.setYrpg_sourcesys_number(yrpgSourcesysNumber);
                keys.setYrpg_sourcesys_billno(yrpgSourcesysBillNo);
                resultObj.setKeys(keys);
                // 错误信息
                List<String> errors = filterResult.getErrors();
                List<Errors> list = new ArrayList<>();
                // Each item gets exactly one Errors entry holding all row messages of that item,
                // with no entry or sub-entry index.
                Errors errorsObject = new Errors();
                errorsObject.setEntityKey(CHANGE_PROJECT_ENTITY_KEY);
                errorsObject.setRowMsg(errors);
                errorsObject.setKeys(keys);
                errorsObject.setEntryRowIndex(null);
                errorsObject.setSubEntryRowIndex(null);
                list.add(errorsObject);
                resultObj.setErrors(list);
                // 操作类型
                resultObj.setType("Update");
                returnRes.add(resultObj);
            }
            resData.setResult(returnRes);
        }
        // On failure the detail data is still attached, so the caller sees per-bill errors next to
        // the error code.
        if (status) {
            return CustomApiResult.success(resData);
        } else {
            CustomApiResult<@ApiResponseBody Data> fail = CustomApiResult.fail(errorCode, message);
            fail.setData(resData);
            return fail;
        }
    }

    /**
     * Copies one incoming row onto an entry. Tax-inclusive amounts are the changeable amount plus
     * expenseamount; for example, 300 + 200 gives 500. The remaining amount fields equal
     * expenseamount. The expenseamount text is parsed with new BigDecimal, so null or non-numeric
     * text throws, and changeProjectBill answers 9999.
     */
    private void setExpenseEntryEntityInfo(ExpenseEntryEntityModel expenseEntryEntityModel, DynamicObject expenseEntryEntityInfo) {
        // 成本承担部门
        setBaseDataInfo(expenseEntryEntityInfo, "bos_org", "entrycostdept", expenseEntryEntityModel.getEntrycostdept_number());
        // 成本承担公司
        setBaseDataInfo(expenseEntryEntityInfo, "bos_org", "entrycostcompany", expenseEntryEntityModel.getEntrycostcompany_number());
        // 成本承担部门scb
        setBaseDataInfo(expenseEntryEntityInfo, "bos_org", "yrpg_entrycostdeptscb", expenseEntryEntityModel.getYrpg_entrycostdeptscb_number());
        // 成本要素
        setBaseDataInfo(expenseEntryEntityInfo, "yrpg_costelem", "yrpg_costelem", expenseEntryEntityModel.getYrpg_costelem_number());
        // 费用项目
        setBaseDataInfo(expenseEntryEntityInfo, "er_expenseitemedit", "expenseitem", expenseEntryEntityModel.getExpenseitem_number());
        // 业务板块
        setBaseDataInfo(expenseEntryEntityInfo, "yrpg_business", "yrpg_business", expenseEntryEntityModel.getYrpg_business_number());
        // 品牌
        setBaseDataInfo(expenseEntryEntityInfo, "yrpg_business", "yrpg_product", expenseEntryEntityModel.getYrpg_product_number());
        // 主讲人
        expenseEntryEntityInfo.set("yrpg_speaker", expenseEntryEntityModel.getYrpg_speaker());
        // 医院
        expenseEntryEntityInfo.set("yrpg_hospital", expenseEntryEntityModel.getYrpg_hospital());
        // 职称
        expenseEntryEntityInfo.set("yrpg_grade", expenseEntryEntityModel.getYrpg_grade());
        // 地点
        expenseEntryEntityInfo.set("yrpg_place", expenseEntryEntityModel.getYrpg_place());
        // 备注
        expenseEntryEntityInfo.set("entryremark", expenseEntryEntityModel.getEntryremark());
        // 变更金额
        BigDecimal expenseamount = new BigDecimal(expenseEntryEntityModel.getExpenseamount());
        // 申请金额
        expenseEntryEntityInfo.set("expenseamount", expenseamount);
        // 可变化金额
        BigDecimal entrychangeableamount = expenseEntryEntityInfo.getBigDecimal("entrychangeableamount");
        // 申请单分录的申请金额（含税）
        expenseEntryEntityInfo.set("acexpeapproveamount", entrychangeableamount.add(expenseamount));
        // 含税申请单价——申请单价
        expenseEntryEntityInfo.set("acprice", entrychangeableamount.add(expenseamount));
        // 含税变更单价 = 可变化金额 + 变更金额
        expenseEntryEntityInfo.set("accurprice", entrychangeableamount.add(expenseamount));
        // 变更后的含税金额
        expenseEntryEntityInfo.set("yrpg_afteracamount", entrychangeableamount.add(expenseamount));
        // 含税原币金额——申请单含税金额
        expenseEntryEntityInfo.set("orientryamount", expenseamount);
        // 费用原币(不含税)金额：不含税
        expenseEntryEntityInfo.set("oriexpcancontractamount", expenseamount);
        // 不含税金额与含税金额相同
        expenseEntryEntityInfo.set("expeapprovecurramount", expenseamount);
        //不含税单价
        expenseEntryEntityInfo.set("price", expenseamount);
        // Both unit prices equal expenseamount, while the tax-inclusive prices above include the
        // changeable amount.
        expenseEntryEntityInfo.set("curprice", expenseamount);
        // 原币余额
        expenseEntryEntityInfo.set("orgiexpebalanceamount", expenseamount);
        // 本位币余额
        expenseEntryEntityInfo.set("expebalanceamount", expenseamount);
        // The loanable amounts follow the changed amount, like the header balance and loanable
        // amounts that follow applyamount.
        expenseEntryEntityInfo.set("canloanamount", expenseamount);
        expenseEntryEntityInfo.set("canloancurramount", expenseamount);

        //验证字段
        List<String> list = Arrays.asList(NOT_NULL_ENTRY_FIELDS);
        // The check runs after the fields are written. expenseamount then holds a BigDecimal and
        // is skipped, so in practice only the two key fields can fail here.
        for (String field : list) {
            // Same rule as the header check: only String or null values are tested, and empty text
            // or null throws.
            if (expenseEntryEntityInfo.get(field) instanceof String || expenseEntryEntityInfo.get(field) == null) {
                if ((expenseEntryEntityInfo.get(field) == null || StringUtils.isEmpty(expenseEntryEntityInfo.getString(field)))) {
                    throw new KDBizException("字段【" + field + "】必填。");
                }
            }
        }

    }

    /**
     * 获取基础数据
     *
     * @param entityInfo     实体动态
     * @param entityKey      基础资料实体KEY值
     * @param field          实体动态内需要赋值的字段
     * @param baseDataNumber 基础资料对应的编号
     */
    private void setBaseDataInfo(DynamicObject entityInfo, String entityKey, String field, String baseDataNumber) {
        // A null or empty number is skipped and keeps the current reference, so optional request
        // fields never clear existing data.
        if (StringUtils.isNotEmpty(baseDataNumber)) {
            QFilter filter = new QFilter("number", QCP.equals, baseDataNumber);
            // The lookup is by number only and reads through the cache. The returned object,
            // carrying id, number and name, is set as the reference value.
            DynamicObject baseDataInfo = BusinessDataServiceHelper.loadSingleFromCache(entityKey, "id,number,name", filter.toArray());
            if (baseDataInfo == null) {
                // An unknown number aborts the request; in changeProjectBill this reaches the
                // catch block and deletes any bill pushed in this call.
                throw new KDBizException("根据编码：" + baseDataNumber + "，查询实体：" + entityKey + "时未查询到有效数据。");
            }
            entityInfo.set(field, baseDataInfo);
        }
    }


    /**
     * 转换单据
     *
     * @return 单据id
     */
    private Long convertToTargetBill(Long pkid,String srcEntityKey, String tarEntityKey) {
        // Exactly one source row is pushed, identified by the application bill's primary key.
        List<ListSelectedRow> selectedRows = new ArrayList<>();
        ListSelectedRow selectedRow = new ListSelectedRow(pkid);
        selectedRows.add(selectedRow);
        // 构建下推参数
        PushArgs pushArgs = new PushArgs();
        pushArgs.setSourceEntityNumber(srcEntityKey);
        pushArgs.setTargetEntityNumber(tarEntityKey);
        // The conversion report is needed so that a failed push can name its reason at the end of
        // this method.
        pushArgs.setBuildConvReport(true);
        pushArgs.setHasRight(true);
        ConvertRuleReader convertRuleReader = new ConvertRuleReader();
        // 变更单转换规则
        pushArgs.setRuleId("1911169099845599232");
        // The push is run with autosave turned off, so the caller reloads the bill by the returned
        // id and writes the request data onto it.
        pushArgs.setAutoSave(false);
        pushArgs.setSelectedRows(selectedRows);
        // 执行下推操作
        ConvertOperationResult result = ConvertServiceHelper.pushAndSave(pushArgs);
        // 获取下游单据 id
        Set<Object> targetBillIds = result.getTargetBillIds();
        // With a single selected row at most one target id is expected; the first one from the set
        // is cast to Long and returned.
        if (targetBillIds.size() > 0) {
            Iterator<Object> iterator = targetBillIds.iterator();
            return (Long) iterator.next();
        } else {
            // 未成功转单抛出异常
            List<SourceBillReport> billReports = result.getBillReports();
            // The message carries the first bill report's text as the failure reason;
            // changeProjectBill answers with code 9999 and this text.
            throw new KDBizException("学术类费用申请单生成变更单失败，原因：" + billReports.get(0).toString());
        }
    }
}
