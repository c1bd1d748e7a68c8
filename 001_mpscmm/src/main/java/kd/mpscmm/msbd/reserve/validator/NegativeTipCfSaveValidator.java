/*
 * Rejects saves of negative-inventory tip configuration records (entity im_negative_tip_cf)
 * through three checks run in order for each record, stopping at the first that fails. The first
 * rejects a number already used by another record. The second rejects a record with no entry row
 * ticked in tipcol. The third runs only when both a balance table and a bill scope are set, and
 * rejects bill scope codes that another record on the same balance table already holds. Those
 * clashes are reported by the display names that NegativeInvTipConfEdit.getBillScopeList gives for
 * that balance table.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.reserve.form.NegativeInvTipConfEdit;

public class NegativeTipCfSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity data : this.dataEntities) {
            checkData(data);
        }
    }

    private void checkData(ExtendedDataEntity data) {

        DynamicObject dataEntity = data.getDataEntity();

        String number = dataEntity.getString("number");
        if (StringUtils.isNotEmpty(number)) {
            QFilter qFilter = new QFilter("number", "=", number);
            Object id = dataEntity.get("id");
            // Excluding the record's own id stops an edit of a saved record from matching itself,
            // while a new record with a null id is compared against every row.
            if (id != null) {
                qFilter.and(new QFilter("id", "!=", id));
            }

            DynamicObject existing = BusinessDataServiceHelper.loadSingle("im_negative_tip_cf", "id", qFilter.toArray());
            if (existing != null) {
                String msg = String.format(ResManager.loadKDString("编码已存在，请检查。", "NegativeTipCfSaveValidator_1",
                        "mpscmm-mscommon-reserve", new Object[0]));
                this.addMessage(data, msg, ErrorLevel.Error);
                return;
            }
        }

        DynamicObjectCollection dynamicObjectCollection = dataEntity.getDynamicObjectCollection("entryentity");
        // noneMatch is also true for an empty entry collection, so a record with no entry rows
        // fails here.
        boolean noneMatch = dynamicObjectCollection.stream().noneMatch(item -> item.getBoolean("tipcol"));

        if (noneMatch) {
            String msg = String.format(ResManager.loadKDString("提示维度未勾选，请检查。", "NegativeTipCfSaveValidator_2",
                    "mpscmm-mscommon-reserve", new Object[0]));
            this.addMessage(data, msg, ErrorLevel.Error);
            return;
        }

        DynamicObject balTb = dataEntity.getDynamicObject("baltb");
        String billScopeStr = dataEntity.getString("billscope");
        // Without a balance table or a bill scope the overlap check has nothing to compare, so the
        // record passes.
        if (balTb == null || StringUtils.isEmpty(billScopeStr)) {
            return;
        }
        QFilter qFilter = new QFilter("baltb", "=", balTb.getPkValue());
        Object id = dataEntity.get("id");
        if (id != null) {
            qFilter.and(new QFilter("id", "!=", id));
        }
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("im_negative_tip_cf", "id,baltb,billscope", qFilter.toArray());
        if (dynamicObjects == null) {
            return;
        }
        // 获取已存在的单据范围
        Set<String> stringSet = new HashSet<>();
        // Codes from every other record on this balance table are pooled, so scopes "a,b" and "c"
        // give the set {a, b, c}.
        for (DynamicObject obj : dynamicObjects) {
            String str = obj.getString("billscope");
            if (StringUtils.isNotEmpty(str)) {
                String[] bills = str.split(",");
                for (String bill : bills) {
                    stringSet.add(bill);
                }
            }
        }

        StringBuilder buffer = new StringBuilder();
        String[] bills = billScopeStr.split(",");
        // 获取单据范围表
        List<DynamicObject> billScopeList = NegativeInvTipConfEdit.getBillScopeList(balTb);
        Map<String, String> map =
                billScopeList.stream().collect(Collectors.toMap(item -> item.getString("number"), item -> item.getString("name")));
        for (String bill : bills) {
            if (StringUtils.isNotEmpty(bill) && stringSet.contains(bill)) {
                // Each clashing code adds its name and a trailing comma, so an own scope of "a,c"
                // checked against the pool {a, b, c} builds "NameA,NameC,".
                buffer.append(map.get(bill)).append(",");
            }
        }

        if (buffer.length() > 0) {
            String msg = ResManager.loadKDString("余额表：{0}，单据实体：{1}，已存在记录，请重新选择。",
                    "NegativeTipCfSaveValidator_3",
                    "mpscmm-mscommon-reserve",
                    new Object[]{balTb.getString("name"), buffer.substring(0, buffer.lastIndexOf(","))});
            this.addMessage(data, msg, ErrorLevel.Error);
        }

    }
}
