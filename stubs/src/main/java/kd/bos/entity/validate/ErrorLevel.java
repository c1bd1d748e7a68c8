/* Stand-in for the Kingdee Cosmic platform: ErrorLevel. */
package kd.bos.entity.validate;

public enum ErrorLevel {
    Info, Warning, Error, FatalError;

    public int getValue() {
        return ordinal();
    }
}
