/*
 * Builds a QFilter that limits a user's records by operator group, but only in the orgs whose app
 * parameter turns isolation on. First it gets the orgs the user may see for the form and view
 * type, and caches that list. Next it loads the app parameters of all those orgs in one batch and
 * keeps the orgs whose parameter under the given key is Boolean true. It then returns "org not in
 * isolated orgs" OR'ed with, for each isolated org, "org = X and group field in the user's groups
 * for X". If the user has no orgs it returns 1 != 1, which matches nothing. If the parameters fail
 * to load or no org is isolated, it returns 1 = 1, which applies no restriction. All lookups share
 * one static app cache.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.param.AppParam;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgViewServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 业务组隔离辅助类
 */
public class OperatorGroupFilterHelper {

    /**
     * One cache shared by every call; keys hold the user id, the form or org and the type, so
     * users never share entries, and entries are put with a timeout of 3600.
     */
    private static IAppCache cache = AppCache.get("msbd_operator");

    /**
     * Compared with >, so the 501st isolated org makes getQFilter throw.
     */
    private static final int MAX_ISOLATE_ORG = 500;

    private static final Log log = LogFactory.getLog(OperatorGroupFilterHelper.class);


    /**
     * 根据应用、业务组类型等拼接业务组对应的过滤条件
     *  @param appId             应用ID
     * @param entityId          基础资料标识
     * @param appParamerKey     系统/组织参数
     * @param operGrpType       业务组类型
     * @param viewType          权限控制方案
     * @param userId            用户ID
     */
    public static QFilter getQFilter(String appId , String entityId , String appParamerKey, String operGrpType, String viewType, Long userId){
		// The overloads without an org list resolve it here and stop early with an always-false
		// filter, so the shared builder sees a non-empty list.
		List<Long> orgs = getHasPermissionOrgs(entityId,viewType,userId);
		if(orgs==null||orgs.isEmpty())
			return new QFilter("1","!=",1);
        return getQFilter(appId, entityId, appParamerKey, operGrpType, viewType, userId, orgs);
    }
    
    /**
     * 根据应用、业务组类型等拼接业务组对应的过滤条件
     *  @param appId             应用ID
     * @param entityId          基础资料标识
     * @param appParamerKey     系统/组织参数
     * @param operGrpType       业务组类型
     * @param viewType          权限控制方案
     * @param userId            用户ID
     * @param operatorgroupKey  业务组字段名
     */
    public static QFilter getQFilter(String appId , String entityId , String appParamerKey, String operGrpType, String viewType, Long userId, String operatorgroupKey){
    	List<Long> orgs = getHasPermissionOrgs(entityId,viewType,userId);
        if(orgs==null||orgs.isEmpty())
        	return new QFilter("1","!=",1);
        return getQFilter(appId, entityId, appParamerKey, operGrpType, viewType, userId, orgs, operatorgroupKey);
    }
    
    /**
     * 根据应用、业务组类型等拼接业务组对应的过滤条件
     * @param appId             应用ID
     * @param entityId          基础资料标识
     * @param appParamerKey     系统/组织参数
     * @param operGrpType       业务组类型
     * @param viewType          权限控制方案
     * @param userId            用户ID
     * @param orgs              已过滤权限的组织
     */
    public static QFilter getQFilter(String appId , String entityId , String appParamerKey, String operGrpType, String viewType, Long userId, List<Long> orgs){
    	
        // The field holding the group defaults to "operatorgroup" when the caller gives none.
        return getQFilter(appId, entityId, appParamerKey, operGrpType, viewType, userId, orgs, "operatorgroup");
    }
    
    /**
     * 根据应用、业务组类型等拼接业务组对应的过滤条件
     * @param appId             应用ID
     * @param entityId          基础资料标识
     * @param appParamerKey     系统/组织参数
     * @param operGrpType       业务组类型
     * @param viewType          权限控制方案
     * @param userId            用户ID
     * @param orgs              已过滤权限的组织
     * @param operatorgroupKey  业务组字段名
     * @return qfilter QFilter对象
     */
    @SuppressWarnings("unchecked")
    public static QFilter getQFilter(String appId , String entityId , String appParamerKey, String operGrpType, String viewType, Long userId, List<Long> orgs, String operatorgroupKey){

        QFilter qFilter = null;
        long start = System.currentTimeMillis();
        log.info("开始进行业务组隔离相关逻辑，准备查询用户有权限的组织，nowTime:" + start);
        // An empty or null list passed in is not treated as "no orgs"; it is resolved again from
        // the user's permissions.
        if(orgs==null||orgs.isEmpty()){
            orgs = getHasPermissionOrgs(entityId,viewType,userId);
            if(orgs==null||orgs.isEmpty())
                return new QFilter("1","!=",1);
        }

        log.info("查询组织完毕，组织数：" + orgs.size() +
                "，准备查询组织的系统参数，nowTime:" + System.currentTimeMillis() +
                "，目前耗时：" + (System.currentTimeMillis() - start) + "ms");

        AppParam appParamer = new AppParam(appId,viewType,null,0L);
        Map<String, Map<String, Object>> appParams = null ;
        try {
             // Returns a map keyed by the org id as a String, holding that org's parameter map;
             // one call serves all orgs.
             appParams = SystemParamServiceHelper.loadBatchAppParameterByOrgFromCache(appParamer, orgs);
        }catch (Exception e){
            // Any failure while loading means no group filtering at all, not an error.
            return new QFilter("1","=",1);
        }

        if(appParams==null||appParams.isEmpty())
            return new QFilter("1","=",1);

        log.info("查询组织的系统参数完毕，准备循环获取所有隔离的组织，nowTime:" + System.currentTimeMillis() + "，目前耗时：" + (System.currentTimeMillis() - start) + "ms");

        List<Long> solatedOrgs = new ArrayList<>();
        for(Long orgId:orgs){
            // Orgs that have no parameter entry are skipped, which makes them non-isolated.
            Map<String, Object> appParam = appParams.get(String.valueOf(orgId));
            if(appParam==null)
                continue;
            Object operatorGroupIsolate = appParam.get(appParamerKey);
            // Only a real Boolean true counts; null, a String or any other type leaves the org
            // non-isolated.
            if((operatorGroupIsolate instanceof Boolean) && ((Boolean) operatorGroupIsolate)){
                solatedOrgs.add(orgId);
            }
            // Checked inside the loop, so it throws as soon as the count passes the limit without
            // reading the remaining orgs.
            if (solatedOrgs.size()>MAX_ISOLATE_ORG){
                throw new KDBizException(ResManager.loadKDString("启用业务组隔离的组织数过多，将不进行业务组过滤。如需使用业务组过滤，请减少启用业务组隔离的组织。",
                        "GrpFilterHelper_0", "mpscmm-msbd-common"));
            }
        }
        if(solatedOrgs.isEmpty())
        	return new QFilter("1","=",1);

        log.info("获取所有隔离的组织完毕，准备获取所有隔离组织可用的业务组，拼接sql，隔离的组织数：" + solatedOrgs.size() + "，" +
                "nowTime:" + System.currentTimeMillis() + "，目前耗时：" + (System.currentTimeMillis() - start) + "ms");
        //拼接qfilter
        //不隔离的组织不按业务组过滤，隔离的组织只取用户有权限的业务组
        
		qFilter = new QFilter("org","not in",solatedOrgs);
        // Example: orgs A, B and C, where only B is isolated and the user is in groups 10 and 11
        // of B, gives "org not in (B) OR (org = B AND operatorgroup in (10, 11))". An isolated org
        // where the user has no group adds no branch, so its rows stay excluded.
        for(Long orgId:solatedOrgs){

            List<Long> allGroups = getHasPermissionOperatorGrp(orgId, operGrpType, userId);
            if(allGroups==null||allGroups.isEmpty())
            	continue;

            qFilter.or(new QFilter("org","=",orgId).and(new QFilter(operatorgroupKey,"in",allGroups)));
        }
        
        log.info("查询所有隔离组织可用的业务组，拼接sql完毕，nowTime:" + System.currentTimeMillis() + "，总耗时：" + (System.currentTimeMillis() - start) + "ms");
        return qFilter;
    }

	/**
	 * A cache hit is passed through changeToLongList because cached numbers may come back as
	 * Integer. On a miss the permission service is queried, and the list is cached only when it is
	 * not empty.
	 */
	private static List<Long> getHasPermissionOrgs(String formId, String orgViewType, Long userId ){
		List<Long> orgs =new ArrayList<>();
		Object temp = cache.get("permissionOrgs_" + userId + "_"+formId+"_"+orgViewType, List.class);
		if(temp instanceof List){
			orgs = changeToLongList(temp);
		}else{
			List<Map<String, String>> hasPermissionOrgs = OrgViewServiceHelper.getAllPermissionOrgs(formId, orgViewType);
			if (CommonUtils.isNull(hasPermissionOrgs))
				return orgs;
			for (Map<String, String> tempOrg : hasPermissionOrgs) {
				// Each "id" string is parsed with Long.valueOf, so an id that is not numeric
				// throws NumberFormatException.
				Long tempOrgId = Long.valueOf(tempOrg.get("id"));
				orgs.add(tempOrgId);
			}
			cache.put("permissionOrgs_" + userId + "_"+formId+"_"+orgViewType, orgs, 3600);
		}
		return orgs;
	}

    /**
     * 取得用户在该组织下有权限的所有业务组
     * @param orgId  组织ID
     * @param operGrpType  业务组类型
     * @param userId  用户ID
     * @return 业务组ID列表
     */
	private static List<Long> getHasPermissionOperatorGrp(Long orgId, String operGrpType,Long userId) {
        // The result is cached per user, org and group type. On a miss it loads the
        // bd_operatorgroup rows that apply to the org, have the given type, and list the user as a
        // member entry that is not invalid. Unlike the org list, an empty result is cached as
        // well.
        List<Long> groups =new ArrayList<>();
        log.info("OperatorGroupFilterHelper , cacheAcctId:" + CacheKeyUtil.getAcctId());

		Object temp = cache.get("permissionOperatorGrp_" + userId + "_" + orgId+"_"+operGrpType,List.class);

		if(temp instanceof List && temp != null) {
			groups = changeToLongList(temp);
		}else{
			QFilter qf1 =BaseDataHelper.getBaseDataFilterByOrg("bd_operatorgroup",orgId,false);
	        QFilter qf2 = new QFilter("entryentity.operator.id", "=", userId);
	        QFilter qf3 = new QFilter("operatorgrouptype", "=", operGrpType);
			QFilter qf4 =new QFilter("entryentity.invalid","=",Boolean.FALSE);
	        Map<Object, DynamicObject>  map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup","id", new QFilter[]{qf1,qf2,qf3,qf4});
			if(!CommonUtils.isNull(map))
	        	groups =map.values().stream().map(dym -> dym.getLong("id")).collect(Collectors.toList());

			cache.put("permissionOperatorGrp_" + userId + "_" + orgId+"_"+operGrpType,groups,3600);
		}
        return groups;
    }

    @SuppressWarnings("unchecked")
	private static List<Long> changeToLongList(Object temp){
		List<Long> list = new ArrayList<>();
		List<Object> changeList = (List<Object>) temp;
		for(Object o : changeList){
			if(o instanceof Integer)
				list.add(Long.valueOf((Integer) o));
			else if(o instanceof Long)
				list.add((Long) o);
		}
		return list;
	}
}
