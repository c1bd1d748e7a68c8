/*
 * Backs a picker dialog that lists forms and hands one back to the page that opened it. The list
 * filters are fixed in initialize. A non-admin user sees only forms from applications they have
 * permission on, unless the caller passed the no-app-filter show parameter. Every user sees only
 * forms under a fixed inheritance-path prefix, and forms of type "2" are never shown. The search
 * box narrows the list by number or name. The OK button returns the selected form's number and
 * name to the parent as a map and closes the dialog.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.util.PortalUsableFuncUtil;

/**
 * 选择自定义网格卡片表单插件
 */
public class CustomCardFormListPlugin extends AbstractFormPlugin implements SearchEnterListener {
    
    /**
     * Handed to PortalUsableFuncUtil when initialize builds the per-user application filter.
     */
    private static Log logger = LogFactory.getLog(CustomCardFormListPlugin.class);
    
    /**
     * 基础属性
     */
    public static final String BILLLIST = "billlistap";// 单据列表
    public static final String BTN_OK = "btn_ok";//确定
    /**
     * Only the presence of this custom parameter matters: any non-null value skips the application
     * filter, whatever its content.
     */
    public static final String FSP_NOAPPFILTER = "FormShowParam_NoAppFilter"; // 表单显示参数——未设置选择关联应用过滤
    
    @Override
    public void afterCreateNewData(EventObject e) {
        
        super.afterCreateNewData(e);
        // Passing null skips the search branch, so the list first loads with just the filters
        // added in initialize.
        refreshBilllist(null);
        
    }
    
    @Override
    public void registerListener(EventObject e) {
        
        super.registerListener(e);
        Button btnOk = this.getControl(BTN_OK);
        // The plugin is its own click listener, and click() decides what to do by the control key.
        btnOk.addClickListener(this);
                
        // 监听搜索框回车事件
        Search search = getView().getControl("searchap");
        search.getItems();
        if (search != null) {
            // Pressing Enter in the search box calls search(), which passes the event on to
            // refreshBilllist.
            search.addEnterListener(this);
        }
    }
    
    /**
     * 静态数据(权限不过滤)初始化
     */
    @Override
    public void initialize() {
        
        BillList billList = this.getControl(BILLLIST);
        Object customParam = getView().getFormShowParameter().getCustomParam(FSP_NOAPPFILTER);
        if (customParam == null) {
            // 1、单据列表数据过滤（只获取当前用户有普通权限的应用）
            Long userId = Long.valueOf(RequestContext.get().getUserId());
            // Administrators see forms of every application; only other users get the bizappid
            // restriction.
            boolean isAdmin = PermissionServiceHelper.isAdminUser(userId);
            if (!isAdmin) {
                PortalUsableFuncUtil portalUsableFuncUtil = new PortalUsableFuncUtil(logger);
                Set<String> hasPermAppIds = portalUsableFuncUtil.getUserHasPerAppIds();
                // Keeps only rows whose bizappid is one of the application ids the current user
                // has permission on.
                QFilter appUserTypeFilter = new QFilter("bizappid", "in", hasPermAppIds);
                billList.getFilterParameter().getQFilters().add(appUserTypeFilter);
            }
        }
        
        // 只获取指定文件夹下的表单
        QFilter specFormFilter = new QFilter("inheritpath", "like", "3UG=3CWH7BPC%");
        // The trailing % makes this a prefix match, so forms anywhere below that path are
        // included.
        billList.getFilterParameter().getQFilters().add(specFormFilter);
        
        // 暂不展示扩展表单
        QFilter notShowExtFormFilter = new QFilter("type", "!=", "2");
        billList.getFilterParameter().getQFilters().add(notShowExtFormFilter);
    }
    
    @Override
    public void search(SearchEnterEvent event) {
        refreshBilllist(event);
    }
    
    /**
     * 刷新列表
     */
    private void refreshBilllist(SearchEnterEvent event) {
        
        BillList billList = this.getControl(BILLLIST);
        // Null or empty search text adds no filter. Text such as "po" becomes number like "%po%"
        // OR name like "%po%", added alongside the filters already on the list.
        if (event != null && StringUtils.isNotEmpty(event.getText())) {
            String searchStr = event.getText();
            QFilter searchFilter = new QFilter("number", "like", "%" + searchStr + "%").or("name",
                "like", "%" + searchStr + "%");
            billList.getFilterParameter().getQFilters().add(searchFilter);
        }
        billList.refresh();
    }
    
    @Override
    public void click(EventObject evt) {
        
        super.click(evt);
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        
        if (key.equals(BTN_OK)) {
            BillList billList = this.getControl(BILLLIST);
            ListSelectedRow lsr = billList.getCurrentSelectedRowInfo();
            // With no current row, a tip shows for 2000 ms and the dialog stays open.
            if (lsr == null) {
                getView().showTipNotification(ResManager.loadKDString("请先选择表单！", "CustomCardFormListPlugin_0", "mpscmm-msbd-workbench", new Object[0]), 2000); //提示
                return;
            }
            String formNum = lsr.getNumber();
            String formName = lsr.getName();
            
            // The parent receives a map with two keys, formNum and formName, holding the selected
            // row's number and name.
            Map<String, String> returnMap = new HashMap<String, String>();
            returnMap.put("formNum", formNum);
            returnMap.put("formName", formName);
            
            // 返回
            getView().returnDataToParent(returnMap);
            // The dialog closes only after the data has been handed to the parent.
            getView().close();
        }
    }
}
