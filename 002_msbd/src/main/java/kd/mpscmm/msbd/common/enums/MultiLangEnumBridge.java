/*
 * Subclasses the platform bridge with an identical constructor, so msbd enums can build it from
 * this package.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 枚举多语言桥：即平台的 kd.bos.bundle.MultiLangEnumBridge，供 msbd 枚举按本包名引用
 */
public class MultiLangEnumBridge extends kd.bos.bundle.MultiLangEnumBridge {

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        super(description, resourceID, systemType);
    }
}
