/*
 * Message shape whose three fields Gson maps to and from the JSON keys command, data and
 * playerNumber.
 */
package com.valvador.snakesandladderslan;

import com.google.gson.annotations.SerializedName;

class HandshakeMessage
{
	@SerializedName("command")
	public String command;
	@SerializedName("data")
	public String data;
	@SerializedName("playerNumber")
	public int playerNumber;
}
