/*
 * Small static helpers for emptiness checks, error-code messages, JSON round-trips of
 * DynamicObject lists, id extraction, dataset field names, and quoted comma lists. The serialize
 * and deserialize methods form a pair: the string from serializerDynamicObjectList is meant to be
 * passed back to deserializerDynamicObjectList with the same entity type. Each method keeps no
 * state between calls.
 */
package kd.mpscmm.msbd.mservice.invbillscene.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Field;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.serialization.DataEntitySerializer;
import kd.bos.dataentity.serialization.DataEntitySerializerOption;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class CommonUtils {

    /**
     * 判断传过来的对象是否为空
     * 字符串为有长度的字符串，其余判断size
     *
     * @param o 对象
     * @return 为空返回true
     */
    @Deprecated
    public static boolean isNull(Object o) {
        if (o == null) {
            return true;
        }

        // Only String and StringBuffer are length-checked, so an empty StringBuilder falls through
        // and counts as not null.
        if (o instanceof String && ((String) o).length() == 0) {
            return true;
        }

        if (o instanceof StringBuffer && ((StringBuffer) o).length() == 0) {
            return true;
        }

        if (o instanceof List && ((List<?>) o).size() == 0) {
            return true;
        }
        if (o instanceof Collection && ((Collection<?>) o).size() == 0) {
            return true;
        }
        // Object[] matches only arrays of reference types, so an empty int[] returns false.
        if (o instanceof Object[] && ((Object[]) o).length == 0) {
            return true;
        }
        if (o instanceof Map && ((Map<?, ?>) o).size() == 0) {
            return true;
        }
        return false;

    }

    public static boolean mapIsEmpty(Map<?,?> map){
        return map == null || map.isEmpty();
    }

    /**
     *  获取错误码对应的错误消息
     * @param errorCode 错误码实例
     * @return 错误消息
     */
    public static String getCodeErrorMessage(ErrorCode errorCode) {
        // Builds a KDException only to read its formatted message; nothing is thrown.
        KDException kde = new KDException(errorCode);
        return kde.getMessage();
    }

    public static String getCodeErrorMessage(ErrorCode errorCode, Object... args) {
        KDException kde = new KDException(errorCode, args);
        return kde.getMessage();
    }

    public static String serializerDynamicObjectList(List<DynamicObject> list, IDataEntityType dt) {
        // A null or empty list returns null, not an empty JSON array.
        if(isNull(list)) {
            return null;
        }

        DataEntitySerializerOption option = new DataEntitySerializerOption();
        // Each entity becomes one string, and that string array is then written as a single JSON
        // array.
        String[] ss = DataEntitySerializer.serializerToListString(dt, list, option);
        return SerializationUtils.toJsonString(ss);
    }

    /**
     * Parses the JSON array made by serializerDynamicObjectList, passes the caller's list to the
     * deserializer and returns that same list instance. The dt must match the one used when
     * serializing.
     */
    public static List<DynamicObject> deserializerDynamicObjectList(List<DynamicObject> list, IDataEntityType dt, String s) {
        String[] ss = SerializationUtils.fromJsonString(s, String[].class);
        DataEntitySerializer.deserializerFromListString(list, dt, ss);
        return list;
    }


    /**
     * Reads the "id" property of each object in iteration order and keeps duplicates, so the
     * result has one element per object.
     */
    public static List<Long> getIdList(DynamicObjectCollection colls){
        List<Long> idList = new ArrayList<>();
        for(DynamicObject obj : colls){
            idList.add(obj.getLong("id"));
        }
        return idList;
    }

    /**
     * 获取数据集字段
     * @param bindingData 数据集
     * @param isLinked 是否保持字段原有顺序
     * @return 字段名集合
     */
    public static Set<String> getDataSetField(DataSet bindingData, boolean isLinked) {
        Field[] fields = bindingData.getRowMeta().getFields();
        // A TreeSet sorts the names alphabetically, while a LinkedHashSet keeps the row-meta
        // order. Both drop duplicate names.
        Set<String> fs = isLinked ? new LinkedHashSet<>(fields.length) : new TreeSet<>();
        for (int i = 0; i < fields.length; i++) {
            String fieldName = fields[i].getName();
            fs.add(fieldName);
        }
        return fs;
    }

    /**
     * Wraps every element in single quotes through its toString, without escaping. For example,
     * [1, a] gives '1','a', and a null element gives 'null'.
     */
    public static String collectionToStr(Collection<Object> list){
        StringBuilder str = new StringBuilder();
        for(Object object : list){
            str.append('\'');//前缀
            str.append(object);
            str.append('\'');//后缀
            str.append(',');//逗号
        }
        String string = str.toString();
        // Checked before the substring call so an empty list yields "" and never reaches
        // substring(0, -1).
        if (string.isEmpty()) {
            return string;
        }
        return string.substring(0,string.length()-1);//去掉最后的逗号
    }
}
