/* Stand-in for the Kingdee Cosmic platform: IClientViewProxy. */
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);

    Object getViewState(String key);

    void setFieldProperty(String key, String property, Object value);
}
