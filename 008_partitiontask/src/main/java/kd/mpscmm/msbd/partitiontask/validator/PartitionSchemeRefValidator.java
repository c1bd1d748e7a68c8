/*
 * Blocks partition schemes that a combined scheme still uses. It gathers the ids of the entities
 * under validation, loads each msbd_combinscheme with an entry row pointing at any of them, and
 * attaches one error to the matching entity for each combined-scheme and scheme pair.
 */
package kd.mpscmm.msbd.partitiontask.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PartitionSchemeRefValidator extends AbstractValidator{

	@Override
	public void validate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// Two lookups: idSet feeds the query filter, and id2DataMap maps a referenced scheme id
		// back to the entity that receives the error.
		Set<Long> idSet = new HashSet<>(dataEntities.length);
		// combined scheme id + scheme id pairs already reported
		Set<String> errorSet=new HashSet<>(dataEntities.length);
		Map<Long,ExtendedDataEntity> id2DataMap=new HashMap<>(dataEntities.length);
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject partitionScheme = dataEntity.getDataEntity();
			idSet.add(partitionScheme.getLong("id"));
			id2DataMap.put(partitionScheme.getLong("id"), dataEntity);
		}
		
		// A combined scheme is loaded when any entry row matches, so its other rows can name
		// schemes outside this batch.
		Map<Object, DynamicObject> combinSchemes = BusinessDataServiceHelper.loadFromCache("msbd_combinscheme", "id,number,entryentity.scheme.number,entryentity.scheme.id", new QFilter("entryentity.scheme", "in", idSet).toArray());
		for (DynamicObject combinScheme : combinSchemes.values()) {
			String combinSchemeNumber = combinScheme.getString("number");
			DynamicObjectCollection entrys = combinScheme.getDynamicObjectCollection("entryentity");
			for (DynamicObject entry : entrys) {
				DynamicObject scheme = entry.getDynamicObject("scheme");
				// Skips pairs already reported, so a scheme listed twice in one combined scheme
				// gets a single error.
				if(errorSet.contains(combinScheme.getString("id")+scheme.getString("id")))
				{
					continue;
				}
				ExtendedDataEntity schemeData = id2DataMap.get(scheme.getLong("id"));
				// only schemes being validated get an error
				if (schemeData == null) {
					continue;
				}
				// The scheme number fills %1$s and the combined scheme number fills %2$s.
				addErrorMessage(schemeData, 
						String.format(ResManager.loadKDString("\u7f16\u7801\u4e3a%1$s\u7684\u65b9\u6848\u5df2\u88ab\u7ec4\u5408\u65b9\u6848%2$s\u5f15\u7528,\u4e0d\u5141\u8bb8\u5220\u9664\uff01", "taskRef", "mpscmm-msbd-partitiontask"),scheme.getString("number"), combinSchemeNumber));
				errorSet.add(combinScheme.getString("id")+scheme.getString("id"));
			}
		}
	}

}
