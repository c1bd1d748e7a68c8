/* Stand-in for the Kingdee Cosmic platform: IPageCache. */
package kd.bos.form;

public interface IPageCache {
}
