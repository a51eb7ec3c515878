// Stand-in for a Play Games room participant: a player seated in one room under a participant id.
package com.google.android.gms.games.multiplayer;

import android.net.Uri;

import com.google.android.gms.games.Player;

public class Participant {
    private final String id;
    private final Player player;

    public Participant(String id, Player player) {
        this.id = id;
        this.player = player;
    }

    public Player player() {
        return player;
    }

    public String f() {
        return player.name();
    }

    public String k() {
        return id;
    }

    /** Hi-res image url: players here have no picture. */
    public String j() {
        return "";
    }

    /** Icon image: players here have no picture. */
    public Uri h() {
        return null;
    }
}
