/*
 * Runs the cost-element limit check on each bill being validated and attaches any breach message,
 * prefixed with the bill number, as that bill's error.
 */
package yrpg.fi.em.plugin.operate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

import yrpg.fi.em.plugin.utils.UpdateCostExecuteUtil;

/*
 * 校验报销单费用是否超出成本要素限额：超出的单据报错，不进入执行金额记录
 */
public class CheckAndRecordValidator extends AbstractValidator {

	@Override
	public void validate() {
		for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
			String msg = UpdateCostExecuteUtil.checkLimit(dataEntity.getDataEntity(), "company", "expenseentryentity",
					"yrpg_costelem", "expeapprovecurramount");
			// Null means no limit is exceeded or the bill has no company, so at most one error is
			// added per bill.
			if (msg != null) {
				this.addErrorMessage(dataEntity, "单据" + dataEntity.getDataEntity().getString("billno") + msg);
			}
		}
	}
}
