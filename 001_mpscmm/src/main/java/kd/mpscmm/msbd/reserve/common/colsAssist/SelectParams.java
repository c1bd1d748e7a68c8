/*
 * Carries a selection control's settings and moves them to and from a parameter map under four
 * fixed keys. The settings are an initial tree as JSON text, the multi-select and full-name flags,
 * and selected node ids joined by half-width commas. toMap writes every field, and
 * fillByFormShowParameter reads the same keys back. A map holding toMap's entries, read by
 * fillByFormShowParameter on a fresh instance, therefore restores equal values.
 */
package kd.mpscmm.msbd.reserve.common.colsAssist;

import java.util.HashMap;
import java.util.Map;

/**
 * 选择框参数
 * 
 */
public class SelectParams {
	/**
	 * 选择控件-初始树的JSON字节码
	 */
	private static final String P_jsonTree = "p_jsontree";
	/**
	 * 选择控件-是否多选
	 */
	private static final String P_isMulti = "p_ismulti";
	/**
	 * 选择控件-是否返回全名
	 */
	private static final String P_isReturnFullName = "p_isreturnfullname";
	/**
	 * 选择控件-选中节点id列表；多个id用半角逗号隔开
	 */
	private static final String P_selectedNodeIds = "p_selectednodeids";
	/**
	 * 初始树的JSON字节码
	 */
	private String jsonTree;
	/**
	 * 是否多选
	 */
	private boolean isMulti;

	/**
	 * Both flags are written as the text String.valueOf gives, "true" or "false". The tree and
	 * id-list strings go in unchanged, so an unset one becomes a null value under its key.
	 */
	public Map<String, String> toMap() {
		Map<String, String> param = new HashMap<String, String>(4);
		param.put(P_jsonTree, jsonTree);
		param.put(P_isMulti, String.valueOf(isMulti));
		param.put(P_isReturnFullName, String.valueOf(isReturnFullName));
		param.put(P_selectedNodeIds, selectedNodeIds);
		return param;
	}

    /**
     * A field is overwritten only when its key maps to a non-null value; otherwise the current
     * value stays, so isReturnFullName keeps its default true. A flag becomes true only for the
     * exact text "true", so "TRUE" or "1" set it false.
     */
    public void fillByFormShowParameter(Map<String, Object> params) {

        Object value = params.get(P_jsonTree);
        if (value != null) {
            jsonTree = value.toString();
        }

        value = params.get(P_selectedNodeIds);
        if (value != null) {
            selectedNodeIds = value.toString();
        }
        value = params.get(P_isMulti);
        if (value != null) {
            isMulti = "true".equals(value.toString());
        }
        value = params.get(P_isReturnFullName);
        if (value != null) {
            isReturnFullName = "true".equals(value.toString());
        }

    }

	/**
	 * 是否返回全名
	 */
	private boolean isReturnFullName = true;

	/**
	 * 选中节点id列表；多个id用半角逗号隔开
	 */
	private String selectedNodeIds;

	public String getJsonTree() {
		return jsonTree;
	}

	public void setJsonTree(String jsonTree) {
		this.jsonTree = jsonTree;
	}

	public boolean isMulti() {
		return isMulti;
	}

	public void setMulti(boolean isMulti) {
		this.isMulti = isMulti;
	}

	public boolean isReturnFullName() {
		return isReturnFullName;
	}

	public void setReturnFullName(boolean isReturnFullName) {
		this.isReturnFullName = isReturnFullName;
	}

	public String getSelectedNodeIds() {
		return selectedNodeIds;
	}

	public void setSelectedNodeIds(String selectedNodeIds) {
		this.selectedNodeIds = selectedNodeIds;
	}
}
