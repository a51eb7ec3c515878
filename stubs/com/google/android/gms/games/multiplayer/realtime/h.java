// Stand-in for the Play Games room update listener.
package com.google.android.gms.games.multiplayer.realtime;

public interface h {
    /** Room created. */
    void a(int statusCode, Room room);

    /** Room joined. */
    void b(int statusCode, Room room);

    /** Room left. */
    void a(int statusCode, String roomId);

    /** Room connected: every seat is taken. */
    void c(int statusCode, Room room);
}
