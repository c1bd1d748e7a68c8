/*
 * Checks change lists of the whitelist type against the blacklist kept for the same change bill.
 * For each whitelist bill it loads from cache the "msbd_changewhitelist" record of blacklist type
 * with the same change bill, reading only "fieldid". It then reports every whitelist detail row
 * whose field id also appears in that blacklist. Bills of other types are not checked.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.ChangeListTypeEnum;

public class BlackListValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            String type = bill.getString("type");
            if (ChangeListTypeEnum.WHITELIST.getValue().equals(type)) {
                DynamicObject bizBill = bill.getDynamicObject("changebill");
                // This returns rather than continuing, so the whole validation ends here and any
                // bills after one without a change bill go unchecked.
                if (bizBill == null) {
                    return;
                }
                Set<String> blackListFileds = new HashSet<>(8);
                QFilter q1 = new QFilter("changebill", "=", bizBill.getPkValue());
                QFilter q2 = new QFilter("type", "=", ChangeListTypeEnum.BLACKLIST.getValue());
                DynamicObject blackList = BusinessDataServiceHelper.loadSingleFromCache("msbd_changewhitelist",
                        "fieldid", new QFilter[] {q1, q2});
                if (blackList != null) {
                    // Blank field ids are dropped, so an empty field on a whitelist row can never
                    // match the blacklist.
                    blackListFileds.addAll((Collection) blackList.getDynamicObjectCollection("entryentity").stream().filter(dyn -> StringUtils.isNotEmpty(dyn.getString("fieldid"))).map(dyn -> dyn.getString("fieldid")).collect(Collectors.toSet()));
                }
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entryentity");
                // With no blacklist fields there is nothing to compare, so the row loop is
                // skipped.
                if (blackListFileds.size() > 0 && entrys != null) {
                    for (int i = 0; i < entrys.size(); i++) {
                        if (blackListFileds.contains(((DynamicObject) entrys.get(i)).getString("fieldid"))) {
                            // Row numbers are shown 1-based, so the third row reads as 3. Every
                            // matching row gets its own message, unlike the validators that stop
                            // at one per bill.
                            String errorMsg = String.format(ResManager.loadKDString("“变更字段”第%1$s行,“%2$s”已在黑名单中存在，请修改。",
                                    "BlackListValidator_0", "mpscmm-msbd-changemodel"), (i + 1), ((DynamicObject) entrys.get(i)).getString("fieldid"));
                            this.addMessage(extend, errorMsg);
                        }
                    }
                }
            }
        }

    }
}
