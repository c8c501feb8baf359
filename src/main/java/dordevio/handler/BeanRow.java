/*
 * Builds one bean from the current result-set row by reflection. toBean creates the object with
 * its no-argument constructor and indexes its public one-argument setters by their lower-cased
 * names without the set prefix. For each column label it then finds a setter, converts the value
 * with convert and invokes the setter. Callers must move the cursor to a row first, as BeanHandler
 * and BeanListHandler do with rs.next().
 */
package dordevio.handler;

import java.lang.reflect.Method;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * 当前行的列标签对应到bean的setter，没有setter的列跳过。
 */
class BeanRow {

    static <T> T toBean(ResultSet rs, Class<T> type) throws SQLException {
        try {
            T bean = type.getDeclaredConstructor().newInstance();
            Map<String, Method> setters = new HashMap<>();
            for (Method m : type.getMethods()) {
                if (m.getName().startsWith("set") && m.getParameterCount() == 1) {
                    // Case is ignored on both sides, so a column CREATETIME or createTime reaches
                    // setCreatetime; when setters share a name, only the last one returned by
                    // getMethods is kept.
                    setters.put(m.getName().substring(3).toLowerCase(), m);
                }
            }
            ResultSetMetaData md = rs.getMetaData();
            for (int i = 1; i <= md.getColumnCount(); i++) {
                Method setter = setters.get(md.getColumnLabel(i).toLowerCase());
                if (setter != null) {
                    Object value = convert(rs.getObject(i), setter.getParameterTypes()[0]);
                    // A SQL NULL is not passed to a primitive setter, so that field keeps its
                    // default of 0 or false; object setters receive null.
                    if (value != null || !setter.getParameterTypes()[0].isPrimitive()) {
                        setter.invoke(bean, value);
                    }
                }
            }
            return bean;
        } catch (ReflectiveOperationException e) {
            // Reflection failures, such as a missing no-argument constructor or a setter that
            // throws, come back as SQLException naming the class.
            throw new SQLException("不能生成 " + type.getSimpleName() + ": " + e.getMessage(), e);
        }
    }

    private static Object convert(Object v, Class<?> to) {
        if (v == null) {
            return null;
        }
        if (to == String.class) {
            // Byte arrays are decoded as UTF-8 and any other value goes through toString.
            return (v instanceof byte[]) ? new String((byte[]) v, java.nio.charset.StandardCharsets.UTF_8) : v.toString();
        }
        if (to == int.class || to == Integer.class) {
            // Numbers are narrowed with intValue, e.g. a BigDecimal 12.9 becomes 12; a non-numeric
            // string throws NumberFormatException, which toBean does not catch.
            return (v instanceof Number) ? ((Number) v).intValue() : Integer.valueOf(v.toString());
        }
        if (to == long.class || to == Long.class) {
            return (v instanceof Number) ? ((Number) v).longValue() : Long.valueOf(v.toString());
        }
        if (to == double.class || to == Double.class) {
            return (v instanceof Number) ? ((Number) v).doubleValue() : Double.valueOf(v.toString());
        }
        if (to == boolean.class || to == Boolean.class) {
            // Numbers are true when not zero; strings are true only for 1 or true in any case, so
            // yes becomes false.
            return (v instanceof Boolean) ? v : (v instanceof Number) ? ((Number) v).intValue() != 0 : "1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString());
        }
        if (to == java.util.Date.class) {
            // Only java.time values need conversion; java.sql.Timestamp and java.sql.Date are
            // already java.util.Date and pass through at the end.
            if (v instanceof java.time.LocalDateTime) {
                return java.sql.Timestamp.valueOf((java.time.LocalDateTime) v);
            }
            if (v instanceof java.time.LocalDate) {
                return java.sql.Date.valueOf((java.time.LocalDate) v);
            }
        }
        // Any other value is passed as it is; if its type does not fit the setter, invoke throws.
        return v;
    }
}
