/*
 * Opens the linked contract when the "contractname" hyperlink is clicked in the mobile
 * "contractentry" grid. The contract code is taken from the same row and used to load
 * "er_contractbill". If none is found, KDBizException is thrown. Otherwise the contract's primary
 * key is opened in "er_contractbill_mob" as a modal window.
 */
package yrpg.fi.em.plugin.form.mobile;

import com.alibaba.druid.util.StringUtils;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.bill.MobileBillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ContractHyperLinkClickMobBillPlugin extends AbstractMobBillPlugIn implements HyperLinkClickListener {
	
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// 获取单据体标签表格控件
		EntryGrid entryGrid = (EntryGrid) this.getView().getControl("contractentry");
		// 添加单据体标签表格控件超链接监听
		entryGrid.addHyperClickListener(this);
	}
	
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// 获取超链接按钮的标识
		String fieldName = evt.getFieldName();
		// Only the name column carries this behaviour; other link fields are ignored.
		if (StringUtils.equals("contractname", fieldName)) {
			// 获得点击的行索引
			int rowIndex = evt.getRowIndex();
			// The link sits on the name, but the lookup uses that row's code column, because the
			// query filters on "contractcode".
			String number=(String) this.getModel().getValue("contractcode",rowIndex);
			QFilter qFilter=new QFilter("contractcode", "=", number);
			DynamicObject contract=BusinessDataServiceHelper.loadSingle("er_contractbill",new QFilter[] {qFilter});
			if(contract==null) {
				throw new KDBizException("未找到对应合同！");
			}
			MobileBillShowParameter mobileBillShowParameter = new MobileBillShowParameter();
			mobileBillShowParameter.setFormId("er_contractbill_mob");    //打开的页面主键
			mobileBillShowParameter.setPkId(contract.getPkValue());
			mobileBillShowParameter.setCaption("合同台账单");
			// Modal display keeps the current bill open beneath the contract form.
			mobileBillShowParameter.getOpenStyle().setShowType(ShowType.Modal);
			this.getView().showForm(mobileBillShowParameter);
		}
	}
	
}
