/* Stand-in for the Kingdee Cosmic platform: DataType. */
package kd.bos.algo;

import java.io.Serializable;

/** Type of a DataSet column; the constants are the instances used everywhere. */
public abstract class DataType implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final DataType StringType = new kd.bos.algo.datatype.StringType();
    public static final DataType LongType = new kd.bos.algo.datatype.LongType();
    public static final DataType IntegerType = new kd.bos.algo.datatype.IntegerType();
    public static final DataType BigDecimalType = new kd.bos.algo.datatype.BigDecimalType();
    public static final DataType DoubleType = new kd.bos.algo.datatype.DoubleType();
    public static final DataType BooleanType = new kd.bos.algo.datatype.BooleanType();
    public static final DataType DateType = new kd.bos.algo.datatype.DateType();
    public static final DataType TimestampType = new kd.bos.algo.datatype.TimestampType();
    public static final DataType AnyType = new kd.bos.algo.datatype.AnyType();
    public static final DataType NullType = new kd.bos.algo.datatype.NullType();

    private final String name;

    protected DataType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Converts a value to this type's Java class (null stays null). */
    public abstract Object convert(Object value);

    /** The type of a Java value (null gives NullType). */
    public static DataType fromValue(Object v) {
        if (v == null) {
            return NullType;
        }
        if (v instanceof String || v instanceof Character) {
            return StringType;
        }
        if (v instanceof Long) {
            return LongType;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return IntegerType;
        }
        if (v instanceof java.math.BigDecimal || v instanceof java.math.BigInteger) {
            return BigDecimalType;
        }
        if (v instanceof Double || v instanceof Float) {
            return DoubleType;
        }
        if (v instanceof Boolean) {
            return BooleanType;
        }
        if (v instanceof java.sql.Timestamp) {
            return TimestampType;
        }
        if (v instanceof java.util.Date) {
            return DateType;
        }
        return AnyType;
    }

    /** A deserialized type is the shared constant of its name. */
    protected Object readResolve() {
        for (DataType t : new DataType[] {StringType, LongType, IntegerType, BigDecimalType, DoubleType, BooleanType,
                DateType, TimestampType, AnyType, NullType}) {
            if (t.name.equals(name)) {
                return t;
            }
        }
        return this;
    }

    public boolean isNumber() {
        return this == LongType || this == IntegerType || this == BigDecimalType || this == DoubleType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataType && ((DataType) o).name.equals(name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return name;
    }
}
