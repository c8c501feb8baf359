/*
 * Strategy for turning a whole ResultSet into one value of type T.
 */
package dordevio.handler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * 把查询结果转换成对象，由 JdbcBase.query 调用。
 */
public interface ResultSetHandler<T> {

    T handler(ResultSet rs) throws SQLException;
}
