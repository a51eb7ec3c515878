package com.ralvavel;

import android.os.Handler;

/**
 * Server controller exposes simple APIs to start or stop Server 
 *
 */
public class ServerController
{
	Thread thread = null;
	ServerScanner runnable = null;

	/**
	 * Stop the server
	 */
	public void stop()
	{
		// Nothing runs before start(). The second stop call is redundant.
		if(runnable != null)
		{
			runnable.stop();
		}
		if(thread != null)
		{
			// The interrupt wakes the scanner thread if it is blocked.
			thread.interrupt();
			if(runnable!=null)
			{
			    runnable.stop();
			}

		}
	}

	/**
	 * Start the server
	 * @param port port number
	 */
	public void start(int port, Handler serverMessageHandler)
	{
        // Each call makes a new scanner and thread; any earlier ones are not stopped.
        runnable = new ServerScanner(port, serverMessageHandler);
		thread = new Thread(runnable);
		thread.start();
	}
	
}
