/*
 * Holds one Gson message: a command under the key "command" and text under "data".
 */
package com.valvador.servicedata;

import com.google.gson.annotations.SerializedName;

public class GameData {
    @SerializedName("command")
    public LanGameCommand Command;
    @SerializedName("data")
    public String Data;
}
