package com.valvador.snakesandladderslan;

import com.google.c.a.c;

class Message2
{
	/**
	 * The serialized key names match the field names, so renaming a field keeps the wire format.
	 */
	@c(a = "command")
	public String command;
	@c(a = "data")
	public String data;
	@c(a = "playerNumber")
	public int playerNumber;
}
