/*
 * Turns every row of a result set into a bean of one class through BeanRow.toBean, keeping the
 * order of the result set.
 */
package dordevio.handler;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * 结果集每一行转换成一个bean，没有数据时返回null。
 */
public class BeanListHandler<T> implements ResultSetHandler<List<T>> {

    private final Class<T> type;

    public BeanListHandler(Class<T> type) {
        this.type = type;
    }

    @Override
    public List<T> handler(ResultSet rs) throws SQLException {
        List<T> list = new ArrayList<>();
        while (rs.next()) {
            list.add(BeanRow.toBean(rs, type));
        }
        // Callers must test for null, since an empty result never yields an empty list.
        return list.isEmpty() ? null : list;
    }
}
