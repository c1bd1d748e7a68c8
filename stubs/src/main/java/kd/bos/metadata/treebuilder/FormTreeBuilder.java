/* Stand-in for the Kingdee Cosmic platform: FormTreeBuilder. */
package kd.bos.metadata.treebuilder;

public class FormTreeBuilder {
}
