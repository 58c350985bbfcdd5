/*
 * Encodes a NetworkMessage with MessageCodec and sends it as one UDP datagram from a fresh socket
 * to the message's address. Messages without an address are ignored, and IO errors are only
 * printed.
 */
package com.telrodor.simplitecapp.coupling;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class UdpSender {

    public void send(NetworkMessage message) {
        if(message != null && message.address != null && !message.address.isEmpty()) {
            try {
                MessageCodec codec = new MessageCodec();
                byte[] buffer = codec.encode(message);

                // Nothing is sent if encoding yields no bytes.
                if(buffer.length > 0) {
                    try (DatagramSocket socket = new DatagramSocket()) {
                    if(socket != null) {

                        // default coupling port
                        if(message.port == -1) {
                            // The default is written back into the message, so its port reads
                            // 18209 afterwards.
                            message.port = 18209;
                        }
                        DatagramPacket packet = new DatagramPacket(buffer, buffer.length, InetAddress.getByName(message.address), message.port);
                        socket.send(packet);

                        socket.close();
                    }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
