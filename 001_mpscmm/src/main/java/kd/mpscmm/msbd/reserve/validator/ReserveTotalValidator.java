/*
 * Makes sure the comma-separated dim value still contains every entry of staticfield. The first
 * missing entry throws KDBizException, which stops validation of all remaining entities instead of
 * adding a message to one entity.
 */
package kd.mpscmm.msbd.reserve.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.util.StringUtils;

/**
 * @description 总量预留维度校验
 */
public class ReserveTotalValidator extends AbstractValidator {
    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            checkDimFiled(dataEntity);
        }
    }

    private void checkDimFiled(ExtendedDataEntity dataEntity) {
        String dim = (String) dataEntity.getValue("dim");
        // An empty or null dim skips the check entirely.
        if (StringUtils.isNotEmpty(dim)) {
            List<String> dimList = Arrays.asList(dim.split(","));
            String staticField = (String) dataEntity.getValue("staticfield");
            List<String> staticFieldList = Arrays.asList(staticField.split(","));
            for (String field : staticFieldList) {
                // Matching is exact string comparison after splitting. For example, dim
                // "material,lot" with staticfield "material,baseunit" throws on baseunit, and a
                // space after a comma would also cause a mismatch.
                if (!dimList.contains(field)) {
                    throw new KDBizException(ResManager.loadKDString("不允许取消物料、基本单位基础总量预留维度。", "ReserveTotalValidator_0", "mpscmm-mscommon-reserve"));
                }
            }
        }
    }
}
