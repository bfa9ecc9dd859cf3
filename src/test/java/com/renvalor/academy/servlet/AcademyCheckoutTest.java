/*
 * Drives the academy checkout end to end. Each test makes a fresh user row, signs it into a mock
 * session and calls the servlets' doGet and doPost directly. It then checks the JSON answer, the
 * ac_payment, ac_user_course and user rows, and the mail GreenMail caught. One StandIns process on
 * port 12111, held in a static field, serves all tests and is restarted before a test whenever it
 * is not running. Charges stay pending until a test settles one and posts the resulting event to
 * the webhook servlet.
 */
package com.renvalor.academy.servlet;

import com.icegreen.greenmail.junit5.GreenMailExtension;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.renvalor.academy.dao.AcademyPaymentDAO;
import com.renvalor.dao.UserDAO;
import com.renvalor.entity.User;
import com.renvalor.framework.notification.EmailSender;
import com.renvalor.util.CodecUtil;
import com.renvalor.util.DBUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Arrays;
import java.util.Date;
import java.util.StringJoiner;

import javax.mail.internet.MimeMessage;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

import static com.renvalor.academy.servlet.AcademyPaymentServlet.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Drives both servlets as the container does, against the database of schema.sql, the stand-ins of
 * stubs/StandIns.java (started here) and GreenMail on the SMTP port of email.properties.
 */
class AcademyCheckoutTest {
    @RegisterExtension
    static GreenMailExtension mail = new GreenMailExtension(ServerSetupTest.SMTP);

    static final String NO_DEAL_IP = "192.0.2.7";
    static final String INDIA_IP = "203.0.113.7";
    static final String PAYMENT_STATE = "SELECT is_active, payment_status FROM ac_payment WHERE charge_id = ?";
    static final String CUSTOMER_ID = "SELECT stripe_customer_id FROM user WHERE user_id = ?";
    static Process standIns;

    @BeforeAll
    static void startContext() {
        // Null works because contextInitialized never reads its event. It must run before any
        // servlet call so stripe-java uses the API base from payment.properties.
        new StripeApiBaseListener().contextInitialized(null);
    }

    @BeforeEach
    void startStandIns() throws Exception {
        // A process starts only when none is alive, so a test that stops it gets a new one for the
        // next test.
        if (standIns != null && standIns.isAlive()) return;
        // Uses the JDK that runs the tests, which launches the single source file directly. The
        // relative path requires the project folder to be the working directory.
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        standIns = new ProcessBuilder(java, "stubs/StandIns.java").inheritIO().start();
        // Polls until the port accepts a connection, up to 100 tries 200 ms apart (about 20
        // seconds). After that, the last connection error fails the test.
        for (int tries = 1; ; tries++) {
            try (Socket socket = new Socket("localhost", 12111)) {
                return;
            } catch (IOException e) {
                if (tries == 100) throw e;
                Thread.sleep(200);
            }
        }
    }

    @AfterAll
    static void stopStandIns() throws Exception {
        // Also called in the middle of a test. destroy does nothing to a process that has already
        // ended, and waitFor lets the port be released before the next start.
        standIns.destroy();
        standIns.waitFor();
    }

    @Test
    void checkoutStatusFollowsTheFirstPaymentRow() throws Exception {
        // signedIn(null) stores a null user, which the servlet API treats as removing the
        // attribute, so this request is signed out. The test expects status true with
        // USER_NOT_FOUND_SESSION.
        JSONObject signedOut = get(null);
        assertTrue(signedOut.getBoolean("status"));
        assertEquals(USER_NOT_FOUND_SESSION, signedOut.getString("message"));
        User user = newUser(null);
        assertFalse(get(user).getBoolean("status"));
        String chargeId = "ch_status_" + user.getUserId();
        new AcademyPaymentDAO().insert(user.getUserId(), 1, 300, chargeId, "txn_status", new Date(), "pending", false);
        // A pending, inactive row still counts as unpaid. Only the active flag turning true
        // through updatePaymentStatus changes the answer to ALREADY_PAID.
        assertFalse(get(user).getBoolean("status"));
        new AcademyPaymentDAO().updatePaymentStatus(PAYMENT_SUCCESS, true, chargeId);
        JSONObject paid = get(user);
        assertTrue(paid.getBoolean("status"));
        assertEquals(ALREADY_PAID, paid.getString("message"));
    }

    @Test
    void coursePriceFollowsTheParityDeal() throws Exception {
        // 150 against the 300 a no-deal checkout charges means the INDIA_IP deal takes off half.
        assertEquals(150, price(INDIA_IP, "INDIA50"));
        // When the deal has a coupon, a missing or different coupon makes getCoursePrice throw
        // INVALID_COUPON_CODE instead of falling back to full price.
        for (String coupon : new String[] {null, "BRAZIL40"}) {
            IllegalStateException e = assertThrows(IllegalStateException.class, () -> price(INDIA_IP, coupon));
            assertEquals(INVALID_COUPON_CODE, e.getMessage());
        }
        assertEquals(US_COURSE_PRICE, price(NO_DEAL_IP, null));
        // With the process stopped, the parity API cannot be reached, and the test expects
        // getCoursePrice to charge full price rather than fail, even with the right coupon.
        stopStandIns();
        assertEquals(US_COURSE_PRICE, price(INDIA_IP, "INDIA50"));
    }

    @Test
    void checkoutChargesAndRecordsThePayment() throws Exception {
        User user = newUser(null);
        JSONObject answer = checkout(user, NO_DEAL_IP, null);
        assertTrue(answer.getBoolean("status"));
        assertEquals("./ac-course-java-performance.jsp", answer.getString("redirectTo"));
        JSONObject results = new JSONObject(answer.getString("results"));
        assertEquals(300, results.getInt("amount"));
        assertEquals("pending", results.getString("status"));
        assertTrue(results.getString("txnId").startsWith("txn_"));
        String chargeId = results.getString("chargeId");
        // The payment is recorded inactive, with the full 300, until a webhook settles it.
        assertEquals("0 300", row("SELECT is_active, amount FROM ac_payment WHERE charge_id = ?", chargeId));
        assertEquals("1 0", row("SELECT course_id, is_active FROM ac_user_course WHERE user_id = ?", user.getUserId()));
        String customerId = row(CUSTOMER_ID, user.getUserId());
        assertTrue(customerId.startsWith("cus_"));
        // Signed in again, the user carries the stored customer id, and no new customer is made.
        User signedInAgain = new UserDAO().selectByEmail(user.getEmail());
        assertEquals(150, new JSONObject(checkout(signedInAgain, INDIA_IP, "INDIA50").getString("results")).getInt("amount"));
        assertEquals(customerId, row(CUSTOMER_ID, user.getUserId()));
    }

    @Test
    void failedCheckoutsMailTheSalesTeam() throws Exception {
        User user = newUser(null);
        JSONObject wrongCoupon = checkout(user, INDIA_IP, "BRAZIL40");
        assertFalse(wrongCoupon.getBoolean("status"));
        assertEquals(INVALID_COUPON_CODE, wrongCoupon.getString("message"));
        // cus_unknown is not among the StandIns customers, so the charge request gets a 400 and
        // the checkout reports FAILED_PAYMENT at the full 300.
        User unknownToStripe = newUser("cus_unknown");
        assertEquals(FAILED_PAYMENT, checkout(unknownToStripe, NO_DEAL_IP, null).getString("message"));
        // Both failures go to TEAM_EMAIL with the same subject. The buyer's email and the amount,
        // 0 for the refused coupon, tell the two mails apart.
        assertTrue(mailed(EmailSender.TEAM_EMAIL, FAILED_CARD_EMAIL_SUBJECT, user.getEmail() + "<br/>Amount($) - 0<br/>"));
        assertTrue(mailed(EmailSender.TEAM_EMAIL, FAILED_CARD_EMAIL_SUBJECT, unknownToStripe.getEmail() + "<br/>Amount($) - 300<br/>"));
    }

    @Test
    void webhookSettlesThePaymentAndMailsTheCustomer() throws Exception {
        User user = newUser(null);
        String chargeId = new JSONObject(checkout(user, NO_DEAL_IP, null).getString("results")).getString("chargeId");
        // settle answers with the new event's id. For a charge ch_1001, the pending event is
        // evt_1002 and this one is evt_1003, since nothing else is numbered in between.
        String succeeded = settle(chargeId, "succeeded");
        // The stand-in numbers its objects in order: the one before is the charge's charge.pending event.
        postEvent("evt_" + (Long.parseLong(succeeded.substring(4)) - 1));
        assertEquals("0 pending", row(PAYMENT_STATE, chargeId));
        // Zero also relies on GreenMailExtension's default per-test lifecycle, which empties the
        // mailbox before each test even though other tests send mail.
        assertEquals(0, mail.getReceivedMessages().length);
        // The succeeded event is answered 200, makes the row active and succeeded, and mails the
        // buyer the $300 amount and the charge id.
        assertEquals(200, postEvent(succeeded));
        assertEquals("1 succeeded", row(PAYMENT_STATE, chargeId));
        assertEquals(ALREADY_PAID, get(user).getString("message"));
        assertTrue(mailed(user.getEmail(), "Your order is completed!", "$300<br/>", chargeId));

        User signedInAgain = new UserDAO().selectByEmail(user.getEmail());
        String failedId = new JSONObject(checkout(signedInAgain, NO_DEAL_IP, null).getString("results")).getString("chargeId");
        postEvent(settle(failedId, "failed"));
        assertEquals("0 failed", row(PAYMENT_STATE, failedId));
        assertTrue(mailed(user.getEmail(), "Failed to complete your order!", failedId));
        // An event that cannot be retrieved is answered with a failure, so that Stripe sends it again.
        assertEquals(500, postEvent("evt_unknown"));
    }

    static User newUser(String stripeCustomerId) throws Exception {
        // nanoTime makes each email differ, so tests and repeated runs on the same database do not
        // clash on email.
        String email = "buyer" + System.nanoTime() + "@customer.example";
        // Only the email and customer id are set, and the other columns take the table's defaults.
        // The row is read back to learn its generated user_id.
        DBUtil.update("INSERT INTO user (email, stripe_customer_id) VALUES (?, ?)", email, stripeCustomerId);
        return new UserDAO().selectByEmail(email);
    }

    static MockHttpServletRequest signedIn(User user) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.getSession().setAttribute("user", user);
        return request;
    }

    static JSONObject get(User user) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new AcademyPaymentServlet().doGet(signedIn(user), response);
        return new JSONObject(response.getContentAsString());
    }

    static JSONObject checkout(User user, String clientIp, String coupon) throws Exception {
        MockHttpServletRequest request = signedIn(user);
        // TOKEN carries JSON with the card token id and the buyer's IP. tok_visa is Stripe's
        // standard test card token.
        request.setParameter(TOKEN, new JSONObject().put("id", "tok_visa").put("clientIp", clientIp).toString());
        if (coupon != null) request.setParameter(COUPON_CODE, coupon);
        MockHttpServletResponse response = new MockHttpServletResponse();
        new AcademyPaymentServlet().doPost(request, response);
        return new JSONObject(response.getContentAsString());
    }

    static int price(String clientIp, String coupon) {
        MockHttpServletRequest request = new MockHttpServletRequest();
        request.setAttribute("ipAddr", CodecUtil.base64Encode(clientIp));
        return getCoursePrice(coupon, request);
    }

    static String settle(String chargeId, String status) throws Exception {
        URL url = new URL("http://localhost:12111/test/charges/" + chargeId + "/settle?status=" + status);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("POST");
        // When the server answers 400, for example when settling a charge that is not pending,
        // getInputStream throws IOException and fails the test.
        return IOUtils.toString(connection.getInputStream(), StandardCharsets.UTF_8);
    }

    static int postEvent(String eventId) throws Exception {
        MockHttpServletRequest request = new MockHttpServletRequest("POST", "/ac-payment-webhook");
        // The body holds only the event id, so the type and the charge data reach the servlet by
        // retrieving the event, whose copy of the charge was taken when the event was recorded.
        request.setContent(new JSONObject().put("id", eventId).toString().getBytes(StandardCharsets.UTF_8));
        MockHttpServletResponse response = new MockHttpServletResponse();
        new AcademyPaymentWebhookServlet().doPost(request, response);
        return response.getStatus();
    }

    /** Whether a mail to this address with this subject, whose body holds all these texts, came in. */
    static boolean mailed(String to, String subject, String... texts) throws Exception {
        for (MimeMessage message : mail.getReceivedMessages()) {
            String body = (String) message.getContent();
            // The To header must equal the address exactly. With no texts, allMatch is true, so
            // only the address and subject count.
            if (message.getHeader("To", null).equals(to) && message.getSubject().equals(subject)
                    && Arrays.stream(texts).allMatch(body::contains)) return true;
        }
        return false;
    }

    /** The first row's columns, joined by spaces. */
    static String row(String sql, Object value) throws Exception {
        try (Connection connection = DBUtil.getConnection(); PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setObject(1, value);
            ResultSet rs = statement.executeQuery();
            StringJoiner row = new StringJoiner(" ");
            // With no row the result is an empty string. Otherwise each column is read as a string
            // in select order, so is_active and amount give "0 300".
            if (rs.next()) for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) row.add(rs.getString(i));
            return row.toString();
        }
    }
}
