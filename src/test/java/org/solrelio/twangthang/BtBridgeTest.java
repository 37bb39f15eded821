/*
 * Robolectric tests that drive BtBridge through its static calls and read its native callbacks as
 * text lines that NativeSide queues. Before every test, launch builds a fresh MainActivity on a
 * device whose radio is on, with BLE and all of BtBridge's permissions granted. After every test,
 * stop ends hosting and scanning and waits until both statuses read idle. BtBridge works on its
 * own thread, so tests wait with Start.until, which polls while running the main looper, or with
 * NativeSide.next, which waits up to five seconds for a line. The first group checks each job in
 * turn; the second checks the limits and failure cases those jobs keep.
 */
package org.solrelio.twangthang;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.ParcelUuid;
import android.provider.Settings;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BtBridgeTest {

    /**
     * Links to this address are expected to carry the label "BLE …EE:FF", which is the last five
     * characters of the address.
     */
    private static final String PEER = "AA:BB:CC:DD:EE:FF";

    private Application app;
    private BluetoothAdapter adapter;
    private MainActivity activity;

    @Before
    public void launch() {
        // LINES is static and outlives each test, so a line left over from an earlier test would
        // otherwise be taken as this test's first line.
        NativeSide.LINES.clear();
        app = RuntimeEnvironment.getApplication();
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        shadowOf(adapter).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Granting every permission up front means permissionState reads PERM_GRANTED unless a
        // test denies the prompt itself.
        shadowOf(app).grantPermissions(BtBridge.permissions());
        // setup runs onCreate, which attaches the activity to BtBridge; the prompts and settings
        // calls below start activities from it.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() throws InterruptedException {
        BtBridge.stopHost();
        BtBridge.stopScan();
        // Any non-positive scan status counts as stopped, so a scan that ended at zero or below
        // need not be waited on further.
        Start.until(() -> BtBridge.advertiseStatus() == 0 && BtBridge.scanStatus() <= 0);
    }

    // --- the jobs ------------------------------------------------------------

    @Test
    public void startAttachesTheActivityAndReadsItsState() throws Exception {
        assertEquals("org.solrelio.twangthang", activity.getPackageName());
        // The adapter state is not read at once, so it is polled before being asserted.
        Start.until(() -> BtBridge.adapterState() == BtBridge.ADAPTER_ON);
        assertEquals(BtBridge.PERM_GRANTED, BtBridge.permissionState());
        assertEquals(BtBridge.ADAPTER_ON, BtBridge.adapterState());
    }

    @Test
    public void permissionPromptAsksAndRecordsTheAnswer() throws Exception {
        BtBridge.requestPermissions();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(BtBridge.permissions(), asked.requestedPermissions);

        // Denying while the rationale may still be shown is expected to give plain PERM_DENIED,
        // not the permanent kind.
        deny(asked, true);
        Start.until(() -> BtBridge.permissionState() == BtBridge.PERM_DENIED);
        assertEquals(BtBridge.PERM_DENIED, BtBridge.permissionState());
    }

    @Test
    public void enablePromptIsStartedForResult() {
        BtBridge.requestEnable();
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, started.intent.getAction());
        assertEquals(BtBridge.REQ_ENABLE, started.requestCode);
    }

    @Test
    public void settingsOpenThisAppsDetails() {
        BtBridge.openSettings();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        assertEquals("package:org.solrelio.twangthang", started.getDataString());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void hostAdvertisesItsPsmAndReportsAcceptedPeersOverL2capAndRfcomm() throws Exception {
        // The same scenario runs first over L2CAP and then over RFCOMM, stopping the host between
        // runs.
        for (boolean rfcomm : new boolean[]{false, true}) {
            BtBridge.startHost(rfcomm, new byte[]{9, 9, 9, 3, 4, 5, 6, 7});
            Start.until(() -> BtBridge.advertiseStatus() != 0);
            assertEquals(1, BtBridge.advertiseStatus());
            int psm = rfcomm ? 0 : Start.server().getPsm();
            byte[] ad = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                    .getServiceData().get(new ParcelUuid(BtBridge.SERVICE));
            // Bytes 0 to 2 of the advert become version 1 and the PSM in big-endian order, and
            // bytes 3 to 7 pass through. For example, PSM 0x85 gives {1, 0, 0x85, 3, 4, 5, 6, 7},
            // and RFCOMM, which has no PSM, gives {1, 0, 0, 3, 4, 5, 6, 7}.
            assertArrayEquals(new byte[]{1, (byte) (psm >>> 8), (byte) psm, 3, 4, 5, 6, 7}, ad);

            // A peer connecting to the listening socket makes BtBridge pick a link id and report
            // it in onLinkOpened.
            shadowOf(Start.server()).deviceConnected(adapter.getRemoteDevice(PEER));
            String opened = NativeSide.next();
            assertTrue(opened, opened.matches("onLinkOpened \\d+ BLE \u2026EE:FF"));
            BtBridge.close(Long.parseLong(opened.split(" ")[1]));
            // The close line is taken here so it cannot be read as the next run's open line.
            NativeSide.next();

            BtBridge.stopHost();
            Start.until(() -> Start.server() == null);
            assertNull(Start.server());
            assertEquals(0, BtBridge.advertiseStatus());
        }
    }

    @Test
    public void scanReportsOurAdvertUntilStopped() throws Exception {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advert(PEER, new byte[]{1, 0, (byte) 0x85, 3, 4, 5, 6, 7}));
        BtBridge.startScan();
        // The result is reported verbatim as hex, with the RSSI of -50 that advert sets, and may
        // arrive before scanStatus reaches 1.
        assertEquals("onScanResult " + PEER + " 0100850304050607 -50", NativeSide.next());
        Start.until(() -> BtBridge.scanStatus() == 1);
        assertEquals(1, BtBridge.scanStatus());

        BtBridge.stopScan();
        // the status goes idle just before the scanner is stopped
        Start.until(() -> BtBridge.scanStatus() == 0 && scanner.getActiveScans().isEmpty());
        assertEquals(0, BtBridge.scanStatus());
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void scanOnAndroid11DropsTheLocationOffStatusOnceLocationIsOn() throws Exception {
        LocationManager location = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is forced to 30 so the Android 11 check on location runs. It is restored in
        // finally because a static field would otherwise keep the value for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 30);
        try {
            shadowOf(location).setLocationEnabled(false);
            BtBridge.startScan();
            Start.until(() -> BtBridge.scanStatus() == BtBridge.SCAN_LOCATION_OFF);
            assertEquals(BtBridge.SCAN_LOCATION_OFF, BtBridge.scanStatus());

            shadowOf(location).setLocationEnabled(true);
            // A second startScan after location is turned on replaces SCAN_LOCATION_OFF with a
            // running status of 1.
            BtBridge.startScan();
            Start.until(() -> BtBridge.scanStatus() == 1);
            assertEquals(1, BtBridge.scanStatus());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void connectOpensAndCloseClosesALinkOverL2capAndRfcomm() throws Exception {
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(advert(PEER, new byte[]{1, 0, (byte) 0x85, 0, 0, 0, 0, 0}));
        BtBridge.startScan();
        // The scan result line is taken so that the queue then holds only link lines.
        NativeSide.next();
        for (boolean rfcomm : new boolean[]{false, true}) {
            // With connect, the caller chooses the link id; with hosting, BtBridge assigns it.
            long id = rfcomm ? 101 : 100;
            // connect answers whether the attempt was taken on; the outcome arrives later as an
            // onLinkOpened or onLinkClosed line.
            assertTrue(BtBridge.connect(id, PEER, 0x85, rfcomm));
            assertEquals("onLinkOpened " + id + " BLE \u2026EE:FF", NativeSide.next());
            BtBridge.close(id);
            assertEquals("onLinkClosed " + id, NativeSide.next());
        }
    }

    @Test
    public void linkCarriesAFrameEachWayAndReportsItsCloseOnce() throws Exception {
        ShadowBluetoothSocket wire = host(PEER);
        long id = openedId();

        // Writing {1, 2, 3} to the feeder sends the frame {0, 3, 1, 2, 3} into BtBridge's side of
        // the socket.
        Framing.write(wire.getInputStreamFeeder(), new byte[]{1, 2, 3});
        assertEquals("onLinkPacket " + id + " 010203", NativeSide.next());
        BtBridge.send(id, new byte[]{4, 5});
        // The sink holds what BtBridge wrote, so reading a frame from it shows that send framed
        // the packet.
        assertArrayEquals(new byte[]{4, 5}, Framing.read(wire.getOutputStreamSink()));

        // Closing the feeder ends BtBridge's input stream between frames, which it reports as a
        // close.
        wire.getInputStreamFeeder().close();
        assertEquals("onLinkClosed " + id, NativeSide.next());
        BtBridge.close(id);
        // poll without a timeout checks the queue as it stands, so a close after the peer has hung
        // up must add no second line.
        assertNull(NativeSide.LINES.poll());
    }

    // --- the rules they rest on ------------------------------------------------

    @Test
    public void hostFailsToListenOnAWrongSizedAdvertOrWithTheRadioOff() throws Exception {
        BtBridge.startHost(true, new byte[7]);
        // A seven-byte advert fails at once, so no wait comes before the assert.
        assertEquals(BtBridge.ADVERT_LISTEN_FAILED, BtBridge.advertiseStatus());

        // With the radio off, an advert of the right size still fails, but only once the attempt
        // has run.
        shadowOf(adapter).setEnabled(false);
        BtBridge.startHost(true, new byte[8]);
        Start.until(() -> BtBridge.advertiseStatus() != 0);
        assertEquals(BtBridge.ADVERT_LISTEN_FAILED, BtBridge.advertiseStatus());
    }

    @Test
    public void permanentDenialIsToldApartAndADismissedPromptKeepsIt() throws Exception {
        BtBridge.requestPermissions();
        PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        deny(asked, false);
        Start.until(() -> BtBridge.permissionState() == BtBridge.PERM_PERMANENTLY_DENIED);
        assertEquals(BtBridge.PERM_PERMANENTLY_DENIED, BtBridge.permissionState());

        // Empty arrays are what a dismissed prompt delivers; the earlier permanent denial must
        // survive them.
        activity.onRequestPermissionsResult(asked.requestCode, new String[0], new int[0]);
        assertEquals(BtBridge.PERM_PERMANENTLY_DENIED, BtBridge.permissionState());
    }

    @Test
    public void advertsOfAnotherVersionOrUnder8BytesAreNotReported() throws Exception {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        scanner.addScanResult(advert("00:11:22:33:44:01", new byte[]{2, 0, (byte) 0x85, 0, 0, 0, 0, 0}));
        // The first advert carries version 2 and the second has only seven bytes, so neither may
        // be reported.
        scanner.addScanResult(advert("00:11:22:33:44:02", new byte[]{1, 0, (byte) 0x85, 0, 0, 0, 0}));
        BtBridge.startScan();
        // Waiting for the scan to run gives both results time to arrive before the queue is
        // checked.
        Start.until(() -> BtBridge.scanStatus() == 1);
        assertEquals(1, BtBridge.scanStatus());
        assertNull(NativeSide.LINES.poll());
    }

    @Test
    public void sendDropsOversizedPacketsAndAnswersFalseOnceTheLinkIsGone() throws Exception {
        ShadowBluetoothSocket wire = host(PEER);
        long id = openedId();
        // An oversized packet still answers true but is not written. The next frame on the wire is
        // therefore the 2048-byte one, which is the largest that passes.
        assertTrue(BtBridge.send(id, new byte[2049]));
        assertTrue(BtBridge.send(id, new byte[2048]));
        assertEquals(2048, Framing.read(wire.getOutputStreamSink()).length);

        BtBridge.close(id);
        NativeSide.next();
        // Once the link is closed, send answers false instead of true.
        assertFalse(BtBridge.send(id, new byte[1]));
    }

    @Test
    public void aMalformedAddressEndsInClose() throws Exception {
        // The bad address is accepted as an attempt and then ends in a close for id 200, with no
        // open line before it.
        assertTrue(BtBridge.connect(200, "not an address", 0x85, false));
        assertEquals("onLinkClosed 200", NativeSide.next());
    }

    @Test
    public void anAcceptedPeerThatSendsNothingIsClosedAfter15Seconds() throws Exception {
        ShadowBluetoothSocket talker = host("00:11:22:33:44:01");
        long talkerId = openedId();
        // The talker sends one frame soon after opening, so only the silent peer should hit the
        // 15-second idle limit.
        Framing.write(talker.getInputStreamFeeder(), new byte[]{1});
        NativeSide.next();
        shadowOf(Start.server()).deviceConnected(adapter.getRemoteDevice("00:11:22:33:44:02"));
        long silentId = openedId();

        // The quiet 14 seconds and the following 3 seconds bracket the 15-second limit, counted
        // from the silent link's open.
        assertNull(NativeSide.LINES.poll(14, TimeUnit.SECONDS));
        assertEquals("onLinkClosed " + silentId, NativeSide.LINES.poll(3, TimeUnit.SECONDS));
        BtBridge.close(talkerId);
    }

    @Test
    public void pastFortyAcceptedLinksANewPeerIsHungUpOn() throws Exception {
        // The first peer joins through host, and the loop adds 39 more with distinct addresses,
        // for 40 links in all.
        host("00:11:22:33:44:00");
        long[] ids = new long[40];
        ids[0] = openedId();
        for (int i = 1; i < 40; i++) {
            shadowOf(Start.server()).deviceConnected(adapter.getRemoteDevice(String.format("00:11:22:33:44:%02d", i)));
            ids[i] = openedId();
        }
        BluetoothSocket refused = shadowOf(Start.server()).deviceConnected(adapter.getRemoteDevice("00:11:22:33:55:41"));
        // The 41st peer gets no open line within a second, and its socket ends up disconnected.
        assertNull(NativeSide.LINES.poll(1, TimeUnit.SECONDS));
        assertFalse(refused.isConnected());
        // Every accepted link is closed so that none outlives the test.
        for (long id : ids) {
            BtBridge.close(id);
        }
    }

    // --- helpers ------------------------------------------------------------

    /** Hosts over RFCOMM and has a peer at address connect: the peer's end of the socket. */
    private ShadowBluetoothSocket host(String address) throws InterruptedException {
        BtBridge.startHost(true, new byte[8]);
        Start.until(() -> Start.server() != null);
        // deviceConnected gives the peer's socket; its shadow exposes the feeder and sink streams
        // used to act as the peer.
        return shadowOf(shadowOf(Start.server()).deviceConnected(adapter.getRemoteDevice(address)));
    }

    /** The id of the link that the next line reports opened. */
    private static long openedId() throws InterruptedException {
        String line = NativeSide.next();
        assertTrue(line, line.startsWith("onLinkOpened "));
        return Long.parseLong(line.split(" ")[1]);
    }

    /** The user refuses the prompt, with or without leaving it askable again. */
    private void deny(PermissionsRequest asked, boolean askAgain) {
        shadowOf(app).denyPermissions(asked.requestedPermissions);
        int[] grants = new int[asked.requestedPermissions.length];
        Arrays.fill(grants, PackageManager.PERMISSION_DENIED);
        for (String p : asked.requestedPermissions) {
            shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(p, askAgain);
        }
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, grants);
    }

    /** A scan result from address whose service data under our UUID is data. */
    private ScanResult advert(String address, byte[] data) {
        // For 8 data bytes the record is 26 bytes long. Its length byte, 25, counts the type byte,
        // the 16-byte UUID and the data, but not itself.
        byte[] record = new byte[18 + data.length];
        record[0] = (byte) (17 + data.length);
        record[1] = 0x21; // service data, 128-bit UUID, little-endian
        // The whole 128-bit UUID is stored little-endian, with the low 64 bits first, so that
        // parseFromBytes recovers BtBridge.SERVICE.
        ByteBuffer.wrap(record, 2, 16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(BtBridge.SERVICE.getLeastSignificantBits())
                .putLong(BtBridge.SERVICE.getMostSignificantBits());
        System.arraycopy(data, 0, record, 18, data.length);
        // The RSSI of -50 is the value the scan tests expect in onScanResult lines, and the
        // timestamp is 0.
        return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record), -50, 0);
    }
}
