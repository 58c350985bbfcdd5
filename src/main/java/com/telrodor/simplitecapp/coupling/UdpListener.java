/*
 * Receives multicast datagrams on the calling thread and posts each decoded message as a
 * "MessageReceived" event to the constructor's dispatcher. listen holds a Wi-Fi multicast lock and
 * starts a MulticastReceiver thread that fills a PacketQueue. It then takes packets from that
 * queue while Wi-Fi stays connected. stop ends the receiver and releases the lock, and listen
 * calls it both before starting and after its loop.
 */
package com.telrodor.simplitecapp.coupling;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.galtalor.Tiles.MobileSync.NetworkChecker;
import com.galtalor.Tiles.MobileSync.PacketQueue;
import com.galtalor.Tiles.MobileSync.MulticastReceiver;
import com.telrodor.simplitecapp.GUI.TelrodorApp;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Arrays;

import telrodor.com.dispatch.EventDispatcher;

public class UdpListener {

    Context context = null;
    EventDispatcher listener = null;
    MulticastReceiver receiverThread = null;
    WifiManager.MulticastLock multicastLock = null;

    public UdpListener(Context c, EventDispatcher l) {
        context = c;
        // With a null dispatcher, listen still runs but drops every packet.
        if(l != null) listener = l;
    }

    public void stop() {
        if(receiverThread != null) {
            receiverThread.stopReceiving();
            receiverThread = null;
        }
        releaseLock();
    }

    public void releaseLock() {
        if(multicastLock != null) {
            // An exception from release is only printed, and the field is cleared either way so
            // the next listen creates a fresh lock.
            if(multicastLock.isHeld()) {
                try {
                    multicastLock.release();
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            multicastLock = null;
        }
    }

    public void listen(String multicastAddress, int multicastPort, String multicastLockTag) {

        PacketQueue packetQueue = new PacketQueue();

        WifiManager wifiManager = (WifiManager) TelrodorApp.getAppContext().getSystemService(Context.WIFI_SERVICE);
        if(wifiManager != null) {
            // Stopping first releases any earlier receiver and lock, so receiverThread is null
            // below and a new thread always starts.
            stop();

            // Android filters incoming multicast packets on Wi-Fi unless a multicast lock is held.
            multicastLock = wifiManager.createMulticastLock(multicastLockTag);
            multicastLock.acquire();

            try {
                packetQueue.packets.clear();

                InetAddress multicastGroup = InetAddress.getByName(multicastAddress);
                if(receiverThread == null) {
                    receiverThread = new MulticastReceiver(packetQueue, multicastGroup, multicastPort);
                    receiverThread.start();
                }

                NetworkChecker checker = new NetworkChecker();
                // Connectivity is checked once per pass, that is after each packet taken; an
                // interrupted take leaves the loop through the InterruptedException handler.
                while(checker.isWifiConnected(TelrodorApp.getAppContext())) {

                    DatagramPacket packet = packetQueue.packets.take();

                    if(listener != null && packet.getLength() > 0) {
                        // The packet's data array can be longer than what was received, so only
                        // getLength bytes are copied before decoding.
                        byte[] buffer = new byte[packet.getLength()];
                        Arrays.fill(buffer, (byte) 0);
                        System.arraycopy(packet.getData(), 0, buffer, 0, packet.getLength());

                        MessageCodec codec = new MessageCodec();
                        NetworkMessage message = codec.decode(buffer);

                        if(message != null && message.type != null && (message.type != MessageType.NONEFORMULTI && message.type != MessageType.NONEFORUNI)) { // check if message has valid type
                            message.address = packet.getAddress().toString();
                            message.address = message.address.replace("/","");
                            listener.postWithPayload("MessageReceived", message);
                        }
                    }
                }

            } catch (IOException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            stop();
        }

    }

    public boolean isListening() {
        return (receiverThread != null && (!receiverThread.isInterrupted() && receiverThread.isAlive()));
    }

}
