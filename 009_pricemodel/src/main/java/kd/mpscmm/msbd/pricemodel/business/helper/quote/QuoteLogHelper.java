/*
 * Prepares quote log text. It finds which quote-result aliases have numeric or tax-rate fields on
 * the quote bill and maps them to display names in a key-sorted TreeMap. It then turns a result
 * Row into a joined description using that map. getQuoteResultAliasName builds the map through
 * getResultNameMapping, and getMultiResultDes and getResultDes each read it with one Row. Other
 * methods build row keys, add the source columns that getMultiResultDes reads, and pick a bill's
 * business-date field or a returned field's display name.
 */
package kd.mpscmm.msbd.pricemodel.business.helper.quote;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.mpscmm.msbd.pricemodel.business.helper.DataSetHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PriceHelper;
import kd.mpscmm.msbd.pricemodel.business.pojo.quote.QuoteStrategeColl;

public class QuoteLogHelper
{
  private static final String BIZ_DATE_TPL = "/S39P74P5==6";
  private static final String BIZ_DATE_BASE_TPL = "/MN8E05AKBSU";

  public static TreeMap<String, String> getQuoteResultAliasName(QuoteStrategeColl quoteStrategeColl, String quoteBill, List<String> oneSchemeResultFields)
  {
    // Only aliases also present in oneSchemeResultFields are kept, in merge order. The scheme
    // group price alias is appended last when that scheme returned it.
    List<String> quoteResultAliasSet = quoteStrategeColl.mergeQuoteResultAlias(new ArrayList());
    List quoteResultAliasSetTo = new ArrayList(quoteResultAliasSet.size());
    for (String quoteResultAlias : quoteResultAliasSet) {
      if (oneSchemeResultFields.contains(quoteResultAlias)) {
        quoteResultAliasSetTo.add(quoteResultAlias);
      }
    }
    String leftName = PriceHelper.getLeftName("schemegroupprice");
    if (oneSchemeResultFields.contains(leftName)) {
      quoteResultAliasSetTo.add(leftName);
    }
    TreeMap nameMapping = new TreeMap();
    // The entity display name returned by getResultNameMapping is not used here; only the filled
    // map matters.
    getResultNameMapping(quoteBill, quoteResultAliasSetTo, nameMapping);
    return nameMapping;
  }

  public static String getResultNameMapping(String quoteBill, List<String> quoteResultAliasSet, TreeMap<String, String> nameMapping)
  {
    MainEntityType headType = EntityMetadataCache.getDataEntityType(quoteBill);
    Map allFileds = headType.getAllFields();
    String schemeGroupPriceDisplayName = ResManager.loadKDString("取价方案组返回价格", "QuoteLogHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
    String schemeGroupPriceField = PriceHelper.getLeftName("schemegroupprice");
    quoteResultAliasSet.forEach(qf -> {
      if (!schemeGroupPriceField.equals(qf)) {
        // An alias such as "entry__price" is split on "__", and its last part, "price", is looked
        // up among the bill's fields. An unknown field adds nothing to the map.
        String[] subFields = qf.split("__");
        String priceField = subFields[(subFields.length - 1)];
        IDataEntityProperty property = (IDataEntityProperty)allFileds.get(priceField);
        if (property != null) {
          Class propertyType = ((IDataEntityProperty)allFileds.get(priceField)).getPropertyType();
          // Integer or BigDecimal fields are mapped under the alias itself. A non-numeric field
          // whose key contains "tax" and which references bd_taxrate basedata is mapped under the
          // alias plus the suffix "bd_taxrate"; getResultDes later strips that suffix to find the
          // row column.
          if ((Integer.class.isAssignableFrom(propertyType)) || (BigDecimal.class.isAssignableFrom(propertyType))) {
            nameMapping.put(qf, ((IDataEntityProperty)allFileds.get(priceField)).getDisplayName().getLocaleValue());
          }
          else if (priceField.contains("tax"))
          {
            IDataEntityProperty taxProperty = (IDataEntityProperty)allFileds.get(priceField);
            if ((taxProperty instanceof BasedataProp)) {
              if ("bd_taxrate".equals(((BasedataProp)taxProperty).getBaseEntityId()))
                nameMapping.put(qf + "bd_taxrate", taxProperty.getDisplayName().getLocaleValue());
            }
          }
        }
      }
      else {
        nameMapping.put(qf, schemeGroupPriceDisplayName);
      }
    });
    return headType.getDisplayName().toString();
  }

  public static String getMultiResultDes(TreeMap<String, String> nameMapping, Row row, String sourceBillTypeName) {
    ArrayList quoteResultDescrip = new ArrayList(nameMapping.size());
    String sourceBillNo = row.getString("quotesrcno");
    String seq = row.getString("quotesrcseq");

    // Source type, bill number and the localized row text lead the list, each only when non-empty,
    // before the price values; all parts are joined with "/".
    if (StringUtils.isNotEmpty(sourceBillTypeName)) quoteResultDescrip.add(sourceBillTypeName);
    if (StringUtils.isNotEmpty(sourceBillNo)) quoteResultDescrip.add(sourceBillNo);
    if (StringUtils.isNotEmpty(seq)) {
      String seqStr = String.format(ResManager.loadKDString("第%s行", "QuoteLogProxy_0", "mpscmm-msbd-pricemodel", new Object[0]), new Object[] { seq });
      quoteResultDescrip.add(seqStr);
    }
    nameMapping.forEach((k, v) -> {
      // Tax-rate keys and null row values are skipped, so only numeric results are added after the
      // source parts.
      if ((!k.contains("bd_taxrate")) && (row.get(k) != null)) {
        Number value = (Number)row.get(k);
        if (value == null) {
          quoteResultDescrip.add(new StringBuilder(nameMapping.get(k)).append(":").toString());
        } else {
          // Going through double and stripTrailingZeros prints 12.500 as "12.5", and toPlainString
          // prints 100 as "100" rather than "1E+2".
          BigDecimal rs = BigDecimal.valueOf(value.doubleValue());
          quoteResultDescrip.add(nameMapping.get(k) + ":" + rs.stripTrailingZeros().toPlainString());
        }
      }
    });
    return String.join("/", quoteResultDescrip);
  }

  public static String getResultDes(TreeMap<String, String> nameMapping, Row row, Map<Object, DynamicObject> taxRates)
  {
    ArrayList quoteResultDescrip = new ArrayList(nameMapping.size());
    // Entries follow the TreeMap's key order and are joined with commas.
    nameMapping.forEach((k, v) -> {
      if (k.contains("bd_taxrate")) {
        StringBuilder descrip = new StringBuilder(nameMapping.get(k));
        // Removing the suffix gives the row column that holds the tax-rate id, which is the key
        // into taxRates. The entry appears as name:number only when that basedata has a non-empty
        // number.
        String taxKey = k.replace("bd_taxrate", "");
        if (row.get(taxKey) != null) {
          String value = taxRates.get(row.get(taxKey)) != null ? taxRates.get(row.get(taxKey)).getString("number") : "";
          if (StringUtils.isNotEmpty(value)) {
            quoteResultDescrip.add(descrip.append(":").append(value == null ? "" : value).toString());
          }
        }
      } else if (row.get(k) != null) {
        Number value = (Number)row.get(k);
        if (value == null) {
          quoteResultDescrip.add(new StringBuilder(nameMapping.get(k)).append(":").toString());
        } else {
          BigDecimal rs = BigDecimal.valueOf(value.doubleValue());
          quoteResultDescrip.add(nameMapping.get(k) + ":" + rs.stripTrailingZeros().toPlainString());
        }
      }
    });
    return String.join(",", quoteResultDescrip);
  }

  public static String generateUniqueKey(Long billID, Long billEntryID) {
    // Bill 1001 with entry 5 gives "1001__5"; a null, zero or negative entry id gives just "1001".
    StringBuilder key = new StringBuilder(String.valueOf(billID));
    if ((billEntryID != null) && (billEntryID.longValue() > 0L)) {
      key.append("__").append(billEntryID);
    }
    return key.toString();
  }
  
  public static DataSet completePriceSourceField(String priceSourceType, DataSet result, String priceSourceMessage) {
	    // addField returns a new DataSet, so each result is reassigned. Columns that already exist
	    // are left untouched, and a missing quotesrcseq is added as a null column.
	    if (!DataSetHelper.isIncludeField("quotesrcbill", result)) result = result.addField(DataSetHelper.getDataSetValue(priceSourceType), "quotesrcbill");
	    if (!DataSetHelper.isIncludeField("quotesrcno", result)) result = result.addField(DataSetHelper.getDataSetValue(priceSourceMessage), "quotesrcno");
	    if (!DataSetHelper.isIncludeField("quotesrcseq", result)) result = result.addNullField("quotesrcseq");
	    return result;
  }
  
  public static String getBizDateField(MainEntityType headType)
  {
    String dateField = null;
    Map allfields = headType.getAllFields();
    // An entity whose inherit path contains either marker always uses bizdate. Any other entity
    // uses bizdate if present, else biztime, else null.
    if ((!headType.getInheritPath().contains("/S39P74P5==6")) && (!headType.getInheritPath().contains("/MN8E05AKBSU")))
    {
      if (allfields.containsKey("bizdate"))
        dateField = "bizdate";
      else if (allfields.containsKey("biztime"))
        dateField = "biztime";
    }
    else
    {
      dateField = "bizdate";
    }

    return dateField;
  }

  public static String getTerminateFieldDisplayName(MainEntityType quoteType, String returnField) {
    // Only the last dot-separated part names the field, so "entry.price" looks up "price"; an
    // unknown field yields an empty string.
    String[] returnfields = returnField.split("\\.");
    String subField = returnfields[(returnfields.length - 1)];
    String displayName = "";
    if ("schemegroupprice".equals(subField)) {
      displayName = ResManager.loadKDString("取价方案组返回价格", "QuoteLogHelper_0", "mpscmm-msbd-pricemodel", new Object[0]);
    } else {
      IDataEntityProperty featureProperty = (IDataEntityProperty)quoteType.getAllFields().get(subField);
      if (featureProperty != null) {
        displayName = featureProperty.getDisplayName().getLocaleValue();
      }
    }

    return displayName;
  }
}
