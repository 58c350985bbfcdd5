/*
 * Plain message record whose package-private fields are read and written directly by MessageCodec,
 * UdpListener and UdpSender. On received messages, address holds the sender's IP; on sent ones it
 * is the destination.
 */
package com.telrodor.simplitecapp.coupling;

public class NetworkMessage {
    String address = "";
    /**
     * -1 means unset; UdpSender then substitutes its default port.
     */
    int port = -1;

    MessageType type = MessageType.NONEFORMULTI;
    String deviceId = "";
    String deviceName = "";
    String deviceType = "";
    SubResult subResult = null;

    public NetworkMessage(){

    }

    public String getAddress() {
        return address;
    }
    public void setAddress(String addr) {
        address = addr;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public MessageType getType() {
        return type;
    }
    public void setType(MessageType type) {
        this.type = type;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
