/*
 * Builds portal menu lists for applications and the sets of menu ids a user must not see, and
 * keeps each user's list of recently used apps. getHasPermMenuByAppId loads an app's menus from
 * the metadata cache, can insert Qing menus ahead of help menus, and then drops ids found by
 * getNoPermMenuByAppIds. That method merges several MenuFilterBuilder sources with ids hidden by
 * extension plugins. Qing menus are loaded by reflection and stored as JSON in the optional page
 * cache, keyed by the app's primary key. addCurrentUseApp reads a semicolon-joined list from a
 * per-user bos_portal_current_app record and saves it back.
 */
package kd.mpscmm.msbd.workbench.service;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.service.IPortalAppMenuExtService;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.bos.util.JSONUtils;
import kd.mpscmm.msbd.workbench.pojo.MenuFilterBuilder;

import org.apache.commons.lang.reflect.MethodUtils;
import org.apache.commons.lang3.StringUtils;

public class PortalMenuService {

    private static Log logger = LogFactory.getLog(PortalMenuService.class);

    /**
     * Stays null when the no-argument constructor is used; Qing menus are then loaded again on
     * every call and nothing is cached.
     */
    private IPageCache pageCache;

    public PortalMenuService(IPageCache pageCache) {
        this.pageCache = pageCache;
    }

    public PortalMenuService() {
    }

    /**
     * 将轻分析菜单插入到帮助菜单之前
     * @param menusInfos
     * @param appid
     */
    private void processQingAppMenuInfos(List<AppMenuInfo> menusInfos, String appid) {
        List<AppMenuInfo> qingMenuInfos = getQingMenuArray(appid);
        if (CollectionUtils.isEmpty(qingMenuInfos)) {
            return;
        }
        // Changes menusInfos in place: entries whose id ends with "#hpce" are taken out, the Qing
        // menus are appended, and the taken-out entries go back at the end in their old order,
        // e.g. [a, b#hpce, c] with Qing [q] becomes [a, c, q, b#hpce].
        List<AppMenuInfo> helpMenuInfos = menusInfos.stream().filter(x -> x.getId().endsWith("#hpce")).collect(Collectors.toList());
        menusInfos.removeAll(helpMenuInfos);
        menusInfos.addAll(qingMenuInfos);
        if (CollectionUtils.isNotEmpty(helpMenuInfos)) {
            menusInfos.addAll(helpMenuInfos);
        }
    }

    /**
     * 获取轻分析菜单，优先从页面缓存读取
     * @param appId
     * @return
     */
    public List<AppMenuInfo> getQingMenuArray(String appId) {
        logger.info("getQingMenuArray, appid = " + appId);
        // Returns null for a blank id, the same as on error, and callers read this as having no
        // Qing menus.
        if(StringUtils.isBlank(appId)) {
            return null;
        }

        try {
            // Both the cache key and the reflective call use the app's primary key from AppInfo,
            // not the appId passed in; an unknown app makes this throw, which the catch below
            // turns into null.
            AppInfo appInfo = AppMetadataCache.getAppInfo(appId);
            String appPkId = appInfo.getId();
            String result = "";
            if (pageCache != null) {
                result = pageCache.get(getQingMenuPageCacheKey(appPkId));
            }

            List<AppMenuInfo> qingMenus = null;
            // A blank cached value means a miss. The class is looked up by name, so if it is not
            // on the classpath, ClassNotFoundException ends in the catch and null is returned. The
            // loaded list is serialized and stored, so an empty result is cached as a non-blank
            // JSON array and is not fetched again.
            if (StringUtils.isBlank(result)) {
                Class qingAppMenuUtil = Class.forName("kd.bos.qing.plugin.appmenu.PublishedAppMenuUtil");
                qingMenus = (List) MethodUtils.invokeStaticMethod(qingAppMenuUtil, "getPublishedAppQingMenuList", new Object[]{appPkId});
                result = JSONUtils.toString(qingMenus);
                logger.info("getQingMenuArray--getAppQingMenu：" + result);
                if (pageCache != null) {
                    pageCache.put(getQingMenuPageCacheKey(appPkId), result);
                }
            } else {
                // On a cache hit the JSON is parsed with fastjson into new AppMenuInfo objects on
                // each call.
                qingMenus = JSONObject.parseArray(result, AppMenuInfo.class);
            }
            return qingMenus;
        } catch (Exception e) {
            logger.error("getQingMenuArray--error", e);
            return null;
        }
    }

    private String getQingMenuPageCacheKey(String appId) {
        return "qingmenus_" + appId;
    }

    /**
     * 记录当前用户最近使用的应用
     * @param appId
     */
    public void addCurrentUseApp(String appId){

        logger.info("addCurrentUseApp,appId:"+appId);

        Long userId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("user", "=", userId);
        // Each user has one record, found through the "user" field; a new unsaved record is
        // created on that user's first use.
        DynamicObject currentAppObj = BusinessDataServiceHelper.loadSingle("bos_portal_current_app", "currentapp", new QFilter[]{userFilter});
        if(currentAppObj == null){
            currentAppObj = BusinessDataServiceHelper.newDynamicObject("bos_portal_current_app");
            currentAppObj.set("user",userId);
        }

        String currentAppStr = currentAppObj.getString("currentapp");
        String result = addApp(currentAppStr,appId);
        // A null from addApp means the app is already first, so the save is skipped.
        if(result == null){
            return;
        }
        currentAppObj.set("currentapp",result);

        try {
            SaveServiceHelper.save(new DynamicObject[]{currentAppObj});
        } catch (Exception e) {
            logger.info("addCurrentUseApp error",e);
        }

    }

    /**
     * Moves appId to the front of the semicolon list and keeps at most 7 entries, e.g. "a;b;c"
     * with "c" gives "c;a;b", with "a" gives null (no change), and seven entries plus a new "h"
     * give "h" followed by the first six old ones.
     */
    private String addApp(String currentAppStr,String appId){

        List<String> myCurrentAppList = new ArrayList<>();
        if(StringUtils.isNotBlank(currentAppStr)) {
            String[] currentAppArr = currentAppStr.split(";");
            if (currentAppArr.length > 0 &&
                    currentAppArr[0].equals(appId)) {
                return null;
            }
            myCurrentAppList = Stream.of(currentAppArr).collect(Collectors.toList());
            // List.remove(Object) removes only the first equal entry before appId is put back at
            // index 0.
            myCurrentAppList.remove(appId);
            myCurrentAppList.add(0, appId);
        } else{
            myCurrentAppList.add(0, appId);
        }
        if(myCurrentAppList.size()>7){
            myCurrentAppList = myCurrentAppList.subList(0,7);
        }
        String result = String.join(";",myCurrentAppList);
        return result;
    }

    /**
     * 获取有权限的菜单
     * @param userId
     * @param appId
     * @param hasQing 是否添加轻分析菜单
     * @return
     */
    public List<AppMenuInfo> getHasPermMenuByAppId(Long userId, String appId, boolean hasQing){
        // The no-permission map is computed even when the app has no menus; an empty list, never
        // null, is returned in that case.
        List<AppMenuInfo> allMenuInfos = getAllMenuByAppId(appId, hasQing);
        Set<String> appIds = new HashSet<>();
        appIds.add(appId);
        Map<String, Set<String>> noPermMenuMap = getNoPermMenuByAppIds(userId, appIds);
        if(allMenuInfos==null || allMenuInfos.isEmpty()) {
            return new ArrayList<>();
        }
        Set<String> noPermMenuIds = noPermMenuMap.get(appId);
        // Keeps only menus whose id is not in the hidden set collected for this app.
        return allMenuInfos.stream().filter(menusInfo -> !noPermMenuIds.contains(menusInfo.getId()))
                .collect(Collectors.toList());
    }

    /**
     * 获取各应用的全部菜单id
     * @param appIds
     * @param hasQing 是否添加轻分析菜单
     * @return
     */
    private Map<String, Set<String>> getAllMenuByAppIds(Set<String> appIds, boolean hasQing){
        Map<String, Set<String>> result = new HashMap<>();

        // Every requested app gets a key, with an empty set when it has no menus or loading fails,
        // so plugins see all requested apps.
        appIds.forEach(appId -> {
            List<AppMenuInfo> allMenuByAppId = getAllMenuByAppId(appId, hasQing);
            if(CollectionUtils.isNotEmpty(allMenuByAppId)){
                Set<String> menuIds = allMenuByAppId.stream().map(AppMenuInfo::getId).collect(Collectors.toSet());
                result.put(appId, menuIds);
            } else {
                result.put(appId, new HashSet<>());
            }
        });

        return result;
    }

    /**
     * 获取应用的全部菜单
     * @param appId
     * @param hasQing 是否添加轻分析菜单
     * @return
     */
    private List<AppMenuInfo> getAllMenuByAppId(String appId, boolean hasQing){
        try{
            // When hasQing is true, this returned list is changed in place by
            // processQingAppMenuInfos; any failure is logged and gives null.
            List<AppMenuInfo> menusInfos = AppMetadataCache.getAppMenusInfoByAppId(appId);
            if(menusInfos == null){
                return null;
            }


            if(hasQing){
                //添加轻分析菜单
                processQingAppMenuInfos(menusInfos, appId);
            }
            return menusInfos;
        }catch (Exception e){
            logger.error("getAllMenuByAppId error", e);
            return null;
        }
    }

    /**
     * 获取各应用不可见的菜单id
     * @param userId
     * @param appIds
     * @return
     */
    public Map<String, Set<String>> getNoPermMenuByAppIds(Long userId, Set<String> appIds) {
        //无权限菜单，黑名单菜单 以及 门户菜单配置项界面中隐藏的菜单
        MenuFilterBuilder builder = new MenuFilterBuilder(userId);
        // The sources cover menus without permission, blacklisted menus, and menus hidden in the
        // portal menu settings, plus help and grayed-out menus and app-level hidden menus.
        Map<String, Set<String>> noPermMenuIds = builder.getNoPermMenuIdsByAppIds(appIds);
        Map<String, Set<String>> blackMenuIds = builder.getBlackMenuIdsByAppIds(appIds);
        Map<String, Set<String>> hideMenuMap = builder.getHideMenuMap();
        Map<String, Set<String>> hideHelpMenuAndGrayMenu = builder.getHideHelpMenuAndGrayMenu(appIds);
        Map<String, Set<String>> bizAppHideMenuIdsByAppIds  = builder.getBizAppHideMenuIdsByAppIds(appIds);

        //获取业务应用插件定制的隐藏菜单
        Map<String, Set<String>> hideMenuIdsByBizAppIds = getHideMenuIdsByBizAppIds(userId, appIds);

        //合并数据
        Map<String, Set<String>> resultMap = new HashMap<>();
        // Null sources are skipped; the plugin source is null when no plugins exist. Merging
        // stores the first set met for a key and adds later sets into it, so that source's set
        // object is changed, e.g. {A:[m1]} then {A:[m2]} gives A:[m1, m2].
        Stream.of(noPermMenuIds, blackMenuIds, hideMenuMap,hideHelpMenuAndGrayMenu, bizAppHideMenuIdsByAppIds, hideMenuIdsByBizAppIds)
                .filter(Objects::nonNull)
                .forEach(map -> map.forEach((k, v) ->
                        resultMap.merge(k, v, (v1, v2) -> {
                            v1.addAll(v2);
                            return v1;
                        })
                ));

        return resultMap;
    }

    /**
     * 获取业务应用插件定制的隐藏菜单
     * @param userId
     * @param appIds
     * @return
     */
    public Map<String, Set<String>> getHideMenuIdsByBizAppIds(Long userId, Set<String> appIds) {
        List<IPortalAppMenuExtService> plugins = getPortalAppMenuExtService();
        // With no plugins, or when loading them failed, null is returned rather than an empty map.
        if(plugins == null || plugins.isEmpty()){
            return null;
        }
        Map<String, Set<String>> resultMap = new HashMap<>();
        // Each plugin is given every requested app's full menu id set, with Qing menus included.
        Map<String, Set<String>> allMenuByAppIds = getAllMenuByAppIds(appIds, true);
        plugins.forEach(plugin -> {
            //获取插件隐藏的业务应用菜单
            Map<String, Set<String>> data = plugin.getHideMenuIdsByBizAppIds(userId, allMenuByAppIds);

            logger.info(String.format("plugin:%s, result:%s", plugin.getClass().getName(), JSONArray.toJSONString(data)));

            // Plugin results are merged the same way as in getNoPermMenuByAppIds, so ids hidden by
            // any plugin are combined for each app.
            if(data != null && data.size()>0){
                data.forEach((k, v) ->
                        resultMap.merge(k, v, (v1, v2) -> {
                            v1.addAll(v2);
                            return v1;
                        })
                );
            }
        });

        return resultMap;
    }

    /**
     * 获取业务应用插件
     * @return
     */
    private List<IPortalAppMenuExtService> getPortalAppMenuExtService(){
        List<IPortalAppMenuExtService> plugins = null;
        try {
            // Plugins are found for IPortalAppMenuExtService under the "BOS_SVC_PORTAL_MENU_PERM"
            // key; a failure is logged and null is returned.
            PluginProxy<IPortalAppMenuExtService> pluginProxy = PluginProxy.create(null, IPortalAppMenuExtService.class, "BOS_SVC_PORTAL_MENU_PERM", null);
            plugins = pluginProxy.getPlugins();
        } catch (Exception e) {
            logger.error("getPortalSchemePermService error", e);
        }

        return plugins;
    }

}
