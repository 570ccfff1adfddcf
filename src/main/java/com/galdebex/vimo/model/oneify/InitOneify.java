/*
 * Groups a phone number and its ISO country code with a job ID and an expiry time, as plain fields
 * with getters and setters.
 */
package com.galdebex.vimo.model.oneify;

public class InitOneify {
    public String phoneNumber;
    public String isoCountryCode;
    public String jobId;
    /**
     * Stored as a double with no unit applied here; it stays 0.0 until it is set.
     */
    public double expiredTime;

    public double getExpiredTime() {
        return expiredTime;
    }

    public String getIsoCountryCode() {
        return isoCountryCode;
    }

    public String getJobId() {
        return jobId;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setExpiredTime(double expiredTime) {
        this.expiredTime = expiredTime;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.isoCountryCode = isoCountryCode;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }
}
