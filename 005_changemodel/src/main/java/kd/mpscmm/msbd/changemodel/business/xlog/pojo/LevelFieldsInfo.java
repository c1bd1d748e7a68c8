/*
 * Holds one node of the level tree walked by the bill comparator: this level's entity key, its
 * parent key, the fields to compare here and its child levels. Both lists start empty and are
 * returned live, so they are filled through the getters.
 */
package kd.mpscmm.msbd.changemodel.business.xlog.pojo;

import java.util.ArrayList;
import java.util.List;

/**
 * 一层实体（单据头、分录、子分录）上要记录日志的字段，及其下级分录
 */
public class LevelFieldsInfo {

    /** 本层实体标识 */
    private String currentApKey;

    /** 上级实体标识，单据头为空 */
    private String parentApKey;

    /** 本层要记录日志的字段 */
    private final List<String> fields = new ArrayList<>(8);

    /** 下级分录 */
    private final List<LevelFieldsInfo> nextLeves = new ArrayList<>(4);

    public String getCurrentApKey() {
        return currentApKey;
    }

    public void setCurrentApKey(String currentApKey) {
        this.currentApKey = currentApKey;
    }

    public String getParentApKey() {
        return parentApKey;
    }

    public void setParentApKey(String parentApKey) {
        this.parentApKey = parentApKey;
    }

    /**
     * Live list: adding to it changes which fields the comparator checks at this level.
     */
    public List<String> getFields() {
        return fields;
    }

    /**
     * Live list of child levels. The comparator recurses into each one in list order.
     */
    public List<LevelFieldsInfo> getNextLeves() {
        return nextLeves;
    }
}
