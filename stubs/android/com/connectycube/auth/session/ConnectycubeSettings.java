// Stands in for the ConnectyCube SDK (com.connectycube): app-wide settings.
package com.connectycube.auth.session;

public class ConnectycubeSettings {
    private static ConnectycubeSettings instance;

    private volatile boolean enablePushNotification = true;

    public static synchronized ConnectycubeSettings getInstance() {
        if (instance == null) instance = new ConnectycubeSettings();
        return instance;
    }

    public void setEnablePushNotification(boolean enable) {
        enablePushNotification = enable;
    }
}
