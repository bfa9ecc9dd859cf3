package com.renvalor.academy.util;

import com.renvalor.academy.servlet.AcademyPaymentServlet;
import com.renvalor.util.FileUtil;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

/**
 * Prices the course from the purchasing-power-parity discount API named in payment.properties.
 */
public class AcademyUtil {

    /**
     * Asks the API for the deal of the client IP that doPost put, base64 encoded, in the request
     * attribute "ipAddr". An error status or an unreachable API throws IOException.
     */
    public static JSONObject getParityResponse(HttpServletRequest request) throws IOException {
        Properties properties = FileUtil.loadPaymentProperties();
        byte[] ip = Base64.getDecoder().decode((String) request.getAttribute("ipAddr"));
        URL url = new URL(properties.getProperty("PARITY_DEALS_URL")
                + "?pd_identifier=" + URLEncoder.encode(properties.getProperty("PARITY_DEALS_IDENTIFIER"), StandardCharsets.UTF_8)
                + "&ip_address=" + URLEncoder.encode(new String(ip, StandardCharsets.UTF_8), StandardCharsets.UTF_8));
        try (InputStream in = url.openStream()) {
            return new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
        }
    }

    /**
     * Null when the deal carries no coupon.
     */
    public static String getCouponCode(JSONObject parityResponse) {
        return parityResponse.optString("couponCode", null);
    }

    /**
     * The deal's "discountPercentage", a string such as "50.00", as a whole number; 0 when absent.
     */
    public static int getDiscountedPercentage(JSONObject parityResponse) {
        return (int) parityResponse.optDouble("discountPercentage", 0);
    }

    public static int getDiscountedPrice(int discountPercentage) {
        return AcademyPaymentServlet.US_COURSE_PRICE - AcademyPaymentServlet.US_COURSE_PRICE * discountPercentage / 100;
    }
}
