/* Stand-in for the Kingdee Cosmic platform: MetaCategory. */
package kd.bos.metadata.dao;

public enum MetaCategory {
    Entity, Form;
}
