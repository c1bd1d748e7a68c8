/* Stand-in for the Kingdee Cosmic platform: LoadCustomControlMetasArgs. */
package kd.bos.form.events;

public class LoadCustomControlMetasArgs {
}
