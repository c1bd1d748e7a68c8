/* Stand-in for the Kingdee Cosmic platform: MultiLangEnumBridge (an enum caption; the stand-in has one
   language, the given text). */
package kd.bos.bundle;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String description;
    private final String resourceId;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceId, String systemType) {
        this.description = description;
        this.resourceId = resourceId;
        this.systemType = systemType;
    }

    public String loadKDString() {
        return description;
    }

    public String getDescription() {
        return description;
    }

    public String getResourceID() {
        return resourceId;
    }

    public String getSystemType() {
        return systemType;
    }
}
