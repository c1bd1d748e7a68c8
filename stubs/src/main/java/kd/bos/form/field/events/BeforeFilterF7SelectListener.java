/* Stand-in for the Kingdee Cosmic platform: BeforeFilterF7SelectListener. */
package kd.bos.form.field.events;

public interface BeforeFilterF7SelectListener {
    void beforeF7Select(BeforeFilterF7SelectEvent e);
}
