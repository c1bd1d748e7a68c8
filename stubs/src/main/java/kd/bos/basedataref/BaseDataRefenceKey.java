/* Stand-in for the Kingdee Cosmic platform: BaseDataRefenceKey (where a basedata row is referenced). */
package kd.bos.basedataref;

public class BaseDataRefenceKey {
    private final String refEntityKey;
    private final String refPropKey;

    public BaseDataRefenceKey(String refEntityKey, String refPropKey) {
        this.refEntityKey = refEntityKey;
        this.refPropKey = refPropKey;
    }

    public String getRefEntityKey() {
        return refEntityKey;
    }

    public String getRefPropKey() {
        return refPropKey;
    }

    @Override
    public String toString() {
        return refEntityKey + "." + refPropKey;
    }
}
