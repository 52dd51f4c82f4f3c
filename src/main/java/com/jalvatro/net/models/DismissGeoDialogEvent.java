/*
 * Event with no data; subscribers react to its type alone.
 */
package com.jalvatro.net.models;

public class DismissGeoDialogEvent {
}
