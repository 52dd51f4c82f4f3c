/*
 * Posted sticky when Back is pressed during a real-money game; it carries no data.
 */
package com.jalvatro.events;

public class BackToLobbyDialogEvent {
}
