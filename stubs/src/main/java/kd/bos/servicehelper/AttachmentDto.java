/* Stand-in for the Kingdee Cosmic platform: AttachmentDto. */
package kd.bos.servicehelper;

public class AttachmentDto {
    private Object id;
    private String name;
    private String resourcePath;

    public AttachmentDto() {
    }

    public AttachmentDto(Object id, String name, String resourcePath) {
        this.id = id;
        this.name = name;
        this.resourcePath = resourcePath;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getResourcePath() {
        return resourcePath;
    }
}
