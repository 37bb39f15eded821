package org.solrelio.twangthang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.pm.PackageManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothSocket;

@RunWith(RobolectricTestRunner.class)
public class BtBridgeTest {

    private BluetoothAdapter adapter;
    private MainActivity activity;

    @Before
    public void launch() {
        NativeSide.LINES.clear();
        Context app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(BtBridge.permissions());
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws InterruptedException {
        BtBridge.stopHost();
        BtBridge.stopScan();
        Start.until(() -> BtBridge.advertiseStatus() == 0 && BtBridge.scanStatus() <= 0);
    }

    @Test
    public void startAttachesTheActivityAndReadsItsState() throws Exception {
        assertEquals("org.solrelio.twangthang", activity.getPackageName());
        Start.until(() -> BtBridge.adapterState() == BtBridge.ADAPTER_ON);
        assertEquals(BtBridge.PERM_GRANTED, BtBridge.permissionState());
        assertEquals(BtBridge.ADAPTER_ON, BtBridge.adapterState());
    }

    @Test
    public void linkCarriesAFrameEachWayAndReportsItsCloseOnce() throws Exception {
        BtBridge.startHost(true, new byte[8]);
        Start.until(() -> BtBridge.advertiseStatus() != 0);
        BluetoothSocket peer = shadowOf(Start.server()).deviceConnected(adapter.getRemoteDevice("AA:BB:CC:DD:EE:FF"));
        long id = openedId();
        ShadowBluetoothSocket wire = shadowOf(peer);

        Framing.write(wire.getInputStreamFeeder(), new byte[]{1, 2, 3});
        assertEquals("onLinkPacket " + id + " 010203", NativeSide.next());
        BtBridge.send(id, new byte[]{4, 5});
        assertArrayEquals(new byte[]{4, 5}, Framing.read(wire.getOutputStreamSink()));

        wire.getInputStreamFeeder().close();
        assertEquals("onLinkClosed " + id, NativeSide.next());
        BtBridge.close(id);
        assertFalse(BtBridge.send(id, new byte[]{6}));
        assertNull(NativeSide.LINES.poll());
    }

    /** The id of the link that the next line reports opened. */
    static long openedId() throws InterruptedException {
        String line = NativeSide.next();
        assertEquals("onLinkOpened", line.split(" ")[0]);
        return Long.parseLong(line.split(" ")[1]);
    }
}
