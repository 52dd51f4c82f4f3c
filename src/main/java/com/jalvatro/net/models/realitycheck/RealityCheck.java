package com.jalvatro.net.models.realitycheck;

/** Asks for the reality-check status in a session request. */
public class RealityCheck {
}
