/*
 * Holds constant identifiers and a log tag for the 53KF integration.
 */
package com.torredor.hall.config;

public class Config53KF {

    public static final String appId = "YOUR_53KF_APP_ID";
    public static final String arg = "YOUR_53KF_ARG";
    public static final String TAG = "KF53";


}
