/* Stand-in for the Kingdee Cosmic platform: OrmInput. */
package kd.bos.algo.input;

public class OrmInput {
}
