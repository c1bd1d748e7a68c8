/*
 * Checks, on save, that each "billentry" row names either a material or a material group. When a
 * material is present, it resolves the material's master record: the material itself when its
 * entity type is bd_material, otherwise its masterid. If that master is flagged isdisposable, the
 * row must have a non-blank materialname. Rows that have only a material group must also carry a
 * materialname. Each error reports the 1-based row number.
 */
package kd.mpscmm.msbd.opvalidate.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * @description 保存操作校验
 */
public class MaterialValidator extends AbstractValidator {

    @Override
    public Set<String> preparePropertys() {
        Set<String> propertys = super.preparePropertys();
        if (CommonUtils.isNull(propertys)) {
            propertys = new HashSet<>();
        }

        propertys.add("materialgroup");
        propertys.add("material");
        propertys.add("materialmasterid");
        propertys.add("materialname");
        return propertys;
    }

    public void validate() {
        // A null or empty data entity array yields no messages.
        if (this.getDataEntities() != null && this.getDataEntities().length != 0) {
            for (ExtendedDataEntity extDataEntity : this.dataEntities) {
                DynamicObject bill = extDataEntity.getDataEntity();
                boolean hasMaterialGroup = false;
                DynamicObjectCollection entrys = bill.getDynamicObjectCollection("billentry");
                // Bills without entry rows are skipped.
                if (entrys == null || entrys.size() <= 0) {
                    continue;
                }

                for(int i = 0; i < entrys.size(); ++i) {
                    DynamicObject entry = (DynamicObject)entrys.get(i);
                    // The flag is per bill and, once set, stays set for later rows. It is keyed on
                    // whether the entry type declares a materialgroup property, so rows of types
                    // without that property never read the field.
                    if (!hasMaterialGroup && entry.getDynamicObjectType().getProperty("materialgroup") != null) {
                        hasMaterialGroup = true;
                    }

                    DynamicObject material = entry.getDynamicObject("material");
                    DynamicObject materialgroup = null;
                    if (hasMaterialGroup) {
                        materialgroup = entry.getDynamicObject("materialgroup");
                    }

                    // A row with neither a material nor a group gets this error and no further
                    // checks.
                    if (CommonUtils.isNull(material) && CommonUtils.isNull(materialgroup)) {
                        String tipMsg = String.format(ResManager.loadKDString("物料明细：第%1$s行的物料不能为空。", "MaterialValidator_1", "mpscmm-msbd-opvalidate", new Object[0]), i + 1);
                        this.addMessage(extDataEntity, tipMsg, ErrorLevel.Error);
                    }else{

                        DynamicObject materialmasterid = null;
                        //物料不为空时，品类物料须填写物料名称
                        if (material != null) {
                            // A bd_material value is already the master record; any other material
                            // type is resolved through its masterid reference.
                            if ("bd_material".equals(material.getDataEntityType().getName())) {
                                materialmasterid = material;
                            } else {
                                materialmasterid = material.getDynamicObject("masterid");
                            }

                            // A material with no master record skips the rest of the row,
                            // including the group check below.
                            if (CommonUtils.isNull(materialmasterid)) {
                                continue;
                            }

                            Boolean isDisposable = materialmasterid.getBoolean("isdisposable");
                            // For a disposable master, the name check is the only one made;
                            // continue skips the group check.
                            if (isDisposable) {
                                String materialName = entry.getString("materialname");
                                if (StringUtils.isBlank(materialName)) {
                                    this.addMessage(extDataEntity, String.format(ResManager.loadKDString("物料明细：第%1$s行品类物料的物料名称不允许为空。", "MaterialValidator_2", "mpscmm-msbd-opvalidate", new Object[0]), i + 1), ErrorLevel.Error);
                                }
                                continue;
                            }
                        }

                        // This is reached with a null material only when the row has a group. For
                        // example, a row with a material group, no material, and a blank
                        // materialname gets the _3 error. Rows whose material resolved to a
                        // non-disposable master never match, because the master is then non-null.
                        if (!CommonUtils.isNull(materialgroup) && CommonUtils.isNull(material) && CommonUtils.isNull(materialmasterid)) {
                            //物料名称不能为空
                            String materialName = entry.getString("materialname");
                            if (StringUtils.isBlank(materialName)) {
                                this.addMessage(extDataEntity, String.format(ResManager.loadKDString("物料明细：第%1$s行物料分类的物料名称不允许为空。", "MaterialValidator_3", "mpscmm-msbd-opvalidate", new Object[0]), i + 1), ErrorLevel.Error);
                            }
                        }
                    }
                }
            }
        }
    }
}
