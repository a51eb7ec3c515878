// Stand-in for a Play Games player: an id and a display name, known to every room of this process.
package com.google.android.gms.games;

import java.util.HashMap;
import java.util.Map;

public class Player {
    private static final Map<String, Player> players = new HashMap<>();
    private final String id;
    private final String name;

    public Player(String id, String name) {
        this.id = id;
        this.name = name;
        players.put(id, this);
    }

    public static Player byId(String id) {
        Player player = players.get(id);
        return player != null ? player : new Player(id, id);
    }

    public String b() {
        return id;
    }

    public String name() {
        return name;
    }
}
