/* Stand-in for the Kingdee Cosmic platform: SimpleFilterRow. */
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * A row of a filter condition: "leftBracket fieldName compareType value rightBracket", joined to the row
 * before it by logic ("0"/"and" = and, "1"/"or" = or). compareType is an operator text: =, !=, <>, >, >=, <, <=,
 * in, not in, like, not like, is null, is not null.
 */
public class SimpleFilterRow {

    private String leftBracket = "";
    private String fieldName;
    private String compareType = "=";
    private List<FilterValue> value = new ArrayList<>();
    private String rightBracket = "";
    private String logic = "0";

    public String getLeftBracket() {
        return leftBracket;
    }

    public void setLeftBracket(String leftBracket) {
        this.leftBracket = leftBracket;
    }

    public String getFieldName() {
        return fieldName;
    }

    public void setFieldName(String fieldName) {
        this.fieldName = fieldName;
    }

    public String getCompareType() {
        return compareType;
    }

    public void setCompareType(String compareType) {
        this.compareType = compareType;
    }

    public List<FilterValue> getValue() {
        return value;
    }

    public void setValue(List<FilterValue> value) {
        this.value = value;
    }

    public String getRightBracket() {
        return rightBracket;
    }

    public void setRightBracket(String rightBracket) {
        this.rightBracket = rightBracket;
    }

    public String getLogic() {
        return logic;
    }

    public void setLogic(String logic) {
        this.logic = logic;
    }
}
