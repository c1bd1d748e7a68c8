/* Stand-in for the Kingdee Cosmic platform: CellStyle. */
package kd.bos.entity.report;

public class CellStyle {
}
