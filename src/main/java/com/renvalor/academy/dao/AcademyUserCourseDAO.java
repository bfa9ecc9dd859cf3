/*
 * Inserts an ac_user_course row that ties a user to a course with an active flag, through
 * DBUtil.update.
 */
package com.renvalor.academy.dao;

import com.renvalor.util.DBUtil;

import java.io.IOException;
import java.sql.SQLException;

public class AcademyUserCourseDAO {

    public void insert(int userId, int courseId, boolean isActive) throws IOException, SQLException {
        DBUtil.update("INSERT INTO ac_user_course (user_id, course_id, is_active) VALUES (?, ?, ?)", userId, courseId, isActive);
    }
}
