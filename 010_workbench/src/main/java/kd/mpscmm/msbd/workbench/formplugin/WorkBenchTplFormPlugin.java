/*
 * Drives a workbench page that shows cards in the grid container "gridcontainerap" according to a
 * saved layout scheme, and lets the user edit, save, switch, set as default, reset and delete
 * those schemes. State lives in the page cache between requests: the current scheme id and type,
 * the grid layout JSON, each card's config JSON keyed by card id, the queue of cards marked for
 * deletion, and a card-id-to-page-id map. Loading runs afterCreateNewData → refreshGridContainer()
 * → getCurUserSuitableScheme → refreshGridContainer(scheme), which fills the caches and asks the
 * client to call back "showAllCardForm", where the card forms are finally opened. Editing enters
 * design mode from a menu item, queues deletions with deleteCard and ends in editEnd, often only
 * after a confirm dialog whose answer arrives in confirmCallBack. Clicks in the favorite-menu tree
 * open ordinary or Qing menus.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeMenuNode;
import kd.bos.ext.form.container.GridContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.FloatMenu;
import kd.bos.form.control.TreeMenu;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.TreeMenuClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.AdminType;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.constant.SchemeType;
import kd.mpscmm.msbd.workbench.service.PortalMenuService;
import kd.mpscmm.msbd.workbench.util.CardUtils;

/**
 * 工作台模板插件。
 */
public class WorkBenchTplFormPlugin extends AbstractFormPlugin
    implements ClickListener, TreeMenuClickListener, ItemClickListener {
  private static Log logger = LogFactory.getLog(WorkBenchTplFormPlugin.class);

  /**
   * Group order used by getUserAvailSchemesGroup: system, user, then group schemes. Each value is
   * parsed with Integer.valueOf there, so every entry must be a numeric string.
   */
  private static List<String> schemeTypes =
      Arrays.asList(
          SchemeType.SysDefScheme.getValue(),
          SchemeType.UserScheme.getValue(),
          SchemeType.GroupScheme.getValue());

  /**
   * Created in initialize from this page's cache; openMenu uses it to list an app's Qing menus.
   */
  private PortalMenuService menuService;

  @Override
  public void initialize() {
    menuService = new PortalMenuService(getPageCache());
  }

  @Override
  public void afterBindData(EventObject e) {
    super.afterBindData(e);
  }

  /**
   * 是否是新门户，返回false表示是旧的门户。
   *
   * @return
   */
  private boolean isNewPortal() {
    // The main view may be absent when this page is opened on its own. The root page from the
    // session is then used, and its parent view is preferred. The portal counts as new only when
    // the chosen view's form id is "home_page".
    IFormView mainView = getView().getMainView();
    if (mainView == null) {
      String rootPageId = getView().getFormShowParameter().getRootPageId();
      IFormView rootView = SessionManager.getCurrent().getView(rootPageId);
      mainView = rootView.getParentView();
      if (mainView == null) {
        mainView = rootView;
      }
    }
    String formId = mainView.getFormShowParameter().getFormId();
    return "home_page".equals(formId);
  }

  @Override
  public void confirmCallBack(MessageBoxClosedEvent e) {
    super.confirmCallBack(e);
    String callBackId = e.getCallBackId();
    // Layout, scheme id and type are read before the dispatch because several answers save with
    // them. refreshGridContainer() returns before writing the id and type when no suitable scheme
    // exists, so they can still be unset here, and then no answer is acted on.
    String layout = getPageCache().get("pgCache_grid_layout");
    String curSchemeType = getPageCache().get("pgCache_currentSchemeType");
    String curSchemeId = getPageCache().get("pgCache_currentScheme");

    if ((curSchemeType == null) || (curSchemeId == null)) {
      logger.info("confirmCallBack curSchemeType or curSchemeId is null");
      return;
    }

    // "confirm_reset" comes from the reset menu item; reset deletes the user's own scheme before
    // reloading.
    if ("confirm_reset".equals(callBackId)) {
      if (e.getResult().equals(MessageBoxResult.Yes)) {
        reset();
      }
    } else if ("confirm_setDefault".equals(callBackId)) {
      // Answer to doFinish with isSetDefault: the layout is saved as a system scheme with a null
      // id.
      if (e.getResult().equals(MessageBoxResult.Yes)) {
        editEnd(SchemeType.SysDefScheme, layout, null);
      }
    } else if ("confirm_modifyOrNewCustom".equals(callBackId)) {
      // Answer to doFinish's three-button dialog. Yes saves into the current scheme under its own
      // type and id. No saves a user scheme with a null id, but only when the current scheme
      // passes the customizable check. Cancel does nothing.
      if (e.getResult().equals(MessageBoxResult.Yes)) {
        editEnd(SchemeType.getSchemeType(curSchemeType), layout, Long.valueOf(curSchemeId));
      } else if (e.getResult().equals(MessageBoxResult.No)
          && CardUtils.checkCurSchemeCustomizable(curSchemeId, getView())) {
        editEnd(SchemeType.UserScheme, layout, null);
      }
    } else if ("confirmcallbackid_modify_custom".equals(callBackId)
        && e.getResult().equals(MessageBoxResult.Yes)) {
      // Raised by saveAsScheme when exactly one user scheme exists, and by doFinish when a user
      // without the modify right already has user schemes; both save a user scheme with a null id.
      editEnd(SchemeType.UserScheme, layout, null);

    } else if ("confirmcallbackid_modify_sys".equals(callBackId)
        && e.getResult().equals(MessageBoxResult.Yes)) {
      // Raised by saveAsScheme when exactly one system scheme exists.
      editEnd(SchemeType.SysDefScheme, layout, null);

    } else if ("confirmcallbackid_delete_user".equals(callBackId)
        && e.getResult().equals(MessageBoxResult.Yes)) {
      // The id to delete was stored under "delete_userSchemeId" by deleteScheme(String) just
      // before the dialog opened.
      deleteScheme();
    } else if ("confirmcallbackid_disable_allsys".equals(callBackId)
        && e.getResult().equals(MessageBoxResult.Yes)) {
      // 保存系统方案，将已有的系统方案禁用
      saveAsSchemeWithDisable(SchemeType.SysDefScheme, layout);
    } else if ("confirmcallbackid_disable_allcustom".equals(callBackId)
        && e.getResult().equals(MessageBoxResult.Yes)) {
      // 保存个性方案，将已有的个性方案禁用
      saveAsSchemeWithDisable(SchemeType.UserScheme, layout);
    }
  }

  /**
   * 保存方案，将相同类型的方案禁用
   *
   * @param schemeType
   * @param layout
   */
  private void saveAsSchemeWithDisable(SchemeType schemeType, String layout) {
    // Loads the enabled schemes of this type that the user can see (getCurrentUserSchemeFilters
    // plus a type filter). They are disabled only when there are two or more; with one or none the
    // new scheme is simply saved. Example: three user schemes → all three get enable = 0, then
    // editEnd saves with a null id.
    List<DynamicObject> schemeDatas = getCurrentUserScheme(schemeType);
    if ((schemeDatas != null) && (schemeDatas.size() > 1)) {
      disableScheme(schemeDatas);
    }
    editEnd(schemeType, layout, null);
  }
  /**
   * 检查当前档次方案能否编辑
   *
   * @return
   */
  public boolean checkCanEdit() {
    // The current id comes from the page cache and may be null before any scheme was loaded.
    String curSchemeId = getPageCache().get("pgCache_currentScheme");
    return CardUtils.checkCurSchemeCustomizable(curSchemeId, getView());
  }

  /**
   * 检查当前档次是否能编辑并消息提示。
   *
   * @param showTip 是否提示
   * @return 是否能够编辑
   */
  private boolean checkCanEditAndShowTip(boolean showTip) {
    // changeToDesignMode and toDesignMode pass true; getWorkBenchSchemeInfo passes its own flag,
    // which both portal updates set to false.
    String curSchemeId = getPageCache().get("pgCache_currentScheme");
    return CardUtils.checkCurSchemeCustomizable(curSchemeId, getView(), showTip);
  }

  /** 显示方案切换列表。 */
  private void showSchemeSwitchList() {
    // Opens the scheme list with the same range filter the portal uses, so only schemes visible to
    // the user are offered; the pick returns through closedCallBack under "CallBack_getScheme".
    ListShowParameter lsp = ShowFormHelper.createShowListForm("msbd_wrokbench_scheme", false);
    List<QFilter> rangeFilterList = getCurrentUserSchemeFilters();
    lsp.setListFilterParameter(new ListFilterParameter(rangeFilterList, null));
    lsp.setCloseCallBack(new CloseCallBack(this, "CallBack_getScheme"));
    lsp.setCustomParam("schemeSwitchF7", "true");
    String curSchemeId = getPageCache().get("pgCache_currentScheme");
    // Preselects the current scheme row when one is cached.
    if (StringUtils.isNotEmpty(curSchemeId)) {
      lsp.setSelectedRow(Long.valueOf(curSchemeId));
    }
    getView().showForm(lsp);
  }

  /**
   * 设置方案相关的菜单项显示。
   *
   * @param isShowDesignAdjust
   */
  public void showItemControl(Boolean isShowDesignAdjust) {
    // 调整布局
    getView().setVisible(isShowDesignAdjust, "adjustlayout");
    // 恢复出厂设置
    String schemeType = getPageCache().get("pgCache_currentSchemeType");
    // "reset" deletes the user's own scheme, so it is shown only while a user scheme is current.
    if (SchemeType.UserScheme.getValue().equals(schemeType)) {
      getView().setVisible(Boolean.TRUE, "reset");
    } else {
      getView().setVisible(Boolean.FALSE, "reset");
    }

    // 另存为
    boolean hasRight = false;
    // TRUE means view mode: adjustlayout is shown and "saveas" stays hidden because hasRight is
    // left false. FALSE means design mode: adjustlayout is hidden and "saveas" shows when the user
    // has the modify right or isOutAdmin returns true. The parameter is unboxed here, so it must
    // not be null.
    if (!isShowDesignAdjust) {
      Long userId = RequestContext.get().getCurrUserId();
      hasRight = CardUtils.checkHasModifySchemeRight(userId);
      // 外部管理员直接有修改权限
      if (isOutAdmin()) {
        hasRight = true;
      }
    }

    getView().setVisible(hasRight, "saveas");
    // These three items stay visible in both modes.
    getView().setVisible(Boolean.TRUE, "switch", "refresh", "setdefault");
  }

  /** 只显示修改 */
  public void showItemOnlyModify() {
    // Used by refreshGridContainer() when no scheme fits the user; only the layout adjuster
    // remains visible.
    getView().setVisible(Boolean.TRUE, "adjustlayout");
    getView().setVisible(Boolean.FALSE, "reset");
    getView().setVisible(Boolean.FALSE, "saveas");
    getView().setVisible(Boolean.FALSE, "switch");
    getView().setVisible(Boolean.FALSE, "refresh");
    getView().setVisible(Boolean.FALSE, "setdefault");
  }

  @Override
  public void itemClick(ItemClickEvent evt) {
    // Both the float menu and the grid container route item clicks here (see registerListener), so
    // the keys cover menu items and commands the grid or portal client sends with a parameter map.
    // Only the keys that need it read paramMap.
    String key = evt.getItemKey();
    Map<String, Object> paramMap = evt.getParamsMap();
    // 取得菜单按钮触发动作
    switch (key) {
      case "adjustlayout":
        changeToDesignMode();
        break;
      case "addCard":
        // Caches the client's current layout JSON under "layout"; buildNewCardFormParam appends
        // each newly added card to it, so later cards in the same add are computed against a
        // layout that already contains the earlier ones.
        if (paramMap.get("layout") != null) {
          getPageCache().put("layout", paramMap.get("layout").toString());
        }
        showNewCardTypeForm(null);
        break;
      case "editEnd":
        String layout = (String) paramMap.get("layout");
        // The client must send isSetDefault, because the cast result is unboxed into a boolean.
        boolean isSetDefault = (Boolean) paramMap.get("isSetDefault");
        doFinish(layout, isSetDefault);
        break;
      case "editCancel":
        editCancel();
        break;
      // Only queues the card; editEnd removes it from the caches and the saved data.
      case "deleteCard":
        String cardId = (String) paramMap.get("cardId");
        deleteCard(cardId);
        break;
      case "reset":
        // The answer returns to confirmCallBack as "confirm_reset".
        getView()
            .showConfirm(
                ResManager.loadKDString("当前布局将重置为默认布局，确定重置？", "WorkBenchTplFormPlugin_0", "mpscmm-msbd-workbench", new Object[0]),
                MessageBoxOptions.OKCancel,
                new ConfirmCallBackListener("confirm_reset", this));
        break;
      case "saveas":
        // Opens the save-as form modally with no close callback, so nothing in this plugin reacts
        // when it closes.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("msbd_scheme_saveas");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        getView().showForm(fsp);
        break;
      case "switch":
        showSchemeSwitchList();
        break;
      case "refresh":
        // 此处是手工刷新。
        clickFreshGridContainer();
        break;
      case "setdefault":
        // The menu item makes the current scheme the default; "setDefaultScheme" below takes the
        // id from the client instead.
        String schemeId = getPageCache().get("pgCache_currentScheme");
        setDefaultScheme(schemeId);
        break;
      case "trigger":
        // Reloads the suitable scheme and pushes fresh portal data.
        trigger();
        break;
      case "edit":
        toDesignMode();
        break;
      case "switchScheme":
        // The keys from here down carry a schemeId or a layout from the new-portal client.
        switchScheme((String) paramMap.get("schemeId"));
        break;
      case "setDefaultScheme":
        setDefaultScheme((String) paramMap.get("schemeId"));
        break;
      case "saveAsSchemeType":
        String schemeLayout = (String) paramMap.get("layout");
        String type = (String) paramMap.get("type");
        saveAsSchemeType(type, schemeLayout);
        break;
      case "deleteScheme":
        deleteScheme((String) paramMap.get("schemeId"));
        break;
      case "save":
        saveCurrentScheme((String) paramMap.get("layout"));
        break;
      default:
        break;
    }
  }

  /**
   * 重置方案。
   *
   * <p>说明：将当前用户的方案恢复为默认的方案。
   */
  private void reset() {
    // TX.required makes both deletes commit or roll back together. Only the user's own UserScheme
    // found by CardUtils.loadScheme is touched: first the card configs whose scheme field points
    // at it, then the scheme row.
    try (TXHandle txHandle = TX.required()) {
      try {
        Long userId = RequestContext.get().getCurrUserId();
        // 删除当前用户的方案信息
        DynamicObject userMainPageLayout =
            CardUtils.loadScheme(SchemeType.UserScheme, userId, "id", getView());
        if (userMainPageLayout != null) {
          DeleteServiceHelper.delete("msbd_workbenchcardconf",new QFilter[]{
                  new QFilter("scheme", "=", userMainPageLayout.get("id"))});

          DeleteServiceHelper.delete("msbd_wrokbench_scheme",new QFilter[]{
                  new QFilter("id", "=", userMainPageLayout.get("id"))});

        }
        // Pending deletions are dropped and the cached scheme id and type removed, so
        // refreshGridContainer searches again through the default, user, group and system steps.
        updateTempDelIds(new ArrayList<>());
        getPageCache().remove("pgCache_currentScheme");
        getPageCache().remove("pgCache_currentSchemeType");
        refreshGridContainer();
      } catch (Exception e) {
        // Any failure rolls back both deletes and shows an error; caches cleared before the
        // failure stay cleared.
        txHandle.markRollback();
        logger.error(e);
        getView()
            .showErrorNotification(ResManager.loadKDString("删除用户的布局信息失败,出现未知错误，请与管理员联系。", "WorkBenchTplFormPlugin_1", "mpscmm-msbd-workbench"));
      }
    }
  }

  @Override
  public void registerListener(EventObject e) {
    super.registerListener(e);
    // Controls are looked up by key and null-checked, so registration works on forms that lack any
    // of them. "favoritemenu" gets both a tree-menu listener (treeMenuClick) and a plain click
    // listener.
    FloatMenu floatMenu = this.getControl("floatmenu");
    if (floatMenu != null) {
      floatMenu.addItemClickListener(this);
    }
    GridContainer gc = this.getControl("gridcontainerap");
    if (gc != null) {
      gc.addItemClickListener(this);
    }
    TreeMenu navigationBar = this.getControl("favoritemenu");
    if (navigationBar != null) {
      navigationBar.addTreeMenuClickListener(this);
    }
    this.addClickListeners("favoritemenu");
  }

  @Override
  public void afterCreateNewData(EventObject e) {
    super.afterCreateNewData(e);
    // Loads and caches the scheme first, then sends portal data that reads the cached current
    // scheme id.
    refreshGridContainer();
    initNewPortalScheme();
  }

  /**
   * 显示新增卡片列表界面.
   *
   * @param cardTypeIndex
   */
  public void showNewCardTypeForm(String cardTypeIndex) {
    // Opens the card picker modally; its result comes back to closedCallBack as
    // "CallBack_showAddCardForm".
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("msbd_card_addnew");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    fsp.setCloseCallBack(new CloseCallBack(this, "CallBack_showAddCardForm"));
    if (StringUtils.isNotEmpty(cardTypeIndex)) { // 带上客户端发送的添加卡片表单需要展示的indexType参数。
      fsp.setCustomParam("event_rtn_addcard", cardTypeIndex);
    }
    getView().showForm(fsp);
  }

  /**
   * 关闭回调
   *
   * <p>处理新增卡片界面和方案切换列表的返回。
   *
   * @param e
   */
  @Override
  public void closedCallBack(ClosedCallBackEvent e) {
    // actionId is dereferenced directly, so every close callback aimed at this plugin must carry
    // one. The add-card action also receives returns from config card forms, because setShowType
    // registers the same action id for them.
    Object retDataObj = e.getReturnData();
    String actionId = e.getActionId();
    if (actionId.equals("CallBack_showAddCardForm")) {
      if (retDataObj == null) {
        return;
      }
      // A Map return holding "event_rtn_addcard" means a card type was picked that needs detail
      // setup, so the picker reopens on that type. A Map without it is one chosen card, a List is
      // several. Any other return type leaves the list empty and showNewCardForms adds nothing.
      List<Map<String, Object>> list = new ArrayList<>(20);
      // 卡片类型列表界面
      if (retDataObj instanceof Map) {
        Object rtnCardIndex = ((Map<?, ?>) retDataObj).get("event_rtn_addcard");
        if (rtnCardIndex != null) { // 表示需要进入详细的卡片设置界面，其他属性
          String cardTypeIndex = (String) rtnCardIndex;
          showNewCardTypeForm(cardTypeIndex);
          return;
        } else { // 表示是选中的卡片类型
          list.add((Map<String, Object>) retDataObj);
        }
      } else if (retDataObj instanceof List) {
        list = (List<Map<String, Object>>) retDataObj;
      }
      // 选中卡片后点击添加到桌面回调
      showNewCardForms(list);
    } else if (actionId.equals("CallBack_getScheme")
        && (retDataObj instanceof ListSelectedRowCollection)) {
      // Only the first selected row's primary key is used; the scheme is loaded from the database
      // and becomes the current one.
      Long schemeId =
          Long.parseLong(
              ((ListSelectedRowCollection) retDataObj).getPrimaryKeyValues()[0].toString());
      DynamicObject schemeObj =
          BusinessDataServiceHelper.loadSingle(schemeId, "msbd_wrokbench_scheme");
      refreshGridContainer(schemeObj);
    }
  }

  /**
   * 设置显示表单ID
   *
   * @param fsp
   * @param pReturnMap
   */
  private void setFormId(FormShowParameter fsp, Map<String, Object> pReturnMap) {
    // For "bos_card_custom" the form to open is the card's own "cardformnum"; for every other card
    // type the type is itself the form id, e.g. "msbd_card_qing" opens form "msbd_card_qing".
    String cardType = (String) pReturnMap.get("cardType");
    if (cardType.equals("bos_card_custom")) {
      String formNum = (String) pReturnMap.get("cardformnum");
      fsp.setFormId(formNum);
    } else {
      fsp.setFormId(cardType);
    }
  }

  /**
   * 构造新显示卡片子表单的参数
   *
   * @param fspList
   * @param pReturnMap
   * @param cardInfoMaps
   * @param newCardIdPageIdMap
   */
  private void buildNewCardFormParam(
      List<FormShowParameter> fspList,
      Map<String, Object> pReturnMap,
      List<Map<String, Object>> cardInfoMaps,
      Map<String, String> newCardIdPageIdMap) {
    // Entries without a cardType get no form, no cache entry and no grid slot.
    String cardType = (String) pReturnMap.get("cardType");
    if (StringUtils.isEmpty(cardType)) {
      return;
    }
    FormShowParameter fsp = new FormShowParameter();
    setFormId(fsp, pReturnMap);
    // A null card id plus design mode lets setShowType create an id for in-container card types.
    // setCustomParam must run after it, because it writes into the open-style map that setShowType
    // guarantees.
    String cardId = setShowType(fsp, cardType, null, true);
    setCustomParam(fsp, cardType);
    // 为空表示未装载到表格容器,如果空的话，下面的代码就不作了
    if (StringUtils.isNotEmpty(cardId)) {
      // 更新最新缓存，防止关闭操作时候缓存不一致，导致关闭列表不正确。
      Map<String, String> allCardConfigMap = getAllCardConfigMap();
      // The card's picker data becomes its cached config under the new id, which is what a later
      // editEnd saves.
      allCardConfigMap.put(cardId, SerializationUtils.toJsonString(pReturnMap));
      setAllCardConfigCache(allCardConfigMap);

      // 构造参数给客户端的Grid添加卡片使用
      HashMap<String, Object> config = new HashMap<>(16);
      // Without a cached "layout" the config sent to the grid stays an empty map. With one,
      // CardUtils.getLayoutForNewCard is called with 4, 4 and the grid's column count, and the
      // returned w/h/x/y are appended to the cached layout as a non-moved, non-static item whose
      // "i" is the card id.
      if (getPageCache().get("layout") != null) {
        String layout = getPageCache().get("layout");
        int cols = getGridCols();
        config = CardUtils.getLayoutForNewCard(layout, 4, 4, cols);
        // 新增卡片至缓存。
        JSONArray jsonArr = JSONArray.parseArray(layout);
        JSONObject jsonObj = new JSONObject();
        jsonObj.put("w", config.get("w"));
        jsonObj.put("h", config.get("h"));
        jsonObj.put("x", config.get("x"));
        jsonObj.put("y", config.get("y"));
        jsonObj.put("i", cardId);
        jsonObj.put("moved", Boolean.FALSE);
        jsonObj.put("static", Boolean.FALSE);
        jsonArr.add(jsonObj);
        // Writing the layout back means a second card in the same batch is computed against a
        // layout that already holds the first. Example: adding two cards parses the cache twice,
        // the second time with one extra item.
        String newLayout = jsonArr.toJSONString();
        getPageCache().put("layout", newLayout);
      }
      Map<String, Object> dataMap = new HashMap<>(16);
      // formId is sent empty; the card's form is opened later by showForm with targetKey
      // "gridcontainerap".
      dataMap.put("formId", "");
      dataMap.put("cardId", cardId);
      dataMap.put("config", config);
      cardInfoMaps.add(dataMap);
      // 新增卡片对应的页面ID
      newCardIdPageIdMap.put(cardId, fsp.getPageId());
    }
    // 待显示的子表单加入列表
    fspList.add(fsp);
  }

  /**
   * 获取布局列数
   *
   * @return
   */
  private int getGridCols() {
    // The column count is cached per form id under "<formId>_gridcontainerap_cols", so client
    // metadata is loaded at most once per page cache. Missing grid metadata or any load failure
    // falls back to "12", which is cached too. Example: grid metadata with cols 24 caches "24" and
    // returns 24.
    String defaultGridCols = "12";
    String formId = getView().getFormShowParameter().getFormId();
    String cols = getPageCache().get(formId + "_gridcontainerap_cols");
    if (StringUtils.isEmpty(cols)) {
      try {
        MetadataService metadataService = ServiceFactory.getService(MetadataService.class);
        String meta = metadataService.loadClientFormMeta(formId);
        Map<String, Object> data =
            getGridRuntimeMeta(
                "gridcontainerap", (Map<String, Object>) SerializationUtils.fromJsonString(meta, Map.class));
        if (data != null) {
          cols = data.get("cols").toString();
        } else {
          cols = defaultGridCols;
        }
      } catch (Exception e) {
        logger.error("getGridCols error", e);
        cols = defaultGridCols;
      }
      getPageCache().put(formId + "_gridcontainerap_cols", cols);
    }
    return Integer.parseInt(cols);
  }

  /**
   * 获取指定grid的运行时数据
   *
   * @param gridId
   * @param meta
   * @return
   */
  private Map<String, Object> getGridRuntimeMeta(String gridId, Map<String, Object> meta) {
    // Depth-first search through nested "items" lists. An item matches when it has both "id" and
    // "cols" and its id equals gridId; otherwise its children are searched before its next
    // sibling. Returns null when nothing matches or the map has no list under "items".
    if ((meta != null)
        && meta.containsKey("items")
        && (meta.get("items") instanceof List)) {
      List<Map<String, Object>> items = (List<Map<String, Object>>) meta.get("items");
      if ((items == null) || items.isEmpty()) {
        return null;
      }
      for (Map<String, Object> item : items) {
        if (item.containsKey("id")
            && item.containsKey("cols")
            && Objects.equals(gridId, item.get("id"))) {
          return item;
        }
        Map<String, Object> metadata = getGridRuntimeMeta(gridId, item);
        if (metadata != null) {
          return metadata;
        }
      }
    }
    return null;
  }

  /**
   * 按不同的卡片类型显示到不同的位置上去
   *
   * @param pListReturnMap 选择卡片界面返回的卡片信息列表
   */
  private void showNewCardForms(List<Map<String, Object>> pListReturnMap) {
    // Builds every card's show parameter first, then records the new card-to-page ids, then adds
    // all grid slots in one addCards call, and only after that opens the forms, whose in-container
    // target is that grid.
    List<FormShowParameter> fspList = new ArrayList<>();
    List<Map<String, Object>> cardInfoMaps = new ArrayList<>();
    Map<String, String> newCardIdPageIdMap = new HashMap<>(16);
    for (Map<String, Object> map : pListReturnMap) {
      buildNewCardFormParam(fspList, map, cardInfoMaps, newCardIdPageIdMap);
    }
    updateCardPageMap(newCardIdPageIdMap);
    // 更新前台的表格容器
    GridContainer gc = this.getControl("gridcontainerap");
    gc.addCards(cardInfoMaps);
    // 显示子表单
    for (FormShowParameter fsp : fspList) {
      getView().showForm(fsp);
    }
  }

  /**
   * @param fsp
   * @param cardType
   * @param cardId
   * @param ifDesignMode 是否设计模式
   * @return
   */
  private String setShowType(
      FormShowParameter fsp, String cardType, String cardId, boolean ifDesignMode) {
    // The open-style custom parameter map is created if missing, so the puts below and in
    // setCustomParam have a map to write into.
    Map<String, String> custParam = fsp.getOpenStyle().getCustParam();
    if (custParam == null) {
      custParam = new HashMap<>(16);
      fsp.getOpenStyle().setCustParam(custParam);
    }
    String newCardId = cardId;
    // Config card types open modally and report back to this plugin's class under
    // "CallBack_showAddCardForm"; they never receive a card id. In-container types go into the
    // grid with their card id and an ifDesignMode flag of "1" or "0". Any other type is left as it
    // is and the passed cardId is returned unchanged, which is null in the add flow.
    switch (cardType) {
      case "msbd_card_billstatsconfig":
      case "msbd_card_workflowconfig":
      case "msbd_card_qingconfig":
      case "msbd_card_custom_config":
      case "msbd_card_yzjconifg":
      case "msbd_card_usercenterconfig":
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setCloseCallBack(
            new CloseCallBack(this.getClass().getName(), "CallBack_showAddCardForm"));
        break;
      case "bos_card_custom":
      case "msbd_card_quicklaunch":
      case "msbd_card_billstats":
      case "msbd_card_billstats_list":
      case "msbd_card_workflow":
      case "msbd_card_msgcenter":
      case "msbd_card_qing":
      case "msbd_card_yzj_subscribe":
      case "msbd_card_usercenter":
        fsp.getOpenStyle().setShowType(ShowType.InContainer);
        if (newCardId == null) // 有些卡片类型是在容器形式下打开，创建id时候应该判断。
        {
          newCardId = getNewCardId();
        }
        fsp.getOpenStyle().setTargetKey("gridcontainerap");
        fsp.getOpenStyle().getCustParam().put("cardId", newCardId);
        String strIfDesignMode = null;
        if (ifDesignMode) {
          strIfDesignMode = "1";
        } else {
          strIfDesignMode = "0";
        }
        fsp.getOpenStyle().getCustParam().put("ifDesignMode", strIfDesignMode);
        break;
      default:
        break;
    }
    return newCardId;
  }

  /**
   * 设置打开卡片时,自定义参数。
   *
   * @param fsp
   * @param cardType
   */
  private void setCustomParam(FormShowParameter fsp, String cardType) {
    // Reads this view's own custom parameter, which clickFreshGridContainer sets to TRUE. Both
    // msbd_card_billstats types receive the flag as a boolean. Quick launch instead gets
    // "cardRefresh" = "false" in the open-style map.
    Object isFreshClick = getView().getFormShowParameter().getCustomParam("isFreshClick");
    boolean isFreshClickFlag = false;
    if ((isFreshClick != null) && Boolean.parseBoolean(isFreshClick.toString())) {
      isFreshClickFlag = true;
    }

    switch (cardType) {
      case "msbd_card_quicklaunch":
        fsp.getOpenStyle().getCustParam().put("cardRefresh", "false");
        break;
      case "msbd_card_billstats":
        fsp.setCustomParam("isFreshClick", isFreshClickFlag);
        break;
      case "msbd_card_billstats_list":
        fsp.setCustomParam("isFreshClick", isFreshClickFlag);
      default:
        break;
    }
  }

  /**
   * 设置卡片容器 显示所有卡片。
   *
   * @param allCardConfigMap
   * @param isDesignMode
   */
  public void showAllCardForm(Map<String, String> allCardConfigMap, boolean isDesignMode) {
    Map<String, String> newCardPageMap = new HashMap<>(16);

    // Card ids listed in the JSON set "pgCache_hideCardIds" are skipped. The no-permission menu
    // map is computed once for all cards and attached only to the two bill statistics types; it is
    // null when none of them names an app.
    String hideCardIdStr = getPageCache().get("pgCache_hideCardIds");
    Set<String> hideCardIds = null;
    if (StringUtils.isNotEmpty(hideCardIdStr)) {
      hideCardIds = (Set<String>) SerializationUtils.fromJsonString(hideCardIdStr, Set.class);
    }
    Map<String, Set<String>> noPermMenuMap = getUserNoPermMenuByAppIds(allCardConfigMap);

    // 依次取缓存的卡片配置，显示到画面上。
    for (Map.Entry<String, String> entry : allCardConfigMap.entrySet()) {
      String cardId = entry.getKey();
      // 不显示的卡片不加入展示范围。
      if ((hideCardIds != null) && hideCardIds.contains(cardId)) {
        continue;
      }
      String strConfigMap = entry.getValue();
      Map<String, Object> configMap =
          (Map<String, Object>) SerializationUtils.fromJsonString(strConfigMap, Map.class);
      String cardType = (String) configMap.get("cardType");
      FormShowParameter fsp = new FormShowParameter();
      fsp.setSendToClient(true);
      setFormId(fsp, configMap);
      setShowType(fsp, cardType, cardId, isDesignMode);
      setCustomParam(fsp, cardType);

      if ("msbd_card_billstats".equals(cardType) || "msbd_card_billstats_list".equals(cardType)) {
        fsp.setCustomParam("noPermMenuMap", noPermMenuMap);
      }

      // A failure opening one card is logged and the loop continues, so the other cards still
      // open; the failed card's page id is still recorded.
      try {
        getView().showForm(fsp);
      } catch (Exception e) {
        logger.error("显示表单出现异常！", e);
      }
      // 维护新的页面ID
      newCardPageMap.put(cardId, fsp.getPageId());
    }
    // New page ids are merged into the cached card-to-page map, replacing the ids from any earlier
    // showing.
    updateCardPageMap(newCardPageMap);
  }

  /**
   * 获取所有用户没有权限的菜单
   *
   * @param allCardConfigMap
   * @return
   */
  private Map<String, Set<String>> getUserNoPermMenuByAppIds(Map<String, String> allCardConfigMap) {
    // App numbers come from "appnum" of msbd_card_billstats configs and from "appnum" of every
    // value in the detail config of msbd_card_billstats_list configs. The return inside the lambda
    // skips only a card whose detail config is null. With no app numbers the method returns null
    // before any permission call; otherwise the numbers are turned into app ids and one batch
    // permission query is made.
    Set<String> appNums = new HashSet<>(10);
    allCardConfigMap
        .values()
        .forEach(
            cardInfo -> {
              Map<String, String> cardConfigMap =
                  (Map<String, String>) SerializationUtils.fromJsonString(cardInfo, Map.class);

              if ("msbd_card_billstats".equals(cardConfigMap.get("cardType"))) {
                String appNum = cardConfigMap.get("appnum");
                appNums.add(appNum);
              } else if ("msbd_card_billstats_list".equals(
                  cardConfigMap.get("cardType"))) {
                Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardConfigMap);
                if (configMap == null) {
                  return;
                }
                Set<String> cardAppNums =
                    configMap.values().stream()
                        .map(
                            cardInfoObj -> {
                              Map<String, String> cardInfoMap = (Map<String, String>) cardInfoObj;
                              return cardInfoMap.get("appnum");
                            })
                        .collect(Collectors.toSet());
                appNums.addAll(cardAppNums);
              }
            });
    long userId = RequestContext.get().getCurrUserId();
    logger.info("getUserNoPermMenuByAppIds appNums size:" + appNums.size());
    if (appNums.isEmpty()) {
      return null;
    }
    Set<String> appIds =
        appNums.stream()
            .map(BizAppServiceHelp::getAppIdByAppNumber)
            .collect(Collectors.toSet());
    Map<String, Set<String>> userNoPermMenus =
        PermissionServiceHelper.getUserNoPermMenuByBatchApp(userId, appIds);
    logger.info("getUserNoPermMenuByAppIds end");
    return userNoPermMenus;
  }

  /**
   * 重写表格容器布局。
   *
   * @param layout
   */
  public void resetGridContainerLayout(String layout) {
    // Passing null clears the grid, which refreshGridContainer() does when no scheme is found.
    GridContainer gc = this.getControl("gridcontainerap");
    gc.reset(layout);
  }

  /**
   * 根据传递的userId加载合适的方案数据（优先级为当前方案、默认方案、用户方案、分组方案、系统方案）
   *
   * <p>根据当前用户、当前界面、当前模式(单体/多组织)加载适用的方案。存在则返回此方案，不存在则按层级顺序查找适用方案并返回。<br>
   * 当前界面，是指当前打开的工作台所在的界面编码formId
   *
   * <p>如果当前用户没设置过、系统方案又未设置（可能是初次使用），则表格容器填充为空。
   *
   * @param userId 当前用户ID
   * @return 单条方案记录
   */
  private DynamicObject getCurUserSuitableScheme(Long userId) {
    // The first hit wins. The cached-id and default-scheme steps do not filter by mode; the user
    // and system steps filter on ismultiorg for the current mode, and when that mode is "2" the
    // system step retries with ismultiorg "1". Also records whether this is the main page under
    // "IS_MainPage_Type".
    DynamicObject schemeObj = null;
    String selFields = "id,layout,schemetype,ismultiorg";
    boolean isMainPage = CardUtils.isMainPage(getView());
    this.getPageCache().put("IS_MainPage_Type", Boolean.toString(isMainPage));
    String strSchemeId = getPageCache().get("pgCache_currentScheme");
    // The cached id is used only if a row with that id still exists, so a deleted scheme's id
    // falls through to the next steps.
    if (StringUtils.isNotEmpty(strSchemeId)
        && QueryServiceHelper.exists(
            "msbd_wrokbench_scheme", Long.valueOf(Long.parseLong(strSchemeId)))) {
      return BusinessDataServiceHelper.loadSingleFromCache(
          Long.valueOf(Long.parseLong(strSchemeId)), "msbd_wrokbench_scheme", selFields);
    } else {
      String bizAppId = CardUtils.getAppIdFromView(getView());
      String entityId = getView().getEntityId();
      Long defaultSchemeId = CardUtils.getDefaultSchemeId(bizAppId, entityId, getView());
      if (defaultSchemeId != null) {
        return BusinessDataServiceHelper.loadSingleFromCache(
            defaultSchemeId, "msbd_wrokbench_scheme", selFields);
      }
      // 先使用当前用户当前界面的方案,此处需要按照模式加载用户方案
      String modeType = CardUtils.convertModeType();
      List<QFilter> modeTypeFilter = Collections.singletonList(new QFilter("ismultiorg", "=", modeType));
      schemeObj =
          CardUtils.loadScheme(
              SchemeType.UserScheme, userId, selFields, modeTypeFilter, getView());

      if (schemeObj == null) {
        Long schemeId = CardUtils.getGroupSchemeId(userId, getView());
        if (schemeId != null) {
          return BusinessDataServiceHelper.loadSingleFromCache(
              schemeId, "msbd_wrokbench_scheme", selFields);
        }

        // 再按当前模式使用系统方案
        schemeObj =
            CardUtils.loadScheme(
                SchemeType.SysDefScheme, userId, selFields, modeTypeFilter, getView());

        // 如果是多组织，先找多组织，没找到再找单体方案
        if (schemeObj == null && "2".equals(modeType)) {
          List<QFilter> ccsFilter = Collections.singletonList(new QFilter("ismultiorg", "=", "1"));
          schemeObj =
              CardUtils.loadScheme(SchemeType.SysDefScheme, userId, selFields, ccsFilter, getView());
        }
      }
      return schemeObj;
    }
  }

  /**
   * 根据用户手动点击刷新按钮后，刷新布局。
   *
   * <p>如果当前的方案不可用，则切换到一个可以用的方案。
   */
  public void clickFreshGridContainer() {
    // Setting isFreshClick on this view's own show parameter makes setCustomParam pass true to
    // bill statistics cards opened from then on. The current scheme is reloaded by id; if enabled,
    // it is shown again and the method stops.
    getView().getFormShowParameter().setCustomParam("isFreshClick", Boolean.TRUE);
    String curSchemeId = getPageCache().get("pgCache_currentScheme");
    if (StringUtils.isNotEmpty(curSchemeId)) {
      DynamicObject schemeObj =
          BusinessDataServiceHelper.loadSingle(
              "msbd_wrokbench_scheme", new QFilter[] {new QFilter("id", "=",Long.valueOf(Long.parseLong(curSchemeId)))});

      if (schemeObj != null) {
        boolean enable = schemeObj.getBoolean("enable");
        if (enable) {
          refreshGridContainer(schemeObj);
          return;
        } else {
          getView()
              .showTipNotification(
                  ResManager.loadKDString("您读取的工作台方案已被禁用，已为您跳转其他方案。", "WorkBenchTplFormPlugin_2", "mpscmm-msbd-workbench"));
        }
      } else {
        getView()
            .showTipNotification(ResManager.loadKDString("您读取的工作台方案已被删除，已为您跳转其他方案。", "WorkBenchTplFormPlugin_3", "mpscmm-msbd-workbench"));
      }
    }
    // 如果删除了查找不到当前用户的设置方案，则在重新查一次。
    refreshGridContainer();
    // After the fallback refresh the portal receives the updated scheme list and selection.
    updateNewPortalScheme();
  }

  /**
   * 刷新表格容器。
   *
   * <p>此处会遍历所有配好的卡片 加入缓存，并显示到界面上。
   *
   * @param schemeObj
   */
  public void refreshGridContainer(DynamicObject schemeObj) {
    // A null scheme still overwrites the cached id with "0" and the type with "" before returning.
    // An empty layout stops the method here and leaves the card config cache as it was.
    String layout = null;
    Long schemeId = 0L;
    String schemeType = "";
    if (schemeObj != null) {
      layout = schemeObj.getString("layout");
      schemeId = schemeObj.getLong("id");
      schemeType = schemeObj.getString("schemetype");
    }
    // 取得当前使用方案ID
    getPageCache().put("pgCache_currentScheme", String.valueOf(schemeId));
    getPageCache().put("pgCache_currentSchemeType", schemeType);
    // Every refresh returns the menu to its view-mode items.
    showItemControl(Boolean.TRUE);
    if (StringUtils.isEmpty(layout)) {
      return;
    }
    // 去除layout中的转义反斜杠。
    layout = CardUtils.replaceBackSlach(layout);

    // The cleaned layout goes to the grid and to "pgCache_grid_layout", which the confirm dialogs
    // save with.
    resetGridContainerLayout(layout);
    getPageCache().put("pgCache_grid_layout", layout);

    Map<String, String> allCardConfig = new HashMap<>(16);
    // Card configs are rebuilt from the database for this scheme, replacing any unsaved cache
    // content; a config that fails to parse is logged and skipped.
    DynamicObject[] arrDObj = CardUtils.loadAllMainPageCardConfig(schemeId);
    for (DynamicObject cardObj : arrDObj) {
      String cardId = cardObj.getString("cardid");
      String configStr = cardObj.getString("config");
      configStr = CardUtils.convertToPureJson(configStr);
      Map<String, String> configMap = null;
      try {
        configMap = (Map<String, String>) SerializationUtils.fromJsonString(configStr, Map.class);
      } catch (Exception e) {
        logger.error("卡片配置存在问题，导致加载为空：", e);
        continue;
      }

      String mapEntryStr = "";
      // A title set in the card's own config wins unless it is empty or "[]"; it is wrapped as a
      // zh_CN entry, e.g. "Sales" becomes "[zh_CN=Sales]". Otherwise the row's localized title
      // field is converted by CardUtils.
      String cardTitleInCfgStr = configMap.get("cardtitle");
      if (StringUtils.isNotEmpty(cardTitleInCfgStr) && !"[]".equals(cardTitleInCfgStr)) // 如果卡片配置中设置了标题，那么就用这个名称。
      {
        mapEntryStr = "[zh_CN=" + cardTitleInCfgStr + "]";
      } else {
        OrmLocaleValue ormLocaleValue =
            (OrmLocaleValue) cardObj.get("cardtitle");
        mapEntryStr = CardUtils.getMapEntryStrFromOrmLocaleValue(ormLocaleValue);
      }
      configMap.put("cardtitle", mapEntryStr);
      configStr = SerializationUtils.toJsonString(configMap);
      allCardConfig.put(cardId, configStr);
    }
    // Cards are not opened here: the client is asked to call back "showAllCardForm", and
    // clientCallBack opens them in view mode from the cache written just above.
    setAllCardConfigCache(allCardConfig);
    // 参数给客户端。
    getView().addClientCallBack("showAllCardForm");
  }

  @Override
  public void clientCallBack(ClientCallBackEvent e) {
    // Only the "showAllCardForm" callback is handled; its cards open with ifDesignMode "0".
    if ("showAllCardForm".equals(e.getName())) {
      Map<String, String> allCardConfig = getAllCardConfigMap();
      showAllCardForm(allCardConfig, false);
    }
  }

  /**
   * 刷新表格容器。
   *
   * <p>由于工作台切换时机通常是在新增、删除、复原和切换工作台，因此需要更新缓存。 如果当前的方案不可用，则切换到一个可以用的方案。
   */
  public void refreshGridContainer() {
    // When no scheme fits, the grid is cleared, only the layout adjuster is shown, and the cached
    // scheme id and type keep their previous values. If clearing throws, the error is logged and
    // the code continues into refreshGridContainer(null), which caches id "0" and an empty type.
    Long userId = RequestContext.get().getCurrUserId();
    DynamicObject schemeObj = getCurUserSuitableScheme(userId);
    try {
      if (schemeObj == null) {
        resetGridContainerLayout(null); // 反正没东西，设置为null也未影响。
        showItemOnlyModify();
        return;
      }
    } catch (Exception exception) {
      logger.info("没有工作台方案，重置为空失败，原因：" + exception.getMessage());
    }
    refreshGridContainer(schemeObj);
  }

  /**
   * 将更新后的所有卡片的配置信息更新到缓存中去。
   *
   * @param allCardConfigMap
   */
  private void setAllCardConfigCache(Map<String, String> allCardConfigMap) {
    // The only place card configs are kept between requests: a JSON map from card id to that
    // card's config JSON string.
    String jsonStr = SerializationUtils.toJsonString(allCardConfigMap);
    getPageCache().put("cache_allCardConfig", jsonStr);
  }

  /**
   * 取新卡片id
   *
   * @return
   */
  private String getNewCardId() {
    // Card ids come from the id generator of msbd_workbenchcardconf and are kept as decimal
    // strings.
    long lNewCardId = ORM.create().genLongId("msbd_workbenchcardconf");
    String newCardId = String.valueOf(lNewCardId);
    return newCardId;
  }

  /**
   * 取所有卡片配置的JSON串。
   *
   * @return
   */
  public Map<String, String> getAllCardConfigMap() {
    // Returns a freshly deserialized map, so changes reach later requests only through
    // setAllCardConfigCache. An empty cache is initialised with an empty map.
    Map<String, String> allCardConfigMap = null;
    String cacheStr = getPageCache().get("cache_allCardConfig");
    if (StringUtils.isNotEmpty(cacheStr)) {
      allCardConfigMap = (Map<String, String>) SerializationUtils.fromJsonString(cacheStr, Map.class);
    } else {
      allCardConfigMap = new HashMap<>(16);
      setAllCardConfigCache(allCardConfigMap);
    }
    return allCardConfigMap;
  }

  /**
   * 将卡片加入临时删除列表，保存时做真正的删除。
   *
   * @param cardId
   */
  public void deleteCard(String cardId) {
    // Nothing is removed yet; editEnd applies the queue, while editCancel and reset discard it.
    List<String> tempDelIds = getTempDelIds();
    tempDelIds.add(cardId);
    updateTempDelIds(tempDelIds);
  }

  /**
   * 取缓存中存放的被删除卡片的ID。
   *
   * @return 被删除卡片的ID列表
   */
  public List<String> getTempDelIds() {
    // An empty cache is initialised with an empty JSON list, so the next read finds one.
    List<String> result = null;
    String tempDelStr = getPageCache().get("cache_TempDel");
    if (StringUtils.isEmpty(tempDelStr)) {
      result = new ArrayList<>();
      getPageCache().put("cache_TempDel", SerializationUtils.toJsonString(result));
    } else {
      result = (List<String>) SerializationUtils.fromJsonString(tempDelStr, List.class);
    }
    return result;
  }

  /**
   * Replaces the whole queue; an empty list clears it.
   */
  public void updateTempDelIds(List<String> tempDelIds) {
    getPageCache().put("cache_TempDel", SerializationUtils.toJsonString(tempDelIds));
  }

  /**
   * 取卡片ID与页面ID的对应关系。
   *
   * @return
   */
  public Map<String, String> getCardPageMap() {
    // Maps a card id to the page id of the form showing it; an empty cache is first filled with an
    // empty map.
    Map<String, String> result = null;
    String cardPageMapStr = getPageCache().get("cache_CardId_PageId_Map");
    if (StringUtils.isEmpty(cardPageMapStr)) {
      result = new HashMap<>(16);
      getPageCache().put("cache_CardId_PageId_Map", SerializationUtils.toJsonString(result));
    } else {
      result = (Map<String, String>) SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
    }
    return result;
  }

  /**
   * Replaces the whole map.
   */
  public void setCardPageMap(Map<String, String> pCardPageMap) {
    getPageCache().put("cache_CardId_PageId_Map", SerializationUtils.toJsonString(pCardPageMap));
  }

  /**
   * 更新针对某个页面维护的卡片ID和页面编号的对应关系数据。
   *
   * @param pMainFormView
   * @param cardId
   * @param pageId
   */
  public static void updateCardIdPageIdMap(IFormView pMainFormView, String cardId, String pageId) {
    // Works on the page cache of the view passed in, not this plugin's, which is why it can be
    // static. Adds or replaces one card's page id and writes the map back.
    IPageCache pageCache = pMainFormView.getService(IPageCache.class);
    String cardPageMapStr = pageCache.get("cache_CardId_PageId_Map");
    Map<String, String> cardPageMap = null;
    if (StringUtils.isEmpty(cardPageMapStr)) {
      cardPageMap = new HashMap<>(16);
      pageCache.put(
          "cache_CardId_PageId_Map", SerializationUtils.toJsonString(cardPageMap));
    } else {
      cardPageMap = (Map<String, String>) SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
    }
    cardPageMap.put(cardId, pageId);
    pageCache.put("cache_CardId_PageId_Map", SerializationUtils.toJsonString(cardPageMap));
  }

  /**
   * 更新页面缓存，维护页面ID和卡片ID的关系。
   *
   * @param newCardIdPageIdMap 卡片ID-页面ID MAP
   */
  public void updateCardPageMap(Map<String, String> newCardIdPageIdMap) {
    // Merges into the cached map; a card id present in both keeps the new page id.
    Map<String, String> cardPageMap = getCardPageMap();
    cardPageMap.putAll(newCardIdPageIdMap);
    setCardPageMap(cardPageMap);
  }

  /**
   * 切换布局到设计模式。
   *
   * <p>需要考虑卡片的存在，同时切换到设计模式，让元素得以拖动，达到编辑设计模式。
   */
  public void changeToDesignMode() {
    // Refuses, with a tip, when the current scheme fails the customizable check. Otherwise
    // switches the grid to design mode, switches the menu to design items and reopens all cached
    // cards with ifDesignMode "1".
    if (!checkCanEditAndShowTip(true)) {
      return;
    }

    GridContainer gridContainer = (GridContainer) this.getControl("gridcontainerap");
    gridContainer.setDesignMode(true);
    showItemControl(Boolean.FALSE);

    showAllCardForm(getAllCardConfigMap(), true);

    // setIsDefaultVisible is turned on only for users with the modify right or the Administrator
    // admin type, and not while a system scheme is current.
    Long userId = RequestContext.get().getCurrUserId();
    boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
    if (!hasPerm) {
      hasPerm = PermissionServiceHelper.isAdminUser(userId, AdminType.Administrator);
    }
    if (hasPerm) {
      String curSchemeType = getPageCache().get("pgCache_currentSchemeType");
      if (StringUtils.isNotEmpty(curSchemeType)
          && SchemeType.SysDefScheme.getValue().equals(curSchemeType)) {
        gridContainer.setIsDefaultVisible(false);
      } else {
        gridContainer.setIsDefaultVisible(true);
      }
    } else {
      gridContainer.setIsDefaultVisible(false);
    }
  }

  /**
   * 触发布局切换的方法
   */
  public void trigger() {
    // Runs the same load as afterCreateNewData.
    refreshGridContainer();
    initNewPortalScheme();
  }

  /**
   * 切到非设计状态，并保存参数。 1、表格容器切换非设计状态；
   *
   * <p>2、本地布局信息更新； 3、在参数列表中保存本地布局信息；
   */
  public void editEnd(SchemeType schemeType, String layout, Long modifyCurSchemeId) {
    // Pending deletions are applied first: each queued id leaves the config map and the
    // card-to-page map, and its old config is kept for doQingThing (null when the id was not in
    // the map). Example: queue ["101"] with cards 101 and 102 cached saves only 102 and hands
    // {101: its config} on. The queue is cleared before saving, so it is consumed whether or not
    // the save succeeds.
    Map<String, String> allCardConfigMap = getAllCardConfigMap();
    Map<String, String> deletedCardConfigMap = new HashMap<>(16);
    List<String> tempDelIds = getTempDelIds();
    Map<String, String> cardPageMap = this.getCardPageMap();
    for (String tempDelId : tempDelIds) {
      String cardConfig = allCardConfigMap.remove(tempDelId);
      deletedCardConfigMap.put(tempDelId, cardConfig);
      cardPageMap.remove(tempDelId);
    }
    setAllCardConfigCache(allCardConfigMap);
    setCardPageMap(cardPageMap);
    updateTempDelIds(new ArrayList<>());

    // 保存
    CardUtils cardUtils = new CardUtils(getView(), getPageCache(), this.getModel(), logger);
    // modifyCurSchemeId is null when saving under a type without naming a scheme;
    // saveCurrentScheme and the Yes answer of the three-button dialog pass the cached current
    // scheme id instead.
    boolean result =
        cardUtils.saveWorkBenchInfo(
            schemeType, layout, allCardConfigMap, modifyCurSchemeId, null );
    // Only on success do the cards reopen in view mode, the grid leave design mode and the menu
    // return to view items; otherwise the grid is not switched back.
    if (result) {
      // 将新的卡片配置Map 更新页面显示
      showAllCardForm(allCardConfigMap, false);
      GridContainer gridContainer = (GridContainer) this.getControl("gridcontainerap");
      gridContainer.setDesignMode(false);
      showItemControl(Boolean.TRUE);
      getView()
          .showSuccessNotification(ResManager.loadKDString("保存成功。", "WorkBenchTplFormPlugin_4", "mpscmm-msbd-workbench"));
    }
    // Qing cleanup and the portal update run after both outcomes.
    onEndOfEditEnd(deletedCardConfigMap);
    initNewPortalScheme();
  }

  /**
   * 完成编辑工作，触发保存方案。
   *
   * <p>弹出确认操作框，按用户操作进行保存。
   *
   * @param layout 模板布局
   * @param isSetDefault 是否设为默认布局
   */
  private void doFinish(String layout, boolean isSetDefault) {

    // Cached before any dialog, because confirmCallBack saves with "pgCache_grid_layout" rather
    // than with this parameter.
    getPageCache().put("pgCache_grid_layout", layout);

    Long userId = RequestContext.get().getCurrUserId();
    String curSchemeType = getPageCache().get("pgCache_currentSchemeType");

    // Branches in order: set-as-default asks to save a system scheme; a user with the modify right
    // on a system or group scheme chooses current or personal; an isOutAdmin user on a group
    // scheme gets the same choice; a user without the right on a system or group scheme saves a
    // user scheme directly when none exists and otherwise confirms replacing it; every other case,
    // including a current user scheme, saves a user scheme with a null id.
    boolean hasModifyPerm = CardUtils.checkHasModifySchemeRight(userId);
    if (isSetDefault) {
      getView()
          .showConfirm(
              ResManager.loadKDString("确定要将当前布局设为全局方案吗？", "WorkBenchTplFormPlugin_5", "mpscmm-msbd-workbench"),
              MessageBoxOptions.YesNo,
              new ConfirmCallBackListener("confirm_setDefault", this));

    } else if (hasModifyPerm
        && (SchemeType.SysDefScheme.getValue().equals(curSchemeType)
        || SchemeType.GroupScheme.getValue().equals(curSchemeType))) {
      Map<Integer, String> btnNameMaps = new HashMap<>(16);
      btnNameMaps.put(
          MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "WorkBenchTplFormPlugin_6", "mpscmm-msbd-workbench"));
      btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性方案", "WorkBenchTplFormPlugin_7", "mpscmm-msbd-workbench"));
      btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WorkBenchTplFormPlugin_8", "mpscmm-msbd-workbench"));
      MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
      String msg =
          ResManager.loadKDString(
              "您有权设置工作台布局，直接修改当前方案还是修改个性方案？",
              "WorkBenchTplFormPlugin_9",
              "mpscmm-msbd-workbench");
      this.getView()
          .showConfirm(
              msg,
              "",
              options,
              ConfirmTypes.Save,
              new ConfirmCallBackListener("confirm_modifyOrNewCustom", this),
              btnNameMaps);
    } else if (isOutAdmin()
        && SchemeType.GroupScheme.getValue().equals(curSchemeType)) {
      // Reached only when the previous branch failed; since this branch also needs a group scheme,
      // that means the user lacks the modify right.
      Map<Integer, String> btnNameMaps = new HashMap<>(16);
      btnNameMaps.put(
          MessageBoxResult.Yes.getValue(), ResManager.loadKDString("当前方案", "WorkBenchTplFormPlugin_6", "mpscmm-msbd-workbench"));
      btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("个性方案", "WorkBenchTplFormPlugin_7", "mpscmm-msbd-workbench"));
      btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WorkBenchTplFormPlugin_8", "mpscmm-msbd-workbench"));
      MessageBoxOptions options = MessageBoxOptions.YesNoCancel;
      String msg =
              ResManager.loadKDString(
                      "您有权设置工作台布局，直接修改当前方案还是修改个性方案？",
                      "WorkBenchTplFormPlugin_9",
                      "mpscmm-msbd-workbench");
      this.getView()
              .showConfirm(
                      msg,
                      "",
                      options,
                      ConfirmTypes.Save,
                      new ConfirmCallBackListener("confirm_modifyOrNewCustom", this),
                      btnNameMaps);
    } else if (!hasModifyPerm
        && (SchemeType.SysDefScheme.getValue().equals(curSchemeType)
        || SchemeType.GroupScheme.getValue().equals(curSchemeType))) {

      // isOutAdmin users without the modify right on a system scheme also land here.
      List<DynamicObject> schemeDatas = this.getCurrentUserScheme(SchemeType.UserScheme);
      if (CollectionUtils.isEmpty(schemeDatas)) {
        editEnd(SchemeType.UserScheme, layout, null);
      } else {
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(
            MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "WorkBenchTplFormPlugin_10", "mpscmm-msbd-workbench"));
        btnNameMaps.put(
            MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WorkBenchTplFormPlugin_8", "mpscmm-msbd-workbench"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        String msg =
            ResManager.loadKDString(
                "此次修改的方案将会替换你已有的个性方案，是否继续保存？",
                "WorkBenchTplFormPlugin_11",
                "mpscmm-msbd-workbench");
        this.getView()
            .showConfirm(
                msg,
                "",
                options,
                ConfirmTypes.Save,
                new ConfirmCallBackListener("confirmcallbackid_modify_custom", this),
                btnNameMaps);
      }

    } else {
      // Covers a current user scheme and an unset or unknown type.
      editEnd(SchemeType.UserScheme, layout, null);
    }
  }

  /**
   * 是否外部管理员
   *
   * @return
   */
  private boolean isOutAdmin() {
    // True only when the user's base type, looked up in a one-element batch, equals 200 and the
    // user is in charge of at least one business partner. A missing or empty type map gives false.
    Long userId = RequestContext.get().getCurrUserId();
    List<Long> userIds = new ArrayList<Long>();
    userIds.add(userId);
    Map<Long, Integer> types = UserServiceHelper.getUserBaseTypeByIds(userIds);
    if (null != types && types.size() > 0) {
      Integer type = types.get(userId);
      logger.info("人员类型："+type);
      if ("200".equals(String.valueOf(type))) {
        //外部人员，再检验是否管理者
        List<Long> bizPartners = UserServiceHelper.getInChargeOfBizPartnerByUserId(userId);
        if (null != bizPartners && bizPartners.size() > 0) {
          logger.info("外部用户管理个数："+bizPartners.size());
          return true;
        }
      }
    }
    return false;
  }

  /** 保存结束后的事件 */
  private void onEndOfEditEnd(Map<String, String> deletedCardConfigMap) {
    // 从轻分析中删除快捷入口
    doQingThing(deletedCardConfigMap);
  }

  /**
   * 从轻分析中删除快捷入口
   *
   * @param deletedCardConfigMap 删除的卡片配置信息
   */
  private void doQingThing(Map<String, String> deletedCardConfigMap) {
    // Only deleted cards of type msbd_card_qing are collected; null configs, from ids that had no
    // cached config, are skipped. The Qing service is called once with card id → config JSON, and
    // only when at least one such card was deleted.
    Map<String, String> deletedQingCardConfig = new HashMap<>(16);
    Iterator<Map.Entry<String, String>> it = deletedCardConfigMap.entrySet().iterator();
    Map.Entry<String, String> entry;
    String cardConfigJson;
    while (it.hasNext()) {
      entry = it.next();
      cardConfigJson = entry.getValue();
      if (cardConfigJson == null) {
        continue;
      }
      Map<String, String> oneCardConfigMap =
          (Map<String, String>) SerializationUtils.fromJsonString(cardConfigJson, Map.class);
      String cardType = oneCardConfigMap.get("cardType");
      // 对于轻分析快捷入口
      if (("msbd_card_qing").equals(cardType)) {
        deletedQingCardConfig.put(entry.getKey(), cardConfigJson);
      }
    }
    if (deletedQingCardConfig.size() > 0) {
      // 调用开放接口
      DispatchServiceHelper.invokeBOSService(
          "qing","QingService","removeCardFromHomepage", new Object[]{deletedQingCardConfig});
    }
  }

  /** 取消卡片变化，表格容器显示为固定的每个卡片原样，没有设计标志。 */
  public void editCancel() {
    // Discards queued deletions and reloads the scheme from the database, which also replaces the
    // card config cache, so cards added during the edit drop out of the cache.
    updateTempDelIds(new ArrayList<>());
    showItemControl(Boolean.TRUE);
    refreshGridContainer();
  }

  /**
   * Only in the new portal: the float menu is hidden, the nested map built below is sent as a
   * metadata update for the grid, and the grid's "portalScheme" property receives the scheme info
   * with tips off. Any failure is logged and otherwise ignored.
   */
  private void initNewPortalScheme() {
    try {
      if (isNewPortal()) {
        getView().setVisible(false, "floatmenu", "floatmenupanelap");
        Map<String, Object> r = new HashMap<>(16);
        r.put("r", "0px");
        Map<String, Object> p = new HashMap<>(16);
        p.put("p", r);
        Map<String, Object> s = new HashMap<>(16);
        s.put("s", p);
        getView().updateControlMetadata("gridcontainerap", s);
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(
            "gridcontainerap", "portalScheme", this.getWorkBenchSchemeInfo(false));
      }
    } catch (Exception e) {
      logger.error("initNewPortalScheme error", e);
    }
  }

  /**
   * Same property push as initNewPortalScheme, without hiding the menu or sending metadata.
   */
  private void updateNewPortalScheme() {
    try {
      if (isNewPortal()) {
        IClientViewProxy proxy = getView().getService(IClientViewProxy.class);
        proxy.setFieldProperty(
            "gridcontainerap", "portalScheme", this.getWorkBenchSchemeInfo(false));
      }
    } catch (Exception e) {
      logger.error("updateNewPortalScheme error", e);
    }
  }

  /**
   * 获取可用方案列表
   *
   * @param showTip
   * @return
   */
  private Map<String, Object> getWorkBenchSchemeInfo(boolean showTip) {
    // "defaultSchemeId" is built by string concatenation, so a null default id becomes the string
    // "null". "saveSTList" stays null unless the current scheme passes the customizable check.
    Map<String, Object> schemeMap = new HashMap<>(16);
    String currentSchemeId = getPageCache().get("pgCache_currentScheme");
    // 可用方案组
    schemeMap.put("schemeGroup", getUserAvailSchemesGroup());
    // 默认方案ID
    schemeMap.put("defaultSchemeId", getDefaultScheme() + "");
    // 选中方案ID
    schemeMap.put("selectedSchemeId", currentSchemeId);
    // 是否可保存
    schemeMap.put("canSave", canSave());
    // 是否可编辑
    boolean editable = checkCanEditAndShowTip(showTip);
    schemeMap.put("editable", editable);
    Object saveList = null;
    // 保存列表
    if (editable) {
      saveList = getSaveList();
    }
    schemeMap.put("saveSTList", saveList);
    return schemeMap;
  }

  /**
   * 判断能否保存方案。
   *
   * @return
   */
  private boolean canSave() {
    // The modify right allows saving outright, as does a missing cached scheme id. Otherwise the
    // current scheme's creator must be the current user; example: scheme created by user 1001 →
    // true for user 1001, false for user 1002.
    Long useId = RequestContext.get().getCurrUserId();
    boolean hasPerm = CardUtils.checkHasModifySchemeRight(useId);
    if (!hasPerm) {
      String curSchemeId = getPageCache().get("pgCache_currentScheme");
      if (curSchemeId != null) {
        DynamicObject scheme =
            BusinessDataServiceHelper.loadSingleFromCache(
                Long.valueOf(curSchemeId), "msbd_wrokbench_scheme");
        DynamicObject creator = scheme.getDynamicObject("creator");
        Long creatorId = creator.getLong("id");
        return useId.equals(creatorId);
      }
    }
    return true;
  }

  /** 获取可用方案列表，按方案层次分组返回 */
  private List<Map<String, Object>> getUserAvailSchemesGroup() {
    // Schemes matching the same range filter as the switch list are grouped by their integer
    // schemetype and emitted in schemeTypes order; empty groups and types outside schemeTypes are
    // left out. Only user schemes are marked deletable, while every scheme is marked as settable
    // as default.
    List<QFilter> filters = getCurrentUserSchemeFilters();
    DynamicObjectCollection schemeList =
        QueryServiceHelper.query(
            "msbd_wrokbench_scheme",
            "id, number, name, schemetype, ispreset, creator",
            filters.toArray(new QFilter[] {}));
    if (schemeList == null) {
      return null;
    }
    Map<Integer, List<DynamicObject>> schemeDataGroup =
        schemeList.stream().collect(Collectors.groupingBy(data -> data.getInt("schemetype")));
    List<Map<String, Object>> schemeGroupList = new ArrayList<>();
    for (String schemeType : schemeTypes) {
      Integer type = Integer.valueOf(schemeType);
      List<DynamicObject> schemes = schemeDataGroup.get(type);
      if (!CollectionUtils.isEmpty(schemes)) {
        Map<String, Object> schemeGroup = new HashMap<>(16);
        schemeGroup.put("type", type);
        schemeGroup.put("name", SchemeType.getSchemeType(type + "").getName());
        List<Map<String, Object>> schemeDataList = new ArrayList<>(schemes.size());
        for (DynamicObject dy : schemes) {
          Map<String, Object> schemeDataMap = new HashMap<>(16);
          schemeDataMap.put("name", dy.getString("name"));
          schemeDataMap.put("id", dy.getString("id"));
          schemeDataMap.put("canDelete", SchemeType.getSchemeType(type + "") == SchemeType.UserScheme);
          schemeDataMap.put("canSetAsDefault", true);
          schemeDataList.add(schemeDataMap);
        }
        schemeGroup.put("items", schemeDataList);
        schemeGroupList.add(schemeGroup);
      }
    }
    return schemeGroupList;
  }

  /**
   * 获取默认的方案ID
   *
   * @return
   */
  private Long getDefaultScheme() {
    // Keyed by the app id of this view and its entity id.
    String bizAppId = CardUtils.getAppIdFromView(getView());
    String entityId = getView().getEntityId();
    return CardUtils.getDefaultSchemeId(bizAppId, entityId, getView());
  }

  /**
   * 获取保存列表。
   *
   * @return
   */
  private Object getSaveList() {
    // isOutAdmin users are offered only the group scheme. With the modify right the options depend
    // on the current type: system → group, user; user → system, group; group → system, group,
    // user; an unset or unknown type gives none. Without it, a system or group scheme offers only
    // user, and a user scheme offers nothing.
    List<Map<String, String>> saveList = new ArrayList<>();
    long userId = RequestContext.get().getCurrUserId();
    boolean hasPerm = CardUtils.checkHasModifySchemeRight(userId);
    String currentSchemeType = getPageCache().get("pgCache_currentSchemeType");
    if (isOutAdmin()) {
      saveList.add(buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
    } else {
      if (hasPerm) {
        if (SchemeType.SysDefScheme.getValue().equals(currentSchemeType)) {
          saveList.add(
                  buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
          saveList.add(
                  buildSaveMap(SchemeType.UserScheme.getValue(), SchemeType.UserScheme.getName()));
        } else if (SchemeType.UserScheme.getValue().equals(currentSchemeType)) {
          saveList.add(
                  buildSaveMap(SchemeType.SysDefScheme.getValue(), SchemeType.SysDefScheme.getName()));
          saveList.add(
                  buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
        } else if (SchemeType.GroupScheme.getValue().equals(currentSchemeType)) {
          saveList.add(
                  buildSaveMap(SchemeType.SysDefScheme.getValue(), SchemeType.SysDefScheme.getName()));
          saveList.add(
                  buildSaveMap(SchemeType.GroupScheme.getValue(), SchemeType.GroupScheme.getName()));
          saveList.add(
                  buildSaveMap(SchemeType.UserScheme.getValue(), SchemeType.UserScheme.getName()));
        }
      } else {
        if (SchemeType.SysDefScheme.getValue().equals(currentSchemeType)
                || SchemeType.GroupScheme.getValue().equals(currentSchemeType)) {
          saveList.add(
                  buildSaveMap(SchemeType.UserScheme.getValue(), SchemeType.UserScheme.getName()));
        }
      }
    }
    return saveList;
  }

  /**
   * 构造保存信息
   *
   * @param type
   * @param name
   * @return
   */
  private Map<String, String> buildSaveMap(String type, String name) {
    Map<String, String> saveMap = new HashMap<>(16);
    saveMap.put("type", type);
    saveMap.put("name", name);
    return saveMap;
  }

  /** 工作台切换为编辑状态。 */
  private void toDesignMode() {

    // Same as changeToDesignMode except that setIsDefaultVisible is not touched.
    if (!checkCanEditAndShowTip(true)) {
      return;
    }

    GridContainer gridContainer = (GridContainer) this.getControl("gridcontainerap");

    gridContainer.setDesignMode(true);
    showItemControl(Boolean.FALSE);

    showAllCardForm(getAllCardConfigMap(), true);
  }

  /**
   * 切换方案
   *
   * @param schemeId
   */
  private void switchScheme(String schemeId) {
    // Selecting the scheme already shown does nothing; the cached id is dereferenced, so it must
    // be present. A missing or disabled scheme only shows a tip; otherwise it becomes current and
    // the portal data is resent.
    String curSchemeId = this.getPageCache().get("pgCache_currentScheme");
    if (curSchemeId.equals(schemeId)) { // 没有实质变化
      return;
    }
    DynamicObject schemeObj =
        BusinessDataServiceHelper.loadSingleFromCache(
            Long.valueOf(schemeId), "msbd_wrokbench_scheme");
    if (schemeObj == null) {
      getView().showTipNotification(ResManager.loadKDString("工作台方案不存在，无法切换。", "WorkBenchTplFormPlugin_12", "mpscmm-msbd-workbench"));
      return;
    }
    boolean enable = schemeObj.getBoolean("enable");
    if (enable) {
      refreshGridContainer(schemeObj);
      initNewPortalScheme();
    } else {
      getView().showTipNotification(ResManager.loadKDString("工作台方案已被禁用，无法切换。", "WorkBenchTplFormPlugin_13", "mpscmm-msbd-workbench"));
    }
  }

  /** 将指定方案设置为默认方案 */
  private void setDefaultScheme(String schemeId) {
    // An empty id is refused with an error. The default is stored for this view's app id and
    // entity id, and portal data is resent only in the new portal.
    if(StringUtils.isEmpty(schemeId)){
      getView().showErrorNotification(ResManager.loadKDString("工作台方案不存在，无法设为默认。", "WorkBenchTplFormPlugin_14", "mpscmm-msbd-workbench"));
      return;
    }
    String bizAppId = CardUtils.getAppIdFromView(getView());
    String entityId = getView().getEntityId();
    CardUtils.setDefaultScheme(Long.parseLong(schemeId), bizAppId, entityId);
    getView().showSuccessNotification(ResManager.loadKDString("设置默认方案成功。", "WorkBenchTplFormPlugin_15", "mpscmm-msbd-workbench"));
    if (isNewPortal()) {
      updateNewPortalScheme();
    }
  }

  /** 删除方案 */
  private void deleteScheme(String schemeId) {
    // Deletion is allowed only for a user scheme that is not preset and whose creator id, compared
    // as a string, equals the current user id; example: creator "1001" matches user 1001 via
    // "1001". The scheme in use is refused. Otherwise the id is parked under "delete_userSchemeId"
    // and the delete waits for the Yes answer in confirmCallBack.
    long userId = RequestContext.get().getCurrUserId();
    DynamicObject scheme =
        BusinessDataServiceHelper.loadSingleFromCache(
            Long.valueOf(schemeId), "msbd_wrokbench_scheme");
    boolean ispreset = scheme.getBoolean("ispreset");
    DynamicObject creatorDy = scheme.getDynamicObject("creator");
    String creator = "";
    if (creatorDy != null) {
      creator = creatorDy.getString("id");
    }
    String schemeType = scheme.getString("schemetype");
    boolean isUserScheme = SchemeType.getSchemeType(schemeType) == SchemeType.UserScheme;
    boolean canDelete = isUserScheme && !ispreset && creator.equals(userId + "");
    if (canDelete) {
      String curSchemeId = getPageCache().get("pgCache_currentScheme");
      if (schemeId.equals(curSchemeId)) {
        getView().showTipNotification(ResManager.loadKDString("个性方案正在使用，无法删除。", "WorkBenchTplFormPlugin_16", "mpscmm-msbd-workbench"));
      } else {
        getPageCache().put("delete_userSchemeId", schemeId);
        Map<Integer, String> btnNameMaps = new HashMap<>(16);
        btnNameMaps.put(
                MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "WorkBenchTplFormPlugin_10", "mpscmm-msbd-workbench"));
        btnNameMaps.put(
                MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WorkBenchTplFormPlugin_8", "mpscmm-msbd-workbench"));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView()
                .showConfirm(
                        ResManager.loadKDString("个性方案删除后不可恢复，确定要删除吗？", "WorkBenchTplFormPlugin_17", "mpscmm-msbd-workbench"),
                        "",
                        options,
                        ConfirmTypes.Save,
                        new ConfirmCallBackListener("confirmcallbackid_delete_user", this),
                        btnNameMaps);
      }
    } else {
      this.getView().showTipNotification(ResManager.loadKDString("当前页面只能删除个性方案。", "WorkBenchTplFormPlugin_18", "mpscmm-msbd-workbench"));
    }
  }

  private void deleteScheme() {
    // Deletes the scheme row whose id was parked by deleteScheme(String); the current-scheme
    // caches are left alone, since that scheme was not the current one when the dialog opened.
    String schemeId = getPageCache().get("delete_userSchemeId");
    DeleteServiceHelper.delete("msbd_wrokbench_scheme",
            new QFilter[]{
                    new QFilter("id","=" , Long.valueOf(schemeId))
            });

    this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "WorkBenchTplFormPlugin_19", "mpscmm-msbd-workbench"));
    updateNewPortalScheme();
  }

  /** 保存当前方案 */
  private void saveCurrentScheme(String layout) {
    // Requires canSave, then the customizable check. With a cached id and type the current scheme
    // is saved under its own type and id; otherwise the layout goes through saveAsScheme as a user
    // scheme.
    boolean hasPerm = canSave();
    if (!hasPerm) {
      this.getView().showTipNotification(ResManager.loadKDString("无当前方案修改权限。", "WorkBenchTplFormPlugin_20", "mpscmm-msbd-workbench"));
      return;
    }
    boolean editable = checkCanEdit();
    if (editable) {
      String schemeId = getPageCache().get("pgCache_currentScheme");
      String schemeType = getPageCache().get("pgCache_currentSchemeType");
      if ((schemeId != null) && (schemeType != null)) {
        editEnd(SchemeType.getSchemeType(schemeType), layout, Long.valueOf(schemeId));
      } else {
        saveAsScheme(layout, SchemeType.UserScheme);
      }
    }
  }

  private void saveAsSchemeType(String schemeType, String layout) {
    // System and user types go through saveAsScheme, the group type opens the save-as form, and
    // any other value is ignored.
    String sysScheme = SchemeType.SysDefScheme.getValue();
    String groupScheme = SchemeType.GroupScheme.getValue();
    String userScheme = SchemeType.UserScheme.getValue();
    if (sysScheme.equals(schemeType) || userScheme.equals(schemeType)) {
      saveAsScheme(layout, SchemeType.getSchemeType(schemeType));
    } else if (groupScheme.equals(schemeType)) {
      showGroupSchemeSaveAs();
    }
  }

  /** 显示分组方案方案另存 */
  private void showGroupSchemeSaveAs() {
    // Same form the "saveas" menu item opens, also without a close callback.
    FormShowParameter fsp = new FormShowParameter();
    fsp.setFormId("msbd_scheme_saveas");
    fsp.getOpenStyle().setShowType(ShowType.Modal);
    getView().showForm(fsp);
  }

  /**
   * 方案另存
   *
   * @param layout 布局
   * @param schemeType 方案类型
   */
  private void saveAsScheme(String layout, SchemeType schemeType) {
    // Cached for the confirm callbacks, which save with the cached layout. The number of schemes
    // of this type the user can see picks the path: none saves directly, one asks to overwrite,
    // several ask to disable the others first. Example: two enabled user schemes →
    // "confirmcallbackid_disable_allcustom" → saveAsSchemeWithDisable.
    getPageCache().put("pgCache_grid_layout", layout);
    List<DynamicObject> schemeDatas = this.getCurrentUserScheme(schemeType);
    // 不存在当前层次方案则直接保存
    if (CollectionUtils.isEmpty(schemeDatas)) {
      editEnd(schemeType, layout, null);
    } else if (schemeDatas.size() == 1) {
      Map<Integer, String> btnNameMaps = new HashMap<>(16);
      btnNameMaps.put(
          MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "WorkBenchTplFormPlugin_10", "mpscmm-msbd-workbench"));
      btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WorkBenchTplFormPlugin_8", "mpscmm-msbd-workbench"));
      MessageBoxOptions options = MessageBoxOptions.OKCancel;
      this.getView()
          .showConfirm(
              ResManager.loadKDString("您已有{0}，确定要覆盖它吗？", "WorkBenchTplFormPlugin_21", "mpscmm-msbd-workbench", schemeType.getName()),
              "",
              options,
              ConfirmTypes.Save,
              new ConfirmCallBackListener(getSingleCallBackId(schemeType), this),
              btnNameMaps);
    } else {
      Map<Integer, String> btnNameMaps = new HashMap<>(16);
      btnNameMaps.put(
          MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "WorkBenchTplFormPlugin_10", "mpscmm-msbd-workbench"));
      btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "WorkBenchTplFormPlugin_8", "mpscmm-msbd-workbench"));
      MessageBoxOptions options = MessageBoxOptions.OKCancel;
      String msg =
          ResManager.loadKDString("您已有多个{0}，另存后将禁用其他{1}，确定要操作吗？", "WorkBenchTplFormPlugin_22", "mpscmm-msbd-workbench",
                  schemeType.getName(),
                  schemeType.getName());
      this.getView()
          .showConfirm(
              msg,
              "",
              options,
              ConfirmTypes.Save,
              new ConfirmCallBackListener(getMulitCallBackId(schemeType), this),
              btnNameMaps);
    }
  }

  /**
   * 保存方案，禁用其他方案
   *
   * @param schemeDatas
   */
  private void disableScheme(List<DynamicObject> schemeDatas) {
    // The objects come from getCurrentUserScheme with only id and enable loaded; enable is set to
    // 0 on each and all are written back in one update call.
    if (CollectionUtils.isEmpty(schemeDatas)) {
      return;
    }
    schemeDatas.forEach(scheme -> scheme.set("enable", 0));
    SaveServiceHelper.update(schemeDatas.toArray(new DynamicObject[] {}));
  }

  /**
   * 保存方案，覆盖当前方案的id
   *
   * @param schemeType
   * @return
   */
  private String getSingleCallBackId(SchemeType schemeType) {
    // Maps a type to the callback id that confirmCallBack answers with editEnd under that type;
    // group and other types get "", which confirmCallBack does not match.
    String callBackId = "";
    if (SchemeType.SysDefScheme == schemeType) {
      callBackId = "confirmcallbackid_modify_sys";
    } else if (SchemeType.UserScheme == schemeType) {
      callBackId = "confirmcallbackid_modify_custom";
    }
    return callBackId;
  }

  /** 禁用所有当前层次方案id。 */
  private String getMulitCallBackId(SchemeType schemeType) {
    // Counterpart for the several-schemes dialog; any other type again gets "".
    String callBackId = "";
    if (SchemeType.SysDefScheme == schemeType) {
      callBackId = "confirmcallbackid_disable_allsys";
    } else if (SchemeType.UserScheme == schemeType) {
      callBackId = "confirmcallbackid_disable_allcustom";
    }
    return callBackId;
  }

  /**
   * 按当前层次获取当前用户对应方案。
   *
   * @param schemeType 方案类型
   * @return
   */
  private List<DynamicObject> getCurrentUserScheme(SchemeType schemeType) {
    // getCurrentUserSchemeFilters builds a new list on each call, so adding the schemetype
    // condition here affects no other caller. No matches yield an empty list.
    List<QFilter> filters = this.getCurrentUserSchemeFilters();
    QFilter customFilter = new QFilter("schemetype", "=", schemeType.getValue());
    filters.add(customFilter);
    Map<Object, DynamicObject> schemeDatas =
        BusinessDataServiceHelper.loadFromCache(
            "msbd_wrokbench_scheme", "id,enable", filters.toArray(new QFilter[] {}));
    return new ArrayList<>(schemeDatas.values());
  }

  /**
   * 获取当前用户对应方案的过滤条件
   *
   * @return 当前用户对应方案的过滤条件
   */
  private List<QFilter> getCurrentUserSchemeFilters() {
    // The range is built with or: enabled schemes for this form that are either the user's own
    // user schemes or system schemes; schemes whose ids CardUtils.getShareSchemeIds returns; and
    // enabled schemes for this form created by the user. The returned list holds that single
    // composite filter.
    long userId = RequestContext.get().getCurrUserId();
    List<QFilter> rangeFilterList = new ArrayList<>();

    QFilter filter = null;
    QFilter curSituationfilter = new QFilter("enable", "=", Boolean.TRUE);
    String formNum = getView().getEntityId();
    curSituationfilter = curSituationfilter.and(new QFilter("formnum", "=", formNum));
    // 当前界面设置方案、或者系统方案
    QFilter curSituationfilter2 = curSituationfilter.copy();
    QFilter curUserScheme =
        new QFilter("creator", "=", userId)
            .and(new QFilter("schemetype", "=", SchemeType.UserScheme.getValue()));
    QFilter sysDefScheme = new QFilter("schemetype", "=", SchemeType.SysDefScheme.getValue());

    filter = curSituationfilter2.and(curUserScheme.or(sysDefScheme));
    // 共享方案
    List<Long> groupSchemeIds = CardUtils.getShareSchemeIds(userId, getView());
    if (!CollectionUtils.isEmpty(groupSchemeIds)) {
      QFilter groupSchemeFilter = new QFilter("id", "in", groupSchemeIds);
      filter = filter.or(groupSchemeFilter);
    }

    QFilter curCreatorOrModifier = curSituationfilter.and(new QFilter("creator", "=", userId));
    filter = filter.or(curCreatorOrModifier);
    String modeType = CardUtils.convertModeType();
    filter.and("ismultiorg", "=", modeType);
    rangeFilterList.add(filter);
    return rangeFilterList;
  }

  /**
   * 根据用户查询菜单信息
   *
   * @param userId 用户id
   */
  private List<TreeMenuNode> loadUserMarkedMenus(String userId) {

    // Builds tree nodes from the user's marked menus: app id, menu id, localized menu name and the
    // menu's vector icon. Any failure, including an app or menu missing from the metadata cache,
    // is logged and shown, and the nodes built so far are returned.
    List<TreeMenuNode> markedMenuList = new ArrayList<>();
    try {
      DynamicObject[] userMarkedMenus =
          BusinessDataServiceHelper.load(
              "portal_usermarkedmenu",
              "bizapp,menu",
              new QFilter[] {new QFilter("user", "=",Long.valueOf(Long.parseLong(userId)))});

      if (userMarkedMenus != null && userMarkedMenus.length > 0) {
        for (DynamicObject userMarkedMenu : userMarkedMenus) {

          String menuId = userMarkedMenu.getString("menu");
          String appId = userMarkedMenu.getString("bizapp");

          AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
          AppMenuInfo appMenuInfo = AppMetadataCache.getAppMenuInfo(appId, menuId);

          TreeMenuNode node =
              new TreeMenuNode(
                  appInfo.getId(), appMenuInfo.getId(), appMenuInfo.getName().getLocaleValue());
          node.setIconUrl(appMenuInfo.getNaviVector());
          markedMenuList.add(node);
        }
      }
    } catch (Exception e) {
      logger.error("查询用户收藏菜单信息有误", e);
      this.getView().showErrorNotification(ResManager.loadKDString("查询用户收藏菜单信息有误。", "WorkBenchTplFormPlugin_23", "mpscmm-msbd-workbench"));
    }

    return markedMenuList;
  }

  /**
   * 单击
   *
   * @param evt
   */
  @Override
  public void treeMenuClick(TreeNodeEvent evt) {

    // The parent node is read as the app id and the node itself as the menu id.
    String appID = (String) evt.getParentNodeId();
    String menuId = evt.getNodeId().toString();

    this.openMenu(appID, menuId);
  }
  /**
   * 打开菜单
   *
   * @param appId 应用ID
   * @param menuId 菜单项ID
   */
  private void openMenu(String appId, String menuId) {

    // A menu id found among the app's Qing menus opens through the Qing path; anything else is
    // looked up as a normal app menu. A page-type menu without a form id is refused with a tip
    // rather than opened.
    List<AppMenuInfo> qingMenus = menuService.getQingMenuArray(appId);
    List<String> qingMenuIds = getQingMenuIds(qingMenus);

    if ((qingMenus == null) || !qingMenuIds.contains(menuId)) {
      logger.info(String.format("treeMenuClick appId:%s, menuId:%s", appId, menuId));
      AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuId);
      if (menu == null) {
        this.getView().showTipNotification(ResManager.loadKDString("查询菜单信息失败", "WorkBenchTplFormPlugin_27", "mpscmm-msbd-workbench"));
        return;
      }
      String formId = menu.getFormId();
      // 判断菜单类型是menuType = page 而且是FormId = 空的情况下
      if ("page".equals(menu.getMenuType()) && kd.bos.dataentity.utils.StringUtils.isBlank(formId)) {
        logger.info(String.format("BizAppHomePlugin treeMenuClick MenuType is :%s", menu.getMenuType()));

        this.getView().showTipNotification(ResManager.loadKDString("菜单未绑定对应的页面，请前往开发者门户菜单管理中设置。", "WorkBenchTplFormPlugin_28", "mpscmm-msbd-workbench"));
        return;
      }
      OpenPageUtils.openMenu(getView(), menuId, appId);
    } else {
      for (AppMenuInfo qingObj : qingMenus) {
        String qingMenuId = qingObj.getId();
        // 符合条件的轻分析菜单
        if (!menuId.equals(qingMenuId)) {
          continue;
        }
        // For the matching Qing menu the form configuration must exist, the form number must be
        // non-blank and the app must be known; each failure stops with a tip. The parameter map
        // then carries the view, form number, params, menu name and the app's name and home number
        // to OpenPageUtils.openApp.
        String formNumber = qingObj.getFormId();
        LocaleString localeString = qingObj.getName();
        String qingMenuName = "";
        if (localeString != null) {
          qingMenuName = localeString.getLocaleValue();
        }
        String formParams = qingObj.getParams();
        FormConfig formConfig = FormMetadataCache.getFormConfig(formNumber);
        if (formConfig == null) {
          String message =
              ResManager.loadKDString(
                  "没有找到轻分析动态编码为{0}的动态表单，请前往轻分析动态表单管理中维护。",
                  "WorkBenchTplFormPlugin_24",
                      "mpscmm-msbd-workbench",
                  formNumber);
          getView().showTipNotification(message);
          return;
        }
        // 判断菜单表单是否为空
        if (kd.bos.dataentity.utils.StringUtils.isBlank(formNumber)) {
          getView()
              .showTipNotification(
                  ResManager.loadKDString(
                      "没有设置轻分析菜单对应的页面，请前往轻分析菜单管理中维护", "WorkBenchTplFormPlugin_25", "mpscmm-msbd-workbench"));
          return;
        }
        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
          getView().showTipNotification(ResManager.loadKDString("没有对应的应用。", "WorkBenchTplFormPlugin_26", "mpscmm-msbd-workbench"));
          return;
        }
        String appHomeNum = app.getHomeNum();
        String appName = app.getName().getLocaleValue();

        Map<String, Object> map = new HashMap<>();
        map.put("view", getView());
        map.put("formnumber", formNumber);
        map.put("parameter", formParams);
        map.put("menuname", qingMenuName);
        map.put("parametertype", null);
        map.put("openType", null);
        map.put("permItem", null);
        map.put("appname", appName);
        map.put("appmainnumber", appHomeNum);
        // 根据参数进行跳转
        OpenPageUtils.openApp(app.getNumber(), menuId, map, getView());
      }
    }
  }

  /**
   * 获取轻分析菜单MenuId的列表
   *
   * @param qingMenus 轻分析菜单列表
   * @return MenuId的列表
   */
  private List<String> getQingMenuIds(List<AppMenuInfo> qingMenus) {
    // Null or empty input gives an empty list, and blank menu ids are left out.
    List<String> qingMenuIds = new LinkedList<>();
    if (kd.bos.orm.util.CollectionUtils.isEmpty(qingMenus)) {
      return qingMenuIds;
    }
    for (AppMenuInfo qingObj : qingMenus) {
      String qingMenuId = qingObj.getId();
      if (kd.bos.dataentity.utils.StringUtils.isNotEmpty(qingMenuId)) {
        qingMenuIds.add(qingMenuId);
      }
    }
    return qingMenuIds;
  }

  /**
   * Double clicks on the tree are ignored.
   */
  @Override
  public void treeMenuDoubleClick(TreeNodeEvent evt) {}
}
