/*
 * Rejects a bill whose detail rows repeat the same quotefactorname value. Each bill's entryentity
 * rows are scanned in order, and every repeat after the first occurrence is flagged by its
 * one-based row number.
 */
package kd.mpscmm.msbd.pricemodel.opplugin.quote;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ErrorLevel;

/**
 * 取价单据字段提交校验器
 */
public class QuoteFactorSubmitValidator extends AbstractValidator {
	/**
	 * execute main logic of validate
	 *
	 */
	@Override
	public void validate() {

		final ExtendedDataEntity[] dataEntities = this.dataEntities;

		// Holds the names seen so far within one bill. It is emptied after each bill, so the same
		// name in two different bills is allowed.
		Set<String> quotebillnames = new HashSet<>();
		for (ExtendedDataEntity data : dataEntities) {

			final DynamicObject dataEntity = data.getDataEntity();
			DynamicObjectCollection entryentity = (DynamicObjectCollection) dataEntity.get("entryentity");

            int seq = 0;
            for(DynamicObject row : entryentity){
                // The counter is incremented before the empty check, so the reported number
                // matches the row's position even when blank rows are skipped. For example, names
                // A, blank, A flag row 3.
                seq++;
                String factorName = row.getString("quotefactorname");

                if(StringUtils.isEmpty(factorName)){
                    continue;
                }

                if(quotebillnames.contains(factorName)){
                    String msg = String.format(ResManager.loadKDString("字段明细第%s行存在重复条目。",
                            "QuoteFactorSubmitValidator_0", "mpscmm-msbd-pricemodel"), seq);

                    addMessage(data,msg, ErrorLevel.Error);
                }

                quotebillnames.add(factorName);
            }

            quotebillnames.clear();
		}
	}
}
