/*
 * Lets a form edit a filter condition kept on an entry-grid row, and fills a combo with an
 * entity's operations. showEntryFilterForm builds a field tree for the chosen entity and removes
 * the auxiliary-property nodes. It stores the entity number and row index in the page cache, then
 * opens the condition page as a modal. closeCallSetEntryCondition has to run afterwards from that
 * page's close callback, because it reads the same cache keys back to parse the result and write
 * it to the row. setOperationItems stands apart and only shares the filterOps set.
 */
package kd.mpscmm.msbd.reserve.business.helper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.botp.BillTreeBuildParameter;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.CRCondition;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * <p>
 * 基础功能-表单插件 帮助类<br>
 * </p>
 * 
 */
public class FormShowHelper {

	/**
	 * Operation types kept out of the combo built by setOperationItems, so operations typed "save"
	 * or "delete" are not offered.
	 */
	private static Set<String> filterOps = new HashSet<>();
	static {
		filterOps.add("save");
		filterOps.add("delete");
	}

	/**
	 * 描述：为单据体当前行打开过滤条件设置页面
	 * 
	 * @param formPlugin 当前表单插件
	 * @param dataModel 数据模型
	 * @param entityNumber 条件所基于的实体标识
	 * @param rowIndex 单据体当前行号
	 * @param entrycondition 存放条件JSON的字段标识
	 * @param closeCallBackActionId 关闭回调标识
	 */
	public static void showEntryFilterForm(AbstractFormPlugin formPlugin, IDataModel dataModel, String entityNumber,
			int rowIndex, String entrycondition, String closeCallBackActionId) {
		// Any failure, such as a metadata lookup or tree serialisation error, is rethrown as
		// KDBizException carrying only the original message.
		try {
			String formula = (String) dataModel.getValue(entrycondition, rowIndex);
			String filedNodes = formPlugin.getPageCache().get("fieldnodes");
			String entityNumberCache = formPlugin.getPageCache().get("entitynumbercachekey");
			// closeCallSetEntryCondition later reads the entity number stored here to build its
			// QFilter, so it must match the entity the condition is written against.
			if (StringUtils.isEmpty(entityNumberCache) || !entityNumberCache.equals(entityNumber)) {
				formPlugin.getPageCache().put("entitynumbercachekey", entityNumber);
				filedNodes = "";
			}

			// 构建字段树节点JSON
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityNumber);
			BillTreeBuildParameter parameter = new BillTreeBuildParameter(entityType);
			parameter.setOnlyPhysicsField(false);
			TreeNode treeNode = EntityParseHelper.buildBillTreeNodes(parameter);
			removeTreeNode(treeNode);
			filedNodes = SerializationUtils.toJsonString(treeNode);
			formPlugin.getPageCache().put("fieldnodes", filedNodes);
			// The row index is kept as a string so the close callback knows which row receives the
			// result.
			formPlugin.getPageCache().put("rowIndex", String.valueOf(rowIndex));

			// 打开条件设置页面
			FormShowParameter showParameter = new FormShowParameter();
			showParameter.setFormId("reserve_filtercond"); // 条件设置页面标识
			showParameter.getCustomParams().put("formula", formula);
			showParameter.getCustomParams().put("entitynumber", entityNumber);
			showParameter.getCustomParams().put("treenodes", filedNodes);
			showParameter.setCloseCallBack(new CloseCallBack(formPlugin, closeCallBackActionId));
			// 以模态方式打开动态表单
			showParameter.getOpenStyle().setShowType(ShowType.Modal);
			IFormView view = formPlugin.getView();
			view.showForm(showParameter);
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	// 递归移除辅助属性节点
	private static void removeTreeNode(TreeNode node) {
		// Walks the tree depth-first and drops each node whose id is "auxpty" or "auxpty1",
		// together with its subtree. iterator.remove deletes during iteration without breaking the
		// loop. The node passed in must have a non-null child list, and recursion only enters
		// children that have children.
		List<TreeNode> children = node.getChildren();
		for (Iterator<TreeNode> iterator = children.iterator(); iterator.hasNext(); ) {
			TreeNode child = iterator.next();
			if ("auxpty".equals(child.getId()) || "auxpty1".equals(child.getId())) {
				iterator.remove();
			} else {
				if (child.getChildren() != null && !child.getChildren().isEmpty()) {
					removeTreeNode(child);
				}
			}
		}
	}

	/**
	 * 描述：条件设置页面关闭回调，将返回的条件写回单据体当前行
	 * 
	 * @param dataModel 数据模型
	 * @param pageCache 页面缓存
	 * @param returnData 条件设置页面返回的条件JSON
	 * @param filterDesc 条件描述字段标识
	 * @param filterJson 条件JSON字段标识
	 * @param filterFormula 条件公式字段标识
	 */
	public static void closeCallSetEntryCondition(IDataModel dataModel, IPageCache pageCache, String returnData,
			String filterDesc, String filterJson, String filterFormula) {
		try {
			// returnData is the CRCondition JSON returned by the condition page, and it is also
			// stored unchanged in the filterJson field.
			CRCondition crCondition = SerializationUtils.fromJsonString(returnData, CRCondition.class);

			String entityNumCache = pageCache.get("entitynumbercachekey");
			FilterBuilder filterBuilder = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityNumCache),
					crCondition.getFilterCondition());
			filterBuilder.buildFilter(false);
			QFilter qFilter = filterBuilder.getQFilter();
			String expression = crCondition.getExpression();

			// The formula merges the structured filter and the free expression. A filter rendered
			// as F and an expression E give "F and (E)". If only one is present, that one is used
			// alone, and if neither is present the result is "".
			String destValue = (qFilter == null) ? "" : qFilter.toString();
			if (StringUtils.isNotEmpty(destValue) && StringUtils.isNotEmpty(expression)) {
				destValue = destValue + " and (" + expression + ")";
			} else if (StringUtils.isEmpty(destValue) && StringUtils.isNotEmpty(expression)) {
				destValue = expression;
			}
			String destValueForm = (crCondition.getExprTran() == null) ? "" : crCondition.getExprTran();

			String destValueShow = destValueForm;
			// The readable description is capped at 300 characters: a 350-character text becomes
			// its first 297 characters plus "...", which is exactly 300.
			if (destValueShow.length() > 300) {
				destValueShow = destValueShow.substring(0, 297) + "...";
			}
			String rowIndex = pageCache.get("rowIndex");
			// rowIndex comes from the page cache written by showEntryFilterForm. Without that
			// earlier call the value is absent, parseInt fails, and the failure surfaces as
			// KDBizException.
			dataModel.setValue(filterDesc, destValueShow, Integer.parseInt(rowIndex));
			dataModel.setValue(filterJson, returnData, Integer.parseInt(rowIndex));
			dataModel.setValue(filterFormula, destValue, Integer.parseInt(rowIndex));
		} catch (Exception e) {
			throw new KDBizException(e.getMessage());
		}
	}

	public static void setOperationItems(IDataModel dataModel, IFormView view, String entityKey, String operationKey) {
		// entityKey names a field that holds a referenced record, whose "number" identifies the
		// entity whose operations are listed. An empty field clears the combo.
		DynamicObject entity = dataModel.getDataEntity().getDynamicObject(entityKey);
	    ComboEdit opEdit = (ComboEdit)view.getControl(operationKey);
	    if (entity == null) {
	      opEdit.setComboItems(null);
	    } else {
	      String entityNum = entity.getString("number");
	      List<Map<String, Object>> operations = EntityMetadataCache.getDataEntityOperate(entityNum);
	      List<ComboItem> comboItems = new ArrayList<>(16);
	      // Each remaining operation becomes one combo item, captioned from its localized name map
	      // and valued by its operation key.
	      for (Map<String, Object> operation : operations) {
	        String opType = (String)operation.get("type");
	        if (!filterOps.contains(opType)) {
	        	String opKey = (String)operation.get("key");
	        	Map<String,String> opName = (Map<String,String>)operation.get("name");
	        	comboItems.add(new ComboItem(LocaleString.fromMap(opName), opKey));
	        }
	      }
	      opEdit.setComboItems(comboItems);
	    } 
	}
}
