/*
 * Lists the four kinds of command a GameData message can carry.
 */
package com.valvador.servicedata;

public enum LanGameCommand {
    MOVE,
    REMATCH,
    CHAT,
    QUIT_GAME
}
