package kd.mpscmm.msbd.common.pojo;

import java.io.InputStream;

/**
 * 压缩文件条目参数
 */
public class ZipParameter {

    /** 是否文件 */
    public boolean isfile;

    /** 条目名称 */
    public String name;

    /** 条目内容 */
    public InputStream stream;

    /** 压缩包内目录，为空时放在根目录 */
    public String direct;
}
