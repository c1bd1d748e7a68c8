/*
 * Keeps the bill-scope combo and the tip-dimension entry in step with the selected balance table.
 * After binding, the combo options are rebuilt from the bills whose balance update rules target
 * that table. A change of table is applied at once, or, when an old table existed and the entry
 * already has rows, only after confirmation; the old table's id waits in the page cache between
 * propertyChanged and confirmCallBack. Applying a table clears the scope value and the entry rows,
 * then refills the rows from the table's key columns.
 */
package kd.mpscmm.msbd.reserve.form;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.biz.balance.model.BalanceTB;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.reserve.common.constant.NegativeTipConfConst;

/**
 * 负库存提示配置（im_negative_tip_cf）编辑插件：
 * 选择余额表后，单据范围只可选更新该余额表的单据，提示维度取余额表的维度字段。
 */
public class NegativeInvTipConfEdit extends AbstractBasePlugIn {

    /**
     * Page cache key that holds the old balance table's id as a string while the confirm box is
     * open; confirmCallBack removes it on either answer.
     */
    private static final String CACHE_OLD_BALTB = "old_baltb";

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject balTb = (DynamicObject) this.getModel().getValue(NegativeTipConfConst.FIELD_BALTB);
        setBillScopeItems(balTb);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (!NegativeTipConfConst.FIELD_BALTB.equals(e.getProperty().getName())) {
            return;
        }
        // Only the first entry of the change set is read.
        ChangeData changeData = e.getChangeSet()[0];
        DynamicObject oldBalTb = (DynamicObject) changeData.getOldValue();
        DynamicObject newBalTb = (DynamicObject) changeData.getNewValue();
        DynamicObjectCollection entry = this.getModel().getEntryEntity(NegativeTipConfConst.FIELD_ENTRYENTITY);
        // A first selection, or a switch while the entry is empty, loses nothing and is applied
        // without asking.
        if (oldBalTb != null && entry != null && !entry.isEmpty()) {
            // 切换余额表会清空单据范围及提示维度，需确认
            this.getPageCache().put(CACHE_OLD_BALTB, String.valueOf(oldBalTb.getPkValue()));
            this.getView().showConfirm(ResManager.loadKDString("更换余额表将清空单据范围和提示维度，确定要更换吗？",
                            "NegativeInvTipConfEdit_0", "mpscmm-mscommon-reserve"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(NegativeTipConfConst.CONFIRM_BALTB_FLAG, this));
            return;
        }
        changeBalTb(newBalTb);
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (!NegativeTipConfConst.CONFIRM_BALTB_FLAG.equals(event.getCallBackId())) {
            return;
        }
        IDataModel model = this.getModel();
        // On OK the new table is already in the model, so it is read back and applied.
        if (MessageBoxResult.Yes.equals(event.getResult())) {
            changeBalTb((DynamicObject) model.getValue(NegativeTipConfConst.FIELD_BALTB));
        } else {
            // 取消：恢复原余额表
            model.beginInit();
            // The old id is written back between beginInit and endInit so that restoring it does
            // not run propertyChanged and ask again.
            model.setValue(NegativeTipConfConst.FIELD_BALTB, this.getPageCache().get(CACHE_OLD_BALTB));
            model.endInit();
            this.getView().updateView(NegativeTipConfConst.FIELD_BALTB);
        }
        this.getPageCache().remove(CACHE_OLD_BALTB);
    }

    private void changeBalTb(DynamicObject balTb) {
        IDataModel model = this.getModel();
        // Clearing the scope first stops a value chosen for the old table from outliving its
        // option list.
        model.setValue(NegativeTipConfConst.FIELD_BILLSCOPE, null);
        setBillScopeItems(balTb);
        // Old rows are deleted before fillTipFields appends new ones, so the rows never mix two
        // tables.
        model.deleteEntryData(NegativeTipConfConst.FIELD_ENTRYENTITY);
        if (balTb != null) {
            fillTipFields(String.valueOf(balTb.getPkValue()));
        }
        this.getView().updateView(NegativeTipConfConst.FIELD_ENTRYENTITY);
    }

    /**
     * 提示维度：余额表的维度字段及维度标识 keycol
     */
    private void fillTipFields(String balName) {
        IDataModel model = this.getModel();
        MainEntityType balType = MetadataServiceHelper.getDataEntityType(balName);
        // Rows follow the table's key columns in order, with the key-column flag field added last.
        List<String> fields = new ArrayList<>(BalanceTB.getBalanceTB(balName).getKeyCols());
        fields.add(NegativeTipConfConst.KEYCOL_FIELD);
        for (String field : fields) {
            IDataEntityProperty property = balType.findProperty(field);
            int row = model.createNewEntryRow(NegativeTipConfConst.FIELD_ENTRYENTITY);
            model.setValue(NegativeTipConfConst.FIELD_BALFIELD, field, row);
            String fieldName = field;
            // The caption falls back to the field key when the property is not found or has no
            // display name.
            if (property != null && property.getDisplayName() != null) {
                fieldName = property.getDisplayName().getLocaleValue();
            }
            model.setValue(NegativeTipConfConst.FIELD_BALFIELDNAME, fieldName, row);
            // Base-data dimensions also record their base entity id and show the name property;
            // the tip column starts unticked on each row.
            if (property instanceof BasedataProp) {
                model.setValue(NegativeTipConfConst.BASEDATAPROP, ((BasedataProp) property).getBaseEntityId(), row);
                model.setValue(NegativeTipConfConst.FIELD_SHOWPROP, NegativeTipConfConst.SHOWPROP_NAME, row);
            }
            model.setValue(NegativeTipConfConst.FIELD_TIPCOL, Boolean.FALSE, row);
        }
    }

    private void setBillScopeItems(DynamicObject balTb) {
        ComboEdit billScope = (ComboEdit) this.getView().getControl(NegativeTipConfConst.FIELD_BILLSCOPE);
        // Returns without doing anything when the form has no bill-scope control.
        if (billScope == null) {
            return;
        }
        List<ComboItem> items = new ArrayList<>(16);
        if (balTb != null) {
            for (DynamicObject bill : getBillScopeList(balTb)) {
                // Each option shows the bill's name and stores its number; a null table leaves the
                // list empty, which clears the options.
                items.add(new ComboItem(new LocaleString(bill.getString("name")), bill.getString("number")));
            }
        }
        billScope.setComboItems(items);
    }

    /**
     * 单据范围：更新该余额表（余额更新规则）的单据，含 number、name
     *
     * @param balTb 余额表
     */
    public static List<DynamicObject> getBillScopeList(DynamicObject balTb) {
        List<DynamicObject> bills = new ArrayList<>(16);
        if (balTb == null) {
            return bills;
        }
        DynamicObjectCollection rules = QueryServiceHelper.query("bal_balanceupdaterule", "entitynumber",
                new QFilter[]{new QFilter("balancetb", "=", balTb.getPkValue())});
        // Numbers are collected in a set, so several rules for one bill give a single option;
        // blank numbers are skipped.
        Set<String> billNumbers = new HashSet<>(rules.size());
        for (DynamicObject rule : rules) {
            String number = rule.getString("entitynumber");
            if (number != null && !number.isEmpty()) {
                billNumbers.add(number);
            }
        }
        if (billNumbers.isEmpty()) {
            return bills;
        }
        DynamicObject[] entities = BusinessDataServiceHelper.load("bos_entityobject", "number,name",
                new QFilter[]{new QFilter("number", "in", billNumbers)});
        for (DynamicObject entity : entities) {
            bills.add(entity);
        }
        // Loaded entities are sorted by number so the options keep a stable order.
        bills.sort(Comparator.comparing(v -> v.getString("number")));
        return bills;
    }
}
