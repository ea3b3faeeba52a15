// Stand-in for the BLE client library's map of live connections, by device key.
package collection;

import java.util.LinkedHashMap;

import connection.BleConnection;

public class DeviceMap extends LinkedHashMap<String, BleConnection> {
}
