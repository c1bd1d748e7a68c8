/* Stand-in for the Kingdee Cosmic platform: UpgradeResult. */
package kd.bos.service.upgrade;

public class UpgradeResult {
}
