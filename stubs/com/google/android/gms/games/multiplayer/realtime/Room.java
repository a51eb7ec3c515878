// Stand-in for a Play Games real-time room: seats in the order players came in, each invited
// or joined.
package com.google.android.gms.games.multiplayer.realtime;

import android.os.Bundle;

import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Participant;

import java.util.ArrayList;
import java.util.List;

public class Room {
    private static int rooms;
    private final String id;
    private final Bundle autoMatchCriteria;
    final List<Seat> seats = new ArrayList<>();
    private int participants;

    /** A participant with the config it joined with; an invited one has none yet. */
    static class Seat {
        final Participant participant;
        RoomConfig config;
        boolean autoMatched;
        String invitationId;

        Seat(Participant participant) {
            this.participant = participant;
        }
    }

    Room(Bundle autoMatchCriteria) {
        // Room ids come from a counter that is static, so they run room_1, room_2 and so on across
        // the whole process. Play Games gives each room an id from its servers instead.
        id = "room_" + (++rooms);
        this.autoMatchCriteria = autoMatchCriteria;
    }

    Seat seat(Player player) {
        // Zero-padded so that sorting the ids keeps the order players came in.
        Seat seat = new Seat(new Participant(String.format("p_%03d", ++participants), player));
        seats.add(seat);
        return seat;
    }

    Seat seatOf(Player player) {
        for (Seat seat : seats) {
            if (seat.participant.player().b().equals(player.b())) {
                return seat;
            }
        }
        return null;
    }

    Seat seatOf(String participantId) {
        for (Seat seat : seats) {
            if (seat.participant.k().equals(participantId)) {
                return seat;
            }
        }
        return null;
    }

    List<Seat> joined() {
        List<Seat> joined = new ArrayList<>();
        for (Seat seat : seats) {
            if (seat.config != null) {
                joined.add(seat);
            }
        }
        return joined;
    }

    int freeAutoMatchSeats() {
        if (autoMatchCriteria == null) {
            return 0;
        }
        int free = autoMatchCriteria.getInt("max_automatch_players");
        for (Seat seat : seats) {
            if (seat.autoMatched) {
                free--;
            }
        }
        return free;
    }

    boolean full() {
        return joined().size() == seats.size() && freeAutoMatchSeats() == 0;
    }

    public String b() {
        return id;
    }

    public ArrayList<String> j() {
        ArrayList<String> ids = new ArrayList<>();
        for (Seat seat : seats) {
            ids.add(seat.participant.k());
        }
        return ids;
    }

    public ArrayList<Participant> l() {
        ArrayList<Participant> list = new ArrayList<>();
        for (Seat seat : seats) {
            list.add(seat.participant);
        }
        return list;
    }

    public String a(String playerId) {
        Seat seat = seatOf(Player.byId(playerId));
        return seat != null ? seat.participant.k() : null;
    }

    public Participant b_(String participantId) {
        Seat seat = seatOf(participantId);
        return seat != null ? seat.participant : null;
    }

    public Bundle h() {
        return autoMatchCriteria;
    }
}
