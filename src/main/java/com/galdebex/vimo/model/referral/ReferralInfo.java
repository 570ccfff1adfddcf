/*
 * Holds the text of a referral offer: a message, the bonus for each side and a validity value, all
 * as strings.
 */
package com.galdebex.vimo.model.referral;

public class ReferralInfo {
    public String referralMsg;
    /**
     * Both bonus fields are strings, so any amount formatting stays with whatever fills them;
     * nothing here parses them.
     */
    public String referredBonus;
    public String referrerBonus;
    public String validity;

    public String getReferralMsg() {
        return referralMsg;
    }

    public String getReferredBonus() {
        return referredBonus;
    }

    public String getReferrerBonus() {
        return referrerBonus;
    }

    public String getValidity() {
        return validity;
    }

    public void setReferralMsg(String referralMsg) {
        this.referralMsg = referralMsg;
    }

    public void setReferredBonus(String referredBonus) {
        this.referredBonus = referredBonus;
    }

    public void setReferrerBonus(String referrerBonus) {
        this.referrerBonus = referrerBonus;
    }

    public void setValidity(String validity) {
        this.validity = validity;
    }
}
