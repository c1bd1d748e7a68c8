/* Stand-in for the Kingdee Cosmic platform: YzjConfig (Yunzhijia integration settings). */
package kd.bos.yzj.model;

public class YzjConfig {
    private boolean enable;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
