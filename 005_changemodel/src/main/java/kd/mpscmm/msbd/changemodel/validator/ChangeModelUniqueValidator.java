/*
 * Enforces at most one enabled change model per source bill and change type, or per batch bill and
 * change type for batch changes. Two sets track keys already seen in this run, so a later bill
 * with the same key is reported without a query. The first bill with a key is checked against
 * stored "plat_changemodel" records that are enabled, share the key and have another id. Bills
 * lacking the referenced bill are skipped.
 */
package kd.mpscmm.msbd.changemodel.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.mpscmm.msbd.changemodel.common.enums.BillChangeTypeEnum;

public class ChangeModelUniqueValidator extends AbstractValidator {
	@Override
	public void validate() {
		// 业务单据/变更方案
		Set<String> dupKeys = new HashSet<>();
		// 批量方案需要批量业务单标识
		Set<String> batDupKeys = new HashSet<>();
		for (ExtendedDataEntity extend : this.dataEntities) {
			DynamicObject bill = extend.getDataEntity();

			// 保存时存在不可用的多行数据，直接跳过
			if ("save".equals(this.getOperateKey()) && Boolean.FALSE.equals(bill.getBoolean("enable"))) {
				continue;
			}

			String changeType = bill.getString("changetype");

			if (BillChangeTypeEnum.BATCHANGE.getValue().equals(changeType)) {
				DynamicObject batXBill = bill.getDynamicObject("batchxbill");
				if (batXBill != null) {
					String billName = batXBill.getString("name");
					// The key joins the primary key and change type as text; the leading "" forces
					// string concatenation. A key of 100 with change type T gives "100T".
					String batDupKey = "" + batXBill.getPkValue() + changeType;
					if (batDupKeys.contains(batDupKey)) {
						String errorMsg = String.format(ResManager.loadKDString("“%1$s”已存在可用的批量变更方案，请修改。",
								"ChangeModelUniqueValidator_1", "mpscmm-msbd-changemodel"), billName);
						this.addMessage(extend, errorMsg);
					} else {
						// The key is recorded before the query, so later duplicates in the same
						// run are reported whatever the stored data holds.
						batDupKeys.add(batDupKey);
						QFilter q1 = new QFilter("changetype", "=", changeType);
						QFilter q2 = new QFilter("batchxbill", "=", batXBill.getPkValue());
						QFilter q3 = new QFilter("enable", "=", "1");
						// Leaving out the bill's own id stops a re-saved model from clashing with
						// its stored copy.
						QFilter q4 = new QFilter("id", "!=", bill.getPkValue());
						Boolean isExists = QueryServiceHelper.exists("plat_changemodel", new QFilter[] { q1, q2, q3, q4 });
						if (isExists) {
							String errorMsg = String.format(ResManager.loadKDString("“%1$s”已存在可用的批量变更方案，请修改。",
									"ChangeModelUniqueValidator_1", "mpscmm-msbd-changemodel"), billName);
							this.addMessage(extend, errorMsg);
						}
					}
				}

			} else {
				// Every change type other than batch change is keyed on the source bill, in a set
				// separate from the batch keys.
				DynamicObject srcBill = bill.getDynamicObject("srcbill");
				if (srcBill != null) {
					String billName = srcBill.getString("name");
					String dupKey = "" + srcBill.getPkValue() + changeType;
					if (dupKeys.contains(dupKey)) {
						String errorMsg = String.format(ResManager.loadKDString("“%1$s”已存在可用的变更方案，请修改。",
								"ChangeModelUniqueValidator_0", "mpscmm-msbd-changemodel"), billName);
						this.addMessage(extend, errorMsg);
					} else {
						dupKeys.add(dupKey);
						QFilter q1 = new QFilter("changetype", "=", changeType);
						QFilter q2 = new QFilter("srcbill", "=", srcBill.getPkValue());
						QFilter q3 = new QFilter("enable", "=", "1");
						QFilter q4 = new QFilter("id", "!=", bill.getPkValue());
						Boolean isExists = QueryServiceHelper.exists("plat_changemodel", new QFilter[] { q1, q2, q3, q4 });
						if (isExists) {
							String errorMsg = String.format(ResManager.loadKDString("“%1$s”已存在可用的变更方案，请修改。",
									"ChangeModelUniqueValidator_0", "mpscmm-msbd-changemodel"), billName);
							this.addMessage(extend, errorMsg);
						}
					}
				}
			}
		}
	}
}
