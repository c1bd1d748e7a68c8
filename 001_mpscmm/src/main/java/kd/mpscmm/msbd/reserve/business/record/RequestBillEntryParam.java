/*
 * Wraps one bill entry during a reserve request. It holds the match conditions that decide which
 * rows the entry may take, the entry's reserve result, and quantity stores used to retry and keep
 * the better outcome. Call initQtyStore before clearResult or clearNotEnoughResult. calQtyStore
 * keeps whichever of the current and previous stores locked more base quantity, restoring the
 * previous result when the new try is not better.
 */
package kd.mpscmm.msbd.reserve.business.record;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntryType;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.mpscmm.msbd.reserve.business.strategy.QtyStore;
import kd.mpscmm.msbd.reserve.business.strategy.result.EntryReserveResult;
import kd.mpscmm.msbd.reserve.business.strategy.result.ReserveResultType;

/**
 * 执行预留请求下的分录类
 */
public class RequestBillEntryParam {
	private static final Log logger = LogFactory.getLog(RequestBillEntryParam.class);
	/**
	 * 预留结果
	 */
	private EntryReserveResult result = null;
	
	//补偿机制
	private EntryReserveResult oldResult = null;

	private DynamicObject entry = null;

	/**
	 * 分录与父级匹配
	 */
	public List<RequestEntryMatch> entryMatchs;

	private QtyStore oldQtyStore;

	private QtyStore qtyStore;

	/**
	 * Baseline store set by initQtyStore and copied by each clear method; null until then.
	 */
	private QtyStore defaultQtyStore;


	public List<RequestEntryMatch> getEntryMatchs() { return entryMatchs; }

	private RequestBillEntryParam(DynamicObject entry) {
		this.entry = entry;
	}

	public static RequestBillEntryParam getInstance(DynamicObject entry) {
		return new RequestBillEntryParam(entry);
	}

	public DynamicObject getBillEntry() { return entry; }
	
	/**
	 * Builds the result on first call from the entry's primary key. For entry rows it also sets
	 * the sequence number. It sets the reserve object type and object only when the parent bill is
	 * msmod_reservebill.
	 */
	public EntryReserveResult getResult() {
		if(result == null) {
			result = new EntryReserveResult();
			result.setEntryId(entry.getPkValue());
			if(entry.getDataEntityType() instanceof EntryType) {
				result.setSeq(entry.getInt("seq"));
				//目前只有申请单是分录，SeekBilldata不是，所以将释放对象处理放在这里
				String billName = ((DynamicObject) entry.getParent()).getDataEntityType().getName();
				if("msmod_reservebill".equals(billName)) {
					result.setReserveObjTypeId(entry.get("reserveobjtype"));
					result.setReserveObj(entry.get("reserveobj"));
				}
			}
		}
		return result;
	}
	
	/**
	 * 设置预留结果
	 */
	public void setResult(EntryReserveResult result) {
		this.result = result;
	}
	
	public Long getPkvalue() {
		return (Long)entry.getPkValue();
	}
	
	/**
	 * 预留结果是否成功
	 */
	public boolean isSuccess() {
		// Only FullSuccess counts; any other result type, or no result yet, returns false.
		if(result == null) {
			return false;
		}
		ReserveResultType resultType = result.getReserveResultType();
		return ReserveResultType.FullSuccess == resultType ;
	}

	public void addMatch(String compareType, Object srcVal, String tarKey) {
		if (entryMatchs == null) {
			entryMatchs = new ArrayList<>(16);
		}
		entryMatchs.add(RequestEntryMatch.getInstance(compareType, srcVal, tarKey));
	}

	/**
	 * Every condition is checked against the row field named by its tarKey, with no early exit. A
	 * null or empty condition list matches any row.
	 */
	public boolean match(Row row) {
		boolean isMatch = true;
		if (entryMatchs == null || entryMatchs.isEmpty()) {
			return isMatch;
		}
		for (RequestEntryMatch entryMatch : entryMatchs) {
			if (!entryMatch.match(row.get(entryMatch.getTarKey())))
				isMatch = false;
		}
		return isMatch;
	}

	/**
	 * Reads fields by position: rowKeyIndexArray[i] must hold the row index for the i-th
	 * condition, and entryMatchs must not be null here.
	 */
	public boolean match(Row row,Integer[] rowKeyIndexArray) {
		boolean isMatch = true;
		for (int i = 0; i < entryMatchs.size();i++){
			if (!entryMatchs.get(i).match(row.get(rowKeyIndexArray[i])))
				isMatch = false;
		}
		return isMatch;
	}

	public QtyStore getQtyStore() {
		if (qtyStore == null) {
			qtyStore = new QtyStore();
		}
		return qtyStore;
	}

	public void setQtyStore(QtyStore qtyStore) {
		this.qtyStore = qtyStore;
	}

	public void setOldQtyStore(QtyStore oldQtyStore) {
		this.oldQtyStore = oldQtyStore;
	}

	/**
	 * 补偿的计算
	 */
	public void calQtyStore() {
		if (qtyStore == null) {
			return;
		}
		if (oldQtyStore == null) {
			oldQtyStore = qtyStore;
			return;
		}

		if (qtyStore.getLockBaseQty().compareTo(oldQtyStore.getLockBaseQty()) > 0) {
			oldQtyStore = qtyStore;
		} else {
			qtyStore = oldQtyStore;
			result = oldResult;
		}
	}

	//令所有数量为默认值
	public void clearResult(){
		//此处清空qtyStore，必须要用new，否则会影响calQtyStore
		qtyStore = new QtyStore(defaultQtyStore);
		qtyStore.addLockBaseQty(defaultQtyStore.getLockBaseQty());
		qtyStore.addLockQty(defaultQtyStore.getLockQty());
		qtyStore.addLockQty2end(defaultQtyStore.getLockQty2end());
		oldResult = result;
		result = null;
	}

	//按部分预留的规则过滤预留记录，令所有数量为当前上锁数量
	public void clearNotEnoughResult(EntryReserveResult oldEntryResult){
		// Sets the lock quantities to the reserved amounts of the given result, and makes that
		// result both the current and the saved one.
		qtyStore = new QtyStore(defaultQtyStore);
		qtyStore.addLockBaseQty(oldEntryResult.getReservedBaseQty());
		qtyStore.addLockQty(oldEntryResult.getReservedQty());
		qtyStore.addLockQty2end(oldEntryResult.getReservedQty2nd());
		oldResult = oldEntryResult;
		result = oldEntryResult;
	}

	public void initQtyStore(QtyStore defaultQtyStore) {
		this.defaultQtyStore = defaultQtyStore;

	}

	/**
	 * An empty list makes match(Row) accept every row and makes match(Row, Integer[]) loop zero
	 * times.
	 */
	public void clearEntryMatchs() {
		entryMatchs = new ArrayList<>();
	}

	public QtyStore getDefaultQtyStore() {
		return defaultQtyStore;
	}
}
