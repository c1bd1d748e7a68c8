/*
 * Ensures a batch change model maps every required change-bill field. For a bill whose change type
 * is batch change, each of the four target fields in mustFilds must appear in a "mappingentity"
 * row that has a non-blank source field. Any fields still missing are listed in one error per
 * bill. Other change types pass unchecked.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;

public class ChangeModelBcValidator extends AbstractValidator {

    /**
     * Target fields that every batch change mapping must supply.
     */
    private static final String[] mustFilds =
            new String[]{"xsbillno", "xsbillid", "xsbillentryseq", "xsbillentryid"};

    @Override
    public void validate() {
        for (ExtendedDataEntity extend : this.dataEntities) {
            DynamicObject bill = extend.getDataEntity();
            String changeType = bill.getString("changetype");
            // A fresh copy is made for each bill because fields are removed as they are found. A
            // list from Arrays.asList alone cannot be shrunk.
            List<String> mustFieldList = new ArrayList<>(Arrays.asList(mustFilds));
            if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {

                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("mappingentity");
                for (DynamicObject entry : entrys) {
                    String tarField = entry.getString("targetfield");
                    String srcField = entry.getString("sourcefield");
                    if (StringUtils.isNotBlank(tarField) && mustFieldList.contains(tarField) && StringUtils.isNotBlank(srcField)) {
                        // For example, if only xsbillno and xsbillid have mappings with sources,
                        // the list keeps "xsbillentryseq" and "xsbillentryid". The message then
                        // names them joined as "xsbillentryseq,xsbillentryid".
                        mustFieldList.remove(tarField);
                    }
                }

                if (mustFieldList.size() > 0) {
                    String errorMsg = String.format(ResManager.loadKDString("请在字段映射中维护变更单字段[%1$s]的映射关系。",
                            "ChangeModelBcValidator_0", "mpscmm-msbd-changemodel"), String.join(",", mustFieldList));
                    this.addMessage(extend, errorMsg, ErrorLevel.Error);
                }
            }
        }
    }

}
