// Stand-in for the Crashlytics crash-reporting kit, which is not rebuilt here: it reports nothing.
package com.crashlytics.android;

public class Crashlytics {

    public static void setString(String key, String value) {
    }
}
