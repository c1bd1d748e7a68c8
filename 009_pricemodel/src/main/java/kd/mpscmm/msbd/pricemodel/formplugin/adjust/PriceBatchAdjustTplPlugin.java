/*
 * Checks and tidies a batch price-adjustment scheme form. Before the "execute" operation it
 * cancels the run when nothing has been set. While the user edits, it keeps four price groups
 * consistent: unit price, tax-inclusive price, floor and ceiling. Each group has a value field, an
 * up-percentage field, a down-percentage field and its own adjust-mode field. Changing a mode
 * zeroes its group, the istax flag decides whether the unit-price group or the tax-inclusive group
 * may hold values, and a nonzero entry is checked against its group's mode.
 */
package kd.mpscmm.msbd.pricemodel.formplugin.adjust;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;

/**
 * @Description 调价批调方案插件
 */
public class PriceBatchAdjustTplPlugin extends AbstractBillPlugIn {

    /**
     * Only the "execute" operation is checked; every other operation passes through after the base
     * handling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);
        // 执行操作前校验是否至少调整了一个字段
        String key = ((AbstractOperate) e.getSource()).getOperateKey();
        IDataModel model = this.getModel();
        if ("execute".equals(key)) {
            // 单价
            BigDecimal price = (BigDecimal) model.getValue("price");
            BigDecimal priceUpPer = (BigDecimal) model.getValue("priceupper");
            BigDecimal priceDownPer = (BigDecimal) model.getValue("pricedownper");

            // 含税价格
            BigDecimal priceandtax = (BigDecimal) model.getValue("priceandtax");
            BigDecimal priceandtaxUpPer = (BigDecimal) model.getValue("priceandtaxupper");
            BigDecimal priceandtaxDownPer = (BigDecimal) model.getValue("priceandtaxdownper");
            // Tax rate and the two dates are only tested for null, while the twelve decimals are
            // tested for zero. Setting any one of them, for example a tax rate alone or priceupper
            // = 5, is enough to let execute proceed.
            Object taxrate = model.getValue("taxrate");

            // 底价
            BigDecimal pricefloor = (BigDecimal) model.getValue("pricefloor");
            BigDecimal pricefloorUpPer = (BigDecimal) model.getValue("pricefloorupper");
            BigDecimal pricefloorDownPer = (BigDecimal) model.getValue("pricefloordownper");
            // 上限价
            BigDecimal priceceiling = (BigDecimal) model.getValue("priceceiling");
            BigDecimal priceceilingUpPer = (BigDecimal) model.getValue("priceceilingupper");
            BigDecimal priceceilingDownPer = (BigDecimal) model.getValue("priceceilingdownper");

            // 生效日期
            Object priceeffectdate = model.getValue("priceeffectdate");
            // 失效日期
            Object priceexpirydate = model.getValue("priceexpirydate");

            // 所有字段均为空或为零时提示信息
            if (taxrate == null && priceeffectdate == null && priceexpirydate == null
                && BigDecimal.ZERO.compareTo(price) == 0 && BigDecimal.ZERO.compareTo(priceUpPer) == 0
                && BigDecimal.ZERO.compareTo(priceDownPer) == 0 && BigDecimal.ZERO.compareTo(priceandtax) == 0
                && BigDecimal.ZERO.compareTo(priceandtaxUpPer) == 0
                && BigDecimal.ZERO.compareTo(priceandtaxDownPer) == 0 && BigDecimal.ZERO.compareTo(pricefloor) == 0
                && BigDecimal.ZERO.compareTo(pricefloorUpPer) == 0
                && BigDecimal.ZERO.compareTo(pricefloorDownPer) == 0 && BigDecimal.ZERO.compareTo(priceceiling) == 0
                && BigDecimal.ZERO.compareTo(priceceilingUpPer) == 0
                && BigDecimal.ZERO.compareTo(priceceilingDownPer) == 0) {
                // compareTo ignores scale, so 0 and 0.00 both count as unchanged. Cancelling the
                // event stops the operation, and the tip tells the user why.
                this.getView().showTipNotification(ResManager.loadKDString("请至少调整一个字段值。", "PriceBatchAdjustTplPlugin_0",
                    "scmc-plat-formplugin", new Object[0]));
                e.setCancel(true);
                return;
            }
        }

    }

    /**
     * Reacts to one edited field at a time, using the new value from the first change-set entry.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 页面缓存标记为STOP时不处理
        if ("STOP".equals(this.getPageCache().get("STOP"))) {
            // When the page cache holds "STOP" under the key "STOP", every reaction below is
            // skipped.
            return;
        }

        // 处理选择含税调价与选择不含税调价互斥，互斥后相应的字段清空
        String propName = e.getProperty().getName();
        IDataModel model = this.getModel();
        Object newValue = e.getChangeSet()[0].getNewValue();
        switch (propName) {
            // Turning istax on zeroes the three unit-price fields, and turning it off zeroes the
            // three tax-inclusive fields. This way only the group that matches the flag keeps
            // values.
            case "istax":
                Boolean istaxed = (Boolean) newValue;
                if (istaxed) {
                    model.setValue("price", BigDecimal.ZERO);
                    model.setValue("priceupper", BigDecimal.ZERO);
                    model.setValue("pricedownper", BigDecimal.ZERO);
                } else {
                    model.setValue("priceandtax", BigDecimal.ZERO);
                    model.setValue("priceandtaxupper", BigDecimal.ZERO);
                    model.setValue("priceandtaxdownper", BigDecimal.ZERO);
                }
                break;
            case "price":
            case "priceupper":
            case "pricedownper":
                // The value, up percentage or down percentage of the unit price is checked against
                // priceadjmode only when it is nonzero, so zeros written by this handler skip the
                // check.
                BigDecimal price = (BigDecimal) newValue;
                if (price.compareTo(BigDecimal.ZERO) != 0) {
                    String adjPrice = (String) model.getValue("priceadjmode");
                    numberLimitsCheck(adjPrice, price, propName);
                    // 含税调价时清空不含税单价相关字段
                    Boolean istax = (Boolean) model.getValue("istax");
                    // With istax on, the unit-price group must stay empty, so even an entry that
                    // passed the check is reset to zero right afterwards.
                    if (istax) {
                        model.setValue("price", BigDecimal.ZERO);
                        model.setValue("priceupper", BigDecimal.ZERO);
                        model.setValue("pricedownper", BigDecimal.ZERO);
                    }

                }
                break;
            case "priceandtax":
            case "priceandtaxupper":
            case "priceandtaxdownper":
                BigDecimal priceAndTax = (BigDecimal) newValue;
                if (priceAndTax.compareTo(BigDecimal.ZERO) != 0) {
                    String adjPriceAndTax = (String) model.getValue("priceandtaxadjmode");
                    numberLimitsCheck(adjPriceAndTax, priceAndTax, propName);
                    Boolean istax = (Boolean) model.getValue("istax");
                    // This is the mirror case: with istax off, the tax-inclusive group is reset to
                    // zero after the check.
                    if (!istax) {
                        model.setValue("priceandtax", BigDecimal.ZERO);
                        model.setValue("priceandtaxupper", BigDecimal.ZERO);
                        model.setValue("priceandtaxdownper", BigDecimal.ZERO);
                    }
                }
                break;
            case "pricefloor":
            case "pricefloorupper":
            case "pricefloordownper":
                // The floor and ceiling groups have no tax rule; each only gets the limit check
                // against its own mode field.
                BigDecimal priceFloor = (BigDecimal) newValue;
                if (priceFloor.compareTo(BigDecimal.ZERO) != 0) {
                    String adjPriceFloor = (String) model.getValue("priceflooradjmode");
                    numberLimitsCheck(adjPriceFloor, priceFloor, propName);
                }
                break;
            case "priceceiling":
            case "priceceilingupper":
            case "priceceilingdownper":
                BigDecimal priceCeiling = (BigDecimal) newValue;
                if (priceCeiling.compareTo(BigDecimal.ZERO) != 0) {
                    String adjPriceCeiling = (String) model.getValue("priceceilingadjmode");
                    numberLimitsCheck(adjPriceCeiling, priceCeiling, propName);
                }
                break;

            // Changing any adjust mode zeroes the three fields of that group, so no number typed
            // under the previous mode is carried into the new one.
            case "priceadjmode":
                model.setValue("price", BigDecimal.ZERO);
                model.setValue("priceupper", BigDecimal.ZERO);
                model.setValue("pricedownper", BigDecimal.ZERO);
                break;
            case "priceandtaxadjmode":
                model.setValue("priceandtax", BigDecimal.ZERO);
                model.setValue("priceandtaxupper", BigDecimal.ZERO);
                model.setValue("priceandtaxdownper", BigDecimal.ZERO);
                break;
            case "priceceilingadjmode":
                model.setValue("priceceiling", BigDecimal.ZERO);
                model.setValue("priceceilingupper", BigDecimal.ZERO);
                model.setValue("priceceilingdownper", BigDecimal.ZERO);
                break;
            case "priceflooradjmode":
                model.setValue("pricefloor", BigDecimal.ZERO);
                model.setValue("pricefloorupper", BigDecimal.ZERO);
                model.setValue("pricefloordownper", BigDecimal.ZERO);
                break;
            default:
                break;
        }
    }

    /***
     * @Description: 输入数值大小判断：下调百分比不能大于或等于100
     */
    private void numberLimitsCheck(String key, BigDecimal val, String propName) {
            // With no mode chosen, nothing is checked.
            if (key == null) {
                return;
            }
            // Only the "downpercent" mode is limited, and its value must stay below 100: 99.5 is
            // kept, while 100 or 150 clears the edited field to null. Other modes accept any
            // number.
            if (val != null && "downpercent".equals(key) && val.compareTo(new BigDecimal(100)) >= 0) {
                this.getModel().setValue(propName, null);
            }
    }

}
