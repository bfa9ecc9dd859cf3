/*
 * Reads and writes ac_payment rows, each call over its own DBUtil connection. insert records a
 * charge under its charge id with a status and an active flag. updatePaymentStatus later rewrites
 * both for every row with that charge id, and selectByUserId returns the active flag of each of a
 * user's rows.
 */
package com.renvalor.academy.dao;

import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.util.DBUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AcademyPaymentDAO {

    /**
     * Gives one entry per row of the user, in database order. An empty list means the user has no
     * payments.
     */
    public List<AcademyPaymentData> selectByUserId(int userId) throws IOException, SQLException {
        List<AcademyPaymentData> data = new ArrayList<>();
        try (Connection connection = DBUtil.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT is_active FROM ac_payment WHERE user_id = ?")) {
            statement.setInt(1, userId);
            ResultSet rs = statement.executeQuery();
            while (rs.next()) data.add(new AcademyPaymentData(rs.getBoolean("is_active")));
        }
        return data;
    }

    public void insert(int userId, int courseId, int amount, String chargeId, String txnId, Date paymentDate,
                       String paymentStatus, boolean isActive) throws IOException, SQLException {
        // paymentDate is stored as a java.sql.Timestamp so the time of day is kept. A null
        // paymentDate throws NullPointerException before any SQL runs.
        DBUtil.update("INSERT INTO ac_payment (user_id, course_id, amount, charge_id, txn_id, payment_date, payment_status, is_active) "
                + "VALUES (?, ?, ?, ?, ?, ?, ?, ?)", userId, courseId, amount, chargeId, txnId,
                new Timestamp(paymentDate.getTime()), paymentStatus, isActive);
    }

    public void updatePaymentStatus(String status, boolean isActive, String chargeId) throws IOException, SQLException {
        DBUtil.update("UPDATE ac_payment SET payment_status = ?, is_active = ? WHERE charge_id = ?", status, isActive, chargeId);
    }
}
