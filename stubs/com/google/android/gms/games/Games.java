// Stand-in for the Play Games entry points: players, real-time rooms and invitations, all kept in
// memory in this process.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.Invitations;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

public final class Games {
    public static final PlayersApi Players = new PlayersApi();
    public static final RealTimeMultiplayer m = new RealTimeMultiplayer();
    public static final Invitations k = new Invitations(m);

    public static class PlayersApi {
        public Player getCurrentPlayer(GoogleApiClient apiClient) {
            return apiClient.player();
        }
    }
}
