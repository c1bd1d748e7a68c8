/* Stand-in for the Kingdee Cosmic platform: BalanceTB (a balance table: inventory balance and the like).
   Read from the balance entity's metadata: table, and "keyCols" (a list) if given, else every basedata
   and text column but the quantities. */
package kd.bos.biz.balance.model;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.db.DBRoute;

public class BalanceTB {
    private final String name;
    private final String tb;
    private final List<String> keyCols;
    private final DBRoute dbRoute;

    public BalanceTB(String name, String tb, List<String> keyCols, DBRoute dbRoute) {
        this.name = name;
        this.tb = tb;
        this.keyCols = keyCols;
        this.dbRoute = dbRoute;
    }

    public static BalanceTB getBalanceTB(String balanceEntity) {
        JSONObject meta = kd.bos.host.Metadata.json(balanceEntity);
        if (meta == null) {
            return null;
        }
        String table = meta.getString("table") == null ? "t_" + balanceEntity : meta.getString("table");
        List<String> keys = new ArrayList<>();
        JSONArray given = meta.getJSONArray("keyCols");
        if (given != null) {
            for (Object k : given) {
                keys.add(String.valueOf(k));
            }
        } else if (meta.getJSONObject("fields") != null) {
            for (String f : meta.getJSONObject("fields").keySet()) {
                String type = meta.getJSONObject("fields").getJSONObject(f).getString("type");
                if ("basedata".equals(type) || "text".equals(type)) {
                    keys.add(f);
                }
            }
        }
        return new BalanceTB(balanceEntity, table, keys, new DBRoute("scm"));
    }

    public String getName() {
        return name;
    }

    public String getTb() {
        return tb;
    }

    public List<String> getKeyCols() {
        return keyCols;
    }

    public DBRoute getDbRoute() {
        return dbRoute;
    }
}
