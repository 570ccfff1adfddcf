package com.galdebex.vimo.model.activeservice;

import java.util.ArrayList;

/**
 * Model class for storing active services lists
 *
 */

public class ActiveServices {

    /**
     * Both lists stay null until their setters run, so callers must check before iterating.
     */
    public ArrayList<ActiveExtension> activeExtensions;
    public ArrayList<ActivePackage> activePackages;

    /**
     * Obtain the list of active extensions available with the user
     * @return List of active extensions for the user
     */
    public ArrayList<ActiveExtension> getActiveExtensions() {

        // Returns the stored list itself, not a copy, so changes made through it show up here.
        return activeExtensions;
    }

    /**
     * Obtain the list of packages available with the user
     * @return List of packages for the user
     */
    public ArrayList<ActivePackage> getActivePackages() {

        return activePackages;
    }

    /**
     * Set the list of active extensions for the user
     * @param activeExtensions List of active extensions for the user
     */
    public void setActiveExtensions(ArrayList<ActiveExtension> activeExtensions) {

        this.activeExtensions = activeExtensions;
    }

    /**
     * Set the list of available packages for the user
     * @param activePackages List of available packages for the user
     */
    public void setActivePackages(ArrayList<ActivePackage> activePackages) {

        this.activePackages = activePackages;
    }
}
