/* Stand-in for the Kingdee Cosmic platform: SourceBillReport. */
package kd.bos.entity.botp.runtime;

public class SourceBillReport {
}
