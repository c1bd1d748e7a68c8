/*
 * Renders a stored change-comparison record as read-only grids: a flat header grid of changed
 * fields, plus up to six paged tree grids, one per changed entry. afterBindData turns the header
 * JSON into billxinfo rows. countLabel then gives each changed entry key a slot from 0 to 5 and
 * fills its count labels and, through isNeedPaged, its page count, and batchSetEntry draws page 1
 * of each slot. The slot's entry key, page count and current page are kept in the page cache under
 * slot-suffixed keys. The click and propertyChanged handlers read them back, parse the entry JSON
 * again and call batchSetEntry for the chosen page.
 */
package kd.mpscmm.msbd.changemodel.formplugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.TypeReference;
import com.alibaba.fastjson.parser.Feature;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.BindingContext;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 表单详情插件
 *
 */
public class ChangeResumeDetailPlugin extends AbstractFormPlugin implements ClickListener {

	/**
	 * 修改符号
	 */
	private static final String key_update = "*";
	/**
	 * 新增符号
	 */
	private static final String key_add = "+";
	/**
	 * 删除符号
	 */
	private static final String key_delete = "-";
	/**
	 * 未修改符号
	 */
	private static final String key_equal = "=";
	/**
	 * 对比的原始值
	 */
	public static final String key_oldValue = "o";
	/**
	 * 对比的修改后的值
	 */
	public static final String key_newValue = "n";
	/**
	 * 对比后的字段编码
	 */
	public static final String key_fieldname = "c";
	/**
	 * 对比的相等标识
	 */
	public static final String key_isequals = "e";

	/**
	 * Page size used by both isNeedPaged and batchSetEntry. A unit is a deleted or changed line,
	 * or a changed child array of an unchanged line, not a grid row, so one page can produce many
	 * grid rows.
	 */
	int rowCount = 10;

	/**
	 * 在视图设置完成后，设置控件值时触发
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		IDataModel dataModel = getModel();
		// 获取单据头变更详情json，加载单据头数据
		String xbillHeardJson = (String) dataModel.getValue("crdheadjson_tag");
		// The header is built before the entry slots; setXBillHeard may itself hide the header
		// section when no field is marked as updated.
		if (!CommonUtils.isNull(xbillHeardJson)) {
			setXBillHeard(xbillHeardJson);
		}

		// 获取表体变更详情json
		String xbillEntryJson = (String) dataModel.getValue("crdentryjson_tag");
		if (!CommonUtils.isNull(xbillEntryJson)) {
			// Cached so the paging handlers can read the entry JSON again later; they fall back to
			// the model field when this cache entry is missing.
			this.getView().getPageCache().put("xbillEntryJson", xbillEntryJson);
			LinkedHashMap<String, Object> xbillEntryJsonMap = JSON.parseObject(xbillEntryJson,
					new TypeReference<LinkedHashMap<String, Object>>() {
					}, new Feature[0]);
			// 获取最多分录数量不超过6个

			// 每个分录数量计算
			countLabel(xbillEntryJsonMap);
			// countLabel must run before this loop: it writes each slot's _entrykey, pagecount and
			// currentpage cache entries, and only slots that received an entry key are filled
			// here. Slots without one were already hidden by countLabel.
			for (int i = 0; i < 6; i++) {
				String treeentryEntityKey = "treeentryentity" + String.valueOf(i);
				String entrykey = getView().getPageCache().get(treeentryEntityKey + "_entrykey");
				if (!CommonUtils.isNull(entrykey)) {
					Object obj = xbillEntryJsonMap.get(entrykey);
					// 批量设置分录值
					batchSetEntry(obj, String.valueOf(i), 1);
					EntryGrid entryGrid = getView().getControl(treeentryEntityKey);
					// batchSetEntry sets stopUpdateCell while it adds rows; while the flag is set,
					// it is cleared and the grid is rebound to the model's rows so the page just
					// built appears.
					if (entryGrid.isStopUpdateCell()) {
						entryGrid.setStopUpdateCell(false);
						entryGrid.bindData(new BindingContext(dataModel.getEntryEntity(treeentryEntityKey)));
					}
				}
			}
		}

		// 如果单据头详情json为空，单据头不显示
		if (CommonUtils.isNull(xbillHeardJson)) {
			this.getView().setVisible(false, "entity");
		}

		// 如果分录详情json为空，分录不显示
		if (CommonUtils.isNull(xbillEntryJson)) {
			// With no entry JSON countLabel never ran, so all six entry sections are hidden here
			// instead.
			for (int i = 0; i < 6; i++) {
				this.getView().setVisible(false, "entity" + String.valueOf(i));
			}
		}
		// Both header containers are disabled so the detail view cannot be edited.
		this.getView().setEnable(false, "fs_xinfo");
		this.getView().setEnable(false, "billxinfo");
	}

	/**
	 * 注册监听器
	 */
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// Six slots, each with four paging labels whose keys end in the slot digit; click relies
		// on that single trailing digit to find the slot.
		for (int i = 0; i < 6; i++) {
			Label nextPageLabel = getView().getControl("nextpage" + i);
			nextPageLabel.addClickListener(this);
			Label lastPageLabel = getView().getControl("lastpage" + i);
			lastPageLabel.addClickListener(this);
			Label previousPageLabel = getView().getControl("previouspage" + i);
			previousPageLabel.addClickListener(this);
			Label firstPageLabel = getView().getControl("firstpage" + i);
			firstPageLabel.addClickListener(this);
		}
	}

	/**
	 * 分页控件的点击事件
	 */
	@Override
	public void click(EventObject evt) {
		super.click(evt);

		Control control = (Control) evt.getSource();
		String key = control.getKey();
		// Keys look like "nextpage3": the last character is the slot and the rest is the action,
		// giving entryNum "3" and pageLabelKey "nextpage". This split works only for single-digit
		// slots, which holds for 0 to 5.
		if (control instanceof Label && key.contains("page")) {
			String entryNum = String.valueOf(key.charAt(key.length() - 1));
			String pageLabelKey = key.substring(0, key.length() - 1);
			String currentPageText = getView().getPageCache().get("currentpage" + entryNum);
			String pageCountText = getView().getPageCache().get("pagecount" + entryNum);
			// pagecount is cached only when isNeedPaged found more than rowCount units, so clicks
			// on a slot without paging stop here.
			if (CommonUtils.isNull(currentPageText) || CommonUtils.isNull(pageCountText)) {
				return;
			}
			int currentPage = Integer.parseInt(currentPageText);
			int pageCount = Integer.parseInt(pageCountText);
			String xbillEntryJson = this.getView().getPageCache().get("xbillEntryJson");
			if (CommonUtils.isNull(xbillEntryJson)) {
				xbillEntryJson = (String) getModel().getValue("crdentryjson_tag");
			}
			// The entry JSON is parsed again on every click, but only this slot's own entry key is
			// looked up in the result.
			LinkedHashMap<String, Object> xbillEntryJsonMap = JSON.parseObject(xbillEntryJson,
					new TypeReference<LinkedHashMap<String, Object>>() {
					}, new Feature[0]);

			String treeentryEntityKey = "treeentryentity" + entryNum;
			EntryGrid entryGrid = getView().getControl(treeentryEntityKey);
			String entrykey = getView().getPageCache().get(treeentryEntityKey + "_entrykey");
			if (CommonUtils.isNull(entrykey)) {
				return;
			}

			Object entry = xbillEntryJsonMap.get(entrykey);
			// Each case first checks the boundary, so a click that is already on the first or last
			// page does nothing. Otherwise it updates label enablement, the page field, the drawn
			// rows and the cached current page.
			switch (pageLabelKey) {
			case "nextpage":
				// Example: with pageCount 3 and currentPage 2, next moves to page 3 and disables
				// next and last because the end is reached.
				if (currentPage != pageCount) {
					currentPage++;
					if (currentPage == pageCount) {
						this.getView().setEnable(false, "lastpage" + entryNum, "nextpage" + entryNum);
					}
					this.getView().setEnable(true, "previouspage" + entryNum, "firstpage" + entryNum);

					getModel().setValue("currentpagenum" + entryNum, currentPage);
					batchSetEntry(entry, entryNum, currentPage);
					this.getView().getPageCache().put("currentpage" + entryNum, String.valueOf(currentPage));
				}
				break;
			case "lastpage":
				if (currentPage != pageCount) {
					this.getView().setEnable(true, "previouspage" + entryNum, "firstpage" + entryNum);
					this.getView().setEnable(false, "lastpage" + entryNum, "nextpage" + entryNum);
					// Jumps straight to the final page; the cached page-count text is stored as
					// the new current page.
					batchSetEntry(entry, entryNum, pageCount);
					getModel().setValue("currentpagenum" + entryNum, pageCount);
					this.getView().getPageCache().put("currentpage" + entryNum, pageCountText);
				}
				break;
			case "previouspage":
				if (currentPage != 1) {
					currentPage--;
					if (currentPage == 1) {
						this.getView().setEnable(false, "previouspage" + entryNum, "firstpage" + entryNum);
					}
					this.getView().setEnable(true, "lastpage" + entryNum, "nextpage" + entryNum);
					batchSetEntry(entry, entryNum, currentPage);
					getModel().setValue("currentpagenum" + entryNum, currentPage);
					this.getView().getPageCache().put("currentpage" + entryNum, String.valueOf(currentPage));
				}

				break;
			case "firstpage":
				if (currentPage != 1) {
					currentPage = 1;
					this.getView().setEnable(true, "lastpage" + entryNum, "nextpage" + entryNum);
					this.getView().setEnable(false, "previouspage" + entryNum, "firstpage" + entryNum);
					batchSetEntry(entry, entryNum, currentPage);
					getModel().setValue("currentpagenum" + entryNum, currentPage);
					this.getView().getPageCache().put("currentpage" + entryNum, String.valueOf(currentPage));
				}
				break;
			default:
				break;
			}
			// Rebinds only while stopUpdateCell is set, which batchSetEntry does whenever it
			// rebuilds the rows.
			if (entryGrid.isStopUpdateCell()) {
				entryGrid.setStopUpdateCell(false);
				// 绑定数据到网格
				entryGrid.bindData(new BindingContext(getModel().getEntryEntity(treeentryEntityKey)));
			}
		}
	}

	/**
	 * 分录数量统计展示，及设置分录动态名称
	 */
	public void countLabel(LinkedHashMap<String, Object> xbillEntryJsonMap) {
		// treeEntryNum is the next free slot; it advances only for entry keys whose arrays hold at
		// least one counted change, so unchanged entries take no slot.
		int treeEntryNum = 0;
		if (!CommonUtils.isNull(xbillEntryJsonMap)) {
			for (Map.Entry<String, Object> entry : xbillEntryJsonMap.entrySet()) {
				Object entryJSONArray = entry.getValue();
				// Only JSONArray values are treated as entries; any other value in the map is
				// ignored.
				if (entryJSONArray instanceof JSONArray) {
					int sum = 0;
					int upSum = 0;
					int newSum = 0;
					int delSum = 0;
					// 分录名称
					String entryName = "";
					JSONArray treeEntrys = (JSONArray) entryJSONArray;
					// 只支持6个树形分录
					if (treeEntryNum > 5) {
						treeEntryNum = 5;
					}
					for (Object entryjson : treeEntrys) {
						if (!(entryjson instanceof Map)) {
							continue;
						}
						Map<String, Object> lineEntryjsonmap = (Map<String, Object>) entryjson;
						if (CommonUtils.isNull(lineEntryjsonmap)) {
							continue;
						}
						// Lines without an "f" symbol are not counted at all. entryName ends up as
						// the "n" of the last counted line and becomes the slot's tab title.
						String lineChangeType = (String) lineEntryjsonmap.get("f");
						entryName = getTransString((String) lineEntryjsonmap.get("n"));
						if (!CommonUtils.isNull(lineChangeType)) {
							// Counting rule, which batchSetEntry repeats to place rows on pages: a
							// deleted line counts once and is not examined further. Added, updated
							// or any other non-"=" lines count once. An "=" line counts once per
							// child array holding a changed child. Example: lines +, -, * and one
							// "=" line with two changed child arrays give sum 5, newSum 1, delSum
							// 1, upSum 3.
							switch (lineChangeType) {
							case key_add:
								newSum++;
								break;
							case key_delete:
								delSum++;
								sum++;
								continue;
							case key_update:
								upSum++;
								break;
							default:
								break;
							}
							if (!key_equal.equals(lineChangeType)) {
								sum++;
							}
							// A child with no "f" also counts as changed here, because null never
							// equals "=".
							if (key_equal.equals(lineChangeType)) {
								for (Object fieldjson : lineEntryjsonmap.values()) {
									if (fieldjson instanceof JSONArray) {
										JSONArray childEntrys = (JSONArray) fieldjson;
										String childChangeType = key_equal;
										for (Object childEntryjson : childEntrys) {
											if (!(childEntryjson instanceof Map)) {
												continue;
											}
											Map<String, Object> childMaps = (Map<String, Object>) childEntryjson;
											if (!CommonUtils.isNull(childMaps)
													&& !key_equal.equals(childMaps.get("f"))) {
												childChangeType = key_update;
												break;
											}
										}
										if (key_update.equals(childChangeType)) {
											sum++;
											upSum++;
										}
									}
								}
							}
						}
					}
					// The entry key is cached for the paging handlers, and isNeedPaged derives the
					// page count from this same sum.
					if (sum != 0) {
						String treeentryEntityKey = "treeentryentity" + String.valueOf(treeEntryNum);
						this.getView().getPageCache().put(treeentryEntityKey + "_entrykey", entry.getKey());
						setCountLabel(sum, upSum, newSum, delSum, treeEntryNum);
						// set Entry Name
						setEntryenName("entity" + String.valueOf(treeEntryNum), entryName);
						isNeedPaged(sum, String.valueOf(treeEntryNum));
						treeEntryNum++;
					}
				}
			}
		}

		// Slots after the last one used are hidden; when the map is null or has no changed entry
		// this hides all six.
		for (int i = treeEntryNum; i < 6; i++) {
			this.getView().setVisible(false, "entity" + String.valueOf(i));
		}
	}

	/**
	 * 控件值发生变化后触发
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		super.propertyChanged(e);
		String fieldName = e.getProperty().getName();
		// Handles the six currentpagenumN fields; as in click, the trailing character is the slot
		// number.
		if (fieldName.contains("currentpagenum")) {
			String entryNum = String.valueOf(fieldName.charAt(fieldName.length() - 1));
			int currentPage = (int) getModel().getValue(fieldName);
			// 更改页码数小于1
			if (currentPage < 1) {
				currentPage = 1;
				getModel().setValue(fieldName, 1);
			}

			String pageCountText = getView().getPageCache().get("pagecount" + entryNum);
			// No cached page count means the slot is not paged, so the typed number is ignored
			// after the lower clamp.
			if (StringUtils.isNull(pageCountText)) {
				return;
			}
			int pageCountNum = Integer.parseInt(pageCountText);

			// 更改的页码大于最大页码数
			if (currentPage > pageCountNum) {
				currentPage = pageCountNum;
				getModel().setValue(fieldName, currentPage);
			}

			String currentPageText = getView().getPageCache().get("currentpage" + entryNum);
			if (StringUtils.isNull(currentPageText)) {
				return;
			}
			int currentPageNum = Integer.parseInt(currentPageText);

			// 当前页面和更改的页面相等，直接返回
			if (currentPage == currentPageNum) {
				return;
			}

			String xbillEntryJson = this.getView().getPageCache().get("xbillEntryJson");
			if (CommonUtils.isNull(xbillEntryJson)) {
				xbillEntryJson = (String) getModel().getValue("crdentryjson_tag");
			}

			LinkedHashMap<String, Object> xbillEntryJsonMap = JSON.parseObject(xbillEntryJson,
					new TypeReference<LinkedHashMap<String, Object>>() {
					}, new Feature[0]);

			String treeentryEntityKey = "treeentryentity" + entryNum;
			EntryGrid entryGrid = this.getView().getControl(treeentryEntityKey);

			String entrykey = this.getView().getPageCache().get(treeentryEntityKey + "_entrykey");
			Object entry = xbillEntryJsonMap.get(entrykey);
			// pageCount is at least 2 here, because paging is cached only above rowCount units, so
			// the first two branches never overlap. The first page disables the back labels, the
			// last page disables the forward labels, and a middle page enables all four.
			if (currentPage == 1) {
				this.getView().setEnable(true, "lastpage" + entryNum, "nextpage" + entryNum);
				this.getView().setEnable(false, "previouspage" + entryNum, "firstpage" + entryNum);
				batchSetEntry(entry, entryNum, currentPage);
				this.getView().getPageCache().put("currentpage" + entryNum, String.valueOf(currentPage));
			} else if (currentPage == pageCountNum) {
				this.getView().setEnable(true, "previouspage" + entryNum, "firstpage" + entryNum);
				this.getView().setEnable(false, "lastpage" + entryNum, "nextpage" + entryNum);
				batchSetEntry(entry, entryNum, currentPage);
				this.getView().getPageCache().put("currentpage" + entryNum, pageCountText);
			} else {
				this.getView().setEnable(true, "previouspage" + entryNum, "firstpage" + entryNum);
				this.getView().setEnable(true, "lastpage" + entryNum, "nextpage" + entryNum);
				batchSetEntry(entry, entryNum, currentPage);
				this.getView().getPageCache().put("currentpage" + entryNum, String.valueOf(currentPage));
			}
			if (entryGrid.isStopUpdateCell()) {
				entryGrid.setStopUpdateCell(false);
				// 绑定数据到网格
				entryGrid.bindData(new BindingContext(getModel().getEntryEntity(treeentryEntityKey)));
			}
		}
	}

	/**
	 * 设置单据头信息（单据头肯定是一维的）
	 *
	 * @param xbillHeardJson
	 */
	public void setXBillHeard(String xbillHeardJson) {
		// The header JSON is one map: "n" is the section title and "f" is the header's own symbol.
		// Every map-valued entry is one field comparison with "c", "o", "n" and the equality flag
		// "e".
		LinkedHashMap<String, Object> billHeardChangeJson = JSON.parseObject(xbillHeardJson,
				new TypeReference<LinkedHashMap<String, Object>>() {
				}, new Feature[0]);
		if (billHeardChangeJson == null) {
			return;
		}
		String enttryName = (String) billHeardChangeJson.get("n");
		if (!CommonUtils.isNull(enttryName)) {
			setEntryenName("entity", enttryName);
		}
		EntryGrid billHeardEntry = getView().getControl("billxinfo");
		// Paging is off, so every changed header field goes into this one grid.
		billHeardEntry.setSplitPage(false);
		int upSum = 0;
		String lineChangeType = (String) billHeardChangeJson.get("f");

		// A header marked "=" hides the billxinfo grid, but rows are still created below and the
		// count labels are still set.
		if (key_equal.equals(lineChangeType)) {
			this.getView().setVisible(false, "billxinfo");
		}

		for (Object entry : billHeardChangeJson.values()) {
			if (!(entry instanceof Map)) {
				continue;
			}
			Map<String, Object> billHeardFieldMap = (Map<String, Object>) entry;
			if (CommonUtils.isNull(billHeardFieldMap)) {
				continue;
			}
			String fieldIsequal = (String) billHeardFieldMap.get("e");
			// Fields flagged "=" get no row; fields with any other flag, or no flag, get a row.
			if (key_equal.equals(fieldIsequal)) {
				continue;
			}
			int row = getModel().createNewEntryRow("billxinfo");
			if (!CommonUtils.isNull(billHeardFieldMap.get("c"))) {
				getModel().setValue("fieldname", getTransString((String) billHeardFieldMap.get("c")), row);
			}
			if (!CommonUtils.isNull(billHeardFieldMap.get("o"))) {
				getModel().setValue("oldvalue", getTransString((String) billHeardFieldMap.get("o")), row);
			}
			if (!CommonUtils.isNull(billHeardFieldMap.get("n"))) {
				getModel().setValue("newvalue", getTransString((String) billHeardFieldMap.get("n")), row);
			}
			// Only the first created row, index 0, receives the change-type text.
			if (row == 0) {
				getModel().setValue("changetype", BizChangeTypeEnum.UPDATE.getName(), row);
			}

			// Only "*" marks a real change and feeds upSum. A row with another non-"=" flag is
			// listed but not counted.
			if (key_update.equals(fieldIsequal)) {
				getModel().setValue("isrealchange", Boolean.TRUE, row);
				upSum++;
			}
			billHeardEntry.setRowBackcolor("#ecf6ff", row);
		}
		// set sum label
		Label xsum = getView().getControl("xsum");
		xsum.setText(String.format(ResManager.loadKDString("共(%s)条","ChangeResumeDetailPlugin_0","mpscmm-msbd-changemodel"), upSum));
		Label xupdate = getView().getControl("xupdate");
		xupdate.setText(BizChangeTypeEnum.UPDATE.getName() + "(" + upSum + ")");
		// With no "*" field the whole header section is hidden, even when rows were created.
		if (upSum == 0) {
			this.getView().setVisible(false, "entity");
		}
	}

	/**
	 * 批量新增/删除分录行，按当前页码填充树形分录
	 */
	public void batchSetEntry(Object entry, String treeEntryNum, int currentPage) {
		// Rebuilds one slot's grid for one page. The lines are walked in JSON order with a running
		// unit counter sum, counted as in countLabel. A unit is drawn only when startIndex < sum
		// <= endIndex. Example: page 2 gives startIndex 10 and endIndex 20, so units 11 to 20 are
		// drawn.
		if (CommonUtils.isNull(entry)) {
			return;
		}
		if (CommonUtils.isNull(treeEntryNum)) {
			return;
		}
		String entryKeyName = "treeentryentity" + treeEntryNum;
		if (entry instanceof JSONArray) {
			IDataModel dataModel = getModel();
			// 开始分页的行数
			int startIndex = rowCount * (currentPage - 1);
			// Page 1 uses -1 as its lower bound; since sum is at least 1 whenever it is compared,
			// units 1 to 10 pass.
			if (startIndex == 0) {
				startIndex = -1;
			}
			// 结束分页的行数
			int endIndex = rowCount * (currentPage);
			int sum = 0;
			JSONArray treeEntrys = (JSONArray) entry;
			TreeEntryGrid entryGrid = getView().getControl(entryKeyName);
			// 清空分录数据
			getModel().deleteEntryData(entryKeyName);
			entryGrid.setStopUpdateCell(true);
			for (Object entryjson : treeEntrys) {
				if (!(entryjson instanceof Map)) {
					continue;
				}
				Map<String, Object> lineEntryjsonmap = (Map<String, Object>) entryjson;
				if (CommonUtils.isNull(lineEntryjsonmap)) {
					continue;
				}
				// Row colours by symbol: added lines get #d5fbe2, deleted lines #fef1d0, and all
				// other drawn lines #ecf6ff.
				String lineColor = "#ecf6ff";
				String lineChangeType = (String) lineEntryjsonmap.get("f");
				String entryName = getTransString((String) lineEntryjsonmap.get("n"));
				String displayFiledName = (String) lineEntryjsonmap.get("d");
				// Lines without "f" are skipped and use no unit, matching countLabel.
				if (!CommonUtils.isNull(lineChangeType)) {
					switch (lineChangeType) {
					case key_add:
						lineColor = "#d5fbe2";
						break;
					case key_delete:
						// A deleted line is one unit, drawn as a single title row with no field
						// rows. Once a unit lies past endIndex the method returns, because every
						// later unit lies further out.
						sum++;
						lineColor = "#fef1d0";
						if (startIndex < sum && endIndex >= sum) {// 删除
							int row = dataModel.createNewEntryRow(entryKeyName);
							dataModel.setValue("seq_entry" + treeEntryNum,
									entryName + lineEntryjsonmap.get("l") + "_" + getChangeType(lineChangeType) + displayFiledName,
									row);
							entryGrid.setRowBackcolor(lineColor, row);
						} else if (endIndex < sum) {
							return;
						}
						continue;
					case key_update:
						lineColor = "#ecf6ff";
						break;
					default:
						break;
					}
					// 从头部信息开始的
					int rowNum = -1;
					if (!key_equal.equals(lineChangeType)) {
						sum++;
						if (startIndex < sum && endIndex >= sum) {
							List<JSONArray> JSONArrayList = new ArrayList<>(1024);
							List<Map<String, Object>> fields = new ArrayList<>();
							// Map values are field comparisons and become child rows; JSONArray
							// values are child entries, and each gets its own nested block through
							// childTreeEntrys.
							for (Object fieldjson : lineEntryjsonmap.values()) {
								if (fieldjson instanceof Map) {
									Map<String, Object> fieldMap = (Map<String, Object>) fieldjson;
									if (CommonUtils.isNull(fieldMap)) {
										continue;
									}
									String isequals = (String) fieldMap.get("e");
									// 相等颜色填充问题
									if (!CommonUtils.isNull(isequals)) {
										if (key_equal.equals(isequals)) {
											continue;
										}
									}

									if (rowNum == -1) {
										rowNum = dataModel.createNewEntryRow(entryKeyName);
										dataModel.setValue("seq_entry" + treeEntryNum,
												entryName + lineEntryjsonmap.get("l") + "_" + getChangeType(lineChangeType) + displayFiledName,
												rowNum);
										entryGrid.setRowBackcolor(lineColor, rowNum);
									}
									fields.add(fieldMap);
								} else if (fieldjson instanceof JSONArray) {
									// 二级树形分录统计
									JSONArrayList.add((JSONArray) fieldjson);
								}
							}
							// Field rows are inserted under the title row in one batch; lines[i]
							// is the row of fields[i], so the list order must match the insert
							// order.
							int[] lines = dataModel.batchInsertEntryRow(entryKeyName, rowNum, fields.size());
							for (int lineNum = 0; lineNum < lines.length; lineNum++) {
								setEntryValue(treeEntryNum, fields.get(lineNum), lines[lineNum]);
							}
							entryGrid.setRowBackcolor(lineColor, lines);

							// 一级树形分录对比
							for (JSONArray childTreeEntry : JSONArrayList) {
								// Each child entry gets a placeholder row under the title row;
								// childTreeEntrys fills it, or deletes it when none of its
								// children changed.
								int r = dataModel.insertEntryRow(entryKeyName, rowNum);
								entryGrid.setRowBackcolor(lineColor, new int[] { r });
								childTreeEntrys(childTreeEntry, r, treeEntryNum, lineEntryjsonmap, entryGrid);
							}
						} else if (endIndex < sum) {
							return;
						}
					}

					// 从一级树形分录对比开始的
					if (endIndex > sum) {
						if (key_equal.equals(lineChangeType)) {
							for (Object fieldjson : lineEntryjsonmap.values()) {
								if (fieldjson instanceof JSONArray) {
									JSONArray childEntrys = (JSONArray) fieldjson;
									String childChangeType = key_equal;
									for (Object childEntryjson : childEntrys) {
										if (!(childEntryjson instanceof Map)) {
											continue;
										}
										Map<String, Object> childMaps = (Map<String, Object>) childEntryjson;
										if (!CommonUtils.isNull(childMaps)
												&& !key_equal.equals(childMaps.get("f"))) {
											childChangeType = key_update;
											break;
										}
									}
									if (key_update.equals(childChangeType)) {
										// sum is pre-incremented inside the test, so the unit is
										// counted even when it falls before this page and is not
										// drawn.
										if (startIndex < ++sum && endIndex >= sum) {
											rowNum = dataModel.createNewEntryRow(entryKeyName);
											dataModel.setValue("seq_entry" + treeEntryNum,
													entryName + lineEntryjsonmap.get("l") + "_" + getChangeType(childChangeType)
															+ displayFiledName,
													rowNum);
											int row = dataModel.insertEntryRow(entryKeyName, rowNum);
											entryGrid.setRowBackcolor("#ecf6ff", rowNum, row);
											childTreeEntrys(childEntrys, row, treeEntryNum, lineEntryjsonmap, entryGrid);
										} else if (endIndex < sum) {
											return;
										}
									}
								}
							}
						}
					} else if (endIndex < sum) {
						return;
					}

				}
			}
		}
	}

	/**
	 * 处理一级、二级树形分录的二级树形分录
	 *
	 * @param rowNum         一级树形分录对比行
	 */
	public void childTreeEntrys(JSONArray childTreeEntry, int rowNum, String treeEntryNum,
			Map<String, Object> jsonmap, EntryGrid entryGrid) {
		// Builds the nested block for one child array under placeholder row rowNum in three
		// passes. First it counts the children marked +, - or *. Then it inserts that many child
		// rows, with changed field rows under each non-deleted one. Last, it fills the texts and
		// colours through the model's entry collection.
		IDataModel dataModel = getModel();
		String treeentryentity = "treeentryentity" + treeEntryNum;
		int sum = 0;
		for (Object childEntryjson : childTreeEntry) {
			if (!(childEntryjson instanceof Map)) {
				continue;
			}
			Map<String, Object> lineChildEntryMaps = (Map<String, Object>) childEntryjson;
			// 二级树形分录
			if (CommonUtils.isNull(lineChildEntryMaps)) {
				continue;
			}
			String lineChangeType = (String) lineChildEntryMaps.get("f");
			if (CommonUtils.isNull(lineChangeType)) {
				continue;
			}
			switch (lineChangeType) {
			case key_add:
			case key_delete:
			case key_update:
				sum++;
				break;
			default:
				break;
			}
		}
		// 子分录没有差异的话，直接删除一级分录
		if (sum == 0) {
			dataModel.deleteEntryRow(treeentryentity, rowNum);
			return;
		}
		// 插入子分录行
		int[] lineNums = dataModel.batchInsertEntryRow(treeentryentity, rowNum, sum);
		// 子分录名称
		String childEntryName = null;
		// 删除、修改、新增数量统计
		int deleteSum = 0;
		int updateSum = 0;
		int newSum = 0;
		// 插入二级分录
		int lineSign = 0;
		// lineSign advances once for each child not marked "=", pairing that child with the next
		// inserted child row.
		for (Object childEntryjson : childTreeEntry) {
			if (!(childEntryjson instanceof Map)) {
				continue;
			}
			Map<String, Object> lineChildEntryMaps = (Map<String, Object>) childEntryjson;
			// 二级树形分录
			if (CommonUtils.isNull(lineChildEntryMaps)) {
				continue;
			}
			String lineChangeType = (String) lineChildEntryMaps.get("f");
			if (!CommonUtils.isNull(lineChangeType)) {
				// 未改变的行不显示
				if (key_equal.equals(lineChangeType)) {
					continue;
				}
			}
			// 记录对比变更的二级分录行
			int rows = lineNums[lineSign];
			lineSign++;

			// 删除的行不插入字段行
			if (!CommonUtils.isNull(lineChangeType)) {
				switch (lineChangeType) {
				case key_add:
					break;
				case key_delete:
				case key_equal:
					continue;
				default:
					break;
				}
			}

			// 插入改变的字段行
			List<Map<String, Object>> fields = new ArrayList<>();
			for (Object entry : lineChildEntryMaps.values()) {
				if (!(entry instanceof Map)) {
					continue;
				}
				Map<String, Object> childFieldMap = (Map<String, Object>) entry;
				if (CommonUtils.isNull(childFieldMap)) {
					continue;
				}
				String childFieldIsequals = (String) childFieldMap.get("e");
				if (!CommonUtils.isNull(childFieldIsequals)) {
					// 未改变的行不显示
					if (key_equal.equals(childFieldIsequals)) {
						continue;
					}
				}
				fields.add(childFieldMap);
			}

			// 插入改变的字段行，一次性批量插入
			int[] childLineNums = dataModel.batchInsertEntryRow(treeentryentity, rows, fields.size());

			// 每次一级树形分录下插入二级树形分录以后，需要重新来一次一级树形分录的行
			if (lineNums.length > lineSign) {
				if (childLineNums.length > 0) {
					lineNums[lineSign] = lineNums[lineSign - 1] + childLineNums.length + 1;
				}
			}
		}

		// 设置改变字段对比值
		DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(treeentryentity);
		// The third pass repeats the same skip rules, so lineSign meets the row indices computed
		// above. Values are written directly onto the DynamicObjects instead of through setValue.
		lineSign = 0;
		for (Object childEntryjson : childTreeEntry) {
			if (!(childEntryjson instanceof Map)) {
				continue;
			}
			Map<String, Object> lineChildEntryMaps = (Map<String, Object>) childEntryjson;
			// 二级树形分录
			if (CommonUtils.isNull(lineChildEntryMaps)) {
				continue;
			}
			String lineChangeType = (String) lineChildEntryMaps.get("f");
			if (!CommonUtils.isNull(lineChangeType)) {
				if (key_equal.equals(lineChangeType)) {
					continue;
				}
			}

			// Returning here also skips the summary text written to rowNum at the end.
			if (lineNums.length <= lineSign) {
				return;
			}
			// 记录对比变更的二级分录行
			int rows = lineNums[lineSign];
			lineSign++;
			// childEntryName keeps the name of the last child handled here and is reused in the
			// summary text for rowNum.
			childEntryName = getTransString((String) lineChildEntryMaps.get("n"));
			String displayFieldName = (String) lineChildEntryMaps.get("d");
			DynamicObject rowsEntryObj = (DynamicObject) dynamicObjects.get(rows);
			rowsEntryObj.set("seq_entry" + treeEntryNum, childEntryName + lineChildEntryMaps.get("l") + "_"
					+ getChangeType(lineChangeType) + displayFieldName);
			// 获取改变类型
			String childLineColor = null;
			if (!CommonUtils.isNull(lineChangeType)) {
				switch (lineChangeType) {
				case key_add:
					childLineColor = "#d5fbe2";
					newSum++;
					break;
				case key_delete:
					// Deleted children are coloured and counted but get no field values, matching
					// the second pass.
					deleteSum++;
					childLineColor = "#fef1d0";
					entryGrid.setRowBackcolor(childLineColor, rows);
					continue;
				case key_update:
					childLineColor = "#ecf6ff";
					updateSum++;
					break;
				default:
					break;
				}
			}
			entryGrid.setRowBackcolor(childLineColor, rows);

			// 插入改变的字段行
			List<Map<String, Object>> fields = new ArrayList<>(1024);
			for (Object entry : lineChildEntryMaps.values()) {
				if (!(entry instanceof Map)) {
					continue;
				}
				Map<String, Object> childFieldMap = (Map<String, Object>) entry;
				if (CommonUtils.isNull(childFieldMap)) {
					continue;
				}
				String childFieldIsequals = (String) childFieldMap.get("e");
				// 只取有相等标识且已改变的字段
				if (!CommonUtils.isNull(childFieldIsequals) && !key_equal.equals(childFieldIsequals)) {
					fields.add(childFieldMap);
				}
			}

			int lineNum = 0;

			int[] RowBackcolors = new int[fields.size()];
			// Field rows are found by scanning the whole collection for rows whose pid equals this
			// child row's primary key. They are filled in order from fields, and RowBackcolors
			// collects their indices for colouring. The "c", "o" and "n" values are stored without
			// getTransString.
			for (int x = 0; x < dynamicObjects.size(); x++) {
				DynamicObject childRowsEntry = (DynamicObject) dynamicObjects.get(x);
				// 如果二级树形分录的分录主键与该分录的父分录id相等，则赋值
				if (((Long) rowsEntryObj.getPkValue()).longValue() == childRowsEntry.getLong("pid")) {
					RowBackcolors[lineNum] = x;
					String fieldName = (String) fields.get(lineNum).get(key_fieldname);
					String oldValue = (String) fields.get(lineNum).get(key_oldValue);
					String newValue = (String) fields.get(lineNum).get(key_newValue);
					childRowsEntry.set("fieldname_entry" + treeEntryNum, fieldName);
					childRowsEntry.set("oldvalue_entry" + treeEntryNum, oldValue);
					childRowsEntry.set("newvalue_entry" + treeEntryNum, newValue);
					lineNum++;
				}
			}
			entryGrid.setRowBackcolor(childLineColor, RowBackcolors);
		}
		// 一级树形分录没有变更
		if (deleteSum == 0 && updateSum == 0 && newSum == 0) {
			dataModel.deleteEntryRow(treeentryentity, rowNum);
		} else {
			dataModel.setValue("seq_entry" + treeEntryNum, (String) jsonmap.get("n") + jsonmap.get("l") + "_"
					+ childEntryName + "(" + BizChangeTypeEnum.CANCEL.getName() + deleteSum + "、" + BizChangeTypeEnum.UPDATE.getName()
							+ updateSum + "、" + BizChangeTypeEnum.ADDNEW.getName() + newSum + ")",
					rowNum);
		}
	}

	/**
	 * Tab页标签
	 */
	public void setEntryenName(String entryen, String name) {
		// Replaces the control's text metadata at runtime: entryen is "entity" for the header or
		// "entityN" for slot N.
		Map<String, Object> map1 = new HashMap<>();
		map1.put("text", new LocaleString(name));
		getView().updateControlMetadata(entryen, map1);
	}

	/**
	 * 设置分录值
	 */
	public void setEntryValue(String treeEntryNum, Map<String, Object> entryMap, int rows) {
		// Writes one field comparison into the slot's fieldname, oldvalue and newvalue columns at
		// row rows, passing each through getTransString. A key missing from the map leaves its
		// cell unchanged.
		if (CommonUtils.isNull(entryMap)) {
			return;
		}
		if (CommonUtils.isNull(rows)) {
			return;
		}
		String fieldName = (String) entryMap.get(key_fieldname);
		String oldValue = (String) entryMap.get(key_oldValue);
		String newValue = (String) entryMap.get(key_newValue);
		if (!CommonUtils.isNull(fieldName)) {
			getModel().setValue("fieldname_entry" + treeEntryNum, getTransString(fieldName), rows);
		}
		if (!CommonUtils.isNull(oldValue)) {
			getModel().setValue("oldvalue_entry" + treeEntryNum, getTransString(oldValue), rows);
		}
		if (!CommonUtils.isNull(newValue)) {
			getModel().setValue("newvalue_entry" + treeEntryNum, getTransString(newValue), rows);
		}
	}

	/**
	 * 获取变更类型符号的前端映射
	 */
	public String getChangeType(String f) {
		// Maps "+", "-" and "*" to the ADDNEW, CANCEL and UPDATE names; a null symbol gives an
		// empty string, and any other symbol, such as "=", is returned unchanged.
		if (CommonUtils.isNull(f)) {
			return "";
		}
		if (key_add.equals(f)) {
			return BizChangeTypeEnum.ADDNEW.getName();
		}
		if (key_delete.equals(f)) {
			return BizChangeTypeEnum.CANCEL.getName();
		}
		if (key_update.equals(f)) {
			return BizChangeTypeEnum.UPDATE.getName();
		}
		return f;
	}

	/**
	 * 统计数据展示
	 */
	public void setCountLabel(int sum, int upSum, int newSum, int delSum, int treeEntryNum) {
		// The total shown is the unit count that countLabel also uses for paging, not a row count.
		Label xsum = getView().getControl("sum" + String.valueOf(treeEntryNum));
		xsum.setText(String.format(ResManager.loadKDString("共(%s)条","ChangeResumeDetailPlugin_0","mpscmm-msbd-changemodel"), sum));

		Label updatesum = getView().getControl("update" + String.valueOf(treeEntryNum));
		updatesum.setText(BizChangeTypeEnum.UPDATE.getName() + "(" + upSum + ")");

		Label newsum = getView().getControl("new" + String.valueOf(treeEntryNum));
		newsum.setText(BizChangeTypeEnum.ADDNEW.getName() + "(" + newSum + ")");

		Label deletesum = getView().getControl("delete" + String.valueOf(treeEntryNum));
		deletesum.setText(BizChangeTypeEnum.CANCEL.getName() + "(" + delSum + ")");
	}

	/**
	 * 替换转义字符
	 */
	public static String getTransString(String str) {
		// Null or empty input becomes "", so callers can join the result into row text without a
		// null check. "&#123;" becomes a single backslash, because the replacement "\\\\" in
		// replaceAll stands for one literal backslash, and "&#124;" becomes a double quote.
		if (StringUtils.isNotEmpty(str)) {
			if (str.contains("&#123;")) {
				str = str.replaceAll("&#123;", "\\\\");
			}
			if (str.contains("&#124;")) {
				str = str.replaceAll("&#124;", "\"");
			}
		} else {
			str = "";
		}
		return str;
	}

	/**
	 * 是否需要分页显示
	 */
	public void isNeedPaged(int sum, String treeEntryNum) {
		// The page count is a ceiling division: 23 units give 2 + 1 = 3 pages, and 20 units give
		// exactly 2. The cached pagecount and currentpage entries are what click and
		// propertyChanged later require.
		if (sum > rowCount) {
			int pageCount = (sum / rowCount) + ((sum % rowCount) > 0 ? 1 : 0);
			Label pageCountLabel = getView().getControl("pagecount" + treeEntryNum);
			pageCountLabel.setText(String.format(ResManager.loadKDString("共(%s)页","ChangeResumeDetailPlugin_1","mpscmm-msbd-changemodel"), pageCount));
			this.getView().getPageCache().put("pagecount" + treeEntryNum, String.valueOf(pageCount));

			Label nextPageLabel = getView().getControl("nextpage" + treeEntryNum);
			nextPageLabel.setText(">");

			Label lastPageLabel = getView().getControl("lastpage" + treeEntryNum);
			lastPageLabel.setText(">|");

			Label previousPageLabel = getView().getControl("previouspage" + treeEntryNum);
			previousPageLabel.setText("<");

			Label firstPageLabel = getView().getControl("firstpage" + treeEntryNum);
			firstPageLabel.setText("|<");

			getModel().setValue("currentpagenum" + treeEntryNum, 1);
			this.getView().getPageCache().put("currentpage" + treeEntryNum, String.valueOf(1));

			// On page 1 only the forward labels stay usable; the tree grid is disabled in both
			// branches so its rows cannot be edited.
			this.getView().setEnable(false, "previouspage" + treeEntryNum, "firstpage" + treeEntryNum);
			this.getView().setEnable(false, "treeentryentity" + treeEntryNum);
		} else {
			// With ten units or fewer, the paging panel is hidden and no page count is cached, so
			// the paging handlers return early for this slot.
			this.getView().setVisible(false, "pageflexpanelap" + treeEntryNum);
			this.getView().setEnable(false, "treeentryentity" + treeEntryNum);
		}
	}
}
