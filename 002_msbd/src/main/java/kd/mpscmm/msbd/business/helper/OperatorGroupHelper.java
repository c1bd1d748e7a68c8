/*
 * Static queries over operator groups (bd_operatorgroup) and their members (bd_operator), filtered
 * by org, group type and user, all read through BusinessDataServiceHelper.loadFromCache. Most
 * methods work in two steps. They first find the enabled groups of a given type that apply to one
 * or more orgs, then find the user's member rows in bd_operator whose operatorgrpid is in those
 * groups, whose opergrptype matches and which are not invalid. The results are group id lists,
 * membership checks, or the first matching member and its group as defaults. Separately,
 * isOperatorGroupIsolate reads an org's isolation switch from the system parameters. The class
 * holds no state.
 */
package kd.mpscmm.msbd.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.mpscmm.msbd.common.enums.EnableStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;
import kd.mpscmm.msbd.common.utils.MetadataUtils;

/**
 * 业务组辅助类
 *
 */
public class OperatorGroupHelper {


    /**
     * 校验业务组可用性，并根据（组织、操作员、业务组）查找业务组
     *
     * @param orgId              组织
     * @param OperatorGrpType    业务组类型
     * @param userID             用户
     * @param operatorgroupId    业务组
     */
    public static boolean checkOperatorGroupByOrgAndUser(Long orgId, String OperatorGrpType, Long userID, Long operatorgroupId) {

        // The check is a Long equality test against group ids drawn from the user's member rows,
        // so a null id or an id from another org gives false.
        List<Long> operatorGrpList = getAllOperatorGroupByOrgAndUser(orgId, OperatorGrpType, userID);

        return operatorGrpList.contains(operatorgroupId);

    }

    /**
     * 校验业务组可用性，并根据组织查找业务组
     *
     * @param orgId              组织
     * @param OperatorGrpType    业务组类型
     * @param operatorgroupId    业务组
     */
    public static boolean checkOperatorGroupByOrg(Long orgId, String OperatorGrpType, Long operatorgroupId) {

        // Unlike the methods below, this ignores the user: it only checks that the group is
        // enabled, has the type and applies to the org.
        List<Long> operatorGrpList =new ArrayList<>();
        QFilter qf1 =BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",orgId);
        QFilter qf2  = new QFilter("enable", "=", Boolean.TRUE);
        QFilter qf3  = new QFilter("operatorgrouptype","=",OperatorGrpType);
        Map<Object, DynamicObject>  map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup","id", new QFilter[]{qf1,qf2,qf3});
        if(!CommonUtils.isNull(map))
            operatorGrpList =map.values().stream().map(dym -> dym.getLong("id")).collect(Collectors.toList());

        return operatorGrpList.contains(operatorgroupId);

    }

    /**
     * Returns true only when the operator exists and its invalid flag is false. A null argument,
     * or a reload that finds no row, gives false.
     */
    public static boolean checkOperator(DynamicObject operator) {
        if(operator == null)
            return false;
        if(!MetadataUtils.checkProperty(operator, "invalid")) {
            // If the passed object was loaded without the "invalid" field, it is reloaded by
            // primary key from bd_operator with only that field.
            operator = BusinessDataServiceHelper.loadSingleFromCache(operator.getPkValue(), "bd_operator", "invalid");
        }
        if(operator != null) {
            if (operator.getBoolean("invalid"))
                return false;
            else
                return true;
        }
        return false;
    }

    /**
     * 根据（组织、操作员、业务组）查找业务组
     *
     * @param orgId              组织
     * @param OperatorGrpType    业务组类型
     * @param userID             人员
     */
    public static List<Long>  getAllOperatorGroupByOrgAndUser(Long orgId, String OperatorGrpType, Long userID) {
        List<Long> operatorGrpList =new ArrayList<>();

        // Step one: the enabled groups that apply to the org in which the user has a member entry
        // that is not invalid. The group type is not checked here.
        QFilter qf1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",orgId)
                .and("enable","=",Boolean.TRUE)
                .and("entryentity.operator","=",userID)
                .and("entryentity.invalid","=",Boolean.FALSE);
        Map<Object, DynamicObject> operatorgroups = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup", "id", qf1.toArray());

        QFilter qf2 = new QFilter("operatorid", "=", userID);
        QFilter qf3 = new QFilter("opergrptype", "=", OperatorGrpType);
        QFilter qf4 =new QFilter("invalid","=",Boolean.FALSE);
        // Step two narrows to the user's bd_operator rows within those group ids and of the given
        // type. The list has one entry per matching row, mapped to its operatorgrpid with no
        // de-duplication.
        QFilter qf5 =new QFilter("operatorgrpid","in",operatorgroups.keySet());
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator","id,operatorgrpid", new QFilter[]{qf2,qf3,qf4,qf5});
        if(!CommonUtils.isNull(map))
            operatorGrpList =map.values().stream().map(dym -> dym.getLong("operatorgrpid")).collect(Collectors.toList());
        return operatorGrpList;
    }

    /**
     * 根据组织、操作员and操作员组类型查询业务组
     *
     * @param orgIds           组织信息
     * @param OperatorGrpType  业务组类型
     * @param userID           操作员Id
     * @return 业务组
     */
    public static List<Long> getAllOperatorGroupByOrgsAndUser(List<Long> orgIds, String OperatorGrpType, Long userID) {
        List<Long> operatorGrpList =new ArrayList<>();
        // The group ids come from getAllOperatorGroupByOrgs, so groups of every given org are
        // considered before matching the user's member rows.
        QFilter qf1 = new QFilter("operatorgrpid", "in", getAllOperatorGroupByOrgs( orgIds,  OperatorGrpType));
        QFilter qf2 = new QFilter("operatorid","=",userID);
        QFilter qf3 = new QFilter("opergrptype","=",OperatorGrpType);
        QFilter qf4 =new QFilter("invalid","=",Boolean.FALSE);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator","id,operatorgrpid", new QFilter[]{qf1,qf2,qf3,qf4});
        if(!CommonUtils.isNull(map))
            operatorGrpList =map.values().stream().map(dym -> dym.getLong("operatorgrpid")).collect(Collectors.toList());
        return operatorGrpList;
    }

    /**
     * 根据组织and操作员组类型查询可用的业务组
     *
     * @param orgId            组织信息
     * @param OperatorGrpType  业务组类型
     * @return 业务组ID集合
     */
    public static List<Long> getAllOperatorGroupByOrg(Long orgId, String OperatorGrpType) {
        List<Long> operatorGrpList =new ArrayList<>();
        // This uses BaseDataHelper's org filter with false as its third argument, while
        // checkOperatorGroupByOrg uses BaseDataServiceHelper.getBaseDataFilter; the two may select
        // different group sets.
        QFilter qf1 = BaseDataHelper.getBaseDataFilterByOrg("bd_operatorgroup",orgId,false);
        QFilter qf2  = new QFilter("operatorgrouptype","=",OperatorGrpType);
        QFilter qf3  = new QFilter("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject>  map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup","id", new QFilter[]{qf1,qf2,qf3});
        if(!CommonUtils.isNull(map))
            operatorGrpList =map.values().stream().map(dym -> dym.getLong("id")).collect(Collectors.toList());
        return operatorGrpList;
    }

    /**
     * 根据多个组织and操作员组类型查询可用的业务组
     *
     * @param orgIds           组织信息
     * @param OperatorGrpType  业务组类型
     * @return 业务组ID集合
     */
    public static List<Long> getAllOperatorGroupByOrgs(List<Long> orgIds, String OperatorGrpType) {
        List<Long> operatorGrpList =new ArrayList<>();
        // The multi-org form of getAllOperatorGroupByOrg. It collects the ids of the enabled
        // groups of the type across all given orgs into one list.
        QFilter qf1 = BaseDataHelper.getBaseDataFilterByOrgs("bd_operatorgroup",orgIds,false);
        QFilter qf2  = new QFilter("operatorgrouptype","=",OperatorGrpType);
        QFilter qf3 = new QFilter("enable", "=", Boolean.TRUE);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operatorgroup","id", new QFilter[]{qf1,qf2,qf3});
        if(!CommonUtils.isNull(map))
            operatorGrpList =map.values().stream().map(dym -> dym.getLong("id")).collect(Collectors.toList());
        return operatorGrpList;
    }

    /**
     * 查询默认业务员对象
     * 备注：如果有相同的业务成员，则返回第一个匹配的
     *
     * @param orgId            组织信息
     * @param OperatorGrpType  业务组类型
     * @param userID           操作员Id
     * @return 业务成员对象
     */
    public static  DynamicObject getDefaultOperatorObject(Long orgId, String OperatorGrpType,  Long userID) {
        // Returns null, not an empty object, when the org has no enabled group of the type or the
        // user has no valid member row in them.
        List<Long> operatorGroupList = getAllOperatorGroupByOrg( orgId, OperatorGrpType);

        if (operatorGroupList.isEmpty())
            return null;

        QFilter qf1 = new QFilter("operatorgrpid", "in", operatorGroupList);
        QFilter qf2 = new QFilter("invalid", "=", Boolean.FALSE);
        QFilter qf3 = new QFilter("operatorid", "=", userID);
        QFilter qf4 = new QFilter("opergrptype", "=", OperatorGrpType);
        Map<Object, DynamicObject> map = BusinessDataServiceHelper.loadFromCache("bd_operator", new QFilter[]{qf1,qf2,qf3,qf4});
        if(map != null && !map.isEmpty())
            return (DynamicObject)((Map.Entry)map.entrySet().iterator().next()).getValue();
        else
            return null;
    }
    
    /**
     * 查询默认业务员组+操作员
     * 备注：如果有相同的业务成员或业务组，则返回第一个匹配的
     *
     * @param orgId            组织信息
     * @param userId           操作员Id
     * @param operatorGrpType  业务组类型
     * @return 默认业务组+业务成员键值对
     */
    public static Map<String, DynamicObject> getDefaultOperatorAndGroupByOrg(Long orgId,Long userId,String operatorGrpType) {
    	
    	// Returns a map with the keys "operator" and "operatorgroup", filled from the first valid
    	// member row. It is never null: an empty map means no group or no member was found.
    	Map<Object, DynamicObject> operatorGroupDynamicObjectMap = getOperatorGroupDynamicObjectMap(orgId,operatorGrpType);
    	Map<String, DynamicObject> defaultOperatorAndGroup = new HashMap<>(4);
        if (operatorGroupDynamicObjectMap == null || operatorGroupDynamicObjectMap.size() == 0)
        	return defaultOperatorAndGroup;
        
        // The group map's keys are its primary keys, so they serve directly as the group id set
        // for the member query.
        QFilter qFilter01 = new QFilter("operatorgrpid", "in", operatorGroupDynamicObjectMap.keySet());
        QFilter qFilter02 = new QFilter("opergrptype", "=", operatorGrpType);
        QFilter qFilter03 = new QFilter("operatorid", "=", userId);
        QFilter qFilter04 = new QFilter("invalid", "=", Boolean.FALSE);

        Map<Object, DynamicObject> operatorMap = BusinessDataServiceHelper.loadFromCache("bd_operator","operatorid,operatornumber,operatorname,operatorgrpid,opergrpnumber,opergrpname,opergrptype,invalid",new QFilter[]{qFilter01,qFilter02,qFilter03,qFilter04});
        if (operatorMap == null || operatorMap.isEmpty())
    		return defaultOperatorAndGroup;
        
    	for (DynamicObject operator : operatorMap.values()) {
    		if (operator != null) {
    			defaultOperatorAndGroup.put("operator", operator);
    			// The group object is looked up in the step-one map by the member's operatorgrpid
    			// value, so the pair comes from a single row.
    			defaultOperatorAndGroup.put("operatorgroup", operatorGroupDynamicObjectMap.get(operator.get("operatorgrpid")));
    			break;
    		}
    	}
    	
        return defaultOperatorAndGroup;
    }
    
    /**
     * @param orgId           组织id
     * @param operatorGrpType 业务组类型
     */
    public static Map<Object, DynamicObject> getOperatorGroupDynamicObjectMap(Long orgId, String operatorGrpType) {
        QFilter qFilter1 = BaseDataServiceHelper.getBaseDataFilter("bd_operatorgroup",orgId);
        QFilter qFilter2 = new QFilter("operatorgrouptype", "=", operatorGrpType);
        // Enabled status is compared with the enum's value here, where the other methods compare
        // with Boolean.TRUE.
        QFilter qFilter3 = new QFilter("enable", "=", EnableStatusEnum.ENABLE.getValue());
        return BusinessDataServiceHelper.loadFromCache("bd_operatorgroup",new QFilter[]{qFilter1,qFilter2,qFilter3});
    }
    
    public static boolean isOperatorGroupIsolate(Long orgId, String appNumber){

    	// Reads the org's "foperatorgroupisolate" parameter for the app. Only a Boolean value is
    	// returned as is; null or any other type gives false.
    	Object param = SysParamHelper.getSysParamByAppNumber(appNumber, null, orgId, "foperatorgroupisolate");
        if(param instanceof Boolean){
            return (Boolean) param;
        }
    	return false;
    }
}
