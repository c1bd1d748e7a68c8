/*
 * Wraps two pricing utilities: a timed call to the remote price-process service that returns
 * grouped prices, and a DecimalFormat builder whose fraction digits come from a currency's price
 * precision.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.advanceprice;

import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;

public class PriceProcessHelper
{
  private static final Log LOGGER = LogFactory.getLog(PriceProcessHelper.class);

  public static Map<String, Object> simpleCalc(Long priceProcessID, Map<String, Object> quoteOtherParam)
  {
    // The start and end log lines bracket the remote call, so its duration can be read from the
    // log.
    LOGGER.info("simpleCalc start==" + TimeServiceHelper.now());
    Map priceMapObj = (Map)DispatchServiceHelper.invokeBizService("mpscmm", "msbd", "PriceProcessService", "queryGroupPriceIgnoreExp", new Object[] { priceProcessID, quoteOtherParam });
    LOGGER.info("simpleCalc end==" + TimeServiceHelper.now());
    return priceMapObj;
  }

  public static DecimalFormat getPriceFormat(DynamicObject currency)
  {
    // A null currency falls back to four fixed decimals; otherwise a precision of 2 yields pattern
    // "0.00", so 3.14159 formats as "3.14".
    DecimalFormat df4 = new DecimalFormat("0.0000");
    if (currency != null) {
      int precision = currency.getInt("priceprecision");
      StringBuilder formatStr = new StringBuilder("0.");
      for (int i = 0; i < precision; i++) {
        formatStr.append('0');
      }

      return new DecimalFormat(formatStr.toString());
    }
    return df4;
  }
}
