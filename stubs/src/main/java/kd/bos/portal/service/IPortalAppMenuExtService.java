/* Stand-in for the Kingdee Cosmic platform: IPortalAppMenuExtService. */
package kd.bos.portal.service;

public interface IPortalAppMenuExtService {
}
