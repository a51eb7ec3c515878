package com.ralvavel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * TCP link that can either accept or connect, carrying one message per line. Status and received
 * data are sent to the handler as a Bundle with one key: "ConnectedClientSocket",
 * "ConnectionStatus" or "ClientMessage".
 */
public class WifiService
{
	private final String logTag = "WifiService";
	private volatile Handler handler;
	private ServerSocket serverSocket;
	/** Clients accepted but not yet connected back to, by their address. */
	private final Map<InetAddress, Socket> acceptedSockets = new HashMap<InetAddress, Socket>();
	private Socket socket;
	private Writer writer;
	/** Writes leave the caller's thread, one after another, in the order they were sent. */
	private final ExecutorService sender = Executors.newSingleThreadExecutor();

	class AcceptThread extends Thread
	{
		private final ServerSocket server;

		public AcceptThread(ServerSocket server)
		{
			this.server = server;
		}

		/** Accepts until the listening socket is closed. */
		public void run()
		{
			while (true)
			{
				try
				{
					Socket client = server.accept();
					synchronized (acceptedSockets)
					{
						acceptedSockets.put(client.getInetAddress(), client);
					}
					String host = client.getInetAddress().getHostAddress();
					Bundle data = new Bundle();
					data.putParcelable("ConnectedClientSocket", new ServerInfo(host, host));
					notifyHandler(data);
				}
				catch (IOException e)
				{
					break;
				}
			}
		}
	}

	/**
	 * Uses the socket already accepted from the address, which is how a host connects back to its
	 * client, or else opens a new one. Then reads messages until the link closes.
	 */
	class ConnectThread extends Thread
	{
		private final InetAddress address;
		private final int port;

		public ConnectThread(InetAddress address, int port)
		{
			this.address = address;
			this.port = port;
		}

		public void run()
		{
			BufferedReader reader;
			try
			{
				Socket link;
				synchronized (acceptedSockets)
				{
					link = acceptedSockets.remove(address);
				}
				if (link == null)
				{
					if (address == null)
					{
						throw new IOException("No address to connect to.");
					}
					link = new Socket(address, port);
				}
				reader = new BufferedReader(new InputStreamReader(link.getInputStream(), StandardCharsets.UTF_8));
				synchronized (WifiService.this)
				{
					socket = link;
					writer = new OutputStreamWriter(link.getOutputStream(), StandardCharsets.UTF_8);
				}
			}
			catch (IOException e)
			{
				Log.d(logTag, "Connection failed: " + e.getMessage());
				sendStatus("ConnectionStatus", "Error");
				return;
			}
			sendStatus("ConnectionStatus", "Connected");

			try
			{
				String line;
				while ((line = reader.readLine()) != null)
				{
					sendStatus("ClientMessage", line);
				}
			}
			catch (IOException e)
			{
				Log.d(logTag, "Link closed: " + e.getMessage());
			}
		}
	}

	public void start(int port, Handler handler)
	{
		// A host started again after a cancelled one binds the port anew.
		stopAccepting();
		this.handler = handler;
		try
		{
			ServerSocket server = new ServerSocket();
			server.setReuseAddress(true);
			server.bind(new InetSocketAddress(port));
			synchronized (this)
			{
				serverSocket = server;
			}
			new AcceptThread(server).start();
		}
		catch (IOException e)
		{
			Log.e(logTag, "Cannot accept on port " + port, e);
		}
	}

	public void connect(InetAddress address, int port, Handler handler)
	{
		this.handler = handler;
		new ConnectThread(address, port).start();
	}

	public void listen(Handler handler)
	{
		this.handler = handler;
	}

	/**
	 * Writes are dropped when no link exists yet.
	 */
	public synchronized void send(final String message)
	{
		final Writer out = writer;
		if (out != null)
		{
			sender.execute(new Runnable() {
				public void run()
				{
					try
					{
						out.write(message + "\n");
						out.flush();
					}
					catch (IOException e)
					{
						Log.d(logTag, "Send failed: " + e.getMessage());
					}
				}
			});
		}
	}

	synchronized void stopAccepting()
	{
		closeQuietly(serverSocket);
		serverSocket = null;
		synchronized (acceptedSockets)
		{
			for (Socket client : acceptedSockets.values())
			{
				closeQuietly(client);
			}
			acceptedSockets.clear();
		}
	}

	public void stop()
	{
		stopAccepting();
		disconnect();
	}

	public synchronized void disconnect()
	{
		closeQuietly(socket);
		socket = null;
		writer = null;
	}

	private static void closeQuietly(java.io.Closeable closeable)
	{
		try
		{
			if (closeable != null)
			{
				closeable.close();
			}
		}
		catch (IOException e) { }
	}

	void sendStatus(String key, String value)
	{
		Bundle data = new Bundle();
		data.putString(key, value);
		notifyHandler(data);
	}

	/**
	 * Nothing is reported when no handler has been set.
	 */
	private void notifyHandler(Bundle data)
	{
		Handler target = handler;
		if (target != null)
		{
			Message msg = new Message();
			msg.setData(data);
			target.sendMessage(msg);
		}
	}
}
