package kd.mpscmm.msbd.reserve.common.constant;

/**
 * 基础插件常用原子操作编码
 * 
 *
 */
public class OP {
    // 新增
    public static final String OP_NEW = "new";
    // 修改
    public static final String OP_MODIFY = "modify";
    // 设为默认
    public static final String OP_DEFAULT = "default";
    // 取消默认
    public static final String OP_UNDEFAULT = "undefault";
    // 删除
    public static final String OP_DELETE = "delete";
    // 保存并新增
    public static final String OP_SAVEANDNEW = "saveandnew";
    // 保存
    public static final String OP_SAVE = "save";
    // 提交
    public static final String OP_SUBMIT = "submit";
    // 提交并新增
    public static final String OP_SUBMITANDNEW = "submitandnew";
    // 撤销
    public static final String OP_UNSUBMIT = "unsubmit";
    // 审核
    public static final String OP_AUDIT = "audit";
    // 反审核
    public static final String OP_UNAUDIT = "unaudit";
    // 查看
    public static final String OP_VIEW = "view";
    // 启用
    public static final String OP_ENABLE = "enable";
    // 禁用
    public static final String OP_DISABLE = "disable";
    // 刷新
    public static final String OP_REFRESH = "refresh";
    // 插入分录
    public static final String OP_NEWENTRY = "newentry";
    // 删除分录
    public static final String OP_DELETEENTRY = "deleteentry";
    // 关闭
    public static final String OP_CLOSE = "close";
}
