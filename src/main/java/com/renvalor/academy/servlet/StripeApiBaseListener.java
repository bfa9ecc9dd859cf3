package com.renvalor.academy.servlet;

import com.stripe.Stripe;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Points stripe-java at the STRIPE_API_BASE of payment.properties, when one is set, as the web
 * app starts. Without one, stripe-java calls Stripe's live API.
 */
public class StripeApiBaseListener implements ServletContextListener {
    public static final String STRIPE_API_BASE = "STRIPE_API_BASE";

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            String apiBase = FileUtil.loadPaymentProperties().getProperty(STRIPE_API_BASE);
            if (StringUtil.isValid(apiBase)) Stripe.overrideApiBase(apiBase);
        } catch (IOException e) {
            throw new IllegalStateException("Failed to load payment.properties", e);
        }
    }
}
