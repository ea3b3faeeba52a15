// Stand-in for the BLE client library's registry: the connections being made and the live ones.
package registry;

import java.util.ArrayList;

import collection.DeviceMap;
import connection.BleConnection;
import device.BleDevice;

public class DeviceRegistry {
    public final DeviceMap connections = new DeviceMap();
    public final ArrayList<BleConnection> connecting = new ArrayList<>();

    public synchronized BleConnection buildConnecting(BleDevice device) {
        BleConnection connection = new BleConnection(device);
        connecting.add(connection);
        return connection;
    }

    public synchronized void removeConnecting(BleConnection connection) {
        connecting.remove(connection);
    }

    public synchronized BleConnection getConnection(BleDevice device) {
        return device == null ? null : connections.get(device.getKey());
    }
}
