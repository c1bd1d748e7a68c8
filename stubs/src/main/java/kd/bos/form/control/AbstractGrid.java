/* Stand-in for the Kingdee Cosmic platform: AbstractGrid. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.report.CellStyle;
import kd.bos.form.BindingContext;
import kd.bos.form.container.Container;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;

public class AbstractGrid extends Container {
    protected final EntryGridState entryState = new EntryGridState();
    protected final List<HyperLinkClickListener> hyperLinkListeners = new ArrayList<>();
    protected final List<EntryGridBindDataListener> dataBindListeners = new ArrayList<>();
    protected final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private boolean stopUpdateCell;
    private boolean splitPage = true;

    public EntryGridState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int row, boolean focus) {
        entryState.setSelectedRows(new int[] {row});
        if (focus) {
            entryState.setFocusRow(row);
        }
    }

    public void selectRows(int[] rows, int focusRow) {
        entryState.setSelectedRows(rows);
        entryState.setFocusRow(focusRow);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperLinkListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperLinkListeners() {
        return hyperLinkListeners;
    }

    public void addDataBindListener(EntryGridBindDataListener listener) {
        dataBindListeners.add(listener);
    }

    public List<EntryGridBindDataListener> getDataBindListeners() {
        return dataBindListeners;
    }

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public List<RowClickEventListener> getRowClickListeners() {
        return rowClickListeners;
    }

    public boolean isStopUpdateCell() {
        return stopUpdateCell;
    }

    public void setStopUpdateCell(boolean stopUpdateCell) {
        this.stopUpdateCell = stopUpdateCell;
    }

    public boolean isSplitPage() {
        return splitPage;
    }

    public void setSplitPage(boolean splitPage) {
        this.splitPage = splitPage;
    }

    /** Records each coloured cell as "field@row colour". */
    public void setCellStyle(List<CellStyle> styles) {
        // This stub only records the styles in its state map, while the platform sends them to the
        // client to colour the cells.
        List<String> cells = new ArrayList<>();
        for (CellStyle c : styles == null ? List.<CellStyle>of() : styles) {
            cells.add(c.getFieldKey() + "@" + c.getRow() + " " + c.getBackColor());
        }
        state.put("cellStyles", cells);
    }

    public void setRowBackcolor(String color, int... rows) {
        for (int r : rows) {
            state.put("rowBackcolor" + r, color);
        }
    }

    public void setRowBackcolor(String color, int row, int parentRow) {
        state.put("rowBackcolor" + parentRow + "." + row, color);
    }

    /**
     * This stub only sets a "bound" flag, while the platform binds the model's rows to the grid.
     */
    public void bindData(BindingContext ctx) {
        state.put("bound", true);
    }
}
