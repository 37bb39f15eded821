package org.solrelio.twangthang;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothSocket;

/**
 * The start, run by {@code mvn -q test -Dtest=Start}: Robolectric launches MainActivity on a
 * device whose radio is on, with BLE, and the user grants the permission prompt. Then this does
 * what the app's native side would: reads the state, hosts over RFCOMM, lets one peer connect
 * and send a frame, answers it, and stops hosting. NativeSide prints the callbacks.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        BluetoothAdapter adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // the user grants the prompt
        BtBridge.requestPermissions();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(asked.requestedPermissions);
        int[] grants = new int[asked.requestedPermissions.length];
        Arrays.fill(grants, PackageManager.PERMISSION_GRANTED);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
        until(() -> BtBridge.permissionState() == BtBridge.PERM_GRANTED);
        System.out.println("permissionState " + BtBridge.permissionState());
        System.out.println("adapterState " + BtBridge.adapterState());

        BtBridge.startHost(true, new byte[]{0, 0, 0, 1, 2, 3, 4, 5});
        until(() -> BtBridge.advertiseStatus() != 0);
        System.out.println("advertiseStatus " + BtBridge.advertiseStatus());

        // a peer connects and sends a frame; the native side answers it
        BluetoothSocket peer = shadowOf(server()).deviceConnected(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"));
        String opened = NativeSide.next();
        long id = Long.parseLong(opened.split(" ")[1]);
        ShadowBluetoothSocket wire = shadowOf(peer);
        Framing.write(wire.getInputStreamFeeder(), new byte[]{'h', 'i'});
        NativeSide.next();
        BtBridge.send(id, new byte[]{'o', 'k'});
        System.out.println("peer read " + NativeSide.hex(Framing.read(wire.getOutputStreamSink())));

        BtBridge.stopHost();
    }

    /** Runs the main looper until done holds, for five seconds at most: BtBridge's thread needs a short wait. */
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
    }

    /** BtBridge's listening socket, where a peer connects. */
    static BluetoothServerSocket server() {
        try {
            Field f = BtBridge.class.getDeclaredField("sServer");
            f.setAccessible(true);
            return (BluetoothServerSocket) f.get(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
