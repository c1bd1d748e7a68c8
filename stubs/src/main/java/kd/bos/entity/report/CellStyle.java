/* Stand-in for the Kingdee Cosmic platform: CellStyle. */
package kd.bos.entity.report;

import java.io.Serializable;

/** Colour of one grid cell. */
public class CellStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldKey;
    private int row;
    private String backColor;
    private String foreColor;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public int getRow() {
        return row;
    }

    public void setRow(int row) {
        this.row = row;
    }

    public String getBackColor() {
        return backColor;
    }

    public void setBackColor(String backColor) {
        this.backColor = backColor;
    }

    public String getForeColor() {
        return foreColor;
    }

    public void setForeColor(String foreColor) {
        this.foreColor = foreColor;
    }

    @Override
    public String toString() {
        return fieldKey + "[" + row + "]" + (backColor == null ? "" : " back " + backColor)
                + (foreColor == null ? "" : " fore " + foreColor);
    }
}
