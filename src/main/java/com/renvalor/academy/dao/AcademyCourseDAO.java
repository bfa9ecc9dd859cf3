/*
 * Reads every course id in ac_course into a list of AcademyCourseData, opening a new connection
 * from DBUtil on each call.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyCourseData;
import com.renvalor.util.DBUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class AcademyCourseDAO {

    /**
     * The query has no ORDER BY, so rows come in the database's order. An empty table gives an
     * empty list, not null.
     */
    public List<AcademyCourseData> selectAll() throws IOException, SQLException {
        List<AcademyCourseData> data = new ArrayList<>();
        try (Connection connection = DBUtil.getConnection();
             ResultSet rs = connection.createStatement().executeQuery("SELECT course_id FROM ac_course")) {
            while (rs.next()) data.add(new AcademyCourseData(rs.getInt("course_id")));
        }
        return data;
    }
}
