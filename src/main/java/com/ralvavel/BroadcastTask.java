/*
 * Advertises the server on the local network by sending the host string as one UDP datagram to a
 * broadcast address and the stored port each time the task runs; BroadcastScheduler schedules it
 * once a second. When getBroadcastAddress() yields null, that run sends nothing.
 */
package com.ralvavel;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.TimerTask;

/**
 * Broadcast task performed by server to advertise its presence to subnet
 * 
 */
class BroadcastTask extends TimerTask {
    /**
     * Payload of every datagram, sent as host.getBytes() in the platform default charset.
     */
    String host;
    int port;
    
    public BroadcastTask(String host, int port)
    {
        super();
        this.host = host;
        this.port = port;
    }

    /**
     * Get the broadcast address: the setting "lan.broadcast", by default the global 255.255.255.255
     * @return Broadcast address
     */
    InetAddress getBroadcastAddress() {

        InetAddress broadcastAddress = null;
        try {
            // An unresolvable lan.broadcast value makes this method return null, which run()
            // treats as a reason to skip sending.
            broadcastAddress = InetAddress.getByName(System.getProperty("lan.broadcast", "255.255.255.255"));
        } catch (UnknownHostException e) {
            e.printStackTrace();
        }

        return broadcastAddress;
    }

    @Override
    public void run() {
        DatagramSocket socket = null;
        try {
            InetAddress broadcastAddress = getBroadcastAddress();
            if (broadcastAddress != null) {
                // A new socket is opened on each run, and the finally block closes it even when
                // send throws.
                socket = new DatagramSocket();
                socket.send(new DatagramPacket(host.getBytes(), host.getBytes().length,
                    broadcastAddress, port));
            }
        } catch (SocketException e) {
            // SocketException is a subclass of IOException, so its catch has to come before the
            // IOException one.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (socket != null && !socket.isClosed()) {
                socket.close();
            }
        }
    }
}
