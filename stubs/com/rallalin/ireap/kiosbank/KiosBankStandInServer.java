package com.rallalin.ireap.kiosbank;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in (not the real service) for the KiosBank registration API (auth/Cek-Register, auth/Insert-OTP,
 * auth/Cek-OTP, Services/Registrasi-PP, HTTP Digest protected) and for the app's data server
 * (iReapMobileServer/databank/post), because neither can be had here. It runs in the app's JVM
 * under Robolectric, where the JDK's HTTPS server exists. One HTTPS server on
 * 127.0.0.1 with a self-signed certificate that keytool makes at start. start() points the app's
 * URL builders (system properties ireap.baseUrlLocal / ireap.baseUrlPro) at it and makes the run
 * trust its certificate (javax.net.ssl.trustStore); close() undoes both.
 * OTP codes go to an outbox the test reads with otpsSentTo.
 */
public class KiosBankStandInServer implements Closeable {

    /** The pair agreed with KiosBankAuthorization. */
    static final String USERNAME = "ireap";
    static final String PASSWORD = "kiosbank-standin";
    static final String REALM = "kiosbank";

    private static final long NONCE_LIFETIME_MS = 5 * 60 * 1000;
    private static final long OTP_LIFETIME_MS = 60 * 1000;
    private static final int MAX_OTP_SENDS = 3;
    private static final String STORE_PASSWORD = "standin";
    private static final String[] PROPERTIES = { "ireap.baseUrlLocal", "ireap.baseUrlPro",
            "javax.net.ssl.trustStore", "javax.net.ssl.trustStoreType", "javax.net.ssl.trustStorePassword" };

    private static final Pattern NAME = Pattern.compile("^[a-zA-Z\\s]{4,}$");
    private static final Pattern EMAIL = Pattern.compile("^[A-Za-z0-9._%+-]+@[A-Za-z0-9-]+(\\.[A-Za-z0-9-]+)*\\.[A-Za-z]{2,}$");
    private static final Pattern MSISDN = Pattern.compile("^[+]?[0-9]{8,13}$");
    private static final Pattern PASSWORD_RULE = Pattern.compile("^(?=.*[a-z])(?=.*[0-9])[a-z0-9]{8,15}$");
    private static final Pattern PIN = Pattern.compile("^[0-9]{6}$");

    /** A sign-up that passed Cek-Register and is not a merchant yet. */
    static class SignUp {
        JsonObject data;
        String otp;
        long otpExpiry;
        int sends;
        boolean verified;
    }

    static class Merchant {
        final String merchantId, name, email, msisdn;

        Merchant(String merchantId, String name, String email, String msisdn) {
            this.merchantId = merchantId;
            this.name = name;
            this.email = email;
            this.msisdn = msisdn;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final String opaque = hex(16);
    private final Map<String, Long> nonces = new HashMap<>();
    private final Map<String, SignUp> pending = new LinkedHashMap<>();
    private final List<Merchant> merchants = new ArrayList<>();
    private final List<String[]> outbox = new ArrayList<>();
    private final List<JsonObject> databank = new ArrayList<>();
    private final Map<String, String> savedProperties = new HashMap<>();
    private HttpsServer server;
    private File dir;
    private boolean unavailable;

    public static KiosBankStandInServer start() throws Exception {
        KiosBankStandInServer s = new KiosBankStandInServer();
        s.open();
        return s;
    }

    private void open() throws Exception {
        dir = Files.createTempDirectory("kiosbank-standin").toFile();
        File keyStoreFile = new File(dir, "server.p12");
        Process keytool = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=IP:127.0.0.1,DNS:localhost",
                "-keystore", keyStoreFile.getPath(), "-storetype", "PKCS12",
                "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD)
                .redirectErrorStream(true).start();
        String out = new String(keytool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed: " + out);

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        Certificate certificate = keyStore.getCertificate("standin");
        trustStore.setCertificateEntry("standin", certificate);
        File trustStoreFile = new File(dir, "trust.p12");
        try (OutputStream o = new FileOutputStream(trustStoreFile)) {
            trustStore.store(o, STORE_PASSWORD.toCharArray());
        }

        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, random);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();

        String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/";
        for (String key : PROPERTIES)
            savedProperties.put(key, System.getProperty(key));
        System.setProperty("ireap.baseUrlLocal", base);
        System.setProperty("ireap.baseUrlPro", base);
        System.setProperty("javax.net.ssl.trustStore", trustStoreFile.getPath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", STORE_PASSWORD);
    }

    @Override
    public void close() {
        server.stop(0);
        for (String key : PROPERTIES) {
            if (savedProperties.get(key) == null)
                System.clearProperty(key);
            else
                System.setProperty(key, savedProperties.get(key));
        }
        for (File f : dir.listFiles())
            f.delete();
        dir.delete();
    }

    // ---- records, read by tests ----

    synchronized List<String> otpsSentTo(String msisdn) {
        List<String> codes = new ArrayList<>();
        for (String[] message : outbox)
            if (message[0].equals(msisdn))
                codes.add(message[1]);
        return codes;
    }

    synchronized List<Merchant> merchants() {
        return new ArrayList<>(merchants);
    }

    synchronized boolean isPending(String msisdn) {
        return pending.containsKey(msisdn);
    }

    synchronized List<JsonObject> databank() {
        return new ArrayList<>(databank);
    }

    /** Makes the API answer 503 (as during maintenance) until switched back. */
    synchronized void setUnavailable(boolean unavailable) {
        this.unavailable = unavailable;
    }

    /** A merchant registered before the test, e.g. to refuse a second sign-up with its phone. */
    synchronized void addMerchant(String name, String email, String msisdn) {
        merchants.add(new Merchant(nextMerchantId(), name, email, msisdn));
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            if (path.equals("/iReapMobileServer/databank/post")) {
                databankPost(exchange, body);
                return;
            }
            if (!path.equals("/auth/Cek-Register") && !path.equals("/auth/Insert-OTP")
                    && !path.equals("/auth/Cek-OTP") && !path.equals("/Services/Registrasi-PP")) {
                send(exchange, 404, null);
                return;
            }
            if (unavailable) {
                send(exchange, 503, reply("99", "Service unavailable"));
                return;
            }
            if (!authorized(exchange)) {
                String nonce = hex(16);
                nonces.put(nonce, System.currentTimeMillis());
                exchange.getResponseHeaders().set("WWW-Authenticate", "Digest realm=\"" + REALM
                        + "\", qop=\"auth\", nonce=\"" + nonce + "\", opaque=\"" + opaque + "\", algorithm=MD5");
                send(exchange, 401, null);
                return;
            }
            if (!exchange.getRequestMethod().equals("POST")) {
                send(exchange, 405, null);
                return;
            }
            JsonObject request;
            try {
                request = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
            } catch (RuntimeException e) {
                send(exchange, 400, reply("98", "Body is not a JSON object"));
                return;
            }
            JsonObject answer;
            if (path.equals("/auth/Cek-Register"))
                answer = checkRegister(request);
            else if (path.equals("/auth/Insert-OTP"))
                answer = insertOtp(request);
            else if (path.equals("/auth/Cek-OTP"))
                answer = checkOtp(request);
            else
                answer = registerMerchant(request);
            send(exchange, 200, answer);
        } finally {
            exchange.close();
        }
    }

    private boolean authorized(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.regionMatches(true, 0, "Digest ", 0, 7))
            return false;
        Map<String, String> p = parameters(header.substring(7));
        Long issued = nonces.get(p.get("nonce"));
        if (issued == null || System.currentTimeMillis() - issued > NONCE_LIFETIME_MS)
            return false;
        String uri = exchange.getRequestURI().getPath();
        if (!USERNAME.equals(p.get("username")) || !REALM.equals(p.get("realm"))
                || !uri.equals(p.get("uri")) || !opaque.equals(p.get("opaque")) || !"auth".equals(p.get("qop")))
            return false;
        String ha1 = md5(USERNAME + ":" + REALM + ":" + PASSWORD);
        String ha2 = md5(exchange.getRequestMethod() + ":" + uri);
        String expected = md5(ha1 + ":" + p.get("nonce") + ":" + p.get("nc") + ":" + p.get("cnonce") + ":auth:" + ha2);
        return expected.equals(p.get("response"));
    }

    // ---- the API ----

    private JsonObject checkRegister(JsonObject r) {
        String name = text(r, "name"), email = text(r, "email"), msisdn = text(r, "msisdn");
        if (!NAME.matcher(name).matches())
            return reply("01", "Invalid name");
        if (!EMAIL.matcher(email).matches())
            return reply("01", "Invalid e-mail address");
        if (!MSISDN.matcher(msisdn).matches())
            return reply("01", "Invalid phone number");
        if (!PASSWORD_RULE.matcher(text(r, "password")).matches())
            return reply("01", "Invalid password");
        if (!PIN.matcher(text(r, "pin")).matches())
            return reply("01", "Invalid PIN");
        for (Merchant m : merchants) {
            if (m.msisdn.equals(msisdn))
                return reply("02", "Phone number " + msisdn + " is already registered");
            if (m.email.equalsIgnoreCase(email))
                return reply("02", "E-mail " + email + " is already registered");
        }
        SignUp signUp = new SignUp();
        signUp.data = r;
        pending.put(msisdn, signUp);
        return reply("00", "Data valid");
    }

    private JsonObject insertOtp(JsonObject r) {
        String msisdn = text(r, "msisdn");
        SignUp signUp = pending.get(msisdn);
        if (signUp == null)
            return reply("03", "No sign-up pending for " + msisdn);
        if (signUp.sends >= MAX_OTP_SENDS)
            return reply("04", "OTP send limit reached");
        signUp.sends++;
        signUp.otp = String.format("%06d", random.nextInt(1000000));
        signUp.otpExpiry = System.currentTimeMillis() + OTP_LIFETIME_MS;
        signUp.verified = false;
        outbox.add(new String[] { msisdn, signUp.otp });
        return reply("00", "OTP sent to " + msisdn);
    }

    private JsonObject checkOtp(JsonObject r) {
        String otp = text(r, "otp");
        for (SignUp signUp : pending.values()) {
            if (otp.equals(signUp.otp) && System.currentTimeMillis() <= signUp.otpExpiry) {
                signUp.otp = null;
                signUp.verified = true;
                return reply("00", "OTP valid");
            }
        }
        return reply("05", "Wrong or expired OTP");
    }

    private JsonObject registerMerchant(JsonObject r) {
        String msisdn = text(r, "msisdn");
        SignUp signUp = pending.get(msisdn);
        if (signUp == null || !signUp.verified)
            return reply("06", "Phone number " + msisdn + " is not verified");
        if (!signUp.data.equals(r))
            return reply("07", "Data differ from the verified sign-up");
        pending.remove(msisdn);
        Merchant merchant = new Merchant(nextMerchantId(), text(r, "name"), text(r, "email"), msisdn);
        merchants.add(merchant);
        JsonObject answer = reply("00", "Merchant registered");
        answer.addProperty("merchantID", merchant.merchantId);
        return answer;
    }

    private void databankPost(HttpExchange exchange, byte[] body) throws IOException {
        JsonElement data;
        try {
            data = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            data = null;
        }
        if (!exchange.getRequestMethod().equals("POST") || data == null || !data.isJsonObject()) {
            send(exchange, 400, null);
            return;
        }
        databank.add(data.getAsJsonObject());
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "OK");
        answer.addProperty("id", databank.size());
        send(exchange, 200, answer);
    }

    // ---- helpers ----

    private String nextMerchantId() {
        return String.format("PP%06d", merchants.size() + 1);
    }

    private static JsonObject reply(String rc, String description) {
        JsonObject o = new JsonObject();
        o.addProperty("rc", rc);
        o.addProperty("description", description);
        return o;
    }

    private static String text(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || !e.isJsonPrimitive() ? "" : e.getAsString();
    }

    private static void send(HttpExchange exchange, int status, JsonObject body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    /** Parameters of a Digest header: k=v or k="v" with backslash escapes, comma separated. */
    private static Map<String, String> parameters(String s) {
        Map<String, String> map = new HashMap<>();
        int i = 0;
        while (i < s.length()) {
            while (i < s.length() && (s.charAt(i) == ',' || Character.isWhitespace(s.charAt(i))))
                i++;
            int eq = s.indexOf('=', i);
            if (eq < 0)
                break;
            String key = s.substring(i, eq).trim().toLowerCase();
            StringBuilder value = new StringBuilder();
            i = eq + 1;
            if (i < s.length() && s.charAt(i) == '"') {
                for (i++; i < s.length() && s.charAt(i) != '"'; i++) {
                    if (s.charAt(i) == '\\' && i + 1 < s.length())
                        i++;
                    value.append(s.charAt(i));
                }
                i++;
            } else {
                for (; i < s.length() && s.charAt(i) != ','; i++)
                    value.append(s.charAt(i));
                value = new StringBuilder(value.toString().trim());
            }
            map.put(key, value.toString());
        }
        return map;
    }

    private static String md5(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, d));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private String hex(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        return String.format("%0" + (2 * bytes) + "x", new BigInteger(1, b));
    }
}
