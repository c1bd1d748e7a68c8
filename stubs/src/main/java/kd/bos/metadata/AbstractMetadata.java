/* Stand-in for the Kingdee Cosmic platform: AbstractMetadata. */
package kd.bos.metadata;

import kd.bos.dataentity.entity.LocaleString;

/** Designer metadata of an entity or form (built by MetadataDao from the stand-in's metadata JSON). */
public class AbstractMetadata {
    private String id;
    private String key;
    private LocaleString name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public LocaleString getName() {
        return name;
    }

    public void setName(LocaleString name) {
        this.name = name;
    }
}
