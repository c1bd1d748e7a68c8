/* Stand-in for the Kingdee Cosmic platform: IAmountCalculateCasePlugin. */
package kd.sdk.scmc.sm.extpoint;

public interface IAmountCalculateCasePlugin {
}
