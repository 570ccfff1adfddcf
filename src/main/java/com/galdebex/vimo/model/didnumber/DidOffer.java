/*
 * Plain holder for an offer's description text and the invitedFBFriends flag; it has a no-argument
 * constructor, no Parcel support and no logic beyond its accessors.
 */
package com.galdebex.vimo.model.didnumber;

public class DidOffer {
    public String offerDescription;
    public boolean invitedFBFriends;

    public DidOffer() {
    }

    public String getOfferDescription() {
        return offerDescription;
    }

    public boolean isInvitedFBFriends() {
        return invitedFBFriends;
    }

    public void setInvitedFBFriends(boolean invitedFBFriends) {
        this.invitedFBFriends = invitedFBFriends;
    }

    public void setOfferDescription(String offerDescription) {
        this.offerDescription = offerDescription;
    }
}
