/* Stand-in for the Kingdee Cosmic platform: EntryData. */
package kd.bos.form.control;

import kd.bos.dataentity.entity.DynamicObject;

public class EntryData {
    private final DynamicObject[] dataEntitys;
    private final int startIndex;
    private final int endIndex;
    private final int pageCount;

    public EntryData(DynamicObject[] dataEntitys, int startIndex, int endIndex, int pageCount) {
        this.dataEntitys = dataEntitys;
        this.startIndex = startIndex;
        this.endIndex = endIndex;
        this.pageCount = pageCount;
    }

    public DynamicObject[] getDataEntitys() {
        return dataEntitys;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public int getPageCount() {
        return pageCount;
    }
}
