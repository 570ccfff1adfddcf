/*
 * Pairs a Drawable icon with an int service name, using plain getters and setters and no
 * parceling.
 */
package com.galdebex.vimo.model.services;

import android.graphics.drawable.Drawable;

public class BuyService {
    public Drawable serviceIcon;
    public int serviceName;

    public Drawable getServiceIcon() {
        return serviceIcon;
    }

    public int getServiceName() {
        return serviceName;
    }

    public void setServiceIcon(Drawable serviceIcon) {
        this.serviceIcon = serviceIcon;
    }

    public void setServiceName(int serviceName) {
        this.serviceName = serviceName;
    }
}
