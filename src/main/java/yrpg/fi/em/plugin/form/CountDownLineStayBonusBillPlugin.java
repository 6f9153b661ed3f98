/*
 * Keeps an accommodation savings bonus on a travel reimbursement bill in step with its expense
 * rows. For rows whose expense item number is 002 and settlement type is 1, propertyChanged
 * derives the stay standard from the trip city's area, the traveller's reimbursement level and the
 * day count. It then pays 40% of any amount spent below that standard as yrpg_staybonus. Each
 * change in that bonus is added as a difference to the same traveller's row with expense item 999,
 * and clicking delexpense on a bonus row takes its bonus back out the same way. Missing area,
 * level or write-off setup raises KDBizException.
 */
package yrpg.fi.em.plugin.form;

import java.math.BigDecimal;
import java.util.EventObject;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.fi.er.business.utils.AmountChangeUtil;
import kd.sdk.plugin.Plugin;

public class CountDownLineStayBonusBillPlugin extends AbstractBillPlugIn implements Plugin {
	
	/**
	 * Key of the control whose click removes the current expense row's bonus; it is registered in
	 * registerListener so that beforeClick receives its clicks.
	 */
	public static final String KEY_DELEXPENSE = "delexpense";
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[] {KEY_DELEXPENSE});
    }
	
	@Override
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        Control source = (Control) evt.getSource();
        IDataModel model = this.getModel();
        if (KEY_DELEXPENSE.equals(source.getKey())) {
        	// The current rows of the trip entry and of its nested expense entry locate the row
        	// the button acts on; every later read in this method uses this pair.
        	int parentIndex = model.getEntryCurrentRowIndex("tripentry");
        	int Index = model.getEntryCurrentRowIndex("entryentity");
        	Object expenseitemobj = model.getValue("expenseitem",Index,parentIndex);
        	String expenseitemno = "";
        	if(expenseitemobj != null) {
        		DynamicObject expenseitem = (DynamicObject)expenseitemobj;
        		expenseitemno = expenseitem.getString("number");
        	}
        	Object settlementtypeobj = model.getValue("settlementtype",Index,parentIndex);
        	// Only a 002 expense row with settlement type 1 can carry a bonus, so clicks on any
        	// other row change nothing.
        	if("002".equals(expenseitemno) && "1".equals(settlementtypeobj.toString())) {
        		
        		BigDecimal staybonus = (BigDecimal)model.getValue("yrpg_staybonus", Index, parentIndex);
        		//如果有值
        		if(staybonus != null && staybonus.compareTo(new BigDecimal(0)) > 0) {
                	// The bonus is reversed before the click is handled: a bonus of 40 becomes an
                	// adjustment of -40 to the traveller's 999 row, so that row no longer pays it.
                	DynamicObject bill = this.getModel().getDataEntity(true);
                	long useridbonus = getCurrUser(model,parentIndex);
                	//遍历出差明细，扣回住宿超支补贴
                	updateOrientryamount(bill, model, useridbonus,new BigDecimal(0).subtract(staybonus));
                }
        	}
        }
    }
	
	
	
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // 获取变化的字段
        String propName = e.getProperty().getName();
        // 获取变化的值
        ChangeData[] valueSet = e.getChangeSet();
        // Only the first entry of the change set is read, so the row indices and the old and new
        // values come from the first changed row.
        int parentIndex = valueSet[0].getParentRowIndex();
        int Index = valueSet[0].getRowIndex();
        Object newValue = valueSet[0].getNewValue();
        Object oldValue = valueSet[0].getOldValue();
		IDataModel model = this.getModel();
		
		Object expenseitemobj = model.getValue("expenseitem",Index,parentIndex);
    	String expenseitemno = "";
    	if(expenseitemobj != null) {
    		DynamicObject expenseitem = (DynamicObject)expenseitemobj;
    		expenseitemno = expenseitem.getString("number");
    	}
    	Object settlementtypeobj = model.getValue("settlementtype",Index,parentIndex);
    	// Rows of any other expense item or settlement type pass through unchanged; this also
    	// keeps the 999 rows written by updateOrientryamount out of the bonus logic.
    	if("002".equals(expenseitemno) && "1".equals(settlementtypeobj.toString())) {
		
	        switch (propName) {
	            
	            // A cleared city zeroes the standard. Otherwise standard = per-day amount × calc
	            // day count, e.g. 150 per day for 2 days gives 300; a product of zero or less, as
	            // when no standard is found and 0 comes back, also sets 0.
	            case "yrpg_tripcity"://出差城市发生改变,带出标准然后带出补贴
	            	if(newValue == null){
	            		model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
	            		break;
	        		}
	            	long userid = getCurrUser(model,parentIndex);
					//获取出差城市对应地域编码
	            	String areaNum = getAreaNum((DynamicObject)newValue);
	            	//查询标准
					long reimbursesetid = getReimbursesetting(userid);
					BigDecimal standardamount = getStandardamount(reimbursesetid, areaNum);
					//计提天数
		   			Object caldaycount = model.getValue("caldaycount", Index, parentIndex);
		   			if(standardamount.multiply((BigDecimal)caldaycount).compareTo(new BigDecimal(0)) <= 0) {
		   				//设置住宿标准为0
		   				model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
		   				break;
		   			}
		   			//设置住宿标准
		   			model.setValue("yrpg_staystand", standardamount.multiply((BigDecimal)caldaycount), Index, parentIndex);
					break;
	            // Same derivation started from the day count: zero or negative days zero the
	            // standard, and with no trip city selected the standard is left as it is.
	            case "caldaycount":
	            	Object caldaycountca = newValue;
	            	if(new BigDecimal(0).compareTo((BigDecimal)caldaycountca) >= 0) {
	            		//设置住宿标准为0
		   				model.setValue("yrpg_staystand", new BigDecimal(0), Index, parentIndex);
					 }else {
						long useridca = getCurrUser(model,parentIndex);
						Object tripcity = model.getValue("yrpg_tripcity", Index, parentIndex);
						if(tripcity == null) {
							break;
						}
						//获取出差城市对应地域编码
						String areaNumca = getAreaNum((DynamicObject)tripcity);
						//查询标准
						long reimbursesetidca = getReimbursesetting(useridca);
						BigDecimal standardamountca = getStandardamount(reimbursesetidca, areaNumca);
						model.setValue("yrpg_staystand", standardamountca.multiply((BigDecimal)caldaycountca), Index, parentIndex);
					 }
		   			break;
	            // Bonus = 40% of (standard − reimbursed amount): a standard of 300 and an amount
	            // of 200 leave 100, so the bonus is 40. A zero or negative amount clears the
	            // bonus.
	            case "entryamount":
	    			if(new BigDecimal(0).compareTo((BigDecimal)newValue) < 0) {
	    				//住宿标准金额
						BigDecimal staystand = (BigDecimal)model.getValue("yrpg_staystand", Index, parentIndex);
						if(new BigDecimal(0).compareTo(staystand) < 0) {
							//标准金额比报销金额大进行计算奖励
							BigDecimal staybonus = staystand.subtract((BigDecimal)newValue) ;
							if(new BigDecimal(0).compareTo(staybonus) < 0) {
								//设置奖励金额
								model.setValue("yrpg_staybonus", staybonus.multiply(new BigDecimal("0.4")), Index, parentIndex);
							}else {
								// An amount at or above the standard earns no bonus, so an earlier one is cleared.
								model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
							}
						}
	    			}else {
	    				model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
	    			}
	            	break;
	            // Mirror of the entryamount case seen from the standard: a positive standard is
	            // compared with the row's current amount, and a standard of zero or less clears
	            // the bonus.
	            case "yrpg_staystand": {
	            	//住宿标准金额
	            	BigDecimal staystandval = (BigDecimal)newValue;
	            	if(new BigDecimal(0).compareTo(staystandval) < 0) {
	            		//报销金额
	            		BigDecimal orientryamountstay = (BigDecimal)model.getValue("entryamount", Index, parentIndex);
	            		if(new BigDecimal(0).compareTo(orientryamountstay) < 0) {
	            			BigDecimal staybonusval = staystandval.subtract(orientryamountstay);
	            			if(new BigDecimal(0).compareTo(staybonusval) < 0) {
	            				//设置奖励金额
	            				model.setValue("yrpg_staybonus", staybonusval.multiply(new BigDecimal("0.4")), Index, parentIndex);
	            			}else {
	            				model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
	            			}
	            		}
	            	}else {
	            		model.setValue("yrpg_staybonus", new BigDecimal(0), Index, parentIndex);
	            	}
	            	break;
	            }
				// Only the difference from the previous bonus is passed on, so repeated changes
				// don't stack: moving from 40 to 60 adds 20 to the 999 row, and a missing old
				// value counts as 0.
				case "yrpg_staybonus":
    				//设置现象奖励
    				//超减补贴
    				//获取之前得值
    				BigDecimal oldval = new BigDecimal(0);
    				//如果有值取之前得
    				if(oldValue != null) {
    					oldval = (BigDecimal)oldValue;
    				}
    				//覆盖值
    				BigDecimal newval = (BigDecimal)newValue;
    				//相减
    				BigDecimal sumval = newval.subtract(oldval);
    				long useridbonus = getCurrUser(model,parentIndex);
    				DynamicObject bill = this.getModel().getDataEntity();
    				//遍历出差明细，更新住宿超支补贴
                 	updateOrientryamount(bill, model, useridbonus,sumval);
    				break;
	           
	            }
        }

    }
	
	/**
	 * 获取当前分录用户
	 * @param model
	 * @param parentIndex
	 * @return
	 */
	private long getCurrUser(IDataModel model,int parentIndex) {
		//获取用户分录
		DynamicObjectCollection travelers = (DynamicObjectCollection)model.getValue("travelers", parentIndex);
		DynamicObject traveler = (DynamicObject)travelers.get(0).get("fbasedataId");
		return traveler.getLong("id");
	}
	
	/**
	 * 按差额更新出差人补贴费用项目的金额
	 * @param bill
	 * @param model
	 * @param useridbonus
	 * @param sumval
	 */
	private void updateOrientryamount(DynamicObject bill,IDataModel model,long useridbonus,BigDecimal sumval) {
		// 从单据中获取“writeoffapply”分录实体集合
		DynamicObjectCollection writeoffapplys = bill.getDynamicObjectCollection( "writeoffapply" );
		if(writeoffapplys.size() > 0 ) {
			String tripno = writeoffapplys.get(0).getString("applybillno");
			QFilter billnoFilter = new QFilter("billno", "=",tripno);
	        QFilter [] tripreqfilters = {billnoFilter};
	        DynamicObjectCollection tripreqbills = QueryServiceHelper.query(
	        		"er_tripreqbill", 
	        		"yrpg_tripconfirmentry.yrpg_user", 
	        		tripreqfilters);
	        
	        // Every trip row of the bill is walked, whatever the number of confirmation rows of the
	        // request, and the first row of the matching traveller, which holds the traveller's
	        // allowances, is updated.
	        int usercount = tripreqbills.size();
	        DynamicObjectCollection tripentrys = bill.getDynamicObjectCollection("tripentry");
	        for(int i = 0; i < tripentrys.size(); i++) {
	        	DynamicObject tripentry = tripentrys.get(i);
	        	
	        	//获取用户分录
				long travelerid = (long)tripentry.getDynamicObjectCollection("travelers").get(0).getDynamicObject("fbasedataid").getPkValue();
				
				if(travelerid == useridbonus) {
					DynamicObjectCollection entryentitys = tripentry.getDynamicObjectCollection("entryentity");
					for(int j = 0; j < entryentitys.size();j++) {
						DynamicObject entryentity = entryentitys.get(j);
						DynamicObject expenseitem = entryentity.getDynamicObject("expenseitem");
						if("999".equals((expenseitem.getString("number")))) {
							//设置报销金额
							BigDecimal entryamount = (BigDecimal)model.getValue("entryamount", j, i);
							BigDecimal finaamount = entryamount.add(sumval);
							model.setValue("orientryamount", finaamount, j, i);
							model.setValue("entryamount", finaamount, j, i);
							model.setValue("orientryappamount", finaamount, j, i);
							BigDecimal taxRate = (BigDecimal)this.getModel().getValue("taxrate", j, i);
							// After the amounts change, tax is recomputed, with the flag true for
							// a non-zero rate, and the totals of trip row i and of the head are
							// rolled up again.
							AmountChangeUtil.updateTaxAmount(this.getView(), j, i, taxRate.compareTo(BigDecimal.ZERO) != 0);
							 AmountChangeUtil.updateTripEntryAndHeadAmount(this.getView(), this.getModel(), i);
						}
					}
					// Stops at the first trip row of that traveller, so later rows of the same
					// traveller are not adjusted.
					break;
				}
	        }
			
		}else {
			throw new KDBizException("上游出差申请单为空");
		}
		
		
	}
	
	/**
	 * 按报销级别和地域获取住宿标准金额
	 * @param reimbursesetid
	 * @param areaNum
	 * @return
	 */
	private BigDecimal getStandardamount(long reimbursesetid,String areaNum) {
		//最终返回标准金额
		BigDecimal standardamount = new BigDecimal(0);
		// The standard is looked up by reimbursement level id, standard type 002 and area number;
		// the row from queryOne yields the matching entry's standardamount, and no match returns
		// 0.
		QFilter reimburselevelFilter = new QFilter("reimburselevel.fbasedataid.id", "=",reimbursesetid);
		QFilter tripstandardtypeFilter = new QFilter("entryentity.tripstandardtype.number", "=","002");
		QFilter tripareaFilter = new QFilter("entryentity.triparea.number", "=",areaNum);
        QFilter [] tripstandaccmodationfilters = {reimburselevelFilter,tripstandardtypeFilter,tripareaFilter};
        DynamicObject tripstandaccmodation = QueryServiceHelper.queryOne(
        		"er_tripstand_accmodation", 
        		"id,entryentity.standardamount", 
        		tripstandaccmodationfilters);
        if(tripstandaccmodation != null) {
        	standardamount = tripstandaccmodation.getBigDecimal("entryentity.standardamount");
        }
        return standardamount;
	}
	
	/**
	 * 获取城市编码所属地域编码
	 * @param to
	 * @return
	 */
	private String getAreaNum(DynamicObject to) {
		//地域
		String areaNum = "";
		if (to != null) {
			// 出差城市
			QFilter filter = new QFilter("entryentity.city.number", "=", to.getString("number"));
			DataSet dataSet = QueryServiceHelper.queryDataSet("", "er_triparea", "number", new QFilter[] { filter },
					"");
			if (dataSet.hasNext()) {
				Row next = dataSet.next();
				areaNum = next.getString("number");
			}
			dataSet.close();
		}
		
		// An empty result, from a null city or from no area listing the city, stops the change
		// with a message asking to maintain the city's area.
		if("".equals(areaNum)) {
			throw new KDBizException("差旅城市所属地域未维护，请维护好后重新进行报销");
		}else {
			return areaNum;
		}
		
	}
	
	/**
	 * 获取当前用户对应的人员报销级别
	 * @param userid
	 * @return
	 */
	private long getReimbursesetting(long userid) {
		long reimburselevelid =0;
		//人员编码
		String userno;
		QFilter useridFilter = new QFilter("id", "=",userid);
		// Only the user's non-part-time department entry is read, so the lookup uses that
		// department rather than part-time ones.
		QFilter deptFilter = new QFilter("entryentity.ispartjob", "=",false);
		QFilter [] userfilters = {useridFilter,deptFilter};
		DynamicObject user = QueryServiceHelper.queryOne(
				"bos_user", 
				"id,number,entryentity.dpt.number,entryentity.dpt.id", 
				userfilters);
		if(user != null) {
			userno = user.getString("number");
			//部门编码
			String dptno = user.getString("entryentity.dpt.number");
			// When the department maps to a company, dptno is overwritten with the company's
			// number, because the level table below is filtered by company number.
			Map companyMap = OrgUnitServiceHelper.getCompanyByAdminOrg(user.getLong("entryentity.dpt.id"));
			DynamicObject company = null;
			if(companyMap.size() > 0) {
				Object companyid = companyMap.get("id");
				company = BusinessDataServiceHelper.loadSingleFromCache(companyid, "bos_org");
				dptno = company.getString("number");
			}
			//根据人员获取人员报销级别关联表
			QFilter usernumber = new QFilter("user.number", "=",userno);
			QFilter companyfi = new QFilter("company.number", "=",dptno);
	        QFilter [] reimbursesettingfilters = {usernumber,companyfi};
	        DynamicObject reimbursesetting = QueryServiceHelper.queryOne(
	        		"er_reimbursesetting_rel", 
	        		"id,reimburselevel.id,reimburselevel.number", 
	        		reimbursesettingfilters);
	        // A user without a level for that company raises KDBizException, while a user not
	        // found by the first query returns 0 instead.
	        if(reimbursesetting == null) {
	        	throw new KDBizException("人员报销级别未维护，请维护好后重新进行报销");
	        }
	        //人员报销级别ID
	        reimburselevelid = reimbursesetting.getLong("reimburselevel.id");
	        return reimburselevelid;
		}
		return reimburselevelid;
	}
}
