// Stand-in for Play Games real-time multiplayer: rooms live in memory in this process, and every
// listener is called on the main thread after the call that caused it has returned.
package com.google.android.gms.games.multiplayer.realtime;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.multiplayer.Invitation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RealTimeMultiplayer {
    public static final String ACTION_SELECT_PLAYERS = "stub.games.SELECT_PLAYERS";
    private final List<Room> rooms = new ArrayList<>();
    private int messages;

    private static void post(Runnable callback) {
        new Handler(Looper.getMainLooper()).post(callback);
    }

    /** Creates a room, or with auto-match criteria alone takes a free seat in another player's room. */
    public void a(GoogleApiClient apiClient, final RoomConfig config) {
        Player player = apiClient.player();
        if (config.invitees.isEmpty() && config.autoMatchCriteria != null) {
            for (final Room room : rooms) {
                if (room.freeAutoMatchSeats() > 0 && room.seatOf(player) == null) {
                    Room.Seat seat = room.seat(player);
                    seat.autoMatched = true;
                    seat.config = config;
                    post(() -> config.updateListener.a(0, room));
                    seated(room, seat);
                    return;
                }
            }
        }
        final Room room = new Room(config.autoMatchCriteria);
        rooms.add(room);
        room.seat(player).config = config;
        for (String invitee : config.invitees) {
            Room.Seat seat = room.seat(Player.byId(invitee));
            seat.invitationId = room.b() + "/" + seat.participant.k();
        }
        post(() -> config.updateListener.a(0, room));
    }

    /** Accepts the invitation named in the config. */
    public void b(GoogleApiClient apiClient, final RoomConfig config) {
        for (final Room room : rooms) {
            for (Room.Seat seat : room.seats) {
                if (config.invitationId != null && config.invitationId.equals(seat.invitationId)
                        && seat.config == null) {
                    seat.config = config;
                    post(() -> config.updateListener.b(0, room));
                    seated(room, seat);
                    return;
                }
            }
        }
        post(() -> config.updateListener.b(1, null));
    }

    /** Peers joined, then peers connected, then, once every seat is taken, room connected. */
    private void seated(final Room room, final Room.Seat newcomer) {
        final List<Room.Seat> others = room.joined();
        others.remove(newcomer);
        for (final Room.Seat other : others) {
            post(() -> status(other).c(room, Collections.singletonList(newcomer.participant.k())));
            post(() -> status(newcomer).c(room, Collections.singletonList(other.participant.k())));
        }
        for (final Room.Seat other : others) {
            post(() -> status(other).e(room, Collections.singletonList(newcomer.participant.k())));
            post(() -> status(newcomer).e(room, Collections.singletonList(other.participant.k())));
        }
        if (room.full()) {
            for (final Room.Seat seat : room.joined()) {
                post(() -> seat.config.updateListener.c(0, room));
            }
        }
    }

    private static g status(Room.Seat seat) {
        return seat.config.statusListener;
    }

    /** Leaves the room; the participants still in it see the peer go and the room disconnect. */
    public void a(GoogleApiClient apiClient, final h listener, final String roomId) {
        for (final Room room : rooms) {
            final Room.Seat seat = room.seatOf(apiClient.player());
            if (room.b().equals(roomId) && seat != null) {
                room.seats.remove(seat);
                for (final Room.Seat other : room.joined()) {
                    post(() -> status(other).d(room, Collections.singletonList(seat.participant.k())));
                    post(() -> status(other).d(room));
                }
                if (room.joined().isEmpty()) {
                    rooms.remove(room);
                }
                break;
            }
        }
        post(() -> listener.a(0, roomId));
    }

    /** The player picker; whoever answers it returns the chosen player ids as "players". */
    public Intent a(GoogleApiClient apiClient, int minPlayers, int maxPlayers) {
        return new Intent(ACTION_SELECT_PLAYERS)
                .putExtra("min_players", minPlayers)
                .putExtra("max_players", maxPlayers);
    }

    /** Sends data to one participant's message listener; the sent callback is not used here. */
    public int a(GoogleApiClient apiClient, Object sentCallback, byte[] data, String roomId,
            String participantId) {
        for (Room room : rooms) {
            final Room.Seat seat = room.seatOf(participantId);
            if (room.b().equals(roomId) && seat != null && seat.config != null
                    && seat.config.messageListener != null) {
                final RealTimeMessage message = new RealTimeMessage(data.clone());
                post(() -> seat.config.messageListener.a(message));
            }
        }
        return ++messages;
    }

    public ArrayList<Invitation> invitationsFor(Player player) {
        ArrayList<Invitation> invitations = new ArrayList<>();
        for (Room room : rooms) {
            Room.Seat seat = room.seatOf(player);
            if (seat != null && seat.config == null) {
                invitations.add(new Invitation(seat.invitationId));
            }
        }
        return invitations;
    }
}
