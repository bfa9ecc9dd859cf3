package com.renvalor.academy.entity;

/**
 * A row of ac_payment: whether the payment is active, that is, the charge succeeded.
 */
public class AcademyPaymentData {
    private final boolean active;

    public AcademyPaymentData(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}
