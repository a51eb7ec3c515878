/*
 * Keeps one shared instance, created when the class loads and reached through getInstance, which
 * holds a game server built on first use and a helper object that other code sets and reads.
 */
package com.valvador.snakesandladderslan;

import com.ralvavel.GameServer;

public class AppState {

	   private static AppState instance = new AppState();
	   private GameServer gameServer = null;
	   com.google.b.a.a.a signInHelper = null;

	    
	   private AppState(){			   
	   }
	 
	   public static AppState getInstance() {
	      return instance;
	   }	
	   
	   public void setSignInHelper(com.google.b.a.a.a thisSignInHelper)
	   {
		   signInHelper = thisSignInHelper;
	   }
	   
	   public GameServer getGameServer()
	   {
		   // The server is created on the first request and then reused, so every caller gets the
		   // same one.
		   if(gameServer==null)
		   {
			   gameServer = new GameServer();
		   }
		   return gameServer;
	   }
	   
	   public com.google.b.a.a.a getSignInHelper()
	   {
		   return signInHelper;
	   }
	   
	}
