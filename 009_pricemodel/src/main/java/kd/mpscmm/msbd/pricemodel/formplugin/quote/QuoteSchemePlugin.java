/*
 * Backs the editor for a pricing scheme that maps fields of a price source bill onto fields of a
 * quote bill. It keeps four things in step: a condition mapping entry, a result mapping entry, a
 * sort entry and a filter-grid condition on the source bill. Field pickers open as modal forms fed
 * with a serialized field tree, and closedCallBack routes their answer by action id into
 * setCallBackResult, which writes a caption and a field key into the current row. Changing the
 * source bill, quote bill or price dimension is first checked by checkRef, then confirmed in a
 * dialog. The old value waits in the page cache until the answer arrives. The stopChange/release
 * pair from PropertyChangeHelper brackets every programmatic restore so propertyChanged ignores
 * it. When the quote bill's number is msbd_pricetax_expenses, the form runs in dimension mode, and
 * source fields are then read from that entity's metadata.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.basedataref.BaseDataRefenceKey;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MasterBasedataProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.advanceprice.AdvancedPricingHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.quote.QuoteExtHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteSchemeInfo;
import kd.mpscmm.msbd.pricemodel.common.enums.OperatorEnum;

/**
 * Form plugin that also listens to F7 selection, so beforeF7Select can veto or narrow the price
 * dimension and quote bill lookups registered in registerListener.
 */
public class QuoteSchemePlugin extends AbstractBasePlugIn implements BeforeF7SelectListener {

	private static final Log log = LogFactory.getLog(QuoteSchemePlugin.class);

	/**
	 * Form id of the modal field picker opened by showSrcFieldForm; the tree it displays is passed
	 * under the SOURCETREENODES custom parameter key.
	 */
	private static final String FORMID_SELECTFIELD = "botp_selectfield";
	private static final String SOURCETREENODES = "treenodes";
	private static final String CALLBACK_SORTFIELD = "sortfieldcallback";
	/**
	 * Callback ids of the confirmation dialogs; confirmCallBack switches on them to apply or roll
	 * back a bill change.
	 */
	private static final String CHANGESOURCEBILL = "changesourcebill";
	private static final String CHANGEQUOTEBILL = "changequotebill";
	/**
	 * Serves as both the page cache key holding the old price dimension primary key and the
	 * callback id of the dimension confirmation.
	 */
	private static final String PRICEDIMENSIONOLDVALUE = "pricedimensionOldValue";

	/**
	 * Entry keys: ENTRYENTITY is the condition mapping entry, ENTRYRESULT the result mapping
	 * entry, PRICESORTENTITY the sort entry.
	 */
	private static final String ENTRYENTITY = "entryentity";
	private static final String ENTRYRESULT = "entryresult";
	private static final String PRICESORTENTITY = "pricesortentity";
	private static final String PRICESOURCEENTITY = "pricesourceentity";
	private static final String QUOTEENTITY = "quoteentity";
	private static final String PRICEDIMENSION = "pricedimension";
	private static final String PRICEDIMMEM = "pricedimmem";
	/**
	 * Each mapping row pairs a field key (…sign) with a display caption (…signname); the
	 * r-suffixed pairs belong to the result entry.
	 */
	private static final String SOURCESIGN = "sourcesign";
	private static final String SOURCESIGNNAME = "sourcesignname";
	private static final String QUOTESIGN = "quotesign";
	private static final String QUOTESIGNNAME = "quotesignname";
	private static final String SOURCESIGNR = "sourcesignr";
	private static final String SOURCESIGNNAMER = "sourcesignnamer";
	private static final String QUOTESIGNR = "quotesignr";
	private static final String QUOTESIGNNAMER = "quotesignnamer";
	private static final String SORTSIGN = "sortsign";
	private static final String SORTSIGNNAME = "sortsignname";
	private static final String MATCHFLAG = "matchflag";
	private static final String SCHEMEGROUPPRICE = "schemegroupprice";
	private static final String ENABLEMATCH = "enablematch";
	private static final String EXPANDPARAM = "expandparam";
	private static final String FILTERGRIDAP = "filtergridap";
	/**
	 * Page cache keys that hold the number of the previous source or quote bill, so a "No" answer
	 * can restore it.
	 */
	private static final String PRICESOURCEENTITYOLDVALUE = "pricesourceentityOldValue";
	private static final String PRICEQUOTEOLDVALUE = "priceQuoteOldValue";
	private static final String KITNUMBER = "kitnumber";
	private static final String FEATUREVALUE = "featurevalue";
	private static final String ID = "id";
	private static final String NAME = "name";
	private static final String NUMBER = "number";

	/**
	 * Wires every interactive control: five caption fields and the source setting control open
	 * pickers through click, the two toolbars route to itemClick, and the two lookups get F7
	 * hooks.
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		addClickListeners("sourcesignname");
		addClickListeners("quotesignname");
		addClickListeners("sourcesignnamer");
		addClickListeners("quotesignnamer");
		addClickListeners("sortsignname");
		addClickListeners("sourcesetting");
		addItemClickListeners("advcontoolbarap");
		addItemClickListeners("advcontoolbarap1");

		// Each lookup hook is attached only when its control exists on the view.
		BasedataEdit dimensionEdit = (BasedataEdit) this.getView().getControl("pricedimension");
		if (dimensionEdit != null) {
			dimensionEdit.addBeforeF7SelectListener(this);
		}

		BasedataEdit quoteEntityEdit = (BasedataEdit) this.getView().getControl("quoteentity");
		if (quoteEntityEdit != null) {
			quoteEntityEdit.addBeforeF7SelectListener(this);
		}
	}

	/**
	 * Rebuilds the filter grid columns from the currently chosen source bill, then loads the saved
	 * condition text into the grid, on every data bind.
	 */
	@Override
	public void beforeBindData(EventObject e) {
		super.beforeBindData(e);
		sourceBillChanged("pricesourceentity", "filtergridap");
		bindUnParseCols("quotesourceconditon", "filtergridap");
	}

	/**
	 * Applies the view state that depends on loaded data: must-input flags, captions for dimension
	 * mode, locked buttons and the per-row enabling of the scheme group price flag.
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		boolean defaultOn = true;
		boolean defaultOff = false;
		// Match mode is forced on at every bind; clearing the changed flag right after keeps this
		// forced value from marking a freshly opened scheme as edited.
		this.getModel().setValue("enablematch", defaultOn);
		this.getModel().setDataChanged(defaultOff);
		ComboEdit orderEdit = (ComboEdit) this.getControl("order");
		orderEdit.setMustInput(defaultOn);
		setPriceSourceMust();
		this.getView().setEnable(defaultOff, "use");
		// Preset schemes keep the unaudit button disabled.
		if (Boolean.TRUE.equals(this.getModel().getValue("ispreset"))) {
			this.getView().setEnable(false, "bar_unaudit");
		}
		TextEdit targetEditr = (TextEdit) this.getView().getControl("quotesignnamer");
		TextEdit sourceEditr = (TextEdit) this.getView().getControl("sourcesignnamer");
		TextEdit targetEdit = (TextEdit) this.getView().getControl("quotesignname");
		// Only the captions change in dimension mode; the fields and their keys stay the same.
		if (isDimensionMode()) {// dimension mode uses entity field captions
			String sourceText = ResManager.loadKDString("\u6765\u6e90\u5b9e\u4f53\u5b57\u6bb5", "QuoteSchemePlugin_10", "mpscmm-msbd-pricemodel");
			LocaleString sourceTextLocale = new LocaleString(sourceText);
			TextEdit sourceEdit = (TextEdit) this.getView().getControl("sourcesignname");
			sourceEdit.setCaption(sourceTextLocale);
			sourceEditr.setCaption(sourceTextLocale);
			String targetText = ResManager.loadKDString("\u76ee\u6807\u5b9e\u4f53\u5b57\u6bb5", "QuoteSchemePlugin_18", "mpscmm-msbd-pricemodel");
			LocaleString targetTextLocale = new LocaleString(targetText);
			targetEdit.setCaption(targetTextLocale);
			targetEditr.setCaption(targetTextLocale);
		}
		sourceEditr.setMustInput(true);
		targetEditr.setMustInput(true);
		targetEdit.setMustInput(true);

		// A row's scheme group price flag is enabled only when its result source field resolves to
		// a BigDecimal property, as decided by checkSchemeGroupPrice.
		for (int row = 0; row < this.getModel().getEntryRowCount(ENTRYRESULT); row++) {
			if (!checkSchemeGroupPrice(row)){
				this.getView().setEnable(false, row, "schemegroupprice");
			} else {
				this.getView().setEnable(true, row, "schemegroupprice");
			}
		}
	}

	/**
	 * New schemes take the current organisation and preset the quote bill to
	 * msbd_pricetax_expenses, the value isDimensionMode checks for.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		this.getModel().setValue("org", RequestContext.get().getOrgId());
		this.getModel().setValue("quoteentity", "msbd_pricetax_expenses");
	}

	/**
	 * Only rows added to the result entry are handled; each new row gets the same scheme group
	 * price enabling rule that afterBindData applies.
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		super.afterAddRow(e);
		String entryName = e.getEntryProp().getName();
		if (ENTRYRESULT.equals(entryName)) {
			RowDataEntity[] addRows = e.getRowDataEntities();
			for(RowDataEntity addRow : addRows) {
				int rowIndex = addRow.getRowIndex();
				if (!checkSchemeGroupPrice(rowIndex)){
					this.getView().setEnable(false, rowIndex, "schemegroupprice");
				} else {
					this.getView().setEnable(true, rowIndex, "schemegroupprice");
				}
			}
		}
	}


	/**
	 * The keys are tested in separate ifs, but a control has a single key, so at most one branch
	 * runs per click. Each branch shows a tip and stops when a bill it needs is empty.
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control c = (Control) evt.getSource();
		// Mapping entry pickers need both the source bill and the price dimension; the result
		// entry pickers below need only the bill.
		if ("sourcesignname".equalsIgnoreCase(c.getKey())) {
			String msg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ef7\u683c\u6765\u6e90\u5355\u636e\u3002", "QuoteSchemePlugin_5", "mpscmm-msbd-pricemodel");
			if (checkIsEmpty(PRICESOURCEENTITY,msg))return;
			msg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ef7\u683c\u7ef4\u5ea6\u3002", "QuoteSchemePlugin_16", "mpscmm-msbd-pricemodel");
			if (checkIsEmpty(PRICEDIMENSION,msg))return;
			showBillTree(PRICESOURCEENTITY, "sourcesignname");
		}
		if ("quotesignname".equalsIgnoreCase(c.getKey())) {
			String msg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u53d6\u4ef7\u5355\u636e\u3002", "QuoteSchemePlugin_6", "mpscmm-msbd-pricemodel");
			if (checkIsEmpty(QUOTEENTITY,msg))return;
			msg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ef7\u683c\u7ef4\u5ea6\u3002", "QuoteSchemePlugin_16", "mpscmm-msbd-pricemodel");
			if (checkIsEmpty(PRICEDIMENSION,msg))return;
			showBillTree(QUOTEENTITY, "quotesignname");
		}

		if ("sourcesignnamer".equalsIgnoreCase(c.getKey())) {
			String msg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ef7\u683c\u6765\u6e90\u5355\u636e\u3002", "QuoteSchemePlugin_5", "mpscmm-msbd-pricemodel");
			if (checkIsEmpty(PRICESOURCEENTITY,msg))return;
			showBillTree(PRICESOURCEENTITY, "sourcesignnamer");
		}

		if ("quotesignnamer".equalsIgnoreCase(c.getKey())) {
			String msg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u53d6\u4ef7\u5355\u636e\u3002", "QuoteSchemePlugin_6", "mpscmm-msbd-pricemodel");
			if (checkIsEmpty(QUOTEENTITY,msg))return;
			showBillTree(QUOTEENTITY, "quotesignnamer");
		}

		if ("sortsignname".equalsIgnoreCase(c.getKey())) {
			showSortBillTree();
		}

		// Opens the condition editor over the full source bill tree, non-physical fields included.
		// The edited condition comes back to closedCallBack under the "sourcesetting" action id.
		if ("sourcesetting".equalsIgnoreCase(c.getKey())) {
			String msg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ef7\u683c\u6765\u6e90\u5355\u636e\u3002", "QuoteSchemePlugin_5", "mpscmm-msbd-pricemodel");
			if (checkIsEmpty(PRICESOURCEENTITY,msg))return;
			// Cannot be null here, because checkIsEmpty returned early otherwise.
			DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(PRICESOURCEENTITY);
			String sourceNumber = sourceBill.getString("number");
			MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceEntityType, null, (IDataEntityProperty) null);
			parameter.setOnlyPhysicsField(false);
			TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
			// buildFullFormula merges the saved condition with what the filter grid currently
			// holds, so the editor starts from the grid's latest state.
			showConditionForm(buildFullFormula(), sourceNumber, SerializationUtils.toJsonString(treeNode), "sourcesetting");
		}
	}

	/**
	 * Each toolbar button runs autoMatchFields on its own entry, using that entry's field key and
	 * caption columns.
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String itemKey = evt.getItemKey();
		if ("btnautomatchfield".equals(itemKey)) {
			this.autoMatchFields(ENTRYENTITY, SOURCESIGN, QUOTESIGN, QUOTESIGNNAME);
		}
		if ("automatch".equals(itemKey)) {
			this.autoMatchFields(ENTRYRESULT, SOURCESIGNR, QUOTESIGNR, QUOTESIGNNAMER);
		}
	}

	/**
	 * The price dimension lookup is cancelled with a tip while no source bill is chosen. The quote
	 * bill lookup never lists msbd_pricetax_expenses, so that bill comes only from the default set
	 * in afterCreateNewData.
	 */
	@Override
	public void beforeF7Select(BeforeF7SelectEvent e) {
		String fieldKey = e.getProperty().getName();
		switch (fieldKey) {
			case PRICEDIMENSION:
				DynamicObject priceSource = (DynamicObject) this.getModel().getValue(PRICESOURCEENTITY);
				if (priceSource == null) {
					this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ef7\u683c\u6765\u6e90\u5355\u636e\u3002",
							"QuoteSchemePlugin_5", "mpscmm-msbd-pricemodel"));
					e.setCancel(true);
				}
				break;
			case QUOTEENTITY:
				ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
				formShowParameter.getListFilterParameter().getQFilters()
						.add(new QFilter("number", "!=", "msbd_pricetax_expenses"));
				break;
			default:
				break;
		}
	}

	/**
	 * Reacts to field edits. Most branches either ask for confirmation before a bill or dimension
	 * change takes effect, or keep a field key in step with its caption.
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// A stop flag in the page cache is set around programmatic restores; returning here keeps
		// those writes from reopening dialogs or re-running checks.
		if (PropertyChangeHelper.isStopChange(this.getPageCache())) {
			return;
		}

		String key = e.getProperty().getName();
		// Only the first change set entry is read, so the value and row of a single edited cell
		// drive every branch.
		Object newValue = e.getChangeSet()[0].getNewValue();
		Object oldValue = e.getChangeSet()[0].getOldValue();
		int row = e.getChangeSet()[0].getRowIndex();
		DynamicObject dy;
		DynamicObject dys;
		switch (key) {
			case PRICESOURCEENTITY:
				// checkRef reverts the field and returns true when the saved scheme is already
				// referenced. Otherwise, a change from an earlier bill stores its number and may
				// ask for confirmation, while a first selection just rebuilds the filter grid
				// outside dimension mode.
				dy = (DynamicObject) oldValue;
				if (!checkRef(key, dy)) {
					if (oldValue != null) {
						this.getPageCache().put(PRICESOURCEENTITYOLDVALUE, dy.get("number").toString());
						confirmSourceChange();
					} else {
						if (!isDimensionMode()) {
							sourceBillChanged(PRICESOURCEENTITY, FILTERGRIDAP);
							bindUnParseCols("quotesourceconditon", FILTERGRIDAP);
						}
					}
				}
				break;
			case QUOTEENTITY:
				dys = (DynamicObject) oldValue;
				// Because of short-circuit evaluation, checkRef runs only when there was an
				// earlier quote bill; a first selection passes without any check.
				if (oldValue != null && !checkRef(key, dys)) {
					this.getPageCache().put(PRICEQUOTEOLDVALUE, dys.get("number").toString());
					confirmQuoteChange();
				}
				break;
			case SOURCESIGNNAME:
				// Clearing a caption to an empty string also clears the hidden field key of that
				// row, so the two never disagree. A null new value leaves the key alone.
				if (newValue != null && StringUtils.isEmpty(newValue.toString())) {
					this.getModel().setValue(SOURCESIGN, null, row);
				}
				break;
			case SOURCESIGNNAMER:
				if (newValue != null && StringUtils.isEmpty(newValue.toString())) {
					this.getModel().setValue(SOURCESIGNR, null, row);
				}
				// Any edit of the result source caption unticks the scheme group price on that
				// row, because its numeric type must be checked again.
				this.getModel().setValue(SCHEMEGROUPPRICE, Boolean.FALSE, row);
				break;
			case QUOTESIGNNAME:
				if (newValue != null && StringUtils.isEmpty(newValue.toString())) {
					this.getModel().setValue(QUOTESIGN, null, row);
				}
				break;
			case QUOTESIGNNAMER:
				if (newValue != null && StringUtils.isEmpty(newValue.toString())) {
					this.getModel().setValue(QUOTESIGNR, null, row);
				}
				break;
			case SORTSIGNNAME:
				// Unlike the other caption branches, isBlank treats whitespace-only text as
				// cleared too.
				if (newValue != null && StringUtils.isBlank(newValue.toString())) {
					this.getModel().setValue(SORTSIGN, null, row);
				}
				break;
			case MATCHFLAG:
				// Switching a row to CONFIGURED keeps only field keys that suit configured-code
				// matching. The quote key must be a basedata field on bd_configuredcode. The
				// source key is checked against rules that differ in dimension mode. A key that
				// fails is cleared together with its caption.
				if (newValue != null && OperatorEnum.CONFIGURED.getValue().equals(newValue)) {
					DynamicObject entryInfo = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(row);
					String quoteSign = entryInfo.getString(QUOTESIGN);
					DynamicObject bill = (DynamicObject) this.getModel().getValue(QUOTEENTITY);
					if (bill != null) {
						String number = bill.getString("number");
						MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
						if (StringUtils.isNotEmpty(quoteSign)) {
							IDataEntityProperty currentProp = DataSetHelper.findPropertys(dataEntityType, quoteSign);
							if (currentProp instanceof BasedataProp) {
								if (!"bd_configuredcode"
										.equals(((BasedataProp) currentProp).getBaseEntityId())) {
									this.getModel().setValue(QUOTESIGN, null, row);
									this.getModel().setValue(QUOTESIGNNAME, null, row);
								}
							} else {
								this.getModel().setValue(QUOTESIGN, null, row);
								this.getModel().setValue(QUOTESIGNNAME, null, row);
							}
						}
					}
					String sourceSign = entryInfo.getString(SOURCESIGN);
					DynamicObject sourcebill = (DynamicObject) this.getModel().getValue(PRICESOURCEENTITY);
					if (sourcebill != null) {
						String number = sourcebill.getString("number");
						if (isDimensionMode()) {// dimension mode reads fields from the price tax entity
							number = "msbd_pricetax_expenses";
						}
						MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(number);
						if (StringUtils.isNotEmpty(sourceSign)) {
							IDataEntityProperty currentProp = DataSetHelper.findPropertys(sourceEntityType, sourceSign);
							// In dimension mode the source field is kept only if its parent is
							// named featurevalue or the field itself is kitnumber.
							if (isDimensionMode()) {
								if (!("featurevalue".equals(currentProp.getParent().getName())
										|| "kitnumber".equals(currentProp.getName()))) {
									this.getModel().setValue(SOURCESIGN, null, row);
									this.getModel().setValue(SOURCESIGNNAME, null, row);
								}
							} else {
								// Outside dimension mode, a basedata source field must point to
								// pdm_featuredefinition; any other field must be a TextProp whose
								// parent is not named pdm_featuredefinition.
								if (currentProp instanceof BasedataProp) {
									if (!"pdm_featuredefinition"
											.equals(((BasedataProp) currentProp).getBaseEntityId()))
									{
										this.getModel().setValue(SOURCESIGN, null, row);
										this.getModel().setValue(SOURCESIGNNAME, null, row);
									}
								} else {
									if (!(currentProp instanceof TextProp
											&& !"pdm_featuredefinition"
											.equals(currentProp.getParent().getName()))) {
										this.getModel().setValue(SOURCESIGN, null, row);
										this.getModel().setValue(SOURCESIGNNAME, null, row);
									}
								}
							}
						}
					}
				}
				break;
			case SCHEMEGROUPPRICE:
				// Ticking requires a result source field that resolves to a BigDecimal property.
				// Any failure shows a tip and sets the flag back to false. Unticking does nothing
				// here, so the writes that untick other rows cause no loops.
				Boolean schemeGroupPrice = (Boolean) newValue;
				if (schemeGroupPrice) {
					String sourceSign = (String) this.getModel().getValue(SOURCESIGNR, row);
					if (StringUtils.isEmpty(sourceSign)) {
						if (isDimensionMode()) {
							this.getView().showTipNotification(
									ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u6765\u6e90\u5b9e\u4f53\u5b57\u6bb5\u201d\u3002", "QuoteSchemePlugin_19", "mpscmm-msbd-pricemodel"));
						} else {
							this.getView().showTipNotification(
									ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u201c\u4ef7\u683c\u6765\u6e90\u5b57\u6bb5\u201d\u3002", "QuoteSchemePlugin_12", "mpscmm-msbd-pricemodel"));
						}
						this.getModel().setValue(SCHEMEGROUPPRICE, Boolean.FALSE);
						break;
					}
					// A null property means the stored key could not be resolved on the source
					// metadata, and it is handled like a non-numeric field.
					IDataEntityProperty iDataEntityProperty = getPriceSourceFieldProperty(row);
					if (iDataEntityProperty != null) {
						Class<?> type = iDataEntityProperty.getPropertyType();
						if (type != null && BigDecimal.class.isAssignableFrom(type)) {
							// only one row may be the scheme group price
							for (int i = 0; i < this.getModel().getEntryRowCount(ENTRYRESULT); i++) {
								if (row != i) {
									this.getModel().setValue(SCHEMEGROUPPRICE, Boolean.FALSE, i);
								}
							}
						} else {
							if (isDimensionMode()) {
								this.getView().showTipNotification(
										ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u503c\u7c7b\u578b\u7684\u201c\u6765\u6e90\u5b9e\u4f53\u5b57\u6bb5\u201d\u914d\u7f6e\u4e3a\u201c\u4f5c\u4e3a\u65b9\u6848\u7ec4\u4ef7\u683c\u201d\u3002", "QuoteSchemePlugin_20", "mpscmm-msbd-pricemodel"));
							} else {
								this.getView().showTipNotification(
										ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u503c\u7c7b\u578b\u7684\u201c\u4ef7\u683c\u6765\u6e90\u5b57\u6bb5\u201d\u914d\u7f6e\u4e3a\u201c\u4f5c\u4e3a\u65b9\u6848\u7ec4\u4ef7\u683c\u201d\u3002", "QuoteSchemePlugin_11", "mpscmm-msbd-pricemodel"));
							}
							this.getModel().setValue(SCHEMEGROUPPRICE, Boolean.FALSE);
						}
					} else {
						if (isDimensionMode()) {
							this.getView().showTipNotification(
									ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u503c\u7c7b\u578b\u7684\u201c\u6765\u6e90\u5b9e\u4f53\u5b57\u6bb5\u201d\u914d\u7f6e\u4e3a\u201c\u4f5c\u4e3a\u65b9\u6848\u7ec4\u4ef7\u683c\u201d\u3002", "QuoteSchemePlugin_20", "mpscmm-msbd-pricemodel"));
						} else {
							this.getView().showTipNotification(
									ResManager.loadKDString("\u8bf7\u9009\u62e9\u6570\u503c\u7c7b\u578b\u7684\u201c\u4ef7\u683c\u6765\u6e90\u5b57\u6bb5\u201d\u914d\u7f6e\u4e3a\u201c\u4f5c\u4e3a\u65b9\u6848\u7ec4\u4ef7\u683c\u201d\u3002", "QuoteSchemePlugin_11", "mpscmm-msbd-pricemodel"));
						}
						this.getModel().setValue(SCHEMEGROUPPRICE, Boolean.FALSE);
					}

				}
				break;
			case ENABLEMATCH:
				// Toggling match mode does not count as an edit of the scheme.
				this.getModel().setDataChanged(false);
				break;
			case EXPANDPARAM:
				// isRealChanged filters out writes that keep the same value, so must-input is only
				// re-evaluated on a real change.
				if (CommonUtils.isRealChanged(oldValue, newValue)) {
					this.setPriceSourceMust();
				}
				break;
			case PRICEDIMENSION:
				DynamicObject dyOld;
				// A cleared dimension is written back under the stop flag, so this same branch
				// does not run again for the restore.
				if (newValue == null) {
					PropertyChangeHelper.stopChange(this.getPageCache());
					// the price dimension cannot be cleared, restore the old value
					this.getModel().setValue(PRICEDIMENSION, oldValue);
					PropertyChangeHelper.release(this.getPageCache());
					break;
				}
				// A real change from an earlier dimension stores the old primary key and asks
				// before rebuilding; a first choice fills the mapping entry right away.
				if (CommonUtils.isRealChanged(oldValue, newValue)) {
					if (oldValue != null) {
						dyOld = (DynamicObject) oldValue;
						this.getPageCache().put(PRICEDIMENSIONOLDVALUE, dyOld.getPkValue().toString());
						confirmDimensionChange();
					} else {
						initConditionEntryByDimension();
					}
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Resolves the metadata property of a result row's source field. It reads the row's key, loads
	 * the source bill's entity (or msbd_pricetax_expenses in dimension mode), strips a leading
	 * entry name and looks the rest up in getAllFields. It returns null when the bill or key is
	 * missing or nothing matches.
	 */
	private IDataEntityProperty getPriceSourceFieldProperty(int row) {
		String sourceSign = (String) this.getModel().getValue(SOURCESIGNR, row);
		DynamicObject priceSourceEntity = (DynamicObject)this.getModel().getValue(PRICESOURCEENTITY);
		if (priceSourceEntity != null && !StringUtils.isEmpty(sourceSign)) {
			String number = priceSourceEntity.getString("number");
			if (isDimensionMode()) {
				number = "msbd_pricetax_expenses";
			}
			MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
			sourceSign = AdvancedPricingHelper.subEntryField(sourceSign, dataEntityType);
			if (StringUtils.isNotEmpty(sourceSign)) {
				Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
				IDataEntityProperty iDataEntityProperty = allFields.get(sourceSign);
				return iDataEntityProperty;
			}
		}
		return null;
	}

	/**
	 * Asks only when the change would discard something: a filled mapping field, a non-empty
	 * filter grid condition, or any sort row. Otherwise no dialog appears, and the new bill stays
	 * without entries being reset.
	 */
	private void confirmSourceChange() {
		DynamicObjectCollection mappingEntry = this.getModel().getEntryEntity(ENTRYENTITY);
		if ((mappingEntry.size() > 0 && confirmMappingField()) ||
				StringUtils.isNotEmpty(getFilterGridCondition(FILTERGRIDAP)) ||
				this.getModel().getEntryRowCount(PRICESORTENTITY)>0) {
			ConfirmCallBackListener confirmCallBack = new ConfirmCallBackListener(CHANGESOURCEBILL, this);
			// Dimension mode uses its own message, because confirming there clears the dimension
			// and all three entries instead of just the source columns.
			if (isDimensionMode()) {
				this.getView()
						.showConfirm(
								ResManager.loadKDString("\u5207\u6362\u6216\u6e05\u9664\u201c\u4ef7\u683c\u6765\u6e90\u5355\u636e\u201d\u5c06\u4f1a\u6e05\u7a7a\u4ef7\u683c\u7ef4\u5ea6\u3001\u53d6\u4ef7\u6761\u4ef6\u6620\u5c04\u3001\u53d6\u4ef7\u7ed3\u679c\u6620\u5c04\u548c\u4ef7\u683c\u6392\u5e8f\uff0c\u662f\u5426\u7ee7\u7eed\u4fee\u6539\uff1f",
										"QuoteSchemePlugin_15", "mpscmm-msbd-pricemodel"),
								MessageBoxOptions.YesNo, confirmCallBack);
			} else {
				this.getView()
						.showConfirm(
								ResManager.loadKDString("\u5207\u6362\u6216\u6e05\u9664\u201c\u4ef7\u683c\u6765\u6e90\u5355\u636e\u201d\u5c06\u4f1a\u6e05\u7a7a\u201c\u53d6\u4ef7\u6761\u4ef6\u6620\u5c04.\u4ef7\u683c\u6765\u6e90\u5b57\u6bb5\u201d\u3001\u201c\u53d6\u4ef7\u7ed3\u679c\u6620\u5c04.\u4ef7\u683c\u6765\u6e90\u5b57\u6bb5\u201d\u548c\u201c\u4ef7\u683c\u6392\u5e8f\u201d\uff0c\u662f\u5426\u7ee7\u7eed\u4fee\u6539\uff1f",
										"QuoteSchemePlugin_0", "mpscmm-msbd-pricemodel"),
								MessageBoxOptions.YesNo, confirmCallBack);
			}
		}
	}

	/**
	 * Always asks, because a new dimension replaces the whole condition mapping entry; the answer
	 * arrives in confirmCallBack under the same id as the cache key.
	 */
	private void confirmDimensionChange() {
		ConfirmCallBackListener confirmCallBack =new ConfirmCallBackListener(PRICEDIMENSIONOLDVALUE, this);
		this.getView().showConfirm(ResManager
				.loadKDString(
						"\u5207\u6362\u201c\u4ef7\u683c\u7ef4\u5ea6\u201d\uff0c\u53d6\u4ef7\u6761\u4ef6\u6620\u5c04\u5206\u5f55\u4fe1\u606f\u5c06\u6309\u5207\u6362\u540e\u7684\u201c\u4ef7\u683c\u7ef4\u5ea6\u201d\u91cd\u65b0\u8d4b\u503c\uff0c\u662f\u5426\u7ee7\u7eed\u4fee\u6539\uff1f",
						"QuoteSchemePlugin_14", "mpscmm-msbd-pricemodel"),
				MessageBoxOptions.YesNo, confirmCallBack);
	}

	/**
	 * Asks only when a mapping entry row has a source or quote field filled in; an empty mapping
	 * entry lets the new quote bill stand without a dialog.
	 */
	private void confirmQuoteChange() {
		DynamicObjectCollection mappingEntry = this.getModel().getEntryEntity(ENTRYENTITY);
		if (mappingEntry.size() > 0 && confirmMappingField()) {
			ConfirmCallBackListener confirmCallBack =new ConfirmCallBackListener(CHANGEQUOTEBILL, this);
			this.getView().showConfirm(ResManager
					.loadKDString(
							"\u5207\u6362\u6216\u6e05\u9664\u201c\u53d6\u4ef7\u5355\u636e\u201d\u5c06\u4f1a\u6e05\u7a7a\u201c\u53d6\u4ef7\u6761\u4ef6\u6620\u5c04.\u53d6\u4ef7\u5355\u636e\u5b57\u6bb5\u201d\u548c\u201c\u53d6\u4ef7\u7ed3\u679c\u6620\u5c04. \u53d6\u4ef7\u5355\u636e\u5b57\u6bb5\u201d\uff0c\u662f\u5426\u7ee7\u7eed\u4fee\u6539\uff1f",
							"QuoteSchemePlugin_1", "mpscmm-msbd-pricemodel"),
					MessageBoxOptions.YesNo, confirmCallBack);
		}
	}

	/**
	 * Returns TRUE at the first row with a non-blank source or quote key; an empty entry or one
	 * with only blank keys returns FALSE.
	 */
	private Boolean confirmMappingField() {
		DynamicObjectCollection mappingEntry = this.getModel().getEntryEntity(ENTRYENTITY);
		for (DynamicObject entry : mappingEntry) {
			String source = entry.getString("sourcesign");
			String quote = entry.getString("quotesign");
			if (StringUtils.isNotBlank(source) || StringUtils.isNotBlank(quote)) {
				return Boolean.TRUE;
			}
		}
		return Boolean.FALSE;
	}

	/**
	 * Before save or submit, the filter grid's condition is serialized into quotesourceconditon so
	 * the persisted scheme carries what the user sees. Other operations leave it untouched.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		String key = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("save".equals(key) || "submit".equals(key)) {
			IDataModel model = this.getModel();
			String sourceFs = this.getFilterGridCondition(FILTERGRIDAP);
			model.setValue("quotesourceconditon", sourceFs);
		}

	}

	/**
	 * Rows generated from the price dimension cannot be deleted.
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		super.beforeDeleteRow(e);
		int[] deleteRows = e.getRowIndexs();
		// Only the condition mapping entry is guarded. One protected row among the selected rows
		// cancels the whole deletion, not just that row.
		if (ENTRYENTITY.equals(e.getEntryProp().getName())) {
			for (int index : deleteRows) {
				// issumdimension is set to TRUE by initConditionEntryByDimension for every row it
				// fills from the price dimension.
				boolean isDimension = (Boolean) getModel().getValue("issumdimension", index);
				if (isDimension) {
					String msg = ResManager.loadKDString("\u4ef7\u683c\u7ef4\u5ea6\u6761\u4ef6\u884c\u4e0d\u80fd\u88ab\u5220\u9664\u3002", "QuoteSchemePlugin_17", "mpscmm-msbd-pricemodel");
					this.getView().showTipNotification(msg);
					e.setCancel(true);
					return;
				}
			}
		}
	}

	/**
	 * Applies or reverts the change held back by a confirmation dialog. Every branch uses the old
	 * value that propertyChanged stored in the page cache under the matching key.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		String key = evt.getCallBackId();
		DynamicObjectCollection entitys;
		DynamicObjectCollection rEntitys;
		switch (key) {
			case CHANGESOURCEBILL:
				if ("Yes".equals(evt.getResultValue())) {
					// Source fields are cleared straight on the row objects rather than through
					// the model, so the two updateView calls are needed to show the change.
					if (!isDimensionMode()) {
						entitys = this.getModel().getEntryEntity(ENTRYENTITY);
						for (int i = 0; i < entitys.size(); i++) {
							((DynamicObject) entitys.get(i)).set(SOURCESIGNNAME, null);
							((DynamicObject) entitys.get(i)).set(SOURCESIGN, null);
						}

						rEntitys = this.getModel().getEntryEntity(ENTRYRESULT);
						for(int i = 0;i<rEntitys.size();i++)
						{
							((DynamicObject) rEntitys.get(i)).set(SOURCESIGNNAMER, null);
							((DynamicObject) rEntitys.get(i)).set(SOURCESIGNR, null);
						}

						this.getView().updateView("entryentity");
						this.getView().updateView("entryresult");

						// The sort entry is reset to one blank row, and the stored condition is
						// cleared before the grid is rebuilt. bindUnParseCols then loads an empty
						// condition for the new bill.
						this.getModel().deleteEntryData("pricesortentity");
						this.getModel().createNewEntryRow("pricesortentity");
						this.getModel().setValue("quotesourceconditon", null);
						sourceBillChanged(PRICESOURCEENTITY, FILTERGRIDAP);
						bindUnParseCols("quotesourceconditon", FILTERGRIDAP);
					} else {
						// The stop flag keeps the null written to the dimension from reaching the
						// propertyChanged branch that restores a cleared dimension. All three
						// entries are then reset to a single blank row each.
						PropertyChangeHelper.stopChange(this.getPageCache());
						this.getModel().setValue(PRICEDIMENSION,null);
						this.getModel().deleteEntryData("entryentity");
						this.getModel().deleteEntryData("entryresult");
						this.getModel().deleteEntryData("pricesortentity");
						this.getModel().createNewEntryRow("entryentity");
						this.getModel().createNewEntryRow("entryresult");
						this.getModel().createNewEntryRow("pricesortentity");
						PropertyChangeHelper.release(this.getPageCache());
					}
				} else {
					// "No" puts back the earlier source bill by the number kept in the cache,
					// under the stop flag, so no new confirmation is asked.
					String pricesourceentityOldValue = this.getPageCache().get(PRICESOURCEENTITYOLDVALUE);
					PropertyChangeHelper.stopChange(this.getPageCache());
					this.getModel().setValue(PRICESOURCEENTITY, pricesourceentityOldValue);
					PropertyChangeHelper.release(this.getPageCache());
				}
				break;
			case CHANGEQUOTEBILL:
				if ("Yes".equals(evt.getResultValue())) {
					// Quote fields of both entries are cleared directly on the row objects, so
					// both entries are refreshed by hand afterwards.
					entitys = this.getModel().getEntryEntity(ENTRYENTITY);
					int size = entitys.size();
					for (int i = 0; i < size; i++) {
						((DynamicObject) entitys.get(i)).set(QUOTESIGNNAME, null);
						((DynamicObject) entitys.get(i)).set(QUOTESIGN, null);
					}
					rEntitys = this.getModel().getEntryEntity(ENTRYRESULT);
					for(int i = 0;i<rEntitys.size();i++)
					{
						((DynamicObject) rEntitys.get(i)).set(QUOTESIGNNAMER, null);
						((DynamicObject) rEntitys.get(i)).set(QUOTESIGNR, null);
					}

					this.getView().updateView("entryentity");
					this.getView().updateView("entryresult");
				} else {
					// The old quote bill is restored between beginInit and endInit instead of
					// under the stop flag used elsewhere, and its field is then refreshed on the
					// view.
					String pricequoteOldValue = this.getPageCache().get(PRICEQUOTEOLDVALUE);
					this.getModel().beginInit();
					this.getModel().setValue(QUOTEENTITY, pricequoteOldValue);
					this.getModel().endInit();
					this.getView().updateView("quoteentity");
				}
				break;
			case PRICEDIMENSIONOLDVALUE:
				// "Yes" rebuilds the mapping entry from the new dimension; "No" writes the cached
				// primary key back under the stop flag.
				if ("Yes".equals(evt.getResultValue())) {
					initConditionEntryByDimension();
				} else {
					String priceDimension = this.getPageCache().get(PRICEDIMENSIONOLDVALUE);
					PropertyChangeHelper.stopChange(this.getPageCache());
					this.getModel().setValue(PRICEDIMENSION, priceDimension);
					PropertyChangeHelper.release(this.getPageCache());
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Serializes the grid's current filter condition to JSON, or returns an empty string when the
	 * grid control is not on the view.
	 */
	private String getFilterGridCondition(String gridName) {
		FilterGrid grid = (FilterGrid) this.getControl(gridName);
		if(grid == null){
			return "";
		}
		FilterCondition condition = grid.getFilterGridState().getFilterCondition();
		String jsonStr = SerializationUtils.toJsonString(condition);
		return jsonStr;
	}

	/**
	 * Rebuilds the filter grid columns from the selected bill.
	 */
	private void sourceBillChanged(String billName,String filterGridap) {
		DynamicObject bill = (DynamicObject) this.getModel().getValue(billName);
		MainEntityType dataEntityType = null;
		if (bill != null) {
			String number = bill.getString("number");
			dataEntityType = MetadataServiceHelper.getDataEntityType(number);
		}
		setCols4FilterGrid(dataEntityType,filterGridap);
	}

	/**
	 * Columns and entity number are set only for a known entity; either way updateView pushes the
	 * new state to the client.
	 */
	private void setCols4FilterGrid(MainEntityType entityType, String controlName) {
		FilterGrid filterGrid = (FilterGrid) this.getView().getControl(controlName);
		EntityTypeUtil helper = new EntityTypeUtil();
		if(entityType == null){
			filterGrid.setFilterColumns(Collections.EMPTY_LIST);
		} else {
			List<Map<String, Object>> cols = helper.getFilterColumns(entityType);
			filterGrid.setEntityNumber(entityType.getName());
			filterGrid.setFilterColumns(cols);
		}
		this.getView().updateView(controlName);
	}


	/**
	 * Loads the saved condition into the filter grid.
	 */
	private void bindUnParseCols(String priceConditionField,String gridap) {
		// The stored text is parsed into a condition; when parsing gives null, an empty condition
		// is set so the grid always receives a value.
		String priceSourceFsStr = this.getModel().getDataEntity().getString(priceConditionField);
		FilterCondition condition = PriceHelper.convertStringToCondition(priceSourceFsStr);
		if (condition == null) {
			condition = new FilterCondition();
		}
		FilterGrid reserveFilter = (FilterGrid) this.getControl(gridap);
		reserveFilter.SetValue(condition);
	}

	/*
	 * Shows the numeric and date fields of the price source bill for sorting.
	 */
	private void showSortBillTree() {
		// Offers only Integer, BigDecimal and Date fields. Header fields come first, then entry
		// fields keyed and captioned as "entry.field".
		DynamicObjectCollection entries = this.getModel().getEntryEntity(ENTRYENTITY);
		if (null == entries) {
			this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u5148\u586b\u5199\u5b57\u6bb5\u6620\u5c04\u5206\u5f55\u3002", "QuoteSchemePlugin_2", "mpscmm-msbd-pricemodel"));
			return;
		}

		String msg = ResManager.loadKDString("\u8bf7\u5148\u9009\u62e9\u4ef7\u683c\u6765\u6e90\u5355\u636e\u3002", "QuoteSchemePlugin_3", "mpscmm-msbd-pricemodel");
		// checkIsEmpty shows the tip and stops when no source bill is chosen.
		if (checkIsEmpty(PRICESOURCEENTITY,msg))return;

		DynamicObject quoteSrcType = (DynamicObject) this.getModel().getValue(PRICESOURCEENTITY);
		if (quoteSrcType == null) {
			return;
		}
		String number = quoteSrcType.getString("number");
		MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(number);
		Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
		List<String[]> sortFieldsList = new ArrayList<>();
		List<String[]> sortEntryFieldsList = new ArrayList<>();
		allFields.forEach((k, v) -> {
			Class<?> propertyType = v.getPropertyType();
			// only integer, decimal and date fields can be sorted
			if (Integer.class.isAssignableFrom(propertyType) || BigDecimal.class.isAssignableFrom(propertyType)
					|| Date.class.isAssignableFrom(propertyType)) {
				String parentName = v.getParent().getName();
				// A field counts as a header field when its parent is the bill itself or its
				// parent name contains "lk". Any other parent is treated as an entry, so a qty
				// field in entry billentry is offered as "billentry.qty".
				if (number.equals(parentName) || parentName.contains("lk")) {
					String[] fields = new String[2];
					String sourceSign = v.getName();
					String sourceSignName = v.getDisplayName().getLocaleValue();
					EntityParseHelper.buildPropFullCaption(dataEntityType, sourceSign);
					fields[0] = sourceSign;
					fields[1] = sourceSignName;
					sortFieldsList.add(fields);
				} else {
					String[] entryFields = new String[2];
					String sourceSign = parentName.concat(".").concat(v.getName());
					String sourceSignName = v.getParent().getDisplayName().getLocaleValue().concat(".")
							.concat(v.getDisplayName().getLocaleValue());
					EntityParseHelper.buildPropFullCaption(dataEntityType, sourceSign);
					entryFields[0] = sourceSign;
					entryFields[1] = sourceSignName;
					sortEntryFieldsList.add(entryFields);
				}
			}
		});

		List<String[]> allSortFieldsList = new ArrayList<>(sortFieldsList.size() + sortEntryFieldsList.size());
		allSortFieldsList.addAll(sortFieldsList);
		allSortFieldsList.addAll(sortEntryFieldsList);
		// An empty list shows a tip instead of opening an empty picker.
		if (allSortFieldsList.size() != 0) {
			buildSortFieldsTree(allSortFieldsList);
		} else {
			this.getView().showTipNotification(
					ResManager.loadKDString("\u4ef7\u683c\u6765\u6e90\u5355\u636e\u4e2d\u6ca1\u6709\u53ef\u53c2\u4e0e\u6392\u5e8f\u7684\u5b57\u6bb5\uff1a\u53c2\u4e0e\u6392\u5e8f\u7684\u5b57\u6bb5\u5fc5\u987b\u662f\u6570\u503c\u578b\u6216\u65e5\u671f\u578b\u3002",
							"QuoteSchemePlugin_4", "mpscmm-msbd-pricemodel"));
		}
	}

	/*
	 * Builds the sort field tree: header fields directly under the root, entry fields under their entry node.
	 */
	private void buildSortFieldsTree(List<String[]> allSortFieldsList) {
		// The root carries the bill number and name. A one-segment key becomes a direct child. The
		// first key of an entry creates that entry's node and records its number, and later keys
		// of the same entry are added under it. For example, billentry.qty and billentry.price end
		// up as two children of one billentry node.
		DynamicObject priceSource = (DynamicObject) this.getModel().getValue(PRICESOURCEENTITY);
		String rootName = priceSource.getString(NAME);
		String rootNumber = priceSource.getString(NUMBER);

		TreeNode root = new TreeNode();
		root.setId(rootNumber);
		root.setText(rootName);

		ArrayList<String> entryNumbers = new ArrayList<String>();
		for (String[] sortFields : allSortFieldsList) {
			String nodeNumber = sortFields[0];
			String nodeName = sortFields[1];
			String[] splitNumber = nodeNumber.split("\\.");
			if (splitNumber.length == 1) {
				TreeNode child = new TreeNode();
				child.setText(nodeName);
				child.setId(nodeNumber);
				root.addChild(child);
			} else if (splitNumber.length > 1) {
				String[] splitName = nodeName.split("\\.");
				if (entryNumbers.contains(splitNumber[0])) {
					// The existing entry node is found again by its caption at depth 1, not by its
					// number; only the first two segments of a key are used.
					TreeNode child = root.getTreeNodeByText(splitName[0], 1);
					TreeNode grandSon = new TreeNode();
					grandSon.setId(splitNumber[1]);
					grandSon.setText(splitName[1]);
					child.addChild(grandSon);
				} else {
					TreeNode child = new TreeNode();
					child.setText(splitName[0]);
					child.setId(splitNumber[0]);
					root.addChild(child);
					TreeNode grandSon = new TreeNode();
					grandSon.setId(splitNumber[1]);
					grandSon.setText(splitName[1]);
					child.addChild(grandSon);
					entryNumbers.add(splitNumber[0]);
				}
			}
		}
		root.setIsOpened(true);
		// Returns without opening the picker when the root has no children.
		if (root.getChildren() == null) {
			return;
		}
		showSrcFieldForm(root, SORTSIGNNAME);
	}

	/**
	 * Shows the field tree of the selected bill.
	 *
	 * @param selectBill the bill whose fields are listed
	 * @param fieldKey   the field that receives the selection
	 */
	public void showBillTree(String selectBill, String fieldKey) {
		// Builds the field tree of one bill and opens the picker for one caption field. When the
		// counterpart field on the other bill is already set and match mode is on, only fields of
		// a matching type are offered. Mapping-field trees are then pruned, and dimension-mode
		// trees are flattened by one level.
		String currentBill;
		String anotherBill;
		if (PRICESOURCEENTITY.equals(selectBill)) {
			currentBill = PRICESOURCEENTITY;
			anotherBill = QUOTEENTITY;
		} else {
			currentBill = QUOTEENTITY;
			anotherBill = PRICESOURCEENTITY;
		}
		// Non-null here, because every caller in click checks this bill first.
		DynamicObject sourceBill = (DynamicObject) this.getModel().getValue(currentBill);
		String sourceNumber = sourceBill.getString("number");
		// In dimension mode the source entity is always msbd_pricetax_expenses, whichever bill is
		// passed.
		if (isDimensionMode()) {
			sourceNumber = "msbd_pricetax_expenses";
		}
		MainEntityType sourceEntityType = MetadataServiceHelper.getDataEntityType(sourceNumber);
		// the field already mapped on the other bill restricts the selectable types
		DynamicObject targetBill = (DynamicObject) this.getModel().getValue(anotherBill);
		String targetFieldValue = "";
		MainEntityType targetEntityType = null;
		if (targetBill != null) {
			String targetNumber = targetBill.getString("number");
			targetEntityType = MetadataServiceHelper.getDataEntityType(targetNumber);
			// The counterpart key is read from the current row of the entry the clicked field
			// belongs to: the result entry for the r-suffixed fields, the mapping entry otherwise.
			if (QUOTESIGNNAMER.equals(fieldKey) || SOURCESIGNNAMER.equals(fieldKey)) {
				int row = this.getModel().getEntryCurrentRowIndex(ENTRYRESULT);
				String matchField = PRICESOURCEENTITY.equals(currentBill) ? QUOTESIGNR : SOURCESIGNR;
				targetFieldValue = ((DynamicObject) this.getModel().getEntryEntity(ENTRYRESULT).get(row))
						.getString(matchField);
			} else {
				int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
				String matchField = PRICESOURCEENTITY.equals(currentBill) ? QUOTESIGN : SOURCESIGN;
				targetFieldValue = ((DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(row))
						.getString(matchField);
			}
		}


		TreeNode treeNode;
		// the primary key is only offered when the entity has a table alias
		boolean includePKField = true;
		// Entities without a table alias never offer their primary key field.
		if (StringUtils.isEmpty(sourceEntityType.getAlias())) {
			includePKField = false;
		}
		boolean isFilterConfigCode = false;
		// A mapping row set to CONFIGURED skips type matching and instead gets the configured-code
		// pruning in removeNodeFromTree.
		if (QUOTESIGNNAME.equals(fieldKey) || SOURCESIGNNAME.equals(fieldKey)) {
			int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
			if (row >= 0) {
				DynamicObject entryInfo = (DynamicObject) this.getModel().getEntryEntity(ENTRYENTITY).get(row);
				String matchFlag = entryInfo.getString(MATCHFLAG);
				if (OperatorEnum.CONFIGURED.getValue().equals(matchFlag)) {
					isFilterConfigCode = true;
				}
			}
		}
		if (targetFieldValue != null && targetEntityType != null && !isFilterConfigCode && !"".equals(targetFieldValue)) {
			// The entry prefix is stripped first, so the lookup works on the counterpart field's
			// own key.
			targetFieldValue = subEntryField(targetFieldValue, targetEntityType);
			IDataEntityProperty targetProperty = DataSetHelper.findPropertys(targetEntityType, targetFieldValue);
			// When the counterpart key no longer resolves, the full tree is offered instead of
			// failing.
			if (targetProperty == null) {
				BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceEntityType, null, (IDataEntityProperty) null);
				parameter.setIncludePKField(includePKField);
				parameter.setOnlyPhysicsField(false);
				treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
			} else {
				Boolean enablematch = (Boolean) this.getModel().getValue(ENABLEMATCH);
				// result source fields in dimension mode are never type-matched
				if (SOURCESIGNNAMER.equals(fieldKey) && isDimensionMode()) {
					enablematch = Boolean.FALSE;
				}
				if (enablematch) {
					// a long target also accepts big integer fields
					if (targetProperty instanceof LongProp) {
						PropTreeBuildOption option = new PropTreeBuildOption(null, LongProp.class);
						option.addMatchedClassTypes(BigIntProp.class);
						option.setOnlyPhysicsField(false);
						option.setIncludePKField(includePKField);
						treeNode = FormTreeBuilder.buildDynamicPropertyTree(sourceEntityType, option);
					} else {
						BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceEntityType, null, targetProperty);
						parameter.setIncludePKField(includePKField);
						parameter.setOnlyPhysicsField(false);
						treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
					}
				} else {
					BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceEntityType, null, (IDataEntityProperty) null);
					parameter.setIncludePKField(includePKField);
					parameter.setOnlyPhysicsField(false);
					treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
				}
			}
		} else {
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(sourceEntityType, null, (IDataEntityProperty) null);
			parameter.setIncludePKField(includePKField);
			parameter.setOnlyPhysicsField(false);
			treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
		}

		// Only the two mapping-entry pickers are pruned; the quote side keeps configured-code
		// fields and the source side keeps feature fields when the row is CONFIGURED.
		if (QUOTESIGNNAME.equals(fieldKey)) {
			removeNodeFromTree(treeNode, sourceEntityType, isFilterConfigCode, true);
			removeNoChildNode(treeNode, sourceEntityType, isFilterConfigCode);
		} else if (SOURCESIGNNAME.equals(fieldKey)) {
			removeNodeFromTree(treeNode, sourceEntityType, isFilterConfigCode, false);
			removeNoChildNode(treeNode, sourceEntityType, isFilterConfigCode);
		}
		// in dimension mode the single top node is flattened into the root
		if (isDimensionMode() && treeNode.getChildren() != null && treeNode.getChildren().size() == 1) {
			TreeNode childNode = treeNode.getChildren().get(0);
			List<TreeNode> grandsons = childNode.getChildren();
			List<String> existFields = new ArrayList<>();
			// fields already used in the result entry are not offered again
			if (grandsons != null && SOURCESIGNNAMER.equals(fieldKey)) {
				// Every non-null result source key, the current row's included, is collected; with
				// sourcesignr values "a" and "b" in two rows, both are left out of the list.
				for (int i = 0; i < this.getModel().getEntryRowCount(ENTRYRESULT); i++) {
					if (this.getModel().getValue(SOURCESIGNR, i) != null) {
						existFields.add((String) this.getModel().getValue(SOURCESIGNR, i));
					}
				}
			}
			if (grandsons != null && (SOURCESIGNNAMER.equals(fieldKey) || QUOTESIGNNAME.equals(fieldKey)
					|| SOURCESIGNNAME.equals(fieldKey))) {
				// Walks backwards so removals keep the remaining indices valid. Nodes that are
				// kept lose their children, so they become leaves for the listed fields, though
				// not for quotesignnamer.
				for (int s = grandsons.size() - 1; s >= 0; s--) {
					if (existFields.contains(grandsons.get(s).getId())) {
						grandsons.remove(s);
					} else {
						grandsons.get(s).setChildren(null);
					}
				}
			}
			treeNode.getChildren().clear();
			treeNode.addChildren(grandsons);
		}
		showSrcFieldForm(treeNode, fieldKey);
	}

	/**
	 * Opens the modal field picker with the tree serialized to JSON; the field key becomes the
	 * close callback's action id that closedCallBack switches on.
	 */
	private void showSrcFieldForm(TreeNode billNode, String fieldKey) {
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId(FORMID_SELECTFIELD);

		String nodesJson = SerializationUtils.toJsonString(billNode);
		showParameter.getCustomParams().put(SOURCETREENODES, nodesJson);

		showParameter.setCloseCallBack(new CloseCallBack(this, fieldKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		Object returnData = e.getReturnData();
		// A picker closed without a choice returns null data and is ignored.
		if (StringUtils.isEmpty(actionId) || returnData == null) {
			return;
		}

		// a selected bill node stands for its primary key
		if (returnData instanceof String) {
			String returnDataStr = (String) returnData;
			String[] returnDataArray = returnDataStr.split("\\.");
			DynamicObject quoteSrcType = (DynamicObject) this.getModel().getValue(PRICESOURCEENTITY);
			DynamicObject quoteQuoteType = (DynamicObject) this.getModel().getValue(QUOTEENTITY);
			if (returnDataArray != null && returnDataArray.length > 0) {
				if (quoteSrcType != null && quoteSrcType.get(ID).equals(returnDataArray[returnDataArray.length - 1])) {
					returnData = "id";
				} else if ("billhead".equals(returnDataArray[returnDataArray.length - 1])) {
					returnData = "id";
				} else if (quoteQuoteType != null && quoteQuoteType.get(ID).equals(returnDataArray[returnDataArray.length - 1])) {
					returnData = "id";
				}
			}
		}
		switch (actionId) {
			case "sourcesignname":
				setCallBackResult(returnData, SOURCESIGNNAME, PRICESOURCEENTITY);
				break;
			case "quotesignname":
				setCallBackResult(returnData, QUOTESIGNNAME, QUOTEENTITY);
				break;
			case "sourcesignnamer":
				setCallBackResult(returnData, SOURCESIGNNAMER, PRICESOURCEENTITY);
				// in dimension mode the quote field mirrors the source field
				if (isDimensionMode()) {
					int row = this.getModel().getEntryCurrentRowIndex(ENTRYRESULT);
					this.getModel().setValue(QUOTESIGNR, this.getModel().getValue(SOURCESIGNR, row), row);
					this.getModel().setValue(QUOTESIGNNAMER, this.getModel().getValue(SOURCESIGNNAMER, row), row);
				}
				break;
			case "quotesignnamer":
				setCallBackResult(returnData, QUOTESIGNNAMER, QUOTEENTITY);
				break;
			case SORTSIGNNAME:
				setCallBackResult(returnData, SORTSIGNNAME, PRICESOURCEENTITY);
				break;
			case "sourcesetting":
				// The editor returns a full condition string. Its filter part is stored as JSON in
				// quotesourceconditon, the raw text in quoteconditon, and the grid is reloaded
				// from the former.
				FilterCondition condition = PriceHelper.convertFullStringToCondition((String) returnData);
				if(condition == null){
					condition = new FilterCondition();
				}
				getModel().setValue("quotesourceconditon", SerializationUtils.toJsonString(condition));
				getModel().setValue("quoteconditon", returnData);
				this.bindUnParseCols("quotesourceconditon",FILTERGRIDAP);
				break;
			default:
				break;
		}
	}

	/**
	 * Turns a picked field key into a stored key and caption. It derives the caption from entity
	 * metadata, adds the entry path to the key, checks the nesting depth for the target column,
	 * then writes both into the current row of the matching entry.
	 */
	private void setCallBackResult(Object returnData, String selectField, String billModel) {
		String fieldId = returnData.toString();
		Object srcBill = this.getModel().getValue(billModel);
		// The bill's primary key is used directly as the entity number for metadata lookups.
		String srcBillId = (String) ((DynamicObject) srcBill).getPkValue();
		// In dimension mode a pick of "id" is dropped without writing anything, except in the sort
		// picker.
		if(isDimensionMode() && !SORTSIGNNAME.equals(selectField) && ID.equals(fieldId)) {
			return;
		}
		if((isDimensionMode()) && PRICESOURCEENTITY.equals(billModel) && !SORTSIGNNAME.equals(selectField)){
			srcBillId = "msbd_pricetax_expenses";
		}
		MainEntityType srcBillMainType = MetadataServiceHelper.getDataEntityType(srcBillId);
		String fieldCaption = EntityParseHelper.buildPropFullCaption(srcBillMainType, fieldId);
		fieldCaption = reduceFieldName(fieldCaption);

		// Only the first segment is looked up. When it belongs to an entry, getEntryFullField
		// prefixes the entry path, and isEntryField records that the field is not on the bill
		// head.
		String[] split = fieldId.split("\\.");
		String tempFieldId = split[0];
		IDataEntityProperty findProperty = srcBillMainType.findProperty(tempFieldId);
		boolean isEntryField = false;
		if (findProperty != null) {
			String parentName = findProperty.getParent().getName();
			fieldId = getEntryFullField(srcBillMainType, fieldId, srcBillId, parentName);
			if (!srcBillId.equals(parentName)) {
				isEntryField = true;
			}
		}

		String[] fieldIds = fieldId.split("\\.");
		// mapping fields may be at most four levels deep, result quote fields must belong to the bill itself
		if (SOURCESIGNNAME.equals(selectField) || QUOTESIGNNAME.equals(selectField)
				|| SOURCESIGNNAMER.equals(selectField)) {
			// Keys deeper than four segments are rejected with a business exception before any
			// value is written, so the row keeps its previous content.
			if (fieldIds != null && (fieldIds.length > 4)) {
				throw new KDBizException(
						ResManager.loadKDString("\u8bf7\u9009\u62e9\u5c0f\u4e8e\u56db\u7ea7\u7684\u5b57\u6bb5\u3002", "QuoteSchemePlugin_7", "mpscmm-msbd-pricemodel"));
			}
		} else if (QUOTESIGNNAMER.equals(selectField)) {
			// A result quote field must sit directly on the bill: one segment for a header field,
			// two for an entry field. For example, "billentry.qty" passes, while
			// "billentry.material.name" is rejected.
			if ((fieldIds != null && (isEntryField && fieldIds.length > 2)) || (fieldIds != null && (!isEntryField && fieldIds.length > 1))) {
				throw new KDBizException(
						ResManager.loadKDString("\u4f5c\u4e3a\u53d6\u4ef7\u7ed3\u679c\u8bf7\u9009\u62e9\u53d6\u4ef7\u5355\u636e\u672c\u8eab\u7684\u5b57\u6bb5\u3002", "QuoteSchemePlugin_8", "mpscmm-msbd-pricemodel"));
			}
		}
		if (SOURCESIGNNAME.equals(selectField)) {
			int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
			this.getModel().setValue(SOURCESIGNNAME, fieldCaption, row);
			this.getModel().setValue(SOURCESIGN, fieldId, row);
		} else if (QUOTESIGNNAME.equals(selectField)) {
			int row = this.getModel().getEntryCurrentRowIndex(ENTRYENTITY);
			this.getModel().setValue(QUOTESIGNNAME, fieldCaption, row);
			this.getModel().setValue(QUOTESIGN, fieldId, row);
		} else if (QUOTESIGNNAMER.equals(selectField)) {
			int row = this.getModel().getEntryCurrentRowIndex(ENTRYRESULT);
			this.getModel().setValue(QUOTESIGNNAMER, fieldCaption, row);
			this.getModel().setValue(QUOTESIGNR, fieldId, row);
		} else if (SOURCESIGNNAMER.equals(selectField)) {
			int row = this.getModel().getEntryCurrentRowIndex(ENTRYRESULT);
			this.getModel().setValue(SOURCESIGNNAMER, fieldCaption, row);
			this.getModel().setValue(SOURCESIGNR, fieldId, row);
			// A new result source field can change the type that decides whether the scheme group
			// price flag may be ticked, so the flag's enabled state is re-evaluated.
			if (!checkSchemeGroupPrice(row)){
				this.getView().setEnable(false, row, "schemegroupprice");
			} else {
				this.getView().setEnable(true, row, "schemegroupprice");
			}
		} else if (SORTSIGNNAME.equals(selectField)) {
			int row = this.getModel().getEntryCurrentRowIndex("pricesortentity");
			this.getModel().setValue("sortsignname", fieldCaption, row);
			this.getModel().setValue("sortsign", fieldId, row);
		}
	}


	/**
	 * Fills empty quote fields of one entry from their source fields. Rows without a source key,
	 * or with a quote key already set, are skipped, so existing mappings are never overwritten.
	 * Both bills must be chosen, or nothing happens.
	 */
	public void autoMatchFields(String entrySymbol, String sourceSign, String quoteSign, String quoteSignName) {

		DynamicObject source = (DynamicObject) this.getModel().getValue(PRICESOURCEENTITY);
		DynamicObject target = (DynamicObject) this.getModel().getValue(QUOTEENTITY);
		if (source != null && target != null) {
			String sourceNumber = source.getString("number");
			String targetNumber = target.getString("number");
			if (isDimensionMode()) {
				sourceNumber = "msbd_pricetax_expenses";
			}
			MainEntityType srcMainType = EntityMetadataCache.getDataEntityType(sourceNumber);
			MainEntityType tgtMainType = EntityMetadataCache.getDataEntityType(targetNumber);
			int rowCount = this.getModel().getEntryRowCount(entrySymbol);
			for (int rowIndex = 0; rowIndex < rowCount; rowIndex++) {
				String sourceFieldKey = (String) this.getModel().getValue(sourceSign, rowIndex);
				if (StringUtils.isBlank(sourceFieldKey)) {
					continue;
				}
				String targetFieldKey = (String) this.getModel().getValue(quoteSign, rowIndex);
				if (StringUtils.isNotBlank(targetFieldKey)) {
					continue;
				}
				IDataEntityProperty targetField = null;
				boolean isMatch = false;
				// A CONFIGURED mapping row takes the first basedata field on bd_configuredcode
				// found while iterating the target's fields, whatever its source key is.
				if (ENTRYENTITY.equals(entrySymbol) && OperatorEnum.CONFIGURED.getValue().equals(this.getModel().getValue(MATCHFLAG, rowIndex))) {
					// configured rows map to the configured code field of the target
					Set<Map.Entry<String, IDataEntityProperty>> fields = tgtMainType.getAllFields().entrySet();
					for (Map.Entry<String, IDataEntityProperty> field : fields) {
						IDataEntityProperty currentField = field.getValue();
						if (currentField instanceof BasedataProp
								&& "bd_configuredcode".equals(((BasedataProp) currentField).getBaseEntityId())) {
							targetField = currentField;
							isMatch = true;
							break;
						}
					}
				} else {
					// Keeps the first segment that is not an entry; "billentry.material.number"
					// becomes "material" when billentry is an entry and material is not.
					String[] split = sourceFieldKey.split("\\.");
					String tempSourceFieldKey = sourceFieldKey;
					for (String part : split) {
						tempSourceFieldKey = part;
						if (!(srcMainType.findProperty(part) instanceof EntryProp)) {
							break;
						}
					}
					DynamicProperty sourceField = (DynamicProperty) srcMainType.findProperty(tempSourceFieldKey);
					targetField = tgtMainType.findProperty(tempSourceFieldKey);
					// A match needs a target field with the same name whose class the source field
					// is an instance of. Outside dimension mode, the source field must also have a
					// non-blank alias.
					if (targetField != null && targetField.getClass().isInstance(sourceField) && (isDimensionMode() || (!isDimensionMode() && StringUtils.isNotBlank(sourceField.getAlias())))) {
						isMatch = true;
					}
				}

				// The stored key gets the target's entry path, and the caption is built from
				// target metadata and shortened by reduceFieldName in dimension mode.
				if (isMatch && targetField != null) {
					String fieldId = targetField.getName();
					IDataEntityProperty findProperty = tgtMainType.findProperty(fieldId);
					if (findProperty != null) {
						String parentName = findProperty.getParent().getName();
						fieldId = getEntryFullField(tgtMainType, fieldId, targetNumber, parentName);

					}
					String targetFieldName = EntityParseHelper.buildPropFullCaption(targetField);
					this.getModel().setValue(quoteSign, fieldId, rowIndex);
					this.getModel().setValue(quoteSignName, reduceFieldName(targetFieldName), rowIndex);
				}
			}
			return;
		}
	}

	/**
	 * Strips the leading entry name from an entry field key.
	 */
	private String subEntryField(String fieldKey, MainEntityType mainType) {
		// Only a leading entry name is removed: with billentry an entry, "billentry.qty" becomes
		// "qty", while "material.number" stays as it is. A null type leaves the key unchanged.
		if (mainType == null) {
			return fieldKey;
		}
		String[] split = fieldKey.split("\\.");
		if (split.length > 1) {
			IDataEntityProperty tempProperty = mainType.findProperty(split[0]);
			if (tempProperty instanceof EntryProp) {
				List<String> list = new ArrayList<>(split.length);
				for (int i = 0; i < split.length; i++) {
					list.add(split[i]);
				}
				list.remove(0);
				fieldKey = StringUtils.join(list.toArray(), ".");
			}
		}
		return fieldKey;
	}

	/**
	 * Opens the condition editor.
	 *
	 * @param conditionJson the condition as json
	 * @param entityNumber  the entity the condition is built on
	 * @param fieldNodes    the serialized field tree
	 */
	private void showConditionForm(String conditionJson, String entityNumber, String fieldNodes, String sourceCtrlKey) {
		// The editor returns its result to closedCallBack under sourceCtrlKey as the action id.
		FormShowParameter showParameter = new FormShowParameter();
		showParameter.setFormId("botp_condition");
		showParameter.getCustomParams().put("formula", conditionJson);
		showParameter.getCustomParams().put("entitynumber", entityNumber);
		showParameter.getCustomParams().put(SOURCETREENODES, fieldNodes);

		showParameter.setCloseCallBack(new CloseCallBack(this, sourceCtrlKey));
		showParameter.getOpenStyle().setShowType(ShowType.Modal);
		this.getView().showForm(showParameter);
	}

	/**
	 * Combines the saved condition with the current filter grid condition.
	 *
	 * @return the condition as json
	 */
	private String buildFullFormula() {
		// The saved full condition, or a new one when none is stored, has its filter part replaced
		// by the grid's current condition, so the grid always wins over the stored filter.
		String fullFormula = (String) this.getModel().getValue("quoteconditon");
		String filterFormula = getFilterGridCondition(FILTERGRIDAP);
		String conditionJson;
		if (StringUtils.isNotEmpty(fullFormula)) {
			CRCondition crCondition = (CRCondition) SerializationUtils.fromJsonString(fullFormula, CRCondition.class);
			FilterCondition fc = PriceHelper.convertStringToCondition(filterFormula);
			crCondition.setFilterCondition(fc);
			conditionJson = SerializationUtils.toJsonString(crCondition);
		} else {
			CRCondition crCondition = new CRCondition();
			FilterCondition fc = PriceHelper.convertStringToCondition(filterFormula);
			crCondition.setFilterCondition(fc);
			conditionJson = SerializationUtils.toJsonString(crCondition);
		}
		return conditionJson;
	}

	/**
	 * Prunes and relabels the picker tree recursively, walking children from last to first so
	 * removals keep indices valid. Configured-row pruning runs first, then id nodes outside
	 * entries are dropped and material fields get captions naming what they point to.
	 */
	private void removeNodeFromTree(TreeNode treeNode, MainEntityType entityType, boolean isFilterConfigCode, boolean isQuotebill) {
		if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
			int size = treeNode.getChildren().size();
			for (int i = size - 1; i >= 0; i--) {
				TreeNode childNode = treeNode.getChildren().get(i);
				// In configured mode, unknown nodes and entry nodes are kept for now, and entries
				// left empty are removed later by removeNoChildNode. The quote side keeps only
				// basedata fields on bd_configuredcode.
				if (isFilterConfigCode) {
					boolean isRemove = true;
					IDataEntityProperty currentProp = DataSetHelper.findPropertys(entityType, childNode.getId());
					if (currentProp != null && !(currentProp instanceof EntryProp)) {
						if (isQuotebill) {
							if (currentProp instanceof BasedataProp && "bd_configuredcode".equals(((BasedataProp) currentProp).getBaseEntityId())) {
								childNode.setChildren(null);
								isRemove = false;
							}
						} else {
							// The source side keeps basedata fields on pdm_featuredefinition or
							// named kitnumber, as leaves. Text fields stay only if named
							// featurevalue in dimension mode, and always outside it. Any other
							// field is removed.
							if (currentProp instanceof BasedataProp) {
								if ("pdm_featuredefinition".equals(((BasedataProp) currentProp).getBaseEntityId())) {
									childNode.setChildren(null);
									isRemove = false;
								}
								if ("kitnumber".equals(currentProp.getName())) {
									childNode.setChildren(null);
									isRemove = false;
								}
							} else if (currentProp instanceof TextProp) {
								if (isDimensionMode()) {
									if ("featurevalue".equals(currentProp.getName())) {
										isRemove = false;
									} else {
										isRemove = true;
									}
								} else {
									isRemove = false;
								}
							}
						}
					} else {
						isRemove = false;
					}
					if (isRemove) {
						treeNode.getChildren().remove(i);
						continue;
					}
				}
				// Nodes whose key ends in ".id" survive only when their parent node is an entry.
				if (childNode.getId().endsWith(".id")) {
					// id nodes are only kept under entries
					IDataEntityProperty parentProperty = DataSetHelper.findPropertys(entityType, childNode.getParentid());
					if (!(parentProperty instanceof EntryProp)) {
						treeNode.getChildren().remove(i);
						continue;
					}
				}
				IDataEntityProperty property = DataSetHelper.findPropertys(entityType, childNode.getId());
				if (property instanceof MaterielProp) {
					String baseEntityId = ((MaterielProp) property).getBaseEntityId();
					// material fields get the name of the material view they point to
					if ("bd_materialinventoryinfo".equals(baseEntityId) || "bd_materialpurchaseinfo".equals(baseEntityId)
							|| "bd_materialsalinfo".equals(baseEntityId)) {
						MainEntityType materialEntity = MetadataServiceHelper.getDataEntityType(baseEntityId);
						String materialExtraName = new StringBuilder("(")
								.append(materialEntity.getDisplayName().toString()).append(")").toString();
						childNode.setText(new StringBuilder(childNode.getText()).append(materialExtraName).toString());
						int subSize = childNode.getChildren().size();
						String parentID = childNode.getId();
						// drop the number, name and id nodes of the material view
						for (int j = subSize - 1; j >= 0; j--) {
							TreeNode subChildNode = childNode.getChildren().get(j);
							if (new StringBuilder(parentID).append(".number").toString().equals(subChildNode.getId())) {
								childNode.getChildren().remove(j);
							} else if (new StringBuilder(parentID).append(".name").toString()
									.equals(subChildNode.getId())) {
								childNode.getChildren().remove(j);
							}
							else if (new StringBuilder(parentID).append(".id").toString()
									.equals(subChildNode.getId())) {
								childNode.getChildren().remove(j);
							}
							IDataEntityProperty subProperty = DataSetHelper.findPropertys(entityType,
									subChildNode.getId());
							// A child pointing at bd_material master data gets a localized suffix
							// in parentheses added to its caption.
							if (subProperty instanceof MasterBasedataProp) {
								String subBaseEntityId = ((MasterBasedataProp) subProperty).getBaseEntityId();
								if ("bd_material".equals(subBaseEntityId)) {
									String subMaterialExtraName = ResManager.loadKDString("\u7269\u6599\u4e3b\u6570\u636e", "QuoteSchemePlugin_9",
											"mpscmm-msbd-pricemodel");
									subChildNode.setText(new StringBuilder(subChildNode.getText()).append("(")
											.append(subMaterialExtraName).append(")").toString());
								}
							}
						}
						removeNodeFromTree(childNode, entityType, isFilterConfigCode, isQuotebill);

					} else if ("bd_material".equals(baseEntityId)) {
						String subMaterialExtraName = ResManager.loadKDString("\u7269\u6599\u4e3b\u6570\u636e", "QuoteSchemePlugin_9", "mpscmm-msbd-pricemodel");
						String materialExtraName = new StringBuilder("(").append(subMaterialExtraName).append(")").toString();
						childNode.setText(new StringBuilder(childNode.getText()).append(materialExtraName).toString());
						removeNodeFromTree(childNode, entityType, isFilterConfigCode, isQuotebill);
					}

				} else {
					removeNodeFromTree(childNode, entityType, isFilterConfigCode, isQuotebill);
				}
			}
		}
	}

	/**
	 * Works only when the configured filter is active, and only on the direct children of the
	 * given node: entry nodes left without children after pruning are removed, scanning from the
	 * end.
	 */
	private void removeNoChildNode(TreeNode treeNode, MainEntityType entityType, boolean isFilterConfigCode) {
		if(isFilterConfigCode) {
			if (treeNode.getChildren() != null && treeNode.getChildren().size() > 0) {
				int size = treeNode.getChildren().size();
				for (int i = size - 1; i >= 0; i--) {
					TreeNode childNode = treeNode.getChildren().get(i);
					// entries without remaining fields are dropped
					IDataEntityProperty currentProp = DataSetHelper.findPropertys(entityType, childNode.getId());
					if (currentProp instanceof EntryProp) {
						if (childNode.getChildren() == null || childNode.getChildren().size() == 0) {
							treeNode.getChildren().remove(i);
						}
					}
				}
			}
		}
	}

	/**
	 * Prefixes the field id with its entry path up to the bill.
	 */
	private String getEntryFullField(MainEntityType tgtMainType, String fieldId, String srcBillId, String parentName) {
		// Walks up the parent chain, prefixing each parent name, until it reaches the bill or a
		// parent without its own parent. For example, qty in subentry, inside billentry of the
		// bill, becomes "billentry.subentry.qty".
		IDataEntityProperty parentProp;
		while (!srcBillId.equals(parentName)) {
			fieldId = parentName.concat(".").concat(fieldId);
			parentProp = tgtMainType.findProperty(parentName);
			if(parentProp.getParent() == null) {
				break;
			} else {
				parentName = parentProp.getParent().getName();
			}
		}
		return fieldId;
	}

	/**
	 * The source sign field is mandatory unless replace quote mode is on.
	 */
	private void setPriceSourceMust() {

		// The decision comes from QuoteExtHelper, given a QuoteSchemeInfo built fresh here rather
		// than read from the form.
		QuoteSchemeInfo quoteSchemeInfo = new QuoteSchemeInfo();
		boolean isReplace = QuoteExtHelper.isReplaceQuote(quoteSchemeInfo);
		if (!isReplace) {
			TextEdit sourceSignEdit = (TextEdit) this.getControl("sourcesignname");
			sourceSignEdit.setMustInput(true);
		} else {
			TextEdit sourceSignEdit = (TextEdit) this.getControl("sourcesignname");
			sourceSignEdit.setMustInput(false);
		}

	}

	/**
	 * Returns false without checking when there is no old value or the scheme is unsaved (id null
	 * or 0L). Otherwise, if anything references the scheme, it names the first referencing entity
	 * in a tip, writes the old value back under the stop flag, refreshes the field and returns
	 * true.
	 */
	private boolean checkRef(String property, DynamicObject dy) {
		if (dy == null || this.getModel().getValue("id") == null || Long.valueOf("0").equals(this.getModel().getValue("id"))) {
			return false;
		}

		BaseDataCheckRefrence checker = new BaseDataCheckRefrence();

		List<BaseDataRefenceKey> allRefList = checker.getAllRefs((BasedataEntityType) this.getModel().getDataEntityType(),
				this.getModel().getValue("id"));

		if (allRefList.size() > 0) {
			BaseDataRefenceKey baseData = allRefList.get(0);
			String refEntityKey = baseData.getRefEntityKey();
			MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refEntityKey);
			String billName = refMainType.getDisplayName().toString();
			this.getView().showTipNotification(String.format(ResManager.loadKDString("\u8be5\u53d6\u4ef7\u65b9\u6848\u5df2\u88ab\u201c%s\u201d\u5f15\u7528\uff0c\u4e0d\u80fd\u5207\u6362\u4ef7\u683c\u6765\u6e90\u5355\u636e\u548c\u53d6\u4ef7\u5355\u636e\u3002",
					"QuoteSchemePlugin_13", "mpscmm-msbd-pricemodel"), billName));
			PropertyChangeHelper.stopChange(this.getPageCache());
			this.getModel().setValue(property, dy);
			PropertyChangeHelper.release(this.getPageCache());
			this.getView().updateView(property);
			return true;
		}
		return false;
	}

	/**
	 * Fills the condition mapping entry from the members of the price dimension.
	 */
	private void initConditionEntryByDimension() {
		// The entry is emptied first, so the batch-created rows are indices 0 to n-1 and line up
		// one-to-one with the dimension's entry rows.
		this.getModel().deleteEntryData(ENTRYENTITY);
		DynamicObject dimension = (DynamicObject) this.getModel().getValue(PRICEDIMENSION);
		if (dimension != null) {
			DynamicObjectCollection dimensionEntrys = dimension.getDynamicObjectCollection(ENTRYENTITY);
			if (dimensionEntrys != null && dimensionEntrys.size() > 0) {
				this.getModel().batchCreateNewEntryRow(ENTRYENTITY, dimensionEntrys.size());
				for (int i = 0; i < this.getModel().getEntryRowCount(ENTRYENTITY); i++) {
					DynamicObject dimensionMember = dimensionEntrys.get(i).getDynamicObject(PRICEDIMMEM);
					// A dimension row without a member leaves its mapping row blank and not marked
					// as dimension-generated, so it can still be deleted.
					if (dimensionMember != null) {
						String sign = dimensionMember.getString("sign");
						String signName = dimensionMember.getString("signname");
						this.getModel().setValue(SOURCESIGN, sign, i);
						this.getModel().setValue(SOURCESIGNNAME, signName, i);
						if (KITNUMBER.equals(sign) || FEATUREVALUE.equals(sign)) {// matched against the configured code
							this.getModel().setValue(QUOTESIGN, "configuredcode", i);
							MainEntityType priceModeType = EntityMetadataCache
									.getDataEntityType("msbd_pricetax_expenses");
							// The quote caption comes from the configuredcode field of
							// msbd_pricetax_expenses and stays empty if that field is not found.
							IDataEntityProperty configuredField = (IDataEntityProperty) priceModeType.getFields().get("configuredcode");
							if (configuredField != null) {
								this.getModel().setValue(QUOTESIGNNAME, configuredField.getDisplayName(), i);
							}
						} else {
							this.getModel().setValue(QUOTESIGN, sign, i);
							this.getModel().setValue(QUOTESIGNNAME, signName, i);
						}
						// Marks the row so beforeDeleteRow refuses to delete it.
						this.getModel().setValue("issumdimension", Boolean.TRUE, i);
					}
				}
			}
		}
	}

	/**
	 * Dimension mode holds only while the chosen quote bill's number is msbd_pricetax_expenses,
	 * and is re-evaluated on every call.
	 */
	private boolean isDimensionMode() {
		if (this.getModel().getValue(QUOTEENTITY) != null
				&& "msbd_pricetax_expenses".equals(((DynamicObject) this.getModel().getValue(QUOTEENTITY)).getString(NUMBER))) {
			return true;
		} else
			return false;
	}

	/**
	 * Returns true, after showing the given tip, when the field holds no bill; callers return on
	 * true.
	 */
	private boolean checkIsEmpty(String field,String msg){
		DynamicObject bill = (DynamicObject) this.getModel().getValue(field);
		if(bill == null){
			this.getView().showTipNotification(msg);
			return true;
		}
		return false;
	}

	/**
	 * In dimension mode the text up to and including the first dot is dropped, so "Bill.Entry.Qty"
	 * becomes "Entry.Qty". Captions without a dot, or outside dimension mode, are unchanged.
	 */
	private String reduceFieldName(String fieldCaption){
		if(isDimensionMode()){
			String[] fieldCaption_sub = fieldCaption.split("\\.");
			if(fieldCaption_sub.length >= 2){
				int index = fieldCaption.indexOf('.', 0);
				fieldCaption = fieldCaption.substring(index+1);
			}
		}
		return fieldCaption;
	}

	/*
	 * Only decimal source fields can be used as the scheme group price.
	 */
	private boolean checkSchemeGroupPrice(int row){
		// A row with no resolvable source field counts as non-numeric and disables the flag.
		IDataEntityProperty iDataEntityProperty = getPriceSourceFieldProperty(row);
		if (iDataEntityProperty == null) {
			return false;
		}
		Class<?> type = iDataEntityProperty.getPropertyType();
		if (type != null && BigDecimal.class.isAssignableFrom(type)) {
			return true;
		}
		return false;
	}
}
