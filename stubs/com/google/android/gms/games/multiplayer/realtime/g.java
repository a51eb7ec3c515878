// Stand-in for the Play Games room status listener: the callbacks GamePage overrides.
package com.google.android.gms.games.multiplayer.realtime;

import java.util.List;

public interface g {
    /** Connecting to the room. */
    void a(Room room);

    /** The room is looking for auto-match players. */
    void b(Room room);

    /** Connected to the room. */
    void c(Room room);

    /** Disconnected from the room. */
    void d(Room room);

    /** Peers invited. */
    void a(Room room, List<String> participantIds);

    /** Peers declined. */
    void b(Room room, List<String> participantIds);

    /** Peers joined. */
    void c(Room room, List<String> participantIds);

    /** Peers left. */
    void d(Room room, List<String> participantIds);

    /** Peers connected. */
    void e(Room room, List<String> participantIds);

    /** Peers disconnected. */
    void f(Room room, List<String> participantIds);

    /** Peer-to-peer link up. */
    void a(String participantId);

    /** Peer-to-peer link down. */
    void b(String participantId);
}
