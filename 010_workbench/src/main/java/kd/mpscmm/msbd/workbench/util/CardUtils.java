/*
 * Loads, saves and places cards on a workbench desktop, and works out which shared desktop schemes
 * a user may see. Static helpers read scheme and card-config records through the business data
 * service. They also move multi-language titles between LocaleString fields and "[lang=value,...]"
 * strings embedded in each card's JSON config. Saving needs an instance built with the
 * four-argument constructor: saveWorkBenchInfo runs saveWorkBenchScheme, then
 * saveMainPageAllCardConfig, in one transaction, writes the resulting scheme id and type into the
 * page cache, and finally clears the shared-scheme cache for the app. Shared scheme ids are
 * computed from group, org, user, role and user-type relation records, then cached per user in a
 * distributed cache grouped by app and account.
 */
package kd.mpscmm.msbd.workbench.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.license.api.ILicenseService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.servicehelper.runmode.RunModeServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.mpscmm.msbd.workbench.constant.SchemeType;
import kd.mpscmm.msbd.workbench.constant.scheme.GroupSchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.OrgSchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.RoleSchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.SchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.UserSchemeRel;
import kd.mpscmm.msbd.workbench.constant.scheme.UserTypeSchemeRel;

/**
 * 桌面工具类
 */
public class CardUtils {

    /**
     * Custom-parameter key under which showModifyCaptionForm hands the card title map-entry string
     * to the caption dialog.
     */
    public static final String CARD_NAME = "groupname";
    public static final String EVENT_RTN_ADDCARD = "event_rtn_addcard";

    
    /**********桌面卡片域**********/
    // 快捷入口
    public static final String CARDINDEX_QUICKLAUNCH = "1";
    // 单据统计配置
    public static final String CARDINDEX_BILLSTATSCONFIG = "2";
    // 单据统计
    public static final String CARDINDEX_BILLSTATS_LIST = "3";
    // 云之家-订阅号
    public static final String CARDINDEX_YZJ_SUBSCRIBE_CONFIG = "4";
    // 云之家-消息
    public static final String CARDINDEX_MSGCENTER = "5";
    // 轻分析
    public static final String CARDINDEX_QING_CONFIG = "6";
    // 自定义卡片
    public static final String CARDINDEX_CUSTOM_CONFIG = "7";
    // 个人中心
    public static final String CARDINDEX_USERCENTER_CONFIG = "8";
    
    /**********设置域**********/
    // 桌面方案卡片配置
    public static final String CONFIG = "config";
    /**
     * SCHEME is a path prefix that reaches through a relation or card-config record into fields of
     * its referenced scheme, as in "scheme.enable"; SCHEME1 is the bare reference field, used to
     * match card configs by scheme id.
     */
    public static final String SCHEME = "scheme.";
    public static final String SCHEME1 = "scheme";
    /**
     * Relation entity that links shared schemes to user groups; getGroupSchemeIds reads it and
     * saveWorkBenchScheme writes it through GroupSchemeRel.
     */
    public static final String PROTAL_SCHEME_GROUP_REL = "msbd_scheme_group"; // 方案-用户组关系表
    /**
     * Sort order passed to every relation load, so scheme ids come back largest id first before
     * getShareSchemeIdsByUser merges and re-sorts them.
     */
    public static final String ID_DESC = "id desc";  // 按主键id　降序
    /**
     * Fallback language: a title string that is not in bracket map form is stored as a single
     * value under this key.
     */
    public static final String ZH_CN = "zh_CN"; 
    public static final String EN_US = "en_US"; 
    /**
     * Key in bill-stats card configs holding the number title; on save its value is moved into the
     * customname field and replaced by PREFIX_FIELD plus "customname", and on load it is restored.
     */
    public static final String NUMTITLE = "numtitle"; 
    
    /**********页面缓存Key域**********/
    public static final String PGCACHE_CURRENT_SCHEME = "pgCache_currentScheme";//当前桌面方案
    public static final String PGCACHE_CURRENT_SCHEME_TYPE = "pgCache_currentSchemeType";//当前桌面方案类型
    /**
     * Main-page cache key holding the last known grid layout JSON; getNewLayout refreshes it from
     * control states or falls back to it.
     */
    public static final String PGCACHE_GRID_LAYOUT = "pgCache_grid_layout";
    public static final String PGCACHE_HIDECARDIDS = "pgCache_hideCardIds";
    public static final String PGCACHE_PERMFILTERCARDINFO = "pgCache_permFilterCardInfo";//过滤无权限卡片信息

    /**
     * On load, replaceSomeCardConfigForLangLoad strips this prefix and, when the rest is
     * "customname", substitutes the stored LocaleString for the placeholder.
     */
    public static final String PREFIX_FIELD = "f:"; //标记该配置值从卡片配置对象的字段中取值
    
    public static final String SHOWABLE_MENULIST = "childMenuList"; //指定授权范围内的菜单树

    /**
     * These four fields are set only by the four-argument constructor; saveWorkBenchInfo and the
     * private save helpers dereference iFormView, iPageCache and logger, so an instance from the
     * no-argument constructor can only be used for static calls.
     */
    private IFormView iFormView = null;
    private IPageCache iPageCache = null;
    private IDataModel iDataModel = null;
    private Log logger = null;
    
    public static final String CTRL_GRIDCONTAINER = "gridcontainerap"; // 桌面卡片容器，这个key可以根据不同dt桌面的需要更改

    private final static Log log = LogFactory.getLog(CardUtils.class);
    /**
     * Region shared across nodes; entries are grouped by a type string (app id + "_portalscheme_"
     * + account id) and keyed per user, so removeType clears every user's cached list for one
     * desktop at once.
     */
    private static DistributeSessionlessCache shareSchemeCache =CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("shareScheme", new DistributeCacheHAPolicy(true, true));

    public CardUtils() {

    }

    public CardUtils(IFormView pFormView, IPageCache pPageCache, IDataModel pDataModel, Log plogger) {
        iFormView = pFormView;
        iPageCache = pPageCache;
        iDataModel = pDataModel;
        logger = plogger;
    }

    /**
     * True only when schemeId is non-null, the scheme loads, and its creator id equals userId; a
     * missing scheme, a null userId or a null creator (the resulting exception is caught) all give
     * false.
     */
    public static boolean checkCurSchemeOwner(Long userId, Long schemeId) {
        if (schemeId != null) {
            try {
                // Loads from cache with only id and creator, enough for the ownership test.
                DynamicObject schemeObj = BusinessDataServiceHelper.loadSingleFromCache(schemeId, 
                    "msbd_wrokbench_scheme", "id,creator");
                if(schemeObj == null) return false;
                DynamicObject userDynamicObject = schemeObj.getDynamicObject("creator");
                Long creatorId  = userDynamicObject.getLong("id");
                if (!creatorId.equals(userId)) {
                    // 当前用户不是方案创建人
                    return false;
                }

            } catch (Exception e) {
                // Any load or lookup failure is logged and treated as "not the owner" instead of
                // propagating.
                log.error("checkCurSchemeOwner error", e);
                //加载桌面方案配置出现异常
                return false;
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * 检查当前方案是不是可以被修改并返回是否可以允许编辑
     * 
     * @param schemeId
     *            当前方案的id
     * @param view
     *            当前页面
     * @return 是否能编辑
     */
    public static boolean checkCurSchemeCustomizable(String schemeId, IFormView view) {
        // Shows tips to the user; callers that must stay silent use the three-argument form with
        // showTips false.
        return checkCurSchemeCustomizable(schemeId, view, true);
    }

    /**
     * 检查当前方案是不是可以被修改并返回是否可以允许编辑。方案标记了isedit或当前用户为创建者时可以编辑
     * 
     * @param schemeId
     *            当前方案的id
     * @param view
     *            当前页面
     * @param showTips，
     *            true 页面显示提示 false 页面不显示
     * @return 是否能编辑
     */
    public static boolean checkCurSchemeCustomizable(String schemeId, IFormView view, boolean showTips) {
        // Decision order: disabled scheme refused first, then the isedit flag allows, then being
        // the creator allows; a scheme that cannot be found, or that passes none of these, falls
        // through to the "not customizable" tip. A non-numeric id throws inside the try and yields
        // the "may be deleted" error instead.
        Long userId = RequestContext.get().getCurrUserId();
        if (StringUtils.isNotEmpty(schemeId)) {
            try {
                DynamicObject schemeObj = //
                BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(schemeId), "msbd_wrokbench_scheme",
                    "id,isedit,creator,enable ");
                if (schemeObj != null) {
                    boolean enable = schemeObj.getBoolean("enable");
                    // Checked before isedit so that a disabled scheme can never be edited, even
                    // when it is flagged editable.
                    if (!enable) {//为false，则禁用了。这里需要详细提示
                        if (view != null && showTips) {
                            view.showTipNotification(ResManager.loadKDString("当前方案已被禁用，请刷新界面。", "CardUtils_0",
                                "mpscmm-msbd-workbench"));
                        }
                        return false;
                    }

                    boolean isEdit = schemeObj.getBoolean("isedit");
                    if (isEdit) {
                        return true;
                    }
                    // 如果是创建者,允许编辑
                    DynamicObject creatorDy = schemeObj.getDynamicObject("creator");
                    // Guards a scheme with no creator; userId comes from the request context, so
                    // equals compares boxed Long values.
                    boolean canEdit = creatorDy != null && userId.equals(creatorDy.getLong("id"));
                    if (canEdit) {
                        return true;
                    }
                }
            } catch (Exception e) {
                if (view != null && showTips) {
                    view.showErrorNotification(
                        ResManager.loadKDString("当前方案可能已被删除，请刷新界面。", "CardUtils_1", "mpscmm-msbd-workbench"));
                }
                return false;
            }
            // Reached when the scheme loaded as null, or when it is enabled but neither editable
            // nor owned by the current user.
            if (view != null && showTips) {
                view.showTipNotification(ResManager.loadKDString("当前方案不支持个性修改。", "CardUtils_2",
                    "mpscmm-msbd-workbench"));
            }
            return false;
        } else {
            // An empty id means no scheme is selected yet, so editing is allowed and no lookup is
            // made.
            return true;
        }
    }

    /**
     * Returns one config per card id for the scheme, picking the row with the largest id. Example:
     * rows (id 10, card A), (id 12, card A), (id 11, card B) keep ids 12 and 11. Array order
     * follows HashMap iteration and is not sorted.
     */
    public static DynamicObject[] loadAllMainPageCardConfig(Long schemeId) {
        String selFields = "id,cardid,config,cardtype,cardtitle,customname";
        QFilter filter = new QFilter("scheme", "=", schemeId);
        Map<Object, DynamicObject> mainPageCardConfigs = BusinessDataServiceHelper.loadFromCache(
            "msbd_workbenchcardconf", selFields, filter.toArray());
        if (mainPageCardConfigs == null || mainPageCardConfigs.size() == 0) {
            return new DynamicObject[0];
        } else { // 数据过滤

            // 过滤规则：同一个方案卡片可以插入多个，但是我们取最新即可
            Map<String, DynamicObject> validCardConfigMap = new HashMap<>(16);

            for (DynamicObject curDObj : mainPageCardConfigs.values()) {
                // Cached maps can contain null values; these are skipped instead of breaking the
                // loop.
                if (curDObj == null) {
                    continue;
                }

                String cardId = curDObj.getString("cardid");
                DynamicObject cardConfigDObj = validCardConfigMap.get(cardId);
                if (cardConfigDObj == null) {
                    validCardConfigMap.put(cardId, curDObj);
                } else {

                    Long inMapCardConfigId = cardConfigDObj.getLong("id");
                    Long curCardConfigId = curDObj.getLong("id");

                    // 选择id更大的，也就是更后录入的
                    if (inMapCardConfigId < curCardConfigId) {
                        validCardConfigMap.put(cardId, curDObj);
                    }
                }
            }

            if (CollectionUtils.isEmpty(validCardConfigMap)) {
                return new DynamicObject[0];
            }

            Collection<DynamicObject> validCardConfigObjs = validCardConfigMap.values();

            // 从DB读取的时候，如果含有多语言的字段，需要做一次替换
            for (DynamicObject dObj : validCardConfigObjs) {
                // Rewrites each kept object's config in place, putting the localized titles stored
                // in customname back into the JSON so callers see bracket-form titles.
                replaceSomeCardConfigForLangLoad(dObj);
            }

            return validCardConfigObjs.toArray(new DynamicObject[0]);
        }

    }

    /*
     * 从layout串中提取卡片id，存入List中
     */
    @SuppressWarnings("unchecked")
    public static List<Long> getCardIdsFromLayout(String layout) {
        // Layout is a JSON array of card placement objects whose "i" holds the card id; blank or
        // non-numeric ids are skipped. Example: [{"i":"101"},{"i":"x"},{}] gives [101]. Each
        // element is cast to JSONObject, so the array must hold objects only.
        List<Long> cardIdList = new ArrayList<Long>();
        if (StringUtils.isEmpty(layout)) {
            return cardIdList;
        }
        JSONArray jsonArr = JSON.parseArray(layout);
        for (Object object : jsonArr) {
            JSONObject jsonObj = (JSONObject)object;
            String cardId = jsonObj.getString("i");
            if (StringUtils.isEmpty(cardId)) {
                continue;
            }
            long lCardId = 0l;
            try {
                lCardId = Long.parseLong(cardId);
            } catch (Exception e) {
                continue;
            }
            cardIdList.add(lCardId);
        }
        return cardIdList;
    }

    /**
     * Reads the app id from the show parameter, falling back to the "appid" custom param. When the
     * value matches app metadata (by id or number) the app's id is returned, otherwise the raw
     * value; it returns null when both sources are empty.
     */
    public static String getAppIdFromView(IFormView view) {
        String appId = view.getFormShowParameter().getAppId();
        if (StringUtils.isEmpty(appId)) { // 没有appId时从自定义参数中取
            appId = (String)view.getFormShowParameter().getCustomParam("appid");
        }
        // 传参进来的可能是number,可能是id,需要判断是否去一次metadata
        String bizAppId = null;
        if (StringUtils.isNotEmpty(appId)) {
            AppInfo app = AppMetadataCache.getAppInfo(appId);
            if (app != null) {
                // 可能传进来的是 number，需要转换成 id
                bizAppId = app.getId();
            } else {
                // 匹配不到应用时直接使用参数值
                bizAppId = appId;
            }
        }
        return bizAppId;
    }

    /**
     * 按方案类型加载当前方案
     *
     * @param schemeType
     * @param userId
     * @param selFields
     * @return
     */
    public static DynamicObject loadScheme(SchemeType schemeType, Long userId, String selFields, IFormView view) {
        // Delegates with no extra filters.
        return loadScheme(schemeType, userId, selFields, null, view);
    }

    /**
     * Filters by scheme type, the view's form, enabled state and, for personal schemes only,
     * creator = userId. Extra filters are ANDed on, and one matching scheme is read from cache
     * with the requested fields.
     */
    public static DynamicObject loadScheme(SchemeType schemeType, Long userId, String selFields, List<QFilter> otherQFilters, IFormView view) {
        List<QFilter> qFilters = new ArrayList<>();
        qFilters.add(new QFilter("schemetype", "=", schemeType.getValue()));

        qFilters.add(new QFilter("formnum", "=", view.getEntityId())); // FORMNUM字段记录当前xxFormId
        if (schemeType == SchemeType.UserScheme) { // 个人方案
            qFilters.add(new QFilter("creator", "=", userId));
        }
        qFilters.add(new QFilter("enable", "=", "1"));
        if (!CollectionUtils.isEmpty(otherQFilters)) {
            qFilters.addAll(otherQFilters);
        }
        QFilter[] arrQFilter = qFilters.toArray(new QFilter[0]);
        return BusinessDataServiceHelper.loadSingleFromCache("msbd_wrokbench_scheme", selFields, arrQFilter);
    }

    /* 把卡片插入桌面可能的位置 */
    public static HashMap<String, Object> getLayoutForNewCard(String layout, int width, int height, int gridCols) {
        // Finds the first free spot for a new card of width x height in a grid with gridCols
        // columns. An empty layout returns an empty map, so callers must handle missing x/y/w/h
        // keys.
        if (StringUtils.isEmpty(layout)) {
            return new HashMap<String, Object>(0);
        }

        List<Map<String, Object>> cardList =
            (List<Map<String, Object>>)SerializationUtils.fromJsonString(layout, List.class);

        // First pass: maxRow tracks how far down the cards reach, and gridCols is widened so the
        // occupancy array covers every card's right edge.
        int maxRow = 0;
        Map<String, Object> cardMap = null;
        for (int i = 0; i < cardList.size(); i++) {
            cardMap = cardList.get(i);
            int y = (Integer)cardMap.get("y");
            int h = (Integer)cardMap.get("h");
            int x = (Integer)cardMap.get("x");
            int w = (Integer)cardMap.get("w");
            if (y > maxRow) {
                maxRow = y;
            }
            // Moves maxRow to a card's bottom edge when that edge lies more than one row below it.
            // Example: one card {x:0,y:0,w:4,h:2} gives maxRow 2.
            if ((y + h) > maxRow + 1) {
                maxRow = y + h;
            }
            // Without this widening, marking cells for a card beyond the given column count would
            // index past the array.
            if (gridCols < x + w) {
                gridCols = x + w;
            }
        }

        // One spare row beyond maxRow is allocated so the search can place a card just below the
        // existing ones.
        int[][] gridValue = new int[maxRow + 1][gridCols];// 默认值为0，说明所有格子都空出来了
        for (int y = 0; y < maxRow; y++) {
            for (int x = 0; x < gridCols; x++) {
                gridValue[y][x] = 0;
            }
        }
        // Second pass marks every cell covered by a card with 1; a candidate block is free only if
        // all its cells are 0.
        for (int i = 0; i < cardList.size(); i++) {
            cardMap = cardList.get(i);
            int x = (Integer)cardMap.get("x");
            int y = (Integer)cardMap.get("y");
            int ww = (Integer)cardMap.get("w");
            int hh = (Integer)cardMap.get("h");
            for (int indexY = y; indexY < y + hh; indexY++) {
                for (int indexX = x; indexX < x + ww; indexX++) {
                    gridValue[indexY][indexX] = 1;
                }
            }
        }
        // A width wider than the grid or below 1 is replaced by 4.
        if (width > gridCols || width < 1) {
            width = 4;
        }
        // Height is limited to 1..5; anything outside that range becomes 1.
        if (height <= 0 || height > 5) { // 默认卡片高度只是预估的
            height = 1;
        }
        int xx = -1;
        int yy = -1;

        // Scans rows top-down and columns left-to-right, taking the first block whose cells are
        // all 0. Example: with card {x:0,y:0,w:4,h:2}, gridCols 12 and a 4x1 request, columns 0-3
        // of row 0 are occupied, so the result is x 4, y 0.
        for (int y = 0; y < maxRow + 1; y++) {//预留一个row的位置
            for (int x = 0; x <= gridCols - width && x < gridCols; x++) {
                // width个格子开始考察判断所有高度，都是0才行，有1的话要换位置
                int sum = 0;
                for (int wy = y; wy < y + height; wy++) {
                    // Rows beyond the array count as empty, so a tall card may start near the
                    // bottom and extend past the known rows.
                    if (wy > maxRow) {
                        continue;
                    }
                    for (int wx = x; wx < x + width; wx++) {
                        if (gridValue[wy][wx] > 0) {
                            sum = 1;
                            break;
                        }
                    }
                    if (sum > 0) {
                        break;
                    }
                }
                if (sum == 0) {
                    xx = x;
                    yy = y;
                    break;
                }
            }
            if (yy > -1) {
                break;
            }
        }
        // When no block fits, the card goes to column 0 one row below the lowest used row.
        if(xx==-1) {
            xx=0;
        }
        if(yy==-1) {
            yy=maxRow+1;
        }
        HashMap<String, Object> layoutMap = new HashMap<String, Object>(16);
        layoutMap.put("x", xx);
        layoutMap.put("y", yy);
        layoutMap.put("w", width);
        layoutMap.put("h", height);
        return layoutMap;
    }

    /*
     * 编辑卡片名称
     */
    public static void showModifyCaptionForm(IFormView fv, IFormPlugin formPlugin, String cardTitleMapEntryStr) {
        // Opens the caption editor as a modal dialog, passing the current title string under
        // CARD_NAME. On close the plugin receives a callback with action id "ModifyCardCaption",
        // which it must handle to apply the new title.
        FormShowParameter fsp = new FormShowParameter();
        fsp.setFormId("msbd_card_modifycaption");
        fsp.getOpenStyle().setShowType(ShowType.Modal);
        fsp.setShowTitle(true);
        fsp.setCloseCallBack(new CloseCallBack(formPlugin, "ModifyCardCaption"));
        fsp.setCustomParam(CARD_NAME, cardTitleMapEntryStr);
        fv.showForm(fsp);
    }

    /*
     * 获取是否走组织隔离数据
     */
    public static boolean getIsolationOrg(String appNum, String menuId) {
        // Org isolation defaults to on. With a menu id, it turns off only when the menu's params
        // JSON has IsolationOrg equal to the string "false"; an unknown menu keeps it on. Without
        // a menu id, it turns off for an app whose info reports isAllUserApp.
        boolean isolationOrg = true;
        if (StringUtils.isNotEmpty(menuId)) {
            AppMenuInfo menuInfo = AppMetadataCache.getAppMenuInfo(appNum, menuId);
            if (menuInfo == null) {
                return isolationOrg;
            }
            String params = menuInfo.getParams();
            if (StringUtils.isNotEmpty(params)) {
                @SuppressWarnings("unchecked")
                JSONObject jsonObj = JSON.parseObject(params);
                String strIsolationOrg = jsonObj.getString("IsolationOrg");
                String falseStr = "false";
                if (falseStr.equals(strIsolationOrg)) {
                    isolationOrg = false;
                }
            }
        } else {
            if (StringUtils.isNotEmpty(appNum)) {
                AppInfo appInfo = AppMetadataCache.getAppInfo(appNum);
                boolean isAllUserApp = appInfo.isAllUserApp();// 全员应用不做组织隔离
                if (isAllUserApp) {
                    isolationOrg = false;
                }
            }
        }
        return isolationOrg;
    }

    /**
     * 通过showFormId获取数据对象标识
     * 
     * @return
     */
    public static String getEntityNumByFormNum(String formNum) {
        // Uses the form's bound entity type id, falling back to the form number itself when that
        // id is empty or the literal "empty".
        String entityNumber = FormMetadataCache.getFormConfig(formNum).getEntityTypeId();
        String empty = "empty";
        if (StringUtils.isEmpty(entityNumber) || empty.equals(entityNumber)) {
            entityNumber = formNum;
        }
        return entityNumber;
    }

    /**
     * 判断单据 是否存在过滤记录
     * 
     * @param schemeId
     * @return
     */
    public static boolean isHaveSchemeRecord(String schemeId) {
        // Counts filter-scheme rows with this scheme id on the basedata route; the handler returns
        // true only when a row comes back with a count above zero.
        SqlParameter[] params = new SqlParameter[] {new SqlParameter(":FSCHEMEID", Types.VARCHAR, schemeId)};
        String sql = "SELECT COUNT(1) FROM T_BAS_FILTERSCHEME T1 WHERE T1.FSCHEMEID =?";

        ResultSetHandler<Boolean> action = new ResultSetHandler<Boolean>() {
            @Override
            public Boolean handle(ResultSet rs) throws SQLException {
                if (rs.next()) {
                    if (rs.getInt(1) > 0) {
                        return Boolean.TRUE;
                    }
                }
                return Boolean.FALSE;
            }
        };

        boolean isHaveRecord = (boolean)DB.query(DBRoute.basedata, sql, params, action);

        return isHaveRecord;
    }

    /**
     * 获取当前容器视图的mainView FormId
     *
     * @return mainPageFromId
     */
    public static String getMainViewFormId(IFormView fv) {
        // The main view's entity id is used, with "pc_main_console" when there is no main view or
        // its id is empty.
        IFormView mainView = fv.getMainView();
        String mainPageFormId = null;
        // 没有主视图时使用默认主页面
        if (mainView == null) {
            mainPageFormId = "pc_main_console";
        } else {
            mainPageFormId = mainView.getEntityId();
            if (StringUtils.isEmpty(mainPageFormId)) {
                mainPageFormId = "pc_main_console";
            }
        }

        return mainPageFormId;
    }

    /**
     * 判断是否主页面
     *
     * @return 判断结果
     */
    public static boolean isMainPage(IFormView mainFormView) {
        // True when the view's own entity id equals the main view's id, or equals the
        // "pc_main_console" fallback when there is no main view.
        String entityId = mainFormView.getEntityId();
        String mainPageFormId = getMainViewFormId(mainFormView);
        return (mainPageFormId.equals(entityId));
    }

    /**
     * 从多语言映射串中获取LocaleString对象
     *
     * @param mapEntryStr
     *            多语言映射串
     * @return
     */
    @SuppressWarnings("rawtypes")
    public static LocaleString getLocaleStrFromMapEntryStr(String mapEntryStr) {
        // Parses text between the first "[" and the first "]" into a language map. Entries are
        // split on commas, the key is trimmed, and the value is everything after the first "="
        // (trimmed). Example: "[zh_CN=a=b, en_US=]" gives {zh_CN: "a=b"}, because "en_US=" splits
        // to a single part and is skipped. A comma inside a value starts a new entry. Returns null
        // without brackets or when the content between them is empty.
        if (StringUtils.isEmpty(mapEntryStr)) {
            return null;
        }

        int leftStartIdx = mapEntryStr.indexOf("[");
        int rightStartIdx = mapEntryStr.indexOf("]");
        if (leftStartIdx == -1 || rightStartIdx == -1) {
            return null;
        }

        Map<String, String> map = new HashMap<String, String>(16);
        String entryContentStr = mapEntryStr.substring(leftStartIdx + 1, rightStartIdx);
        if (StringUtils.isEmpty(entryContentStr)) {
            return null;
        }
        String[] entryMapArr = entryContentStr.split(",");
        for (int i = 0; i < entryMapArr.length; i++) {
            if (StringUtils.isEmpty(entryMapArr[i])) {
                continue;
            }
            String[] keyValueArr = entryMapArr[i].split("=");

            if (keyValueArr == null || keyValueArr.length == 1) { // 没有值的项忽略
                continue;
            }
            // 值中可能还含有等号，取第一个等号之后的全部内容
            map.put(keyValueArr[0].trim(), entryMapArr[i].substring(keyValueArr[0].length() + 1).trim());
        }
        @SuppressWarnings("unchecked")
        LocaleString ls = LocaleString.fromMap(map);
        return ls;
    }

    /**
     * LocaleString 转成多语言映射串
     *
     * @param lstr
     *            LocaleString对象
     * @return 多语言映射串
     */
    @SuppressWarnings("rawtypes")
    public static String getMapEntryStrFromLocaleString(LocaleString lstr) {
        // Inverse of getLocaleStrFromMapEntryStr. Example: {zh_CN: "Orders", en_US: "Orders"}
        // becomes "[zh_CN=Orders,en_US=Orders]" with no spaces, in entry-set order. A null input
        // returns null.
        String result = null;

        if (lstr == null) {
            return result;
        }

        StringBuilder sb = new StringBuilder("[");
        int entryCount = lstr.entrySet().size();
        String key, value;
        int i = 0;
        for (Map.Entry<String, String> entry : lstr.entrySet()) {
            key = entry.getKey();
            value = entry.getValue();
            sb.append(key).append("=");
            sb.append(value);
            if (i != entryCount - 1) {
                sb.append(",");
            }
            i++;
        }
        sb.append("]");

        return sb.toString();
    }

    /**
     * OrmLocaleValue 转成多语言映射串
     *
     * @param olv
     *            OrmLocaleValue对象
     * @return 多语言映射串
     */
    public static String getMapEntryStrFromOrmLocaleValue(OrmLocaleValue olv) {
        // Relies on the entry set's toString, which for standard collections prints "[k=v,
        // k2=v2]", the same bracket form the parser accepts because it trims around entries.
        String mapEntryStr = olv.entrySet().toString();
        return mapEntryStr;
    }

    /**
     * 通过appNum和表单Id查找对应的菜单id
     * 
     * @param appNum
     *            应用ID
     * @param entityNum
     *            表单标识
     * @return 菜单id
     */
    public static String findMenuId(String appNum, String entityNum) {
        // Returns the id of the first menu of the app whose form id equals entityNum, or null when
        // none matches.
        List<AppMenuInfo> appMenusInfoByAppId = AppMetadataCache.getAppMenusInfoByAppId(appNum);
        for (AppMenuInfo appMenuInfo : appMenusInfoByAppId) {
            if (entityNum.equals(appMenuInfo.getFormId())) {
                return appMenuInfo.getId();
            }
        }
        return null;
    }

    /**
     * 将卡片配置转成Map结构
     * 
     * @param cardInfo
     *            卡片配置
     * @return Map结构的卡片配置
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> getDetailConfigMap(Map<String, String> cardInfo) {
        // The config value may already be a Map or may be a JSON string that is possibly escaped.
        // A string is normalized with convertToPureJson before parsing so that nested configs
        // become objects; an empty string gives null.
        Object configObj = cardInfo.get(CONFIG);
        Map<String, Object> configMap = null;
        if (configObj instanceof String) {
            String config = (String)configObj;
            if (StringUtils.isEmpty(config)) {
                return null;
            }
            config = convertToPureJson(config);
            configMap = (Map<String, Object>)SerializationUtils.fromJsonString(config, Map.class);
        } else {
            configMap = (Map<String, Object>)configObj;
        }
        return configMap;
    }

    
    /**
     * 得到当前用户有权限的全局分享方案（不包括个性方案、不包括系统默认方案）
     * 
     * @param userId
     *            用户ID
     * @param view
     *            桌面所在的formview
     * 
     */
    public static List<Long> getShareSchemeIds(Long userId, IFormView view) {
        // Always served through the distributed cache; the cached list is recomputed only after
        // removeShareIdsCache drops it.
        List<Long> shareSchemeIds = null;
        shareSchemeIds = getShareSchemeIdsCache(userId, view);
        return shareSchemeIds;

    }

    private static List<Long> getShareSchemeIdsCache(Long userId, IFormView view) {
        // 看看缓存中有没有对应缓存
        String key = getShareSchemeIdsKey(userId);
        String portalType = getShareSchemeCacheType(getAppIdFromView(view));
        String shareSchemeIdsCache = (String)shareSchemeCache.get(portalType, key);
        List<Long> shareSchemeIds;
        // On a miss the list is computed and stored as JSON; on a hit the JSON is parsed back into
        // a list.
        if (shareSchemeIdsCache == null) {
            // 如果没有就重新计算，并存放在缓存里面
            shareSchemeIds = getShareSchemeIdsByUser(userId, view);
            shareSchemeCache.put(portalType, key, SerializationUtils.toJsonString(shareSchemeIds));
        } else {
            shareSchemeIds = (List<Long>)SerializationUtils.fromJsonString(shareSchemeIdsCache, List.class);
        }
        return shareSchemeIds;
    }

    private static String getShareSchemeIdsKey(Long userId) {
        return String.format("%s_shareSchemeIds", userId);
    }

    private static String getShareSchemeCacheType(String formNum) {
        return formNum + "_portalscheme_" + RequestContext.get().getAccountId();
    }

    public static void removeShareIdsCache(String formNum) {
        // Callers in this class pass the app id from getAppIdFromView, which matches the type used
        // when the entries were written.
        shareSchemeCache.removeType(getShareSchemeCacheType(formNum));
    }

    public static List<Long> getShareSchemeIdsByUser(Long userId, IFormView view) {
        // 汇总用户组、组织、用户、角色、用户类型分享的方案，去重后按id降序
        List<Long> groupSchemeIds = getGroupSchemeIds(userId, view);
        List<Long> orgSchemeIds = getOrgSchemeIds(userId, view);
        List<Long> userSchemeIds = getUserSchemeIds(userId, view);
        List<Long> roleSchemeIds = getRoleSchemeIds(userId, view);
        List<Long> usertypeSchemeIds = getUserTypeSchemeIds(userId, view);
        List<Long> allShareSchemeIds = new ArrayList<>(10);
        if (groupSchemeIds != null) {
            allShareSchemeIds.addAll(groupSchemeIds);
        }
        if (orgSchemeIds != null) {
            allShareSchemeIds.addAll(orgSchemeIds);
        }
        if (userSchemeIds != null) {
            allShareSchemeIds.addAll(userSchemeIds);
        }
        if (roleSchemeIds != null) {
            allShareSchemeIds.addAll(roleSchemeIds);
        }
        if (usertypeSchemeIds != null) {
            allShareSchemeIds.addAll(usertypeSchemeIds);
        }
        // Distinct and descending, so getGroupSchemeId's pick of the first element is the largest
        // shared scheme id.
        return allShareSchemeIds.stream().distinct().sorted(Comparator.comparing(Long::longValue).reversed())
            .collect(Collectors.toList());
    }

    private static List<Long> getUserTypeSchemeIds(Long userId, IFormView view) {
        // Built before the user-type lookup; when the user has no types, an empty list is returned
        // without querying relations.
        List<QFilter> qFilters = initBaseFilter(view);
        List<Long> userTypes = getUserTypeByUserid(userId);
        if (userTypes == null || userTypes.isEmpty()) {
            return Collections.emptyList();
        }
        qFilters.add(new QFilter("usertypes", "in", userTypes));

        // Loads only the scheme reference of each relation row; "scheme_id" is the referenced id,
        // and duplicates are removed while keeping id-descending order.
        DynamicObject[] schemes =
            BusinessDataServiceHelper.load(UserTypeSchemeRel.MAIN_ENTITY_TYPE, "scheme", qFilters.toArray(new QFilter[0]), ID_DESC);
        List<Long> schemeId = Arrays.stream(schemes)
            .map(v -> v.getLong("scheme_id"))
            .distinct()
            .collect(Collectors.toList());
        return schemeId;
    }

    private static List<Long> getUserTypeByUserid(Long userId) {
        // Reads the user's multi-select "usertypes" collection; a missing user or empty collection
        // gives an empty list.
        DynamicObject load = BusinessDataServiceHelper.loadSingleFromCache(userId, "bos_user", "usertypes");
        if (load == null) {
            return Collections.emptyList();
        }
        DynamicObjectCollection userTypes = (DynamicObjectCollection)load.get("usertypes");
        if (userTypes == null || userTypes.isEmpty()) {
            return Collections.emptyList();
        }
        // Each collection row holds the referenced user type under "fbasedataid"; rows without one
        // are dropped.
        return userTypes.stream().map(CardUtils::getPkIdFromUserType).filter(Objects::nonNull).collect(Collectors.toList());
    }

    private static Long getPkIdFromUserType(DynamicObject data) {
        if (data == null) {
            return null;
        }
        DynamicObject userTypeData = (DynamicObject)data.get("fbasedataid");
        if (userTypeData == null) {
            return null;
        }
        return (Long)userTypeData.getPkValue();
    }

    private static List<Long> getRoleSchemeIds(Long userId, IFormView view) {
        // Uses the role ids returned by the permission service; a user with no roles gets an empty
        // list without a relation query.
        List<QFilter> qFilters = initBaseFilter(view);

        Set<String> roleIds = getRoleByUserid(userId);
        if (roleIds == null || roleIds.isEmpty()) {
            return Collections.emptyList();
        }

        qFilters.add(new QFilter("roles", "in", roleIds));
        DynamicObject[] schemes =
            BusinessDataServiceHelper.load(RoleSchemeRel.MAIN_ENTITY_TYPE, "scheme", qFilters.toArray(new QFilter[0]), ID_DESC);
        List<Long> schemeId = Arrays.stream(schemes)
            .map(v -> v.getLong("scheme_id"))
            .distinct()
            .collect(Collectors.toList());
        return schemeId;
    }

    private static Set<String> getRoleByUserid(Long userId) {
        Set<String> roleIds = PermissionServiceHelper.getRolesByUser(userId);
        return roleIds;
    }

    private static List<Long> getUserSchemeIds(Long userId, IFormView view) {
        // Matches relation rows that assign schemes directly to this user.
        List<QFilter> qfList = initBaseFilter(view);
        qfList.add(new QFilter(UserSchemeRel.PROP_USER, "=", userId));

        DynamicObject[] schemes =
            BusinessDataServiceHelper.load(UserSchemeRel.MAIN_ENTITY_TYPE, "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        List<Long> schemeId = Arrays.stream(schemes)
            .map(v -> v.getLong("scheme_id"))
            .distinct()
            .collect(Collectors.toList());
        return schemeId;
    }

    private static List<QFilter> initBaseFilter(IFormView view) {
        // Common conditions for every relation query: enabled shared (GroupScheme) schemes of the
        // current form and the current license mode. A new list is returned on each call so
        // callers can append their own filters.
        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter(SCHEME + "schemetype", "=", SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter("scheme.enable", "=", "1"));
        String formNum = view.getEntityId();
        qfList.add(new QFilter("scheme.formnum", "=", formNum));

        String modeType = CardUtils.convertModeType();
        QFilter isMultiOrgFilter = new QFilter("scheme.ismultiorg", "=", modeType);
        qfList.add(isMultiOrgFilter);
        return qfList;
    }

    public static List<Long> getGroupSchemeIds(Long userId, IFormView view) {

        // 遍历用户所处的所有用户组
        DynamicObject[] groupUsers =
            BusinessDataServiceHelper.load("msbd_group_user", "group", new QFilter[] {new QFilter("user", "=", userId)});
        List<QFilter> qfList = new ArrayList<>();
        // Matches relation rows whose scheme the user created, ORed with rows for the user's
        // groups when there are any. This lets a creator see their shared scheme even without
        // group membership, as long as it has at least one group relation row.
        QFilter groupUserFilter = new QFilter("scheme.creator", "=", userId);
        if (groupUsers != null && groupUsers.length > 0) {
            List<Long> groupIds = new ArrayList<>(groupUsers.length);
            for (DynamicObject group : groupUsers) {
                groupIds.add(group.getLong("group_id"));
            }
            groupUserFilter.or(new QFilter("group", "in", groupIds));
        }
        qfList.add(groupUserFilter);
        qfList.add(new QFilter("scheme.schemetype", "=", SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter("scheme.enable", "=", "1"));
        String formNum = view.getEntityId();
        qfList.add(new QFilter("scheme.formnum", "=", formNum));
        String modeType = CardUtils.convertModeType();
        QFilter isMultiOrgFilter = new QFilter("scheme.ismultiorg", "=", modeType);
        qfList.add(isMultiOrgFilter);

        // 按用户组（或创建人）过滤，取全部关联的分组方案
        DynamicObject[] schemeGroups =
            BusinessDataServiceHelper.load(PROTAL_SCHEME_GROUP_REL, "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        List<Long> resultList = new ArrayList<>();
        // Returns null, not an empty list, when nothing matches. Ids may repeat, one per relation
        // row; getShareSchemeIdsByUser removes duplicates.
        if (ArrayUtils.isNotEmpty(schemeGroups)) {
            for (DynamicObject schemeGroup : schemeGroups) {
                resultList.add(schemeGroup.getLong("scheme_id"));
            }
            return resultList;
        } else {
            return null;
        }

    }

    // 按用户所属组织获取关联的分组方案
    public static List<Long> getOrgSchemeIds(Long userId, IFormView view) {

        // With no departments found (null or empty), returns null before building any query.
        List<Long> orgIds = getOrgIds(userId);
        if (CollectionUtils.isEmpty(orgIds)) {
            return null;
        }
        String bizAppId = null;
        String formNum = null;

        List<QFilter> qfList = new ArrayList<>();
        qfList.add(new QFilter("org", "in", orgIds));
        qfList.add(new QFilter("scheme.schemetype", "=", SchemeType.GroupScheme.getValue()));
        qfList.add(new QFilter("scheme.enable", "=", "1"));
        formNum = view.getEntityId();
        qfList.add(new QFilter("scheme.formnum", "=", formNum));
        String modeType = CardUtils.convertModeType();
        QFilter isMultiOrgFilter = new QFilter("scheme.ismultiorg", "=", modeType);
        qfList.add(isMultiOrgFilter);

        // 按组织过滤，取全部关联的分组方案
        DynamicObject[] schemeGroups =
            BusinessDataServiceHelper.load("msbd_scheme_org", "scheme", qfList.toArray(new QFilter[0]), ID_DESC);
        List<Long> resultList = new ArrayList<>();
        if (ArrayUtils.isNotEmpty(schemeGroups)) {

            for (DynamicObject schemeGroup : schemeGroups) {
                resultList.add(schemeGroup.getLong("scheme_id"));
            }
            return resultList;
        } else {
            return null;
        }

    }

    // 获取用户任职的所有部门id
    public static List<Long> getOrgIds(Long userId) {
        // Collects the department of every entry row of the enabled user, whatever its ispartjob
        // value, so an id can appear twice. Returns null when the user is not found or is
        // disabled, or when a department pk cannot be parsed as a long.
        try {

            List<Long> orgIds = new ArrayList<>(5);

            String selectFields = "id, ispartjob, dpt, position,entryentity";
            QFilter idFilter = new QFilter("id", "=", userId);
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] filters = {idFilter, enableFilter};

            Map<Object, DynamicObject> userMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFields, filters);
            if (userMap == null || userMap.isEmpty()) {
                return null;
            }

            for (DynamicObject userObj : userMap.values()) {
                DynamicObjectCollection entryCol = userObj.getDynamicObjectCollection("entryentity");

                for (DynamicObject entry : entryCol) {
                    DynamicObject dpt = (DynamicObject)entry.get("dpt");
                    if (dpt != null) {
                        orgIds.add(Long.parseLong(dpt.getPkValue().toString()));
                    }
                }
            }
            return orgIds;
        } catch (NumberFormatException e) {
            log.error("获取人员组织异常：", e.getMessage());
            return null;
        }

    }

    /**
     * 获取当前用户应该看到的分组方案，取分享方案中的第一个
     * 
     * @param userId
     *            用户id
     * @param view
     *            桌面所在的view
     * @return
     */
    public static Long getGroupSchemeId(Long userId, IFormView view) {  
        // Returns the largest shared scheme id visible to the user, or null when there is none.
        List<Long> groupSchemeIds = getShareSchemeIds(userId, view);
        if (groupSchemeIds != null && !groupSchemeIds.isEmpty()) {
            return groupSchemeIds.get(0);
        } else {
            return null;
        }
    }
    
    /**
     * Repeats until no backslash-quote pair remains, undoing nested escaping one level per pass.
     * Example: three backslashes followed by a quote take three passes to become a single quote.
     */
    public static String replaceBackSlach(String layout) {
        String splitStr = "\\\"";
        while (layout.contains(splitStr)) {
            layout = layout.replaceAll("\\\\\"", "\"");
        }

        return layout;

    }

    /**
     * 保存数据
     * 
     * @param schemeType
     * @param layout
     * @param curSchemeId
     * @return schemeId
     */

    private Long saveWorkBenchScheme(SchemeType schemeType, String layout, Long curSchemeId,
        DynamicObject saveAsSchemeObj) { // 新增修改统一用这个接口

        // Creates or updates the scheme row and removes its old card configs. For a new
        // system-default or personal scheme, an existing enabled one of the same type, form and
        // mode (and creator, for personal) is reused. An edit looks the scheme up by id and mode.
        // A new shared scheme always gets a fresh row. Returns the saved scheme's primary key.
        ORM orm = ORM.create();
        Long userId = RequestContext.get().getCurrUserId();
        String formNum = iFormView.getEntityId();

        DynamicObject queryScheme = null;
        String selFields =
            "id,layout,user,modifier,modifytime,number,name,enable,isedit,ismultiorg";
        // 如果是 修改 or 删除的情况下,实际上传过来的curSchemeId是数据库里面的方案id,
        List<QFilter> delQfList = new ArrayList<>();
        List<QFilter> queryQfList = new ArrayList<>();
        // 模式类型
        String modeType = CardUtils.convertModeType();
        // The same mode condition in two forms: one through the card config's scheme reference for
        // the delete, one directly on the scheme entity for the lookup.
        QFilter modelTypeDelFilter = new QFilter("scheme.ismultiorg", "=", modeType);
        QFilter modelTypeQueryFilter = new QFilter("ismultiorg", "=", modeType);
        if (curSchemeId == null) { // 新增
            if (schemeType == SchemeType.SysDefScheme || schemeType == SchemeType.UserScheme) {
                delQfList.add(new QFilter(SCHEME + "enable", "=", true));
                queryQfList.add(new QFilter("enable", "=", true));
                delQfList.add(new QFilter(SCHEME + "formnum", "=", formNum));// FORMNUM字段记录当前视图formId
                queryQfList.add(new QFilter("formnum", "=", formNum));// FORMNUM字段记录当前视图formId
                delQfList.add(new QFilter(SCHEME + "schemetype", "=", schemeType.getValue()));
                queryQfList.add(new QFilter("schemetype", "=", schemeType.getValue()));
                if (schemeType == SchemeType.UserScheme) {
                    delQfList.add(new QFilter(SCHEME + "creator", "=", userId));
                    queryQfList.add(new QFilter("creator", "=", userId));
                }
                delQfList.add(modelTypeDelFilter);
                queryQfList.add(modelTypeQueryFilter);
                queryScheme = BusinessDataServiceHelper.loadSingleFromCache("msbd_wrokbench_scheme", selFields,
                    queryQfList.toArray(new QFilter[0]));

                // 已存在方案时先删除其卡片配置
                if (queryScheme != null) {
                    // Deletes card configs of every scheme matching the same conditions, so the
                    // reused scheme starts with no old cards before saveMainPageAllCardConfig
                    // inserts the new ones.
                    DeleteServiceHelper.delete("msbd_workbenchcardconf", delQfList.toArray(new QFilter[0]));
                }
            }

        } else { // 不是新增，curSchemeId有值的情况才可能保存
            delQfList.add(modelTypeDelFilter);
            queryQfList.add(modelTypeQueryFilter);
            queryQfList.add(new QFilter("id", "=", curSchemeId));
            queryScheme = BusinessDataServiceHelper.loadSingleFromCache("msbd_wrokbench_scheme", selFields,
                queryQfList.toArray(new QFilter[0]));
            if (queryScheme != null) {
                // Restricts the delete to cards of the edited scheme; it runs only when that
                // scheme exists in the current mode.
                delQfList.add(new QFilter(SCHEME1, "=", curSchemeId));// schemeId[修改的方案id]
                DeleteServiceHelper.delete("msbd_workbenchcardconf", delQfList.toArray(new QFilter[0]));
            }
        }
        // A shared scheme being edited must still exist; otherwise the save stops instead of
        // creating a new shared scheme from a stale id.
        if (schemeType == SchemeType.GroupScheme && curSchemeId != null && queryScheme == null) {
            throw new KDBizException(
                ResManager.loadKDString("当前方案ID数据库查无记录，可能缓存有问题，请尝试重新刷新页面。", "CardUtils_4", "mpscmm-msbd-workbench"));
        }
        // Reached for a new shared scheme, for a default or personal scheme with no existing row,
        // or for an edit whose id was not found when the scheme is not shared.
        if (queryScheme == null) { // 如果有旧的方案直接修改了
            queryScheme = BusinessDataServiceHelper.newDynamicObject("msbd_wrokbench_scheme");
            queryScheme.set("ismultiorg", modeType);
            // 保存创建人,创建时间
            queryScheme.set("creator", userId);
            queryScheme.set("createtime", new Date());
            if (schemeType == SchemeType.SysDefScheme) {
                queryScheme.set("schemetype", SchemeType.SysDefScheme.getValue());
                queryScheme.set("isedit", "1");
            } else if (schemeType == SchemeType.GroupScheme) {
                queryScheme.set("schemetype", SchemeType.GroupScheme.getValue());
                // A new shared scheme takes its edit flag, number and, later, its name from
                // saveAsSchemeObj, so that object must be non-null in this case.
                queryScheme.set("isedit", saveAsSchemeObj.getBoolean("isedit"));
                queryScheme.set("number", saveAsSchemeObj.getString("number"));
            } else {
                queryScheme.set("schemetype", SchemeType.UserScheme.getValue());
                queryScheme.set("isedit", "1");
            }
            queryScheme.set("formnum", formNum);// FORMNUM字段记录当前xxFormId
            // Holds 0 for scheme rows; ownership is tracked in creator.
            queryScheme.set("user", 0L);// 注意这个user是该datamodel里对user的使用

            // Number order: the save-as number for shared schemes, else the code rule, else a
            // freshly generated long id as text.
            if (StringUtils.isEmpty(queryScheme.getString("number"))) {
                // 用编码规则插件给编码字段赋值
                String schemeNum = CodeRuleServiceHelper.getNumber("msbd_wrokbench_scheme", queryScheme, null);
                // 编码规则未生成编号时，兜底生成一个流水号
                if (StringUtils.isEmpty(schemeNum)) {
                    Long lnum = orm.genLongId("msbd_wrokbench_scheme");
                    schemeNum = Long.toString(lnum);
                }
                queryScheme.set("number", schemeNum);
            }

            LocaleString scheme = getSchemeName(schemeType, saveAsSchemeObj);
            queryScheme.set("name", scheme);
            queryScheme.set("enable", "1");
            queryScheme.set("ismultiorg", modeType);
        } else {// 已有方案时记录修改人和修改时间
            // Existing schemes keep their creator, name and number; only the modifier, modify time
            // and layout change.
            queryScheme.set("modifier", userId);
            queryScheme.set("modifytime", new Date());
        }
        queryScheme.set("layout", layout);
        // The primary key is read after saving, so it is available both for a new row and for the
        // relation rows below.
        SaveServiceHelper.save(new DynamicObject[] {queryScheme});
        Long schemeId = (Long)queryScheme.getPkValue();

        // Writes one batch of relation rows for each of the five assignment lists on the save-as
        // object: groups, orgs, users, roles and user types.
        if (schemeType == SchemeType.GroupScheme && saveAsSchemeObj != null) {
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("groupids"), schemeId, new GroupSchemeRel());
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("orgids"), schemeId, new OrgSchemeRel());
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("userids"), schemeId, new UserSchemeRel());
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("roleids"), schemeId, new RoleSchemeRel());
            saveMainPageRel(saveAsSchemeObj.getDynamicObjectCollection("usertypeids"), schemeId, new UserTypeSchemeRel());
        }
        return schemeId;
    }

    /**
     * Builds the display name from the scheme type and the form name, then stores it under the
     * current UI language only. Example: a session in any language other than zh_CN or zh_TW
     * stores the name under en_US.
     */
    private LocaleString getSchemeName(SchemeType schemeType, DynamicObject saveAsSchemeObj) {
        // 设置名称，后续有优化需求再改
        Long userId = RequestContext.get().getCurrUserId();
        String userName = "";
        // Only personal schemes prefix the user's name, through the "{0}的" resource.
        if (schemeType == SchemeType.UserScheme) {
            Map<String, Object> userInfoByID = UserServiceHelper.getUserInfoByID(userId);
            userName =
                ResManager.loadKDString("{0}的", "CardUtils_5", "mpscmm-msbd-workbench", userInfoByID.get("name"));
        }
        String schemeName = null;
        String formName = iFormView.getFormShowParameter().getFormName();
        if (schemeType == SchemeType.SysDefScheme) {
            schemeName = ResManager.loadKDString("{0}默认方案", "CardUtils_6", "mpscmm-msbd-workbench", formName);
        } else if (schemeType == SchemeType.GroupScheme) {
            schemeName = saveAsSchemeObj.getString("name");
        } else {// 个性化方案
            schemeName =
                ResManager.loadKDString("{0}{1}个性方案", "CardUtils_7", "mpscmm-msbd-workbench", userName, formName);
        }
        // 多语言处理
        // 根据界面显示的语言设置多语言

        String langName = RequestContext.get().getLang().name();
        LocaleString scheme = null;
        switch (langName) {
            case "zh_CN":
                scheme = new LocaleString("zh_CN", schemeName);
                break;
            case "zh_TW":
                scheme = new LocaleString("zh_TW", schemeName);
                break;
            case "en_US":
            default:
                scheme = new LocaleString("en_US", schemeName);
                break;
        }
        return scheme;
    }

    /**
     * Each row of the collection keeps the referenced base-data object at property index 1. Its pk
     * goes into the field that the SchemeRel type names, on a new relation row linked to schemeId,
     * and all rows are saved in one batch.
     */
    private void saveMainPageRel(DynamicObjectCollection usertypeids, Long schemeId, SchemeRel type) {
        List<DynamicObject> relations = new ArrayList<>();
        for (DynamicObject id : usertypeids) {
            DynamicObject groupBean = (DynamicObject)id.get(1);
            DynamicObject schemeGroupRel = BusinessDataServiceHelper.newDynamicObject(type.getEntityName());
            schemeGroupRel.set(type.getFieldName(), groupBean.getPkValue());
            schemeGroupRel.set("scheme", schemeId);
            relations.add(schemeGroupRel);
        }
        SaveServiceHelper.save(relations.toArray(new DynamicObject[0]));
    }

    /**
     * 保存该配置方案的所有卡片的个性化配置，删除所有配置，然后插入最新的配置
     * 
     * @param schemeId
     *            当前方案ID（一定有值的情况下才能被调用）
     * @param layout
     *            桌面布局
     * @param allCardConfigMap
     *            现在已经包含了卡片起始配置，也有修改保存的配置，可以一把全部保存
     */
    private void saveMainPageAllCardConfig(SchemeType schemeType, Long schemeId, String layout,
        Map<String, String> allCardConfigMap) {
        // 转换成list，方便遍历
        List<Long> cardIds = getCardIdsFromLayout(layout);

        // 删除所有的主页面卡片配置 并保存最新配置
        DeleteServiceHelper.delete("msbd_workbenchcardconf",
            new QFilter[] {new QFilter("scheme", "=", schemeId)});

        // Cards are written in layout order, and only cards present both in the layout and in
        // allCardConfigMap get a row; configs for cards no longer in the layout are dropped. Each
        // config is normalized and has its titles moved into LocaleString fields before saving.
        List<DynamicObject> newDObjs = new ArrayList<>(1);

        Map<String, String> oneCardConfigMap = null;

        for (Long cardId : cardIds) {
            String strCardId = String.valueOf(cardId);
            String cardConfigStr = allCardConfigMap.get(strCardId);
            if (StringUtils.isEmpty(cardConfigStr)) {
                continue;
            }

            // Each card's config arrives as a JSON string and is parsed to read "cardType" before
            // being normalized.
            oneCardConfigMap = (Map<String, String>)SerializationUtils.fromJsonString(cardConfigStr, Map.class);
            String cardType = oneCardConfigMap.get("cardType");
            boolean isSetDefault = (schemeType == SchemeType.SysDefScheme || schemeType == SchemeType.GroupScheme);
            String configStr = SerializationUtils.toJsonString(oneCardConfigMap);
            // Flattens nested JSON that was stored as quoted strings, so the nested config parses
            // into maps that the title replacement can edit.
            configStr = convertToPureJson(configStr);

            Map<String, Object> configMap = (Map<String, Object>)SerializationUtils.fromJsonString(configStr, Map.class);
            // 卡片标题统一替换逻辑
            LocaleString lsCardTitle = replaceCardTitleConfigForLangSave(configMap);
            // 卡片单独的自定义名称替换逻辑
            LocaleString lsCustomName = replaceSomeCardConfigForLangSave(cardType, configMap);

            configStr = SerializationUtils.toJsonString(configMap);
            configStr = convertToPureJson(configStr);

            DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("msbd_workbenchcardconf");
            newDObj.set("cardid", cardId);
            // Card configs belong to the scheme, not a user, so user is set to 0.
            newDObj.set("user", 0l);

            newDObj.set("cardtype", cardType);
            newDObj.set("config", configStr);

            newDObj.set("scheme", schemeId);
            newDObj.set("cardtitle", lsCardTitle);
            newDObj.set("customname", lsCustomName);
            newDObjs.add(newDObj);
        }

        if (newDObjs != null && newDObjs.size() > 0) {
            // Saved in one call using the first row's entity type; nothing is saved when the
            // layout listed no card with a config.
            SaveServiceHelper.save(newDObjs.get(0).getDataEntityType(), newDObjs.toArray(new Object[0]));
        }
    }

    /**
     * 保存所有修改的信息，包括桌面布局，所有卡片的配置等
     * 
     * @param schemeType
     * @param layout
     * @param allCardConfigMap
     * @param curSchemeId
     * @param saveAsObj
     * @return
     */
    public boolean saveWorkBenchInfo(SchemeType schemeType, String layout, Map<String, String> allCardConfigMap,
        Long curSchemeId, DynamicObject saveAsObj) {
        // An empty layout returns false without touching the database or the page cache.
        if (StringUtils.isEmpty(layout)) { // 当前方案的layout为空，则直接退出处理
            return false;
        }

        // 开启事务
        try (TXHandle txHandle = TX.required()) {
            // Saves the scheme first so that its id exists before the card configs that reference
            // it are inserted.
            try {
                // 保存当前方案
                Long schemeId = saveWorkBenchScheme(schemeType, layout, curSchemeId, saveAsObj);

                // 保存该配置方案下面的所有卡片配置
                saveMainPageAllCardConfig(schemeType, schemeId, layout, allCardConfigMap);

                // 最后更新pageCache引用的值
                iPageCache.put(PGCACHE_CURRENT_SCHEME, String.valueOf(schemeId));
                // The page cache is updated only after both saves succeed, so a failed save leaves
                // the previous current scheme in place.
                iPageCache.put(PGCACHE_CURRENT_SCHEME_TYPE, schemeType.getValue());
            } catch (Exception e) {
                // 需要将本次事务标记为 rollback，待事务结束时，自动执行回滚
                txHandle.markRollback();

                // Any failure marks the transaction for rollback, logs and shows the message, and
                // returns false without clearing the share cache.
                String errorInfo = ResManager.loadKDString("保存失败：", "CardUtils_8", "mpscmm-msbd-workbench");
                // 记录错误日志
                logger.info(errorInfo + e.getMessage());
                // 提示页面错误信息
                iFormView.showErrorNotification(errorInfo + e.getMessage());

                // 退出保存操作
                return false;
            }
            // 保存后清除分享方案缓存
            String appId = getAppIdFromView(iFormView);
            // Runs only on success, so every user's cached shared list for this app is rebuilt on
            // its next read.
            CardUtils.removeShareIdsCache(appId);
        }
        return true;
    }

    /**
     * 获取新的layout(说是刷新页面之后的布局)
     *
     * @return 刷新页面之后的布局
     */
    public static String getNewLayout(IFormView mainPageFormView, String gridContainerKey) {

        // 用于存放最新的layout
        String newLayout = "";

        // Reads the main page's cache, not this view's, and prefers the grid control's current
        // "layout" inside the "controlstates" JSON. When that is missing it falls back to
        // PGCACHE_GRID_LAYOUT; when present it refreshes that key. Errors are logged and the value
        // reached so far is returned, which may be null.
        try {
            // 用主页面的缓存取，这里不用iPageCache
            IPageCache mainPageCache = (IPageCache)mainPageFormView.getService(IPageCache.class);

            String controlstates = mainPageCache.get("controlstates");
            @SuppressWarnings("unchecked")
            JSONObject object = (JSONObject)JSONObject.parse(controlstates);

            newLayout =

                (object == null || object.getJSONObject(gridContainerKey) == null) ? null
                    : object.getJSONObject(gridContainerKey).getString("layout");
            // 控件状态中取不到最新的layout时，从pagecache中取；取到则回写pagecache
            if (StringUtils.isEmpty(newLayout)) {
                newLayout = mainPageCache.get(CardUtils.PGCACHE_GRID_LAYOUT);
            } else {
                mainPageCache.put(CardUtils.PGCACHE_GRID_LAYOUT, newLayout);
            }
        } catch (Exception e) {
            log.error("getNewLayout: ", e);
        }
        return newLayout;

    }

    /**
     * 从主页面缓存获取layout
     *
     * @return 主页面缓存中的布局
     */
    public static String getNewLayoutInMainpageCache(IFormView mainPageFormView) {

        String newLayout = "";
        // 用主页面的缓存取，这里不用iPageCache
        IPageCache mainPageCache = (IPageCache)mainPageFormView.getService(IPageCache.class);
        newLayout = mainPageCache.get(CardUtils.PGCACHE_GRID_LAYOUT);
        return newLayout;
    }

    public static boolean checkHasModifySchemeRight(Long userId) {
        // Asks the permission service about the set-layout entity with the "DIM_ORG" dimension and
        // org id 0; only a result of 1 grants the right, and any other value is logged and denied.
        String appIdPortal = "18XSXYEL8//U";
        String setDefaultLayoutEnittyNum = "msbd_workbench_setlayout";
        int hasPerm =
            PermissionServiceHelper.checkPermission(userId, "DIM_ORG", 0l, appIdPortal, setDefaultLayoutEnittyNum, "4715a0df000000ac");
        if (hasPerm == 1) {
            return true;
        } else {
            log.info("没有单据权限，userid:" + userId);
            return false;
        }
    }

    /**
     * 转换JSON串为纯JSON，便于解析
     *
     * @param configStr
     *            含转义的JSON串
     * @return
     */
    public static String convertToPureJson(String configStr) {
        // Unescapes first, then drops quotes around braces. Example: {"a":"{\"b\":1}"} becomes
        // {"a":"{"b":1}"} and then {"a":{"b":1}}.
        configStr = replaceBackSlach(configStr);
        configStr = configStr.replaceAll("\"\\{", "\\{").replaceAll("\\}\"", "\\}"); // 去掉带引号的大括号，变成不带引号的括号，保存在DB里的JSON串
        return configStr;
    }

    /**
     * 一些需要国际化的卡片配置项
     * 
     * @param cardType
     * @param configMap
     */
    @SuppressWarnings({"unchecked"})
    private LocaleString replaceSomeCardConfigForLangSave(String cardType, Map<String, Object> configMap) {

        // Returns the LocaleString to store in customname and replaces titles in configMap with
        // "f:customname". Other card types return null.
        LocaleString result = null;

        if ("msbd_card_billstats".equals(cardType)) {

            // A plain title without brackets becomes a zh_CN-only value.
            String numtitle = (String)configMap.get(NUMTITLE);
            result = getLocaleStrFromMapEntryStr(numtitle);
            if (result == null) {
                result = new LocaleString("zh_CN", numtitle);
            }
            configMap.put(NUMTITLE, PREFIX_FIELD + "customname");
        } else if ("msbd_card_billstats_list".equals(cardType)) {

            Object detailConfigObj = configMap.get(CardUtils.CONFIG);

            Map<String, String> detailConfigMap = null;
            if (detailConfigObj instanceof Map) {
                detailConfigMap = (Map<String, String>)detailConfigObj;
            } else if (detailConfigObj instanceof String) {
                // A string-valued nested config is parsed into a separate map, so placeholder
                // writes into it do not reach configMap.
                detailConfigMap = (Map<String, String>)SerializationUtils.fromJsonString((String)detailConfigObj, Map.class);
            }
            if (detailConfigMap == null) {
                return new LocaleString();
            }

            List<LocaleString> list = new ArrayList<>(1);

            Object oneItemObj;
            Map<String, String> oneItemMap;
            // When an item is a nested Map, writing the placeholder rewrites configMap itself; the
            // titles are kept in list in the map's iteration order.
            for (Map.Entry<String, String> entry : detailConfigMap.entrySet()) {
                oneItemObj = entry.getValue();
                oneItemMap = new HashMap<String, String>(2);
                if (oneItemObj instanceof Map) {
                    oneItemMap = (Map<String, String>)oneItemObj;
                } else if (oneItemObj instanceof String) {
                    oneItemMap = (Map<String, String>)SerializationUtils.fromJsonString((String)oneItemObj, Map.class);
                }

                String strNumTitle = oneItemMap.get(NUMTITLE);
                LocaleString lsNumTitle = getLocaleStrFromMapEntryStr(strNumTitle);

                // 不合规定的格式，直接作为中文配置项
                if (lsNumTitle == null) {
                    lsNumTitle = new LocaleString(ZH_CN, strNumTitle);
                }
                list.add(lsNumTitle);
                oneItemMap.put(NUMTITLE, PREFIX_FIELD + "customname");
            }

            // 初始化
            result = new LocaleString();
            LocaleString lStr = null;
            String key;

            // First pass collects every language key that appears in any item, each starting with
            // an empty value.
            for (int i = 0; i < list.size(); i++) {
                lStr = list.get(i);
                for (Map.Entry<String, String> entry : lStr.entrySet()) {
                    key = entry.getKey();
                    result.put(key, "");
                }
            }

            // Second pass joins the items' values per language with commas, using "" for a missing
            // language so that positions stay aligned. Example: items {zh_CN: A, en_US: X} and
            // {zh_CN: B} give zh_CN "A,B" and en_US "X,".
            for (int i = 0; i < list.size(); i++) {
                lStr = list.get(i);
                for (String key1 : result.keySet()) {
                    String value = (String)lStr.get(key1);
                    String oldValue = (String)result.get(key1);
                    if (StringUtils.isEmpty(value)) {
                        value = "";
                    }

                    if (i == 0) {
                        result.put(key1, value);
                    } else {
                        result.put(key1, oldValue + "," + value);
                    }
                }
            }
        }
        // 后续有别的卡片需要多语言处理的，再加else if

        return result;
    }

    /**
     * 从DB加载卡片配置时，将多语言字段的值替换回配置中
     *
     * @param cardConfigObj
     *            卡片配置对象
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void replaceSomeCardConfigForLangLoad(DynamicObject cardConfigObj) {
        // Reverses the save-time replacement on a loaded card config, writing localized titles
        // back into the config JSON as bracket strings. The result is set on the object but not
        // saved.
        String cardType = cardConfigObj.getString("cardtype");
        String configStr = cardConfigObj.getString("config");

        configStr = convertToPureJson(configStr);
        if (StringUtils.isEmpty(configStr)) {
            return;
        }

        Map<String, Object> configMap = (Map<String, Object>)SerializationUtils.fromJsonString(configStr, Map.class);

        if ("msbd_card_billstats".equals(cardType)) {
            String numTitleValue = (String)configMap.get(NUMTITLE);
            String numTitleFieldName = "";
            // Only a "f:customname" placeholder is replaced; any other value, such as an older
            // plain title, is left as stored.
            if (numTitleValue.startsWith(PREFIX_FIELD)) {
                numTitleFieldName = numTitleValue.substring(PREFIX_FIELD.length());
                if (numTitleFieldName.equals("customname")) {
                    ILocaleString localeStr = cardConfigObj.getLocaleString("customname");
                    if (localeStr instanceof OrmLocaleValue) {
                        OrmLocaleValue olv = (OrmLocaleValue)localeStr;
                        String mapEntryStr = olv.entrySet().toString();
                        configMap.put(NUMTITLE, mapEntryStr);
                        configStr = SerializationUtils.toJsonString(configMap);
                        cardConfigObj.set("config", configStr);
                    }
                }
            }
        } else if ("msbd_card_billstats_list".equals(cardType)) {
            Object detailConfigObj = configMap.get(CardUtils.CONFIG);
            if (detailConfigObj == null) {
                return;
            }
            Map<String, Object> detailConfigMap;
            if (detailConfigObj instanceof Map) {
                detailConfigMap = (Map<String, Object>)detailConfigObj;
            } else {
                // 非Map结构不做处理
                return;
            }

            // The item count sets how many per-item titles are rebuilt from the comma-joined
            // customname values.
            int statsItemCount = detailConfigMap.size();
            if (statsItemCount == 0) {
                return;
            }

            ILocaleString localeStr = cardConfigObj.getLocaleString("customname");
            LocaleString[] lstrArr = new LocaleString[statsItemCount];
            String key;
            if (localeStr instanceof OrmLocaleValue) {
                OrmLocaleValue olv = (OrmLocaleValue)localeStr;
                String value;
                String[] valueArr;
                for (Map.Entry<String, String> entry : olv.entrySet()) {
                    key = entry.getKey();
                    value = entry.getValue();
                    if (StringUtils.isEmpty(value)) {
                        continue;
                    }

                    // Values beyond the item count are discarded. Example: 2 items with zh_CN
                    // "A,B" and en_US "X," rebuild item 0 as {zh_CN: A, en_US: X} and item 1 as
                    // {zh_CN: B}, because split drops the trailing empty value.
                    valueArr = value.split(",");
                    if (lstrArr.length < valueArr.length) {// 超出统计项个数的部分截掉
                        String[] valueArrNew = new String[lstrArr.length];
                        System.arraycopy(valueArr, 0, valueArrNew, 0, lstrArr.length);
                        valueArr = valueArrNew;
                    }
                    for (int i = 0; i < valueArr.length; i++) {
                        if (lstrArr[i] == null) { // 第一个先有值
                            lstrArr[i] = new LocaleString();
                            lstrArr[i].setItem(key, valueArr[i]);
                        } else {// 第n个才增加多语言值
                            lstrArr[i].setItem(key, valueArr[i]);
                        }
                    }
                }
            }

            Map<String, String> oneItemMap;
            String numberTitle;
            Object oneItemObj;
            int i = 0;
            // Items are matched to titles by position in the map's iteration order, the same order
            // used when saving. An item with no rebuilt title keeps its stored placeholder,
            // because a null LocaleString gives a null string.
            for (Map.Entry<String, Object> entry : detailConfigMap.entrySet()) {

                oneItemObj = entry.getValue();

                oneItemMap = (Map<String, String>)oneItemObj;
                numberTitle = getMapEntryStrFromLocaleString(lstrArr[i]);

                if (StringUtils.isNotEmpty(numberTitle)) {
                    oneItemMap.put(NUMTITLE, numberTitle);
                }
                i++;
            }

            configStr = SerializationUtils.toJsonString(configMap);
            cardConfigObj.set("config", configStr);
        } // 后续有别的卡片需要多语言处理的，再加else if
    }

    /**
     * 替换卡片标题处理
     * 
     * @param configMap
     * @return
     */
    @SuppressWarnings("rawtypes")
    private LocaleString replaceCardTitleConfigForLangSave(Map<String, Object> configMap) {

        // Removing the key keeps the title out of the saved config JSON. An absent title yields a
        // zh_CN entry with a null value.
        String cardTitle = (String)configMap.remove("cardtitle");// 保存之后，要去掉cardtitle

        LocaleString lsCardTitle = getLocaleStrFromMapEntryStr(cardTitle);

        if (lsCardTitle == null) {

            lsCardTitle = new LocaleString(ZH_CN, cardTitle);
        }

        return lsCardTitle;
    }

    public static String convertModeType() {
        // 将许可服务的模式类型转换为方案ismultiorg字段的取值
        ILicenseService licenseService = (ILicenseService)ServiceFactory.getService(ILicenseService.class);
        // Maps the license mode to the stored ismultiorg value: 1 gives "0", 2 gives "2", and any
        // other value gives "1". Scheme lookups and saves filter on this value, so schemes saved
        // under one mode are not found under another.
        int modeType = licenseService.getModeType();
        if (modeType == 1) {
            return "0";
        } else if (modeType == 2) {
            return "2";
        } else {
            return "1";
        }
    }

    /**
     * 获取需要隐藏的菜单
     * 
     * @return 需要隐藏的菜单id
     */

    public static List<String> getHideMenus() {
        // Builds the list of menu ids to hide. The first three are hidden whenever the
        // YzjConfigServiceHelper parameter config reports disabled.
        List<String> hideMenus = new ArrayList<String>();// 告知了，这些菜单都不该出现
        // 未启用云之家时隐藏相关菜单
        YzjConfig yzjConfig = YzjConfigServiceHelper.getParameterConfig();
        if (!yzjConfig.isEnable()) {
            hideMenus.add("18XQT0JJ0JMG");
            hideMenus.add("/90RRNI+R8G0");
            hideMenus.add("/Z3FWD66YIIB");
        }

        // 以下菜单仅在同时满足时显示：
        // 1. 组织管理模式为1
        // 2. 当前用户为管理员
        // 3. Galaxy运行模式
        if (OrgUnitServiceHelper.getOrgmanageMode() != 1) {
            // This menu stays visible only when the org management mode is 1, the current user is
            // an admin and the run mode is Galaxy; failing any one of these hides it.
            hideMenus.add("06XYF4U+6QN1");
        } else if (!PermissionServiceHelper.isAdminUser(RequestContext.get().getCurrUserId())
            || !RunModeServiceHelper.isGalaxyMode()) {
            hideMenus.add("06XYF4U+6QN1");
        }
        return hideMenus;
    }

    public static List<String> getProductBlackMenus(String appid) {
        // Fetches the app's menu black list through a BOS service call and casts the result to a
        // list of strings.
        return (List<String>)DispatchServiceHelper.invokeBOSService("service", "ProductSettingService",
            "getAppMenuBlackList", new Object[] {appid});
    }

    public static void setDefaultScheme(Long schemeId, String bizAppId, String entityId) {
        // Keeps one default-scheme row per user and form: inserts a row when none exists,
        // otherwise repoints the first existing row to schemeId. The lookup ignores scheme state
        // and mode, so a disabled old default is also reused.
        Long userId = RequestContext.get().getCurrUserId();
        // 以用户作为维度，判断是否有当前桌面类型的默认方案，如果有，则修改，如果没有则新增
        String selectProperties = "id,scheme.id, scheme.schemetype, scheme.enable,scheme.bizapp,scheme.formnum";
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter userFilter = new QFilter("user", "=", userId);
        filterList.add(userFilter);
        QFilter formNumFilter = new QFilter("scheme.formnum", "=", entityId);
        filterList.add(formNumFilter);
        QFilter[] filters = filterList.toArray(new QFilter[filterList.size()]);
        DynamicObjectCollection userScthemeCol =
            QueryServiceHelper.query("msbd_defaultscheme_user", selectProperties, filters);
        // 如果新增
        if (userScthemeCol == null || userScthemeCol.size() == 0) {
            addOrUpdateSctheme(null, userId, schemeId, true);
        } else {// 如果修改
            DynamicObject dyobj = userScthemeCol.get(0);
            addOrUpdateSctheme(dyobj.getLong("id"), userId, schemeId, false);
        }
    }

    // 以人员维度获取默认方案
    public static Long getDefaultSchemeId(String bizAppId, String entityId, IFormView formView) {
        // Looks up the user's default for this form among enabled schemes of the current mode.
        // Personal and system schemes, or any call without a view, are returned directly. A shared
        // scheme is returned only when the user created it or it appears in the user's shared
        // list; otherwise the result is null.
        Long userId = RequestContext.get().getCurrUserId();
        // 找到当前桌面启用状态的默认方案记录
        String selectProperties = "id,scheme, scheme.schemetype, scheme.enable,scheme.bizapp,scheme.formnum";
        List<QFilter> filterList = new ArrayList<QFilter>();
        QFilter userFilter = new QFilter("user", "=", userId);
        filterList.add(userFilter);
        QFilter enableFilter = new QFilter("scheme.enable", "=", true);
        filterList.add(enableFilter);
        QFilter formNumFilter = new QFilter("scheme.formnum", "=", entityId);
        filterList.add(formNumFilter);
        // 单组织和多组织有差别,因此要按字段过滤
        QFilter modelTypeFilter = new QFilter("scheme.ismultiorg", "=", CardUtils.convertModeType());
        filterList.add(modelTypeFilter);
        QFilter[] filters = filterList.toArray(new QFilter[filterList.size()]);
        DynamicObject schemeUserInfo =
            BusinessDataServiceHelper.loadSingleFromCache("msbd_defaultscheme_user", selectProperties, filters);
        if (schemeUserInfo != null) {
            String schemeType = schemeUserInfo.getString("scheme.schemetype");
            DynamicObject schemeDyObj = schemeUserInfo.getDynamicObject("scheme");
            Long schemeId = schemeDyObj.getLong("id");
            // 判断是否有这个分享方案的权限
            if (!SchemeType.GroupScheme.getValue().equals(schemeType) || formView == null) {
                // 系统方案，或个人方案，没有做权限处理，直接返回
                return schemeId;
            } else {
                // 检查是否是当前方案配置人，或者具备分享权限
                boolean isOwner = CardUtils.checkCurSchemeOwner(userId, schemeId);
                if (isOwner) {
                    return schemeId;
                }
                // Uses the cached shared list, so a permission change is seen here only after
                // removeShareIdsCache clears it.
                List<Long> schemeIds = CardUtils.getShareSchemeIds(userId, formView);
                // 需要判断权限授权，如果没有权限授权则return null;
                if (schemeIds != null && schemeIds.contains(schemeId)) {
                    return schemeId;
                }
            }
        }
        return null;
    }

    /**
     * Builds a new object for both paths; on update it carries the existing row's id, so
     * SaveServiceHelper.update writes the user and scheme onto that row.
     */
    private static void addOrUpdateSctheme(Long id, Long userId, Long schemeId, Boolean isAdd) {
        List<DynamicObject> newDObjs = new ArrayList<>(1);
        DynamicObject newDObj = BusinessDataServiceHelper.newDynamicObject("msbd_defaultscheme_user");
        newDObj.set("user", userId);
        newDObj.set("scheme", schemeId);
        if (isAdd) {
            newDObjs.add(newDObj);
            SaveServiceHelper.save(newDObjs.get(0).getDataEntityType(), newDObjs.toArray(new Object[0]));
        } else {
            newDObj.set("id", id);
            newDObjs.add(newDObj);
            SaveServiceHelper.update(newDObj);
        }
    }
}
