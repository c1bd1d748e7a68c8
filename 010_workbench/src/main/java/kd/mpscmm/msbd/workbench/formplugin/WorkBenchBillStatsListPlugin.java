/*
 * Renders a workbench card as a row of bill statistics items and keeps the card's saved
 * configuration in step with them. Each item is built at run time from a config entry keyed by a
 * numeric string. Its number is filled in asynchronously: the refresh code shows a loading image
 * and queues a client callback, and the callback computes the count or sum and writes it into the
 * number label. The page cache shares state between server requests, as a JSON copy of each item's
 * settings and the highest item key used so far. Clicks on the generated controls either open the
 * bill list, open the config dialog, delete an item or force a recount.
 */
package kd.mpscmm.msbd.workbench.formplugin;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.IconAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.operation.RecordSaveFormServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.workbench.enums.CardCountType;
import kd.mpscmm.msbd.workbench.enums.CountErrorCode;
import kd.mpscmm.msbd.workbench.enums.UnitEnum;
import kd.mpscmm.msbd.workbench.pojo.CountRst;
import kd.mpscmm.msbd.workbench.util.BillCountCardUtils;
import kd.mpscmm.msbd.workbench.util.CardUtils;

public class WorkBenchBillStatsListPlugin extends GridCardPlugin {
    public static final String MPSCMM_MSBD_WORKBENCH = "mpscmm-msbd-workbench";
    /**
     * 一般为grid_card 最外面的cardpanel，平铺画面
     */
    public static final String CARDPANEL = "cardpanel";
    /**
     * 当前节点数据map
     */
    public static final String NODE_DATA = "nodeData";
    /**
     * 当前最大的序号
     */
    public static final String MAX_COUNT = "maxCount";
    /**
     * 用于设置每一个统计项的位置
     */
    public static final String CENTER = "center";
    /**
     * Negative top margin applied to every item panel outside design mode; design mode overrides
     * it to 0px in createNode.
     */
    public static final String PX = "-30px";
    /**
     * 每一个统计项的外层容器前缀
     */
    public static final String DFLEXPANEL = "dflexpanel";
    /**
     * Prefix of the title label under each number. It has the same length as "iconap", which click
     * relies on when it cuts the index from either prefix.
     */
    public static final String DLABEL = "dlabel";
    /**
     * Config key holding the application number of an item; click and closedCallBack fall back to
     * it when no app ID is available.
     */
    public static final String APPNUM = "appnum";
    /**
     * 记录当前统计的第几个统计模块
     */
    public static final String INDEX = "index";
    /**
     * Config key for the menu an item opens; it is also the key doFilterCardConfig checks against
     * the permitted menu IDs.
     */
    public static final String MENUID = "menuid";
    /**
     * Prefix of the loading image key. setLoadingImage toggles it against the number and unit
     * labels with the same index suffix.
     */
    public static final String IMAGE_LOADING_PREFIX = "imageloading";
    public static final String IMAGE_FRESH_PREFIX = "imagefresh";
    /**
     * 刷新统计数字的控件
     */
    public static final String KEY_REFRESHCOUNT = "refreshlistcount";
    /**
     * Animated image shown by every item's loading control while its count is being computed.
     */
    public static final String IMAGE_FRESH_URL = "/images/pc/other/xtfw_loading_32_32.gif";
    private static Log logger = LogFactory.getLog(WorkBenchBillStatsListPlugin.class);
    private static final String CTRLKEY_PREFIX_STATSITEM = "vector_statsitem_";
    /**
     * Prefix of the unit label that follows a number; updateCard shows it only for scaled sums.
     */
    public static final String KEY_UNIT_PREFIX = "unit_";

    /**
     * Loads the localized default card title and fills the three default title fields, which are
     * not declared in this class, with the LocaleString, its current-locale text and its map-entry
     * string form.
     */
    @Override
    public void initialize() {
        super.initialize();
        lstrDefaultTitle = new LocaleString(
                ResManager.loadKDString("卡片标题", "WorkBenchBillStatsListPlugin_0", MPSCMM_MSBD_WORKBENCH, new Object[0]));
        TITLE_DEFAULT = lstrDefaultTitle.getLocaleValue();
        TITLE_MAPENTRYSTR_DEFAULT = CardUtils.getMapEntryStrFromLocaleString(lstrDefaultTitle);
    }

    /**
     * Event from the enclosing grid container: it recounts every item without rebuilding controls
     * and without forcing a fresh count, so cached results may be reused.
     */
    public void customEvent(CustomEventArgs e) {
        if (e.getKey().equals("refreshFromGridContainer")) {
            Map<String, String> cardInfo = this.getCurCardConfigMap();
            this.reFreshCards(cardInfo, Boolean.FALSE, Boolean.FALSE);
        }

    }

    /**
     * 加载配置卡片
     * @param cardInfo
     */
    @Override
    protected void refreshCard(Map<String, String> cardInfo) {
        // The caller may pass "isFreshClick" as a custom parameter; when it is "true" the counts
        // are forced fresh. In either case the item controls are rebuilt here, because this is
        // where the card is first laid out.
        super.refreshCard(cardInfo);
        Object isFreshClick = this.getView().getFormShowParameter().getCustomParam("isFreshClick");
        if (isFreshClick != null && Boolean.parseBoolean(isFreshClick.toString())) {
            this.reFreshCards(cardInfo, Boolean.TRUE, Boolean.TRUE);
        } else {
            this.reFreshCards(cardInfo, Boolean.FALSE, Boolean.TRUE);
        }

    }



    /**
     * Gives generated controls a Button wrapper so that their clicks reach click(). In design mode
     * every "iconap" key gets one. Otherwise only the listed prefixes and names get one, and every
     * other key is left to the default handling.
     */
    @Override
    public void onGetControl(OnGetControlArgs e) {
        String key = e.getKey();
        if (this.isDesignMode() && key.startsWith("iconap")) {
            this.newButtonForClick(key, e);
        } else if (!key.startsWith("iconap") && !key.startsWith("icon_del")
                && !key.startsWith("addbtn") && !key.equalsIgnoreCase("buttonap")
                && !key.equalsIgnoreCase("vectorap") && !key.startsWith("dflexpanel")
                && !key.startsWith("dlabel") && !key.startsWith("refreshlistcount")) {

        } else {
            this.newButtonForClick(key, e);
        }

    }

    /**
     * The wrapper is bound to the current view. Every key except "vectorap" gets this plugin as
     * its click listener, so "vectorap" receives a control that raises no click here.
     */
    private void newButtonForClick(String key, OnGetControlArgs e) {
        Button button = new Button();
        button.setKey(key);
        button.setView(this.getView());
        if (!key.equalsIgnoreCase("vectorap")) {
            button.addClickListener(this);
        }

        e.setControl(button);
    }

    @Override
    public void click(EventObject e) {
        super.click(e);
        String key = "";
        Object source = e.getSource();
        if (source instanceof Control) {
            key = ((Control)source).getKey();
        }

        // "iconap" and "dlabel" both have six characters, so one substring works for either. For
        // example "dlabel12".substring(6) gives "12", and the config dialog opens in edit mode for
        // item 12.
        if (this.isDesignMode() && (key.startsWith("iconap") || key.startsWith("dlabel"))) {
            String index = key.substring("iconap".length());
            this.showConfigForm(index);
        } else if ("addbtn".equals(key)) {
            // A null index opens the config dialog in add mode, with no configJson or edit
            // parameters.
            this.showConfigForm((String)null);
        } else {
            // The item panel and its title are mapped to the number key, so clicking anywhere on
            // an item opens the same bill list as clicking the number.
            if (key.startsWith("dflexpanel")) {
                String index = key.substring("dflexpanel".length());
                key = "iconap" + index;
            } else if (key.startsWith("dlabel")) {
                String index = key.substring("dlabel".length());
                key = "iconap" + index;
            }

            if (key.startsWith("iconap")) {
                Map<String, Map<String, String>> nodeData = null;
                // Item settings come from the page cache that reFreshCards and closedCallBack keep
                // up to date, not from the stored card config.
                Object obj = this.getPageCache().get("nodeData");
                if (obj == null) {
                    nodeData = new HashMap();
                } else {
                    nodeData = (Map)SerializationUtils.fromJsonString(obj.toString(), Map.class);
                }

                String index = key.substring("iconap".length());
                Map<String, String> nodeInfo = nodeData.get(index);
                String entityNumber = nodeInfo.get("entityid");
                String schemaId = nodeInfo.get("filterschema");
                // Application number lookup order: first the app ID of the form that shows the
                // card, then the item's stored "appnum", then the stored "appid" converted through
                // AppMetadataCache.
                String appNum = this.getView().getFormShowParameter().getAppId();
                if (StringUtils.isEmpty(appNum)) {
                    appNum = nodeInfo.get("appnum");
                    if (StringUtils.isEmpty(appNum)) {
                        String appId = nodeInfo.get("appid");
                        if (StringUtils.isNotEmpty(appId)) {
                            appNum = AppMetadataCache.getAppNumberById(appId);
                        }
                    }
                }

                if (StringUtils.isEmpty(appNum)) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前卡片的应用ID为空，建议重现添加卡片", "WorkBenchBillStatsListPlugin_1", "mpscmm-msbd-workbench", new Object[0]));
                    return;
                }

                this.openBillListPage(appNum, entityNumber, schemaId, nodeInfo);
            } else if (key.startsWith("icon_del")) {
                this.deleteNode(key);
            }

            // The refresh button recounts from the stored config, forces fresh counts and keeps
            // the existing controls in place.
            if ("refreshlistcount".equals(key)) {
                this.reFreshCards((Map)null, Boolean.TRUE, Boolean.FALSE);
            }

        }
    }

    /*
     刷新各统计项：按需重建节点，先显示加载中的gif并隐藏数字，
     再通过客户端回调异步计算每一项的统计结果
     * */
    private void reFreshCards(Map<String, String> cardInfo, Boolean isReFresh, Boolean isRebuildNode) {
        // A null cardInfo means "use the current stored configuration"; the refresh button passes
        // null.
        if (cardInfo == null) {
            cardInfo = this.getCurCardConfigMap();
        }

        boolean isDesignMode = this.isDesignMode();
        // This panel is visible only in design mode.
        this.getView().setVisible(isDesignMode, new String[]{"flexpanelap10"});
        if (cardInfo != null && cardInfo.size() != 0) {
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
            if (configMap != null && configMap.size() != 0) {
                Map<String, String> itemMap = null;
                // curStatsItemIndex is the 1-based position in iteration order and only decides
                // whether createNode draws a divider. statsItemIndex is the entry's key and
                // becomes the suffix of every control key.
                int curStatsItemIndex = 0;
                int maxIndex = 0;
                Map<String, Map<String, String>> nodeData = new HashMap(8);
                Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();

                while (it.hasNext()) {
                    ++curStatsItemIndex;
                    Map.Entry<String, Object> entry = (Map.Entry)it.next();
                    // Config keys must be integer strings, or parseInt throws. For keys "1", "4"
                    // and "7", maxIndex ends as 7, so the next added item gets key 8 even though
                    // only three exist.
                    int statsItemIndex = Integer.parseInt(entry.getKey());
                    if (maxIndex < statsItemIndex) {
                        maxIndex = statsItemIndex;
                    }

                    itemMap = (Map)entry.getValue();
                    if (isRebuildNode) {
                        this.createNode(curStatsItemIndex, statsItemIndex, itemMap, isDesignMode);
                    }

                    // The cached nodeData is rebuilt from scratch on every run, so items removed
                    // from the config also disappear from the cache.
                    nodeData.put(Integer.toString(statsItemIndex), itemMap);
                    // Each item shows its loading image before its callback is queued; updateCard
                    // hides it again once a number is written.
                    this.setLoadingImage(String.valueOf(statsItemIndex), Boolean.TRUE);
                    this.sendActionReFresh(String.valueOf(statsItemIndex), isReFresh);
                }

                this.getPageCache().put("nodeData", SerializationUtils.toJsonString(nodeData));
                // maxCount is stored as a string and read back with parseInt in closedCallBack
                // when a new item is added.
                this.getPageCache().put("maxCount", Integer.toString(maxIndex));
            }
        }
    }

    /**
     * Shows the loading image or the number with its unit, never both: "vi" is set to isVisible on
     * the image and to its negation on the two labels.
     */
    private void setLoadingImage(String index, Boolean isVisible) {
        Map<String, Object> controlMetadata = new HashMap();
        controlMetadata.put("vi", isVisible);
        this.getView().updateControlMetadata("imageloading" + index, controlMetadata);
        Map<String, Object> numMap = new HashMap();
        numMap.put("vi", !isVisible);
        this.getView().updateControlMetadata("iconap" + index, numMap);
        this.getView().updateControlMetadata("unit_" + index, numMap);
    }

    /**
     * Opens the bill statistics config dialog as a modal. When an index is given it passes that
     * item's current config as JSON, with edit="true" and the index, so closedCallBack can tell an
     * edit from an add.
     */
    private void showConfigForm(String index) {
        FormShowParameter fsp = new FormShowParameter();
        if (StringUtils.isNotEmpty(index)) {
            Map<String, String> allConfigMap = this.getCurCardConfigMap();
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(allConfigMap);
            String showConfigMapStr = SerializationUtils.toJsonString(configMap.get(index));
            fsp.setCustomParam("configJson", showConfigMapStr);
            fsp.setCustomParam("edit", "true");
            fsp.setCustomParam("index", index);
        }

        fsp.setFormId("msbd_card_billstatsconfig");
        fsp.setCustomParam("source", "billstatslist");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        fsp.setCloseCallBack(new CloseCallBack(this, "Card_Config"));
        this.getView().showForm(fsp);
    }

    /**
     * Removes the item named by a delete icon key such as "icon_del5": it drops key "5" from the
     * cached nodeData and from the stored config, saves the config, and deletes the "dflexpanel5"
     * panel from the card.
     */
    private void deleteNode(String id) {
        Map<String, String> cardInfo = this.getCurCardConfigMap();
        Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
        // Without a stored config there is nothing to delete, and the view is left unchanged.
        if (configMap == null) {
            return;
        }

        Map<String, Map<String, String>> nodeData = null;
        Object obj = this.getPageCache().get("nodeData");
        if (obj == null) {
            nodeData = new HashMap();
        } else {
            nodeData = (Map)SerializationUtils.fromJsonString(obj.toString(), Map.class);
        }

        String index = id.substring("icon_del".length());
        ((Map)nodeData).remove(index);
        this.getPageCache().put("nodeData", SerializationUtils.toJsonString(nodeData));
        // The cached maxCount is not lowered, so a later new item never reuses a deleted key.
        configMap.remove(index);
        String config = SerializationUtils.toJsonString(configMap);
        cardInfo.put("config", config);
        this.updateCurCardConfigMap(cardInfo);
        index = id.substring("icon_del".length());
        Container c = (Container)this.getView().getControl("cardpanel");
        c.deleteControls(new String[]{"dflexpanel" + index});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        // Only the config dialog's callback is handled here, and a null return means the dialog
        // was closed without saving.
        if (e.getActionId().equals("Card_Config")) {
            Map<String, String> retData = (Map)e.getReturnData();
            if (retData == null) {
                return;
            }

            Map<String, String> cardInfo = this.getCurCardConfigMap();
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(cardInfo);
            if (configMap == null) {
                configMap = new HashMap();
            }

            int maxCount = 0;
            Object obj = this.getPageCache().get("maxCount");
            if (obj != null) {
                maxCount = Integer.parseInt(obj.toString());
            }

            Map<String, Map<String, String>> nodeData = null;
            obj = this.getPageCache().get("nodeData");
            if (obj == null) {
                nodeData = new HashMap();
            } else {
                nodeData = (Map)SerializationUtils.fromJsonString(obj.toString(), Map.class);
            }

            int index = 0;
            // Edit results carry "edit" and "index". Both are removed before the map is stored, so
            // they never reach the persisted config.
            if ("true".equals(((Map)retData).get("edit"))) {
                String indexStr = (String)((Map)retData).get("index");
                index = Integer.parseInt(indexStr);
                ((Map)retData).remove("edit");
                ((Map)retData).remove("index");
                Map<String, String> cardConfig = (Map)configMap.get(indexStr);
                // A blank appnum or menuid in the dialog result keeps the value already stored for
                // this item, so an edit does not lose the links to the application and menu.
                if (StringUtils.isEmpty((String)((Map)retData).get("appnum"))) {
                    String appnum = cardConfig.get("appnum");
                    ((Map)retData).put("appnum", appnum);
                }

                if (StringUtils.isEmpty((String)((Map)retData).get("menuid"))) {
                    String menuid = cardConfig.get("menuid");
                    ((Map)retData).put("menuid", menuid);
                }

                // An edited item is recounted at once with cached results allowed, and its title
                // label is updated in place instead of rebuilding the node.
                this.updateCard(indexStr, (Map)retData, Boolean.FALSE);
                this.updateNumTitle("dlabel" + indexStr, CardUtils.getLocaleStrFromMapEntryStr((String)((Map)retData).get("numtitle")));
            } else {
                // A new item takes the next key after the highest key used. Its position
                // nodeData.size()+1 is greater than 1 whenever other items exist, so a divider is
                // drawn. Its count is then forced fresh through a client callback.
                ++maxCount;
                this.createNode(nodeData.size() + 1, maxCount, (Map)retData, this.isDesignMode());
                index = maxCount;
                this.getPageCache().put("maxCount", Integer.toString(maxCount));
                this.sendActionReFresh(String.valueOf(maxCount), Boolean.TRUE);
            }

            ((Map)nodeData).put(Integer.toString(index), (Map)retData);
            this.getPageCache().put("nodeData", SerializationUtils.toJsonString(nodeData));
            configMap.put(Integer.toString(index), retData);
            String config = SerializationUtils.toJsonString(configMap);
            cardInfo.put("config", config);
            this.updateCurCardConfigMap(cardInfo);
        }

    }

    /**
     * Replaces only the caption of the given label; the other display properties set in createNode
     * are left as they are.
     */
    private void updateNumTitle(String key, LocaleString title) {
        Map<String, Object> data = new HashMap();
        data.put("caption", title);
        this.getView().updateControlMetadata(key, data);
    }

    /**
     * 创建一个统计项节点：外层纵向容器中，上为数字（含加载gif与单位），下为标题
     *
     * @param index     统计项在卡片中的顺序，大于1时添加分隔线
     * @param maxCount  统计项的序号，用作各控件标识的后缀
     * @param nodeInfo  当前的节点信息
     * @param isDesignMode  是否为设计画面
     */
    private void createNode(int index, int maxCount, Map<String, String> nodeInfo, boolean isDesignMode) {
        // The outer panel is keyed "dflexpanel"+maxCount, and deleteNode removes the item by this
        // key, so the suffix must match the config key.
        FlexPanelAp flexAp = new FlexPanelAp();
        flexAp.setKey("dflexpanel" + maxCount);
        flexAp.setDirection("column");
        flexAp.setGrow(1);
        flexAp.setJustifyContent("center");
        flexAp.setAlignItems("center");
        flexAp.setAlignContent("center");
        flexAp.setShrink(0);
        flexAp.setOverflow("hidden");
        Style sty = new Style();
        Margin mrg = new Margin();
        mrg.setTop(PX);
        sty.setMargin(mrg);
        // The right margin is set on the same Margin object already attached to the style, so it
        // still takes effect.
        mrg.setRight("15px");
        Padding padding = new Padding();
        padding.setTop("16px");
        sty.setPadding(padding);
        flexAp.setStyle(sty);
        // normal 横向；column 纵向
        FlexPanelAp subFlexAp = new FlexPanelAp();
        subFlexAp.setKey("dsubflexpanel" + maxCount);
        subFlexAp.setJustifyContent("space-between");
        //获取可用空间的分配比例
        subFlexAp.setGrow(0);
        //多行时居中处理
        subFlexAp.setAlignContent("center");
        //布局方式居中
        subFlexAp.setAlignItems("center");
        // 添加分隔线
        if(index>1){
            Style style = new Style();
            kd.bos.metadata.form.Border border = new kd.bos.metadata.form.Border();
            border.setLeft("1px_solid_#E2E2E2");
            style.setBorder(border);
            Margin mrge = new Margin();
            mrge.setTop(PX);
            mrge.setRight("15px");
            style.setMargin(mrge);
            Padding padding1 = new Padding();
            padding1.setTop("16px");
            style.setPadding(padding1);
            flexAp.setStyle(style);
        }
        // 加载中的旋转动画
        ImageAp imageAp = new ImageAp();
        String imageKey = IMAGE_LOADING_PREFIX + maxCount;
        imageAp.setKey(imageKey);
        imageAp.setImageKey(IMAGE_FRESH_URL);
        imageAp.setHeight(new LocaleString("32px"));
        imageAp.setWidth(new LocaleString("32px"));
        //获取可用空间的分配比例
        imageAp.setGrow(0);
        //不可点击
        imageAp.setClickable(false);
        imageAp.setIndex(0);
        subFlexAp.getItems().add(imageAp);
        //创建一个 Label 控件作为数字显示
        LabelAp numAp = new LabelAp();
        String iconKey = "iconap" + maxCount;
        numAp.setKey(iconKey);
        // A value cached under the number key is shown at once. Without one the label shows a grey
        // "--" until the callback fills it, and a cached "0" is also shown grey.
        String statsValue = this.getPageCache().get(iconKey);
        if(StringUtils.isEmpty(statsValue)){
            numAp.setName(new LocaleString("--"));
            numAp.setFontSize(60);
            numAp.setForeColor("#bbbbbb");
        }
        else {
            numAp.setName(new LocaleString(statsValue));
            numAp.setFontSize(60);
            String forecolor = this.getPageCache().get(iconKey + "_forecolor");
            numAp.setForeColor("0".equals(statsValue) ? "#bbbbbb" : forecolor);
        }
        numAp.setGrow(0);
        numAp.setClickable(true);
        numAp.setIndex(0);
        //将 Label 添加到卡片的子 flexpanel 中
        subFlexAp.getItems().add(numAp);

        //创建一个 Label 控件作为其单位显示
        LabelAp unitAp = new LabelAp();
        String unitKey = KEY_UNIT_PREFIX + maxCount;
        unitAp.setKey(unitKey);
        // The unit starts as "--"; updateCard hides it or sets its caption once the result is
        // known.
        unitAp.setName(new LocaleString("--"));
        unitAp.setFontSize(16);
        unitAp.setForeColor("#ABABAB");
        unitAp.setTextAlign("center");
        unitAp.setFontWeight("bold");
        unitAp.setGrow(0);
        unitAp.setClickable(true);
        unitAp.setIndex(0);
        Style styleUnit = unitAp.getStyle();
        if (styleUnit == null) {
            styleUnit = new Style();
        }
        Margin marginUnit = new Margin();
        marginUnit.setLeft("4px");
        marginUnit.setTop("20px");
        styleUnit.setMargin(marginUnit);
        unitAp.setStyle(styleUnit);
        subFlexAp.getItems().add(unitAp);

        // In design mode the negative top margin is cancelled and a delete icon is added. Its key
        // "icon_del"+maxCount is routed to deleteNode through onGetControl and click.
        if (isDesignMode) {
            Style style1 = flexAp.getStyle();
            if (style1 == null) {
                style1 = new Style();
            }

            Margin margin = new Margin();
            margin.setTop("0px");
            style1.setMargin(margin);
            flexAp.setStyle(style1);

            //图标 图标删除
            IconAp icondel = new IconAp();
            icondel.setKey("icon_del" + maxCount);
            icondel.setName(new LocaleString(ResManager.loadKDString("删除", "WorkBenchBillStatsListPlugin_2", MPSCMM_MSBD_WORKBENCH, new Object[0])));
            icondel.setImageKey("/icons/pc/other/deleteicon_normal.png");
            icondel.setHeight(new LocaleString("19px"));
            icondel.setWidth(new LocaleString("19px"));
            icondel.setZIndex(1);
            Style style2 = new Style();
            margin = new Margin();
            margin.setTop("-50px");
            style2.setMargin(margin);
            icondel.setStyle(style2);
            subFlexAp.getItems().add(icondel);
        }

        //记录页面标题，用label模拟
        LabelAp numTitle = new LabelAp();
        numTitle.setKey("dlabel" + maxCount);
        String numTitleMapEntryStr = nodeInfo.get("numtitle");
        LocaleString lsNumTitle = CardUtils.getLocaleStrFromMapEntryStr(numTitleMapEntryStr);
        // A title that cannot be read as a map-entry string is stored as plain text, so it is used
        // as the caption as it stands.
        if (lsNumTitle == null) {
            //兼容原来数据的noMapEntryTitleStr LocaleString后的情况,存储的不是MapEntryStr
            numTitle.setName(new LocaleString(numTitleMapEntryStr));
        } else {
            numTitle.setName(lsNumTitle);
        }
        //文字居中
        numTitle.setTextAlign(CENTER);
        numTitle.setForeColor("#666666");
        numTitle.setFontSize(14);
        numTitle.setClickable(true);

        flexAp.getItems().add(subFlexAp);
        flexAp.getItems().add(numTitle);
        // Outside design mode the whole panel is clickable, and click() maps a panel click to the
        // number key.
        if(!isDesignMode) {
            flexAp.setClickable(true);
        }

        Container c = (Container)this.getView().getControl("cardpanel");
        ArrayList<Map<String, Object>> list = new ArrayList();
        list.add(flexAp.createControl());
        // Design mode inserts the new panel with position -1, while run mode appends it after the
        // existing items.
        if (isDesignMode) {
            c.insertControls(-1, list);
        } else {
            //非设计模式，新增的放在后面
            c.addControls(list);
        }
        Map<String, Object> map = new HashMap();
        // The title font size follows a CSS variable with 14px as its fallback; this is set after
        // the control is added to the card.
        map.put("fs", "var(--kd-cq-secondary-font-size, 14px)");
        this.getView().updateControlMetadata("dlabel" + maxCount, map);
    }

    /**
     * 根据应用及单据信息打开单据列表页面
     *
     * @param appNum
     * @param entityNumber
     * @param schemaId
     * @param nodeInfo
     */
    public void openBillListPage(String appNum, String entityNumber, String schemaId, Map<String, String> nodeInfo) {
        // An application that cannot be read at run time, for example one not enabled, shows an
        // error notification and opens nothing.
        AppInfo appInfo = null;
        try {
            appInfo = AppMetadataCache.getAppInfo(appNum);
        } catch (Exception e) {
            logger.error(e);
            this.getView().showErrorNotification(ResManager.loadKDString("应用{0}获取不到运行期信息，可能应用未启用或不可见。", "WorkBenchBillStatsListPlugin_3", MPSCMM_MSBD_WORKBENCH, new Object[]{appNum}));
            return;
        }

        Map<String, Object> map = new HashMap();
        JSONObject parameter = new JSONObject();
        String menuId = nodeInfo.get("menuid");
        AppMenuInfo menu;
        // Menu name, open type, permission item and any JSON menu parameters are taken from the
        // stored menu. The filter scheme is put in afterwards, so it overrides a same-named menu
        // parameter.
        if (StringUtils.isNotEmpty(menuId)) {
            menu = AppMetadataCache.getAppMenuInfo(appNum, menuId);
            if (Objects.nonNull(menu)) {
                map.put("menuname", menu.getName());
                map.put("openType", menu.getOpenType());
                map.put("permItem", menu.getPermission());
                if (Objects.nonNull(menu.getParams())) {
                    JSONObject menuParamJson = JSONObject.parseObject(menu.getParams());
                    parameter.putAll(menuParamJson);
                }
            }
        }

        map.put("view", this.getView());
        map.put("appname", appInfo.getName().getLocaleValue());
        String formNum = appInfo.getHomeNum();
        map.put("appmainnumber", formNum);
        map.put("formnumber", entityNumber);
        map.put("parametertype", "ListShowParameter");
        parameter.put("filterSchemeId", schemaId);
        map.put("parameter", parameter);
        // Without a stored menu ID the menu is found from the app and entity, and nothing opens
        // when that fails. Org isolation is then turned off only for all-user apps. With a stored
        // menu ID it is turned off when CardUtils reports that the menu does not isolate by org.
        if (StringUtils.isEmpty(menuId)) {
            menuId = CardUtils.findMenuId(appNum, entityNumber);
            if (StringUtils.isEmpty(menuId)) {
                this.getView().showTipNotification(ResManager.loadKDString("当前卡片找不到菜单ID的信息，建议重新配置卡片", "WorkBenchBillStatsListPlugin_4", MPSCMM_MSBD_WORKBENCH, new Object[0]));
                return;
            }

            boolean isAllUserApp = appInfo.isAllUserApp();
            if (isAllUserApp) {
                parameter.put("IsolationOrg", "false");
            }
        } else {
            boolean isolationOrg = CardUtils.getIsolationOrg(appNum, menuId);
            if (!isolationOrg) {
                parameter.put("IsolationOrg", "false");
            }
        }

        OpenPageUtils.openAppForCardCount(appNum, menuId, map, this.getView());
    }

    /**
     * 客户端回调事件，由sendActionReFresh发起，在此计算对应统计项
     * @param e
     */
    @Override
    public void clientCallBack(ClientCallBackEvent e) {
        // The callback name has the form "<itemKey>_<isFresh>", for example "3_true", which gives
        // item "3" and a forced recount. Item keys are integers, so the split yields exactly these
        // two parts.
        super.clientCallBack(e);
        if (e != null && !StringUtils.isEmpty(e.getName())) {
            String[] names = e.getName().split("_");
            String eventName = names[0];
            Boolean isReFresh = Boolean.parseBoolean(names[1]);
            String curStatsItemIndex = eventName;
            Map<String, Object> configMap = CardUtils.getDetailConfigMap(this.getCurCardConfigMap());
            if (configMap != null && configMap.size() != 0) {
                Map<String, String> itemMap = null;
                Iterator<Map.Entry<String, Object>> it = configMap.entrySet().iterator();

                while(it.hasNext()) {
                    Map.Entry<String, Object> entry = (Map.Entry)it.next();
                    String statsItemIndex = entry.getKey();
                    if (statsItemIndex.equals(curStatsItemIndex)) {
                        itemMap = (Map)entry.getValue();
                        // The item's entity is recorded through RecordSaveFormServiceHelper before
                        // the count is computed.
                        RecordSaveFormServiceHelper.recordForm(itemMap.get("entityid"));
                        this.updateCard(eventName, itemMap, isReFresh);
                        break;
                    }
                }

            }
        }
    }

    /**
     * 真正执行单据统计的方法
     * @param index 对应键值
     * @param itemMap  卡片项的内容
     * @param isReFresh  是否强制刷新
     */
    private void updateCard(String index, Map<String, String> itemMap, Boolean isReFresh) {
        // A blank datatype or "count" counts bills; any other value sums. Only "sum" gets unit
        // scaling and number formatting further down.
        String dataType = itemMap.get("datatype");
        BillCountCardUtils billCountCardUtils = new BillCountCardUtils(this.getView(), this.getPageCache(), this.getModel(), logger);
        CountRst countRst;
        if (!StringUtils.isEmpty(dataType) && !"count".equals(dataType)) {
            countRst = billCountCardUtils.getBillCountWithCache(itemMap, isReFresh, CardCountType.SUM);
        } else {
            countRst = billCountCardUtils.getBillCountWithCache(itemMap, isReFresh, CardCountType.COUNT);
        }

        String number = countRst.getCount();
        String unit = itemMap.get("unit");
        String scale = itemMap.get("scale");
        // When the count has a timestamp, it is first checked against the entity's last update
        // time. If it is out of date, a forced recount has already been queued, so this call
        // returns and leaves the loading image showing.
        if (StringUtils.isNotEmpty(countRst.getTimeStamp())) {
            String entityId = itemMap.get("entityid");
            if (this.expireTimeUpdate(entityId, index, countRst.getTimeStamp())) {
                return;
            }
        }

        BigDecimal billCountBigDecimal = null;

        try {
            // A count that cannot be parsed leaves billCountBigDecimal null. The raw string is
            // then shown as it is and the unit is hidden.
            billCountBigDecimal = new BigDecimal(number);
        } catch (Exception exception) {
            logger.info("单据统计返回错误，转换失败，结果：" + number);
        }

        String color = itemMap.get("numcolor");
        boolean isEnd = false;
        if (billCountBigDecimal == null) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"unit_" + index});
            isEnd = true;
        }

        String errorCode = countRst.getErrorCode();
        // && binds tighter than ||, so this reads (parsed && equal to zero) || scheme deleted.
        // Both cases show grey and hide the unit. A deleted scheme shows the count text returned
        // for it, and zero shows "0".
        if (billCountBigDecimal != null && BigDecimal.ZERO.compareTo(billCountBigDecimal) == 0 || CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
            color = "#bbbbbb";
            if (CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
                number = countRst.getCount();
            } else {
                number = "0";
            }

            this.getView().setVisible(Boolean.FALSE, new String[]{"unit_" + index});
            isEnd = true;
        }

        if (!isEnd && billCountBigDecimal != null && billCountBigDecimal.compareTo(BigDecimal.ZERO) != 0) {
            if (StringUtils.isNotEmpty(dataType) && dataType.equals("sum")) {
                // A unit other than "1" divides the sum and shows the unit name from UnitEnum, so
                // the unit must be an integer string. For example 12,345,678 with unit "10000"
                // becomes 1234.5678.
                if (StringUtils.isNotEmpty(unit) && !"1".equals(unit)) {
                    billCountBigDecimal = billCountBigDecimal.divide(new BigDecimal(unit));
                    String unitName = UnitEnum.getName(Integer.valueOf(unit));
                    this.getView().setVisible(Boolean.TRUE, new String[]{"unit_" + index});
                    Map<String, Object> propUnit = new HashMap();
                    propUnit.put("caption", new LocaleString(unitName));
                    this.getView().updateControlMetadata("unit_" + index, propUnit);
                } else {
                    this.getView().setVisible(Boolean.FALSE, new String[]{"unit_" + index});
                }

                // The divided, formatted value replaces number only when a scale is set. Scale "2"
                // builds the pattern "#,##0.00", so 1234.5678 is shown as "1,234.57"; scale "0"
                // builds "#,##0".
                if (StringUtils.isNotEmpty(scale)) {
                    DecimalFormat df = new DecimalFormat("#,##0" + ("0".equals(scale) ? "" : "." + "0".repeat(Integer.parseInt(scale))));
                    number = df.format(billCountBigDecimal);
                }
            } else {
                this.getView().setVisible(Boolean.FALSE, new String[]{"unit_" + index});
            }
        }

        Map<String, Object> controlMetadata = new HashMap();
        // The scheme-deleted text is drawn at 18 instead of 60, the size used for numbers.
        if (CountErrorCode.SCHEMEDELETE.name().equals(errorCode)) {
            controlMetadata.put("fs", 18);
        } else {
            controlMetadata.put("fs", 60);
        }

        controlMetadata.put("caption", new LocaleString(number));
        controlMetadata.put("fc", color);
        this.getView().updateControlMetadata("iconap" + index, controlMetadata);
        // Writing the number and then switching off the loading image makes the number and unit
        // labels visible again.
        this.setLoadingImage(index, Boolean.FALSE);
    }

    /**
     * Returns true only when it has queued a forced recount because the cached count is older than
     * the entity's last recorded update.
     */
    private Boolean expireTimeUpdate(String entityId, String index, String updateTime) {
        String useCache = RecordSaveFormServiceHelper.getProptyByTenant("portal.card.use.cache.enable");
        // When the tenant property is set to anything other than true, the cache is treated as
        // switched off and no staleness check is made.
        if (StringUtils.isNotEmpty(useCache) && !Boolean.parseBoolean(useCache)) {
            return false;
        } else {
            String updateTimeRedisCache = RecordSaveFormServiceHelper.getFormUpdateTimeCache(entityId);
            // Both times are compared as longs, for example "1000" < "1500" counts as stale. A
            // missing time on either side means not stale.
            if (StringUtils.isNotEmpty(updateTime) && StringUtils.isNotEmpty(updateTimeRedisCache) && Long.parseLong(updateTime) < Long.parseLong(updateTimeRedisCache)) {
                this.sendActionReFresh(index, Boolean.TRUE);
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Queues an asynchronous client action that calls clientCallBack with the name
     * "<itemKey>_<isFresh>". A forced request also shows the loading image first.
     */
    private void sendActionReFresh(String name, Boolean isFresh) {
        if (isFresh) {
            this.setLoadingImage(name, Boolean.TRUE);
        }

        IClientViewProxy proxy = (IClientViewProxy)this.getView().getService(IClientViewProxy.class);
        Map<String, Object> param = new HashMap();
        param.put("name", name + "_" + isFresh);
        param.put("duration", 0);
        param.put("async", true);
        proxy.addAction("addClientCallBack", param);
    }

    /**
     * 过滤是否有权限，没有权限的要去除
     * @param configMap     当前的卡片配置
     * @param hasPermMenuIds    有权限的菜单ID
     */
    @Override
    public void doFilterCardConfig(Map<String, String> configMap, Set<String> hasPermMenuIds) {
        // Each item whose "menuid" is not in the permitted set is removed, and the filtered items
        // are written back into the "config" entry of the given map.
        Map<String, Object> billConfigInfo = CardUtils.getDetailConfigMap(configMap);
        if (billConfigInfo == null) {
            return;
        }
        Iterator<Map.Entry<String, Object>> configIter = billConfigInfo.entrySet().iterator();
        while (configIter.hasNext()) {
            Map.Entry<String, Object> valueObj = configIter.next();
            Map<String, String> itemMap = (Map<String, String>)valueObj.getValue();
            String billStatsMenuId = itemMap.get("menuid");
            if (!hasPermMenuIds.contains(billStatsMenuId)) {
                configIter.remove();
            }
        }
        configMap.put("config", SerializationUtils.toJsonString(billConfigInfo));
    }
}
