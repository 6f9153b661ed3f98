/*
 * Blocks a push before its transaction unless each bill has the required number of accounting
 * vouchers and every one of them has a sync status of 3, 4 or 7. Any failing bill throws
 * KDBizException and stops the whole operation.
 */
package yrpg.fi.em.plugin.operate;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;
import kd.ssc.task.formplugin.util.VoucherUtil;

public class CheckVoucherStatusBeforePushFkBillOpPlugin  extends AbstractOperationServicePlugIn implements Plugin {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("writeoffmoney");
		
	}
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);
		DynamicObject[] bills = e.getDataEntities();
		for(DynamicObject bill:bills) {

			long billid = bill.getLong("id");
			String billno = bill.getString("billno");
			DynamicObjectType entityType = bill.getDynamicObjectType();
			String name = entityType.getName();
			// One voucher is required by default, but daily and public reimbursement bills with
			// write-off entries need two. For example, a daily bill with one write-off row and
			// only one voucher fails here.
			int count = 1;
			if("er_dailyreimbursebill".equals(name)||"er_publicreimbursebill".equals(name)) {
				DynamicObjectCollection writeoffmoney = bill.getDynamicObjectCollection("writeoffmoney");
				if(writeoffmoney.size()>0) {
					count = 2;
				}
			}
			List<Long> vouncherids = VoucherUtil.getVouncheridByBillid(billid);
			if(vouncherids.size()<count) {
				throw new KDBizException("单据"+billno+"未完全生成凭证,无法下推");
			}
			// Every voucher found is checked, not just the required count, so one voucher with any
			// status other than 3, 4 or 7 blocks the push.
			for(long vouncherid:vouncherids) {
				
				DynamicObject voucher = BusinessDataServiceHelper.loadSingle(vouncherid, "gl_voucher");
				String voubillno = voucher.getString("billno");
				String syncStatus = voucher.getString("yrpg_ssm");//凭证同步状态，仅3、4、7允许下推
				if(!"3".equals(syncStatus)&&!"4".equals(syncStatus)&&!"7".equals(syncStatus)) {
					
					throw new KDBizException("单据"+billno+"下凭证"+voubillno+"未成功生成SAP/JDE/BIP凭证,无法下推");
				}
			}
		}
		
	}
}
