/* Stand-in for the Kingdee Cosmic platform: BaseDataCheckRefrenceResult. */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {
}
