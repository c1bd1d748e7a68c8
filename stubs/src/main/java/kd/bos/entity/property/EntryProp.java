/* Stand-in for the Kingdee Cosmic platform: EntryProp. */
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

/** An entry (rows of an EntryType, own table with fentryid, fid, fseq). */
public class EntryProp extends DynamicCollectionProperty {
}
