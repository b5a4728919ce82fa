package com.rallalin.ireap.model;

import com.rallalin.ireap.AppUtils;

/**
 * Client state of HTTP Digest access authentication (RFC 2617, MD5, qop=auth) for the KiosBank
 * registration API. parsingAuthenticate keeps the server's challenge from a 401 reply; the caller
 * then sets client nonce, nonce count, URI and method, and getAuthorization signs that request.
 */
public class KiosBankAuthorization {
    /**
     * The app's account at the registration API. The service's real pair can't be had; this is
     * the pair agreed with the stand-in server used in tests.
     */
    private static final String USERNAME = "ireap";
    private static final String PASSWORD = "kiosbank-standin";

    private String realm;
    private String nonce;
    private String qop;
    private String opaque;
    private String algorithm;

    private String clientNonce;
    private String nonceCount;
    private String requestURI;
    private String requestMethod;

    /**
     * Reads realm, nonce, qop, opaque and algorithm from a "Digest k="v", k=v" header. A null
     * header (no challenge sent) keeps the earlier values.
     */
    public void parsingAuthenticate(String header) {
        if (header == null)
            return;
        realm = nonce = qop = opaque = algorithm = null;

        String s = header.trim();
        if (s.regionMatches(true, 0, "Digest", 0, 6))
            s = s.substring(6);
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
                // quoted-string: a backslash takes the next character as it is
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
            String v = value.toString();
            if (key.equals("realm"))
                realm = v;
            else if (key.equals("nonce"))
                nonce = v;
            else if (key.equals("qop"))
                qop = v;
            else if (key.equals("opaque"))
                opaque = v;
            else if (key.equals("algorithm"))
                algorithm = v;
        }
    }

    public void setClientNonce(String clientNonce) {
        this.clientNonce = clientNonce;
    }

    public void setNonceCount(String nonceCount) {
        this.nonceCount = nonceCount;
    }

    public void setRequestURI(String requestURI) {
        this.requestURI = requestURI;
    }

    public void setRequestMethod(String requestMethod) {
        this.requestMethod = requestMethod;
    }

    /**
     * The Authorization header value for the request set above. With qop the response is
     * md5(HA1:nonce:nc:cnonce:auth:HA2), without it md5(HA1:nonce:HA2), where HA1 =
     * md5(user:realm:password) and HA2 = md5(method:uri).
     */
    public String getAuthorization() {
        String ha1 = AppUtils.md5(USERNAME + ":" + realm + ":" + PASSWORD);
        String ha2 = AppUtils.md5(requestMethod + ":" + requestURI);
        boolean withQop = qop != null;

        StringBuilder header = new StringBuilder("Digest ");
        header.append("username=").append(quoted(USERNAME));
        header.append(", realm=").append(quoted(realm));
        header.append(", nonce=").append(quoted(nonce));
        header.append(", uri=").append(quoted(requestURI));
        if (algorithm != null)
            header.append(", algorithm=").append(algorithm);
        if (withQop) {
            header.append(", qop=auth");
            header.append(", nc=").append(nonceCount);
            header.append(", cnonce=").append(quoted(clientNonce));
            header.append(", response=").append(quoted(AppUtils.md5(
                    ha1 + ":" + nonce + ":" + nonceCount + ":" + clientNonce + ":auth:" + ha2)));
        } else {
            header.append(", response=").append(quoted(AppUtils.md5(ha1 + ":" + nonce + ":" + ha2)));
        }
        if (opaque != null)
            header.append(", opaque=").append(quoted(opaque));
        return header.toString();
    }

    private static String quoted(String s) {
        return "\"" + String.valueOf(s).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
