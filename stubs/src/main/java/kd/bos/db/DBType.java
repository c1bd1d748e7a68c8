/* Stand-in for the Kingdee Cosmic platform: DBType. */
package kd.bos.db;

/** Database kinds by number; the stand-in's H2 runs in MySQL mode and answers MySQL. */
public enum DBType {
    MSSQL(1), Oracle(2), DB2(3), PostgreSQL(4), GS(5), MySQL(6), DM(7), GS100(8), Yukon(9);

    private final int value;

    DBType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
