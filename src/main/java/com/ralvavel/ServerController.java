package com.ralvavel;

import android.os.Handler;

/**
 * Server controller exposes simple APIs to start or stop the scan for servers
 *
 */
public class ServerController
{
	Thread thread = null;
	ServerScanner scanner = null;

	/**
	 * Stop the scan
	 */
	public void stop()
	{
		// Nothing runs before start(). The second stop call is redundant.
		if(scanner != null)
		{
			scanner.stop();
		}
		if(thread != null)
		{
			// The interrupt wakes the scanner thread if it is blocked.
			thread.interrupt();
			if(scanner!=null)
			{
			    scanner.stop();
			}

		}
	}

	/**
	 * Start the scan
	 * @param port port number
	 */
	public void start(int port, Handler serverMessageHandler)
	{
        // Each call makes a new scanner and thread; any earlier ones are not stopped.
        scanner = new ServerScanner(port, serverMessageHandler);
		thread = new Thread(scanner);
		thread.start();
	}
	
}
