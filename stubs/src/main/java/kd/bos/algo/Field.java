/* Stand-in for the Kingdee Cosmic platform: Field. */
package kd.bos.algo;

import java.io.Serializable;

/** One column of a RowMeta: its alias (name) and data type. */
public class Field implements Serializable {

    private static final long serialVersionUID = 1L;

    private String alias;
    private DataType dataType;

    public Field(String alias, DataType dataType) {
        this.alias = alias;
        this.dataType = dataType == null ? DataType.AnyType : dataType;
    }

    public String getName() {
        return alias;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public DataType getDataType() {
        return dataType;
    }

    public void setDataType(DataType dataType) {
        this.dataType = dataType;
    }

    public Field copy() {
        return new Field(alias, dataType);
    }

    @Override
    public String toString() {
        return alias + ":" + dataType;
    }
}
