/*
 * Controls, on a mobile expense detail form, whether the product field yrpg_product is shown and
 * which rows may edit it. The decision rests on the parent bill's budget type and the rows' cost
 * centers. Both handlers collect the cost center numbers of all expense rows and load the quality
 * cost center records that reference them with status C and enable 1. A row's product field is
 * enabled only when its cost center is among those records. afterBindData applies this on load
 * only for budget type LX001, and propertyChanged applies it again whenever a row's cost center or
 * currency changes.
 */
package yrpg.fi.em.plugin.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.AbstractMobFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.sdk.plugin.Plugin;

public class QualityDetailMobFormPlugin extends AbstractMobFormPlugin implements Plugin {

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IDataEntityProperty property = e.getProperty();
        String dataEntityType = this.getModel().getDataEntityType().getName();
        String costCenterType = "";
        if("er_contractbill".equals(dataEntityType))//合同报销单
        {
            costCenterType = "entrycostcenter";
        }
        else
        {
            costCenterType = "std_entrycostcenter";//其他报销单据费用成本中心
        }
        // Only a change to the chosen cost center field or to entrycurrency triggers the update;
        // any other property change does nothing.
        if(costCenterType.equals(property.getName()) || "entrycurrency".equals(property.getName()))
        {  
            //父界面的 bill实体
            DynamicObject bill = this.getView().getParentView().getModel().getDataEntity();			
            // The budget type is read from the parent view's bill, so this form needs a parent
            // view; an empty yrpg_bgtype gives null, which falls into the non-LX001 branch.
            String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") :null;//预算类型
           
            DynamicObjectCollection entityList= this.getModel().getEntryEntity("expenseentryentity");//费用明细分录
            // Rows without a cost center are left out of the list, so under LX001 their product
            // field ends up disabled.
            List<String> costcenterList = new ArrayList<String>();
            for (final DynamicObject entityBill : entityList) 
            {
                DynamicObject costCenter = entityBill.getDynamicObject(costCenterType);//费用成本中心
                if(costCenter !=null)
                {
                costcenterList.add(costCenter.getString("number"));
                }
            }		
            QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "in", costcenterList);
            QFilter statusFilter = new QFilter("status", "=", "C");//状态
            QFilter enableFilter = new QFilter("enable", "=", "1");
            DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter",
               "number,yrpg_costcenter.number,yrpg_costcenter.name",new QFilter[] {costcenterFilter,statusFilter,enableFilter});//获取可以使用系统的成本中心
            
            // For LX001 the product column is shown only if at least one row's cost center has a
            // quality record; for any other budget type it is always shown, and the row-level
            // enabling below is skipped.
            if("LX001".equals(bgtype) && qualityCostCenter.length > 0)
            {
               this.getView().setVisible(true, new String[] { "yrpg_product" }); 
            }
            else if("LX001".equals(bgtype) && qualityCostCenter.length == 0)
            {
               this.getView().setVisible(false, new String[] { "yrpg_product" });
            }
            else {
             this.getView().setVisible(true, new String[] { "yrpg_product" }); //产品字段显示
            }
            
            if("LX001".equals(bgtype))
            {	   
                for (final DynamicObject entityBill : entityList) 
                {
                    // seq is one-based while setEnable takes a zero-based row index, so the row
                    // with seq 3 is index 2.
                    int seq = entityBill.getInt("seq");
                    DynamicObject entityCostCenter = entityBill.getDynamicObject(costCenterType);//费用成本中心
                    if("LX001".equals(bgtype))
                    {
                        boolean enable = false;
                        // All records are scanned without stopping early, and enable ends true if
                        // any record's cost center number equals the row's.
                        for(DynamicObject costCenter : qualityCostCenter)
                        {
                            if(entityCostCenter!=null)
                            {
                                if(costCenter.getDynamicObject("yrpg_costcenter").getString("number").equals(entityCostCenter.getString("number")))
                                {
                                    enable = true;
                                }
                            }
                         
                        }
                        this.getView().setEnable(enable, seq - 1, new String[] { "yrpg_product" });
                    }
                }
            }
        }
    }


        @Override
		public void afterBindData(EventObject e) {
                //父界面的 bill实体
                DynamicObject bill = this.getView().getParentView().getModel().getDataEntity();			
                // Unlike propertyChanged, nothing happens on load for other budget types, so the
                // product field keeps the visibility and enabling the form defines.
                String bgtype = bill.getDynamicObject("yrpg_bgtype") != null ? bill.getDynamicObject("yrpg_bgtype").getString("number") :null;//预算类型

                if("LX001".equals(bgtype))
                {
                    String dataEntityType = this.getModel().getDataEntityType().getName();
                    String costCenterType = "";
                    if("er_contractbill".equals(dataEntityType))//合同报销单
                    {
                        costCenterType = "entrycostcenter";
                    }
                    else
                    {
                        costCenterType = "std_entrycostcenter";//其他报销单据费用成本中心
                    }        
               
                    DynamicObjectCollection entityList= this.getModel().getEntryEntity("expenseentryentity");//费用明细分录
                    List<String> costcenterList = new ArrayList<String>();
                    for (final DynamicObject entityBill : entityList) 
                    {
                        DynamicObject costCenter = entityBill.getDynamicObject(costCenterType);//费用成本中心
                        if(costCenter !=null)
                        {
							costcenterList.add(costCenter.getString("number"));
                        }
                    }		
                    QFilter costcenterFilter = new QFilter("yrpg_costcenter.number", "in", costcenterList);
                    QFilter statusFilter = new QFilter("status", "=", "C");//状态
                    QFilter enableFilter = new QFilter("enable", "=", "1");
					DynamicObject[] qualityCostCenter = BusinessDataServiceHelper.load("yrpg_quality_costcenter",
					"number,yrpg_costcenter.number,yrpg_costcenter.name",new QFilter[] {costcenterFilter,statusFilter,enableFilter});//获取可以使用系统的成本中心
                     // The product column is hidden when no row's cost center has a matching
                     // quality record.
                     if(qualityCostCenter.length>0)
                    {
                        this.getView().setVisible(true, new String[] { "yrpg_product" }); 
                    }
                    else
                    {
                        this.getView().setVisible(false, new String[] { "yrpg_product" });
                    }
                    for (final DynamicObject entityBill : entityList) 
                    {
                       
                        int seq = entityBill.getInt("seq");
                        DynamicObject entityCostCenter = entityBill.getDynamicObject(costCenterType);//费用成本中心
                        if("LX001".equals(bgtype))
                        {
                            boolean enable = false;
                            for(DynamicObject costCenter : qualityCostCenter)
                            {
								if(entityCostCenter!=null)
								{
									if(costCenter.getDynamicObject("yrpg_costcenter").getString("number").equals(entityCostCenter.getString("number")))
									{
										enable = true;
									}
								}
                            }
							// Each row's product field is enabled or disabled using the same seq -
							// 1 row index as propertyChanged.
							this.getView().setEnable(enable, seq - 1, new String[] { "yrpg_product" });
						}
                     }
                }
		}
}
