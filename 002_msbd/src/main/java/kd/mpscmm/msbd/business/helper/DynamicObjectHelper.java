/*
 * Reads field values from a bill object, either a single header field or chosen columns across the
 * rows of an entry or sub-entry, and optionally turns them into display text. Field paths may be
 * dotted, such as "org.name". The public methods check their arguments and split the path on dots,
 * then private walkers resolve one segment per level through each object's type, stepping into
 * referenced objects. When formatting is on, only the final value is rendered, through valueFmt,
 * according to its property kind. Unformatted calls return raw values, while formatted ones return
 * "" where no value was found.
 */
package kd.mpscmm.msbd.business.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.format.DateFormat;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.form.flex.FlexValueFormatUtils;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;

/**
 * Holds no state; every method is static, so calls are independent of each other.
 */
public class DynamicObjectHelper {
    public DynamicObjectHelper() {
    }

    /**
     * Unformatted shortcut: the raw value, or null when the path does not resolve.
     */
    public static Object getValue4Head(DynamicObject bill, String field) {
        return getValue4Head(bill, field, Boolean.FALSE);
    }

    public static List<Object[]> getValue4Entry(DynamicObject bill, String entryKey, List<String> entryFields) {
        return getValue4Entry(bill, entryKey, entryFields, Boolean.FALSE);
    }

    /**
     * Returns null when the field is empty, the bill is null or isFormat is null. Otherwise a path
     * like "org.name" becomes ["org", "name"] and is walked from index 0.
     */
    public static Object getValue4Head(DynamicObject bill, String field, Boolean isFormat) {
        return !StringUtils.isEmpty(field) && bill != null && isFormat != null ? getValue4Head(bill, field.contains(".") ? field.split("\\.") : new String[]{field}, 0, isFormat) : null;
    }

    /**
     * Returns null for a null or empty field list, a null bill or a null isFormat, but returns an
     * empty list when entryKey is not a property of the bill's type. The bill's type must be a
     * BillEntityType because of the cast.
     */
    public static List<Object[]> getValue4Entry(DynamicObject bill, String entryKey, List<String> entryFields, Boolean isFormat) {
        if (entryFields != null && entryFields.size() != 0 && bill != null && isFormat != null) {
            List<Object[]> tableData = new ArrayList(16);
            BillEntityType entityType = (BillEntityType)bill.getDataEntityType();
            IDataEntityProperty entityTypeProperty = entityType.findProperty(entryKey);
            if (entityTypeProperty != null) {
                DynamicObjectCollection entryRowList;
                Object[][] value4Entry;
                int i;
                // A sub-entry has no collection on the bill itself: its rows are gathered from
                // each row of the parent entry and appended in parent-row order.
                if (entityTypeProperty instanceof SubEntryProp) {
                    // sub-entry rows live under each row of the parent entry
                    entryRowList = bill.getDynamicObjectCollection(entityTypeProperty.getParent().getName());
                    Iterator rowIterator = entryRowList.iterator();

                    while(rowIterator.hasNext()) {
                        DynamicObject entryRow = (DynamicObject)rowIterator.next();
                        DynamicObjectCollection subEntryRowList = entryRow.getDynamicObjectCollection(entryKey);
                        if (subEntryRowList.size() > 0) {
                            value4Entry = getValue4Entry(bill, subEntryRowList, entryFields, isFormat);
                            if (value4Entry != null) {
                                for(i = 0; i < value4Entry.length; ++i) {
                                    tableData.add(value4Entry[i]);
                                }
                            }
                        }
                    }
                } else {
                    entryRowList = bill.getDynamicObjectCollection(entryKey);
                    if (entryRowList.size() > 0) {
                        value4Entry = getValue4Entry(bill, entryRowList, entryFields, isFormat);
                        if (value4Entry != null) {
                            for(i = 0; i < value4Entry.length; ++i) {
                                tableData.add(value4Entry[i]);
                            }
                        }
                    }
                }
            }

            return tableData;
        } else {
            return null;
        }
    }

    private static Object[][] getValue4Entry(DynamicObject bill, DynamicObjectCollection rows, List<String> entryFields, Boolean isFormat) {
        // One array row per entry row and one column per requested field, in the order of
        // entryFields. With formatting on, the rows are String arrays.
        Object[][] data = new Object[rows.size()][entryFields.size()];
        if (isFormat) {
            data = new String[rows.size()][entryFields.size()];
        }

        for(int i = 0; i < rows.size(); ++i) {
            DynamicObject row = (DynamicObject)rows.get(i);

            for(int j = 0; j < entryFields.size(); ++j) {
                String field = entryFields.get(j);
                data[i][j] = getValue4EntryRow(bill, row, field.contains(".") ? field.split("\\.") : new String[]{field}, 0, isFormat);
            }
        }

        return data;
    }

    /**
     * Resolves the first path segment on the entry row. Deeper segments go to getValue4Head on the
     * referenced object. For "material.name", material is read from the row, then name is read and
     * formatted on the material object. Formatting at this level passes both the bill and the row,
     * so decimal control properties can be located.
     */
    private static Object getValue4EntryRow(DynamicObject entity, DynamicObject curEntryRow, String[] field, int index, Boolean isFormat) {
        Object value = null;
        DynamicObjectType objectType = curEntryRow.getDynamicObjectType();
        IDataEntityProperty property = objectType.getProperty(field[index]);
        if (property != null) {
            value = property.getValueFast(curEntryRow);
            if (value != null) {
                // Formatting applies only at the last segment.
                if (field.length == index + 1) {
                    if (isFormat) {
                        value = valueFmt(entity, curEntryRow, property, value);
                    }
                } else if (value instanceof DynamicObject) {
                    value = getValue4Head((DynamicObject)value, field, index + 1, isFormat);
                }
            }
        }

        // In formatted mode, a missing property or null value becomes "" instead of null.
        return isFormat ? (value != null ? value : "") : value;
    }

    /**
     * Same walk as the entry-row version, but the current object serves as both owner and row when
     * formatting.
     */
    private static Object getValue4Head(DynamicObject entity, String[] field, int index, Boolean isFormat) {
        Object value = null;
        DynamicObjectType objectType = entity.getDynamicObjectType();
        IDataEntityProperty property = objectType.getProperty(field[index]);
        if (property != null) {
            value = property.getValueFast(entity);
            if (value != null) {
                if (field.length == index + 1) {
                    if (isFormat) {
                        value = valueFmt(entity, property, value);
                    }
                } else if (value instanceof DynamicObject) {
                    value = getValue4Head((DynamicObject)value, field, index + 1, isFormat);
                }
            }
        }

        return isFormat ? (value != null ? value : "") : value;
    }

    private static String valueFmt(DynamicObject curEntityValue, IDataEntityProperty curProp, Object curPropValue) {
        Object valueFmt = valueFmt(curEntityValue, curEntityValue, curProp, curPropValue);
        // Collapses the formatted result to a string, with null becoming "".
        return valueFmt != null ? valueFmt.toString() : "";
    }

    /**
     * The first matching property kind wins, so the order of these checks decides the output. A
     * null value or a null property gives the empty string.
     */
    private static Object valueFmt(DynamicObject curEntityValue, DynamicObject parentPropValue, IDataEntityProperty curProp, Object curValue) {
        if (curValue != null && curProp != null) {
            if (curProp instanceof BigIntProp) {
                return curValue.toString();
            } else if (curProp instanceof IntegerProp) {
                return curValue.toString();
            } else if (curProp instanceof LargeTextProp) {
                // Large text is followed by a line break and the owner's companion field named
                // with a "_tag" suffix.
                return curValue + "\r\n" + parentPropValue.getString(curProp.getName() + "_tag");
            } else if (curProp instanceof MuliLangTextProp) {
                return ((OrmLocaleValue)curValue).getLocaleValue();
            } else if (curProp instanceof DecimalProp) {
                return decimalFmt(curEntityValue, parentPropValue, (DecimalProp)curProp, curValue);
            } else {
                String fmt;
                DateFormat df;
                if (curProp instanceof DateProp) {
                    // The current user's date format takes precedence. When it is empty, the
                    // property's own format is used.
                    fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
                    if (StringUtils.isEmpty(fmt)) {
                        return ((DateProp)curProp).getDateFormat().format(curValue);
                    } else {
                        df = new DateFormat();
                        return df.getDateTimeFormat(fmt).format(curValue);
                    }
                } else if (curProp instanceof DateTimeProp) {
                    fmt = InteServiceHelper.getDateFormat(UserServiceHelper.getCurrentUserId());
                    if (StringUtils.isEmpty(fmt)) {
                        return ((DateTimeProp)curProp).getDateFormat().format(curValue);
                    } else {
                        df = new DateFormat();
                        return df.getDateTimeFormat(fmt).format(curValue);
                    }
                } else if (curProp instanceof FlexProp) {
                    return FlexValueFormatUtils.getReportDisplayValue(parentPropValue, (FlexProp)curProp);
                } else if (curProp instanceof BasedataProp) {
                    // Uses the property's display field, or "name" when no display field name is
                    // set.
                    String displayProp = ((BasedataProp)curProp).getDispProp().getName();
                    return StringUtils.isEmpty(displayProp) ? ((DynamicObject)curValue).getString("name") : ((DynamicObject)curValue).getString(displayProp);
                } else if (curProp instanceof MulBasedataProp) {
                    String displayProp = ((MulBasedataProp)curProp).getDispProp().getName();
                    List<String> names = new ArrayList(((DynamicObjectCollection)curValue).size());
                    ((DynamicObjectCollection)curValue).forEach((d) -> {
                        // Each element is a link row whose second value is the referenced object.
                        // Two items named A and B give "A;B".
                        names.add(((DynamicObject)d.get(1)).getString(displayProp));
                    });
                    return String.join(";", names);
                } else if (curProp instanceof ComboProp) {
                    // Combo values are looked up by their stored value as a string.
                    return ((ComboProp)curProp).getItemByName(curValue.toString());
                } else {
                    // Booleans become localized yes/no strings. Any other kind is returned
                    // unchanged.
                    return curProp instanceof BooleanProp ? ((Boolean)curValue ? ResManager.loadKDString("是", "DynamicObjectHelper_0", "mpscmm-msbd-common", new Object[0]) : ResManager.loadKDString("否", "DynamicObjectHelper_1", "mpscmm-msbd-common", new Object[0])) : curValue;
                }
            }
        } else {
            return StringUtils.getEmpty();
        }
    }

    private static Object decimalFmt(DynamicObject parentDym, DynamicObject row, DecimalProp prop, Object value) {
        // Only BigDecimal values are formatted; anything else passes through.
        return value instanceof BigDecimal ? bigDecimalFmt(parentDym, row, prop, (BigDecimal)value) : value;
    }

    private static Object bigDecimalFmt(DynamicObject parentDym, DynamicObject row, DecimalProp prop, BigDecimal value) {
        // A non-zero property scale rounds half-up first, so at scale 2 the value 1.005 becomes
        // 1.01.
        int scale = prop.getScale();
        if (scale != 0) {
            value = value.setScale(scale, RoundingMode.HALF_UP);
        }

        String ctlPropName = prop.getControlPropName();
        // Without a control property, a locale number format is used. Its maximum fraction digits
        // equal the value's scale, and the minimum stays at the default of zero, so 1234.50 shows
        // as "1,234.5" in an English locale.
        if (StringUtils.isEmpty(ctlPropName)) {
            NumberFormat numberFormat = NumberFormat.getNumberInstance();
            numberFormat.setMaximumFractionDigits(Math.max(value.scale(), 0));
            return numberFormat.format(value);
        } else {
            BillEntityType dymType = (BillEntityType)parentDym.getDynamicObjectType();
            IDataEntityProperty ctlProp = dymType.findProperty(ctlPropName);
            // A control property on an entry is read from the row. Otherwise it is read from the
            // bill header.
            DynamicObject ctlPropValue = ctlProp.getParent() instanceof EntryType ? (DynamicObject)ctlProp.getValue(row) : (DynamicObject)ctlProp.getValue(parentDym);
            // An unset control value falls back to the same locale formatting as above.
            if (ctlPropValue == null) {
                NumberFormat numberFormat = NumberFormat.getNumberInstance();
                numberFormat.setMaximumFractionDigits(Math.max(value.scale(), 0));
                return numberFormat.format(value);
            } else {
                if (prop instanceof PriceProp) {
                    // Prices use the control object's price precision and sign. Amounts use its
                    // amount precision, quantities use its precision with no sign, and other
                    // decimals give plain digits.
                    return formatBigDecimal(value, ctlPropValue.getInt("priceprecision"), ctlPropValue.getString("sign"));
                } else if (prop instanceof AmountProp) {
                    return formatBigDecimal(value, ctlPropValue.getInt("amtprecision"), ctlPropValue.getString("sign"));
                } else {
                    return prop instanceof QtyProp ? formatBigDecimal(value, ctlPropValue.getInt("precision"), "") : value.toPlainString();
                }
            }
        }
    }

    /**
     * Rounds half-up to the given precision and prefixes the sign when it is non-empty. For
     * example, 12.345 at precision 2 gives "12.35".
     */
    private static String formatBigDecimal(BigDecimal value, int precision, String sign) {
        StringBuffer decimal = new StringBuffer();
        // Zero with a non-zero precision is built digit by digit, so precision 3 gives "0.000".
        if (precision != 0 && value.compareTo(BigDecimal.ZERO) == 0) {
            decimal.append(precision == 0 ? "0" : "0.");

            for(int i = 0; i < precision; ++i) {
                decimal.append('0');
            }
        } else {
            decimal.append(value.setScale(precision, RoundingMode.HALF_UP).toPlainString());
        }

        // An empty or null sign leaves the digits bare.
        if (!StringUtils.isEmpty(sign)) {
            return sign + decimal;
        } else {
            return decimal.toString();
        }
    }
}
