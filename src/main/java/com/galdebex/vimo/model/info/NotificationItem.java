/*
 * Plain holder for one notification's message, title, number and timestamp, read and written
 * through public fields or matching getters and setters.
 */
package com.galdebex.vimo.model.info;

public class NotificationItem {
    public String msg;
    public String title;
    public String number;
    /**
     * Kept as a double, and the class applies no unit or conversion to it.
     */
    public double timeStamp;

    public String getMsg() {
        return msg;
    }

    public String getNumber() {
        return number;
    }

    public double getTimeStamp() {
        return timeStamp;
    }

    public String getTitle() {
        return title;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setTimeStamp(double timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
