/*
 * Carries one user row: the id, email and name, one Stripe customer id, three Stripe subscription
 * ids and three user types, with the ft and hh values kept apart from the plain ones. All fields
 * are final, so a changed row needs a new User, such as one read again with UserDAO.selectByEmail.
 */
package com.renvalor.entity;

/**
 * A row of the user table, kept in the session as "user" by the site's sign-in.
 */
public class User {
    private final int userId;
    private final String email;
    private final String name;
    /**
     * Null for a user who has no Stripe customer yet, as newUser(null) in the checkout test
     * creates.
     */
    private final String stripeCustomerId;
    private final String stripeSubscriptionId;
    private final String ftStripeSubscriptionId;
    private final String hhStripeSubscriptionId;
    private final String userType;
    private final String ftUserType;
    private final String hhUserType;

    /**
     * The arguments follow the column order in which UserDAO.selectByEmail reads them. Most are
     * Strings, so swapping two of them still compiles.
     */
    public User(int userId, String email, String name, String stripeCustomerId, String stripeSubscriptionId,
                String ftStripeSubscriptionId, String hhStripeSubscriptionId, String userType, String ftUserType,
                String hhUserType) {
        this.userId = userId;
        this.email = email;
        this.name = name;
        this.stripeCustomerId = stripeCustomerId;
        this.stripeSubscriptionId = stripeSubscriptionId;
        this.ftStripeSubscriptionId = ftStripeSubscriptionId;
        this.hhStripeSubscriptionId = hhStripeSubscriptionId;
        this.userType = userType;
        this.ftUserType = ftUserType;
        this.hhUserType = hhUserType;
    }

    public int getUserId() {
        return userId;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    public String getStripeCustomerId() {
        return stripeCustomerId;
    }

    public String getStripeSubscriptionId() {
        return stripeSubscriptionId;
    }

    public String getFtStripeSubscriptionId() {
        return ftStripeSubscriptionId;
    }

    public String getHhStripeSubscriptionId() {
        return hhStripeSubscriptionId;
    }

    public String getUserType() {
        return userType;
    }

    public String getFtUserType() {
        return ftUserType;
    }

    public String getHhUserType() {
        return hhUserType;
    }
}
