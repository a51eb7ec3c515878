package com.ralvavel;

import java.util.Timer;

/**
 * Exposes simple APIs to start or stop the broadcaster
 *
 */
public class BroadcastScheduler
{
	Timer timer = null;

	/**
	 * Stop the scheduler
	 */
	public void stop()
	{
		if(timer != null)
		{
			// A cancelled Timer cannot be reused, which is why start() makes a new one.
			timer.cancel();
		}
	}

	/**
	 * Start the scheduler
	 * @param host host IP address
	 * @param port port number
	 */
	public void start(String host, int port)
	{
		// A timer from an earlier start is cancelled first, so only one broadcasts.
		stop();
		timer = new Timer();
		// Broadcasts right away and then every 1000 ms until stop().
		timer.schedule(new BroadcastTask(host, port), 0, 1000);
	}
	
}
