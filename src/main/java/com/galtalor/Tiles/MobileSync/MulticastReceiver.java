package com.galtalor.Tiles.MobileSync;

import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;

/**
 * Thread to receive multicast messages and put it in a queue.
 */
public class MulticastReceiver extends Thread {

    /** Instance of the MulticastSocket */
    protected MulticastSocket socket = null;

    /** List of received messages to index */
    protected PacketQueue buffer = null;

    /** Group of the multicast server */
    protected InetAddress group = null;

    /** Port to use for multicast */
    protected int port = -1;

    /** Time the current socket was opened or last received a packet. */
    protected long lastActivity = 0;

    /**
     * Constructor for the MulticastReceiver.
     *
     * @param buffer    Multicast messages will be put to this element.
     * @param group     Multicast group to listen.
     * @param port      Port to use.
     */
    public MulticastReceiver(PacketQueue buffer, InetAddress group, int port) {

        this.port = port;
        this.buffer = buffer;
        this.group = group;
    }

    /**
     * Stops receiving messages. Restarting not supported.
     */
    public void stopReceiving() {

        // The socket is closed before interrupt() because a blocking DatagramSocket.receive does
        // not react to interrupts. Closing it makes receive throw, which ends the loop.
        if((socket != null) && (!socket.isClosed())) {

            socket.close();
        }
        if((buffer != null) && (buffer.packets != null)) {

            // Queued packets are dropped. If run() is still looping, it appends the empty end
            // marker afterwards.
            buffer.packets.clear();
        }
        interrupt();
    }

    /**
     * Main execution loop.
     */
    @Override
    public void run() {

        // Check if currently connected to WiFi
        NetworkChecker checker = new NetworkChecker();
        // Without WiFi or with a negative port, run() returns at once and never puts the end
        // marker into the buffer.
        if(port >= 0 && checker.isWifiConnected(TelrodorApp.getAppContext())) {

            while(!isInterrupted()) {

                // Close the socket and try to reopen it when receiving messages later
                closeIdleSocket();

                try {

                    // Open the socket and join the group if there is none
                    if(socket == null) {

                        // lastActivity is set on open and on every received packet, so
                        // closeIdleSocket() only reopens a socket that was quiet for about 60 s.
                        lastActivity = System.currentTimeMillis();
                        socket = new MulticastSocket(port);
                        socket.joinGroup(group);
                        // The 60 s timeout matches the idle limit, so a quiet receive returns
                        // about when the socket is due to be reopened.
                        socket.setSoTimeout(60000);
                    }
                    if(socket != null) {

                        // Try to retrieve a packet
                        byte[] receiveData = new byte[1024];
                        DatagramPacket receivePacket;

                        // Setup the buffer to read the packet
                        receivePacket = new DatagramPacket(receiveData, receiveData.length);

                        // Receive until the socket timeout
                        if(!socket.isClosed()) {

                            try {

                                socket.receive(receivePacket);
                                lastActivity = System.currentTimeMillis();

                            } catch(SocketTimeoutException | IllegalStateException nxio) {

                                // Leave out all errors
                                receivePacket = null;
                            }

                            // Process the packet further
                            if((receivePacket != null) && (buffer.packets.remainingCapacity() > 0)) {

                                buffer.packets.add(receivePacket);
                            }
                        }
                    }

                } catch(IOException ioe) {

                    // This also covers the exception thrown after stopReceiving() closes the
                    // socket. The loop ends.
                    ioe.printStackTrace();
                    break;
                }
            }

            // Closes the socket and puts a signal in the buffer to stop receiving. The socket is
            // closed whatever its age, so a receiver that failed to join does not keep the port.
            if((socket != null) && (!socket.isClosed())) {

                socket.close();
            }
            socket = null;
            // A zero-length packet marks the end of the stream for consumers of the buffer.
            byte[] receiveData = new byte[0];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);
            while(!buffer.packets.offer(receivePacket)) {

                buffer.packets.poll();
            }
        }
    }

    /**
     * Closes an idle multicast socket, but only for sockets without activity for over a minute.
     */
    private void closeIdleSocket() {

        // Example: a socket last active at t = 0 is closed at the first check after t = 60001 ms and
        // reopened in the same pass.
        if((System.currentTimeMillis() - lastActivity > 60000) && (socket != null)) {

            if(!socket.isClosed()) {

                socket.close();
            }
            socket = null;
        }
    }
}
