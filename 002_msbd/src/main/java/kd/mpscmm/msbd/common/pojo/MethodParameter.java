/*
 * Holds one name/value pair of a custom parameter list, with both kept as strings. The no-argument
 * constructor and setters fill it field by field, while the two-argument constructor sets both at
 * once.
 */
package kd.mpscmm.msbd.common.pojo;

import java.io.Serializable;

/**
 * 方法（校验器、插件）自定义参数：customparameter 的一项 {name, val}
 */
public class MethodParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;

    private String val;

    public MethodParameter() {
    }

    public MethodParameter(String name, String val) {
        this.name = name;
        this.val = val;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVal() {
        return val;
    }

    public void setVal(String val) {
        this.val = val;
    }
}
