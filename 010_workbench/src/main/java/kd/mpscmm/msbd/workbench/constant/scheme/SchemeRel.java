package kd.mpscmm.msbd.workbench.constant.scheme;

/**
 * Each implementation names a main entity, its field, an entry and the entry's id field; all share
 * PROP_SCHEME.
 */
public interface SchemeRel {

    //主实体方案字段名称
    String PROP_SCHEME = "scheme";

    /**
     * 主实体编码
     *
     * @return
     */
    String getEntityName();


    /**
     * 字段名称
     *
     * @return
     */
    String getFieldName();

    /**
     * 分录名称
     *
     * @return
     */
    String getEntry();


    /**
     * 分录字段
     *
     * @return
     */
    String getField();

}
