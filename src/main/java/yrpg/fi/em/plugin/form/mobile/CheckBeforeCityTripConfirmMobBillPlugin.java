/*
 * Checks the trip entry rows when the mobile "btn_save" button is clicked, and stops the save by
 * throwing KDBizException at the first rule broken. Each row is judged by its allowance type code.
 * "D" needs a budget type, and unless that type's number is "LX002" it also needs a travel
 * location. That location must appear for the destination city in the allowance bill with the
 * latest audit date. For "D", the start and end city must also be the same. "B" must end in "泰州市",
 * "C" must not, and "A" must start and end in different cities.
 */
package yrpg.fi.em.plugin.form.mobile;

import java.util.EventObject;

import kd.bos.bill.AbstractMobBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class CheckBeforeCityTripConfirmMobBillPlugin extends AbstractMobBillPlugIn {
	
	private static final String KEY_BTN_SAVE = "btn_save";
	
	@Override
	public void registerListener(EventObject e)
	{
		super.registerListener(e);
		// Registers the same key held in KEY_BTN_SAVE, which is the key beforeClick compares
		// against.
		addClickListeners(new String[] { "btn_save" });
	}
	
	@Override
	public void beforeClick(BeforeClickEvent evt)
	{
		super.beforeClick(evt);
		Control source = (Control) evt.getSource();
		if (StringUtils.equals(KEY_BTN_SAVE, source.getKey()))
		{

			DynamicObjectCollection tripentry = getModel().getEntryEntity("tripentry");
			for (DynamicObject entry : tripentry)
			{	
				String allowancetype = entry.getString("yrpg_allowancetype");
				// A null type stops the save. An empty string is not null, so it passes on to the
				// type checks, where it matches none of them.
				if(allowancetype==null){
					throw new KDBizException("请选择补助类型！");
				}else if("D".equals(allowancetype)) {	//市内公出校验
				DynamicObject bgtype = entry.getDynamicObject("yrpg_bgtype1");
                if (bgtype == null) {
                    throw new KDBizException("请先选择预算类型！");
                }
                String bgtypeno = bgtype.getString("number");
                String tocity = entry.getDynamicObject("to").getString("number");
                // Loads every allowance bill sorted newest audit first; only element 0 is used, as
                // the reference bill for city checks.
                DynamicObject[] allowancebills = BusinessDataServiceHelper.load("yrpg_travelallowancebill","id,auditdate", null, "auditdate desc");
                //预算类型不为LX002时校验市内交通地域
                String travellocation = entry.getString("yrpg_travellocation");	//市内公出时，市内交通地域必填
					if (!"LX002".equals(bgtypeno)){
                    if (StringUtils.isEmpty(travellocation)) {
                        throw new KDBizException("市内交通地域未填写");
                    }
                    // If no allowance bill exists, the location is only checked for being present,
                    // not for matching.
                    if (allowancebills.length > 0) {
                        QFilter idFilter=new QFilter("id", "=", allowancebills[0].get("id"));
                        QFilter cityFilter=new QFilter("yrpg_cityentryentity.yrpg_city.number", "=", tocity);
                        QFilter locationFilter=new QFilter("yrpg_cityentryentity.yrpg_travellocation", "=", travellocation);
                        // All three filters must hold together: the same reference bill, an entry
                        // row whose city number equals the destination, and an entry row whose
                        // location equals the row's value.
                        QFilter[] cityentryfilters = { cityFilter,locationFilter,idFilter};
                        DynamicObjectCollection cityentrys = QueryServiceHelper.query("yrpg_travelallowancebill","yrpg_cityentryentity.id", cityentryfilters);
                        if (cityentrys.size() == 0) {
                            throw new KDBizException("市内交通地域填写错误，请检查后确认");
                        }
                    }
                }					
                	// The same-city check runs for every "D" row, including those with budget type
                	// "LX002".
                	String fromcity = entry.getDynamicObject("from").getString("number");        		
                	if(!fromcity.equals(tocity)) {
                	    throw new KDBizException("市内出差出发地与目的地须为同一个城市，请检查后确认");
                	}
				}
				// These checks are separate ifs, but a row has one type, so at most one of them
				// applies to it.
				if("B".equals(allowancetype)){
                    String tocityname = entry.getDynamicObject("to").getString("name");
                    // Compares by city name, not by number, unlike the "A" and "D" checks.
                    if(!"泰州市".equals(tocityname)){
                        throw new KDBizException("常驻地出差（泰州内）目的地须为泰州市，请检查后确认");
                    }
                }
                if("C".equals(allowancetype)){
                    String tocityname = entry.getDynamicObject("to").getString("name");
                    if("泰州市".equals(tocityname)){
                        throw new KDBizException("常驻地出差（泰州外）目的地不可为泰州市，请检查后确认");
                    }
                }
                if("A".equals(allowancetype)){
	                String fromcity = entry.getDynamicObject("from").getString("number");        		
	            	String tocity = entry.getDynamicObject("to").getString("number");
	            	// Compares city numbers; the same number on both ends is rejected for a
	            	// cross-city trip.
	            	if(fromcity.equals(tocity)){
	            		throw new KDBizException("跨市出差出发地与目的地须为不同城市，请检查后确认");
	            	}	
                }
			
			}		
		}		
				
					
	}
}
