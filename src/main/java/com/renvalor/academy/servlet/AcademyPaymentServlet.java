/*
 * Sells the academy course over HTTP using Stripe, and answers every request with a Response
 * object serialized by Gson. GET reads the signed-in user from the session and checks the stored
 * payment records to report whether the user has already paid. POST prices the course from the
 * request's coupon code and the discount lookup in AcademyUtil, finds or creates a Stripe customer
 * for the session user, charges that customer, and then stores the payment and a course
 * enrollment. Any failed POST also emails the sales team, so that an invoice can be raised by
 * hand. The Stripe API key is set globally on each POST, from the same payment properties that the
 * webhook servlet reads.
 */
package com.renvalor.academy.servlet;

import com.google.gson.Gson;
import com.stripe.Stripe;
import com.stripe.exception.APIConnectionException;
import com.stripe.exception.APIException;
import com.stripe.exception.AuthenticationException;
import com.stripe.exception.CardException;
import com.stripe.exception.InvalidRequestException;
import com.stripe.model.Charge;
import com.stripe.model.Customer;
import com.stripe.model.Token;
import com.renvalor.academy.dao.AcademyCourseDAO;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.academy.dao.AcademyUserCourseDAO;
import com.renvalor.academy.entity.AcademyCourseData;
import com.renvalor.academy.entity.AcademyPaymentData;
import com.renvalor.academy.util.AcademyUtil;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.Response;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.ExceptionUtil;
import com.renvalor.util.FileUtil;
import com.renvalor.util.StringUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class AcademyPaymentServlet extends HttpServlet {
    protected static final Logger s_logger = LogManager.getLogger(AcademyPaymentServlet.class);

    /**
     * Compared case-insensitively with a charge's status, here and in the webhook servlet; only a
     * match marks the payment active.
     */
    public static final String PAYMENT_SUCCESS = "succeeded";
    /**
     * Name of the property that holds the Stripe secret key in the payment properties, not the key
     * itself; the webhook servlet looks up the same name.
     */
    public static final String STRIPE_SECRET_KEY = "SECRET_KEY";
    public static final String TOKEN = "token";
    public static final String METADATA_CUSTOMER_NAME = "customer_name";
    public static final String COUPON_CODE = "coupon_code";

    /**
     * Whole-dollar price used when pricing fails for any reason other than a coupon mismatch.
     */
    public static final int US_COURSE_PRICE = 300;
    public static final String DOLLAR_SYMBOL = "$";
    public static final String TEST_COUPON_CODE = "TEST-COUPON";
    public static final String TEST_DISCOUNT_PERCENTAGE = "50.00";
    public static final String TEST_STRIPE_CUSTOMER_ID = "cus_PLACEHOLDER";

    public static final String INVALID_COUPON_CODE = "Sorry! Your request is not valid. It looks like you have passed invlid coupon code in a request.";
    public static final String INVALID_PRICE = "Sorry! Failed to get price for your course.";
    public static final String USER_NOT_FOUND_SESSION = "Sorry! It looks like you are not signed in. Please sign in again to buy the course. You can reach us <a class=\"hyperlink\" href=\"mailto:team@academy.example\">team@academy.example</a> if the problem persists.";
    public static final String ALREADY_PAID = "It looks like you have already paid for the course. You can visit <a class=\"hyperlink semibold\" href=\"./ac-course-java-performance.jsp\">course</a> page to watch videos.";
    public static final String FAILED_CHECKOUT_FORM = "Sorry! Failed to open payment form. Please try again later. You can reach us <a class=\"hyperlink\" href=\"mailto:team@academy.example\">team@academy.example</a> if the problem persists.";
    public static final String FAILED_PAYMENT = "Sorry! Failed to charge your card. Our customer support will reach you shortly. You can also reach us at <a class=\"hyperlink\" href=\"mailto:team@academy.example\">team@academy.example</a>";

    public static final String ACCOUNT_EMAIL = "account@academy.example";
    public static final String FAILED_CARD_EMAIL_SUBJECT = "Failed to process credit card payment for JVM training!";
    /**
     * The webhook servlet also looks for this text in a charge's description to tell academy
     * charges from others, so changing it changes which events the webhook handles.
     */
    public static final String CHARGE_DESCRIPTION = "Academy training course one time payment";


    /**
     * Writes status true with a message when the client should show that message instead of
     * paying: not signed in, already paid, or a lookup error. Writes status false with no message
     * when no active payment is found. Each return inside the try still passes through finally, so
     * a JSON body is written on every path.
     */
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
        ServletOutputStream output = response.getOutputStream();
        response.setContentType("application/json");
        Gson gson = new Gson();
        Response res = new Response();
        try {
            // getSession(true) creates a session when none exists, so a first-time visitor reaches
            // the null-user branch rather than a null session.
            HttpSession session = request.getSession(Boolean.TRUE);
            User user = (User) session.getAttribute("user");
            if (user == null) {
                s_logger.info("User in session is not present");
                res.setStatus(Boolean.TRUE);
                res.setMessage(USER_NOT_FOUND_SESSION);
                return;
            }
            List<AcademyPaymentData> data = new AcademyPaymentDAO().selectByUserId(user.getUserId());
            if (data == null || data.size() == 0) {
                res.setStatus(Boolean.FALSE);
                return;
            }
            // Only the first record returned is checked for being active.
            if (!data.get(0).isActive()) {
                res.setStatus(Boolean.FALSE);
                return;
            }
            res.setStatus(Boolean.TRUE);
            res.setMessage(ALREADY_PAID);
        } catch (Exception e) {
            s_logger.error("Failed to check whether user has paid for the course - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.TRUE);
            res.setMessage(FAILED_CHECKOUT_FORM);
        } finally {
            output.print(gson.toJson(res));
            output.flush();
        }
    }

    /**
     * Runs a fixed sequence: set the API key, read the user, coupon and card token, price the
     * course, resolve the customer, charge, then record. Each step that yields 0, an invalid id or
     * null throws IllegalStateException carrying FAILED_PAYMENT, so later steps never run on a bad
     * value. The outer price keeps its last value for the failure email in finally: 0 if pricing
     * was not reached, and the computed or charged dollars otherwise.
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
        ServletOutputStream output = response.getOutputStream();
        response.setContentType("application/json");
        Gson gson = new Gson();
        Response res = new Response();
        User user = null;
        int price = 0;
        try {
            HttpSession session = request.getSession(Boolean.TRUE);
            // Stripe.apiKey is a static field shared by every request and by the webhook servlet;
            // it is set here before any Stripe call below.
            Stripe.apiKey = FileUtil.loadPaymentProperties().getProperty(STRIPE_SECRET_KEY);
            user = (User) session.getAttribute("user");
            String couponCode = request.getParameter(COUPON_CODE);
            // The token parameter holds Stripe token JSON sent by the client. Its client IP is
            // stored base64-encoded as the request attribute ipAddr before the request is passed
            // to getCoursePrice.
            Token token = gson.fromJson(request.getParameter(TOKEN), Token.class);
            request.setAttribute("ipAddr", CodecUtil.base64Encode(token.getClientIp()));
            price = getCoursePrice(couponCode, request);
            // A price of zero is treated as a failure, not as a free course.
            if (price == 0) {
                s_logger.error("Course Price is 0 for " + user.getEmail());
                throw new IllegalStateException(FAILED_PAYMENT);
            }
            String customerId = getCustomerId(token.getId(), user);
            if (!StringUtil.isValid(customerId)) {
                s_logger.error("Stripe Customer Id is not valid for " + user.getEmail());
                throw new IllegalStateException(FAILED_PAYMENT);
            }
            Charge charge = charge(customerId, price);
            if (charge == null) {
                s_logger.error("Sorry! Failed to make payment for " + user.getEmail());
                throw new IllegalStateException(FAILED_PAYMENT);
            }
            // The payment and the enrollment both use the first course returned; an empty list
            // throws and ends in the generic failure branch.
            List<AcademyCourseData> acCourseData = new AcademyCourseDAO().selectAll();
            // Stripe reports the creation time in seconds and the amount in cents
            Date paymentDate = new Date(charge.getCreated() * 1000L);
            // Overwrites price with what Stripe actually charged, so the stored and returned
            // amounts match the charge. For example, 15050 cents becomes 150, because integer
            // division drops the leftover cents.
            price = (int) (charge.getAmount() / 100L);
            String paymentStatus = charge.getStatus();
            String chargeId = charge.getId();
            String txnId = charge.getBalanceTransaction();
            // A charge that did not succeed is still recorded, only as inactive; the webhook
            // servlet later updates its status by charge id.
            boolean isActive = PAYMENT_SUCCESS.equalsIgnoreCase(paymentStatus);
            new AcademyPaymentDAO().insert(user.getUserId(), acCourseData.get(0).getCourseId(), price, chargeId, txnId, paymentDate, paymentStatus, isActive);
            // The enrollment row is written with Boolean.FALSE as its third value, whatever the
            // payment status.
            new AcademyUserCourseDAO().insert(user.getUserId(), acCourseData.get(0).getCourseId(), Boolean.FALSE);
            JSONObject obj = new JSONObject();
            obj.put("amount", price);
            obj.put("chargeId", chargeId);
            obj.put("txnId", txnId);
            obj.put("status", paymentStatus);
            res.setStatus(Boolean.TRUE);
            res.setResults(obj.toString());
            res.setRedirectTo("./ac-course-java-performance.jsp");
        } catch (IllegalStateException ise) {
            s_logger.error("Failed to make a payment for academy course - " + ExceptionUtil.getDetails(ise));
            res.setStatus(Boolean.FALSE);
            res.setMessage(ise.getMessage());
        } catch (Exception e) {
            s_logger.error("Failed to make a payment for academy course - " + ExceptionUtil.getDetails(e));
            res.setStatus(Boolean.FALSE);
            res.setMessage(FAILED_PAYMENT);
        } finally {
            // Every failed POST triggers the sales email, including a coupon mismatch or a missing
            // session user. sendEmail swallows its own errors, so the response is still written.
            if (!res.getStatus()) sendEmail(user, price);
            output.print(gson.toJson(res));
            output.flush();
        }
    }

    /**
     * Uses the part of the email before '@' when the user has no valid name. If building fails,
     * the error is logged and whatever was appended so far is returned and still sent; that may be
     * an empty string.
     */
    private static String buildPaymentFailedEmailBody(User user, int amount) {
        StringBuilder builder = new StringBuilder();
        try {
            String name = StringUtil.isValid(user.getName()) ? user.getName() : user.getEmail().split("@")[0];
            builder.append("Hello Sales Team!").append("<br/><br/>").
                    append("Please raise a manual invoice to the customer asap!").append("<br/><br/>").
                    append("Name - ").append(name).append("<br/>").
                    append("Email - ").append(user.getEmail()).append("<br/>").
                    append("Amount($) - ").append(amount).append("<br/> <br/>").
                    append(EmailSender.buildEmailSignature("Academy Staff"));
        } catch (Exception e) {
            s_logger.error("Failed to build payment failed email body for user " + user.getEmail() + ", due to " + ExceptionUtil.getDetails(e));
        }
        return builder.toString();
    }

    /**
     * Never throws: any failure to build or send is only logged, which lets the finally block of
     * doPost go on to write its response.
     */
    private static void sendEmail(User user, int amount) {
        try {
            String emailBody = buildPaymentFailedEmailBody(user, amount);
            EmailSender.send("Academy Staff<sales@academy.example>", EmailSender.TEAM_EMAIL, FAILED_CARD_EMAIL_SUBJECT, emailBody, null, ACCOUNT_EMAIL, null);
        } catch (Exception e) {
            s_logger.error("Failed to send failed payment email to sales team " + ExceptionUtil.getDetails(e));
        }
    }

    /**
     * Prefers the customer id already stored on the session user, and otherwise creates a Stripe
     * customer from the card token. Returns null when there is no stored id and creation fails;
     * doPost turns that into FAILED_PAYMENT.
     */
    private static String getCustomerId(String tokenId, User user) {
        String customerId = null;
        try {
            customerId = user.getStripeCustomerId();
            if (StringUtil.isValid(customerId)) {
                s_logger.info("Stripe customer id " + customerId + " is already exist in user table.");
                return customerId;
            }
            Customer customer = createStripeCustomer(user, tokenId);
            if (customer == null) return customerId;
            s_logger.info("New Stripe customer created - " + customer.getId());
            customerId = customer.getId();
        } catch (Exception e) {
            s_logger.error("Failed to get stripe customer id for user " + user.getEmail() + " - " + ExceptionUtil.getDetails(e));
        }
        return customerId;
    }

    /**
     * Attaches the card token as the customer's payment source and the user's name as metadata. It
     * then saves the new customer id through UserDAO, passing the user's other subscription ids
     * and user types as they stand on the session user. Although it declares Stripe exceptions,
     * every exception is caught and logged, which leaves null as the result.
     */
    private static Customer createStripeCustomer(User user, String tokenId) throws AuthenticationException, InvalidRequestException, APIConnectionException, CardException, APIException {
        Customer customer = null;
        try {
            Map<String, Object> customerParams = new HashMap<>();
            customerParams.put("email", user.getEmail());
            customerParams.put("source", tokenId);
            Map<String, String> initialMetadata = new HashMap<>();
            initialMetadata.put(METADATA_CUSTOMER_NAME, user.getName());
            customerParams.put("metadata", initialMetadata);
            customer = Customer.create(customerParams);
            s_logger.info("Stripe customer created for user - " + user.getEmail());
            if (customer != null) {
                new UserDAO().updateStripeData(customer.getId(), user.getStripeSubscriptionId(),
                        user.getFtStripeSubscriptionId(), user.getHhStripeSubscriptionId(),
                        user.getUserType(), user.getFtUserType(), user.getHhUserType(), user.getUserId());
            }
        } catch (Exception e) {
            s_logger.error("Failed to create stripe customer for user " + user.getEmail() + " - " + ExceptionUtil.getDetails(e));
        }
        return customer;
    }

    /**
     * Converts whole dollars to cents, so 300 becomes 30000, and charges the customer in USD with
     * CHARGE_DESCRIPTION. Any Stripe error, including a declined card, yields null instead of an
     * exception.
     */
    private static Charge charge(String customerId, int amount) {
        try {
            Map<String, Object> chargeParams = new HashMap<>();
            // Stripe expects the amount in cents
            chargeParams.put("amount", amount * 100);
            chargeParams.put("currency", "usd");
            chargeParams.put("description", CHARGE_DESCRIPTION);
            chargeParams.put("customer", customerId);
            return Charge.create(chargeParams);
        } catch (Exception e) {
            s_logger.error("Failed to charge the customer for acedamy course - " + ExceptionUtil.getDetails(e));
        }
        return null;
    }

    /**
     * Checks the request's coupon against the one returned by the AcademyUtil discount lookup for
     * this request, then prices the course from the lookup's discount percentage. A missing
     * request coupon is rejected only when the lookup returns a coupon, and two valid coupons must
     * be equal. A request coupon is accepted when the lookup returns none.
     */
    public static int getCoursePrice(String requestCouponCode, HttpServletRequest request) {
        try {
            JSONObject parityDealsResponse = AcademyUtil.getParityResponse(request);
            String apiCouponCode = AcademyUtil.getCouponCode(parityDealsResponse);
            if (!StringUtil.isValid(requestCouponCode) && StringUtil.isValid(apiCouponCode)) {
                s_logger.error("Coupon Code sent in the request doesn't match with the original coupon code");
                throw new IllegalStateException(INVALID_COUPON_CODE);
            }
            if (StringUtil.isValid(requestCouponCode) && StringUtil.isValid(apiCouponCode) && !requestCouponCode.equals(apiCouponCode)) {
                s_logger.error("Coupon Code sent in the request doesn't match with the original coupon code");
                throw new IllegalStateException(INVALID_COUPON_CODE);
            }
            int discountPercentage = AcademyUtil.getDiscountedPercentage(parityDealsResponse);
            return AcademyUtil.getDiscountedPrice(discountPercentage);
        } catch (IllegalStateException ise) {
            throw ise;
        } catch (Exception e) {
            s_logger.error("Failed to get the course price - " + ExceptionUtil.getDetails(e));
            return US_COURSE_PRICE;
        }
    }
}
