/*
 * Static helpers that look up enabled change-model records in the "plat_changemodel" cache and use
 * them to build and describe change bills. generateXBilll loads a source bill and copies each
 * mapped header, entry and sub-entry field into a new bill of the configured business-bill type.
 * It then fills in the change-tracking fields and calls the registered plugin hooks before and
 * after the copy. The property-list methods read the same model's mapping rows to list the target
 * fields that may be logged, written back or enabled, adding a date-range field whenever one of
 * its start or end keys is listed. Entry registration comes from plugin classes loaded by
 * reflection, then from JSON custom parameters, then from a fixed default. The only shared state
 * is the logger, and every lookup queries the cache again.
 */
package kd.mpscmm.msbd.changemodel.business.helper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.clr.DataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.DcJsonSerializer;
import kd.bos.dataentity.serialization.ListDcxmlBinder;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.lang.Lang;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.business.helper.BillTypeHelper;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizCancelStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.enums.StatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 逻辑主类<br>
 *
 */
public class ChangeModelHelper {

	/**
	 * Shared by all static methods; generateXBilll uses it for its step timings and most methods
	 * use it to report exceptions they catch and continue past.
	 */
	private static final Log LOGGER = LogFactory.getLog(ChangeModelHelper.class);

	/**
	 * 获取变更方案
	 * 
	 * @param srcBillEntiyId 源单ID
	 * @return 变更方案
	 */
	public static DynamicObject getChangeModel4SrcBill(String srcBillEntiyId) {
		// Matches models whose srcbill is this entity id, that are enabled and of the single-bill
		// change type. When several match, the first value of the returned map wins, so the choice
		// follows the map's iteration order.
		QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.CHANGE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		// Returns the first matching model when the lookup yields a result, otherwise null.
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}
	
	
	/**
	 * 获取变更方案
	 * 
	 * @param xBillEntiyId 业务单据ID
	 * @return 变更方案
	 */
	public static DynamicObject getChangeModel4XBill(String xBillEntiyId) {
		// Same lookup as getChangeModel4SrcBill, but keyed on the business-bill entity (xbill)
		// instead of the source entity.
		QFilter qf1 = new QFilter("xbill", "=", xBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.CHANGE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}

	/**
	 * 获取变更方案
	 * 
	 * @param batchXBillEntiyId 业务批量单据ID
	 * @return 变更方案
	 */
	public static DynamicObject getChangeModel4BatchXBill(String batchXBillEntiyId) {
		// Keyed on the batch business-bill entity and restricted to the batch change type, so
		// single-bill models on the same entity are not returned.
		QFilter qf1 = new QFilter("batchxbill", "=", batchXBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.BATCHANGE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}
	
	/**
	 * 获取变更方案
	 * 
	 * @param srcBillEntiyId 源批量单据ID
	 * @return 变更方案
	 */
	public static DynamicObject getChangeModel4BatchSrcBill(String srcBillEntiyId) {
		// Same srcbill key as getChangeModel4SrcBill, but only batch-change models qualify.
		QFilter qf1 = new QFilter("srcbill", "=", srcBillEntiyId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.BATCHANGE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}
	
	/**
	 * 重签使用
	 * 
	 * @param entityId 源单ID
	 * @return 变更方案
	 */
	public static DynamicObject getChangeModel4Revise(String entityId) {
		// Restricted to the revise change type, so a source bill that has both a change model and
		// a revise model gets the revise one here.
		QFilter qf1 = new QFilter("srcbill", "=", entityId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		QFilter qf3 = new QFilter("changetype", "=", BillChangeTypeEnum.REVISE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2, qf3 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}

	/**
	 * 获取变更方案
	 * 
	 * @param entityId 源单ID
	 * @return 变更方案
	 */
	public static DynamicObject getChangeModel(String entityId) {
		// Has no change-type filter, so an enabled model of any type (change, batch change or
		// revise) for this source entity may be returned.
		QFilter qf1 = new QFilter("srcbill", "=", entityId);
		QFilter qf2 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
		Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("plat_changemodel",
				new QFilter[] { qf1, qf2 });
		if (!CommonUtils.isNull(map)) {
			ArrayList<DynamicObject> list = new ArrayList(map.values());
			DynamicObject changeModel = list.get(0);
			return changeModel;
		}
		return null;
	}
	
	/**
	 * 获取日志存储表单
	 * @param changeModel 变更方案对象
	 * @return 日志的表单ID
	 */
	public static String getXlogEntityId(DynamicObject changeModel) {
		// Falls back to "plat_xbilllog" when there is no model or the model has no xbilllog
		// reference. Otherwise it uses the referenced form's primary key, which is cast to String.
		String xLogEntity = "plat_xbilllog";
		if(changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
			xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
		}
		return xLogEntity;
	}
	
	/**
	 * 获取日志存储表单
	 * @param entityId 源单表单ID
	 * @return 日志表单ID
	 */
	public static String getXlogEntityId(String entityId) {
		// Resolves the model through getChangeModel, so any enabled model type for the source
		// entity can decide the log form.
		DynamicObject changeModel = getChangeModel(entityId);
		String xLogEntity = "plat_xbilllog";
		if(changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
			xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
		}
		return xLogEntity;
	}
	
	/**
	 * 获取日志存储表单
	 * @param entityId 业务单据表单ID
	 * @return 日志表单ID
	 */
	public static String getXlogEntityId4XBill(String entityId) {
		// Resolves the model from the business-bill entity id instead of the source entity id; the
		// same default applies.
		DynamicObject changeModel = getChangeModel4XBill(entityId);
		String xLogEntity = "plat_xbilllog";
		if(changeModel != null && changeModel.getDynamicObject("xbilllog") != null) {
			xLogEntity = (String)changeModel.getDynamicObject("xbilllog").getPkValue();
		}
		return xLogEntity;
	}
	
	/**
	 * 根据源单生成业务单
	 * 
	 * @param srcBillEntiy
	 *            源单单据类型编码
	 * @param srcBillId
	 *            源单ID
	 * @return 业务单据
	 */
	public static DynamicObject generateXBilll(String srcBillEntiy, long srcBillId) {

		// Steps 1 to 4 each log a begin time, a finish time and the elapsed milliseconds under the
		// BizChangePerformance prefix.
		long beginquerycmtime = System.currentTimeMillis();
		LOGGER.info("BizChangePerformance----generateXBilll:1.QueryChangeModel Begin: " + new java.util.Date(beginquerycmtime));
		// 查询变更方案
		DynamicObject changeModel = getChangeModel4SrcBill(srcBillEntiy);
		// Nothing is generated without an enabled single-bill change model for the source entity.
		// The entry registration map read on the next lines is built before the source bill is
		// loaded. A misconfigured plugin or custom parameter throws KDBizException there, which
		// aborts the whole generation.
		if (changeModel == null)
			return null;
		// 查询变更方案后查询单据分录操作信息，供后续赋值使用
		Map<String, Map<String, String>> entryAndOp = getXBillEntryAndOp(changeModel);
		long endquerycmtime = System.currentTimeMillis();
		LOGGER.info("BizChangePerformance----generateXBilll:1.QueryChangeModelAndSrcEntryInfo Finish: " + new java.util.Date(endquerycmtime));
		LOGGER.info("BizChangePerformance----generateXBilll:1.QueryChangeModel UseTime: " + (endquerycmtime-beginquerycmtime) + " ms");

		LOGGER.info("BizChangePerformance----generateXBilll:2.QuerySrcBillLoadSingle Begin: " + new java.util.Date(endquerycmtime));
		// 3.1查询数据源对应单据
		DynamicObject srcBill = BusinessDataServiceHelper.loadSingle(Long.valueOf(srcBillId),srcBillEntiy);
		// A source id that loads nothing yields null before any plugin hook runs.
		if (CommonUtils.isNull(srcBill))
			return null;
		// The before hook receives the loaded source bill before any copying, so a plugin can
		// change values that the mappings then copy. Plugin failures are printed and ignored.
		excutePluginMethod(changeModel,"beforeSrcBillChange",srcBill);
		long endqsrctime = System.currentTimeMillis();
		LOGGER.info("BizChangePerformance----generateXBilll:2.QuerySrcBillLoadSingle Finish: " + new java.util.Date(endqsrctime));
		LOGGER.info("BizChangePerformance----generateXBilll:2.QuerySrcBillLoadSingle UseTime: " + (endqsrctime-endquerycmtime) + " ms");

		// 3.2查询变更方案对应的业务单据
		String xbilldtstr = "";
		// A model without a business-bill form reference returns null here, after the before hook
		// has already run on the source bill.
		if (changeModel.getDynamicObject("xbill") == null
				|| changeModel.getDynamicObject("xbill").getPkValue() == null) {
			return null;
		} else {
			xbilldtstr = (String) changeModel.getDynamicObject("xbill").getPkValue();
		}

		// 3.3获取元数据信息
		EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
		// Depth-first flattened lists of every entry and sub-entry type of both bills. Mapping
		// paths find entries in them by display name.
		List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
		IDataEntityType srcBillET = srcBill.getDataEntityType();
		List<EntityType> srcBillentryEntitys = getChildEntities(srcBillET);

		// 3.4生成xBill单据注册实体
		DynamicObject xBill = new DynamicObject(xBillDt);

		// 3.5通过映射实体进行赋值
		DynamicObjectCollection mapplingEntitys = changeModel.getDynamicObjectCollection("mappingentity");

		//记录日志，获取单据转换时间
		long begingenXbillTime = System.currentTimeMillis();
		LOGGER.info("BizChangePerformance----generateXBill:3.xbillSetValueByMapEntry Begin: " + new java.util.Date(begingenXbillTime));
		
		// Collects names of business-bill entries that mapping rows target but entryAndOp does not
		// register. They are logged after the loop so misconfigured entries can be found.
		Set<String> notRegistedEntryInfoSet = new HashSet<String>();
		// 获取单据头
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		// Header property metadata, used to spot large-text and multi-basedata targets that need
		// extra handling after the plain copy.
		DataEntityPropertyCollection headProps = xBill.getDynamicObjectType().getProperties();
		// Each mapping row is handled on its own. An exception is logged and the loop moves to the
		// next row, so one bad row leaves only its own target unset.
		for (DynamicObject mapplingEntity : mapplingEntitys) {
			try {
				// The names are dot paths whose first segment is a display caption, either the
				// header caption or an entry's display name. For example, "Entry.Qty" splits into
				// 2 items, and three-part paths are accepted only for date or datetime targets.
				String targetFieldName = mapplingEntity.getString("targetfieldname");
				String sourceFieldName = mapplingEntity.getString("sourcefieldname");
				// Rows with no source field name are not copied.
				if (CommonUtils.isNull(sourceFieldName))
					continue;
				String[] targetItems = targetFieldName.split("\\.");
				String[] sourceItems = sourceFieldName.split("\\.");
				// 目标字段为单据头字段
				if (headTitle != null && headTitle.containsValue(targetItems[0])){
					// A row counts as a header field when its first segment equals any locale
					// value of the header caption. The raw source value is copied first and then
					// adjusted by property type.
					xBill.set(mapplingEntity.getString("targetfield"), srcBill.get(mapplingEntity.getString("sourcefield")));
					IDataEntityProperty prop = (IDataEntityProperty) headProps.get(mapplingEntity.getString("targetfield"));
					// Large-text fields carry a companion "_tag" property, which is copied from
					// the matching source "_tag".
					if (prop instanceof LargeTextProp)
						xBill.set(mapplingEntity.getString("targetfield") + "_tag", srcBill.get(mapplingEntity.getString("sourcefield") + "_tag"));
					// Multi-basedata values are rebuilt through copyNewMulBaseData, replacing the
					// collection set above so the new bill does not hold the source bill's rows.
					if (prop instanceof MulBasedataProp) {
						DynamicObjectCollection rows = (DynamicObjectCollection) srcBill.get(mapplingEntity.getString("sourcefield"));
						DynamicObjectCollection xRows = copyNewMulBaseData(rows);
						xBill.set(mapplingEntity.getString("targetfield"),xRows);	
					}
				}
				// 分录字段映射
				else if (((targetItems.length == 3 && sourceItems.length == 3)
						|| (targetItems.length == 2 && sourceItems.length == 2))
						&& (headTitle == null || !headTitle.containsValue(targetItems[0]))) {
					// Resolves both entry types by display caption; each takes the first match in
					// its depth-first list. If either is not found, the row is skipped.
					EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
					EntityType srcBillEntryType = getChildEntitiesByAlias(srcBillentryEntitys, sourceItems[0]);
					if (xBillEntryType == null || srcBillEntryType == null)// 未找到对应分录
						continue;
					// Three-part paths are kept only when the target entry's class is exactly
					// EntryType or SubEntryType (subclasses fail the == test) and the target
					// property is a date or datetime.
					if (targetItems.length == 3 && sourceItems.length == 3) {
						if (xBillEntryType.getClass() == EntryType.class||xBillEntryType.getClass() == SubEntryType.class) {
							DataEntityPropertyCollection entryProps =  xBillEntryType.getProperties();
							IDataEntityProperty targetProp = (IDataEntityProperty) entryProps.get(mapplingEntity.getString("targetfield"));
							if (!((targetProp instanceof DateProp)  || (targetProp instanceof DateTimeProp))) {
								continue;
							}
						}else{
							continue;
						}
					}

					// The entry must be registered in entryAndOp, which names the fields that hold
					// each row's change type and source row id; unregistered entries are skipped
					// and recorded.
					String entryTypeName = xBillEntryType.getName();
					if(entryAndOp.get(entryTypeName) == null) {
						notRegistedEntryInfoSet.add(entryTypeName);
						continue;
					}
					// These are field names on the entry, not values. Each generated row stores
					// its change type and the source row's primary key under them.
					String entrychangetype = entryAndOp.get(xBillEntryType.getName()).get("changetype");
					String entrysrcid = entryAndOp.get(xBillEntryType.getName()).get("srcid");
					// A top-level entry is matched through the bill's own collections. Sub-entries
					// are reached through the matching parent rows in the branch below.
					if (xBillEntryType.getClass() == EntryType.class) // 一级分录
					{
						DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(
								xBillEntryType.getName());
						DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(
								srcBillEntryType.getName());
						
						if (entryAndOp.get(xBillEntryType.getName()) == null)// 自定义方案中不存在配置的分录
							continue;
						// 业务单分录为空时按源单分录补齐行
						if (srcBillEntrys.size() > 0 && xBillEntrys.size() == 0) {
							// Rows are created only while the business entry is still empty, that
							// is, for the first mapping row that targets this entry. For example,
							// with 3 source rows the first mapping adds 3 rows carrying the source
							// seq, the source row id and UPDATE. Later mappings find 3 rows and
							// only set values.
							for (int i = 0; i < srcBillEntrys.size(); i++) {
								// 添加行
								DynamicObject xBillEntry = xBillEntrys.addNew();
								try {
									xBillEntry.set("seq", ((DynamicObject) srcBillEntrys.get(i)).get("seq"));
									xBillEntry.set(entrysrcid, ((DynamicObject) srcBillEntrys.get(i)).getPkValue());
									xBillEntry.set(entrychangetype,ChangeTypeEnum.UPDATE.getValue());
								} catch (KDException e) {
									LOGGER.warn(e);
								}
							}
						}

						// 循环映射实体进行分录赋值
						DataEntityPropertyCollection entryProps = xBillEntryType.getProperties();
						// Source and business rows are paired by index, which relies on the rows
						// created above being in source order.
						for (int i = 0; i < srcBillEntrys.size(); i++) {
							DynamicObject srcBillEntry = (DynamicObject) srcBillEntrys.get(i);
							DynamicObject xBillEntry = (DynamicObject) xBillEntrys.get(i);
							try {
								// Mappings that target the change-type or source-id fields are
								// ignored, so those fields keep the values set when the rows were
								// created.
								if (!(mapplingEntity.getString("targetfield").equals(entrychangetype)
										|| mapplingEntity.getString("targetfield").equals(entrysrcid))) {
									xBillEntry.set(mapplingEntity.getString("targetfield"),
											srcBillEntry.get(mapplingEntity.getString("sourcefield")));
									IDataEntityProperty prop = (IDataEntityProperty) entryProps.get(mapplingEntity.getString("targetfield"));
									if (prop instanceof LargeTextProp)
										xBillEntry.set(mapplingEntity.getString("targetfield") + "_tag",
												srcBillEntry.get(mapplingEntity.getString("sourcefield") + "_tag"));
									if (prop instanceof MulBasedataProp) {
										DynamicObjectCollection rows = (DynamicObjectCollection) srcBillEntry.get(mapplingEntity.getString("sourcefield"));
										DynamicObjectCollection xRows = copyNewMulBaseData(rows);
										xBillEntry.set(mapplingEntity.getString("targetfield"),xRows);	
									}
								}
							} catch (Exception e) {
								LOGGER.warn(e);
							}

						}
					}
					else if (xBillEntryType.getClass() == SubEntryType.class) // 目标分录为有层级关系的分录
					{
						// For sub-entries, the parent entries of both bills are walked by index.
						// Each business parent row receives one sub row per source sub row,
						// created only while its sub collection is empty, with the same seq,
						// source id and UPDATE values as above.
						DynamicObjectCollection xBillEntrys = xBill.getDynamicObjectCollection(
								((EntryType) xBillEntryType.getParent()).getName());
						DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(
								((EntryType) srcBillEntryType.getParent()).getName());
						for (int i = 0; i < srcBillEntrys.size(); i++) {

							DynamicObject srcBillEntry = (DynamicObject) srcBillEntrys.get(i);
							DynamicObject xBillEntry = (DynamicObject) xBillEntrys.get(i);
							// 下级分录为空时按源单下级分录补齐行
							DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(
									srcBillEntryType.getName());
							DynamicObjectCollection subXBillEntrys = xBillEntry.getDynamicObjectCollection(
									xBillEntryType.getName());
							if (subSrcBillEntrys.size() > 0 && subXBillEntrys.size() == 0) {
								for (int j = 0; j < subSrcBillEntrys.size(); j++) {
									// 添加行
									DynamicObject subXBillEntry = subXBillEntrys.addNew();
									try {
										subXBillEntry.set("seq", ((DynamicObject) subSrcBillEntrys.get(j)).get("seq"));
										subXBillEntry.set(entrysrcid,
												((DynamicObject) subSrcBillEntrys.get(j)).getPkValue());
										subXBillEntry.set(entrychangetype, ChangeTypeEnum.UPDATE.getValue());
									} catch (Exception e) {
										LOGGER.warn(e);
									}
								}
							}
							// 循环映射实体进行分录赋值
							DataEntityPropertyCollection subEntryProps = subSrcBillEntrys.getDynamicObjectType().getProperties();
							// Sub rows are paired by index within each parent row. The large-text
							// and multi-basedata checks here read the source sub-entry's property
							// metadata.
							for (int j = 0; j < subSrcBillEntrys.size(); j++) {
								DynamicObject subSrcBillEntry = (DynamicObject) subSrcBillEntrys.get(j);
								DynamicObject subXBillEntry = (DynamicObject) subXBillEntrys.get(j);
								try {
									if (!(mapplingEntity.getString("targetfield").equals(entrychangetype)
											|| mapplingEntity.getString("targetfield").equals(entrysrcid))) {
										subXBillEntry.set(mapplingEntity.getString("targetfield"),
												subSrcBillEntry.get(mapplingEntity.getString("sourcefield")));
										IDataEntityProperty prop = (IDataEntityProperty) subEntryProps.get(mapplingEntity.getString("targetfield"));
										if (prop instanceof LargeTextProp)
											subXBillEntry.set(mapplingEntity.getString("targetfield") + "_tag",
													subSrcBillEntry.get(mapplingEntity.getString("sourcefield") + "_tag"));
										if (prop instanceof MulBasedataProp) {
											DynamicObjectCollection rows = (DynamicObjectCollection) subSrcBillEntry.get(mapplingEntity.getString("sourcefield"));
											DynamicObjectCollection xRows = copyNewMulBaseData(rows);
											subXBillEntry.set(mapplingEntity.getString("targetfield"),xRows);
										}
									}
								} catch (Exception e) {
									LOGGER.warn(e);
								}
							}
						}
					}
				}
			} catch (Exception ee) {
				LOGGER.warn(ee);
			}
		}
		
		// The unregistered-entry set is logged once for all mapping rows, and is empty when every
		// targeted entry was registered.
		long endgenXbillTime = System.currentTimeMillis();
		LOGGER.info("BizChangePerformance----generateXBill:3.xbillSetValueByMapEntry, These Entrys are not registed: " + notRegistedEntryInfoSet);
		LOGGER.info("BizChangePerformance----generateXBill:3.xbillSetValueByMapEntry, Please check plugin!");
		LOGGER.info("BizChangePerformance----generateXBill:3.xbillSetValueByMapEntry Finish: " + new java.util.Date(endgenXbillTime));
		LOGGER.info("BizChangePerformance----generateXBill:3.xbillSetValueByMapEntry UseTime: " + (endgenXbillTime-begingenXbillTime) + " ms");
		
		long beginGenXbillOtherTime = System.currentTimeMillis();
		LOGGER.info("BizChangePerformance----generateXBill:4.xbillSetValueXPro Begin： " + new java.util.Date(beginGenXbillOtherTime));
		
		//针对变更单处理单据类型
		if(srcBill.containsProperty("billtype")){
			// The source bill type's primary key (0 when unset) is mapped through the model's
			// bill-type table. Any result of 0 or below falls back to the default bill type of the
			// business entity. For example, source type 100 mapped to 200 gives 200, and an
			// unmapped type gives the default.
			DynamicObject srcBillTypeDO = srcBill.getDynamicObject("billtype");
			
			Long srcBillTypeID=(srcBillTypeDO!=null ? (Long)srcBillTypeDO.getPkValue() : 0L);
			Long xBillTypeID = getXBillTypeIDFromChangeModel(changeModel,srcBillTypeID);
	
			if(xBillTypeID<=0){
				xBill.set("billtype",BillTypeHelper.getBillTypeByEntity(xBill.getDataEntityType().getName()));
			}else{
				xBill.set("billtype", xBillTypeID);
			}			
		}
		
		// 不升版本的变更，变更单号带子版本号
		if (changeModel.getBoolean("isnotupdateversion")) {
			// Example: billno "SO-1", version 2, subversion 1 gives "SO-1_2_1" when the version is
			// not raised, and "SO-1_2" otherwise.
			xBill.set("changebillno", srcBill.get("billno") + "_" + srcBill.get("version") + "_"
					+ srcBill.get("subversion"));
		} else {
			xBill.set("changebillno", srcBill.get("billno") + "_" + srcBill.get("version"));
		}
		// The new bill starts saved but not valid and not changed, with its source id and source
		// entity recorded and the validator and valid date cleared, whatever the mappings copied
		// into these fields.
		xBill.set("billstatus", StatusEnum.SAVE.getValue());// 单据状态
		xBill.set("changebizdate", new Date(System.currentTimeMillis()));// 变更业务日期
		xBill.set("sourcebillid", srcBill.getPkValue());// 源ID
		xBill.set("sourcebillentity", srcBill.getDataEntityType().getName());// 源表单编码
		xBill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());// 处理业务有效性状态为否
		xBill.set("valider", null); // 清空生效人
		xBill.set("validdate", null); // 清空生效日期
		// 根据实体判断字段是否存在，再赋值
		if (xBill.getDynamicObjectType().getProperty("changecancelstatus") != null)
			xBill.set("changecancelstatus", BizCancelStatusEnum.UNCANCEL.getValue());// 业务废止状态为否
		// The cancel status above is set only when the business entity declares that property. The
		// fields from here on are set without such a check.
		xBill.set("changestatus", BizChangeStatusEnum.UNCHANGE.getValue());// 处理业务变更状态为未变更
		xBill.set("validstatus", BizValidStatusEnum.UNVALID.getValue());// 生成单据的有效性状态为未生效
		// The current user is loaded once and used as creator, modifier and last updater. The
		// three timestamps each read the clock separately, so they can differ by a few
		// milliseconds.
		DynamicObject currentUserDO = BusinessDataServiceHelper.loadSingleFromCache(Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
		xBill.set("creator", currentUserDO); // 创建人
		xBill.set("createtime", new Date(System.currentTimeMillis())); // 创建时间
		xBill.set("modifier", currentUserDO); // 修改人
		xBill.set("modifytime", new Date(System.currentTimeMillis())); // 修改时间
		xBill.set("lastupdateuser", currentUserDO); //最后修改人
		xBill.set("lastupdatetime", new Date(System.currentTimeMillis())); //最后修改时间
		
		// 执行插件的变更后方法
		excutePluginMethod(changeModel,"afterSrcBillChange",srcBill);
		
		// The after hook, called just above, receives the source bill, not the new business bill.
		long endGenXbillOtherTime = System.currentTimeMillis();
		LOGGER.info("BizChangePerformance----generateXBill:4.xbillSetValueByXPro Finish: " + new java.util.Date(endGenXbillOtherTime));
		LOGGER.info("BizChangePerformance----generateXBill:4.xbillSetValueByXPro UseTime: " + (endGenXbillOtherTime-beginGenXbillOtherTime) + " ms");
		// The bill is returned unsaved; nothing in this method persists it.
		return xBill;
	}

	/**
	 * 多选基础资料，copy新对象
	 * @param oldRows 原多选基础资料行
	 * @return 新的多选基础资料行
	 */
	public static DynamicObjectCollection copyNewMulBaseData(DynamicObjectCollection oldRows){
		// Each source row gives a new row of the same collection type that carries only its
		// fbasedataid reference. Null input, empty input or a collection that is not
		// multi-basedata all yield an empty, untyped collection.
		DynamicObjectCollection xRows = new DynamicObjectCollection();
		if(oldRows!=null && !oldRows.isEmpty() && oldRows instanceof MulBasedataDynamicObjectCollection) {
			DynamicObjectType type = oldRows.getDynamicObjectType();
			for(DynamicObject row : oldRows) {
				DynamicObject value = row.getDynamicObject("fbasedataid");
				DynamicObject xRow = new DynamicObject(type);
				xRow.set("fbasedataid", value);
				xRows.add(xRow);
			}
			return xRows;
		}else {
			return xRows;
		}
	}
	
	/**
	 * 批量生成业务单
	 * 
	 * @param srcBills 源单对象数组
	 * @return 业务单数组
	 */
	public static DynamicObject[] generateXBilll(DynamicObject[] srcBills) {
		// Each source bill is reloaded by its entity name and primary key (cast to long) through
		// the single-bill overload. Bills yielding null are dropped, and null is returned instead
		// of an empty array when none succeed.
		List<DynamicObject> xBills = new ArrayList<>();
		for (DynamicObject srcBill : srcBills) {
			DynamicObject xBill = generateXBilll(srcBill.getDataEntityType().getName(), (long) srcBill.getPkValue());
			if (!CommonUtils.isNull(xBill))
				xBills.add(xBill);
		}
		if (xBills.size() == 0)
			return null;
		else
			return xBills.toArray(new DynamicObject[xBills.size()]);

	}

	public static String[] getProperty4Entry(IDataEntityType dt, String entryName) {
		// Collects the non-entry property names of the entry named entryName. It looks among
		// top-level entries and among one level of sub-entries under them. For a top-level match,
		// its nested sub-entries are left out; when nothing matches, the array is empty.
		kd.bos.dataentity.metadata.dynamicobject.DynamicPropertyCollection dynPropColl = (DynamicPropertyCollection) (Object) dt.getProperties();
		Iterator<IDataEntityProperty> it = dynPropColl.iterator();
		ArrayList<String> arPropName = new ArrayList<>();
		while (it.hasNext()) {
			IDataEntityProperty dataEntityProp = it.next();
			if (dataEntityProp instanceof EntryProp) {
				if (dataEntityProp.getName().equals(entryName)) {
					kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType dpt = ((EntryProp) dataEntityProp)
							.getDynamicCollectionItemPropertyType();
					kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection entry = dpt.getProperties();
					Iterator<IDataEntityProperty> itEntry = entry.iterator();
					while (itEntry.hasNext()) {
						IDataEntityProperty dataEntityPropEntry = itEntry.next();
						if (!(dataEntityPropEntry instanceof EntryProp))
							arPropName.add(dataEntityPropEntry.getName());
					}
				} else {
					kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType dpt = ((EntryProp) dataEntityProp)
							.getDynamicCollectionItemPropertyType();
					kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection entry = dpt.getProperties();
					Iterator<IDataEntityProperty> itEntry = entry.iterator();
					while (itEntry.hasNext()) {
						IDataEntityProperty dataEntityPropEntry = itEntry.next();
						if (dataEntityPropEntry instanceof EntryProp) {
							if (dataEntityPropEntry.getName().equals(entryName)) {
								kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType dptSub = ((EntryProp) dataEntityPropEntry)
										.getDynamicCollectionItemPropertyType();
								kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection entrySub = dptSub.getProperties();
								Iterator<IDataEntityProperty> itEntrySub = entrySub.iterator();
								while (itEntrySub.hasNext()) {
									IDataEntityProperty dataEntityPropEntrySub = itEntrySub.next();
									if (!(dataEntityPropEntrySub instanceof EntryProp))
										arPropName.add(dataEntityPropEntrySub.getName());
								}
							}
						}

					}
				}
			}
		}
		return arPropName.toArray(new String[0]);
	}

	// 获取单据头可记录日志的字段
	public static String[] getCanLogProperty(IDataEntityType xbillDt) {
		// The mapping rows come from the model whose business bill is this entity; null is
		// returned when there is no model or no rows. Only header targets flagged canlog are kept.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			String targetFieldname = mappingEntity.getString("targetfieldname");
			// 元素为单据头属性且允许计算日志
			Boolean canLog = mappingEntity.getBoolean("canlog");
			// The first path segment decides header membership; entry targets never pass this
			// test.
			String[] targetItems = targetFieldname.split("\\.");
			// 目标字段行为题头
			if (headTitle != null && headTitle.containsValue(targetItems[0]) && canLog) {// 记录字段
				arPropName.add(targetField);
			}

		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取变更方案中所有允许记录的字段
	 * 不管是否是单据头字段或分录列字段，不管字段类型，只要勾选了，都获取
	 * @param changeModel 变更方案对象
	 * @return 变更方案中所有允许记录的字段
	 */
	public static String[] getAllCanLogProperty(DynamicObject changeModel) {
		// Unlike the other lists, this ignores whether the target is on the header or on an entry
		// and keeps every canlog target. Null is returned for a missing model or empty mappings.
		if (changeModel == null)
			return null;
		DynamicObjectCollection mappingEntitys = changeModel.getDynamicObjectCollection("mappingentity");
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			// 允许计算日志
			Boolean canLog = mappingEntity.getBoolean("canlog");
			if (canLog) {// 记录字段
				arPropName.add(targetField);
			}
		}
		return arPropName.toArray(new String[0]);
	}
	
	/**
	 * 获取单据头可以回写的字段
	 * @param xbillDt 业务单据实体
	 * @return 单据头可以回写的字段
	 */
	public static String[] getCanWritebackProperty(IDataEntityType xbillDt) {
		// Same header test as getCanLogProperty, but filtered on the canwriteback flag.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			String targetFieldname = mappingEntity.getString("targetfieldname");
			// 元素为单据头属性且允许回写
			Boolean canLog = mappingEntity.getBoolean("canwriteback");
			String[] targetItems = targetFieldname.split("\\.");
			// 目标字段行为题头
			if (headTitle != null && headTitle.containsValue(targetItems[0]) && canLog) {// 记录字段
				arPropName.add(targetField);
			}
		}
		return arPropName.toArray(new String[0]);
	}

	/**
	 * 获取单据头生效的字段
	 * @param xbillDt 业务单据实体
	 * @return 单据头生效的字段
	 */
	public static String[] getEnableProperty(IDataEntityType xbillDt) {
		// 获取日期段Map
        Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xbillDt.getName(), null);
		// Date ranges are read for the header only (null entry key), from the form whose number is
		// this entity's name.
		return getEnableProperty(xbillDt,dateRangeItems);
	}
	
	/**
	 * Header targets flagged canenable; an empty array means that mappings exist but none is
	 * enabled.
	 */
	public static String[] getEnableProperty(IDataEntityType xbillDt,Map<String, List<String>> dateRangeItems) {
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			String targetFieldname = mappingEntity.getString("targetfieldname");
			// 元素为单据头属性且允许生效
			Boolean canEnable = mappingEntity.getBoolean("canenable");
			String[] targetItems = targetFieldname.split("\\.");
			// 目标字段行为题头
			if (headTitle != null && headTitle.containsValue(targetItems[0]) && canEnable) {// 记录字段
				arPropName.add(targetField);
			}
		}
		// 支持计算起止时间的日期段功能
		if (dateRangeItems != null) {
			// A date-range key is added when its start or end key is already listed. For example,
			// a range "period" with start "begin" and end "end" is added when only "begin" is
			// enabled. Entries whose list does not hold exactly two keys are ignored.
			for (Map.Entry<String, List<String>> item : dateRangeItems.entrySet()) {
				String dateRange = item.getKey();
				if (item.getValue() != null && item.getValue().size() == 2) {
					String dateRangeStart = item.getValue().get(0);
					String dateRangeEnd = item.getValue().get(1);
					if (arPropName.contains(dateRangeStart) || arPropName.contains(dateRangeEnd)) {
						arPropName.add(dateRange);
					}
				}
			}
		}
		return arPropName.toArray(new String[0]);
	}
	
	/**
	 * 获取单据头不生效的字段
	 * @param xbillDt 业务单据实体
	 * @return 单据头不生效的字段
	 */
	public static String[] getUnEnableProperty(IDataEntityType xbillDt) {
		// 获取日期段Map
        Map<String, List<String>> dateRangeItems = getAllDateRangeItemsMap(xbillDt.getName(), null);
		return getUnEnableProperty(xbillDt,dateRangeItems);
	}
	
	/**
	 * The complement of getEnableProperty over header targets. A range whose start is enabled but
	 * whose end is not therefore appears in both lists.
	 */
	public static String[] getUnEnableProperty(IDataEntityType xbillDt,Map<String, List<String>> dateRangeItems) {
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xbillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			String targetFieldname = mappingEntity.getString("targetfieldname");
			// 元素为单据头属性且不允许生效
			Boolean canEnable = mappingEntity.getBoolean("canenable");
			String[] targetItems = targetFieldname.split("\\.");
			// 目标字段行为题头
			if (headTitle != null && headTitle.containsValue(targetItems[0]) && !canEnable) {// 记录字段
				arPropName.add(targetField);
			}
		}
		// 支持计算起止时间的日期段功能
		if (dateRangeItems != null) {
			for (Map.Entry<String, List<String>> item : dateRangeItems.entrySet()) {
				String dateRange = item.getKey();
				if (item.getValue() != null && item.getValue().size() == 2) {
					String dateRangeStart = item.getValue().get(0);
					String dateRangeEnd = item.getValue().get(1);
					if (arPropName.contains(dateRangeStart) || arPropName.contains(dateRangeEnd)) {
						arPropName.add(dateRange);
					}
				}
			}
		}
		return arPropName.toArray(new String[0]);
	}
	
	
	/**
	 * 获取分录可以加载日志的字段
	 * @param xBillDt 业务单据实体
	 * @param entryEntity 分录标识
	 * @return 分录可以加载日志的字段
	 */
	public static String[] getCanLogProperty(IDataEntityType xBillDt,String entryEntity) {
		// For each mapping row the entry is found by display caption and then compared, ignoring
		// case, with the requested entry key. Three-part paths must be date or datetime
		// properties, as in generateXBilll.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			String targetFieldname = mappingEntity.getString("targetfieldname");
			// 允许计算日志
			Boolean canLog = mappingEntity.getBoolean("canlog");
			String[] targetItems = targetFieldname.split("\\.");
			// The child-entity list is rebuilt for every mapping row, so the cost grows with rows
			// times entries.
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
			// 目标字段为指定分录字段
			if (xBillEntryType != null
					&& (targetItems.length == 2 || targetItems.length == 3)
					&& (headTitle == null || !headTitle.containsValue(targetItems[0]))
					&& entryEntity.equalsIgnoreCase(xBillEntryType.getName())) {
				if (targetItems.length == 3) {
					if (xBillEntryType.getClass() == EntryType.class||xBillEntryType.getClass() == SubEntryType.class) {
						DataEntityPropertyCollection entryProps =  xBillEntryType.getProperties();
						IDataEntityProperty targetProp = (IDataEntityProperty) entryProps.get(mappingEntity.getString("targetfield"));
						if (!((targetProp instanceof DateProp)
								|| (targetProp instanceof DateTimeProp))) {
							continue;
						}
					} else {
						continue;
					}
				}
				if(canLog) // 记录字段
					arPropName.add(targetField);

			}
		}
		return arPropName.toArray(new String[0]);
	}
	
	/**
	 * 获取分录可以回写的字段
	 * @param xBillDt 业务单据实体
	 * @param entryEntity 分录标识
	 * @return 分录可以回写的字段
	 */
	public static String[] getCanWritebackProperty(IDataEntityType xBillDt,String entryEntity) {
		// Same entry selection as the entry-level getCanLogProperty, filtered on canwriteback.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			String targetFieldname = mappingEntity.getString("targetfieldname");
			// 允许回写
			Boolean canLog = mappingEntity.getBoolean("canwriteback");
			String[] targetItems = targetFieldname.split("\\.");
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
			// 目标字段为指定分录字段
			if (xBillEntryType != null
					&& (targetItems.length == 2 || targetItems.length == 3)
					&& (headTitle == null || !headTitle.containsValue(targetItems[0]))
					&& entryEntity.equalsIgnoreCase(xBillEntryType.getName())) {
				if (targetItems.length == 3) {
					if (xBillEntryType.getClass() == EntryType.class||xBillEntryType.getClass() == SubEntryType.class) {
						DataEntityPropertyCollection entryProps =  xBillEntryType.getProperties();
						IDataEntityProperty targetProp = (IDataEntityProperty) entryProps.get(mappingEntity.getString("targetfield"));
						if (!((targetProp instanceof DateProp)
								|| (targetProp instanceof DateTimeProp))) {
							continue;
						}
					} else {
						continue;
					}
				}
				if(canLog) // 记录字段
					arPropName.add(targetField);

			}
		}
		return arPropName.toArray(new String[0]);
	}
	
	/**
	 * 获取分录生效的字段
	 * @param xBillDt 业务单据实体
	 * @param entryEntity 分录标识
	 * @return 分录生效的字段
	 */
	public static String[] getEnableProperty(IDataEntityType xBillDt,String entryEntity) {
        // 获取日期段Map
        Map<String, List<String>>dateRangeItems = getAllDateRangeItemsMap(xBillDt.getName(), entryEntity);
        // Date ranges come from the named entry only, so header ranges cannot be added to an entry
        // list.
        return getEnableProperty(xBillDt,entryEntity,dateRangeItems);
    }
	
	public static String[] getEnableProperty(IDataEntityType xBillDt,String entryEntity,Map<String, List<String>>dateRangeItems) {
		// Entry targets flagged canenable, then widened with date-range keys by the same
		// start-or-end rule as the header version.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			String targetFieldname = mappingEntity.getString("targetfieldname");
			// 允许生效
			Boolean canEnable = mappingEntity.getBoolean("canenable");
			String[] targetItems = targetFieldname.split("\\.");
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
			// 目标字段为指定分录字段
			if (xBillEntryType != null
					&& (targetItems.length == 2 || targetItems.length == 3)
					&& (headTitle == null || !headTitle.containsValue(targetItems[0]))
					&& entryEntity.equalsIgnoreCase(xBillEntryType.getName())) {
				if (targetItems.length == 3) {
					if (xBillEntryType.getClass() == EntryType.class||xBillEntryType.getClass() == SubEntryType.class) {
						DataEntityPropertyCollection entryProps =  xBillEntryType.getProperties();
						IDataEntityProperty targetProp = (IDataEntityProperty) entryProps.get(mappingEntity.getString("targetfield"));
						if (!((targetProp instanceof DateProp)
								|| (targetProp instanceof DateTimeProp))) {
							continue;
						}
					} else {
						continue;
					}
				}
				if(canEnable) // 记录字段
					arPropName.add(targetField);
			}
		}
		// 支持计算起止时间的日期段功能
		if (dateRangeItems != null) {
			for (Map.Entry<String, List<String>> item : dateRangeItems.entrySet()) {
				String dateRange = item.getKey();
				if (item.getValue() != null && item.getValue().size() == 2) {
					String dateRangeStart = item.getValue().get(0);
					String dateRangeEnd = item.getValue().get(1);
					if (arPropName.contains(dateRangeStart) || arPropName.contains(dateRangeEnd)) {
						arPropName.add(dateRange);
					}
				}
			}
		}
		return arPropName.toArray(new String[0]);
	}
	
	/**
	 * 获取分录不生效的字段
	 * @param xBillDt 业务单据实体
	 * @param entryEntity 分录标识
	 * @return 分录不生效的字段
	 */
	public static String[] getUnEnableProperty(IDataEntityType xBillDt,String entryEntity) {
        // 获取日期段Map
        Map<String, List<String>>dateRangeItems = getAllDateRangeItemsMap(xBillDt.getName(), entryEntity);
        return getUnEnableProperty(xBillDt,entryEntity,dateRangeItems);
    }
	
	public static String[] getUnEnableProperty(IDataEntityType xBillDt,String entryEntity,Map<String, List<String>>dateRangeItems) {
		// Entry targets not flagged canenable, widened by the same date-range rule.
		DynamicObjectCollection mappingEntitys = getMappingColFromXBillDT(xBillDt);
		if (mappingEntitys == null || mappingEntitys.size() < 1) {
			return null;
		}
		ArrayList<String> arPropName = new ArrayList<>();
		LocaleString headTitle = ResManager.getLocaleString("单据头", "ChangeModelHelper_0","mpscmm-msbd-changemodel");
		for (DynamicObject mappingEntity : mappingEntitys) {
			String targetField = mappingEntity.getString("targetfield");
			String targetFieldname = mappingEntity.getString("targetfieldname");
			// 不允许生效
			Boolean canEnable = mappingEntity.getBoolean("canenable");
			String[] targetItems = targetFieldname.split("\\.");
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			EntityType xBillEntryType = getChildEntitiesByAlias(xBillentryEntitys, targetItems[0]);
			// 目标字段为指定分录字段
			if (xBillEntryType != null
					&& (targetItems.length == 2 || targetItems.length == 3)
					&& (headTitle == null || !headTitle.containsValue(targetItems[0]))
					&& entryEntity.equalsIgnoreCase(xBillEntryType.getName())) {
				if (targetItems.length == 3) {
					if (xBillEntryType.getClass() == EntryType.class||xBillEntryType.getClass() == SubEntryType.class) {
						DataEntityPropertyCollection entryProps =  xBillEntryType.getProperties();
						IDataEntityProperty targetProp = (IDataEntityProperty) entryProps.get(mappingEntity.getString("targetfield"));
						if (!((targetProp instanceof DateProp)
								|| (targetProp instanceof DateTimeProp))) {
							continue;
						}
					} else {
						continue;
					}
				}
				if(!canEnable) // 记录字段
					arPropName.add(targetField);
			}
		}
		// 支持计算起止时间的日期段功能
		if (dateRangeItems != null) {
			for (Map.Entry<String, List<String>> item : dateRangeItems.entrySet()) {
				String dateRange = item.getKey();
				if (item.getValue() != null && item.getValue().size() == 2) {
					String dateRangeStart = item.getValue().get(0);
					String dateRangeEnd = item.getValue().get(1);
					if (arPropName.contains(dateRangeStart) || arPropName.contains(dateRangeEnd)) {
						arPropName.add(dateRange);
					}
				}
			}
		}
		return arPropName.toArray(new String[0]);
	}
	
	/**
	 * 获取源单所有子分录以及子孙分录的信息
	 * @param entityType 源单实体信息
	 * @return 源单所有子分录以及子孙分录
	 */
	public static List<EntityType> getChildEntities(IDataEntityType entityType) {
		// Pre-order walk of collection properties whose item type is an EntityType. Entries A
		// (with sub-entry A1) and B give [A, A1, B]; a bill without entries gives an empty list.
		List<EntityType> childEntities = new ArrayList<EntityType>();
		for (IDataEntityProperty property : entityType.getProperties()) {
			// 动态集合类型（载体一般为子分录）
			if (property instanceof ICollectionProperty) {
				// 获取集合类型实例
				ICollectionProperty collProp = (ICollectionProperty)property;
				// 如果为当前分录类型
				if (collProp.getItemType() instanceof EntityType) {
					// 获取当前分录信息
					EntityType childEntity =(EntityType)collProp.getItemType();
					// 将当前分录加入返回列表中
					childEntities.add(childEntity);
					// 获取本分录子分录或孙分录信息，并加入返回列表
					childEntities.addAll(getChildEntities(childEntity));
				}
			}
		}
		return childEntities;
	}
	
	/**
	 * 根据指定的单据属性标签获取相应的分录属性对象
	 * @param childEntities 获取指定映射分录信息
	 * @param alias 指定的分录属性标签
	 * @return 对应分录属性对象
	 */
	public static EntityType getChildEntitiesByAlias(List<EntityType> childEntities, String alias) {
		// Returns the first entity whose display name has the alias as any locale value. A null
		// alias or no match gives null, so two entries sharing a caption resolve to the earlier
		// one.
		for (EntityType childEntity : childEntities) {
			LocaleString childEntityDisName = childEntity.getDisplayName();
			if(alias != null && childEntityDisName != null && childEntityDisName.containsValue(alias)) return childEntity;
		}
		return null;
	}
	
	/**
	 * 取得单据设计中的日期段字段,entryEntity为空时取单据头,否则取指定分录
	 * 支持计算起止时间的日期段功能
	 * @param formId the form id
	 * @param entryEntity the entry entity
	 * @return the all date range items
	 */
	public static List<DateRangeField> getAllDateRangeItems(String formId,String entryEntity) {
        // The form is resolved by its number, and its runtime entity metadata is scanned. With a
        // null entry key only top-level ranges (blank parent id) are taken; otherwise only the
        // ranges inside the entry with that key. Errors are logged and the items collected so far
        // returned.
        List<DateRangeField> dateRangeItems = new ArrayList<DateRangeField>(16);
        if(StringUtils.isBlank(formId)) return dateRangeItems;
		try {
			// 取得form的元数据
			FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
			// 取得form对应的实体，方便取得实体的定义，寻找时间段字段
			String entityId = formMetadata.getEntityId();
			EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			if(entryEntity == null) {
				// 1.取得所有的日期段信息
				for(EntityItem item : entityMetadata.getItems()) {
					// 找到时间段字段
					if(item instanceof DateRangeField && StringUtils.isBlank(item.getParentId())) {
						dateRangeItems.add((DateRangeField)item);
					}
				}
			}else {
				for(EntityItem item : entityMetadata.getItems()) {
					if(item instanceof EntryEntity && entryEntity.equals(item.getKey())) {
						EntryEntity entry = (EntryEntity)item;
						for(EntityItem entryItem : entry.getItems()) {
							if(entryItem instanceof DateRangeField) {
								dateRangeItems.add((DateRangeField)entryItem);
							}
						}
					}
				}
			}
		}catch (Exception e) {
			LOGGER.error(e);
		}
		return dateRangeItems;
	}

	/**
	 * 取得单据设计中的日期段信息Map,key为日期段字段key,value为开始日期key和结束日期key<br/>
	 * 支持计算起止时间的日期段功能
	 * @see #getAllDateRangeItems(String, String)
	 * @param  formId the form id
	 * @param entryEntity Entry Entity key
	 * @return the all date range items map
	 */
	public static Map<String, List<String>> getAllDateRangeItemsMap(String formId,String entryEntity) {
        // Same scan as getAllDateRangeItems(String, String). Each range key maps to [startKey,
        // endKey], in that order, which the property-list methods rely on.
        Map<String, List<String>> dateRangeItems = new HashMap<String, List<String>>(8);
        if(StringUtils.isBlank(formId)) return dateRangeItems;
		try {
			// 取得form的元数据
			FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
			// 取得form对应的实体，方便取得实体的定义，寻找时间段字段
			String entityId = formMetadata.getEntityId();
			EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			if(entryEntity == null) {
				// 1.取得所有的日期段信息
				for(EntityItem item : entityMetadata.getItems()) {
					// 找到时间段字段
					if(item instanceof DateRangeField && StringUtils.isBlank(item.getParentId())) {
						DateRangeField dateRangeField = (DateRangeField)item;
						List<String> list = new ArrayList<String>();
						list.add(dateRangeField.getStartDateFieldKey());
						list.add(dateRangeField.getEndDateFieldKey());
						dateRangeItems.put(dateRangeField.getKey(), list);
					}
				}
			}else {
				for(EntityItem item : entityMetadata.getItems()) {
					if(item instanceof EntryEntity && entryEntity.equals(item.getKey())) {
						EntryEntity entry = (EntryEntity)item;
						for(EntityItem entryItem : entry.getItems()) {
							if(entryItem instanceof DateRangeField) {
								DateRangeField dateRangeField = (DateRangeField)entryItem;
								List<String> list = new ArrayList<String>();
								list.add(dateRangeField.getStartDateFieldKey());
								list.add(dateRangeField.getEndDateFieldKey());
								dateRangeItems.put(dateRangeField.getKey(), list);
							}
						}
					}
				}
			}
		}catch (Exception e) {
			LOGGER.error(e);
		}
		return dateRangeItems;
	}

	/**
	 * 取得单据设计中的所有日期段信息Map,key为日期段字段key,value为一个list,第0个元素为开始日期key，第1个元素为结束日期key<br/>
	 * 支持计算起止时间的日期段功能
	 * @see #getAllDateRangeItems(String, String)
	 * @param formId formId the form id
	 * @return the all date range items
	 */
	public static Map<String, List<String>> getAllDateRangeItems(String formId) {
        // Collects header ranges and the ranges of every entry into one map. A key repeated in two
        // entries keeps the last one seen, by HashMap.put.
        Map<String, List<String>> dateRangeItems = new HashMap<String, List<String>>(8);
        if(StringUtils.isBlank(formId)) return dateRangeItems;
		try {
			// 取得form的元数据
			FormMetadata formMetadata = (FormMetadata)MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
			// 取得form对应的实体，方便取得实体的定义，寻找时间段字段
			String entityId = formMetadata.getEntityId();
			EntityMetadata entityMetadata = (EntityMetadata)MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			// 1.取得所有的日期段信息
			for(EntityItem item : entityMetadata.getItems()) {
				// 找到时间段字段,主表
				if(item instanceof DateRangeField){
					// 如果在主表，则生成时间段行信息对象
					if(StringUtils.isBlank(item.getParentId())) {
						DateRangeField dateRangeField = (DateRangeField)item;
						List<String> list = new ArrayList<String>();
						list.add(dateRangeField.getStartDateFieldKey());
						list.add(dateRangeField.getEndDateFieldKey());
						dateRangeItems.put(dateRangeField.getKey(), list);
					}
				}else if(item instanceof EntryEntity) {// 2.取得所有分录的时间段
					EntryEntity entry = (EntryEntity)item;
					for(EntityItem entryItem : entry.getItems()) {
						if(entryItem instanceof DateRangeField) {
							DateRangeField dateRangeField = (DateRangeField)entryItem;
							List<String> list = new ArrayList<String>();
							list.add(dateRangeField.getStartDateFieldKey());
							list.add(dateRangeField.getEndDateFieldKey());
							dateRangeItems.put(dateRangeField.getKey(), list);
						}
					}
				}
			}
		}catch (Exception e) {
			LOGGER.error(e);
		}
		return dateRangeItems;
	}
	
	/**
	 * 获取变更方案中已启用的插件类名
	 *
	 * @param changeModel 业务单据变更注册方案
	 * @return 已启用的插件类名，没有时返回null
	 */
	public static String[] getChangeService(DynamicObject changeModel) {
		// Lists class names from enabled plugin rows that have a class name; null instead of an
		// empty array when there are none.
		if (CommonUtils.isNull(changeModel))
			return null;
		DynamicObjectCollection plugins = changeModel.getDynamicObjectCollection("pluginentity");
		if (CommonUtils.isNull(plugins)){
			return null;
		}
		ArrayList<String> res = new ArrayList<>();
		for (DynamicObject plugin : plugins) {
			Boolean pluginenable = plugin.getBoolean("pluginenable");
			String classname = plugin.getString("classname");
			if (pluginenable) {
				if (!CommonUtils.isNull(classname))
					res.add(classname);
			}
		}
		if (res.size() == 0)
			return null;
		else
			return res.toArray(new String[res.size()]);
	}
	
	/**
	 * 获取配置的所有（走生效、走允许回写）的字段
	 * @param xbillDt 业务单据实体
	 * @return 所有回写字段
	 */
	public static String[] getAllWritebackProperty(IDataEntityType xbillDt) {
		// Concatenates the header enable list and the header write-back list. A field in both
		// appears twice, and null is returned when both are empty.
		String[] enablePropertys = getEnableProperty(xbillDt);
		String[] canwritebackPropertys= getCanWritebackProperty(xbillDt);
		ArrayList<String> allwritebackPropertys = new ArrayList<>();
		if (enablePropertys != null && enablePropertys.length > 0) {
			Collections.addAll(allwritebackPropertys, enablePropertys);
		}
		if (canwritebackPropertys != null && canwritebackPropertys.length > 0) {
			Collections.addAll(allwritebackPropertys, canwritebackPropertys);
		}
		if (allwritebackPropertys != null && allwritebackPropertys.size() > 0) {
			return allwritebackPropertys.toArray(new String[0]); 
		}else {
			return null;
		}
	}
	
	/**
	 * 获取配置的所有（走生效、走允许回写）的字段
	 * @param xBillDt 业务单据实体
	 * @param entryEntity 分录标识
	 * @return 所有回写字段
	 */
	public static String[] getAllWritebackProperty(IDataEntityType xBillDt,String entryEntity) {
		// Entry-level counterpart, built from the entry enable and write-back lists.
		String[] enablePropertys = getEnableProperty(xBillDt,entryEntity);
		String[] canwritebackPropertys= getCanWritebackProperty(xBillDt,entryEntity);
		ArrayList<String> allwritebackPropertys = new ArrayList<>();
		if (enablePropertys != null && enablePropertys.length > 0) {
			Collections.addAll(allwritebackPropertys, enablePropertys);
		}
		if (canwritebackPropertys != null && canwritebackPropertys.length > 0) {
			Collections.addAll(allwritebackPropertys, canwritebackPropertys);
		}
		if (allwritebackPropertys != null && allwritebackPropertys.size() > 0) {
			return allwritebackPropertys.toArray(new String[0]); 
		}else {
			return null;
		}
	}
	/**
	 * 获取注册的单据和分录信息
	 *
	 * @param changeModel 业务单据变更注册方案
	 * @return 注册的单据和分录信息
	 */
	public static Map<String, Map<String, String>> getXBillEntryAndOp(DynamicObject changeModel) {
		// Precedence: plugins first; only without plugins are custom parameters read, and only
		// when those are also empty is the built-in default used. An empty map is returned for a
		// null model.
		Map<String, Map<String, String>> result = new HashMap<String, Map<String, String>>();
		if (changeModel == null)
			return result;
		// 先查询插件
		String plugins[] = getChangeService(changeModel);
		// 如果插件未定义，则查询自定义参数
		if (plugins == null || plugins.length == 0) {
			// 查询自定义参数
			result = getXBillEntryAndOpFromCustpama(changeModel);
			if (result == null || result.size() == 0) {
				result = new HashMap<String, Map<String, String>>();
				// 给默认值
				Map<String, String> value = new HashMap<String, String>();
				// The default registers one entry, "billentry", whose change-type and source-id
				// fields are "billentrychangetype" and "billentrysrcid", plus its toolbar and
				// button keys.
				value.put("entity", "billentry");
				value.put("entry_toolbar", "tbmainentry");
				value.put("btn_add", "addrow");
				value.put("btn_delete", "deleterow");
				value.put("btn_modify", "modifyrow");
				value.put("changetype", "billentrychangetype");
				value.put("srcid", "billentrysrcid");
				result.put(value.get("entity"), value);
			}
		} else {
			// Each plugin is created through its no-argument constructor and asked for
			// getXBillEntryAndOp. Results are merged in order, so a later plugin overwrites an
			// earlier one's entry of the same name. Any reflection error becomes one
			// KDBizException.
			for (String plugin : plugins) {
				try {
					Class<?> c = Class.forName(plugin);
					Method m = c.getMethod("getXBillEntryAndOp");
					Object r = m.invoke(c.newInstance());
					if (r != null && r instanceof Map)
						result.putAll((Map) r);
				} catch (Exception e) {
					String errMsg = ResManager.loadKDString("变更方案“插件”配置不正确，请检查。", "ChangeModelHelper_1","mpscmm-msbd-changemodel");
					// 提示弹框
					throw new KDBizException(errMsg);
				}

			}
		}
		return result;
	}

	/**
	 * 获取注册的单据和分录信息
	 * 插件中定义的分录信息里缺少的项，用自定义参数中的配置补充
	 *
	 * @param changeModel 业务单据变更注册方案
	 * @return 注册的单据和分录信息
	 */
	public static Map<String, Map<String, String>> getAllXBillInfoMapping(DynamicObject changeModel) {
		// Fills gaps in the plugin-defined maps from the custom parameters. For example, a plugin
		// map without "srcid" takes the custom value, while keys already set with non-null values
		// are kept. The maps returned by getXBillEntryAndOp are changed in place.
		if (changeModel == null)
			return null;
		Map<String, Map<String, String>> entryAndOp = getXBillEntryAndOp(changeModel);
		// Parsed again even when getXBillEntryAndOp already used custom parameters; in that case
		// every key is already present and nothing changes.
		Map<String, Map<String, String>> entryAndOpCusparam = getXBillEntryAndOpFromCustpama(changeModel);
        Iterator<Map.Entry<String, Map<String, String>>> entryAndOpIt = entryAndOp.entrySet().iterator();
        
        if(entryAndOpCusparam!=null) {
    		while(entryAndOpIt.hasNext()) {
    			Map.Entry<String, Map<String, String>> pluginMapRow = entryAndOpIt.next();
    			if(pluginMapRow!=null) {
    				Map<String, String> pluginMap = pluginMapRow.getValue();
    				Map<String, String> cusParamMap = entryAndOpCusparam.get(pluginMapRow.getKey());
    				if(cusParamMap != null) {
						Iterator<Map.Entry<String, String>> cusParamMapIt = cusParamMap.entrySet().iterator();
						while(cusParamMapIt.hasNext()) {
							Map.Entry<String, String> cusParamRow = cusParamMapIt.next();
							if(cusParamRow != null && pluginMap.get(cusParamRow.getKey())==null && cusParamRow.getValue() != null) {
								pluginMap.put(cusParamRow.getKey(), cusParamRow.getValue());
							}
						}
    				}
    			}
    		}
        }
        return entryAndOp;
	}
	
	/**
	 * 查询自定义参数获取单据分录信息配置
	 * @param changeModel 变更方案
	 * @return 参数配置
	 */
	public static Map<String, Map<String, String>> getXBillEntryAndOpFromCustpama(DynamicObject changeModel) {
		// The parameter JSON is a list of objects whose "name" is an entry key and whose "val" is
		// a JSON string of that entry's settings. Only names matching an entry of the business
		// bill, ignoring case, are kept. A blank parameter gives null.
		String customparameter = changeModel.getString("customparameter_tag");
		if (customparameter == null || customparameter.isEmpty())
			return null;
		else {
			String xbilldtstr = "";
			// 业务单据表单对象为空或主键为null时使用空标识
			if (changeModel.getDynamicObject("xbill") == null
					|| changeModel.getDynamicObject("xbill").getPkValue() == null) {
				xbilldtstr = "";
			} else {
				xbilldtstr = (String) changeModel.getDynamicObject("xbill").getPkValue();
			}

			// 2.根据业务单据表单主键，获取对应实体
			EntityType xBillDt = MetadataServiceHelper.getDataEntityType(xbilldtstr);
			// 获取业务单据表单对应所有分录属性
			List<EntityType> xBillentryEntitys = getChildEntities(xBillDt);
			// 3.解析自定义参数
			List<Map<String, String>> customparameters = new ArrayList<>(16);
			// Any parse failure, including the inner one rethrown inside the loop, reaches this
			// catch and surfaces as the same KDBizException message.
			try {
				customparameters = (List<Map<String, String>>) SerializationUtils.fromJsonString(customparameter,
						customparameters.getClass());
				// 记录结果
				Map<String, Map<String, String>> result = new HashMap<>();
				for (Map<String, String> map : customparameters) {
					for (EntityType xBillentryEntity : xBillentryEntitys) {
						if (xBillentryEntity.getName().equalsIgnoreCase(map.get("name"))) {
							try {
								Map<String, String> propertymapping = (Map<String, String>) SerializationUtils
										.fromJsonString(map.get("val"), Map.class);
								result.put(map.get("name"), propertymapping);
							} catch (Exception ee) {
								// 参数配置不正确导致异常时，需提示。
								String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2","mpscmm-msbd-changemodel");
								// 提示弹框
								throw new KDBizException(errMsg);
							}
						}
					}
				}
				return result;
			} catch (Exception ee) {
				// 参数配置不正确导致异常时，需提示。
				String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "ChangeModelHelper_2","mpscmm-msbd-changemodel");
				// 提示弹框
				throw new KDBizException(errMsg);
			}
		}
	}

	/**
	 * 执行插件方法
	 *
	 * @param changeModel 业务单据变更注册方案
	 * @param methodName 插件方法名
	 * @param arg 方法参数
	 */
	public static void excutePluginMethod(DynamicObject changeModel, String methodName, DynamicObject arg) {
		//获取注册插件
		String plugins[] = getChangeService(changeModel);
		// Each enabled plugin is created anew for every call, so no instance state survives from
		// the before hook to the after hook. Missing methods and exceptions are printed and
		// skipped, unlike the strict handling in getXBillEntryAndOp.
		if (plugins == null || plugins.length == 0) {
			return;
		}else
			for (String plugin : plugins) {
				try {
					Class<?> c = Class.forName(plugin);
					Method m = c.getMethod(methodName,DynamicObject.class);
					m.invoke(c.newInstance(),arg);
				} catch (Exception e) {
					e.printStackTrace();
				}

			}

	}
	
	/**
	 * 根据源单据类型，获取变更方案设定的业务单据类型
	 *
	 * @param changeModelDO 变更方案单据对象
	 * @param srcBillTypeID 源单据类型内码
	 * @return 业务单据类型内码
	 */
	public static Long getXBillTypeIDFromChangeModel(DynamicObject changeModelDO,Long srcBillTypeID){
		// Returns 0 for a missing model, a null type or a type of 0 or below. Otherwise it returns
		// the target type of the first bill-type row whose source type matches and whose target
		// type is set. A matching row with no target lets the search go on.
		Long targetXBillTypeID = 0L;
		if(changeModelDO==null||srcBillTypeID == null||srcBillTypeID <= 0L){
			return targetXBillTypeID;
		}
		DynamicObjectCollection billTypeEntryCol = changeModelDO.getDynamicObjectCollection("billtypeentity");
		if(billTypeEntryCol==null||billTypeEntryCol.size()<=0){
			return targetXBillTypeID;
		}else{
			for(DynamicObject billTypeEntryDO:billTypeEntryCol){
				if(billTypeEntryDO.getDynamicObject("srcbilltype")!=null){
					Long entrySrcBillTypeID = (Long)billTypeEntryDO.getDynamicObject("srcbilltype").getPkValue();
					if(srcBillTypeID.longValue()==entrySrcBillTypeID.longValue()){
						if(billTypeEntryDO.getDynamicObject("xbilltype")!=null){
							targetXBillTypeID = (Long)billTypeEntryDO.getDynamicObject("xbilltype").getPkValue();
							break;
						}
					}
				}
			}
			return targetXBillTypeID;
		}	
	}
    
	/**
	 * 转换范围规则条件串为过滤条件
	 * @param runcondition 范围条件json串
	 * @param srcType 源单表单标识
	 * @return 过滤条件
	 */
	public static FilterBuilder convertStringToQFilter(String runcondition,String srcType) {
		// The JSON is read as a FilterCondition, its metadata is prepared, and the filter is built
		// against the source entity type in that order. Empty input gives null.
		if (kd.bos.util.StringUtils.isNotEmpty(runcondition)) {
			// 如果param非空，根据param生成过滤条件
			FilterCondition condition = (FilterCondition) SerializationUtils.fromJsonString(runcondition,
					FilterCondition.class);
			condition.createMetaData();
			FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(srcType), condition);
			fb.buildFilter();
			return fb;
		}
		return null;
	}
	
	/**
	 * 根据变更方案id查询发布过滤条件
	 * @param changeModel 变更方案ID
	 * @param srcType 源单类型编码
	 * @return 变更方案ID->(变更方案过滤条件FilterBuilder,过滤条件)
	 */
	public static Map<Long, List<Object>> getAreaConditionArray(Long changeModel,String srcType){
		// Builds a one-key map from the model id to [FilterBuilder, range description in the
		// current language]. The value is null when no range condition is set, and the whole
		// result is null when the model is not found.
		DynamicObject changemodel = BusinessDataServiceHelper
				.loadSingleFromCache(changeModel, "plat_changemodel");
		String runcondition = "";
		String runconditionDesc = "";
		Map<Long, List<Object>> areaFilterMap = new HashMap<Long, List<Object>>();
		if (changemodel != null) {
			runcondition = changemodel.getString("areaconditionjson");
			runconditionDesc = (String) changemodel.getLocaleString("mul_areaconditiondesc")
					.getItem(Lang.get().toString());
			// 将范围条件串转换为过滤条件
			FilterBuilder fb = convertStringToQFilter(runcondition,srcType);
			List<Object> filterlist = new ArrayList<Object>(2);
			// 未配置范围条件时值为null
			if (fb != null) {
				filterlist.add(fb);
				filterlist.add(runconditionDesc);
				areaFilterMap.put(changeModel, filterlist);
			} else
				areaFilterMap.put(changeModel, null);
			return areaFilterMap;
		}
		return null;
	}
	
	/**
	 * 获取校验规则对象
	 * @param validconditionjson 校验规则json字符串
	 * @return 校验规则对象
	 */
	public static ConditionValidation convertStringToValidate(String validconditionjson){
		// The JSON is first read as a plain map and then bound to ConditionValidation. When the
		// serializer leaves Description or Message null but the map holds a non-blank plain
		// string, that string is wrapped as a LocaleString.
		if(kd.bos.util.StringUtils.isNotEmpty(validconditionjson)){
			@SuppressWarnings("rawtypes")
			List<IDataEntityType> dTypes = new ArrayList<IDataEntityType>();
			dTypes.add(DataEntityType.getDataEntityType(ConditionValidation.class));
			ListDcxmlBinder binder =  new ListDcxmlBinder(false,dTypes);
			Map<String, Object> parameter = (Map<String, Object>) SerializationUtils.fromJsonString(validconditionjson,Map.class);
			DcJsonSerializer ds = new DcJsonSerializer(binder);
			ds.setIsLocaleValueFull(true);
			ConditionValidation validation = (ConditionValidation)ds.deserializeFromMap(parameter, null);
			// 多语言字段未反序列化时单独处理
			if(validation.getDescription()==null  && StringUtils.isNotBlank(parameter.get("Description")) && parameter.get("Description") instanceof String ) {
				validation.setDescription(new LocaleString((String)parameter.get("Description")));
			}
			if(validation.getMessage() ==null  && StringUtils.isNotBlank(parameter.get("Message")) && parameter.get("Message") instanceof String) {
				validation.setMessage(new LocaleString((String)parameter.get("Message")));
			}
			return validation;
		}
		return null;
	}
	
	/**
	 * 获取相应单据的校验规则集合
	 * @param xBillEntiyId 业务单据实体标识
	 * @return 校验规则集合
	 */
	public static List<ConditionValidation> getValidConditionList(String xBillEntiyId){
		// Keeps only rules that parse and are enabled. The result is null when the business bill
		// has no model and an empty list when no rule qualifies.
		Object changmodel = getChangeModel4XBill(xBillEntiyId);
		if (changmodel != null) {
			DynamicObjectCollection validcol = ((DynamicObject)changmodel).getDynamicObjectCollection("validentity");
			List<ConditionValidation> vallist = new ArrayList<ConditionValidation>();
			for (DynamicObject valid : validcol) {
				ConditionValidation validation = convertStringToValidate(valid.getString("validconditionjson_tag"));
				if(validation!=null && validation.getEnabled())
					vallist.add(validation);
			}
			return vallist;
		}
		return null;
	}
	
	/**
	 * 获取相应单据的校验规则集合
	 * @param xBillEntiyId 业务单据实体标识
	 * @param  opkey 校验操作标识
	 * @return 校验规则集合
	 */
	public static List<ConditionValidation> getValidConditionList(String xBillEntiyId,String opkey){
		// The operation test is a plain substring check: validoptype "save,submit" matches opkey
		// "submit". A non-matching or empty validoptype gives null, like a missing model.
		Object changmodel = getChangeModel4XBill(xBillEntiyId);
		if (changmodel != null) {
			DynamicObject changemodelDO = (DynamicObject) changmodel;
			String validoptype = changemodelDO.getString("validoptype");
			if (StringUtils.isNotEmpty(validoptype) && validoptype.contains(opkey)) {
				DynamicObjectCollection validcol = changemodelDO.getDynamicObjectCollection("validentity");
				List<ConditionValidation> vallist = new ArrayList<ConditionValidation>();
				for (DynamicObject valid : validcol) {
					ConditionValidation validation = convertStringToValidate(valid.getString("validconditionjson_tag"));
					if(validation!=null && validation.getEnabled())
						vallist.add(validation);
				}
				return vallist;
			}
			return null;
		}
		return null;
	}

	/**
	 * Finds the model by the business entity's name, so only single-bill change models supply
	 * mapping rows here. A null type or missing model gives null.
	 */
	private  static DynamicObjectCollection getMappingColFromXBillDT(IDataEntityType xBillDt) {
		if(xBillDt == null) return null;
		DynamicObject changeModel = getChangeModel4XBill(xBillDt.getName());
		if (changeModel == null)
			return null;
		DynamicObjectCollection mappingEntitys = changeModel.getDynamicObjectCollection("mappingentity");
		return mappingEntitys;
	}

}
