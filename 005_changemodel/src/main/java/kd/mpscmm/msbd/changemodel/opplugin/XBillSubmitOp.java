/*
 * Handles the submit of a change bill against its source bill, which the plugin looks up through a
 * business change model. Before the operation it asks for the fields that the transaction code
 * reads and adds the condition validators configured for this entity and operation. Within the
 * transaction it runs the model's "beforeXBillSubmit" hook for each bill. After the transaction it
 * marks each source bill as changing, writes a field-difference log and, when the change-resume
 * option is on, rewrites the resume detail and resume records. It then runs the "afterXBillSubmit"
 * hook. Both transaction methods look up the change model from the first bill's entity type only,
 * apply it to every bill in the batch, and do nothing when no model is found.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeResumeLogHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.common.consts.ChangeResumeFormConst;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;

/**
 * 单据变更提交的时候，记录变更日志
 * <p/>
 */
public class XBillSubmitOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the fields that endOperationTransaction reads from each bill, such as the source bill
     * id, change number, date, reason, version and valid status, to the properties loaded for the
     * operation.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 添加需加载的属性
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("changebillno");
        e.getFieldKeys().add("changebizdate");
        e.getFieldKeys().add("changereason");
        e.getFieldKeys().add("billno");
        e.getFieldKeys().add("version");
        e.getFieldKeys().add("subversion");
        e.getFieldKeys().add("validstatus");
    }

    /**
     * Adds a ConditionValidator for each condition validation that ChangeModelHelper returns for
     * this entity name and operation key. When billEntityType is null, or the list is null or
     * empty, no validator is added.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        if (billEntityType != null) {
            String opkey = (String) operateMeta.get("key");
            List<ConditionValidation> vallist = ChangeModelHelper.getValidConditionList(billEntityType.getName(), opkey);
            if (vallist != null && vallist.size() > 0) {
                // Each validation builds its own validator, so every configured condition is
                // checked separately.
                for (int i = 0; i < vallist.size(); i++) {
                    ConditionValidator XBillCV = new ConditionValidator();
                    XBillCV.setValidation(vallist.get(i).createValidate());
                    e.addValidator(XBillCV);
                }
            }
        }
    }

    /**
     * Runs the change model's "beforeXBillSubmit" plugin method on each bill, in array order,
     * inside the operation transaction.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }
        DynamicObject[] bills = e.getDataEntities();
        // 获取业务变更模型
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
        if (changeModel == null) {
            return;
        }
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            ChangeModelHelper.excutePluginMethod(changeModel, "beforeXBillSubmit", bill);
        }
    }

    /**
     * For each bill, in order: set or check the source bill's change status, build the field log,
     * write the resume detail and resume rows if enabled, then call the "afterXBillSubmit" hook.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        if (e.getDataEntities() == null || e.getDataEntities().length == 0) {
            return;
        }
        DynamicObject[] bills = e.getDataEntities();
        // 获取业务变更模型
        DynamicObject changeModel = ChangeModelHelper.getChangeModel4XBill(bills[0].getDataEntityType().getName());
        if (changeModel == null) {
            return;
        }
        // 获取操作日志单据
        String XBillLogEntityKey = "plat_xbilllog";
        if (changeModel.getDynamicObject("xbilllog") != null) {
            XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
        }
        MetadataServiceHelper.getDataEntityType(XBillLogEntityKey);
        for (int i = 0; i < bills.length; i++) {
            DynamicObject bill = bills[i];
            // 给源单标识变更
            DynamicObject srcBill = BusinessDataServiceHelper.loadSingleFromCache(bill.get("sourcebillid"),
                    (String) changeModel.getDynamicObject("srcbill").getPkValue());
            // A source bill that is not yet CHANGING is switched to CHANGING and saved. When it is
            // already CHANGING and the bill has a primary key, the code checks for a clash
            // instead.
            if (!BizChangeStatusEnum.CHANGING.getValue().equals(srcBill.get("changestatus"))) {
                srcBill.set("changestatus", BizChangeStatusEnum.CHANGING.getValue());
                SaveServiceHelper.update(new DynamicObject[] {srcBill});
            } else if (bill.getPkValue() != null) {
                // 变更单是正在变更的数据不能操作变更
                QFilter qFilter = new QFilter("changebillno", "=", bill.get("changebillno"));
                // Finds a bill of the same entity with the same change number. If it has a
                // different id, another change bill already uses that number, and a KDBizException
                // stops the submit.
                DynamicObject temp = BusinessDataServiceHelper.loadSingle(bill.getDataEntityType().getName(), "id",
                        new QFilter[] {qFilter});
                if (temp != null && !temp.getPkValue().equals(bill.getPkValue())) {
                    throw new KDBizException(ResManager.loadKDString("不能选择正在变更的数据进行变更操作。", "XBillSubmitOp_0",
                            "mpscmm-msbd-changemodel", new Object[0]));
                }
            }
            // 写入日志

            DynamicObject xBill = BusinessDataServiceHelper.loadSingleFromCache(bill.getPkValue(),
                    (String) changeModel.getDynamicObject("xbill").getPkValue());
            // The source and change bill primary keys are cast to Long, so both entities must use
            // long ids.
            long srcbillid = (Long) srcBill.getPkValue();
            String srcBillEntity = srcBill.getDataEntityType().getName();
            String srcBillNo = srcBill.getString("billno");
            // 获取版本号 赋值给变更档案
            String srcBillVersion = srcBill.getString("version");
            long xbillid = (Long) bill.getPkValue();
            String xbillno = bill.getString("changebillno");
            String xbillentity = bill.getDataEntityType().getName();
            DynamicObject creator = BusinessDataServiceHelper.loadSingleFromCache(
                    Long.valueOf(UserServiceHelper.getCurrentUserId()), "bos_user");
            Date biztime = bill.getDate("changebizdate");
            String xreason = bill.getString("changereason");
            // 添加子版本拓展
            String srcBillSubVersion = srcBill.getString("subversion");

            // These two filters pick out the resume detail rows for this exact pair of source bill
            // and change bill.
            QFilter qFilter1 = new QFilter("srcbillid", "=", srcbillid);
            QFilter qFilter2 = new QFilter("xbillid", "=", xbillid);
            String status = BizChangeStatusEnum.CHANGING.getValue();

            // The builder is given the CHANGING status and the chosen log entity key, and it
            // records the source bill and the change bill loaded from the model's "xbill" entity.
            AbstractXlogBuilder builder = new ChangeXlogBuilder(srcBill, xBill, XBillLogEntityKey, status);
            // 判断日志单据是否有设置字段。
            String[] billfields = ChangeModelHelper.getAllCanLogProperty(changeModel);
            // 系统设置字段与其所在分录的关系 从业务变更模型中字段数据包设置的字段 去设置的变更单 查找
            Map<String, Map<String, String>> entryAndOp = ChangeModelHelper.getXBillEntryAndOp(changeModel);
            // The difference log is written only when the model returns a non-null list of
            // loggable fields. The LinkedHashSet drops duplicate field names and keeps their order
            // for the comparator.
            if (billfields != null) {
                AbstractBillComparator comparator = new ChangeBillComparator(srcBill, xBill,
                        new LinkedHashSet<>(Arrays.asList(billfields)), entryAndOp);
                XlogDirector director = new XlogDirector(builder, comparator);
                director.constructXlog();
                director.saveXlog();
            }
            // The option falls back to "true" when it is not supplied. Any value other than the
            // exact string "true" skips all resume writing below, but the after-submit hook still
            // runs.
            String enableChangeResume = getOption().getVariableValue(ChangeResumeFormConst.ENABLE_CHANGERESUME, "true");
            // 开启变更档案功能时,才进行后续操作
            if ("true".equals(enableChangeResume)) {
                // 单据全量保存到变更档案子表
                EntityType changeResumeDetailET = MetadataServiceHelper
                        .getDataEntityType("msbd_changeresumedetail");
                // Existing detail rows for this source and change bill pair are deleted before the
                // new one is saved, so submitting again leaves one detail row per pair.
                DeleteServiceHelper.delete("msbd_changeresumedetail", new QFilter[] { qFilter1, qFilter2 });
                DynamicObject resumeDetailDO = new DynamicObject(changeResumeDetailET);
                resumeDetailDO.set("srcbillid", srcbillid);
                resumeDetailDO.set("srcbillno", srcBillNo);
                resumeDetailDO.set("srcbillentity", srcBillEntity); // 变更前源单单据标识
                resumeDetailDO.set("srcbillversion", srcBillVersion); // 变更前版本号
                resumeDetailDO.set("xbillid", xbillid);
                resumeDetailDO.set("xbillentity", xbillentity); // 变更单标识
                resumeDetailDO.set("xbillno", xbillno);
                resumeDetailDO.set("xbiztime", biztime);
                resumeDetailDO.set("xcreator", creator);
                resumeDetailDO.set("xreason", xreason);
                // The head and entry JSON tags hold snapshots built from the source bill and the
                // change bill. The entry snapshot also uses the model's change-bill field mapping.
                resumeDetailDO.set("crdheadjson_tag", ChangeResumeLogHelper.getBilljson(srcBill, xBill));
                resumeDetailDO
                        .set("crdentryjson_tag",
                                ChangeResumeLogHelper.getBillEntryjson(srcBill, xBill,
                                        ChangeModelHelper.getAllXBillInfoMapping(changeModel)));
                SaveServiceHelper.save(new DynamicObject[] { resumeDetailDO });
                // 单据删除变更档案中本次变更,写入变更档案
                QFilter qFilter3 = new QFilter("srcbillid", "=", srcbillid);
                QFilter qFilter4 = new QFilter("xbillid", "=", xbillid);
                QFilter qFilter5 = new QFilter("currentchangenumber", "!=", 0);
                // This removes this pair's earlier non-zero resume row so that a resubmit replaces
                // it. The version 0 baseline row is kept because the filter excludes
                // currentchangenumber 0.
                DeleteServiceHelper.delete("msbd_changeresume", new QFilter[] { qFilter3, qFilter4, qFilter5 });
                EntityType changeResumeET = MetadataServiceHelper.getDataEntityType("msbd_changeresume");
                // 如果0版本变更档案没有任何变更单,则根据本次变更单写入初始版本
                QFilter qFilterZero1 = new QFilter("srcbillid", "=", srcbillid);
                QFilter qFilterZero2 = new QFilter("currentchangenumber", "=", 0);
                boolean isExistsZero = QueryServiceHelper.exists("msbd_changeresume",
                        new QFilter[] { qFilterZero1, qFilterZero2 });
                // A baseline is created only when the source bill has no row with number 0 and its
                // version and subversion are both the string "1". With version "2" no baseline is
                // written even when none exists.
                if (isExistsZero == false) {
                    // 源单版本号与子版本号均为1时
                    if ("1".equals(srcBillVersion) && "1".equals(srcBillSubVersion)) {
                        // 根据源单生成0版本单据，单据生成变更档案
                        DynamicObject zeroXBill = ChangeModelHelper.generateXBilll(srcBillEntity, srcbillid);
                        // The generated baseline bill gets change status "D" and a change number
                        // made from the source bill number plus "_0". For example, source number
                        // SO-001 gives SO-001_0.
                        zeroXBill.set("changestatus", "D");
                        zeroXBill.set("changebillno", srcBillNo + "_0");
                        Object[] inDBZeroXBill = SaveServiceHelper.save(new DynamicObject[] { zeroXBill });
                        // The version 0 resume row is written only if the save returned a first
                        // element that is not null. Its id and number are read from that saved
                        // object.
                        if (inDBZeroXBill != null && inDBZeroXBill.length > 0 && inDBZeroXBill[0] != null) {
                            // 写入zero变更档案
                            EntityType changeReCordlist = MetadataServiceHelper.getDataEntityType("msbd_changeresume");
                            DynamicObject zeroChangeResumeDO = new DynamicObject(changeReCordlist);
                            zeroChangeResumeDO.set("xbillid", ((DynamicObject) inDBZeroXBill[0]).getPkValue());
                            zeroChangeResumeDO.set("xbillno",
                                    ((DynamicObject) inDBZeroXBill[0]).getString("changebillno"));
                            // The baseline row takes its valid status, entity, business date and
                            // creator from the current change bill, not from the generated bill.
                            zeroChangeResumeDO.set("xvalidstatus", bill.getString("validstatus"));
                            zeroChangeResumeDO.set("xbillentity", xbillentity);
                            zeroChangeResumeDO.set("xbiztime", biztime);
                            zeroChangeResumeDO.set("xcreator", creator);
                            zeroChangeResumeDO.set("srcbillid", srcbillid);
                            zeroChangeResumeDO.set("srcbillentity", srcBillEntity);
                            zeroChangeResumeDO.set("srcbillno", srcBillNo);
                            zeroChangeResumeDO.set("srcbillversion", srcBillVersion);
                            zeroChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
                            zeroChangeResumeDO.set("changemodel", changeModel.getPkValue());
                            zeroChangeResumeDO.set("currentchangenumber", 0);
                            SaveServiceHelper.save(new DynamicObject[] { zeroChangeResumeDO });
                        }
                    }
                }
                // 写入当前版本变更档案
                DynamicObject currentChangeResumeDO = new DynamicObject(changeResumeET);
                // Counts the source bill's non-zero resume rows that remain after this pair's row
                // was deleted. The new number is that count plus one, since the else branch gives
                // 1 for zero rows. For example, two earlier changes give 3, and a first change
                // gives 1.
                DynamicObjectCollection num = QueryServiceHelper.query("msbd_changeresume",
                        "currentchangenumber", new QFilter[] { qFilter3, qFilter5 },
                        "currentchangenumber");
                int currentChangeNumber = 0;
                if (num != null && num.size() > 0) {
                    currentChangeNumber = num.size() + 1;
                } else {
                    currentChangeNumber = 1;
                }
                currentChangeResumeDO.set("srcbillid", srcbillid);
                currentChangeResumeDO.set("srcbillentity", srcBillEntity);
                currentChangeResumeDO.set("srcbillno", srcBillNo);
                currentChangeResumeDO.set("srcbillversion", srcBillVersion);
                // 设置子版本
                currentChangeResumeDO.set("srcbillsubversion", srcBillSubVersion);
                currentChangeResumeDO.set("currentchangenumber", currentChangeNumber);
                currentChangeResumeDO.set("xvalidstatus", bill.getString("validstatus"));
                currentChangeResumeDO.set("xbillid", xbillid);
                currentChangeResumeDO.set("xbillentity", xbillentity);
                currentChangeResumeDO.set("xbillno", xbillno);
                currentChangeResumeDO.set("xbiztime", biztime);
                currentChangeResumeDO.set("xreason", xreason);
                currentChangeResumeDO.set("xcreator", creator);
                currentChangeResumeDO.set("changemodel", changeModel.getPkValue());
                SaveServiceHelper.save(new DynamicObject[] { currentChangeResumeDO });
            }
            // The after-submit hook runs once for each bill, after its log and resume rows have
            // been saved.
            ChangeModelHelper.excutePluginMethod(changeModel, "afterXBillSubmit", bill);
        }
    }

}
