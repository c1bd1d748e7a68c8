/* Stand-in for the Kingdee Cosmic platform: RowDataModel. */
package kd.bos.entity.formula;

public class RowDataModel {
}
