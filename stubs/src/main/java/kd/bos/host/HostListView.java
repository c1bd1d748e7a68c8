/* Stand-in host: the view of an open list (its rows, selection and list events come from HostView/FormHost). */
package kd.bos.host;

import com.alibaba.fastjson.JSONObject;

import kd.bos.form.FormShowParameter;
import kd.bos.list.IListView;

public class HostListView extends HostView implements IListView {
    HostListView(FormShowParameter parameter, JSONObject meta, String entityId, HostView parent) {
        super(parameter, meta, entityId, parent);
    }
}
