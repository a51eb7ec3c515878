/*
 * Tracks servers announcing themselves over UDP and reports arrivals and departures to a caller's
 * handler. run, meant for its own thread, sets up a Looper whose handler receives ServerInfo
 * messages from a UdpListener thread; updateServer records each host, and a Timer task drops hosts
 * gone quiet. The servers list is shared by the looper thread and the timer thread, so both touch
 * it only inside synchronized blocks. stop should follow run, since it depends on the listener and
 * looper that run creates.
 */
package com.ralvavel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

class ServerScanner implements Runnable {

    int port;
    UdpListener listener;
    Thread listenerThread;
    ArrayList<ServerEntry> servers;
    Timer expiryTimer;
    Handler notifyHandler;
    Handler receiveHandler;
    
    public ServerScanner(int port, Handler resultHandler) {
        notifyHandler = resultHandler;
        this.port = port;
        servers = new ArrayList<ServerEntry>();
    }
    
    /**
     * One known server plus the wall-clock time, in milliseconds, of its latest packet.
     */
    class ServerEntry {
        public ServerInfo info;
        public long lastSeen;
    }
    
    /**
     * Matches on host string, so a repeated announcement only refreshes lastSeen and a new name
     * from a known host does not replace the stored info; only the first sighting posts an
     * AddServer message.
     */
    private void updateServer(ServerInfo info) {
        Boolean found = false;
        synchronized (servers) {
            for (ServerEntry entry : servers) {
                if (entry.info.host.equals(info.host.toString())) {
                    entry.lastSeen = System.currentTimeMillis();
                    found = true;
                    break;
                }
            }
            if (!found) {
                ServerEntry entry = new ServerEntry();
                entry.lastSeen = System.currentTimeMillis();
                entry.info = info;
                servers.add(entry);
                
                Bundle bundle = new Bundle();
                bundle.putParcelable("AddServer", info);
                Message msg = new Message();
                msg.setData(bundle);
                notifyHandler.sendMessage(msg);
            }
        }
    }
    
    public void stop() {
        if (expiryTimer != null) {
            expiryTimer.cancel();
        }
        if (listenerThread != null) {
            listener.stop();
            listenerThread.interrupt();
            // Ends Looper.loop() in run(), so the scanner thread finishes too.
            receiveHandler.getLooper().quit();
        }
    }
    
    public void run() {
        // Must come before the Handler is created, since the no-argument Handler binds to this
        // thread's Looper.
        Looper.prepare();
        
        receiveHandler = new Handler() {
            @Override public void handleMessage(Message msg) {
                ServerInfo info = msg.getData().getParcelable("SocketReceived");
                if (info != null) {
                    updateServer(info);
                }
            }
        };
        
        listener = new UdpListener(port, receiveHandler);
        listenerThread = new Thread(listener);
        listenerThread.start();
        
        expiryTimer = new Timer();
        // Checks every 1000 ms against the 2000 ms limit, so an entry is dropped between 2000 and
        // about 3000 ms after its last packet.
        expiryTimer.schedule(new ExpiryTask(), 0, 1000);
        
        // Blocks here dispatching listener messages until stop quits the Looper.
        Looper.loop();
    }
    
    /**
     * Removes through the iterator while holding the list lock, so updateServer never sees a
     * half-changed list; each removal is reported as RemoveServer first.
     */
    class ExpiryTask extends TimerTask {
        public void run() {
            synchronized (servers) {
                Iterator<ServerEntry> iterator = servers.iterator();
                while (iterator.hasNext()) {
                    ServerEntry entry = iterator.next();
                    if (System.currentTimeMillis() - entry.lastSeen >= 2000) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("RemoveServer", entry.info);
                        Message msg = new Message();
                        msg.setData(bundle);
                        notifyHandler.sendMessage(msg);
                        iterator.remove();
                    }
                }
            }
        }
    }
}
