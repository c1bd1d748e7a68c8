/* Stand-in for the Kingdee Cosmic platform: EntryType. */
package kd.bos.entity;

/** An entry entity: rows in table alias with columns fentryid (pk), fid (parent id), fseq. */
public class EntryType extends EntityType {

    private String parentColumn = "fid";
    private String seqColumn = "fseq";

    public EntryType() {
    }

    public EntryType(String name) {
        super(name);
        setPkColumn("fentryid");
    }

    public String getParentColumn() {
        return parentColumn;
    }

    public void setParentColumn(String parentColumn) {
        this.parentColumn = parentColumn;
    }

    public String getSeqColumn() {
        return seqColumn;
    }

    public void setSeqColumn(String seqColumn) {
        this.seqColumn = seqColumn;
    }
}
