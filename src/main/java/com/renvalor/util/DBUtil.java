package com.renvalor.util;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Properties;

/**
 * JDBC connections to the database named by url, user and password in db.properties.
 */
public class DBUtil {

    public static Connection getConnection() throws IOException, SQLException {
        Properties db = FileUtil.loadProperties("db.properties");
        return DriverManager.getConnection(db.getProperty("url"), db.getProperty("user"), db.getProperty("password"));
    }

    /**
     * Runs an INSERT or UPDATE with its values bound in order.
     */
    public static void update(String sql, Object... values) throws IOException, SQLException {
        try (Connection connection = getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) statement.setObject(i + 1, values[i]);
            statement.executeUpdate();
        }
    }
}
