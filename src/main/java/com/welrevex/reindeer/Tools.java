/*
 * Gathers device and network facts and saved settings for the client. prefs opens the private
 * "settings" store that getDeviceUUID, getPrefJson and getClientParameters read.
 * getClientParameters joins the app name, the device id from getDeviceUUID and the type from
 * getNetworkType into a query string, and appends the saved credentials when both are present.
 */
package com.welrevex.reindeer;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tools {

    private Tools() {
    }

    /**
     * Every settings read and write in this class goes through this one private file, so keys such
     * as device_uuid, username_encoded and password_encrypted share it.
     */
    public static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network and a network that is not connected all
        // give "none".
        if (info == null || !info.isConnected()) return "none";
        int type = info.getType();
        // Any type other than Wi-Fi or mobile, Ethernet for one, is reported as "other".
        return type == ConnectivityManager.TYPE_WIFI ? "wifi" : type == ConnectivityManager.TYPE_MOBILE ? "mobile" : "other";
    }

    // The first IPv4 address of an interface that is up and not loopback, or "" when there is none.
    public static String getLocalIpAddress() {
        // Any exception while listing interfaces or their addresses is swallowed, and the result
        // is the empty string.
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                    // IPv6 addresses are skipped. Interfaces are visited in enumeration order, so
                    // the first IPv4 match wins.
                    if (address instanceof Inet4Address) return address.getHostAddress();
                }
            }
        } catch (Exception ignored) {
        }
        return "";
    }

    // A random id made on first use and kept in the settings.
    public static synchronized String getDeviceUUID(Context context) {
        SharedPreferences prefs = prefs(context);
        String uuid = prefs.getString("device_uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // apply writes to disk in the background, but later getString calls see the new value
            // at once.
            prefs.edit().putString("device_uuid", uuid).apply();
        }
        return uuid;
    }

    // The JSON object saved under key, or null when none is saved or it is not JSON.
    public static JSONObject getPrefJson(Context context, String key) {
        String json = prefs(context).getString(key, null);
        if (json == null) return null;
        try {
            return new JSONObject(json);
        } catch (JSONException e) {
            return null;
        }
    }

    // The client's query string; the signed-in account's saved credentials come last.
    public static String getClientParameters(Context context) {
        SharedPreferences prefs = prefs(context);
        // String.valueOf turns a null APP_NAME into the text "null". The uuid and network values
        // are appended unencoded, for example "app=Reindeer&uuid=<id>&network=wifi".
        StringBuilder sb = new StringBuilder("app=").append(Uri.encode(String.valueOf(Const.APP_NAME)))
                .append("&uuid=").append(getDeviceUUID(context))
                .append("&network=").append(getNetworkType(context));
        String username = prefs.getString("username_encoded", null);
        String password = prefs.getString("password_encrypted", null);
        // The credentials are added only when both are saved. Either one on its own is left out.
        if (username != null && password != null) {
            sb.append("&username_encoded=").append(Uri.encode(username))
                    .append("&password_encrypted=").append(Uri.encode(password));
        }
        return sb.toString();
    }
}
