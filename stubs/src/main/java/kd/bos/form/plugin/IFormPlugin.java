/* Stand-in for the Kingdee Cosmic platform: IFormPlugin. */
package kd.bos.form.plugin;

import java.util.EventObject;

import kd.bos.form.IFormView;

public interface IFormPlugin {
    void setView(IFormView view);

    IFormView getView();

    void initialize();

    void registerListener(EventObject e);

    void afterCreateNewData(EventObject e);

    void afterLoadData(EventObject e);

    void beforeBindData(EventObject e);

    void afterBindData(EventObject e);
}
