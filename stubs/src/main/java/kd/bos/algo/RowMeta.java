/* Stand-in for the Kingdee Cosmic platform: RowMeta. */
package kd.bos.algo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The columns of a DataSet; names are matched without regard to case. */
public class RowMeta implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Field[] fields;
    private final Map<String, Integer> index = new HashMap<>();

    public RowMeta(Field[] fields) {
        this.fields = fields.clone();
        for (int i = 0; i < this.fields.length; i++) {
            index.putIfAbsent(key(this.fields[i].getAlias()), i);
        }
    }

    public RowMeta(String[] names, DataType[] types) {
        this(toFields(names, types));
    }

    private static Field[] toFields(String[] names, DataType[] types) {
        if (names.length != types.length) {
            throw new AlgoException("RowMeta: " + names.length + " names but " + types.length + " types");
        }
        Field[] fs = new Field[names.length];
        for (int i = 0; i < names.length; i++) {
            fs[i] = new Field(names[i], types[i]);
        }
        return fs;
    }

    private static String key(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public Field[] getFields() {
        return fields.clone();
    }

    public String[] getFieldNames() {
        String[] names = new String[fields.length];
        for (int i = 0; i < fields.length; i++) {
            names[i] = fields[i].getAlias();
        }
        return names;
    }

    public int getFieldCount() {
        return fields.length;
    }

    public Field getField(int i) {
        return fields[i];
    }

    public Field getField(String name) {
        return getField(name, true);
    }

    public Field getField(String name, boolean failOnMissing) {
        int i = getFieldIndex(name, failOnMissing);
        return i < 0 ? null : fields[i];
    }

    public int getFieldIndex(String name) {
        return getFieldIndex(name, true);
    }

    public int getFieldIndex(String name, boolean failOnMissing) {
        Integer i = index.get(key(name));
        if (i == null) {
            if (failOnMissing) {
                throw new AlgoException("Field '" + name + "' not found in " + java.util.Arrays.toString(getFieldNames()));
            }
            return -1;
        }
        return i;
    }

    public boolean containsField(String name) {
        return index.containsKey(key(name));
    }

    public DataType getDataType(int i) {
        return fields[i].getDataType();
    }

    public DataType getDataType(String name) {
        return getField(name).getDataType();
    }

    @Override
    public String toString() {
        return java.util.Arrays.toString(fields);
    }
}
