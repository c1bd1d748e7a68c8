/* Stand-in for the Kingdee Cosmic platform: Search. */
package kd.bos.form.control;

public class Search {
}
