/*
 * Binds a scheme to roles: it names the role scheme entity, its roles property, and the role entry
 * and role id field.
 */
package kd.mpscmm.msbd.workbench.constant.scheme;

public class RoleSchemeRel implements SchemeRel {
    //主实体编码
    public static String MAIN_ENTITY_TYPE = "msbd_scheme_role";

    //方案角色和角色参数
    public static String PROP_ROLE = "roles";


    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_ROLE;
    }

    @Override
    public String getEntry() {
        // The entry and field keys are returned as literals here, not held in fields as the other
        // SchemeRel classes do.
        return "roleentryentity";
    }

    @Override
    public String getField() {
        return "roleid";
    }

}
