package unlink;

/**
 * Told which registered device the user chose to revoke (DeviceListAdapter, after the user
 * confirms); MyDevicesFragment then starts the unlink-device chain for it.
 */
public interface DeviceIdCallback {

    void onDeviceIdReceived(String deviceId);
}
