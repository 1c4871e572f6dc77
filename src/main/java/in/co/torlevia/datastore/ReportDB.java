package in.co.torlevia.datastore;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import net.sf.torlevia.config.Configuration;

/**
 * The report database the settings name. Each call opens its own connection, so the instance can
 * be taken before Configuration is initialised; the embedded H2 database gets its schema on first
 * use.
 */
public class ReportDB {
    private static final ReportDB instance = new ReportDB();

    public static ReportDB getInstance() {
        return instance;
    }

    private Connection connect() throws SQLException {
        Connection connection = DriverManager.getConnection(Configuration.getDBUrl(), Configuration.getDBUser(), Configuration.getDBPassword());
        if ("h2".equalsIgnoreCase(Configuration.getDBType())) {
            try (InputStream in = ReportDB.class.getResourceAsStream("schema.sql"); Statement statement = connection.createStatement()) {
                for (String sql : new String(in.readAllBytes(), StandardCharsets.UTF_8).split(";")) {
                    if (!sql.trim().isEmpty()) statement.execute(sql);
                }
            } catch (IOException e) {
                throw new SQLException("Could not read the schema", e);
            }
        }
        return connection;
    }

    /**
     * The first column of the result as text, with the column's header as element 0.
     */
    public ArrayList<String> selectAs1DList(String sql) throws SQLException {
        ArrayList<String> list = new ArrayList<String>();
        try (Connection connection = connect(); Statement statement = connection.createStatement();
                ResultSet rs = statement.executeQuery(sql)) {
            list.add(rs.getMetaData().getColumnLabel(1));
            while (rs.next()) list.add(rs.getString(1));
        }
        return list;
    }

    public void executeSQL(String sql) throws SQLException {
        try (Connection connection = connect(); Statement statement = connection.createStatement()) {
            statement.execute(sql);
        }
    }
}
