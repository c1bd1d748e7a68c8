/*
 * Looks up material unit-conversion factors through the base-data service and checks whether a
 * bill's entry entity declares a given field. The two rate methods share the same null and
 * same-unit tests but differ in result type: one returns a BigDecimal with zero for any missing
 * input or conversion, the other wraps numerator and denominator in a ConvRate.
 */
package kd.mpscmm.msbd.reserve.business;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;

public class UnitHelper
{

	/**
		* 获取物料在指定单位间的换算率处理
		*/
	public static BigDecimal getUnitRateConv(Long materialId,Long srcUnitId,Long desUnitId)
	{	
		BigDecimal unitRate = null;
		// Any null id gives zero at once, and no service call is made.
		if ( materialId != null && srcUnitId != null && desUnitId != null)
		{
			if ( srcUnitId.equals(desUnitId) ){
				unitRate = BigDecimal.ONE;
			}
			else{
				// A null or zero-numerator record leaves unitRate null, which the check below
				// turns into zero.
				DynamicObject convObj = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
				if( convObj != null && convObj.getInt("numerator") != 0 ){
					// The quotient is kept to ten decimal places, rounded half-up: numerator 1 and
					// denominator 3 give 0.3333333333.
					unitRate = new BigDecimal(convObj.getInt("numerator"))
							.divide(new BigDecimal(convObj.getInt("denominator")),10,BigDecimal.ROUND_HALF_UP);
				}
			}
		}else{
			unitRate =BigDecimal.ZERO;
		}
		if(unitRate==null){
			unitRate=BigDecimal.ZERO;	
		}
		
		return unitRate;
	}
	
	public static ConvRate getConvRate(Long materialId,Long srcUnitId,Long desUnitId)
	{	
		ConvRate unitRate = null;
		if ( materialId != null && srcUnitId != null && desUnitId != null)
		{
			if ( srcUnitId.equals(desUnitId) ){
				unitRate = ConvRate.getInstance();
			}
			else{
				DynamicObject convObj = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);
				// A missing record or a zero numerator falls back to the same no-argument instance
				// used for equal units and null ids.
				if( convObj != null && convObj.getInt("numerator") != 0 ){
					unitRate = ConvRate.getInstance(convObj.getInt("numerator"), convObj.getInt("denominator"));
				}else{
					unitRate = ConvRate.getInstance();
				}
			}
		}else{
			unitRate =ConvRate.getInstance();
		}
		
		return unitRate;
	}
	/**
		* 判断单据分录是否存在指定字段
		*/
	public static boolean isExistField(IDataModel bill,String fieldName)
	{	
		// Only the entity named billentry is searched; the overload below takes the entity name as
		// a parameter.
		Map<String,EntityType> type=bill.getDataEntityType().getAllEntities();
		EntityType entityType=type.get("billentry");
			
		Map<String,IDataEntityProperty> map=entityType.getFields();
		boolean isExist = false;
		for(Iterator<Entry<String,IDataEntityProperty>> iter = map.entrySet().iterator(); iter.hasNext();){
				
			Entry<String,IDataEntityProperty> entry=iter.next();
			// Matching is exact and case-sensitive on the field key.
			if ( fieldName.equals(entry.getKey()))
			{
				isExist = true;
				break;
			}
		}
		return isExist;
		
	}
	
	public static boolean isExistField(IDataModel bill,String entryName,String fieldName)
	{	
		Map<String,EntityType> type=bill.getDataEntityType().getAllEntities();
		EntityType entityType=type.get(entryName);
			
		Map<String,IDataEntityProperty> map=entityType.getFields();
		boolean isExist = false;
		for(Iterator<Entry<String,IDataEntityProperty>> iter = map.entrySet().iterator(); iter.hasNext();){
				
			Entry<String,IDataEntityProperty> entry=iter.next();
			if ( fieldName.equals(entry.getKey()))
			{
				isExist = true;
				break;
			}
		}
		return isExist;
	}

}
