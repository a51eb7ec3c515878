/*
 * Receives UDP datagrams on a fixed port and forwards each one from another machine to a handler
 * as a ServerInfo built from the payload text and the sender address. run loops on its own thread,
 * opening a fresh socket for every datagram and closing it afterwards, until stop sets the flag.
 * The local IPv4 address is looked up once at construction and used to drop datagrams sent from
 * this device.
 */
package com.ralvavel;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.util.Collections;

import org.apache.http.conn.util.InetAddressUtils;

class UdpListener implements Runnable {
    
    Handler handler;
    String localIp;
    int port;
    
    public UdpListener(int port, Handler handler) {
        this.handler = handler;
        this.port = port;
        localIp = getLocalIp();
    }
    
    DatagramSocket socket = null;
    /**
     * Volatile because stop runs on a different thread from the loop that reads it.
     */
    volatile boolean stopped = false;
    public void stop() {
        stopped = true;
        if (socket != null) {
            socket.close();
        }
    }
    
    /**
     * Same rule as the server's lookup: first non-loopback IPv4 address, or an empty string when
     * none is found.
     */
    public String getLocalIp() {
        try {
            for (NetworkInterface intf : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(intf.getInetAddresses())) {
                    if (!addr.isLoopbackAddress()) {
                        String sAddr = addr.getHostAddress().toUpperCase();
                        if(InetAddressUtils.isIPv4Address(sAddr)) {
                            return sAddr;
                        }
                    }
                }
            }
        } catch (Exception ex) { }
        return "";
    }
    
    public void run() {
        byte[] buf = null;
        DatagramPacket packet = null;
        // Runs until stop(); the socket it closes makes a blocked receive throw.
        while (!stopped) {
            try {
                // Payloads longer than 100 bytes are cut off at 100 by the packet.
                buf = new byte[100];
                socket = new DatagramSocket(null);
                // Set before bind, as reuse only takes effect then; binding to a port alone
                // listens on every local address.
                socket.setReuseAddress(true);
                InetSocketAddress address = new InetSocketAddress(port);
                socket.bind(address);
                packet = new DatagramPacket(buf, buf.length);
                socket.receive(packet);
            } catch (Exception e) {
                e.printStackTrace();
                packet = null;
            } finally {
                if (socket != null) {
                    socket.close();
                }
            }
            // A failed pass forwards nothing.
            if (packet != null && buf != null) {
                // Decoded with the platform default charset from only the bytes received, e.g. a
                // 7-byte ASCII datagram gives a 7-character name.
                String name = new String(buf, 0, packet.getLength());
                
                if (packet.getAddress() != null) {
                    // A packet coming from our own address is skipped.
                    if (packet.getAddress().getHostAddress().compareTo(localIp) == 0) {
                        continue;
                    }
                    ServerInfo info = new ServerInfo(name, packet.getAddress().getHostAddress().toString());
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("SocketReceived", info);
                    Message msg = new Message();
                    msg.setData(bundle);
                    handler.sendMessage(msg);
                }
            }
        }
    }

}
