/*
 * Small helpers for quote schemes and strategies: building scheme keys, testing field and mode
 * flags read from DynamicObject properties, choosing the price source entity, and building a field
 * caption from a dotted quote-sign path.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.designer.botp.EntityParseHelper;
import kd.bos.entity.MainEntityType;

public class QuoteOtherHelper
{
  public static String generateSchemeKey(Object pk, int seq)
  {
    StringBuilder key = new StringBuilder();
    // A pk of 42 with seq 3 gives "42__3".
    key.append(pk.toString()).append("__").append(seq);
    return key.toString();
  }

  public static boolean isEntryPriceField(String resultField, List<String> entryNames) {
    // Matching is by substring, so any entry name occurring anywhere in the field name counts.
    for (String entryName : entryNames)
      if (resultField.contains(entryName))
        return true;
    return false;
  }

  public static boolean isDimensionMode(DynamicObject quoteScheme)
  {
    if ((quoteScheme.getDynamicObject("quoteentity") != null) && ("msbd_pricetax_expenses".equals(quoteScheme.getDynamicObject("quoteentity").getString("number"))))
    {
      return true;
    }
    return false;
  }

  public static String getPriceSourceEntity(DynamicObject quoteScheme) {
    if (quoteScheme.getDynamicObject("pricesourceentity") != null) {
      String sourceEntity = quoteScheme.getDynamicObject("pricesourceentity").getString("number");
      // In dimension mode the source entity is replaced by msbd_pricetax_expenses, but only when
      // pricesourceentity is set. With it unset the result is null whatever the mode.
      if (isDimensionMode(quoteScheme))
      {
        sourceEntity = "msbd_pricetax_expenses";
      }
      return sourceEntity;
    }
    return null;
  }

  public static boolean isNewMode(DynamicObject quoteStrategy) {
    if (Boolean.TRUE.equals(quoteStrategy.getBoolean("isnewmode")))
    {
      return true;
    }
    return false;
  }

  public static String getFullCaption(MainEntityType quoteBillType, String quoteSign) {
    String quoteSignDes = "";
    String[] quoteSignRex = quoteSign.split("\\.");
    if (quoteSignRex.length > 1) {
      String quoteSignHead = quoteSignRex[0];
      // When the first segment is an entity of the bill, as in "entryentity.material", that
      // segment is cut off and "material" is captioned. Otherwise the whole path is used.
      if (quoteBillType.getAllEntities().containsKey(quoteSignHead)) {
        int index = quoteSign.indexOf('.', 0);
        quoteSign = quoteSign.substring(index + 1);
        quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
      } else {
        quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
      }
    } else {
      quoteSignDes = EntityParseHelper.buildPropFullCaption(quoteBillType, quoteSign);
    }
    return quoteSignDes;
  }
}
