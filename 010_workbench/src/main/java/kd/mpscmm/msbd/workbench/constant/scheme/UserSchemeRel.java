/*
 * Binds a scheme to individual users: it names the user scheme entity, its users property, and the
 * user entry with its userid field.
 */
package kd.mpscmm.msbd.workbench.constant.scheme;

public class UserSchemeRel implements SchemeRel {
    //主实体编码
    public static String MAIN_ENTITY_TYPE = "msbd_scheme_users";

    //方案用户和用户参数
    public static String PROP_USER = "users";


    /**
     * Despite ORG in their names, these fields hold the user entry key and its user id field,
     * which getEntry and getField return.
     */
    String ENTRY_ORG = "userentryentity";
    String ENTRYFIELD_ORGID = "userid";


    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_USER;
    }

    @Override
    public String getEntry() {
        return ENTRY_ORG;
    }

    @Override
    public String getField() {
        return ENTRYFIELD_ORGID;
    }

}
