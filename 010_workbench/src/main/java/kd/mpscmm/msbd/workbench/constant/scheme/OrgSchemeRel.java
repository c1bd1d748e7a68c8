/*
 * Binds a scheme to organizations: it names the org scheme entity, its org property, and the
 * "orgentiry" entry whose orgid field holds each organization id.
 */
package kd.mpscmm.msbd.workbench.constant.scheme;

public class OrgSchemeRel implements SchemeRel {
    //主实体编码
    public static String MAIN_ENTITY_TYPE = "msbd_scheme_org";

    //方案组织和组织参数
    public static String PROP_ORG = "org";


    /**
     * The entry key is spelled "orgentiry" and must match the entity's entry key exactly as
     * written, or lookups through getEntry will miss it.
     */
    String ENTRY_ORG = "orgentiry";
    String ENTRYFIELD_ORGID = "orgid";


    @Override
    public String getEntityName() {
        return MAIN_ENTITY_TYPE;
    }

    @Override
    public String getFieldName() {
        return PROP_ORG;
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
