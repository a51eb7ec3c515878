// Stand-in for the Play Games invitation inbox: its Intent lists the player's open invitations
// under "invitations"; whoever answers it returns the chosen one as "invitation".
package com.google.android.gms.games.multiplayer;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.multiplayer.realtime.RealTimeMultiplayer;

public class Invitations {
    public static final String ACTION_INBOX = "stub.games.INVITATION_INBOX";
    private final RealTimeMultiplayer rooms;

    public Invitations(RealTimeMultiplayer rooms) {
        this.rooms = rooms;
    }

    public Intent a(GoogleApiClient apiClient) {
        return new Intent(ACTION_INBOX)
                .putParcelableArrayListExtra("invitations", rooms.invitationsFor(apiClient.player()));
    }
}
