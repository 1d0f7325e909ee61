// Stands in for the merchant backend that app.net.ApiUrls addresses: a small program on the JDK's
// HTTP server with in-memory state, bound to 127.0.0.1. Every path is served under any market
// prefix (/us/, /au/, /sg/). Besides the app's routes it has the requests of the other sides:
// test/bills (the branch's point of sale opens a bill), test/pay (the customer scans and pays a
// payment request) and test/minimum (the lowest app version code accepted).
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MerchantBackend implements HttpHandler {

    /** app.data.PaymentResult values. */
    private static final int AWAIT_CHARGE = 1, SUCCESS = 2, CANCELLED = 4;

    private static final String SUPPORT_EMAIL = "support@selrenor.com";
    private static final String SUPPORT_PHONE = "1300 735 766";

    private static class Account {
        String email, password, firstName, lastName, merchantName, branchName;
        final List<Bill> open = new ArrayList<>();
        /** Paid bills, the latest first. */
        final List<Bill> history = new ArrayList<>();
        String deviceToken;
        JSONObject pushStatus, deviceStatus;
        PaymentRequest pending;
    }

    private static class Bill {
        String id, tabNumber, customer, paymentRequestIdentifier = "", status = "open";
        double billAmount, taxAmount, tipAmount, totalPaid, maxRefundAmount;
    }

    private static class PaymentRequest {
        String id, deeplink, nonce = "";
        Account account;
        List<Bill> bills;
        double total;
        int result = AWAIT_CHARGE;
    }

    /** Answered as the ERROR JSON {"code", "message"} with the HTTP status. */
    private static class ApiException extends Exception {
        final int status, code;

        ApiException(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }
    }

    private final HttpServer server;
    private final Map<String, Account> accounts = new HashMap<>();
    private final Map<String, Account> sessions = new HashMap<>();
    private final Map<String, Bill> bills = new HashMap<>();
    private final Map<String, PaymentRequest> requests = new HashMap<>();
    private int minimumVersion = 1;
    private int nextId = 1;
    private String lastDeeplink;

    private MerchantBackend(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this);
    }

    public static MerchantBackend start(int port) {
        try {
            MerchantBackend backend = new MerchantBackend(port);
            backend.server.start();
            return backend;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot start the merchant backend on port " + port, e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The deeplink of the latest payment request, what the customer's camera reads off the QR code. */
    public synchronized String lastDeeplink() {
        return lastDeeplink;
    }

    /** What the account's device last reported with POST deviceStatus, or null. */
    public synchronized JSONObject deviceStatus(String email) {
        return accounts.get(email).deviceStatus;
    }

    /** What the account's device last reported with POST pushStatus, or null. */
    public synchronized JSONObject pushStatus(String email) {
        return accounts.get(email).pushStatus;
    }

    /** The customer's side: the same logic as POST test/pay. */
    public synchronized JSONObject pay(String deeplink, String customer, double tip) throws Exception {
        return payRequest(deeplink, customer, tip);
    }

    public static void main(String[] args) throws InterruptedException {
        MerchantBackend backend = start(Integer.parseInt(args[0]));
        System.out.println("Merchant backend at " + backend.baseUrl() + "{us|au|sg}/");
        Thread.currentThread().join();
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            params.putAll(parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            // "", market, rest of the path
            String[] parts = exchange.getRequestURI().getPath().split("/", 3);
            if (parts.length < 3 || !parts[1].matches("us|au|sg")) {
                throw new ApiException(404, 404, "Unknown market in " + exchange.getRequestURI().getPath());
            }
            synchronized (this) {
                body = route(exchange.getRequestMethod(), parts[1], parts[2], params,
                        exchange.getRequestHeaders().getFirst("Cookie")).toString();
            }
        } catch (ApiException e) {
            status = e.status;
            body = error(e.code, e.getMessage());
        } catch (Exception e) {
            status = 500;
            body = error(500, String.valueOf(e));
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private Object route(String method, String market, String path, Map<String, String> params, String cookie) throws Exception {
        switch (method + " " + path) {
            case "POST account/local/login":
                return login(params);
            case "POST account/local/register":
                return register(params);
            case "GET account/local/me/branchStaff":
                return userJson(account(cookie), cookie);
            case "POST account/local/update/deviceStatus":
                Account deviceAccount = account(cookie);
                deviceAccount.deviceStatus = new JSONObject().put("version", required(params, "version"))
                        .put("battery", params.getOrDefault("battery", "")).put("charging", params.getOrDefault("charging", ""));
                return new JSONObject().put("minimum", minimumVersion);
            case "POST account/local/update/pushToken":
                Account pushAccount = account(cookie);
                pushAccount.deviceToken = required(params, "deviceToken");
                return new JSONObject().put("deviceToken", pushAccount.deviceToken);
            case "POST account/local/update/pushStatus":
                Account statusAccount = account(cookie);
                statusAccount.pushStatus = new JSONObject().put("duration", params.getOrDefault("duration", ""))
                        .put("battery", params.getOrDefault("battery", "")).put("charging", params.getOrDefault("charging", ""));
                return statusAccount.pushStatus;
            case "GET coupon/pay":
                return billsJson(account(cookie).open);
            case "GET coupon/pay/history":
            case "GET coupon/pay/history/":
                return billsJson(account(cookie).history);
            case "POST coupon/pay/payment-request-deeplink":
                return createPaymentRequest(account(cookie), market);
            case "GET coupon/pay/payment-request-deeplink":
                PaymentRequest request = paymentRequest(required(params, "deeplink"));
                if (request.account != account(cookie)) {
                    throw new ApiException(404, 404, "No such payment request");
                }
                return new JSONObject().put("result", request.result).put("nonce", request.nonce);
            case "POST test/bills":
                return openBill(params);
            case "POST test/pay":
                return payRequest(required(params, "deeplink"), params.getOrDefault("customer", ""),
                        number(params, "tip", 0));
            case "POST test/minimum":
                minimumVersion = (int) number(params, "minimum", Double.NaN);
                return new JSONObject().put("minimum", minimumVersion);
            default:
                if (method.equals("POST") && path.startsWith("coupon/pay/update/")) {
                    return refund(account(cookie), path.substring("coupon/pay/update/".length()), params);
                }
                throw new ApiException(404, 404, "No route for " + method + " " + path);
        }
    }

    private JSONObject login(Map<String, String> params) throws Exception {
        Account account = accounts.get(required(params, "email"));
        if (account == null || !account.password.equals(required(params, "password"))) {
            throw new ApiException(401, 1009, "Incorrect email or password");
        }
        return newSession(account);
    }

    private JSONObject register(Map<String, String> params) throws Exception {
        String email = required(params, "email");
        Account account = new Account();
        account.password = required(params, "password");
        account.firstName = required(params, "firstName");
        account.lastName = required(params, "lastName");
        if (accounts.containsKey(email)) {
            throw new ApiException(409, 1210, "An account with this email already exists");
        }
        account.email = email;
        // The merchant is named after the person registering, the branch after the email's name.
        account.merchantName = account.firstName + " " + account.lastName;
        account.branchName = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        accounts.put(email, account);
        return newSession(account);
    }

    private JSONObject newSession(Account account) throws Exception {
        String token = UUID.randomUUID().toString();
        sessions.put(token, account);
        return userJson(account, token);
    }

    /** The Cookie header holds the raw session token. */
    private Account account(String cookie) throws ApiException {
        Account account = cookie == null ? null : sessions.get(cookie.trim());
        if (account == null) {
            throw new ApiException(403, 403, "Not signed in");
        }
        return account;
    }

    private JSONObject userJson(Account account, String token) throws Exception {
        return new JSONObject().put("token", token.trim()).put("email", account.email)
                .put("firstName", account.firstName).put("lastName", account.lastName)
                .put("merchantName", account.merchantName).put("branchName", account.branchName)
                .put("supportEmail", SUPPORT_EMAIL).put("supportPhone", SUPPORT_PHONE);
    }

    private JSONObject openBill(Map<String, String> params) throws Exception {
        Account account = accounts.get(required(params, "email"));
        if (account == null) {
            throw new ApiException(404, 404, "No such account");
        }
        Bill bill = new Bill();
        bill.id = "P" + nextId++;
        bill.tabNumber = required(params, "tabNumber");
        bill.billAmount = number(params, "billAmount", Double.NaN);
        bill.taxAmount = number(params, "taxAmount", 0);
        bill.tipAmount = number(params, "tipAmount", 0);
        bill.customer = params.getOrDefault("customer", "");
        account.open.add(bill);
        bills.put(bill.id, bill);
        return billJson(bill);
    }

    private JSONObject createPaymentRequest(Account account, String market) throws Exception {
        if (account.open.isEmpty()) {
            throw new ApiException(400, 400, "There are no open bills to pay");
        }
        // A new request takes over all open bills, so the branch's pending one is cancelled.
        if (account.pending != null && account.pending.result == AWAIT_CHARGE) {
            account.pending.result = CANCELLED;
        }
        PaymentRequest request = new PaymentRequest();
        request.id = "PR" + nextId++;
        request.deeplink = baseUrl() + market + "/payment-request?id=" + request.id + "&source=qr";
        request.account = account;
        request.bills = new ArrayList<>(account.open);
        for (Bill bill : request.bills) {
            request.total = round(request.total + bill.billAmount + bill.taxAmount + bill.tipAmount);
        }
        account.pending = request;
        requests.put(request.deeplink, request);
        lastDeeplink = request.deeplink;
        return new JSONObject().put("QRCodeImageUrl", request.deeplink).put("totalBillAmount", request.total);
    }

    private PaymentRequest paymentRequest(String deeplink) throws ApiException {
        PaymentRequest request = requests.get(deeplink);
        if (request == null) {
            throw new ApiException(404, 404, "No such payment request");
        }
        return request;
    }

    /** The customer pays the whole request; the tip goes onto its first bill. */
    private JSONObject payRequest(String deeplink, String customer, double tip) throws Exception {
        PaymentRequest request = paymentRequest(deeplink);
        if (request.result != AWAIT_CHARGE) {
            throw new ApiException(409, 409, "The payment request is no longer open");
        }
        request.bills.get(0).tipAmount = round(request.bills.get(0).tipAmount + tip);
        for (Bill bill : request.bills) {
            if (!customer.isEmpty()) {
                bill.customer = customer;
            }
            bill.totalPaid = round(bill.billAmount + bill.taxAmount + bill.tipAmount);
            bill.maxRefundAmount = bill.totalPaid;
            bill.paymentRequestIdentifier = request.id;
            bill.status = "paid";
            request.account.open.remove(bill);
        }
        request.account.history.addAll(0, request.bills);
        request.result = SUCCESS;
        request.nonce = UUID.randomUUID().toString();
        return new JSONObject().put("result", request.result).put("nonce", request.nonce);
    }

    /** The app names the refund by its payment request's id, and the bill by its tab number. */
    private JSONObject refund(Account account, String requestId, Map<String, String> params) throws Exception {
        Bill bill = null;
        for (Bill paid : account.history) {
            if (paid.paymentRequestIdentifier.equals(requestId) && paid.tabNumber.equals(params.get("tabNumber"))) {
                bill = paid;
            }
        }
        if (bill == null) {
            throw new ApiException(404, 404, "No such paid bill");
        }
        double amount = number(params, "amount", Double.NaN);
        if (amount <= 0 || amount > bill.maxRefundAmount) {
            throw new ApiException(400, 400, "The refund must be above 0 and at most " + bill.maxRefundAmount);
        }
        bill.maxRefundAmount = round(bill.maxRefundAmount - amount);
        bill.status = "refunded";
        return billJson(bill);
    }

    private static JSONArray billsJson(List<Bill> list) throws Exception {
        JSONArray array = new JSONArray();
        for (Bill bill : list) {
            array.put(billJson(bill));
        }
        return array;
    }

    private static JSONObject billJson(Bill bill) throws Exception {
        return new JSONObject().put("id", bill.id).put("tabNumber", bill.tabNumber)
                .put("billAmount", bill.billAmount).put("taxAmount", bill.taxAmount)
                .put("tipAmount", bill.tipAmount).put("totalPaid", bill.totalPaid)
                .put("customer", bill.customer).put("paymentRequestIdentifier", bill.paymentRequestIdentifier)
                .put("maxRefundAmount", bill.maxRefundAmount).put("status", bill.status);
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("code", code).put("message", message).toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String required(Map<String, String> params, String name) throws ApiException {
        String value = params.get(name);
        if (value == null || value.trim().isEmpty()) {
            throw new ApiException(400, 400, "Missing parameter " + name);
        }
        return value.trim();
    }

    /** NaN as the default makes the parameter required. */
    private static double number(Map<String, String> params, String name, double defaultValue) throws ApiException {
        String value = Double.isNaN(defaultValue) ? required(params, name) : params.get(name);
        try {
            double number = value == null || value.trim().isEmpty() ? defaultValue : Double.parseDouble(value.trim());
            if (Double.isNaN(number) || Double.isInfinite(number) || number < 0) {
                throw new NumberFormatException(value);
            }
            return round(number);
        } catch (NumberFormatException e) {
            throw new ApiException(400, 400, "Parameter " + name + " is not a valid amount: " + value);
        }
    }

    private static double round(double amount) {
        return Math.round(amount * 100) / 100.0;
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new HashMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String key = eq < 0 ? pair : pair.substring(0, eq);
                String value = eq < 0 ? "" : pair.substring(eq + 1);
                params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return params;
    }
}
