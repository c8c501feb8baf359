/*
 * Maps a query result to a single bean of the given class through BeanRow, and reads at most the
 * first row.
 */
package dordevio.handler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 结果集第一行转换成一个bean，没有数据时返回null。
 */
public class BeanHandler<T> implements ResultSetHandler<T> {

    private final Class<T> type;

    public BeanHandler(Class<T> type) {
        this.type = type;
    }

    @Override
    public T handler(ResultSet rs) throws SQLException {
        return rs.next() ? BeanRow.toBean(rs, type) : null;
    }
}
