/* Stand-in for the Kingdee Cosmic platform: IUpgradeService. */
package kd.bos.service.upgrade;

public interface IUpgradeService {
}
