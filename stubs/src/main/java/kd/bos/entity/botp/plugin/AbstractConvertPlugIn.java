/* Stand-in for the Kingdee Cosmic platform: AbstractConvertPlugIn (a convert rule's plug-in). The push sets
   the rule, the source and target types and the option, then fires the events (empty here). */
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;

public abstract class AbstractConvertPlugIn {
    private ConvertRuleElement rule;
    private MainEntityType srcMainType;
    private MainEntityType tgtMainType;
    private OperateOption option = OperateOption.create();

    /** The host sets the context before the events. */
    public void setContext(MainEntityType srcMainType, MainEntityType tgtMainType, ConvertRuleElement rule,
            OperateOption option) {
        this.srcMainType = srcMainType;
        this.tgtMainType = tgtMainType;
        this.rule = rule;
        if (option != null) {
            this.option = option;
        }
    }

    public ConvertRuleElement getRule() {
        return rule;
    }

    /** The source bill type (convert rules join bills: metadata "type": "bill"). */
    public BillEntityType getSrcMainType() {
        return (BillEntityType) srcMainType;
    }

    /** The target bill type. */
    public BillEntityType getTgtMainType() {
        return (BillEntityType) tgtMainType;
    }

    public OperateOption getOption() {
        return option;
    }

    /** Before anything: the plug-in may read the rule and option. */
    public void initVariable() {
    }

    /** After the target bills are built and their fields mapped. */
    public void afterFieldMapping() {
    }

    /** Last event: the target bills are complete. */
    public void afterConvert(AfterConvertEventArgs e) {
    }
}
