/* Stand-in for the Kingdee Cosmic platform: ILogService. */
package kd.bos.log.api;

public interface ILogService {
}
