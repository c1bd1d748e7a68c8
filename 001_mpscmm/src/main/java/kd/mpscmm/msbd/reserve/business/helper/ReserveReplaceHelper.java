/*
 * Turns release records into replacement reservations when reserved demand is released by
 * replacing its supply. reserveReplace loads the pending release records of the given bills and
 * their reserve records, and reads the replacement rows from each balance form's "_tp" table.
 * getReplaceBalModel resolves those rows to balance ids through their key column, and bulid clones
 * each old reserve onto the new supply, capped by the supply's unlocked quantity. bulid also
 * writes transfer records, saves the reduced release quantities and deletes releases that reach
 * zero. doNewTransAndReserveRecord does similar cloning for caller-supplied supply bills, taking
 * quantities from tranSupMap.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.MainEntityType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.reserve.business.ReserveContext;
import kd.mpscmm.msbd.reserve.business.ReserveRecordHandler;
import kd.mpscmm.msbd.reserve.business.datasource.ColsMap;
import kd.mpscmm.msbd.reserve.business.record.BalanceReplaceData;

/**
 * 释放路径为替换的时候，对预留记录进行处理
 */
public class ReserveReplaceHelper {

	/**
	 * Class name used as the prefix of the algorithm keys passed to DB.queryDataSet.
	 */
	private static String algo = ReserveReplaceHelper.class.getName();

	private static final Log logger = LogFactory.getLog(ReserveReplaceHelper.class);

	/**
	 * 释放路径为替换时，将预留记录修改为被替换源单
	 * 
	 * @param billName
	 * @param ids    更改数据的id
	 */
	public static void reserveReplace(String billName, List<Object> ids) {
		// Deduplicates the caller's bill ids, because the same set is both the query filter and
		// the SQL id list built below.
		Set<Object> idSet = new HashSet<>(ids.size());
		idSet.addAll(ids);

		initSelectInfo();

		// Only release records with a positive remaining base quantity still need replacing.
		QFilter idF = new QFilter("billid", "in", idSet);
		QFilter qtyF = new QFilter("base_qty", ">", BigDecimal.ZERO);

		// 查询待处理的释放记录
		DynamicObject[] realseRecords = BusinessDataServiceHelper.load("msmod_release_record",
				"billid,entryid,base_qty,qty,qty2nd,reserve_record", new QFilter[] { idF, qtyF });
		if (realseRecords.length == 0) {
			return;
		}

		// A set, because several release records may point at the same reserve record.
		Set<Long> reserveIds = new HashSet<>(realseRecords.length);
		for (DynamicObject realseRecord : realseRecords) {
			reserveIds.add(realseRecord.getLong("reserve_record"));
		}

		MainEntityType entityType = MetadataServiceHelper.getDataEntityType("msmod_reserve_record");

		DynamicObject[] oldReserves = BusinessDataServiceHelper.load(reserveIds.toArray(), entityType);
		Set<String> balFormIds = new HashSet<>(16);
		Map<Long, DynamicObject> oldReserveMap = new HashMap<>(oldReserves.length);
		for (DynamicObject oldReserve : oldReserves) {
			String billObj = oldReserve.getString("bill_obj.id");
			// Predicted and weak reserves are left out, as are reserves whose bill_obj equals
			// billName. Their release records find no entry in oldReserveMap, so bulid skips them
			// and they keep a positive quantity, which keeps them out of the final delete.
			if (!oldReserve.getBoolean("ispredict") && !oldReserve.getBoolean("isweak")) {
				// 不是本 运营层的 储备层的
				if (billName.equals(billObj)) {
					continue;
				}
				balFormIds.add(oldReserve.getString("bal_obj.id"));
				oldReserveMap.put((Long) oldReserve.getPkValue(), oldReserve);
			}
		}
		// Builds the literal "( id1 , id2 )" from each id's toString for the SQL IN clause. It is
		// never empty here, because loaded release records imply at least one bill id.
		StringBuilder sb = new StringBuilder(" ( ");
		int i = 0;
		for (Object id : idSet) {
			if (i > 0) {
				sb.append(" , ");
			}
			sb.append(id);
			i++;
		}
		sb.append(" ) ");

		String balTbCols = "fbillid,fentryid,fbaseqty_sp,fqty_sp,fqty2nd_sp,fkeycol";

		// Balance form id mapped to (entry id mapped to replacement data), filled once per
		// distinct balance form.
		Map<String, Map<Long, BalanceReplaceData>> transModelMap = new HashMap<>(16);
		// 按照储备层来分组查询
		for (String balFormId : balFormIds) {
			handleBalModel(sb, balTbCols, transModelMap, balFormId);
		}

		// bulid reduces the release quantities and saves them. The delete that follows then
		// removes only the release records it used up completely (base_qty <= 0), so partly
		// covered ones stay for a later run.
		bulid(realseRecords, oldReserveMap, transModelMap, billName);

		// 删除已处理的释放记录

		DeleteServiceHelper.delete("msmod_release_record",
				new QFilter[] { new QFilter("billid", "in", new HashSet<>(ids)), new QFilter("base_qty", "<=", BigDecimal.ZERO) });
	}

	/**
	 * Selects the replacement rows of the given bills from the form's "<alias>_tp" table, on the
	 * form's own DB route, keeping rows with fstatus 'A' and fupdatetype 1.
	 */
	private static void handleBalModel(StringBuilder sb, String balTbCols,Map<String, Map<Long, BalanceReplaceData>> transModelMap,  String balFormId) {
		MainEntityType balType = MetadataServiceHelper.getDataEntityType(balFormId);
		String routeKey = balType.getDBRouteKey();
		String alias = balType.getAlias();
		DBRoute route = new DBRoute(routeKey);
		StringBuilder selectSQL = new StringBuilder("SELECT ").append(balTbCols).append(" FROM ");
		selectSQL.append(alias).append("_tp").append(" WHERE ").append("fstatus").append("=").append(" '")
				.append("A").append("' and ").append("fupdatetype").append("=").append(1)
				.append(" and ").append("fbillid").append(" in ").append(sb);
		DataSet balData = DB.queryDataSet(algo + ":reserveReplace", route, selectSQL.toString());

		// The same route is passed on so the key-column lookup reads the same database.
		transModelMap.put(balFormId, getReplaceBalModel(alias, balData, route));
	}


	/**
	 * 根据补货单获取预留记录信息 以及生成对应的替换预留记录
	 *
	 * @param paramCol
	 * @return void
	 */
	public static void doNewTransAndReserveRecord(List<Map<String, Object>> paramCol,
												  Map<Object, Map<Object, Object>> tranSupMap,
												  Map<String, Set<Long>> supInfoMap, Map<Object, DynamicObject> recordDynaMap) {

		// Each paramCol entry carries a recordId and a supId. They give the list of reserve ids
		// and a reserve-to-supply lookup.
		List<Long> recordId = new ArrayList<>(paramCol.size());
		Map<Object, Object> recordToSupId = new HashMap<>(recordDynaMap.size());
		for (Map<String, Object> stringObjectMap : paramCol) {
			recordId.add((Long) stringObjectMap.get("recordId"));
			recordToSupId.put(stringObjectMap.get("recordId"), stringObjectMap.get("supId"));
		}
		// supId  --- 预留记录
		Map<Object, List<DynamicObject>> supIdToRecordDyMap = new HashMap<>(recordDynaMap.size());
		// Groups the reserve objects by supply id, because one supply can take over several
		// reserve records.
		for (Map.Entry<Object, DynamicObject> dynamicObjectEntry : recordDynaMap.entrySet()) {
			supIdToRecordDyMap.computeIfAbsent(recordToSupId.get(dynamicObjectEntry.getKey()), k -> new ArrayList<>(4)).add(dynamicObjectEntry.getValue());
		}

		// Here release records are found by reserve record rather than by bill. With none pending,
		// nothing is created.
		QFilter idF = new QFilter("reserve_record", "in", recordId);
		QFilter qtyF = new QFilter("base_qty", ">", BigDecimal.ZERO);

		// 查询待处理的释放记录
		DynamicObject[] realseRecords = BusinessDataServiceHelper.load("msmod_release_record",
				"billid,entryid,base_qty,qty,qty2nd,reserve_record", new QFilter[] { idF, qtyF });
		if (realseRecords.length == 0) {
			return;
		}
		// One new id is drawn for each loaded release record, and the counter i indexes both this
		// id block and the two output arrays.
		long[] ids = DB.genLongIds("msmod_reserve_record", realseRecords.length);

		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		int i = 0;
		// 保存收集的预留记录信息
		DynamicObject[] reserves = new DynamicObject[paramCol.size()];
		// 保存收集的补货记录信息
		DynamicObject[] reserveTransRecords = new DynamicObject[paramCol.size()];
		// One query per supply form. Each balance column is aliased to its key in the supply
		// column map, and id is added so rows can be matched to supply bills and reserves.
		List<DataSet> dataSets = new ArrayList<>(supInfoMap.size());
		for (Map.Entry<String, Set<Long>> entry : supInfoMap.entrySet()) {
			QFilter qFilter = new QFilter("id", "in", entry.getValue());
			Map<String, String> supColsMap = ColsMapHelper.findBillColMaps(entry.getKey(), "msmod_std_inv_field")
					.getBalColMap();

			StringBuilder cols = new StringBuilder();
			int y = 0;
			for (Map.Entry<String, String> supCols : supColsMap.entrySet()) {
				if (y++ > 0) {
					cols.append(',');
				}
				cols.append(supCols.getValue()).append("  as ").append(supCols.getKey());
			}
			cols.append(",id");
			dataSets.add(QueryServiceHelper.queryDataSet(ReserveReplaceHelper.class.getName(), entry.getKey(),
					cols.toString(), qFilter.toArray(), null));
		}

		// Full supply bills, keyed by id, are loaded from cache so setSupReserveRecordInfo can
		// copy their fields onto the new reserves.
		Map<Object, DynamicObject> supBillMap = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : supInfoMap.entrySet()) {
			Object supFormId = entry.getKey();
			Set<Long> billIds = entry.getValue();
			Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
					.loadFromCache(supFormId.toString(), new QFilter("id", "in", billIds).toArray());
			supBillMap.putAll(dynamicObjectMap);
		}
		if (!dataSets.isEmpty()) {
			for (DataSet dataSet : dataSets) {
			while (dataSet.hasNext()) {
				Row row = dataSet.next();
				DynamicObject supBill = supBillMap.get(row.get("id"));
				// 同一供应可承接多条预留记录
				for (DynamicObject record : supIdToRecordDyMap.get(row.get("id"))) {
				// tranSupMap, keyed by the old reserve's primary key, supplies the transfer bill,
				// ids, target supply and quantities for the new record.
				Map<Object, Object> map = tranSupMap.get(record.getPkValue());
				DynamicObject reserveTrans = BusinessDataServiceHelper.newDynamicObject("msmod_reservetrans");
				reserveTrans.set("transbill", map.get("transBill"));
				reserveTrans.set("bfrecordid", map.get("recordId"));
				reserveTrans.set("afrecordid", ids[i]);
				reserveTrans.set("billid", map.get("transBillId"));
				reserveTrans.set("billentryid", map.get("transBillEntryId"));
				reserveTrans.set("creater", userId);
				reserveTrans.set("createdate", date);
				reserveTrans.set("transtype", "replace");
				reserveTransRecords[i] = reserveTrans;
				// The new reserve starts as a clone of the old one. Identity, supply link and
				// quantities are then overwritten from the map, and create_date is set to server
				// time.
				reserves[i] = (DynamicObject) OrmUtils.clone(record, true, true);
				Date now = TimeServiceHelper.now();
				reserves[i].set("bal_obj", map.get("supObj"));
				reserves[i].set("id", ids[i]);
				reserves[i].set("reserve_scheme", reserves[i].get("reserve_scheme.id"));
				reserves[i].set("base_qty", map.get("base_qty"));
				reserves[i].set("qty", map.get("qty"));
				reserves[i].set("qty2nd", map.get("qty2nd"));
				reserves[i].set("bal_id", map.get("supId"));
				reserves[i].set("reserveprctype", "3");
				reserves[i].set("bal_entryid", map.get("supEntryId"));
				reserves[i].set("create_date", now);
				setSupReserveRecordInfo(reserves[i], supBill, (String) map.get("supObj"));
				// i counts the filled slots, so Arrays.copyOf below passes only created records to
				// createReserveRecordNew and to the save of transfer records.
				i++;
				}
			}
			}
			// 生成预留记录
			ReserveRecordHandler.createReserveRecordNew(Arrays.asList(Arrays.copyOf(reserves, i)));
			SaveServiceHelper.save(Arrays.copyOf(reserveTransRecords, i));
		}
	}

	/**
	 * Creates at most one new reserve per release record, so the id block sized to
	 * realseRecords.length is enough. formId is stored as transbill on each transfer record.
	 */
	private static void bulid(DynamicObject[] realseRecords, Map<Long, DynamicObject> oldReserveMap,
			Map<String, Map<Long, BalanceReplaceData>> transModelMap, String formId) {
		long[] ids = DB.genLongIds("msmod_reserve_record", realseRecords.length);

		long userId = RequestContext.get().getCurrUserId();
		Date date = new Date();
		int i = 0;
		// 保存收集的预留记录信息
		DynamicObject[] reserves = new DynamicObject[realseRecords.length];
		// 保存收集的补货记录信息
		DynamicObject[] reserveTransRecords = new DynamicObject[realseRecords.length];
		// First pass: collects, per supply form, the balance ids matched by any release record's
		// entry id, so each form's bills load in a single cache call.
		Map<String, Set<Long>> formIdToIdsMapping = new HashMap<>(transModelMap.size());
		for (Map.Entry<String, Map<Long, BalanceReplaceData>> stringMapEntry : transModelMap.entrySet()) {
			String supFormId = stringMapEntry.getKey();
			Map<Long, BalanceReplaceData> value = stringMapEntry.getValue();
			for (DynamicObject realseRecord : realseRecords) {
				long entryId = realseRecord.getLong("entryid");
				BalanceReplaceData balanceReplaceData = value.get(entryId);
				if (balanceReplaceData == null) {
					continue;
				}
				long balanceRepId = balanceReplaceData.getId();
				Set<Long> billIds = formIdToIdsMapping.computeIfAbsent(supFormId, k -> new HashSet<>(16));
				billIds.add(balanceRepId);
			}

		}
		Map<Object, DynamicObject> supBillMap = new HashMap<>(16);
		for (Map.Entry<String, Set<Long>> entry : formIdToIdsMapping.entrySet()) {
			Object supFormId = entry.getKey();
			Set<Long> billIds = entry.getValue();
			Map<Object, DynamicObject> dynamicObjectMap = BusinessDataServiceHelper
					.loadFromCache(supFormId.toString(), new QFilter("id", "in", billIds).toArray());
			supBillMap.putAll(dynamicObjectMap);
		}
		// Second pass: a release record is processed only if its reserve survived the filter and
		// its entry id has replacement data under the reserve's balance form.
		for (DynamicObject realseRecord : realseRecords) {
			long reserveId = realseRecord.getLong("reserve_record");
			BigDecimal reBaseQty = realseRecord.getBigDecimal("base_qty");
			BigDecimal reQty = realseRecord.getBigDecimal("qty");
			BigDecimal reQty2nd = realseRecord.getBigDecimal("qty2nd");
			DynamicObject oldReserve = oldReserveMap.get(reserveId);
			// 老的储备的数量
			if (oldReserve != null) {
				String balFormId = oldReserve.getString("bal_obj_id");
				long entryId = realseRecord.getLong("entryid");
				Map<Long, BalanceReplaceData> reserveTransMap = transModelMap.get(balFormId);
				if (reserveTransMap != null) {
					// 新储备的数量
					BalanceReplaceData transBalModel = reserveTransMap.get(entryId);
					if (transBalModel != null) {
						DynamicObject supBill = supBillMap.get(transBalModel.getId());
						DynamicObject reserveTrans = BusinessDataServiceHelper.newDynamicObject("msmod_reservetrans");
						reserveTrans.set("transbill", formId);
						reserveTrans.set("bfrecordid", oldReserve.getPkValue());
						reserveTrans.set("afrecordid", ids[i]);
						reserveTrans.set("billid", transBalModel.getBillId());
						reserveTrans.set("billentryid", transBalModel.getEntryId());
						reserveTrans.set("creater", userId);
						reserveTrans.set("createdate", date);
						reserveTrans.set("transtype", "replace");
						reserveTransRecords[i] = reserveTrans;
						reserves[i] = (DynamicObject) OrmUtils.clone(oldReserve, true, true);
						// Available quantity is the supply quantity minus what is already locked.
						// Example: fbaseqty_sp 10, locked 4, release base_qty 8 gives available 6,
						// a new reserve of 6, and 2 left on the release record.
						BigDecimal baseQty = transBalModel.getBaseQty().subtract(transBalModel.getLockBaseQty());
						BigDecimal qty = transBalModel.getQty().subtract(transBalModel.getLockQty());
						BigDecimal qty2nd = transBalModel.getQty2nd().subtract(transBalModel.getLockQty2nd());
						BigDecimal minBaseQty = baseQty.min(reBaseQty);
						BigDecimal minQty = qty.min(reQty);
						BigDecimal minQty2nd = qty2nd.min(reQty2nd);
						Date now = TimeServiceHelper.now();
						reserves[i].set("bal_obj", oldReserve.get("bal_obj.id"));
						reserves[i].set("id", ids[i]);
						reserves[i].set("reserve_scheme", oldReserve.get("reserve_scheme.id"));
						// Each of the three quantities takes its own minimum, so they are capped
						// independently.
						reserves[i].set("base_qty", minBaseQty);
						reserves[i].set("qty", minQty);
						reserves[i].set("qty2nd", minQty2nd);
						reserves[i].set("bal_id", transBalModel.getId());
						reserves[i].set("reserveprctype", "3");
						reserves[i].set("bal_entryid", transBalModel.getId());
						reserves[i].set("create_date", now);
						// 通过对应单据获取预留记录的 收集信息
						setSupReserveRecordInfo(reserves[i], supBill, balFormId);
						// Release quantities drop by the amount just reserved. A result of zero
						// lets reserveReplace delete the record afterwards.
						realseRecord.set("base_qty", reBaseQty.subtract(minBaseQty));
						realseRecord.set("qty", reQty.subtract(minQty));
						realseRecord.set("qty2nd", reQty2nd.subtract(minQty2nd));
						// 对新的供应进行锁定
						transBalModel.addLockBaseQty(minBaseQty);
						transBalModel.addLockQty(minQty);
						transBalModel.addLockQty2nd(minQty2nd);
						i++;
					}

				}
			}
		}
		// 生成预留记录
		ReserveRecordHandler.createReserveRecord(Arrays.asList(Arrays.copyOf(reserves, i)));
		// Transfer records are saved after the reserves are created, followed by the changed
		// release records.
		SaveServiceHelper.save(Arrays.copyOf(reserveTransRecords, i));
		// 保存释放记录的剩余数量
		SaveServiceHelper.save(realseRecords);
	}

	/**
	 * Copies supply values from a query Row. The row is read by the reserve field name with its
	 * two-letter prefix removed, matching the aliases built in doNewTransAndReserveRecord.
	 */
	private static void setSupReserveRecordInfo(DynamicObject reserve, Row row, String supObj) {
		Set<String> balModelFieldSet = initSelectInfo();
		Map<String, String> balColMap = ColsMapHelper.findBillColMaps(supObj, "msmod_std_inv_field").getBalColMap();
		for (String resModleInfo : balModelFieldSet) {
			String field = resModleInfo;
			// Fields from initSelectInfo carry the "s_" prefix. Example: "s_material" is looked up
			// as "material" but written back as "s_material".
			if (resModleInfo.startsWith("r_") || resModleInfo.startsWith("s_")) {
				field = resModleInfo.substring(2);
			}
			// bill_entry is never copied, and fields with no balance column mapping for this
			// supply form are skipped.
			if ("bill_entry".equals(field) || balColMap.get(field) == null) {
				continue;
			}
			if (field == null) {
				continue;
			}
			Object value = row.get(field);
			reserve.set(resModleInfo, value);
		}

	}

	/**
	 * Same copy as above, but the supply column map comes from ReserveContext and each value is
	 * read from the loaded supply bill by the mapped bill key.
	 */
	private static void setSupReserveRecordInfo(DynamicObject reserve, DynamicObject supBill, String balFormId) {
		ReserveContext reserveContext = new ReserveContext();
		ColsMap supColsMap = reserveContext.getSupColsMap(balFormId);
		Set<String> balModelFieldSet = initSelectInfo();
		Map<String, String> balColMap = supColsMap.getBalColMap();
		for (String resModleInfo : balModelFieldSet) {
			String fild = resModleInfo;
			if (resModleInfo.startsWith("r_") || resModleInfo.startsWith("s_")) {
				fild = resModleInfo.substring(2);
			}
			String billkey = balColMap.get(fild);
			if ("bill_entry".equals(fild) || billkey == null) {
				continue;
			}
			// supBill comes from a map lookup in both callers, and it is dereferenced without a
			// null check.
			Object value = supBill.get(billkey);
			reserve.set(resModleInfo, value);
		}

	}

	/**
	 * First arg is the table alias used in SQL. Rows are keyed by fentryid, so a later row with
	 * the same entry id replaces the earlier one in the result, while both stay in the key-column
	 * groups.
	 */
	private static Map<Long, BalanceReplaceData> getReplaceBalModel(String balFormId, DataSet balData, DBRoute route) {
		Map<Long, BalanceReplaceData> transModelMap = new HashMap<>(16);

		Set<String> keyColsSet = new HashSet<>(16);
		Map<String, List<BalanceReplaceData>> keyColDataMap = new HashMap<>(16);
		while (balData.hasNext()) {
			Row row = balData.next();

			Long entryId = row.getLong("fentryid");
			String keyCol = row.getString("fkeycol");

			BalanceReplaceData model = new BalanceReplaceData();

			model.setBillId(row.getLong("fbillid"));
			model.setBaseQty(row.getBigDecimal("fbaseqty_sp"));
			model.setEntryId(entryId);
			model.setQty(row.getBigDecimal("fqty_sp"));
			model.setQty2nd(row.getBigDecimal("fqty2nd_sp"));
			model.setKeycol(keyCol);
			keyColsSet.add(keyCol);
			transModelMap.put(entryId, model);
			List<BalanceReplaceData> models = keyColDataMap.get(keyCol);
			if (models == null) {
				models = new ArrayList<>(16);
				keyColDataMap.put(keyCol, models);
			}
			models.add(model);
		}

		// With no replacement rows there is nothing to resolve, and an empty map is returned.
		if (keyColsSet.isEmpty()) {
			return transModelMap;
		}
		// Looks up the balance table itself (no "_tp" suffix) by key column to find the balance id
		// behind each replacement row.
		StringBuilder sbSql = new StringBuilder();
		sbSql.append("SELECT ").append("fid").append(',').append("fkeycol").append(" FROM ")
				.append(balFormId).append(" WHERE ").append("fkeycol").append(" in ").append('(');

		int i = 0;
		for (String key : keyColsSet) {
			if (i > 0) {
				sbSql.append(',');
			}
			// Key values are wrapped in quotes because fkeycol is a string column.
			sbSql.append(" '").append(key).append("' ");
			i++;
		}

		sbSql.append(')');

		DataSet bal = DB.queryDataSet(algo + ":getReplaceBalModel", route, sbSql.toString());
		while (bal.hasNext()) {
			Row next = bal.next();
			String keyCol = next.getString("fkeycol");
			List<BalanceReplaceData> replaceDatas = keyColDataMap.get(keyCol);
			if (replaceDatas != null) {
				Long balId = next.getLong("fid");
				// Every replacement row sharing the key column gets the same balance id. Rows
				// whose key has no match keep whatever id they had.
				replaceDatas.forEach(v -> v.setId(balId));
			}
		}

		return transModelMap;

	}

	/**
	 * Returns the reserve record's field keys starting with "s_". These are the supply fields the
	 * two setSupReserveRecordInfo methods fill, and the metadata is read afresh on every call.
	 */
	private static Set<String> initSelectInfo() {
		Map<String, IDataEntityProperty> allFieldMap = MetadataServiceHelper.getDataEntityType("msmod_reserve_record")
				.getAllFields();
		Set<String> balModelFieldSet = new HashSet<>(16);
		for (String key : allFieldMap.keySet()) {
			if (key.startsWith("s_")) {
				balModelFieldSet.add(key);
			}
		}
		return balModelFieldSet;
	}
}
