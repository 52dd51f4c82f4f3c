/*
 * Posted sticky by Utils.saveAppsFlyerBtag after the btag is stored, carrying that same value.
 */
package com.jalvatro.events.apps_flyer;

/** An af_sub4 (btag) received from AppsFlyer's conversion data. */
public class AFParamsEvent {
    private final String sub4Param;

    public AFParamsEvent(String sub4Param) {
        this.sub4Param = sub4Param;
    }

    public String getSub4Param() {
        return sub4Param;
    }
}
