/* Stand-in for the Kingdee Cosmic platform: Button. */
package kd.bos.form.control;

public class Button extends Control {
}
