/*
 * Request parameters pre-filled with the brand plus the current user id, plan id, ISO country code
 * and auth token taken from VimoDataManager.
 */
package com.galdebex.vimo.socket;

import com.galdebex.vimo.manager.common.VimoDataManager;
import com.brivovik.network.model.RequestParam;

public class VimoRequestParam extends RequestParam {

    public VimoRequestParam() {
        addParam("brand", "galdebex");
        addParam("userId", VimoDataManager.getManager().getUserId());
        addParam("planId", VimoDataManager.getManager().getPlanId());
        addParam("isoCountryCode", VimoDataManager.getManager().
                getIsoCountryCode());
        addParam("authToken", VimoDataManager.getManager().getToken());
    }

    /**
     * A new instance per call, so the values reflect the data manager's state at call time.
     */
    public static VimoRequestParam myParam() {
        return new VimoRequestParam();
    }
}
