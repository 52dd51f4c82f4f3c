/*
 * An empty marker event, posted sticky by BackToLobbyDialog when the user picks the lobby.
 */
package com.jalvatro.net.models;

public class LoadMainPage {
}
