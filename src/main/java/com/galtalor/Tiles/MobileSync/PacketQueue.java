/*
 * Shares a bounded, thread-safe FIFO of up to 2048 datagram packets through its public field.
 */
package com.galtalor.Tiles.MobileSync;

import java.net.DatagramPacket;
import java.util.concurrent.ArrayBlockingQueue;

public class PacketQueue {
    public ArrayBlockingQueue<DatagramPacket> packets = new ArrayBlockingQueue<>(2048);
}
