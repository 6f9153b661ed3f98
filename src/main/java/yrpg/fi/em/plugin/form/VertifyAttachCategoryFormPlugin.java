/*
 * Before the submit toolbar item runs, checks whether the bill has uploaded any of the attachment
 * categories configured for its expense items. It reads which field holds the expense item from a
 * "yrpg_matrix_checkitem" row keyed by the entity name and gathers the item ids. It asks the
 * "imc"/"rim" FpzsService for the bill's attachments and turns their category ids into names. It
 * then compares those names with the categories listed in "yrpg_attexpense". If categories are
 * configured but none was uploaded, the click is cancelled and a confirm box opens;
 * confirmCallBack then runs the submit operation when the user answers Yes.
 */
package yrpg.fi.em.plugin.form;

import com.alibaba.druid.util.StringUtils;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;

/**
 * 单据提交时校验必填附件类别是否已上传
 */
public class VertifyAttachCategoryFormPlugin extends AbstractFormPlugin {
	/**
	 * Toolbar item key whose click is intercepted; beforeItemClick compares the clicked key with
	 * it.
	 */
	public static final String CONFIRM_CALLBACKBTN_KEY="bar_submit";
	/**
	 * Callback id shared by the confirm box and confirmCallBack, so that only this box's answer
	 * triggers submit.
	 */
	public static final String CALLBACKID="contentChange";
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 工具栏注册监听
		this.addItemClickListeners("tbmain");
		Control eventControl = this.getControl(CONFIRM_CALLBACKBTN_KEY);
		if (eventControl != null) {
			((Button) eventControl).addClickListener(this);
		}
	}
	
	
	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// Any other toolbar item passes through untouched.
		String key=evt.getItemKey();
		if(StringUtils.equals(key, CONFIRM_CALLBACKBTN_KEY)) {
			DynamicObject bill=this.getModel().getDataEntity(true);
			ArrayList<Long> expenseItemArr=new ArrayList<>();//费用项目
			ArrayList<String> entryCategoryNames=new ArrayList<>();//附件单据上传的附件类别名称
			String bgType=bill.getString("yrpg_bgtype.id");//预算类型
			String billId=bill.getString("id");
			String billType=bill.getDataEntityType().getName();
			String expenseItemName="";
			// The config row's number must equal the bill's entity name; its "yrpg_expenseitem"
			// value is a field path, not an item.
			DynamicObject checkitem=BusinessDataServiceHelper.loadSingle("yrpg_matrix_checkitem","yrpg_expenseitem", new QFilter[]{new QFilter("number", "=", billType)});
			// Without a config row there is nothing to check, so the user sees an error and the
			// click is not cancelled.
			if(checkitem==null) {
				this.getView().showErrorNotification(String.format("单据(%s)校验失败!该单据类型未维护[审批矩阵单据属性]表单!",bill.getString("billno")));
				return;
			}
			expenseItemName=checkitem.getString("yrpg_expenseitem");
			
			// A dotted path such as "x.y" means entry collection "x" and basedata field "y", so
			// the id is collected from each row. A plain name is read from the bill head.
			if(expenseItemName.contains(".")) {//费用项目在单据体
				String[] split=expenseItemName.split("\\.");
				for(DynamicObject object:bill.getDynamicObjectCollection(split[0])) {
					if(object!=null&&object.getDynamicObject(split[1])!=null) {
						expenseItemArr.add(object.getDynamicObject(split[1]).getLong("id"));
					}
				}
			}else {
				if(bill.getDynamicObject(expenseItemName)!=null) {
					expenseItemArr.add(bill.getDynamicObject(expenseItemName).getLong("id"));
				}
			}
			HashMap<Object,Object> param=new HashMap<>();
			param.put("billId",billId);
			param.put("entityId",billType);
			// The result is cast straight to JSONObject, and its "data" array holds one object per
			// attachment.
			JSONObject result=(JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "queryAttach", new Object[] { param });
			JSONArray attaches=result.getJSONArray("data");//附件
			if(!CollectionUtils.isEmpty(attaches)) {
				for(int i=0;i<attaches.size();i++) {
					JSONObject jsonObject=attaches.getJSONObject(i);
					// Attachments with no category, or a category id of 0, are skipped, so they
					// never count toward a required category.
					if(!ObjectUtils.isEmpty(jsonObject)&&jsonObject.getLong("attachCategory")!=null&&jsonObject.getLong("attachCategory")!=0) {
						// Each categorised attachment loads its "bdm_attach_type" record once, and
						// only the name is kept for comparison.
						DynamicObject object=BusinessDataServiceHelper.loadSingle(jsonObject.get("attachCategory"), "bdm_attach_type","name");
						entryCategoryNames.add(object.getString("name"));
					}
				}
			}
			ArrayList<String> attachCategoryNames=getAttachCategoryName(bgType,expenseItemArr,bill.getDataEntityType().getName());
			ArrayList<String> hasTypeNames=new ArrayList<>();
			for(String categoryName:attachCategoryNames) {
				if(entryCategoryNames.contains(categoryName)) {
					hasTypeNames.add(categoryName);
				}
			}
			// Uploading any single required category is enough. For example, required [A, B] and
			// uploaded [B] gives hasTypeNames [B], so there is no prompt. Only when nothing
			// matches is the click cancelled.
			if(attachCategoryNames.size()>0&&hasTypeNames.size()==0) {//如果未上传必填的附件类型
				evt.setCancel(true);
				//弹出框提示存在未上传的必填的附件类型,提示用户继续提交按钮
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(CALLBACKID,this);
				String confirmTip="附件类型("+String.join(",",attachCategoryNames)+")均未上传，请确认是否继续提交";
				this.getView().showConfirm(confirmTip, MessageBoxOptions.OKCancel, ConfirmTypes.Default,confirmCallBacks);
			}
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
		if (StringUtils.equals(messageBoxClosedEvent.getCallBackId(),CALLBACKID)) {
			if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
				// Yes runs the "submit" operation through the view rather than through the toolbar
				// item.
				this.getView().invokeOperation("submit");
			}
		}
	}
	
	/**
	 * 获取费用项目、单据类型及预算类型对应的附件类别名称
	 */
	private ArrayList<String> getAttachCategoryName(String bgType,ArrayList<Long> expenseItemArr,String billType) {
		ArrayList<String> attachCategoryNames=new ArrayList<>();
		// With no expense items, no query is made and an empty list comes back, so beforeItemClick
		// never prompts.
		if(expenseItemArr.size()>0) {
			QFilter qFilter=new QFilter("yrpg_expenseitem.id", "in", expenseItemArr).and(new QFilter("yrpg_billtype.number", "=", billType));
			if(!StringUtils.isEmpty(bgType)) {
				// A budget type id must parse as a long, because it is converted with
				// Long.valueOf.
				qFilter.and("group.id", "=", Long.valueOf(bgType));
			}else {
				// With no budget type, rows whose group is named "内线" or "外线" are excluded. Rows
				// from every other group still match.
				qFilter.and("group.name", "!=", "内线").and("group.name", "!=", "外线");
			}
			DynamicObject[] dynamicObjects=BusinessDataServiceHelper.load("yrpg_attexpense", "yrpg_attach_type,yrpg_attach_type_must", qFilter.toArray());
			for(DynamicObject dynamicObject:dynamicObjects) {
				// "yrpg_attach_type" is a multi-value basedata field; each row's "fbasedataid" is
				// the category referenced.
				for(DynamicObject object:dynamicObject.getDynamicObjectCollection("yrpg_attach_type")) {
					DynamicObject fbasedataid=object.getDynamicObject("fbasedataid");
					attachCategoryNames.add(fbasedataid.getString("name"));
				}
			}
		}
		return attachCategoryNames;
	}
}
