/*
 * Adds PartitionSchemeRefValidator to this operation's validators, so the delete operation also
 * runs that validator's scheme reference check.
 */
package kd.mpscmm.msbd.partitiontask.opplugin;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.mpscmm.msbd.partitiontask.validator.PartitionSchemeRefValidator;

/**
* <p>删除 校验
* <br>1. 方案被引用校验
*/
public class PartitionSchemeDeleteOpPlugin extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e){
        super.onAddValidators(e);
        e.addValidator(new PartitionSchemeRefValidator());
    }

}
