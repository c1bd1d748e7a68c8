/* Stand-in for the Kingdee Cosmic platform: MetadataService. */
package kd.bos.service.metadata;

public interface MetadataService {
    /** The client-side form metadata as a JSON string. */
    String loadClientFormMeta(String formId);
}
