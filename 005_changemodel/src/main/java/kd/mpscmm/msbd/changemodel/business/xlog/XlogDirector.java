/*
 * Coordinates change-log creation: the comparator computes the differences between the source bill
 * and the changed bill, and the builder turns them into log records. constructXlog must run before
 * saveXlog or the getters, because the builder's logs exist only after buildXlog.
 */
package kd.mpscmm.msbd.changemodel.business.xlog;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;

/**
 * 变更日志的指挥者：用比较器比较源单与变更后的单据，再交给构建器生成日志。
 * <p>{@link #constructXlog()} 只生成不保存（批量变更由调用方统一保存），{@link #saveXlog()} 保存生成的日志。</p>
 */
public class XlogDirector {

    private final AbstractXlogBuilder builder;

    private final AbstractBillComparator comparator;

    public XlogDirector(AbstractXlogBuilder builder, AbstractBillComparator comparator) {
        this.builder = builder;
        this.comparator = comparator;
    }

    /**
     * 比较差异并构建日志
     */
    public void constructXlog() {
        // compareDiff has to run first, since getResultMap returns the differences it computed.
        comparator.compareDiff();
        builder.buildXlog(comparator.getResultMap());
    }

    /**
     * 保存日志（先第一版，再当前版本）
     */
    public void saveXlog() {
        List<DynamicObject> xlogs = new ArrayList<>(2);
        // A null log is skipped; the first-version log is saved before the current one, in one
        // save call.
        if (getFirstVerXlog() != null) {
            xlogs.add(getFirstVerXlog());
        }
        if (getCurVerXlog() != null) {
            xlogs.add(getCurVerXlog());
        }
        // Nothing is saved when the builder produced neither log.
        if (!xlogs.isEmpty()) {
            SaveServiceHelper.save(xlogs.toArray(new DynamicObject[0]));
        }
    }

    public DynamicObject getFirstVerXlog() {
        return builder.getFirstVerXlog();
    }

    public DynamicObject getCurVerXlog() {
        return builder.getCurVerXlog();
    }
}
