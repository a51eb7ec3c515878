// Stand-in for a Play Games room configuration: listeners plus auto-match criteria, invitees or
// the invitation to accept.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import java.util.ArrayList;

public class RoomConfig {
    final h updateListener;
    a messageListener;
    g statusListener;
    Bundle autoMatchCriteria;
    ArrayList<String> invitees = new ArrayList<>();
    String invitationId;

    private RoomConfig(h updateListener) {
        this.updateListener = updateListener;
    }

    public static Bundle a(int minAutoMatchPlayers, int maxAutoMatchPlayers, long exclusiveBitMask) {
        Bundle criteria = new Bundle();
        criteria.putInt("min_automatch_players", minAutoMatchPlayers);
        criteria.putInt("max_automatch_players", maxAutoMatchPlayers);
        criteria.putLong("exclusive_bit_mask", exclusiveBitMask);
        return criteria;
    }

    public static Builder a(h updateListener) {
        return new Builder(new RoomConfig(updateListener));
    }

    public static class Builder {
        private final RoomConfig config;

        Builder(RoomConfig config) {
            this.config = config;
        }

        public Builder a(a listener) {
            config.messageListener = listener;
            return this;
        }

        public Builder a(g listener) {
            config.statusListener = listener;
            return this;
        }

        public Builder a(Bundle autoMatchCriteria) {
            config.autoMatchCriteria = autoMatchCriteria;
            return this;
        }

        public Builder a(ArrayList<String> playerIds) {
            config.invitees.addAll(playerIds);
            return this;
        }

        public Builder a(String invitationId) {
            config.invitationId = invitationId;
            return this;
        }

        /**
         * Hands out the builder's own config, so calls made on the builder after this still change
         * the returned config, unlike the library, whose build makes a separate RoomConfig.
         */
        public RoomConfig a() {
            return config;
        }
    }
}
