package com.galtalor.Tiles.MobileSync;

import com.nero.tuneitup.R;
import com.telrodor.simplitecapp.GUI.TelrodorApp;
import com.telrodor.simplitecapp.util.DeviceInfo;
import com.telrodor.simplitecapp.coupling.MessageType;
import com.telrodor.simplitecapp.coupling.NetworkMessage;
import com.telrodor.simplitecapp.coupling.UdpListener;
import com.telrodor.simplitecapp.coupling.UdpSender;

import java.util.HashMap;

import telrodor.com.app.BackgroundTask;
import telrodor.com.dispatch.EventDispatcher;

/**
 * Discovers other devices by sending multicast identification requests and collecting the responses.
 */
public class MobileSyncController {

    private Resettable callback = null;
    /**
     * Maps device id to the address the identification response came from. It is null until the
     * first start() and is filled from the listener thread.
     */
    HashMap<String, String> discoveredDevices = null;
    private String localId = "";
    private String localName = "";
    private DiscoveryTask listenerV4Task = null;
    private DiscoveryTask listenerV6Task = null;
    private UdpListener lockV4 = null;
    private UdpListener lockV6 = null;
    private UdpSender sender = null;
    private MessageListener messageListener = null;

    /**
     * Constructor of MobileSyncController.
     *
     * @param callback     Optional callback notified after the discovery has finished.
     */
    public MobileSyncController(Resettable callback) {

        // A single listener instance is shared by the IPv4 and IPv6 listeners, so both write into
        // the same map.
        messageListener = new MessageListener();
        this.callback = callback;
    }

    /**
     * Stops the worker threads and the listeners.
     */
    public void stop() {

        // End listener thread
        if(listenerV4Task != null) {

            // The task fields are cleared because start() only creates a listener task when its
            // field is null.
            listenerV4Task.terminate();
            listenerV4Task = null;
        }

        if(listenerV6Task != null) {

            listenerV6Task.terminate();
            listenerV6Task = null;
        }

        // End listening
        if(lockV4 != null) {

            lockV4.stop();
            lockV4 = null;
        }
        if(lockV6 != null) {

            lockV6.stop();
            lockV6 = null;
        }

        // End sender thread
        if(sender != null) {

            // Send tasks check this field before sending, so clearing it stops later rounds from
            // starting.
            sender = null;
        }
    }

    /**
     * Starts the discover process.
     */
    public void start() {

        // Initialize locks and set listening data
        if(discoveredDevices == null) {

            discoveredDevices = new HashMap<>();

        } else {

            // The map is reused across runs. Clearing it keeps devices from an earlier run from
            // ending the new run's send loop after its first round.
            discoveredDevices.clear();
        }

        // The listeners must exist before the tasks run, because a task skips listen() when its
        // field is null.
        lockV4 = new UdpListener(TelrodorApp.getAppContext(), messageListener);
        lockV6 = new UdpListener(TelrodorApp.getAppContext(), messageListener);

        // Listeners to catch the identification responses
        if(listenerV4Task == null) {

            // The task type travels as the task group; see the DiscoveryTask constructor.
            listenerV4Task = new DiscoveryTask(TaskType.LISTENER, null);
            listenerV4Task.startWith(null);
        }

        if(listenerV6Task == null) {

            listenerV6Task = new DiscoveryTask(TaskType.LISTENERV6, null);
            listenerV6Task.startWith(null);
        }

        // Sender needed by workers
        sender = new UdpSender();

        // Extracts the device id and name
        DeviceInfo deviceInfo = new DeviceInfo(TelrodorApp.getAppContext());
        localId = deviceInfo.getBestId();
        localName = deviceInfo.deviceName;
        NetworkMessage message;

        // Send NetworkMessage to the IPv4 address
        message = new NetworkMessage();
        message.setType(MessageType.REQUESTIDENTIFICATION);
        message.setAddress(TelrodorApp.getAppContext().getString(R.string.multicast_address_ipv4));
        // The port must match the 10201 the listener tasks listen on.
        message.setPort(10201);
        message.setDeviceId(localId);
        message.setDeviceName(localName);
        // Each of the two send tasks calls stop() and the callback when it ends. The first one to
        // finish therefore ends discovery for both, and reset() can run twice.
        sendMessage(message);

        // Send NetworkMessage to the IPv6 address
        message = new NetworkMessage();
        message.setType(MessageType.REQUESTIDENTIFICATION);
        message.setAddress(TelrodorApp.getAppContext().getString(R.string.multicast_address_ipv6));
        message.setPort(10201);
        message.setDeviceId(localId);
        message.setDeviceName(localName);
        sendMessage(message);
    }

    /**
     * Returns all devices discovered so far.
     *
     * @return  HashMap containing a list of all discovered devices.
     */
    public HashMap<String, String> getDiscoveredDevices() {

        // Returns the live map, not a copy. It is null before the first start(), and the listener
        // thread keeps changing it.
        return discoveredDevices;
    }

    /**
     * Sends a message in a background task.
     *
     * @param message   Message to send.
     */
    public void sendMessage(NetworkMessage message) {

        // When this task ends it stops the whole controller and notifies the callback.
        new DiscoveryTask(TaskType.SENDMESSAGE, message).startWith(null);
    }

    /**
     * Implements the different types of tasks.
     */
    private enum TaskType {
        /** Listener on IPv4 */
        LISTENER,

        /** Listener on IPv6 */
        LISTENERV6,

        /** Sends a message */
        SENDMESSAGE
    }

    /**
     * Class to handle the different message-loops in a background thread. Logic is implemented here.
     */
    private class DiscoveryTask extends BackgroundTask {

        /** Message to send */
        private NetworkMessage request = null;

        /**
         * Constructor of the DiscoveryTask class.
         *
         * @param type      Type of the task.
         * @param request   Request to send.
         */
        public DiscoveryTask(TaskType type, NetworkMessage request) {

            // The ordinal is stored as the group. onTaskDone maps it back with
            // values()[getGroup()], so the group must always be a TaskType ordinal.
            super(type.ordinal());
            this.request = request;
        }

        /**
         * Method which handles the different task types.
         */
        @Override
        public void onTaskDone() {

            // Tasks ended through stop() do nothing here.
            if(!isStopped()) {

                // Handle the type of tasks
                TaskType type = TaskType.values()[getGroup()];
                switch(type) {

                    case LISTENER:
                        if(lockV4 != null) {

                            lockV4.listen(TelrodorApp.getAppContext().getString(R.string.multicast_address_ipv4), 10201, "exampleMobileSyncV4Lock");
                        }
                        break;

                    case LISTENERV6:
                        if(lockV6 != null) {

                            lockV6.listen(TelrodorApp.getAppContext().getString(R.string.multicast_address_ipv6), 10201, "exampleMobileSyncV6Lock");
                        }
                        break;

                    case SENDMESSAGE:
                        if(request != null) {

                            if(sender != null) {

                                // Send five times every 800ms per round, for at most three rounds
                                try {

                                    // One round is 5 × 800 ms + 600 ms = 4.6 s. Three rounds plus
                                    // the final 1 s take at most 14.8 s. If a device answers in
                                    // round one, it ends after 5.6 s.
                                    int round = 0;
                                    do {

                                        for(int i = 0; i < 5; i++) {

                                            Thread.sleep(800);
                                            // stop() clears the field: discovery was already ended
                                            // and reported, so this task ends without a second
                                            // stop() and callback.
                                            UdpSender activeSender = sender;
                                            if(activeSender == null) {
                                                return;
                                            }
                                            activeSender.send(request);
                                        }
                                        Thread.sleep(600);

                                        // Break if we discovered at least one device
                                        if((discoveredDevices != null) && (discoveredDevices.size() > 0)) {

                                            break;
                                        }
                                        round++;
                                    } while(round < 3);
                                    // Responses that arrive after the last send can still be
                                    // recorded before stop() closes the listeners.
                                    Thread.sleep(1000);

                                } catch(Exception e) {

                                    e.printStackTrace();
                                }
                            }
                        }
                        // We finished sending messages, stop everything
                        MobileSyncController.this.stop();

                        // Notify the caller of this discovery class
                        if(MobileSyncController.this.callback != null) {

                            // This runs even when nothing was sent or sending threw.
                            MobileSyncController.this.callback.reset();
                        }
                        break;
                }
            }
        }
    }

    /**
     * Class to handle incoming messages and keep the received NetworkMessage-objects in a list.
     */
    private class MessageListener extends EventDispatcher {

        /**
         * Method to handle incoming messages.
         *
         * @param identifier    Id of a specific action.
         * @param parameter     Parameter to use with the identifier.
         */
        @Override
        public void onMessage(String identifier, Object parameter) {

            // getClass().equals accepts exactly NetworkMessage, not subclasses.
            if(identifier.equals("MessageReceived") && (parameter != null) && parameter.getClass().equals(NetworkMessage.class)) {

                NetworkMessage message = (NetworkMessage)parameter;

                // We received an identification message
                if(message != null && message.getType() == MessageType.DELIVERIDENTIFICATION) {

                    // Only keep the first response of each device
                    synchronized(discoveredDevices) {

                        if(!discoveredDevices.containsKey(message.getDeviceId())) {

                            // A repeated response from the same device id keeps the first address.
                            discoveredDevices.put(message.getDeviceId(), message.getAddress());
                        }
                    }
                }
            }
        }
    }
}
