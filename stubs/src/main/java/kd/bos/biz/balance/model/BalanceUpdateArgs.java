/* Stand-in for the Kingdee Cosmic platform: BalanceUpdateArgs (what a balance update hands its listeners).
   The balance rows touched are given as a DataSet maker over the balance table's current rows. */
package kd.bos.biz.balance.model;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.bal.util.BalQuery;
import kd.bos.orm.query.QFilter;

public class BalanceUpdateArgs {
    private final UpdateRule rule;
    private final UpdateCtx ctx;
    private final QFilter updatedRows;

    /** updatedRows: filter on the balance entity selecting the rows this update changed. */
    public BalanceUpdateArgs(UpdateRule rule, UpdateCtx ctx, QFilter updatedRows) {
        this.rule = rule;
        this.ctx = ctx;
        this.updatedRows = updatedRows;
    }

    public UpdateRule getRule() {
        return rule;
    }

    public UpdateCtx getCtx() {
        return ctx;
    }

    public DataSet getBalData4NegativeCheck(String[] cols) {
        return BalQuery.getBalData4NegativeCheck(rule.getBalanceNo(), updatedRows, cols);
    }

    /** The updated rows with the given columns (keys, quantities and others). */
    public DataSet getUpdatedSnapData(String[] keyCols, String[] qtyCols, String[] otherCols) {
        int n = (keyCols == null ? 0 : keyCols.length) + (qtyCols == null ? 0 : qtyCols.length)
                + (otherCols == null ? 0 : otherCols.length);
        String[] all = new String[n];
        int i = 0;
        for (String[] part : new String[][] {keyCols, qtyCols, otherCols}) {
            if (part != null) {
                for (String c : part) {
                    all[i++] = c;
                }
            }
        }
        return BalQuery.getBalData4NegativeCheck(rule.getBalanceNo(), updatedRows, all);
    }

    public DataSet getBalUpdatedInfo4ReserveTrans(List<String> cols) {
        return BalQuery.getBalData4NegativeCheck(rule.getBalanceNo(), updatedRows, cols.toArray(new String[0]));
    }
}
