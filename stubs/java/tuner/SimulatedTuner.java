/*
 * STAND-IN, not part of the app: a simulated tuner, the Bluetooth device the app drives (a device
 * is not rebuilt here). ShadowTunerDevice wires each RFCOMM socket the app opens to one of these.
 * It holds an AID table, answers requests with what it holds, stores writes, and reports every
 * value it holds a few times a second, in the wire format of BluetoothChatService:
 * host to tuner 'R' n aid... and 'W' aid len bytes..., tuner to host 'V' aid len bytes...
 */
package tuner;

import android.bluetooth.BluetoothSocket;

import static org.robolectric.Shadows.shadowOf;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class SimulatedTuner extends Thread {

    private static final long REPORT_PERIOD_MS = 200;

    private static final Map<Integer, byte[]> table = new TreeMap<Integer, byte[]>();
    private static final List<Integer> writes = new ArrayList<Integer>();
    private static final List<Integer> requests = new ArrayList<Integer>();
    private static volatile boolean refusing = false;
    private static volatile SimulatedTuner link = null;
    private static int connections = 0;

    private final BluetoothSocket socket;
    private volatile boolean dropped = false;

    SimulatedTuner(BluetoothSocket socket) {
        this.socket = socket;
        setDaemon(true);
    }

    /** Puts a value in the tuner's table, as its sensors would. */
    public static void set(int aid, byte... value) {
        synchronized (table) {
            table.put(aid, value.clone());
        }
    }

    /** What the tuner holds for the AID, or null. */
    public static byte[] get(int aid) {
        synchronized (table) {
            byte[] value = table.get(aid);
            return value != null ? value.clone() : null;
        }
    }

    /** The AIDs the app wrote, in order. */
    public static List<Integer> writes() {
        synchronized (table) {
            return new ArrayList<Integer>(writes);
        }
    }

    /** The AIDs the app asked for, in order. */
    public static List<Integer> requests() {
        synchronized (table) {
            return new ArrayList<Integer>(requests);
        }
    }

    /** Whether a link is open now. */
    public static boolean linked() {
        return link != null;
    }

    /** How many links the app has opened. */
    public static int connections() {
        synchronized (table) {
            return connections;
        }
    }

    /** While set, the tuner refuses new connections. */
    public static void refuse(boolean refuse) {
        refusing = refuse;
    }

    static boolean refusing() {
        return refusing;
    }

    /** Ends the live link: the app reads the end of the stream. */
    public static void drop() {
        SimulatedTuner current = link;
        if (current != null)
            current.dropped = true;
    }

    /** Forgets everything and drops the live link. */
    public static void reset() {
        drop();
        synchronized (table) {
            table.clear();
            writes.clear();
            requests.clear();
            connections = 0;
        }
        refusing = false;
    }

    @Override
    public void run() {
        OutputStream toApp = shadowOf(socket).getInputStreamFeeder();
        DataInputStream fromApp = new DataInputStream(shadowOf(socket).getOutputStreamSink());
        try {
            // A socket the app gives up on before connecting is left after a few seconds
            for (int i = 0; !socket.isConnected(); i++) {
                if (dropped || i > 500)
                    return;
                Thread.sleep(10);
            }
            synchronized (table) {
                connections++;
            }
            link = this;
            long nextReport = 0;
            // close() does not close the pipes: the link ends when the socket says so
            while (socket.isConnected() && !dropped) {
                if (fromApp.available() > 0) {
                    int command = fromApp.readUnsignedByte();
                    if (command == 'R') {
                        int n = fromApp.readUnsignedByte();
                        for (int i = 0; i < n; i++) {
                            int aid = fromApp.readUnsignedByte();
                            synchronized (table) {
                                requests.add(aid);
                            }
                            report(toApp, aid);
                        }
                    } else if (command == 'W') {
                        int aid = fromApp.readUnsignedByte();
                        byte[] value = new byte[fromApp.readUnsignedByte()];
                        fromApp.readFully(value);
                        synchronized (table) {
                            table.put(aid, value);
                            writes.add(aid);
                        }
                    }
                } else if (System.currentTimeMillis() >= nextReport) {
                    for (int aid : tableKeys())
                        report(toApp, aid);
                    nextReport = System.currentTimeMillis() + REPORT_PERIOD_MS;
                } else {
                    Thread.sleep(5);
                }
            }
            toApp.close();
        } catch (IOException | InterruptedException e) {
            // the app closed its end
        }
        if (link == this)
            link = null;
    }

    private static List<Integer> tableKeys() {
        synchronized (table) {
            return new ArrayList<Integer>(table.keySet());
        }
    }

    private void report(OutputStream toApp, int aid) throws IOException {
        byte[] value = get(aid);
        if (value == null)
            return;
        byte[] packet = new byte[value.length + 3];
        packet[0] = 'V';
        packet[1] = (byte) aid;
        packet[2] = (byte) value.length;
        System.arraycopy(value, 0, packet, 3, value.length);
        toApp.write(packet);
        toApp.flush();
    }
}
