/* Stand-in for the Kingdee Cosmic platform: CustomAggFunction. */
package kd.bos.algo;

import java.io.Serializable;

/** A user aggregate: newAggValue, addValue per row, combineAggValue, getResult. */
public abstract class CustomAggFunction<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String name;
    private final DataType resultDataType;

    public CustomAggFunction(String name, DataType resultDataType) {
        this.name = name;
        this.resultDataType = resultDataType;
    }

    public String getName() {
        return name;
    }

    public DataType getResultDataType() {
        return resultDataType;
    }

    public abstract T newAggValue();

    public abstract T addValue(T agg, Object value);

    public abstract T combineAggValue(T agg1, T agg2);

    public abstract Object getResult(T agg);
}
