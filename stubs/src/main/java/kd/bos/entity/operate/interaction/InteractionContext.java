/* Stand-in for the Kingdee Cosmic platform: InteractionContext. */
package kd.bos.entity.operate.interaction;

import java.util.HashMap;
import java.util.Map;

public class InteractionContext {
    private String custShowFormId;
    private String simpleMessage;
    private final Map<String, Object> custShowParameter = new HashMap<>();

    public String getCustShowFormId() {
        return custShowFormId;
    }

    public void setCustShowFormId(String custShowFormId) {
        this.custShowFormId = custShowFormId;
    }

    public String getSimpleMessage() {
        return simpleMessage;
    }

    public void setSimpleMessage(String simpleMessage) {
        this.simpleMessage = simpleMessage;
    }

    public Map<String, Object> getCustShowParameter() {
        return custShowParameter;
    }
}
