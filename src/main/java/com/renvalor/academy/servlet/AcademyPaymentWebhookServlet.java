/*
 * Receives Stripe webhook events and, for charges made for the academy course, updates the stored
 * payment status and emails the buyer. Each POST sets the Stripe API key from the payment
 * properties and takes only the event id from the parsed body. It retrieves the full event from
 * Stripe by that id, then skips anything other than charge.succeeded or charge.failed. Payment
 * rows written by AcademyPaymentServlet are matched by charge id, and academy charges are
 * recognized by that servlet's CHARGE_DESCRIPTION. Any exception answers 500; every other path
 * returns without writing a body.
 */
package com.renvalor.academy.servlet;

import com.stripe.Stripe;
import com.stripe.model.Charge;
import com.stripe.model.Event;
import com.stripe.net.APIResource;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class AcademyPaymentWebhookServlet extends HttpServlet {

    protected static final Logger s_logger = LogManager.getLogger(AcademyPaymentWebhookServlet.class);

    /**
     * These two are the only event types handled; any other event returns with no action.
     */
    public static final String CHARGE_SUCCEEDED = "charge.succeeded";
    public static final String CHARGE_FAILED = "charge.failed";

    private static final String EMAIL_SUBJECT_SUCCESS = "Your order is completed!";
    private static final String EMAIL_SUBJECT_FAILED = "Failed to complete your order!";

    /**
     * Used as the sender, and passed again as a further recipient argument of the customer email.
     */
    public static final String SALES_EMAIL = "Academy Staff<sales@academy.example>";

    @Override
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        try {
            Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty(AcademyPaymentServlet.STRIPE_SECRET_KEY);
            String rawJson = IOUtils.toString(request.getInputStream());
            Event receivedEvent = APIResource.GSON.fromJson(rawJson, Event.class);
            // Load the event from Stripe by its id so that only events known to the account are processed
            Event event = Event.retrieve(receivedEvent.getId());
            s_logger.info("Event Type - " + event.getType() + ", Id - " + event.getId());
            if (!event.getType().equals(CHARGE_SUCCEEDED) && !event.getType().equals(CHARGE_FAILED)) {
                return;
            }
            // The event's data object is cast to Charge; both handled event types carry a charge.
            Charge charge = (Charge) event.getData().getObject();
            s_logger.info("Converted event to charge object - " + charge.getId());
            String description = charge.getDescription();
            // Only charges made for the academy course are handled here; a charge may have no description.
            if (description == null || !description.contains(AcademyPaymentServlet.CHARGE_DESCRIPTION)) {
                return;
            }
            String stripeChargeId = charge.getId();
            String status = charge.getStatus();
            // Same rule as the checkout servlet: only a status equal to succeeded, ignoring case,
            // marks the payment active.
            boolean isActive = AcademyPaymentServlet.PAYMENT_SUCCESS.equalsIgnoreCase(status);
            new AcademyPaymentDAO().updatePaymentStatus(status, isActive, stripeChargeId);
            s_logger.info("Payment status updated successfully in ac_payment table.");
            // The buyer is looked up by the charge's receipt email, so the message goes to the
            // address stored on that user record.
            String emailId = charge.getReceiptEmail();
            // Converts cents to whole dollars, so 30000 becomes 300; any leftover cents are
            // dropped.
            int amount = (int) (charge.getAmount() / 100L);
            SimpleDateFormat formatter = new SimpleDateFormat("MMM d, yyyy");
            // Stripe's created time is in seconds, so it is scaled to milliseconds before being
            // formatted in the server's default time zone.
            String paymentDate = formatter.format(new Date(charge.getCreated() * 1000L));
            User user = new UserDAO().selectByEmail(emailId);
            String emailSubject = null;
            String emailBody = null;
            if (isActive) {
                emailSubject = EMAIL_SUBJECT_SUCCESS;
                emailBody = buildPaymentSuccessEmailContent(user, amount, charge.getId(), paymentDate);
            } else {
                emailSubject = EMAIL_SUBJECT_FAILED;
                emailBody = buildPaymentFailedEmailContent(user, amount, charge.getId(), paymentDate);
            }
            EmailSender.send(SALES_EMAIL, user.getEmail(), emailSubject, emailBody, null, EmailSender.TEAM_EMAIL, SALES_EMAIL);
        } catch (Exception e) {
            s_logger.error("Failed to process the academy payment webhook event - " + ExceptionUtil.getDetails(e));
            // A failure answer makes Stripe send the event again.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    /**
     * Builds the HTML order confirmation; the name falls back to the part of the email before '@'.
     * On error, it logs and returns what was built so far.
     */
    private static String buildPaymentSuccessEmailContent(User user, int amount, String chargeId, String paymentDate) {
        StringBuilder builder = new StringBuilder();
        try {
            String name = StringUtil.isValid(user.getName()) ? user.getName() : user.getEmail().split("@")[0];
            builder.append("Hi ").append(name).append(", <br/><br/>").
                    append("We have finished processing your order. Please find your order details below <br/><br/>").
                    append("<strong>Product:</strong> JVM Performance Training").append("<br/>").
                    append("<strong>Quantity:</strong> 1").append("<br/>").
                    append("<strong>Payment Received:</strong> $").append(amount).append("<br/>").
                    append("<strong>Order Id:</strong> ").append(chargeId).append("<br/>").
                    append("<strong>Date:</strong> ").append(paymentDate).append("<br/> <br/>").
                    append(EmailSender.buildEmailSignature("Academy Staff"));
        } catch (Exception e) {
            s_logger.error("Failed to build payment succeeded email body for user " + user.getEmail() + ", due to " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Same layout as the success email, with a failure opening line; the amount shown is the
     * charge amount in whole dollars.
     */
    private static String buildPaymentFailedEmailContent(User user, int amount, String chargeId, String paymentDate) {
        StringBuilder builder = new StringBuilder();
        try {
            String name = StringUtil.isValid(user.getName()) ? user.getName() : user.getEmail().split("@")[0];
            builder.append("Hi ").append(name).append(", <br/><br/>").
                    append("Sorry! We couldn't process your order. Please find your order details below <br/><br/>").
                    append("<strong>Product:</strong> JVM Performance Training").append("<br/>").
                    append("<strong>Quantity:</strong> 1").append("<br/>").
                    append("<strong>Payment Received:</strong> $").append(amount).append("<br/>").
                    append("<strong>Order Id:</strong> ").append(chargeId).append("<br/>").
                    append("<strong>Date:</strong> ").append(paymentDate).append("<br/> <br/>").
                    append(EmailSender.buildEmailSignature("Academy Staff"));
        } catch (Exception e) {
            s_logger.error("Failed to build payment failed email body for user " + user.getEmail() + ", due to " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }
}
