/*
 * Stand-in for the EBS Oracle database (no Oracle can be had here): a JDBC driver for
 * jdbc:oracle:thin:@localhost... URLs that runs the project's SQL on an embedded H2 database
 * file, target/ebs, in Oracle mode. The table and sequence are created from
 * pru_coupa_intf_json.sql when they are missing; user and password go on to H2 (the first
 * connection to a new file sets them). Its connections and statements are handed out as the
 * Oracle types that DbUtils uses, as proxies that pass JDBC calls on to H2.
 */
package stubs;

import java.io.InputStream;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;
import java.util.Scanner;
import java.util.logging.Logger;

import oracle.jdbc.OracleCallableStatement;
import oracle.jdbc.internal.OracleConnection;
import oracle.sql.CLOB;
import oracle.sql.ClobDBAccess;

public class OracleStubDriver implements Driver {
    private static final String H2_URL = "jdbc:h2:./target/ebs;MODE=Oracle";

    static {
        try {
            DriverManager.registerDriver(new OracleStubDriver());
        } catch (SQLException ex) {
            throw new ExceptionInInitializerError(ex);
        }
    }

    @Override
    public Connection connect(String url, Properties info) throws SQLException {
        if (!acceptsURL(url)) {
            return null;
        }
        Connection h2 = new org.h2.Driver().connect(H2_URL, info);
        if (!h2.getMetaData().getTables(null, null, "PRU_COUPA_INTF_JSON", null).next()) {
            InputStream schema = OracleStubDriver.class.getResourceAsStream("/pru_coupa_intf_json.sql");
            try (Statement st = h2.createStatement()) {
                for (String sql : new Scanner(schema, "UTF-8").useDelimiter("\\A").next().split(";")) {
                    if (!sql.trim().isEmpty()) {
                        st.execute(sql);
                    }
                }
            }
        }
        return (Connection) proxy(OracleConnection.class, (self, method, args) -> {
            switch (method.getName()) {
                case "prepareCall":
                    return proxy(OracleCallableStatement.class, passTo(h2.prepareCall((String) args[0])));
                case "physicalConnectionWithin":
                    return self;
                case "createClobDBAccess":
                    return proxy(ClobDBAccess.class, (lobs, lobMethod, lobArgs) -> {
                        switch (lobMethod.getName()) {
                            case "createTemporaryClob":
                                return new CLOB((OracleConnection) lobArgs[0]);
                            case "putChars":
                                return lobArgs[4];
                            default:
                                return null;
                        }
                    });
                case "close":
                    // as Oracle does: closing a connection with auto-commit off commits
                    if (!h2.isClosed() && !h2.getAutoCommit()) {
                        h2.commit();
                    }
                    return passTo(h2).invoke(self, method, args);
                default:
                    return passTo(h2).invoke(self, method, args);
            }
        });
    }

    private static Object proxy(Class<?> type, InvocationHandler handler) {
        return Proxy.newProxyInstance(OracleStubDriver.class.getClassLoader(), new Class<?>[] {type}, handler);
    }

    /** Passes the JDBC calls on to the H2 object; Oracle's own calls answer with a default value. */
    private static InvocationHandler passTo(Object target) {
        return (self, method, args) -> {
            if (!method.getDeclaringClass().isInstance(target)) {
                Class<?> type = method.getReturnType();
                return type.isPrimitive() && type != void.class ? Array.get(Array.newInstance(type, 1), 0) : null;
            }
            try {
                return method.invoke(target, args);
            } catch (InvocationTargetException ex) {
                throw ex.getCause();
            }
        };
    }

    @Override
    public boolean acceptsURL(String url) {
        // Only localhost URLs are taken, unlike Oracle's thin driver, which accepts any
        // jdbc:oracle:thin: URL. Host and service are then ignored: every connection opens
        // target/ebs.
        return url != null && url.startsWith("jdbc:oracle:thin:@localhost");
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        // false here, whereas Oracle's driver reports true.
        return false;
    }

    @Override
    public Logger getParentLogger() {
        return Logger.getGlobal();
    }
}
