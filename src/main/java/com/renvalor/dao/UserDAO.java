/*
 * Reads a user row by email into a User, and rewrites a user's Stripe customer id, three
 * subscription ids and three user types in one UPDATE. Each method opens its own connection
 * through DBUtil.
 */
package com.renvalor.dao;

import com.renvalor.entity.User;
import com.renvalor.util.DBUtil;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class UserDAO {

    /**
     * Returns null when no user has this email.
     */
    public User selectByEmail(String email) throws IOException, SQLException {
        try (Connection connection = DBUtil.getConnection();
             PreparedStatement statement = connection.prepareStatement("SELECT * FROM user WHERE email = ?")) {
            statement.setString(1, email);
            ResultSet rs = statement.executeQuery();
            // Only the first matching row is read. If several rows share the email, the rest are
            // ignored.
            if (!rs.next()) return null;
            return new User(rs.getInt("user_id"), rs.getString("email"), rs.getString("name"),
                    rs.getString("stripe_customer_id"), rs.getString("stripe_subscription_id"),
                    rs.getString("ft_stripe_subscription_id"), rs.getString("hh_stripe_subscription_id"),
                    rs.getString("user_type"), rs.getString("ft_user_type"), rs.getString("hh_user_type"));
        }
    }

    /**
     * Every listed column is overwritten, so a caller who changes one field must pass the current
     * values of the others, for example from the User it read. A user id that matches no row
     * changes nothing and raises no error.
     */
    public void updateStripeData(String stripeCustomerId, String stripeSubscriptionId, String ftStripeSubscriptionId,
                                 String hhStripeSubscriptionId, String userType, String ftUserType, String hhUserType,
                                 int userId) throws IOException, SQLException {
        DBUtil.update("UPDATE user SET stripe_customer_id = ?, stripe_subscription_id = ?, ft_stripe_subscription_id = ?, "
                        + "hh_stripe_subscription_id = ?, user_type = ?, ft_user_type = ?, hh_user_type = ? WHERE user_id = ?",
                stripeCustomerId, stripeSubscriptionId, ftStripeSubscriptionId, hhStripeSubscriptionId, userType,
                ftUserType, hhUserType, userId);
    }
}
