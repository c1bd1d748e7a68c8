/*
 * Runs after the "bizvalid" operation and writes each changed bill back into the source bill it
 * points to, then records the result. Before the operation, condition validators are built from
 * the change model's configuration. After the transaction, each bill is reloaded and its change
 * model found. The source bill then gets a new version or subversion, change status, changer and
 * date, the allowed header fields, and entry and sub-entry rows applied by change type (update,
 * cancel, add new). The source is saved, the change record's status is set to valid, a change log
 * is built, and attachments are copied between panels named in the model's custom parameters. A
 * cache of field lists is rebuilt per bill, while a cache of attachment panel keys is shared
 * across the whole batch.
 */
package kd.mpscmm.msbd.changemodel.opplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LinkEntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.validation.ConditionValidation;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.ConditionValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.mpscmm.msbd.changemodel.business.helper.AttachmentsHelper;
import kd.mpscmm.msbd.changemodel.business.helper.ChangeModelHelper;
import kd.mpscmm.msbd.changemodel.business.xlog.XlogDirector;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.AbstractXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.builder.ChangeXlogBuilder;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.AbstractBillComparator;
import kd.mpscmm.msbd.changemodel.business.xlog.comparator.ChangeBillComparator;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeStatusEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizChangeTypeEnum;
import kd.mpscmm.msbd.changemodel.common.enums.BizValidStatusEnum;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 描述：实现自动把变型单回写到源单的数据中，可自动并更正源单版本
 */
public class XBillBizValidOp extends AbstractOperationServicePlugIn {
    
    /**
     * Records timing milestones for each bill and the warnings raised when a version string cannot
     * be parsed.
     */
    private static final Log LOGGER = LogFactory.getLog(XBillBizValidOp.class);

    /**
     * Asks the framework to load the source pointer, change bill number, status and rowcancel
     * fields on the entities handed to this operation, along with the fields the parent adds.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("sourcebillentity");
        e.getFieldKeys().add("sourcebillid");
        e.getFieldKeys().add("changebillno");
        e.getFieldKeys().add("xvalidstatus");
        e.getFieldKeys().add("rowcancel");
    }

    /**
     * 描述：添加单据内部校验器
     * 
     * @param e
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // billEntityType and operateMeta are inherited state; when there is no entity type, no
        // validators are added.
        super.onAddValidators(e);
        if (billEntityType != null) {
            // The operation key, together with the entity name, selects which configured
            // validation rules apply.
            String opkey = (String) operateMeta.get("key");
            // 获取内部校验规则配置，生成单据业务校验器
            List<ConditionValidation> vallist = ChangeModelHelper
                    .getValidConditionList(billEntityType.getName(), opkey);
            // Each configured ConditionValidation becomes its own ConditionValidator, so a null or
            // empty list adds nothing and the operation runs with only the parent's validators.
            if (vallist != null && vallist.size() > 0) {
                for (int i = 0; i < vallist.size(); i++) {
                    ConditionValidator XBillBizValidCV = new ConditionValidator();
                    XBillBizValidCV.setValidation(vallist.get(i).createValidate());
                    e.addValidator(XBillBizValidCV);
                }
            }
        }
    }

    /**
     * 在操作事务结束后执行。 1、将变型单数据回写源单，更新源单版本，生成日志。 2、将变更记录的内部校验状态更新为已内部校验。 3、按配置复制附件。
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Every other operation key, and a call with no data entities, returns at once, so
        // write-back happens only for bizvalid.
        if (!"bizvalid".equals(e.getOperationKey()) || CommonUtils.isNull(e.getDataEntities())) {
            return;
        }
        // Taken once before the loop, so the finishUse figure logged for the second and later
        // bills is cumulative from the first bill's start.
        Long beginTime = System.currentTimeMillis();
        LOGGER.info("BizValidPerformance--BeginTime: "+new Date(beginTime));
        // The operation's entities serve only as keys here; each one is reloaded in full below.
        DynamicObject[] bills = e.getDataEntities();
        // 单据-》附件面板ID 映射
        Map<String, Set<String>> panelsMap = new HashMap<>(16);
        for (DynamicObject bill : bills) {
            // Reloads the bill by primary key and entity name so that all header and entry fields
            // are present, not only the prepared ones.
            bill = BusinessDataServiceHelper.loadSingle(bill.getPkValue(),
                    bill.getDynamicObjectType().getName());
            // The change model is looked up by the bill's entity name; bills whose entity has no
            // model are skipped without any write-back.
            DynamicObject changeModel = ChangeModelHelper
                    .getChangeModel4XBill(bill.getDataEntityType().getName());
            if (CommonUtils.isNull(changeModel)) {
                continue;
            }
            String sourcebillentity = bill.getString("sourcebillentity");
            Long sourcebillid = bill.getLong("sourcebillid");
            // A bill with no source entity or source id has nothing to write back to and is
            // skipped.
            if (sourcebillid == null || sourcebillentity == null) {
                continue;
            }
            // The source is loaded by id and entity name; a null result means the source row no
            // longer exists, so the bill is skipped.
            DynamicObject srcBill = BusinessDataServiceHelper
                    .loadSingle(sourcebillid, sourcebillentity);
            if (CommonUtils.isNull(srcBill)) {// 源单已被删除
                continue;
            }
            // 处理主版本、子版本
            if (!changeModel.getBoolean("isnotupdateversion")) {// 更新主版本
                String version = srcBill.getString("version");
                // Null, empty, "0", and values starting with "0." or "1." are all treated as "1",
                // so "1.3" becomes "2". A value of "3" becomes "4".
                if (version == null || version.length() == 0 || version.equals("0")
                        || version.startsWith("0.") || version.startsWith("1.")) {
                    version = "1";
                }
                int newVersion = 1;
                try {
                    // A string Integer.parseInt rejects leaves newVersion at its initial 1 and
                    // logs a warning instead of failing the bill.
                    newVersion = Integer.parseInt(version) + 1;
                } catch (NumberFormatException ee) {
                    LOGGER.warn(ee);
                }
                // Version numbers are stored back as strings.
                srcBill.set("version", String.valueOf(newVersion));
                srcBill.set("subversion", "1");
            } else {// 仅更新子版本
                // The same normalisation as the main version: null, empty, "0", "0.x" and "1.x"
                // count as "1". For example, "4" becomes "5".
                String subversion = srcBill.getString("subversion");
                if (subversion == null || subversion.length() == 0 || subversion.equals("0")
                        || subversion.startsWith("0.") || subversion.startsWith("1.")) {
                    subversion = "1";
                }
                int newSubVersion = 1;
                try {
                    newSubVersion = Integer.parseInt(subversion) + 1;
                } catch (NumberFormatException ee) {
                    LOGGER.warn(ee);
                }
                // The main version is left unchanged on this path.
                srcBill.set("subversion", String.valueOf(newSubVersion));
            }
            // 更新变更状态
            srcBill.set("changestatus", BizChangeStatusEnum.CHANGED.getValue());
            // 更新变更人
            srcBill.set("changer", BusinessDataServiceHelper
                    .loadSingle(UserServiceHelper.getCurrentUserId(), "bos_user"));
            // 更新变更日期
            srcBill.set("changedate", new Date(System.currentTimeMillis()));
            // Header fields the change model allows to be written back, taken from the changed
            // bill's type.
            String[] enablePropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType());
            
            // Property metadata comes from the source bill's type and is used only to tell
            // large-text and multi-basedata fields apart.
            DataEntityPropertyCollection headProps= srcBill.getDynamicObjectType().getProperties();
            for (String enableProperty : enablePropertys) {
                try {
                    // Old and new values are read first, so that only fields that really differ
                    // get written.
                    Object oldObject = srcBill.get(enableProperty);
                    Object newObject = bill.get(enableProperty);
                    IDataEntityProperty prop=(IDataEntityProperty)headProps.get(enableProperty);
                    // For large-text fields, the comparison uses the companion "_tag" values
                    // instead of the field itself.
                    if(prop instanceof LargeTextProp) {
                        oldObject = srcBill.get(enableProperty+"_tag");
                        newObject = bill.get(enableProperty+"_tag");
                    }
                    // CommonUtils.isRealChanged decides whether to copy, so unchanged header
                    // fields are left as they are on the source.
                    if (CommonUtils.isRealChanged(oldObject, newObject)) {
                        srcBill.set(enableProperty, bill.get(enableProperty));
                        // The "_tag" companion is copied along with the main value, keeping the
                        // pair consistent on the source.
                        if(prop instanceof LargeTextProp) {
                            srcBill.set(enableProperty+"_tag", bill.get(enableProperty+"_tag"));
                        }
                        // For multi-basedata fields, the value set above is replaced by the
                        // collection ChangeModelHelper.copyNewMulBaseData builds from the changed
                        // bill's rows.
                        if (prop instanceof MulBasedataProp) {
                            DynamicObjectCollection xRows = (DynamicObjectCollection) bill.get(enableProperty);
                            DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                            srcBill.set(enableProperty, rows);
                        }
                    }
                } catch (Exception ex) {
                    // A failure on one header field skips only that field; the rest are still
                    // written back.
                    continue;
                }
            }
            
            // Marks the end of header write-back for the timing log.
            Long finishBillHeadValueTime = System.currentTimeMillis();
            LOGGER.info("BizValidPerformance--finishBillHeadValueTime: "+new Date(finishBillHeadValueTime));
            LOGGER.info("BizValidPerformance--finishBillHeadValueUse: "+(finishBillHeadValueTime-beginTime)+"ms");
            //按照单据的所有 分录class, 生成源单对应的每一行
            List<EntityType> xBillentryEntitys = ChangeModelHelper.getChildEntities(bill.getDataEntityType());
            // Caches entry or sub-entry key to write-back field list. It is rebuilt for each bill,
            // and a null lookup result is not cached, so that lookup repeats.
            Map<String/*分录*/, String[]/*可回写的字段*/> enableWBEntryPropertysMap = new HashMap<>(1024);
            // Entry types come from ChangeModelHelper.getChildEntities and are walked in the order
            // it returns them.
            for (EntityType xBillentryEntity : xBillentryEntitys) {
                String xBillEntryEntityKey = xBillentryEntity.getName();
                // The mapping gives the names of this entry's "changetype" and "srcid" fields,
                // plus an optional "rowcancel" flag. It is fetched again for every entry.
                Map<String, String> fieldmap = getXBillEntryAndField(changeModel).get(xBillEntryEntityKey);
               
                String[] enableEntryPropertys = null;
                // Reuses a field list already built for this key, which also spares sub-entries
                // met under many rows a repeated lookup.
                String[] xBillEntryEntityInfo = enableWBEntryPropertysMap.get(xBillEntryEntityKey);
                if(xBillEntryEntityInfo!=null) {
                    enableEntryPropertys = xBillEntryEntityInfo;
                }
                else {
                    enableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(),xBillEntryEntityKey);
                    if(enableEntryPropertys!=null) {
                        enableWBEntryPropertysMap.put( xBillEntryEntityKey, enableEntryPropertys);
                    }
                }
                // Only types whose class is exactly EntryType are walked at this level. Nested
                // collections are reached through their parent rows further down.
                if (xBillentryEntity.getClass() == EntryType.class) {
                    DynamicObjectCollection xBillEntrys = bill.getDynamicObjectCollection(xBillEntryEntityKey);
                    // A missing collection, no write-back fields, or no field mapping means this
                    // entry is skipped entirely.
                    if (CommonUtils.isNull(xBillEntrys) || CommonUtils.isNull(enableEntryPropertys) || CommonUtils.isNull(fieldmap) ) {
                        // 记录中的该分录下无数据
                        continue;
                    }
                  //对新单分录中的所有行根据fieldmap中的配置，得到原单分录中的相同ID行
                    DynamicObjectCollection srcBillEntrys = srcBill.getDynamicObjectCollection(xBillentryEntity.getName());
                    // Source entry property metadata, used to recognise large-text and
                    // multi-basedata fields when copying.
                    DataEntityPropertyCollection entryProps= srcBillEntrys.getDynamicObjectType().getProperties();
                    for (DynamicObject xBillEntry : xBillEntrys) {
                        // Each changed row's change type, read from the mapped changetype field,
                        // picks one of three branches: update, cancel or add new.
                        if (BizChangeTypeEnum.UPDATE.getValue()
                                .equals(xBillEntry.get(fieldmap.get("changetype")))) {
                            // 修改为更新：获取原单中的行（两者ID应该一样）
                            for (DynamicObject srcBillEntry : srcBillEntrys) {
                                // A source row matches when its id equals the value in the changed
                                // row's mapped srcid field.
                                if (srcBillEntry.getLong("id") == xBillEntry
                                        .getLong(fieldmap.get("srcid"))) {
                                    // 更新原单中的行可回写字段
                                    for (String entryProperty : enableEntryPropertys) {
                                        // Unlike the header, entry fields are copied without a
                                        // change check, so every write-back field is overwritten
                                        // on the matching row.
                                        srcBillEntry.set(entryProperty, xBillEntry.get(entryProperty));
                                        IDataEntityProperty prop=(IDataEntityProperty)entryProps.get(entryProperty);
                                        if(prop instanceof LargeTextProp) {
                                            srcBillEntry.set(entryProperty+"_tag", xBillEntry.get(entryProperty+"_tag"));
                                        }
                                        // Multi-basedata values are replaced by the collection
                                        // copyNewMulBaseData builds, rather than the changed row's
                                        // own collection.
                                        if (prop instanceof MulBasedataProp) {
                                            DynamicObjectCollection xRows = (DynamicObjectCollection) xBillEntry.get(entryProperty);
                                            DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                            srcBillEntry.set(entryProperty, rows);
                                        }
                                    }
                                    // After the scalar fields, the changed row's nested
                                    // collections (other than multi-basedata ones) are treated as
                                    // sub-entries of the matched source row.
                                    for (IDataEntityProperty entityProperty : xBillEntry.getDataEntityType()
                                            .getProperties()) {
                                        String entityProName = entityProperty.getName();
                                        if(xBillEntry.get(entityProName)instanceof DynamicObjectCollection && !(xBillEntry.get(entityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                            String[] subEnableEntryPropertys = null;
                                            // The sub-entry field list is keyed by the collection
                                            // property name and shares the cache with the
                                            // top-level entries.
                                            String[] tempInfo = enableWBEntryPropertysMap.get(entityProName);
                                            if(tempInfo!=null) {
                                                subEnableEntryPropertys = tempInfo;
                                            }
                                            else {
                                                subEnableEntryPropertys = ChangeModelHelper.getCanWritebackProperty(bill.getDynamicObjectType(),entityProName);
                                                if(subEnableEntryPropertys!=null) {
                                                    enableWBEntryPropertysMap.put( entityProName, subEnableEntryPropertys);
                                                }
                                            }
                                            Map<String, String> subfieldmap = getXBillEntryAndField(changeModel).get(entityProName);
                                            // A sub-entry with no write-back fields or no field
                                            // mapping is skipped, leaving the source row's
                                            // sub-rows unchanged.
                                            if(subEnableEntryPropertys == null || subEnableEntryPropertys.length==0 
                                                    || subfieldmap == null || subfieldmap.size()==0 
                                                    ) {
                                                continue;
                                            }
                                            // Changed sub-rows are applied to the same-named
                                            // collection on the matched source row.
                                            DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection) xBillEntry.get(entityProName);
                                            DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(entityProName);
                                            DataEntityPropertyCollection subProps= subSrcBillEntrys.getDynamicObjectType().getProperties();
                                            for (DynamicObject subXBillEntry : subXBillEntrys) {
                                                // Cancel removes the source sub-row whose id equals
                                                // the changed sub-row's srcid value; with no match,
                                                // nothing is removed.
                                                if (BizChangeTypeEnum.CANCEL.getValue()
                                                        .equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                    for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                        if (subSrcBillEntry.getLong("id") == subXBillEntry
                                                                .getLong(subfieldmap.get("srcid"))) {
                                                            subSrcBillEntrys.remove(subSrcBillEntry);
                                                            // Breaking straight after the remove stops the
                                                            // for-each over the same collection from going past
                                                            // the modification.
                                                            break;
                                                        }
                                                    }
                                                    continue;
                                                }
                                                // Add-new appends an empty sub-row to the source and
                                                // fills it from the changed sub-row.
                                                if (BizChangeTypeEnum.ADDNEW.getValue().equals(subXBillEntry.get(subfieldmap.get("changetype")))){
                                                    DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                                    // 原单新增行，将变型的行ID写入源单行srcid，变型行修改为“修改”
                                                    subXBillEntry.set(subfieldmap.get("srcid"),
                                                            subXBillEntry.getPkValue());
                                                    for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType()
                                                            .getProperties()) {
                                                        String subEntityProName = subEntityProperty.getName();
                                                        // Nested collections and link-entry values are not
                                                        // copied, but multi-basedata collections are.
                                                        if(((subXBillEntry.get(subEntityProName) instanceof DynamicObjectCollection) || (subXBillEntry.get(subEntityProName) instanceof LinkEntryProp)) 
                                                                && !(subXBillEntry.get(subEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                                            continue;
                                                        }
                                                        try {
                                                            // The new source sub-row's change type is set to
                                                            // update rather than add new.
                                                            if (subEntityProName.equals(subfieldmap.get("changetype"))){
                                                                subSrcBillEntry.set(subEntityProName,BizChangeTypeEnum.UPDATE.getValue());                                                                
                                                            }else {
                                                                // Every other property is copied as is, and the
                                                                // "_tag" companion is copied for large-text
                                                                // properties. A property that fails to copy is
                                                                // skipped silently.
                                                                subSrcBillEntry.set(subEntityProName, subXBillEntry.get(subEntityProName));
                                                                if(subEntityProperty instanceof LargeTextProp) {
                                                                    subSrcBillEntry.set(subEntityProName+"_tag", subXBillEntry.get(subEntityProName+"_tag"));
                                                                }
                                                            }
                                                        } catch (Exception ex) {
                                                        }
                                                    }
                                                    continue;
                                                }
                                                // Update copies the sub-entry write-back fields onto
                                                // each source sub-row whose id matches. There is no
                                                // break, so every source sub-row is scanned.
                                                if (BizChangeTypeEnum.UPDATE.getValue()
                                                        .equals(subXBillEntry.get(subfieldmap.get("changetype")))) {
                                                    for (DynamicObject subSrcBillEntry : subSrcBillEntrys) {
                                                        if (subSrcBillEntry.getLong("id") == subXBillEntry
                                                                .getLong(subfieldmap.get("srcid"))) {

                                                            for(String subEnableEntryProperty:subEnableEntryPropertys) {
                                                                subSrcBillEntry.set(subEnableEntryProperty, subXBillEntry.get(subEnableEntryProperty));                                                                
                                                                // Property kinds are checked against the source
                                                                // sub-entry type, mirroring the top-level update
                                                                // branch.
                                                                IDataEntityProperty subEntityProperty=((IDataEntityProperty)subProps.get(subEnableEntryProperty));
                                                                if(subEntityProperty instanceof LargeTextProp) {
                                                                    subSrcBillEntry.set(subEnableEntryProperty+"_tag", subXBillEntry.get(subEnableEntryProperty+"_tag"));
                                                                }
                                                                if (subEntityProperty instanceof MulBasedataProp) {
                                                                    DynamicObjectCollection xRows = (DynamicObjectCollection) subXBillEntry.get(subEnableEntryProperty);
                                                                    DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                                                    subSrcBillEntry.set(subEnableEntryProperty, rows);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    // Only the first source row with a matching id is updated,
                                    // together with its sub-entries.
                                    break;
                                }
                            }
                        } else if (BizChangeTypeEnum.CANCEL.getValue()
                                .equals(xBillEntry.get(fieldmap.get("changetype")))) {
                         // 修改为取消：原单中的该行（两者ID应该一样）删除掉          
                            String rowCancel = fieldmap.get("rowcancel");
                            if(rowCancel!=null && !Boolean.parseBoolean(rowCancel)) {
                                //配置值为false时，不对该行删减
                                continue;
                            }
                            // The source row whose id equals the changed row's srcid value is
                            // removed; when no row matches, the source entry is unchanged.
                            for (DynamicObject srcBillEntry : srcBillEntrys) {
                                
                                if (srcBillEntry.getLong("id") == xBillEntry
                                        .getLong(fieldmap.get("srcid"))) {
                                   // The break follows the remove so the loop stops after
                                   // modifying the collection. If the remove throws, the error is
                                   // swallowed and scanning goes on.
                                   try {
                                       srcBillEntrys.remove(srcBillEntry);
                                       break;
                                   }
                                   catch(Exception ex) {
                                       
                                   }
                                }
                            }
                            // Cancelled rows need no further handling.
                            continue;
                        } else if (BizChangeTypeEnum.ADDNEW.getValue()
                                .equals(xBillEntry.get(fieldmap.get("changetype")))) {
                            //  修改为新增：新增一行，并将变型行的ID写入其中srcid字段
                            DynamicObject srcBillEntry = srcBillEntrys.addNew();
                            // 原单新增行，将变型的行ID写入源单行srcid，变型行修改为“修改”
                            xBillEntry.set(fieldmap.get("srcid"), xBillEntry.getPkValue());
                            for (IDataEntityProperty entityProperty : srcBillEntry
                                    .getDataEntityType().getProperties()) {
                                // Each property is copied inside its own try, so a failing
                                // property is skipped without stopping the rest of the row.
                                try {
                                    String newEntityProName = entityProperty.getName();
                                    // Nested collections and link-entry values are left out of the
                                    // scalar copy; they are handled by the sub-entry step below.
                                    if (((xBillEntry.get(newEntityProName) instanceof DynamicObjectCollection) || (xBillEntry.get(newEntityProName) instanceof LinkEntryProp)) &&
                                            !(xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                        //非内容字段，跳过设值
                                    }else {
                                        // The configured changetype column is written as update,
                                        // so the new source row reads as an existing row.
                                        if (newEntityProName.equals(fieldmap.get("changetype"))) {//改为修改
                                            srcBillEntry.set(newEntityProName,
                                                    BizChangeTypeEnum.UPDATE.getValue());
                                        } else {
                                            srcBillEntry.set(newEntityProName,
                                                    xBillEntry.get(newEntityProName));
                                            // Kind checks use the source entry's property
                                            // metadata, so only properties known there get the
                                            // "_tag" or multi-basedata treatment.
                                            IDataEntityProperty prop=(IDataEntityProperty)entryProps.get(newEntityProName);
                                            if(prop instanceof LargeTextProp) {
                                                srcBillEntry.set(newEntityProName+"_tag", xBillEntry.get(newEntityProName+"_tag"));
                                            }
                                            if (prop instanceof MulBasedataProp) {
                                                DynamicObjectCollection xRows = (DynamicObjectCollection) xBillEntry.get(newEntityProName);
                                                DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                                srcBillEntry.set(newEntityProName, rows);
                                            }
                                        }
                                    }
                                    
                                    // For a newly added row, every changed sub-row is appended to
                                    // the new source row's sub-entry, whatever its own change
                                    // type.
                                    if(xBillEntry.get(newEntityProName)instanceof DynamicObjectCollection && !(xBillEntry.get(newEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                        Map<String, String> newSubFieldmap = getXBillEntryAndField(changeModel).get(newEntityProName);
                                        // This sub-entry's changetype field name may be empty, in
                                        // which case no column is rewritten to update.
                                        String subEntityChangeTypePro=newSubFieldmap.get("changetype");
                                        DynamicObjectCollection subXBillEntrys = (DynamicObjectCollection) xBillEntry.get(newEntityProName);                                                                                    
                                        DynamicObjectCollection subSrcBillEntrys = srcBillEntry.getDynamicObjectCollection(newEntityProName);
                                        for (DynamicObject subXBillEntry : subXBillEntrys) {
                                            // Each new source sub-row is appended before its
                                            // fields are filled.
                                            DynamicObject subSrcBillEntry = subSrcBillEntrys.addNew();
                                            // 原单新增行，将变型的行ID写入源单行srcid
                                            subXBillEntry.set(newSubFieldmap.get("srcid"),  subXBillEntry.getPkValue());
                                            for (IDataEntityProperty subEntityProperty : subSrcBillEntry.getDataEntityType().getProperties()) {
                                                String newSubEntityProName = subEntityProperty.getName();
                                                // Collections and link-entry values are skipped here
                                                // too, apart from multi-basedata collections.
                                                if(((subXBillEntry.get(newSubEntityProName) instanceof DynamicObjectCollection) || (subXBillEntry.get(newSubEntityProName) instanceof LinkEntryProp)) &&
                                                        !(subXBillEntry.get(newSubEntityProName) instanceof MulBasedataDynamicObjectCollection)) {
                                                    continue;
                                                }
                                                // The changetype column, when one is configured,
                                                // becomes update instead of the changed sub-row's
                                                // value.
                                                if (StringUtils.isNotEmpty(subEntityChangeTypePro) && subEntityChangeTypePro.equals(newSubEntityProName)){
                                                    subSrcBillEntry.set(newSubEntityProName,BizChangeTypeEnum.UPDATE.getValue());
                                                }
                                                else {
                                                    // Other fields are copied as they are, with the
                                                    // "_tag" companion for large text and a fresh
                                                    // collection for multi-basedata.
                                                    subSrcBillEntry.set(newSubEntityProName, subXBillEntry.get(newSubEntityProName));
                                                    if(subEntityProperty instanceof LargeTextProp) {
                                                        subSrcBillEntry.set(newSubEntityProName+"_tag", subXBillEntry.get(newSubEntityProName+"_tag"));
                                                    }
                                                    if (subEntityProperty instanceof MulBasedataProp) {
                                                        DynamicObjectCollection xRows = (DynamicObjectCollection) subXBillEntry.get(newSubEntityProName);
                                                        DynamicObjectCollection rows = ChangeModelHelper.copyNewMulBaseData(xRows);
                                                        subSrcBillEntry.set(newSubEntityProName, rows);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                    
                                } catch (Exception ex) {

                                }
                            }
                        }
                    }
                }
            }
            // Marks the end of entry write-back for the timing log; the next step saves the
            // updated source bill.
            long finishBillEntryValueTime = System.currentTimeMillis();
            LOGGER.info("BizValidPerformance--finishBillEntryValueTime: "+new Date(finishBillEntryValueTime));
            LOGGER.info("BizValidPerformance--finishBillEntryValueUse: "+(finishBillEntryValueTime-finishBillHeadValueTime)+"ms");
            // 保存该源单据
            SaveServiceHelper.save(new DynamicObject[] { srcBill });
            // finishUse is measured from the batch start time, not from this bill's start.
            long finishTime = System.currentTimeMillis();
            LOGGER.info("BizValidPerformance--finishTime: "+new Date(finishTime));
            LOGGER.info("BizValidPerformance--finishUse: "+(finishTime-beginTime)+"ms");
            // 将变型记录的内部校验状态修改为“已内部校验”
            QFilter qFilter = new QFilter("xbillid", "in", bill.getPkValue());
            // Loads the change record whose xbillid is this bill's key, reading only its status
            // field. The record is updated only while its status is still unvalid, so a second run
            // leaves it unchanged.
            DynamicObject changeReCordObj = BusinessDataServiceHelper.loadSingle(
                    "msbd_changeresume", "xvalidstatus", new QFilter[] { qFilter });
            if (!CommonUtils.isNull(changeReCordObj)) {
                String xValidStatus = (String) changeReCordObj.get("xvalidstatus");
                // The read value is compared directly against the unvalid status value.
                if (xValidStatus.equals(BizValidStatusEnum.UNVALID.getValue())) {
                    changeReCordObj.set("xvalidstatus", BizValidStatusEnum.VALID.getValue());
                    SaveServiceHelper.update(new DynamicObject[] { changeReCordObj });
                }
            }

            // 以下：生成变更日志
            String XBillLogEntityKey = "plat_xbilllog";
            // The log entity defaults to "plat_xbilllog". If the change model references a log
            // form, that object's primary key is used as the entity key instead.
            if (changeModel.getDynamicObject("xbilllog") != null) {
                XBillLogEntityKey = (String) changeModel.getDynamicObject("xbilllog").getPkValue();
            }
            // The builder receives the source bill as already written back, together with the
            // changed bill and the changed status.
            String status = BizChangeStatusEnum.CHANGED.getValue();
            // Log fields are the model's loggable properties; entries are compared using the same
            // entry-to-field configuration.
            AbstractXlogBuilder builder = new ChangeXlogBuilder(srcBill, bill,
                    XBillLogEntityKey, status);
            // 获取日志相关字段
            String[] billfields = ChangeModelHelper.getAllCanLogProperty(changeModel);
            Map<String, Map<String, String>> entryAndOp = ChangeModelHelper
                    .getXBillEntryAndOp(changeModel);
            // No log is built when the model gives no loggable fields. The LinkedHashSet keeps the
            // configured order and drops duplicate names.
            if (billfields != null) {
                AbstractBillComparator comparator = new ChangeBillComparator(srcBill, bill,
                        new LinkedHashSet<>(Arrays.asList(billfields)), entryAndOp);
                // constructXlog must come before saveXlog so that the log is built from the
                // comparison before it is stored.
                XlogDirector director = new XlogDirector(builder, comparator);
                director.constructXlog();
                director.saveXlog();
            }
            
            // 以下：复制附件
            
            String customParameter = changeModel.getString("customparameter_tag");
            
            
            // Both maps are keyed by parameter name, such as "srcattachkey1" or
            // "changeattachkey1", with the panel key as the value.
            Map<String, String> srcAttachKeyMap = new HashMap<>(16);//源单附件面板
            Map<String, String> changeAttachKeyMap = new HashMap<>(16);//变型单附件面板
            // customparameter_tag is parsed as a JSON list of objects with "name" and "val".
            // Entries whose names start with the two prefixes are collected, and all others are
            // ignored.
            if (StringUtils.isNotBlank(customParameter)) {
                try {
                    List<Map<String, String>> customParameters = SerializationUtils.fromJsonString(customParameter, List.class);
                    if (customParameters != null && !customParameters.isEmpty()) {
                        for(Map<String, String> map : customParameters) {
                            if(map.get("name") != null && map.get("name").startsWith("srcattachkey")) {
                                srcAttachKeyMap.put(map.get("name"), map.get("val"));
                            }
                            if(map.get("name") != null && map.get("name").startsWith("changeattachkey")) {
                                changeAttachKeyMap.put(map.get("name"), map.get("val"));
                            }
                        }
                    }
                } catch (Exception ee) {
                    // A parse failure throws a KDBizException, which stops the remaining bills in
                    // this call.
                    String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置不正确，请检查。", "XBillBizValidOp_0", "mpscmm-msbd-changemodel");
                    throw new KDBizException(errMsg);
                }
            }
            // Copying needs at least one source and one changed-bill panel parameter; otherwise
            // this bill's processing ends here.
            if(srcAttachKeyMap.isEmpty() || changeAttachKeyMap.isEmpty()) {//源单和变型单同时配置，才能复制
                continue;
            }
            
            // Panel keys are read from form metadata once per form id and then reused from
            // panelsMap for the rest of the batch.
            Set<String> changeAttachPanels = panelsMap.get(bill.getDataEntityType().getName());
            if(changeAttachPanels == null) {
                changeAttachPanels = getAttachmentPanels(bill.getDataEntityType().getName());
                panelsMap.put(bill.getDataEntityType().getName(), changeAttachPanels);
            }
            Set<String> srcAttachPanels = panelsMap.get(sourcebillentity);
            if(srcAttachPanels == null) {
                srcAttachPanels = getAttachmentPanels(sourcebillentity);
                panelsMap.put(sourcebillentity, srcAttachPanels);
            }
            // Each copied attachment gets a remark with the changed bill number formatted into the
            // localised text.
            String billNo = bill.getString("changebillno");
            // The remark is built once per bill and reused for every panel pair.
            String appendRemark = String.format(ResManager.loadKDString("由变更单%1$s反写生成。", "XBillBizValidOp_2", "mpscmm-msbd-changemodel"), billNo);
            // Each source parameter is paired with the changed-bill parameter that has the same
            // suffix. For example, "srcattachkey2" pairs with "changeattachkey2".
            for(Map.Entry<String, String> entry : srcAttachKeyMap.entrySet()) {
                String srcAttachParam = entry.getKey();
                String srcAttachKey = entry.getValue();
                String changeAttachParam = "changeattachkey" + srcAttachParam.substring("srcattachkey".length());
                String changeAttachKey = changeAttachKeyMap.get(changeAttachParam);
                // Pairs with a missing or blank key on either side are skipped rather than treated
                // as errors.
                if(changeAttachKey == null || StringUtils.isBlank(changeAttachKey)
                        || StringUtils.isBlank(srcAttachKey)) {//源单和变型单同时配置，才能复制
                    continue;
                }
                // A configured panel key that is not on its form throws a KDBizException. By then
                // this bill's source save, status update and log are already done.
                if(!changeAttachPanels.contains(changeAttachKey) || !srcAttachPanels.contains(srcAttachKey)) { 
                    String errMsg = ResManager.loadKDString("变更方案“自定义参数”配置的附件面板在单据中不存在，请检查。", "XBillBizValidOp_1", "mpscmm-msbd-changemodel");
                    throw new KDBizException(errMsg);
                }
                // Each panel copy runs in a newly started transaction, and the handle is closed
                // when the try block ends.
                try(TXHandle tx = TX.requiresNew()){
                    AttachmentsHelper.copyAttachments(bill.getDataEntityType().getName(), bill.getPkValue()
                                                        , changeAttachKey, sourcebillentity, srcBill.getPkValue(), srcAttachKey, appendRemark);
                }
            }
            
        }
    }
    
    /**
     * Reads the runtime form metadata for the form id and collects the keys of its attachment
     * panels. Any failure returns an empty set, which makes the panel check in the copy step fail.
     */
    private Set<String> getAttachmentPanels(String formId) {
        Set<String> attachmentPanels = new HashSet<>(16);
        try {
            FormMetadata formMetadata  = (FormMetadata) MetadataDao.readRuntimeMeta(MetadataDao.getIdByNumber(formId, MetaCategory.Form), MetaCategory.Form);
            List<ControlAp<?>> allAps = formMetadata.getItems();
            if (allAps != null && !allAps.isEmpty()) {
                for (ControlAp<?> item : allAps) {
                    if (item instanceof AttachmentPanelAp) {
                        attachmentPanels.add(item.getKey());
                    }
                }
            }
        } catch (Exception ee) {
        }
        return attachmentPanels;
    }

    /**
     * Returns the change model's entry-to-field configuration from ChangeModelHelper. When that is
     * empty, it returns one default mapping for "billentry", whose changetype field is
     * "billentrychangetype" and whose srcid field is "billentrysrcid". The default has no
     * "rowcancel" entry, so cancelled rows are removed.
     */
    protected Map<String, Map<String, String>> getXBillEntryAndField(DynamicObject changeModel) {
        Map<String, Map<String, String>> result = new HashMap<>();
        //先获取变型单的分录和字段配置，无配置时使用默认分录配置
        result = ChangeModelHelper.getXBillEntryAndOp(changeModel);
        if (result.size() != 0) {
           return result;
        }
        Map<String, String> value = new HashMap<>();
        value.put("entity", "billentry");
        value.put("changetype", "billentrychangetype");
        value.put("srcid", "billentrysrcid");
        result.put(value.get("entity"), value);
        return result;
    }

    /**
     * Collects entity types depth-first: each collection property whose item type is an EntityType
     * is added, followed by its own children. For example, an entry A holding sub-entry A1, then
     * an entry B, gives [A, A1, B]. A type with no collection properties yields an empty list.
     */
    public static List<EntityType> getChildEntities(IDataEntityType entityType) {
        List<EntityType> childEntities = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof ICollectionProperty) {
                ICollectionProperty collProp = (ICollectionProperty) property;
                if (collProp.getItemType() instanceof EntityType) {
                    EntityType childEntity = (EntityType) collProp.getItemType();
                    childEntities.add(childEntity);
                    childEntities.addAll(getChildEntities(childEntity));
                }
            }
        }
        return childEntities;
    }
}
