/* Stand-in for the Kingdee Cosmic platform: SqlParameter. */
package kd.bos.dataentity;

import java.io.Serializable;

/** A named, typed SQL parameter (java.sql.Types); DB binds its value in order. */
public class SqlParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private int dbType;
    private Object value;

    public SqlParameter() {
    }

    public SqlParameter(int dbType, Object value) {
        this(null, dbType, value);
    }

    public SqlParameter(String name, int dbType, Object value) {
        this.name = name;
        this.dbType = dbType;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public int getDbType() {
        return dbType;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
