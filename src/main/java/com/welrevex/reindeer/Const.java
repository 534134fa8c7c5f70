package com.welrevex.reindeer;

import android.content.Context;

public final class Const {

    // Picks the relay family the diagnostic checks; null is allowed.
    public static String APP_NAME = "Reindeer";

    private Const() {
    }

    // The current root, a saved setting.
    public static String getRootIp(Context context) {
        return Tools.prefs(context).getString("root_ip", "root.relay.example");
    }

    // The address the internet check connects to on port 53: the system property internet.check.ip.
    public static String getInternetCheckIp() {
        return System.getProperty("internet.check.ip", "223.5.5.5");
    }
}
