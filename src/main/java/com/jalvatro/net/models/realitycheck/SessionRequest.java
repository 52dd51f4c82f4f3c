/*
 * Builds the body of a session request. Each part the caller sets, even to an empty object, asks
 * for that status, and parts left unset stay null.
 */
package com.jalvatro.net.models.realitycheck;

public class SessionRequest {
    private IpStatus ipStatus;
    private TaxEventStatus taxEventStatus;
    private RealityCheck realityCheck;

    public void setIpStatus(IpStatus ipStatus) {
        this.ipStatus = ipStatus;
    }

    public void setTaxEventStatus(TaxEventStatus taxEventStatus) {
        this.taxEventStatus = taxEventStatus;
    }

    public void setRealityCheck(RealityCheck realityCheck) {
        this.realityCheck = realityCheck;
    }
}
