/*
 * Save operation for task classifications: it asks that the "isrelationcreate" field be loaded
 * with the data and registers TaskClassificationSaveValidator to check each record before saving.
 */
package kd.mpscmm.msbd.workbench.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.mpscmm.msbd.workbench.opplugin.validator.TaskClassificationSaveValidator;

/**
 * 任务分类保存插件
 **/
public class TaskClassificationSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loaded so the validator can read this field even when it is not otherwise part of the
		// operation's data.
		e.getFieldKeys().add("isrelationcreate");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.addValidator(new TaskClassificationSaveValidator());
	}
}
