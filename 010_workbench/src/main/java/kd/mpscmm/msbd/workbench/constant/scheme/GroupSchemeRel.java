/*
 * Binds a scheme to user groups: it names the user-group scheme entity, its group property, and
 * the usergroup entry whose groupid field holds each group id.
 */
package kd.mpscmm.msbd.workbench.constant.scheme;

public class GroupSchemeRel implements SchemeRel {
    //主实体编码
    public static String MAIN_ENTITY_TYPE = "msbd_scheme_group";

    //方案用户组和用户组参数
    public static String PROP_GROUP = "group";


    /**
     * These entry names are package-private instance fields, not static ones, and are read only
     * through getEntry and getField.
     */
    String ENTRY_GROUP = "usergroup";
    String ENTRYFIELD_GROUPID = "groupid";


    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_GROUP;
    }

    @Override
    public String getEntry() {
        return ENTRY_GROUP;
    }

    @Override
    public String getField() {
        return ENTRYFIELD_GROUPID;
    }

}
