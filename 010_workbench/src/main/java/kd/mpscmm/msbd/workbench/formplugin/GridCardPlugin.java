/*
 * Base plugin for cards hosted inside a grid page; the cards share state through the parent page's
 * cache. That cache holds every card's configuration as JSON, a map from card id to page id,
 * Base64-serialized permission results, the event registrations and the latest event parameters.
 * afterCreateNewData loads this card's configuration, runs the permission filter hook and calls
 * refreshCard. beforeBindData sets the title label, repairing titles stored as plain text. The
 * pencil control opens a caption editor, and closedCallBack writes the new title back to the
 * shared configuration. Cards signal each other as follows: addEventListener records interest,
 * fireEvent stores parameters and invokes the handleevent operation on each registered card, and
 * afterDoOperation passes those parameters to handleEvent.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dlock.DLock;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.pojo.CardEntityInfo;
import kd.mpscmm.msbd.workbench.pojo.CardParams;
import kd.mpscmm.msbd.workbench.pojo.CardResult;
import kd.mpscmm.msbd.workbench.util.CardUtils;

/**
 *
 * 网格卡片插件基类
 * 
 *
 */
public class GridCardPlugin extends AbstractFormPlugin {
    // 以下常量都是定义一些和具体页面无关的标识。和页面相关的标识尽量不在这里出现！！！
    // 页面公共常量
    public static final String CONFIGKEY_CARDTITLE = "cardtitle";// 卡片抬头控件标志
    /**
     * Key in this card's own page cache for the title's map-entry string, which
     * showModifyCaptionForm passes to the editor as the starting value.
     */
    public static final String PGCACHE_CARDTITLE_MAPENTRY = "cardTitleMapEntry";
    public static final String LBL_CARD_TITLE = "title";
    /**
     * Parent-cache key for a JSON map from event id to the list of card ids registered for that
     * event. addEventListener writes it and fireEvent reads it.
     */
    public static final String CACHE_REGISTER_EVENTS = "cache_register_events";
    /**
     * Parent-cache key for a JSON map from event id to its parameters. Each fireEvent replaces
     * that event's entry, so only the most recent parameters are kept.
     */
    public static final String CACHE_EVENT_PARAMS = "cache_event_params";
    // 事件
    public static final String EVENTID = "eventid";
    // 事件处理操作标识（基类里面不做响应）
    public static final String HANDLEEVENT = "handleevent";
    // 默认标题信息，子类如果要修改默认标题，请修改TITLE_MAPENTRYSTR_DEFAULT，本基类会有相应处理
    protected String TITLE_MAPENTRYSTR_DEFAULT = "";
    
    /**
     * Plain text shown when the configuration has no usable title; the paired
     * TITLE_MAPENTRYSTR_DEFAULT is what gets stored. Both are empty here, so a default title
     * appears only if a subclass sets them.
     */
    protected String TITLE_DEFAULT = "";
    
    // 修改卡片标题事件回来的标识
    public static final String CLSBCK_MODIFYCARDCAPTION = "ModifyCardCaption";
    
    // 网格容器信息
    protected LocaleString lstrDefaultTitle = null;
    
    // 卡片的修改标题放大镜
    public static final String VECTOR_MODIFY_CARDTITLE = "vectorap";
    // 卡片类型，比如卡片属于哪种类型的卡片（对应网格公式中配置）
    public static final String CONFIGKEY_CARDTYPE = "cardType";
    
    /**
     * Used only to log failures from the permission filtering in afterCreateNewData.
     */
    private static Log logger = LogFactory.getLog(GridCardPlugin.class);
    
    /**
     * 初始化方法
     */
    @Override
    public void initialize() {
        
        super.initialize();
        // The base hook does nothing; an override can call addEventListener with the event ids
        // this card should receive.
        registerEventListener();
    }
    
    /**
     * 注册需要的事件监听器
     */
    protected void registerEventListener() {
        
    }
    
    /**
     * 获取父缓存
     * 
     * @return
     */
    protected IPageCache getParentPageCache() {
        
        // Returns null when the parent view cannot be found. getAllPermCardInfo and
        // getAllCardConfigMap then fall back to empty maps.
        String parentpageid = this.getView().getFormShowParameter().getParentPageId();
        IFormView parentorgView = this.getView().getViewNoPlugin(parentpageid);
        if (parentorgView != null) {
            IPageCache cache = (IPageCache)parentorgView.getService(IPageCache.class);
            return cache;
        }
        
        return null;
    }
    
    /**
     * 初始化方法2，这个在后面初始化数据之后进行，可以重载不同case的数据
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        
        super.afterCreateNewData(e);
        // The result is null when the card has no cardId; filterCardConfig then returns early and
        // refreshCard receives null.
        Map<String, String> cardConfigMap = getCurCardConfigMap();
        // 根据权限过滤卡片配置
        try {
            // Any exception from permission filtering is logged and swallowed, so the card still
            // renders with its unfiltered configuration.
            filterCardConfig(getAllPermCardInfo(), getCardId(), cardConfigMap);
        } catch (Exception ex) {
            logger.error("filterCardConfig error", ex);
        }
        refreshCard(cardConfigMap);
    }
    
    /**
     * 对卡片的配置进行权限过滤
     * 
     * @param allPermCardInfoMap
     * @param cardId
     * @param cardConfigMap
     */
    public void filterCardConfig(Map<String, CardResult> allPermCardInfoMap, String cardId,
        Map<String, String> cardConfigMap) {
        
        if (allPermCardInfoMap == null || cardConfigMap == null) {
            return;
        }
        
        // 这边根据cardId拿到对应的卡片详情
        CardResult cardResult = allPermCardInfoMap.get(cardId);
        // A card missing from the permission results keeps its configuration unchanged.
        if (cardResult == null) {
            return;
        }
        boolean isNeedHandle = cardResult.isNeedHandle();
        // Filtering happens only for cards whose permission result asks for it.
        if (!isNeedHandle) {
            return;
        }
        CardParams cardParams = cardResult.getCardParams();
        List<CardEntityInfo> cardEntityInfos = null;
        // Without CardParams the menu-id set is empty, and doFilterCardConfig is still called with
        // that empty set.
        if (cardParams != null) {
            cardEntityInfos = cardParams.getCardEntityInfos();
        } else {
            cardEntityInfos = new ArrayList<>();
        }
        // Menu ids are collected into a set, so duplicates across entity infos collapse into one.
        Set<String> hasPermMenuIds = cardEntityInfos.stream().map(CardEntityInfo::getMenuId)
            .collect(Collectors.toSet());
        
        // 根据权限过滤卡片配置
        doFilterCardConfig(cardConfigMap, hasPermMenuIds);
    }
    
    /**
     * 过滤卡片配置
     */
    public void doFilterCardConfig(Map<String, String> cardConfigMap, Set<String> hasPermMenuIds) {
        
    }
    
    /**
     * 获取全部卡片的权限结果集
     * 
     * @return
     */
    private Map<String, CardResult> getAllPermCardInfo() {
        
        // Unlike the other parent-cache entries, which are JSON, this entry is Java-serialized and
        // Base64-encoded.
        IPageCache parentPageCache = getParentPageCache();
        
        Map<String, CardResult> allPermCardInfoMap = new HashMap<>();
        if (parentPageCache != null) {
            // 获取缓存
            String allPermCardInfoStr = parentPageCache.get("pgCache_permFilterCardInfo");
            if (StringUtils.isNotEmpty(allPermCardInfoStr)) {
                allPermCardInfoMap = (Map<String, CardResult>)SerializationUtils
                    .deSerializeFromBase64(allPermCardInfoStr);
            }
        }
        // The result is never null: it is an empty map when the parent cache or the cached entry
        // is missing.
        return allPermCardInfoMap;
    }
    
    /**
     * 控件点击事件
     */
    @Override
    public void registerListener(EventObject e) {
        
        super.registerListener(e);
        // Registers the title-edit (pencil) control so click() can open the caption editor.
        addClickListeners(VECTOR_MODIFY_CARDTITLE);
    }
    
    /**
     * 刷新卡片，对于基类，主要是“修改标题”按钮的隐藏显示(在主页块中，标题修改功能是不需要的，但是在卡片视图中，需要支持卡片标题编辑)
     */
    protected void refreshCard(Map<String, String> cardConfigMap) {
        
        // The control may be absent from a card's layout. When it exists, it is visible only in
        // design mode.
        if (this.getControl(VECTOR_MODIFY_CARDTITLE) != null) {
            getView().setVisible(isDesignMode(), VECTOR_MODIFY_CARDTITLE);
        }
    }
    
    /**
     * 获取卡片id
     * 
     * @return
     */
    public String getCardId() {
        
        // The card id comes from the open style's custom parameters; the result is null when those
        // parameters or the cardId key are missing.
        Map<String, String> custParam = getView().getFormShowParameter().getOpenStyle().getCustParam();
        if (custParam == null) {
            return null;
        }
        return custParam.get("cardId");
    }
    
    public boolean isDesignMode() {
        
        Map<String, String> custParam = getView().getFormShowParameter().getOpenStyle().getCustParam();
        if (custParam == null) {
            return false;
        }
        custParam.get("ifDesignMode");
        String strIfDesignMode = custParam.get("ifDesignMode");
        // Only the exact string "1" turns on design mode; "0", any other value or a missing key
        // all give false.
        if ("1".equals(strIfDesignMode)) {
            return true;
        }
        else if ("0".equals(strIfDesignMode)) {
            return false;
        }
        return false;
    }
    
    /**
     * 获取所有卡片配置
     * 
     * @return
     */
    public Map<String, String> getAllCardConfigMap() {
        
        IPageCache parentPageCache = getParentPageCache();
        Map<String, String> allCardConfigMap = new HashMap<String, String>();
        if (parentPageCache != null) {
            // The stored JSON maps each card id to its own configuration, serialized again as a
            // JSON string, e.g. {"c1":"{\"cardType\":\"x\"}"}.
            String allCardConfigStr = parentPageCache.get("cache_allCardConfig");
            if (StringUtils.isNotEmpty(allCardConfigStr)) {
                allCardConfigMap = (Map<String, String>)SerializationUtils.fromJsonString(allCardConfigStr,
                    Map.class);
            }
        }
        
        return allCardConfigMap;
    }
    
    /**
     * 从父页面缓存获取卡片Id与页面Id的对应关系
     * 
     * @return
     */
    public Map<String, String> getCardPageMap() {
        
        Map<String, String> result = new HashMap<String, String>();
        // Card id to page id mapping that fireEvent uses to find the views of registered cards.
        String cardPageMapStr = getParentPageCache().get("cache_CardId_PageId_Map");
        if (!StringUtils.isEmpty(cardPageMapStr)) {
            result = (Map<String, String>)SerializationUtils.fromJsonString(cardPageMapStr, Map.class);
        }
        return result;
    }
    
    /**
     * 获取当前卡片的配置信息
     * 
     * @return
     */
    public Map<String, String> getCurCardConfigMap() {
        
        String cardId = getCardId();
        // A missing cardId gives null, while a card with no stored configuration gives an empty
        // map; beforeBindData treats both as nothing to do.
        if (StringUtils.isEmpty(cardId)) {
            return null;
        }
        Map<String, String> allCardConfigMap = getAllCardConfigMap();
        
        Map<String, String> cardConfigMap = new HashMap<String, String>();
        String curCardConfigMap = allCardConfigMap.get(cardId);
        if (StringUtils.isNotEmpty(curCardConfigMap)) {
            cardConfigMap = (Map<String, String>)SerializationUtils.fromJsonString(curCardConfigMap, Map.class);
        }
        
        return cardConfigMap;
    }
    
    /**
     * Read-modify-write of the whole shared map: this card's entry is replaced with its
     * reserialized configuration, and saveChanges persists the parent cache. A null argument is
     * stored as an empty JSON object.
     */
    public void updateCurCardConfigMap(Map<String, String> cardConfigMap) {
        
        if (cardConfigMap == null) {
            cardConfigMap = new HashMap<String, String>();
        }
        String cardId = getCardId();
        Map<String, String> allCardConfigMap = getAllCardConfigMap();
        allCardConfigMap.put(cardId, SerializationUtils.toJsonString(cardConfigMap));
        IPageCache parentPageCache = getParentPageCache();
        parentPageCache.put("cache_allCardConfig",
            SerializationUtils.toJsonString(allCardConfigMap));
        parentPageCache.saveChanges();
    }
    
    /**
     * 打开修改标题表单
     */
    protected void showModifyCaptionForm() {
        
        // Prefers the title last cached on this page and falls back to the subclass default.
        String cardTitleMapEntry = (String)this.getPageCache().get(PGCACHE_CARDTITLE_MAPENTRY);
        if (StringUtils.isEmpty(cardTitleMapEntry)) {
            cardTitleMapEntry = TITLE_MAPENTRYSTR_DEFAULT;
        }
        // 获取卡片标题窗口
        CardUtils.showModifyCaptionForm(this.getView(), this, cardTitleMapEntry);
    }
    
    @Override
    public void beforeBindData(EventObject e) {
        
        super.beforeBindData(e);
        // 设置卡片的标题
        Map<String, String> cardConfigMap = getCurCardConfigMap();
        // Without any configuration the title label keeps whatever the form layout gives it.
        if (cardConfigMap == null || cardConfigMap.isEmpty()) {
            return;
        }
        String cardTitleMapEntryStr = cardConfigMap.get(CONFIGKEY_CARDTITLE);
        String cardType = cardConfigMap.get(CONFIGKEY_CARDTYPE);
        // 解析多语言
        LocaleString ls = CardUtils.getLocaleStrFromMapEntryStr(cardTitleMapEntryStr);
        Label lblTitle = this.getControl(LBL_CARD_TITLE);
        if (lblTitle == null) {
            return;
        }
        if (ls != null && ls.size() > 0) {
            String titleStr = ls.getLocaleValue();
            this.getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, cardTitleMapEntryStr);
            lblTitle.setText(titleStr);
        }
        else {
            // 兼容由于之前，之前卡片编辑标题，保存错了信息格式，正确格式：[zh_CN=已完成]<br/>
            // 错的：已完成，之前的标题控件直接把卡片标题信息写了进去
            if (StringUtils.isNotEmpty(cardTitleMapEntryStr) && !"[]".equals(cardTitleMapEntryStr)) {
                // A plain-text title is shown as-is, then wrapped into map-entry form for storage,
                // e.g. "Done" becomes "[zh_CN=Done]".
                lblTitle.setText(cardTitleMapEntryStr);
                cardTitleMapEntryStr = "[zh_CN=" + cardTitleMapEntryStr + "]";
                cardConfigMap.put(CONFIGKEY_CARDTITLE, cardTitleMapEntryStr);
            }
            // 如有卡片默认标题，则给之赋上
            else {
                // Applied only when a subclass has set TITLE_DEFAULT.
                if (StringUtils.isNotEmpty(TITLE_DEFAULT)) {
                    lblTitle.setText(TITLE_DEFAULT);
                    cardConfigMap.put(CONFIGKEY_CARDTITLE, TITLE_MAPENTRYSTR_DEFAULT);
                }
            }
            // Whichever inner branch ran, the page cache gets the default map-entry string, so the
            // caption editor opens with the subclass default. The configuration is then saved back
            // to the parent cache.
            this.getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, TITLE_MAPENTRYSTR_DEFAULT);
            // 兼容之前的常规卡片
            updateCurCardConfigMap(cardConfigMap);
            
        }
        
    }
    
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        
        super.closedCallBack(e);
        String actionId = e.getActionId();
        // 当修改了卡片标题后进行的修改
        if (CLSBCK_MODIFYCARDCAPTION.equals(actionId)) {
            // A cancelled editor returns null, and the title stays as it was.
            if (e.getReturnData() == null) {
                return;
            }
            // The returned map-entry string updates the label, the configuration and this page's
            // cache, then is persisted to the parent cache.
            String titleMapEntryStr = e.getReturnData().toString();
            LocaleString lsTitle = CardUtils.getLocaleStrFromMapEntryStr(titleMapEntryStr);
            Label title = this.getControl(LBL_CARD_TITLE);
            title.setText(lsTitle.getLocaleValue());
            // 更新卡片配置
            Map<String, String> cardInfo = getCurCardConfigMap();
            cardInfo.put(CONFIGKEY_CARDTITLE, titleMapEntryStr);
            this.getPageCache().put(PGCACHE_CARDTITLE_MAPENTRY, titleMapEntryStr);
            updateCurCardConfigMap(cardInfo);
        }
    }
    
    @Override
    public void click(EventObject e) {
        
        super.click(e);
        // When the source is not a Control, the key stays empty and matches nothing.
        String key = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control)source).getKey();
        }
        if (key.equals(VECTOR_MODIFY_CARDTITLE)) {
            // 修改卡片标题
            this.showModifyCaptionForm();
        }
    }
    
    /**
     * 触发事件，通知已注册该事件的卡片
     * 
     * @param eventId
     * @param params
     */
    public void fireEvent(String eventId, Map<String, Object> params) {
        
        // 判断是否有卡片注册了，没有就不用通知了即可
        IPageCache parentPageCache = getParentPageCache();
        // If no card has registered for any event, nothing is stored and no card is notified.
        String cacheRegisterEvents = parentPageCache.get(CACHE_REGISTER_EVENTS);
        if (StringUtils.isNotEmpty(cacheRegisterEvents)) {
            Map<String, List<String>> registerEventMap = (Map<String, List<String>>)SerializationUtils
                .fromJsonString(cacheRegisterEvents, Map.class);
            List<String> cardIds = registerEventMap.get(eventId);
            if (cardIds != null && !cardIds.isEmpty()) {
                // The lock is keyed by the parent page id, so cards under the same parent take
                // turns at read-modify-write on the shared cache. addEventListener uses the same
                // key. The lock is released before the notifications go out.
                DLock dLock = DLock.create(this.getView().getFormShowParameter().getParentPageId());
                try {
                    dLock.lock();
                    // 首先把参数保存在缓存
                    String cacheEventParams = parentPageCache.get(CACHE_EVENT_PARAMS);
                    Map<String, Map<String, Object>> eventParamMap = new HashMap<>();
                    if (StringUtils.isNotEmpty(cacheEventParams)) {
                        eventParamMap = (Map<String, Map<String, Object>>)SerializationUtils
                            .fromJsonString(cacheEventParams, Map.class);
                    }
                    // This event's parameters replace any earlier ones, and other events' entries
                    // are kept.
                    eventParamMap.put(eventId, params);
                    parentPageCache.put(CACHE_EVENT_PARAMS, SerializationUtils.toJsonString(eventParamMap));
                    
                }
                finally {
                    dLock.close();
                }
                // 然后发出事件通知
                Map<String, String> cardPageMap = getCardPageMap();
                for (String cardId : cardIds) {
                    String pageId = cardPageMap.get(cardId);
                    // Cards whose page id is unknown, or whose view cannot be found, are skipped.
                    IFormView view = this.getView().getView(pageId);
                    if (view != null) {
                        OperateOption operateOption = OperateOption.create();
                        operateOption.setVariableValue(EVENTID, eventId);
                        // The event id travels in the operation option; the target card's
                        // afterDoOperation reads it and loads the parameters from the parent
                        // cache.
                        view.invokeOperation(HANDLEEVENT, operateOption);
                        // Sends the target view's resulting updates along with this view's
                        // response.
                        this.getView().sendFormAction(view);
                    }
                }
            }
        }
    }
    
    /**
     * 添加事件到全局缓存
     * 
     * @param eventIds
     */
    protected void addEventListener(String... eventIds) {
        
        DLock dLock = DLock.create(this.getView().getFormShowParameter().getParentPageId());
        try {
            dLock.lock();
            // 获取父页面缓存
            IPageCache parentPageCache = getParentPageCache();
            String cacheRegisterEvents = parentPageCache.get(CACHE_REGISTER_EVENTS);
            Map<String, List<String>> cardEventMap = new HashMap<>();
            if (!StringUtils.isEmpty(cacheRegisterEvents)) {
                cardEventMap = (Map<String, List<String>>)SerializationUtils.fromJsonString(cacheRegisterEvents,
                    Map.class);
            }
            String cardId = getCardId();
            for (String eventId : eventIds) {
                // computeIfAbsent creates the list the first time an event is seen, and the
                // contains check stops a card that registers twice from being notified twice.
                List<String> cardIds = cardEventMap.computeIfAbsent(eventId, k -> new ArrayList<>());
                if (!cardIds.contains(cardId)) {
                    cardIds.add(cardId);
                }
            }
            // 更新父页面缓存
            parentPageCache.put(CACHE_REGISTER_EVENTS, SerializationUtils.toJsonString(cardEventMap));
        }
        finally {
            dLock.close();
        }
    }
    
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Reacts only to the operation that fireEvent invokes; any other operation is ignored
        // here.
        if (HANDLEEVENT.equals(operateKey)) {
            FormOperate operate = (FormOperate)afterDoOperationEventArgs.getSource();
            String eventId = operate.getOption().getVariableValue(EVENTID);
            IPageCache parentPageCache = getParentPageCache();
            String eventParamStr = parentPageCache.get(CACHE_EVENT_PARAMS);
            Map<String, Object> eventParams = new HashMap<>();
            // When the parameter cache or this event's entry is missing, handleEvent receives an
            // empty map.
            if (StringUtils.isNotEmpty(eventParamStr)) {
                Map<String, Map<String, Object>> cacheEventParams = (Map<String, Map<String, Object>>)SerializationUtils
                    .fromJsonString(eventParamStr, Map.class);
                // 找到事件
                if (cacheEventParams.containsKey(eventId)) {
                    eventParams = cacheEventParams.get(eventId);
                }
            }
            // 调用对应的事件处理
            handleEvent(eventId, eventParams);
        }
    }
    
    /**
     * 事件处理方法
     * 
     * @param eventId
     * @param eventParams
     */
    protected void handleEvent(String eventId, Map<String, Object> eventParams) {
        
    }
}
