/*
 * Binds a scheme to user types: it names the user-type scheme entity, its usertypes property, and
 * the user-type entry and field.
 */
package kd.mpscmm.msbd.workbench.constant.scheme;

public class UserTypeSchemeRel implements SchemeRel {
    //主实体编码
    public static String MAIN_ENTITY_TYPE = "msbd_scheme_usertype";

    //方案用户类型和用户类型参数
    public static String PROP_USERTYPE = "usertypes";



    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_USERTYPE;
    }

    @Override
    public String getEntry() {
        // The entry and field keys are inline literals, so any rename of the entity's entry must
        // be made here too.
        return "utypeentryentity";
    }

    @Override
    public String getField() {
        return "usertypeid";
    }

}
