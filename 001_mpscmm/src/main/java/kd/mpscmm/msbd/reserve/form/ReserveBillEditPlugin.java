/*
 * Edit-form plug-in for a reserve bill whose "billentry" rows carry a material, units, quantities,
 * lot, shelf-life dates, warehouse and location. It narrows F7 lookups using the row's material,
 * reserve-object type or warehouse, and it reacts to field changes by recomputing the dependent
 * row fields: base quantity, second-unit quantity, and produce or expiry date. A button opens a
 * modal lot picker, and the close callback writes the chosen lot back into the current row.
 * Derived values are written through setValue, which sets the shared ThreadLocal flag so that
 * propertyChanged skips the change it causes, or inside a beginInit/endInit pair.
 */
package kd.mpscmm.msbd.reserve.form;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.reserve.business.UnitHelper;
import kd.mpscmm.msbd.reserve.business.helper.MaterialHelper;
import kd.mpscmm.msbd.reserve.business.helper.PrecisionAccountEnum;
import kd.mpscmm.msbd.reserve.business.helper.UnitConverDirEnum;
import kd.mpscmm.msbd.reserve.common.util.BigDecimalUtils;
import kd.mpscmm.msbd.reserve.common.util.DateUtils;
import kd.mpscmm.msbd.reserve.common.util.FormUtil;

/**
 * 物料预占单单据-单据插件
 */
public class ReserveBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener,EntryGridBindDataListener {

	/**
	 * Used only by getUnitRateConv, to record a failed unit-conversion lookup before falling back
	 * to zero.
	 */
	private static final Log log = LogFactory.getLog(ReserveBillEditPlugin.class);

	/**
	 * 设置值时，标记是否触发值改变事件
	 */
	public static final ThreadLocal<Boolean> triggerChangeEventLocal = new ThreadLocal<>();
	AbstractFormPlugin plugin;
	@Override
	public void registerListener(EventObject e) {
		// After the base registration, the five F7 fields and the lotnumber control below are
		// wired to this plug-in, so beforeF7Select and click receive their events.
		super.registerListener(e);
		//注册需要监听f7字段的事件
		FormUtil.addF7Listener(this, "material", "location", "configuredcode", "reserveobj", "unit");
		//注册按钮事件
		this.addClickListeners(new String[] { "lotnumber" });
	}

	/**
	 * Dispatches on the property name and adds a list filter for four of the registered fields.
	 * "material" is registered but falls to the default branch, so its lookup gets no extra filter
	 * here. The row comes from the entry's current row index, while the location handler takes it
	 * from the event; the cast assumes every registered F7 opens a list.
	 */
	public void beforeF7Select(BeforeF7SelectEvent e) {

		String key = e.getProperty().getName();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		int rowIndex =  getModel().getEntryCurrentRowIndex("billentry");
		switch (key) {
			case "location":
				beforeLocation(e);
				break;
			case "configuredcode":
				beforeTrackNumOrConfigCode(showParameter,rowIndex,key);
				break;
			case "reserveobj":
				beforeReseveobj(showParameter,rowIndex,key);
				break;
			case "unit":
				beforeUnit(showParameter,rowIndex,key);
				break;
			default:
				break;
		}
	}

	/** 单位选择前过滤（只能选择物料的辅助计量单位）
	 * @param showParameter
	 * @param rowIndex
	 * @param key
	 */
	private void beforeUnit(ListShowParameter showParameter,int rowIndex,String key) {
		// A row without a material cannot offer assist units, so the lookup is stopped with a
		// business error instead of opening unfiltered.
		Object value = getModel().getValue("material",rowIndex);
		if(value == null){
			throw new KDBizException(ResManager.loadKDString("请先选择物料信息。","ReserveBillEditPlugin_2", "mpscmm-mscommon-reserve", new Object[0]));
		}
		IDataModel bill = (IDataModel) getModel();

		// The row material may be a DynamicObject whose masterid is itself an object or a raw id,
		// or the value may already be an id. Each form is reduced to a Long master id.
		Long masterMaterialId = 0L;
		Object material = bill.getValue("material", rowIndex);
		Object masterMaterial = (material instanceof DynamicObject) ? ((DynamicObject) material).get("masterid") : material;
		if (masterMaterial instanceof DynamicObject) {
			masterMaterialId = (Long) ((DynamicObject) masterMaterial).getPkValue();
		} else {
			masterMaterialId = (Long) masterMaterial;
		}

		DynamicObject baseUnit = (DynamicObject)bill.getValue("baseunit", rowIndex);
	    // A missing base unit is passed as id 0 rather than null.
	    Long srcmuId = (baseUnit == null) ? Long.valueOf(0) :Long.valueOf(baseUnit.getPkValue().toString());

	    // Only the unit ids returned for this master material and base unit are offered, through
	    // an "id in" filter on the unit list.
	    List<Long> unitIds = BaseDataServiceHelper.getAssistMUListResult(masterMaterialId, srcmuId, "1", Boolean.valueOf(true));
	    QFilter qFilter = new QFilter("id", "in", unitIds);
	    showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/** 预占对象选择事件(只能选择有效的操作员)
	 * @param showParameter
	 * @param rowIndex
	 * @param key
	 */
	private void beforeReseveobj(ListShowParameter showParameter,int rowIndex,String key) {
		// Only the operator reserve-object type is narrowed, to rows with invalid = false. Any
		// other type opens its list with no filter added here.
		String value =(String) getModel().getValue("reserveobjtype",rowIndex);
		if("bd_operator".equals(value)){
			QFilter qFilter = new QFilter("invalid", "=", false);
			showParameter.getListFilterParameter().setFilter(qFilter);
		}
	}


	/** 配置号或跟踪号选择前过滤
	 * @param showParameter
	 * @param rowIndex
	 * @param field
	 */
	private void beforeTrackNumOrConfigCode(ListShowParameter showParameter,int rowIndex,String field) {
		// Stays null when the row has no material, and that null is then passed to setFilter
		// unchanged.
		QFilter qFilter = null;
		if(field.equalsIgnoreCase("configuredcode")){
			Object value = getModel().getValue("material",rowIndex);
			if(value != null){
				    DynamicObject  material =  (DynamicObject) value;
					// The filter is keyed on the master material id, so configured codes are
					// matched against the master record and not the row's material object.
					qFilter = getConfigureCodeFilter(material.get("masterid.id"));
			}
		}else{
			qFilter = getTrackNumberFilter();
		}
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * 必须是已审核、可用且属于指定物料（物料已审核、可用）的配置号
	 * @param masterId
	 * @return
	 */
	public static QFilter getConfigureCodeFilter(Object masterId) {
		// Every condition is joined with AND: the code itself must be audited ("C") and enabled,
		// and so must its material, which must also equal masterId.
		QFilter qFilter = new QFilter("status", "=", "C");
		qFilter.and("enable", "=", "1");
		qFilter.and("material.status", "=", "C");
		qFilter.and("material.enable", "=", "1");
		qFilter.and("material.id", "=", masterId);
		return qFilter;
	}

	/**
	 * 必须是已审核、可用的跟踪号
	 * @return
	 */
	public static QFilter getTrackNumberFilter() {
		QFilter qFilter = new  QFilter("status", "=", "C");
		qFilter.and("enable","=","1");
		//跟踪状态为0的才能用于物料预占管理
		qFilter.and("trackstatus", "=", "0");
		return qFilter;
	}

	/**
	 * 属性变化监听
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// setValue stores FALSE while it writes a derived value. Any propertyChanged that runs on
		// this thread during that write returns at once, which stops derived writes from
		// cascading. A null flag, the state after remove(), lets events through.
		if (Boolean.FALSE.equals(triggerChangeEventLocal.get())) {
			return;
		}
		String propName = e.getProperty().getName();
		ChangeData[] valueSet = e.getChangeSet();
		// Only the first change entry is read here. The warehouse branch is the one that walks the
		// whole change set.
		Object newValue = valueSet[0].getNewValue();
		Object oldValue = valueSet[0].getOldValue();
		int rowIndex = valueSet[0].getRowIndex();
		// Numeric changes that keep the same value are ignored. For example, 5.0 to 5.00 compares
		// as 0, so no quantity is recomputed.
		if (newValue instanceof BigDecimal && oldValue instanceof BigDecimal) {
			if (newValue != null && oldValue != null && ((BigDecimal) newValue).compareTo((BigDecimal) oldValue) == 0) {
				return;
			}
		}

		switch (propName) {
		case "material":
			// Order matters: resetMaterial first clears the row's unit, quantity, date and lot
			// fields and refills units. The auxiliary-property and lot-enable handlers then run
			// against the new material.
			resetMaterial((DynamicObject)newValue, rowIndex);
			changeMaterialByBillAuxpty((DynamicObject)newValue, rowIndex);
			changeMaterialByBillLot((DynamicObject)newValue, rowIndex);
			break;
		case "qty":
			changeAuditQty(oldValue, newValue, rowIndex);
			break;
		case "qtyunit2nd":
			changeQtyOrUnitByBillBizQty(propName, newValue, rowIndex);
			break;
		case "unit":
			changeQtyOrUnitByBillBizQty(propName, newValue, rowIndex);
			break;
		case "producedate":
			changeProduceDate((Date) newValue, rowIndex);
			break;
		case "expirydate":
			changeExpirydate((Date) oldValue, (Date) newValue, rowIndex);
			break;
		case "warehouse":
			changeWarehouse(valueSet);
			break;
		case "invorg":
			// A new inventory org invalidates the row's material. The material is cleared only if
			// billentry has that field, and the row cells are then refreshed.
			clearEntryField("material", rowIndex);
			updateViewRow(getView(), rowIndex, "billentry");
			break;
		default: break;
		}
	}


	/**
	 * 点击事件监听
	 */
	@Override
	public void click(EventObject evt) {
		// Only the lotnumber button is handled. It opens the lot picker for the current row.
		String key = ((Control) evt.getSource()).getKey();
	    switch (key) {
		   case "lotnumber":
			   openPageSelectLotMainfile(key);
			   break;
		   default :
			   break;
	    }

	}

	private void beforeLocation(BeforeF7SelectEvent e) {
		IDataModel bill = (IDataModel) getModel();
		// The row is taken from the F7 event, not from the entry's current row. This ties the
		// filter to the cell whose lookup opened.
		int rowIndex = e.getRow();
		ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
		DynamicObject warehouse = (DynamicObject)bill.getValue("warehouse", rowIndex);
		// Without a warehouse there is no location list to filter by, so the lookup is stopped
		// with an error.
		if(isNull(warehouse)){
			throw new KDBizException(ResManager.loadKDString("请先选择当前行的仓库信息。","ReserveBillEditPlugin_6", "mpscmm-mscommon-reserve", new Object[0]));
		}
		// Locations come from the warehouse's own "entryentity" rows. The lookup is limited to
		// those ids.
		DynamicObjectCollection locationCol = warehouse.getDynamicObjectCollection("entryentity");
		List<Long> ids = getLoactionIds(locationCol);
		QFilter qFilter = new QFilter("id", "in", ids);
		showParameter.getListFilterParameter().setFilter(qFilter);
	}

	/**
	 * Collects the primary key of each row's "location" as a Long. A null or empty collection
	 * yields an empty list.
	 */
	private List<Long> getLoactionIds(DynamicObjectCollection locationCol) {
		List<Long> ids = new ArrayList<>();
		if(!isNull(locationCol) && locationCol.size() !=0 ){
			for(DynamicObject locDym : locationCol){
				DynamicObject location = (DynamicObject)locDym.getDynamicObject("location");
				ids.add(Long.valueOf(location.getPkValue().toString()));
			}
		}else{
			return ids;
		}
		return ids;
	}

	/**
	 * Handles each changed row, not just the first. Identical references are skipped; note that ==
	 * compares identity, so an equal but distinct object still resets the row.
	 */
	private void changeWarehouse(ChangeData[] valueSet) {
		for(int i = 0 ; i < valueSet.length; i++ ){
			Object newValue = valueSet[i].getNewValue();
			Object oldValue = valueSet[i].getOldValue();
			if(newValue == oldValue){
				continue;
			}
			int rowindex = valueSet[i].getRowIndex();
			// The old location belongs to the old warehouse, so it is cleared with events
			// suppressed to avoid re-entering propertyChanged.
			this.setValue(this.getModel(),"location",null,rowindex,false);
			if(!isNull(newValue)){
				// Location is editable only when the new warehouse has isopenlocation set. A
				// cleared warehouse disables it.
				boolean isopenlocation = ((DynamicObject)newValue).getBoolean("isopenlocation");
				if(isopenlocation){
					getView().setEnable(Boolean.TRUE,rowindex,new String[] {"location"});
				}else{
					getView().setEnable(Boolean.FALSE,rowindex,new String[] {"location"});
				}
			}else{
				getView().setEnable(Boolean.FALSE,rowindex,new String[] {"location"});
			}

		}

	}

	/**
	 * Runs only for shelf-life-managed materials and a non-null new expiry. If the material is not
	 * set up for calculation, the code only checks that expiry is not before produce date.
	 * Otherwise it back-computes the produce date from the expiry, except under end-date mode "2",
	 * where the existing produce date is kept and validated instead.
	 */
	private void changeExpirydate(Date oldExpirydate,Date date, int rowIndex) {
		if (date == null) {
			return;
		}
		IDataModel model = this.getModel();
		DynamicObject materialInvInfo = (DynamicObject)model.getValue("material", rowIndex);
		if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
			if(!MaterialHelper.isCalShelflife(materialInvInfo, false)) {
				Date oldProducedate = (Date)model.getValue("producedate", rowIndex);
				checkShelflifeDate(oldProducedate,date,rowIndex,"expirydate",materialInvInfo);
				return;
			}

			String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
			int shelflife = materialInvInfo.getInt("shelflife");
			String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
			Date oldProducedate = (Date)model.getValue("producedate", rowIndex);
			Date producedate = oldProducedate;
			// For modes other than "2", the produce date is derived by running the forward formula
			// with a negated shelf life. For example, day unit, mode "0", shelf life 30 and expiry
			// day D give D minus 30 days.
			if(!"2".equals(calculationForEndDate)){
				producedate = shelflifeDateCal(shelflifeUnit,shelflife*-1,date,calculationForEndDate);
			}else{
				// Under mode "2", an expiry earlier than the stored produce date is rejected. The
				// previous expiry is restored, but it becomes null if that old expiry was also
				// before the produce date, so an invalid pair is never put back.
				if(producedate != null && date.before(producedate)) {
					if(oldExpirydate != null &&  oldExpirydate.before(producedate)) {
						oldExpirydate = null;
					}
					String newExpirydateStr = this.getDateStr(date);
					String newProduceDateStr = this.getDateStr(producedate);
					String msg = String.format(ResManager.loadKDString("第%1$s行的物料“%2$s”到期日期“%3$s”小于生产日期“%4$s”，不允许录入,请确认物料库存信息保质期到期日计算方式和保质期设置。", "ReserveBillEditPlugin_5", "mpscmm-mscommon-reserve", new Object[0])
							,rowIndex + 1,materialInvInfo.get("masterid.name"),newExpirydateStr,newProduceDateStr);
					this.getView().showErrorNotification(msg);
					//恢复原值
					setValue(this.getModel(),"expirydate",oldExpirydate,rowIndex,false);
					return;
				}
			}
			//反算生产日期
			setValue(this.getModel(),"producedate",producedate,rowIndex,false);
		}
	}

	/**
	 * The mirror of changeExpirydate: a non-null produce date on a shelf-life-managed material
	 * yields an expiry through shelflifeDateCal. If calculation is off, the existing pair is only
	 * validated.
	 */
	private void changeProduceDate(Date date, int rowIndex) {
		if (date == null) {
			return;
		}
		DynamicObject materialInvInfo = (DynamicObject)this.getModel().getValue("material", rowIndex);
		if (materialInvInfo != null && materialInvInfo.getBoolean("enableshelflifemgr")) {
			if(!MaterialHelper.isCalShelflife(materialInvInfo, true)) {
				Date expirydate = (Date)this.getModel().getValue("expirydate", rowIndex);
				checkShelflifeDate(date,expirydate,rowIndex,"producedate",materialInvInfo);
				return;
			}
			String shelflifeUnit = materialInvInfo.getString("shelflifeunit");
			int shelflife = materialInvInfo.getInt("shelflife");
			String calculationForEndDate = materialInvInfo.getString("calculationforenddate");
			Date expirydate = shelflifeDateCal(shelflifeUnit,shelflife,date,calculationForEndDate);
			// A computed expiry before the produce date, for example from a negative shelf life,
			// is reported. The produce date is then cleared instead of storing an inverted pair.
			if(expirydate.before(date)) {
				String newExpirydateStr = this.getDateStr(expirydate);
				String newProduceDateStr = this.getDateStr(date);
				String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认“物料库存信息”的“到期日计算方式”设置是否正确。","ReserveBillEditPlugin_4", "mpscmm-mscommon-reserve", new Object[0])
						,rowIndex + 1,materialInvInfo.get("masterid.name"),newExpirydateStr,newProduceDateStr);
				this.getView().showErrorNotification(msg);
				setValue(this.getModel(),"producedate",null,rowIndex,false);
				return;
			}
			//计算到期日期
			setValue(this.getModel(),"expirydate",expirydate,rowIndex,false);
		}
	}


	/**
	 * Validates only when both dates are present. On an inverted pair, the field named by key, the
	 * one the user just edited, is cleared with events suppressed.
	 */
	private void checkShelflifeDate(Date produceDate, Date expirydate, int rowIndex, String key,DynamicObject materialInvInfo) {
		if(expirydate != null && produceDate != null && expirydate.before(produceDate)) {
			String newExpirydateStr = this.getDateStr(expirydate);
			String newProduceDateStr = this.getDateStr(produceDate);
			String msg = String.format(ResManager.loadKDString("第%1$s行物料“%2$s”的到期日期“%3$s”小于生产日期“%4$s”，请修改到期日期或确认“物料库存信息”的“到期日计算方式”设置是否正确。","ReserveBillEditPlugin_4", "mpscmm-mscommon-reserve", new Object[0])
					,rowIndex + 1,materialInvInfo.get("masterid.name"),newExpirydateStr,newProduceDateStr);
			this.getView().showErrorNotification(msg);
			setValue(this.getModel(),key,null,rowIndex,false);
		}
	}

	/**
	 * 根据保质期单位，保质期，生产日期计算到期日期
	 * @param shelflifeunit
	 * @param shelflife
	 * @param inDate
	 * @param calculationforenddate
	 */
	public static Date shelflifeDateCal(String shelflifeunit, int shelflife, Date inDate, String calculationforenddate) {
		// Mode "0" adds the shelf life. Mode "1" adds it, then moves one day back toward the start
		// date. Mode "2" passes the added date through getLastMonthEndDayByDate. For the day unit,
		// mode "1" with 30 adds 29 days and with -30 adds -29. Any other unit or mode falls
		// through to adding shelflife days.
		if ("day".equals(shelflifeunit)) {
			if ("0".equals(calculationforenddate)) {
				return DateUtils.addDay(inDate, shelflife);
			}
			if ("1".equals(calculationforenddate)) {
				return DateUtils.addDay(inDate, shelflife > 0 ? shelflife - 1 : shelflife + 1);
			}
			if ("2".equals(calculationforenddate)) {
				return DateUtils.getLastMonthEndDayByDate(DateUtils.addDay(inDate, shelflife));
			}
		}
		if ("month".equals(shelflifeunit)) {

			if ("0".equals(calculationforenddate)) {
				return DateUtils.addMonth(inDate, shelflife);
			}
			if ("1".equals(calculationforenddate)) {
				Date date = DateUtils.addMonth(inDate, shelflife);
				if (shelflife < 0) {
					return DateUtils.addOneDay(date);
				}
				return DateUtils.reduceOneDay(date);
			}
			if ("2".equals(calculationforenddate)) {
				return DateUtils.getLastMonthEndDayByDate(DateUtils.addMonth(inDate, shelflife));
			}
		}
		if ("year".equals(shelflifeunit)) {
			if ("0".equals(calculationforenddate)) {
				return DateUtils.addYear(inDate, shelflife);
			}
			if ("1".equals(calculationforenddate)) {
				Date date = DateUtils.addYear(inDate, shelflife);
				if (shelflife < 0) {
					return DateUtils.addOneDay(date);
				}
				return DateUtils.reduceOneDay(date);
			}
			if ("2".equals(calculationforenddate)) {
				return DateUtils.getLastMonthEndDayByDate(DateUtils.addYear(inDate, shelflife));
			}
		}
		return DateUtils.addDay(inDate, shelflife);
	}


	/**
	 * 设置值（可设置是否触发值变化监听，true时触发）
	 *
	 * @param model
	 * @param key
	 * @param value
	 * @param i
	 * @param isTriggerChangeEvent
	 */
	public static void setValue(IDataModel model, String key, Object value, int i, boolean isTriggerChangeEvent) {
		// The flag is set before the write and removed right after, so only events raised during
		// this one model.setValue see it.
		triggerChangeEventLocal.set(isTriggerChangeEvent);
		if (value == null) {
			model.setValue(key, null, i);
		} else {
			// DynamicObject values are stored by primary key, and other values are stored as
			// given.
			model.setValue(key, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value, i);
		}
		// remove() rather than set(true), so the thread is left with no flag and later events are
		// handled normally.
		triggerChangeEventLocal.remove();
	}


	/**
	 * Formats as yyyy-MM-dd for the date-order error messages. A null date returns null.
	 */
	private String getDateStr(Date date) {
		String dateStr = null;
		if (date == null) {
			return null;
		}
		SimpleDateFormat sd = new SimpleDateFormat("yyyy-MM-dd");
		dateStr = sd.format(date);
		return dateStr;
	}


	 /**
	 * 按钮调用选择批号主文件功能
	 *
	 * @param fieldKey
	 */
	private void openPageSelectLotMainfile(String fieldKey) {
		// Opens the picker for the entry's current row. The popup is told to write back into
		// "billentry.lotnumber" and "billentry.lot".
		IDataModel model = getModel();
		DynamicObject bill = model.getDataEntity();
		int rowIndex = model.getEntryCurrentRowIndex("billentry");
		DynamicObject selectEntry = (DynamicObject) model.getEntryRowEntity("billentry", rowIndex);

		String lotnumField = "billentry." + fieldKey;
		String lotld = "billentry." + "lot";
		showPageLotMainfileList(this, getView(), bill, selectEntry, lotnumField, lotld, model);
	}


	 /**
	 * 打开选择批号主文件列表页面
	 *
	 * @param form
	 * @param view
	 * @param bill
	 * @param selectEntry
	 * @param lotnumField
	 * @param lotld
	 * @param model
	 */
	public static void showPageLotMainfileList(IFormPlugin form, IFormView view, DynamicObject bill, DynamicObject selectEntry, String lotnumField, String lotld, IDataModel model) {
		// The picker opens only when the lot master file parameter is enabled and a material is
		// present. Otherwise a tip explains which precondition is missing.
		if (isUseLotMainFile()) {
			//验证是否选择物料
			DynamicObject matreialDy = (DynamicObject) model.getValue("material");
			if (matreialDy != null) {
				Long masterid = matreialDy.getLong("masterid.id");

				// Lots are limited to the master material id of the selected material.
				QFilter filter = new QFilter("material", "=", masterid);


				// The target field keys travel in the show parameters. closedSelectedLot later
				// reads lotidfield, lotnumfield, lotnumber and lotid back from the returned map.
				Map<String, Object> paramMap = new HashMap<>(4);
				paramMap.put("formId", "msmod_selectlot");
				paramMap.put("lotidfield", lotld);
				paramMap.put("lotnumfield", lotnumField);
				paramMap.put("filter", filter.toSerializedString());
				FormShowParameter showParameter = (FormShowParameter) FormShowParameter.createFormShowParameter(paramMap);
				showParameter.getOpenStyle().setShowType(ShowType.Modal);
				// The callback id "msmod_selectlot" is what closedCallBack switches on to route
				// the result.
				showParameter.setCloseCallBack(new CloseCallBack(form, "msmod_selectlot"));
				view.showForm(showParameter);
			} else {
				view.showTipNotification(ResManager.loadKDString("请先选择物料信息。","ReserveBillEditPlugin_2", "mpscmm-mscommon-reserve", new Object[0]));
			}
		} else {
			view.showTipNotification(ResManager.loadKDString("未启用批号主档。","ReserveBillEditPlugin_3", "mpscmm-mscommon-reserve", new Object[0]));
		}
	}


	/**
	 * 窗口关闭回调
	 *
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		// The base callback runs first. Only the lot picker's action id is handled here.
		super.closedCallBack(e);
		String actionId = e.getActionId();
		switch (actionId) {
			case "msmod_selectlot":
				closedSelectedLot(e);
				break;
			default: break;
		}
	}


	 /**
	 * 关闭批号主文件弹窗
	 *
	 * @param e
	 */
	private void closedSelectedLot(ClosedCallBackEvent e) {
		// A return value that is not a Map, such as a close without a selection, changes nothing.
		// The values go to the current row through plain model.setValue, not the flag-setting
		// helper.
		Object returnData = e.getReturnData();
		if (returnData instanceof Map) {
			IDataModel model = getModel();
			int rowIndex = model.getEntryCurrentRowIndex("billentry");
			Map<String, Object> lotAttr = (Map<String, Object>) returnData;
			String lotidfield = (String) lotAttr.get("lotidfield");
			String lotnumfield = (String) lotAttr.get("lotnumfield");
			model.setValue(lotnumfield, lotAttr.get("lotnumber"), rowIndex);
			model.setValue(lotidfield, lotAttr.get("lotid"), rowIndex);
		}
	}


	/**
	 * 是否启用批号主档
	 *
	 * @return
	 */
	public static boolean isUseLotMainFile() {
		// Reads parameter "INV0003" of the supply-chain application-level parameter entity.
		return isEnable("sbs_scmcapplevelparam", "INV0003");
	}

	/**
	 * Loads the parameter by number from cache. A missing record counts as disabled, and so does a
	 * false "enable" value.
	 */
	public static boolean isEnable(String entityNumber,String paramNumber){
		DynamicObject systemCallParam = BusinessDataServiceHelper.loadSingleFromCache(entityNumber, "enable", new QFilter("number", "=", paramNumber).toArray());
		return (systemCallParam != null) && systemCallParam.getBoolean("enable");
	}

	/**
	 * 修改审核数量响应事件
	 * @param oldValue
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeAuditQty(Object oldValue, Object newValue, int rowIndex) {
		//如果审核数量大于数量，恢复原值
		BigDecimal qty = (BigDecimal)this.getModel().getValue("qty",rowIndex);
		// Compares the model's current qty with the new value. If qty is smaller, oldValue is
		// written back through plain model.setValue; otherwise the dependent quantities are
		// recomputed.
		if(qty.compareTo((BigDecimal)newValue) < 0 ){
			this.getModel().setValue("qty",oldValue,rowIndex);
		}else{
			changeQtyOrUnitByBillBizQty("qty",newValue,rowIndex);
		}
	}


	 /**
	 * 根据单据体业务数量修改，设置关联及其他相关字段值
	 *
	 * @param fieldName
	 * @param newValue
	 * @param rowIndex
	 */
	private void changeQtyOrUnitByBillBizQty(String fieldName, Object newValue, int rowIndex) {
		// Changing the unit also switches qty editability: qty is editable only while a unit is
		// set.
		if("unit".equals(fieldName)) {
			getView().setEnable(newValue != null, rowIndex, new String[] {"qty"});
		}
		IDataModel bill = (IDataModel) getModel();

		Object material = bill.getValue("material", rowIndex);
		// Conversions need the material's units, so a blank material stops the change with an
		// error.
		if (StringUtils.isBlank(material)) {
			throw new KDBizException(ResManager.loadKDString("请先选择物料信息。","ReserveBillEditPlugin_2", "mpscmm-mscommon-reserve", new Object[0]));
		}
		// Order matters: base quantity is derived from qty or unit first, and setAuxBizQtyAndUnit
		// then reads that fresh baseqty to derive the second-unit quantity. For a qtyunit2nd
		// change the first call does nothing, and the second computes baseqty and then qty.
		setBizQtyAndUnitWithAuditQty(bill,rowIndex,fieldName,newValue);
		setAuxBizQtyAndUnit(bill,rowIndex,fieldName,newValue);
		updateViewRow(getView(),rowIndex,"billentry");
	}

	/**
	 * Returns early unless the row has a material, its masterid, and an auxiliary unit on that
	 * master. Materials without a second unit are left alone.
	 */
	public static void setAuxBizQtyAndUnit(IDataModel bill, int rowindex, String fieldName, Object newValue) {

		 DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowindex);
	       if (materialInvInfo == null) {
	         return;
	       }

	       DynamicObject material = materialInvInfo.getDynamicObject("masterid");
	       if (material == null) {
	         return;
	       }

	       DynamicObject auxptyUnit = material.getDynamicObject("auxptyunit");
	       if (auxptyUnit == null) {
	         return;
	       }
	       switch (fieldName) {
	       case "qty":
	       case "unit": {
	         changeUntAndQty(bill, rowindex, material, auxptyUnit);
	         break;
	       }
	       case "qtyunit2nd":
	         changeAuxptyQty(bill, rowindex, material);
	         break;
		default:
			break;
	       }

	}
	/**
	 * Runs only when unitconvertdir allows the second-unit-to-inventory direction (U2ND_UINV or
	 * UINVANDU2ND). Second-unit qty is converted to base qty, written, and then converted on to
	 * the business unit.
	 */
	private static void  changeAuxptyQty (IDataModel bill, int rowindex, DynamicObject material) {
		    String unitConvertDir = material.getString("unitconvertdir");
		    boolean isConvert =
		        UnitConverDirEnum.U2ND_UINV.getValue().equals(unitConvertDir) ||
		        UnitConverDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);

		    if (!isConvert) {
		      return;
		    }

		    DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);
		    DynamicObject unit2nd = (DynamicObject) bill.getValue("unit2nd", rowindex);

		    BigDecimal qtyUnit2nd = (BigDecimal) bill.getValue("qtyunit2nd", rowindex);

		    BigDecimal baseQty = getDesQtyConv(
		      material,
		      unit2nd,
		      qtyUnit2nd,
		      baseUnit);
		    // The tip helper sees the computed base quantity before it is written.
		    BigDecimalUtils.showBigDecimalErrorTip(bill,baseQty,"baseqty");

		    bill.beginInit();
		    bill.setValue("baseqty", baseQty, rowindex);
		    bill.endInit();
		    // 根据基本业务数量修改，设置业务数量
		    setQtyByBaseQtyChange(bill, rowindex, material, baseUnit, baseQty);
	}



	 /* @param bill
	 * @param rowindex
	 * @param material
	 * @param baseUnit
	 * @param baseQty
	 */
	private static void setQtyByBaseQtyChange(IDataModel bill, int rowindex,
			DynamicObject material, DynamicObject baseUnit, BigDecimal baseQty) {
		// A zero base quantity writes qty 0 without a lookup. A nonzero base quantity with no row
		// unit returns without touching qty.
		BigDecimal qty = BigDecimal.ZERO;
		      if (baseQty.compareTo(BigDecimal.ZERO) != 0) {
		        DynamicObject unit =(DynamicObject) bill.getValue("unit", rowindex);
		        if (unit == null) {
		          return;
		        }

		        qty = getDesQtyConv(
		          material,
		          baseUnit,
		          baseQty,
		          unit);
		      }


		      BigDecimalUtils.showBigDecimalErrorTip(bill,qty,"qty");
		      bill.beginInit();
		      bill.setValue("qty", qty, rowindex);
		      bill.endInit();
	}

	 /**
	 * @param bill
	 * @param rowindex
	 * @param material
	 * @param auxptyUnit
	 */
	private static void changeUntAndQty(IDataModel bill,
			int rowindex, DynamicObject material, DynamicObject auxptyUnit) {
		 // Runs only when unitconvertdir allows the inventory-to-second-unit direction (UINV_U2ND
		 // or UINVANDU2ND). The target is the master's auxiliary unit, not the row's unit2nd.
		 BigDecimal baseQty = (BigDecimal)bill.getValue("baseqty", rowindex);

	      DynamicObject baseUnit = (DynamicObject)bill.getValue("baseunit", rowindex);

	      String unitConvertDir = material.getString("unitconvertdir");
	      boolean isConvert =
	    		     UnitConverDirEnum.UINV_U2ND.getValue().equals(unitConvertDir) ||
	    		     UnitConverDirEnum.UINVANDU2ND.getValue().equals(unitConvertDir);

	      if (!isConvert) {
	        return;
	      }

	      // A zero base quantity sets qtyunit2nd to 0 directly instead of calling the converter.
	      if (BigDecimal.ZERO.compareTo(baseQty) == 0) {
	        bill.beginInit();
	        bill.setValue("qtyunit2nd", BigDecimal.ZERO, rowindex);
	        bill.endInit();

	        return;
	      }

	      BigDecimal qtyUnit2nd = getDesQtyConv(
	        material,
	        baseUnit,
	        baseQty,
	        auxptyUnit);
	      BigDecimalUtils.showBigDecimalErrorTip(bill,qtyUnit2nd,"qtyunit2nd");
	      bill.beginInit();
	      bill.setValue("qtyunit2nd", qtyUnit2nd, rowindex);
	      bill.endInit();

	}


	/**
	 * Always passes true, so a unit change in this class takes the changeUnitByAuditQty path.
	 */
	public static void  setBizQtyAndUnitWithAuditQty(IDataModel bill,int rowindex,	String fieldName, Object newValue) {
		setBizQtyAndUnit(bill,rowindex,fieldName,newValue,true);
	}

	 /*
	 * @param bill
	 * @param rowindex
	 * @param fieldName
	 * @param newValue
	 * @param isBaseAuditQty
	 */
	private static void setBizQtyAndUnit(IDataModel bill, int rowindex,
			String fieldName, Object newValue,boolean isBaseAuditQty) {
		 // Same material and masterid guards as the auxiliary path. Only "qty" and "unit" act;
		 // "qtyunit2nd" falls through to default here.
		 DynamicObject materialInvInfo = (DynamicObject) bill.getValue("material", rowindex);
	       if (materialInvInfo == null) {
	         return;
	       }
	       DynamicObject material = materialInvInfo.getDynamicObject("masterid");
	       if (material == null) {
	         return;
	       }
	       switch (fieldName) {
	       case "qty":  changeQty(bill,rowindex,(BigDecimal)newValue,material); break;
	       case "unit": {
	    	 if(isBaseAuditQty){
	    		 changeUnitByAuditQty(bill,rowindex,(DynamicObject)newValue,material);
	    	 }else{
	    		 changeUnit(bill,rowindex,(DynamicObject)newValue,material);
	    	 }
	         break;
	        }
		default:
			break;
	       }
	}


	 /**
	 * @param bill
	 * @param rowindex
	 * @param unit
	 * @param material
	 */
	private static void changeUnit(IDataModel bill,
			int rowindex, DynamicObject unit, DynamicObject material) {
		// Rounds the existing qty to the new unit's precision and writes it back. Base quantity is
		// then recomputed from the rounded value, unit to base unit.
		if (unit == null) {
			return;
		}

		BigDecimal qty = (BigDecimal) bill.getValue("qty", rowindex);
		DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);
		qty = dealWithprecision(unit, qty);
		bill.setValue("qty", qty, rowindex);
		// 根据业务数量修改，设置基本业务单位及其他相关字段值
		setBaseQtyValue(bill, rowindex, material, qty, baseUnit, unit);

	}

	/**
	 * Same steps as changeUnit: rescale qty to the new unit, then recompute baseqty from it.
	 */
	private static void changeUnitByAuditQty(IDataModel bill, int rowindex,
			DynamicObject unit, DynamicObject material) {
		if (unit == null) {
			return;
		}
		BigDecimal qty = (BigDecimal) bill.getValue("qty", rowindex);
		qty = dealWithprecision(unit, qty);
		bill.setValue("qty", qty, rowindex);
        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);
        setBaseQtyValue(bill,rowindex,material,qty,baseUnit,unit);

	}


	/**
	 * Uses the unit's "precision" as scale and its "precisionaccount" as the rounding mode. For
	 * example, precision 2 turns 3.456 into 3.45 or 3.46 depending on that mode. A null unit
	 * returns the count unchanged.
	 */
	public static BigDecimal dealWithprecision(DynamicObject unit,BigDecimal srcmuCount) {
		if(unit == null){
			return srcmuCount;
		}
	    return srcmuCount.setScale(unit.getInt("precision"), PrecisionAccountEnum.getEnumByVal(unit.getInt("precisionaccount")));
	}

	/**
	 * @param bill
	 * @param rowindex
	 * @param qty
	 * @param material
	 */
	private static void changeQty(IDataModel bill, int rowindex,
			BigDecimal qty, DynamicObject material) {
        // qty itself is kept; only baseqty is recomputed from the row's unit and base unit.
        DynamicObject unit = (DynamicObject) bill.getValue("unit", rowindex);
        DynamicObject baseUnit = (DynamicObject) bill.getValue("baseunit", rowindex);
        // 根据业务数量修改，设置基本业务单位及其他相关字段值
        setBaseQtyValue(bill,rowindex,material,qty,baseUnit,unit);
	}

	/**
	 * 根据业务数量修改，设置基本业务单位及其他相关字段值
	 * @param bill
	 * @param rowindex
	 * @param material
	 * @param qty
	 * @param baseUnit
	 * @param unit
	 */
	private static void setBaseQtyValue(IDataModel bill, int rowindex,
			DynamicObject material, BigDecimal qty, DynamicObject baseUnit,
			DynamicObject unit) {
		// Converts qty from the business unit into the base unit.
		BigDecimal baseQty = getDesQtyConv(material, unit, qty, baseUnit);
		BigDecimalUtils.showBigDecimalErrorTip(bill,baseQty,"baseqty");
	    bill.beginInit();
	    bill.setValue("baseqty", baseQty, rowindex);
	    bill.endInit();
	}


	/**
	 * Returns 0 for any null argument or a zero quantity. The same unit on both sides returns
	 * srcQty as given, without rescaling. Otherwise it multiplies by the stored numerator and
	 * divides by the denominator at the target unit's precision and rounding. For example,
	 * numerator 12, denominator 1, srcQty 2 and precision 0 give 24.
	 */
	public static BigDecimal  getDesQtyConv(DynamicObject material,DynamicObject srcUnit,BigDecimal srcQty,DynamicObject desUnit){
		if(material == null || srcUnit == null || desUnit == null || srcQty == null){
			return BigDecimal.ZERO;
		}
	    if(srcQty.compareTo(BigDecimal.ZERO) == 0){
	    	return BigDecimal.ZERO;
	    }
	    Object srcmuId = srcUnit.getPkValue();
	    Object desmuId = desUnit.getPkValue();

	    if (srcmuId.equals(desmuId)) {
	        return  srcQty;
	    }
	    DynamicObject muConv = BaseDataServiceHelper.getMUConv((Long)material.getPkValue(), (Long)srcUnit.getPkValue(), (Long)desUnit.getPkValue());
	    // A missing conversion, a zero numerator or an empty precisionaccount on the target unit
	    // all lead to the 0 returned below.
	    if ((muConv != null && muConv.getInt("numerator") != 0)) {
	      int precisionVal = desUnit.getInt("precision");
	      String precisionAccountVal = desUnit.getString("precisionaccount");
	      if(org.apache.commons.lang3.StringUtils.isNotEmpty(precisionAccountVal)){
	    	  return  srcQty.multiply(new BigDecimal(muConv.getInt("numerator"))).divide(new BigDecimal(muConv.getInt("denominator")), precisionVal, PrecisionAccountEnum.getEnumByVal(Integer.parseInt(precisionAccountVal)));
	      }

	    }

	    return BigDecimal.ZERO;
	}

	/**
	 * The lot number is cleared before the null check, so removing the material also empties it.
	 * Lot fields are then enabled only if the material has enablelot.
	 */
	private void changeMaterialByBillLot(DynamicObject materialInvInfo,int rowIndex) {
		  IDataModel bill = (IDataModel) getModel();
		  //清空批号
		  bill.setValue("lotnumber",null, rowIndex);
		  if(null == materialInvInfo){
			  return;
		  }
	      Boolean enablelot = materialInvInfo.getBoolean("enablelot");
	      this.getView().setEnable(enablelot,rowIndex,new String[] {"lotnumber"});
	      this.getView().setEnable(enablelot,rowIndex,new String[] {"lot"});

	}

	/**
	 * For materials using auxiliary properties, the auxpty column is made visible when the field
	 * exists. The row cell's editability follows the same flag either way.
	 */
	private void changeMaterialByBillAuxpty(DynamicObject materialInvInfo,int rowIndex) {
		  IDataModel bill = (IDataModel) getModel();
	      DynamicObject material = MaterialHelper.getMaterialByMatBiz(materialInvInfo);
	      if(isNull(material)){
	    	  return;
	      }
	      Boolean isuseauxpty = (Boolean)material.getBoolean("isuseauxpty");
	      if(isuseauxpty){
	    	  if(UnitHelper.isExistField(bill,"auxpty")){
	    		  this.getView().setVisible((Boolean)true,new String[] {"auxpty"});
	    	  }
	      }
	      this.getView().setEnable(isuseauxpty,rowIndex,new String[] {"auxpty"});
	}


	/**
	 * Clearing always happens first, so a removed material leaves the row's unit, quantity, date
	 * and lot fields empty.
	 */
	private void resetMaterial(DynamicObject material,int rowIndex){
		IDataModel bill = (IDataModel) getModel();
		clearMaterialInfo(bill,rowIndex);
		if(material != null){
			resetMaterialInfo(bill,material,rowIndex);
		}
	}


	 /**
	 * 物料变更时带出的相关信息
	 *
	 * @param bill
	 * @param material
	 * @param rowIndex
	 */
	private void resetMaterialInfo(IDataModel bill,  DynamicObject material,int rowIndex) {
		// configuredcode is editable only when the master's configproperties is "2". The base unit
		// and business unit are then written, followed by the shelf-life date toggles.
		DynamicObject masterMaterial = MaterialHelper.getMaterialByMatBiz(material);
		getView().setEnable(Boolean.valueOf("2".equals(masterMaterial.get("configproperties"))), rowIndex, new String[] { "configuredcode" });
		//根据物料带出单位和基本单位
		DynamicObject baseUnit = masterMaterial.getDynamicObject("baseunit");
		if (baseUnit == null) {
			// The throw for a missing base unit comes before any unit is written. The
			// inventory-unit check below runs after baseunit and unit are already set.
			throw new KDBizException(ResManager.loadKDString("物料定义错误，请先维护物料的基本单位。", "ReserveBillEditPlugin_0", "mpscmm-mscommon-reserve", new Object[0]));
		}
		bill.setValue("baseunit", baseUnit.getPkValue(), rowIndex);
		DynamicObject unit = MaterialHelper.getMaterialBizUnit(material);
		bill.setValue("unit", unit.getPkValue(), rowIndex);

		//设置生产日期和到期日期是否可用
		boolean isOnShelf = material.getBoolean("enableshelflifemgr");
		getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[] { "producedate" });
		getView().setEnable(Boolean.valueOf(isOnShelf), rowIndex, new String[] { "expirydate" });

		//校验物料是否维护库存单位
		DynamicObject invUnit = material.getDynamicObject("inventoryunit");
		if (invUnit == null) {
			throw new KDBizException(ResManager.loadKDString("物料定义错误，请先维护物料的库存单位。", "ReserveBillEditPlugin_1", "mpscmm-mscommon-reserve", new Object[0]));
		}
		DynamicObject auxptyUnit = masterMaterial.getDynamicObject("auxptyunit");
		Boolean isUseAuxptyUnit = (auxptyUnit != null);
		if (isUseAuxptyUnit) {
			BigDecimal unit2ndRate = getUnitRateConv((Long) masterMaterial.getPkValue(), (Long) auxptyUnit.getPkValue(), (Long) baseUnit.getPkValue());
			unit2ndRate = (unit2ndRate == null) ? BigDecimal.ZERO : unit2ndRate;
			// 设置辅助单位并显示辅助单位相关字段
			bill.setValue("unit2nd", auxptyUnit.getPkValue(), rowIndex);
			getView().setVisible(Boolean.valueOf(true), new String[] { "unit2nd" });
			getView().setVisible(Boolean.valueOf(true), new String[] { "qtyunit2nd" });
		}
		getView().setEnable(Boolean.valueOf(isUseAuxptyUnit), rowIndex, new String[] { "qtyunit2nd" });
		updateViewRow(getView(),rowIndex,"billentry");
	}



	/**
	 * Null ids give 0, and the same unit gives 1. Otherwise numerator/denominator is rounded to 10
	 * places with mode 4, which is BigDecimal.ROUND_HALF_UP, so 1/3 gives 0.3333333333. A failed
	 * lookup is logged, and 0 is returned for it and for a missing or zero-numerator conversion.
	 */
	public static BigDecimal getUnitRateConv(Long materialId, Long srcUnitId, Long desUnitId) {
	    BigDecimal unitRate = null;
	    if ((materialId == null) || (srcUnitId == null) || (desUnitId == null)) {
	      unitRate = BigDecimal.ZERO;
	    } else {
	      if (srcUnitId.longValue() == desUnitId.longValue()) {
	        unitRate = BigDecimal.ONE;
	      } else {
	        try {
	          DynamicObject muConv = BaseDataServiceHelper.getMUConv(materialId, srcUnitId, desUnitId);

	          if ((muConv != null) && (muConv.getInt("numerator") != 0)) {
	            unitRate = new BigDecimal(muConv.getInt("numerator")).divide(new BigDecimal(muConv.getInt("denominator")), 10, 4);
	          }
	        } catch (Exception e) {
	          log.error("获取两个单位的换算率出现异常", e);
	        }
	      }
	    }

	    if (unitRate == null) {
	      unitRate = BigDecimal.ZERO;
	    }
	    return unitRate;
	}


	 /**
	  * Refreshes a cell only when the entry has the field and the view has a control for it.
	  */
	 private static void updateViewCell(IFormView view, int index, String entryField, String key) {
		    IDataModel model = view.getModel();
		    if ((UnitHelper.isExistField(model, entryField, key)) && (!isNull(view.getControl(key)))) {
		      view.updateView(key, index);
		    }
		 }

	 /**
	  * Clears the field on the given row only if billentry defines it, so forms without optional
	  * columns do not fail.
	  */
	 private void clearEntryField(String fieldkey, int rowIndex) {
		    IDataModel model = getModel();
		    if (UnitHelper.isExistField(model, "billentry", fieldkey)) {
		      model.setValue(fieldkey, null, rowIndex);
		    }
		  }

	 /**
	  * Walks every field of the named entry entity and refreshes that row's cell for each one that
	  * has a control.
	  */
	 public static void updateViewRow(IFormView view, int index, String entryField) {
		    IDataModel model = view.getModel();
		    Map<String, EntityType> type = model.getDataEntityType().getAllEntities();
		    EntityType entityType = type.get(entryField);
		    Map<String, IDataEntityProperty> map = entityType.getFields();
		    for (Map.Entry<String, IDataEntityProperty> field : map.entrySet()) {
		      String key = field.getKey();
		      updateViewCell(view, index, entryField, key);
		    }
	}

	 /**
	  * Clears eleven material-dependent fields inside beginInit/endInit, then refreshes the row.
	  * Material, warehouse, location and lot are not in the list.
	  */
	 private void clearMaterialInfo(IDataModel bill, int rowindex) {
		    bill.beginInit();

		    clearEntryField("unit", rowindex);
		    clearEntryField("qty", rowindex);
		    clearEntryField("baseunit", rowindex);
		    clearEntryField("baseqty", rowindex);
		    clearEntryField("unit2nd", rowindex);
		    clearEntryField("qtyunit2nd", rowindex);
		    clearEntryField("auxpty", rowindex);
		    clearEntryField("lotnumber", rowindex);
		    clearEntryField("producedate", rowindex);
		    clearEntryField("expirydate", rowindex);
		    clearEntryField("configuredcode", rowindex);
		    bill.endInit();
		    updateViewRow(getView(), rowindex, "billentry");
		}


	/**
	 * True for null, or for an empty String, StringBuffer, List, Collection, Object[] or Map. Any
	 * other object, including a whitespace-only String, counts as present.
	 */
	public static boolean isNull(Object o) {
	    if (o == null) {
	      return true;
	    }

	    if ((o instanceof String) && (((String) o).length() == 0)) {
	      return true;
	    }

	    if ((o instanceof StringBuffer) && (((StringBuffer) o).length() == 0)) {
	      return true;
	    }

	    if ((o instanceof List) && (((List) o).size() == 0)) {
	      return true;
	    }

	    if ((o instanceof Collection) && (((Collection) o).size() == 0)) {
	      return true;
	    }

	    if ((o instanceof Object[]) && (((Object[]) o).length == 0)) {
	      return true;
	    }

	    if ((o instanceof Map) && (((Map) o).size() == 0)) {
	      return true;
	    }

	    return false;
	}

}
