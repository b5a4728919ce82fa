/*
 * Static helpers for the rest of the app: string formatting (capitalizing, CSV fields, locale
 * decimals), reversed Base64 encoding and its inverse, MD5 hex digests, device and ABI checks, a
 * fixed printer-model table, and server URL building. The class holds no state, so each method can
 * be called on its own in any order.
 */
package com.rallalin.ireap;

import android.os.Build;
import android.util.Base64;
import android.util.Log;

import com.rallalin.ireap.model.Category;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public abstract class AppUtils {
    public static final String BASE_URL_LOCAL = "https://203.0.113.10:8308/";
    public static final String BASE_URL_PRO = "https://app.example/";

    private static String capitalize(String s) {
        // Null and empty input both give "", so callers never get null back.
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    public static boolean isArmDevice() {
        for (String s : getSupportedAbis()) {
            // The match is case-insensitive and partial, so ABIs such as "arm64-v8a" and
            // "armeabi-v7a" both count.
            if (s.toLowerCase().contains("arm"))
                return true;
        }

        return false;
    }

    /**
     * Each element is cast to Category, so any other element type throws ClassCastException; the
     * names keep the input order.
     */
    public static List categoryNames(List categories) {
        List names = new ArrayList();

        Iterator i = categories.iterator();
        while (i.hasNext()) {
            Category category = (Category) i.next();
            names.add(category.getName());
        }

        return names;
    }

    /**
     * One field of a CSV row: quoted, with inner quotes doubled, when it holds a comma, a quote or
     * a line break; otherwise as it is. Null gives "null".
     */
    public static String csvField(Object value) {
        String s = String.valueOf(value);
        if (s.contains(",") || s.contains("\"") || s.contains("\n") || s.contains("\r")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    /**
     * Reverses the string first and then Base64-decodes it, which undoes encodeReversed; both
     * sides use the platform default charset.
     */
    public static String decodeReversed(String s) {
        String reversed = new StringBuilder(s).reverse().toString();
        return new String(Base64.decode(reversed.getBytes(), Base64.DEFAULT));
    }

    public static String encodeReversed(String s) {
        // Null and empty strings come back unchanged rather than being encoded.
        if (s != null && !s.isEmpty()) {
            String encoded = Base64.encodeToString(s.getBytes(), Base64.DEFAULT);
            return new StringBuilder(encoded).reverse().toString();
        } else {
            return s;
        }
    }

    public static String md5(String s) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
            digest.update(s.getBytes());
            byte messageDigest[] = digest.digest();

            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++)
                hexString.append(Integer.toString((messageDigest[i] & 0xff) + 0x100, 16).substring(1));
            return hexString.toString();

        } catch (NoSuchAlgorithmException e) {
            Log.e("Constant", "MD5 algorithm not found");
        }

        // Reached only when MD5 is unavailable, so callers get "" instead of an exception.
        return "";
    }

    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        // The check is case-sensitive: for manufacturer "abc" and model "Z1" the result is "Abc
        // Z1", while model "abc Z1" alone gives "Abc Z1".
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Builds a new map on every call, keyed by the printer label shown to the user; several labels
     * share the same integer value.
     */
    public static final HashMap getPrinterModels() {
        HashMap models = new HashMap();
        models.put("TM-T88V (LAN)", 12);

        models.put("TM-T70 (LAN)", 8);
        models.put("TM-T70II (LAN)", 8);

        models.put("TM-U220 (LAN)", 15);
        models.put("TM-U220 Type D (LAN)", 15);

        models.put("TM-T20 (LAN)", 6);
        models.put("TM-T20II (LAN)", 6);

        models.put("TM-T81II (LAN)", 9);

        models.put("TM-T82 (LAN)", 10);
        models.put("TM-T82II (LAN)", 10);
        models.put("TM-T82III (LAN)", 10);
        models.put("TM-T82X (LAN)", 10);

        models.put("TM-T90II (LAN)", 13);

        models.put("EPSON P20 Bluetooth", 2);

        return models;
    }

    public static String[] getSupportedAbis() {
        return Build.SUPPORTED_ABIS;
    }

    /**
     * The system property ireap.baseUrlLocal, when set, replaces BASE_URL_LOCAL (e.g. a server on
     * this machine).
     */
    public static String buildLocalUrl(String endpoint) {
        // The endpoint is appended as it is, and the base ends with "/", so an endpoint that
        // starts with "/" gives a double slash.
        return System.getProperty("ireap.baseUrlLocal", BASE_URL_LOCAL) + endpoint;
    }

    /**
     * The system property ireap.baseUrlPro, when set, replaces BASE_URL_PRO.
     */
    public static String buildProUrl(String endpoint) {
        return System.getProperty("ireap.baseUrlPro", BASE_URL_PRO) + endpoint;
    }

    public static String localizeDecimal(String s) {
        // Replaces every '.' with the default locale's separator, e.g. "1.5" becomes "1,5" where
        // the separator is a comma.
        return s.replace('.', DecimalFormatSymbols.getInstance().getDecimalSeparator());
    }
}
