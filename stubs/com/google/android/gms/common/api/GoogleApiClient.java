// Stand-in for the Play services api client: connected while its sign-in helper is signed in,
// and playing as one player of its own.
package com.google.android.gms.common.api;

import com.google.android.gms.games.Player;

public class GoogleApiClient {
    private static int clients;
    private final com.google.b.a.a.a helper;
    private final Player player;

    public GoogleApiClient(com.google.b.a.a.a helper) {
        this.helper = helper;
        clients++;
        player = new Player("player_" + clients, "Player " + clients);
    }

    public boolean d() {
        return helper.c();
    }

    public Player player() {
        return player;
    }
}
