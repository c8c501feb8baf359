/*
 * Unit tests of BeanHandler and BeanListHandler over a ResultSet built from dynamic proxies, so no
 * database is needed. The proxies answer only next, getMetaData and getObject, plus getColumnCount
 * and getColumnLabel on the metadata, and throw for any other method. A handler that calls
 * anything else therefore fails the test. The tests check that labelled values reach setters of
 * several types, that a label with no setter is skipped, and that an empty result gives null from
 * both handlers.
 */
package dordevio.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.List;

import org.junit.jupiter.api.Test;

import dordevio.getable.Field;
import dordevio.oa.Count;
import dordevio.oa.UserRole;

/** Column labels to setters, as every DAO relies on. */
class BeanHandlerTest {

    /** A result set over the given rows; the first row holds the column labels. */
    private static ResultSet rows(Object[]... rows) {
        // at holds the current row index in an array so the lambda can change it. It starts on the
        // label row.
        Object[] labels = rows[0];
        int[] at = {0};
        ResultSetMetaData md = (ResultSetMetaData) Proxy.newProxyInstance(ResultSetMetaData.class.getClassLoader(),
                new Class<?>[]{ResultSetMetaData.class}, (p, m, a) -> switch (m.getName()) {
                    case "getColumnCount" -> labels.length;
                    case "getColumnLabel" -> labels[(Integer) a[0] - 1];
                    default -> throw new UnsupportedOperationException(m.getName());
                });
        return (ResultSet) Proxy.newProxyInstance(ResultSet.class.getClassLoader(), new Class<?>[]{ResultSet.class},
                (p, m, a) -> switch (m.getName()) {
                    // next advances first and then compares. The first call lands on row 1, and a
                    // set with only a label row yields no rows.
                    case "next" -> ++at[0] < rows.length;
                    case "getMetaData" -> md;
                    // JDBC columns are 1-based, hence the minus one for both labels and values.
                    case "getObject" -> rows[at[0]][(Integer) a[0] - 1];
                    default -> throw new UnsupportedOperationException(m.getName());
                });
    }

    @Test
    void labelsReachTheirSettersWithTheirTypes() throws Exception {
        Timestamp when = Timestamp.valueOf("2026-01-02 03:04:05");
        // UserRole has no setter for nosuchcolumn, and the handler skips it without failing.
        UserRole ur = new BeanHandler<>(UserRole.class).handler(rows(
                new Object[]{"id", "userid", "roleid", "createtime", "rolename", "nosuchcolumn"},
                new Object[]{7, 3, 2, when, "administrator", "skipped"}));
        assertEquals(7, ur.getId());
        assertEquals(3, ur.getUserid());
        assertEquals(when, ur.getCreatetime());
        assertEquals("administrator", ur.getRolename());

        assertEquals(42L, new BeanHandler<>(Count.class).handler(rows(new Object[]{"counts"}, new Object[]{42L})).getCounts());
        // An integer 1 under notnull must come out as boolean true.
        assertTrue(new BeanHandler<>(Field.class).handler(rows(new Object[]{"notnull"}, new Object[]{1})).isNotnull());
    }

    @Test
    void noRowGivesNull() throws Exception {
        assertNull(new BeanHandler<>(Count.class).handler(rows(new Object[]{"counts"})));
        // The list handler also returns null, not an empty list, when there are no rows.
        assertNull(new BeanListHandler<>(Count.class).handler(rows(new Object[]{"counts"})));
        List<Count> two = new BeanListHandler<>(Count.class).handler(rows(new Object[]{"counts"}, new Object[]{1L}, new Object[]{2L}));
        assertEquals(2, two.size());
        assertEquals(2L, two.get(1).getCounts());
    }
}
