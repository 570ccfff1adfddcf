package com.galdebex.vimo.model.info;

/**
 * The notification a UserInfo reply may carry: message text, type ("bubble" or an alert) and the
 * screen it belongs to.
 */
public class Notification {
    public String msg;
    public String type;
    public String screen;

    public String getMsg() {
        return msg;
    }

    public String getScreen() {
        return screen;
    }

    public String getType() {
        return type;
    }
}
