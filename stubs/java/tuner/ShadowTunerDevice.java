/*
 * STAND-IN, not part of the app: a Robolectric shadow of BluetoothDevice, registered in
 * src/test/resources/robolectric.properties, whose RFCOMM sockets lead to a SimulatedTuner
 * instead of a radio. Each call gives a new socket, so a dropped link can be opened again.
 */
package tuner;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

@Implements(BluetoothDevice.class)
public class ShadowTunerDevice extends ShadowBluetoothDevice {

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        if (SimulatedTuner.refusing())
            throw new IOException("The tuner refused the connection");
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        new SimulatedTuner(socket).start();
        return socket;
    }
}
