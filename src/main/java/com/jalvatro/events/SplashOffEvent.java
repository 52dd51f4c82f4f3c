/*
 * Posted sticky once per client, when the WebView's first page finishes; it carries no data.
 */
package com.jalvatro.events;

public class SplashOffEvent {
}
