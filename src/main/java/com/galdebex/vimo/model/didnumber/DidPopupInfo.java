/*
 * Pairs one DidPopup with a list of Country entries. Both stay null until set, and unlike its
 * parts the holder itself is not Parcelable.
 */
package com.galdebex.vimo.model.didnumber;

import java.util.ArrayList;

public class DidPopupInfo {
    public DidPopup didPopup;
    public ArrayList<Country> countries;

    public ArrayList<Country> getCountries() {
        return countries;
    }

    public DidPopup getDidPopup() {
        return didPopup;
    }

    public void setCountries(ArrayList<Country> countries) {
        this.countries = countries;
    }

    public void setDidPopup(DidPopup didPopup) {
        this.didPopup = didPopup;
    }
}
