/*
 * Bridges Android Bluetooth to native code. Callers poll cached permission and radio state, raise
 * the system prompts, host by opening an insecure RFCOMM or L2CAP server socket and advertising
 * its psm over BLE, scan for such adverts, and open one socket link per peer. Hosting, scanning
 * and state refreshes run through post on the single twang-bt executor thread, so those entry
 * points return at once and report progress through status fields that are polled later. Scan hits
 * are kept by address in sDevices so connect can reuse the BluetoothDevice. Every link, accepted
 * or dialled, is a Link in sLinks whose reader and writer threads feed the native callbacks, and
 * every link ends in closeLink. attach must run first: until then adapter() returns null and a
 * refresh reports the radio as unsupported.
 */
package org.solrelio.twangthang;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bluetooth for the native side: radio state, permissions, the settings
 * prompts, hosting (a listening socket plus a BLE advert), BLE scanning,
 * and one socket link per peer.
 *
 * Mutations run on one background thread; the calls from outside return
 * at once. State reads are served from a cache that a read refreshes
 * when it has gone stale.
 */
public final class BtBridge {

    private BtBridge() {}

    /**
     * SERVICE is both the RFCOMM service record id and the key of the BLE service data, so host
     * and joiner must use exactly the same value.
     */
    static final UUID SERVICE = UUID.fromString("7b1e0d6a-8f2e-4c4b-9a39-5a1c0de7a11c");
    private static final ParcelUuid SERVICE_P = new ParcelUuid(SERVICE);

    /**
     * Service name published with the RFCOMM service record in openServer.
     */
    private static final String RFCOMM_NAME = "TwangThang";

    // advert layout: version byte, psm (2 bytes), rest from the caller
    private static final int ADVERT_LEN = 8;
    /**
     * startHostNow writes this into advert byte 0, and both the scan filter and report match on
     * it, so adverts of any other version are never passed to native code.
     */
    private static final byte ADVERT_VERSION = 1;

    // accepted links at most
    private static final int MAX_ACCEPTED = 40;
    // an accepted link that sends no frame within this time is closed
    private static final long FIRST_FRAME_MS = 15_000L;
    // scanned devices remembered, least recently used dropped first
    private static final int MAX_DEVICES = 64;

    private static final String TAG = "twangthang";

    /**
     * Request codes for requestPermissions and startActivityForResult; onPermissionsResult ignores
     * results carrying any other code.
     */
    static final int REQ_PERMISSIONS = 0x7B1E;
    static final int REQ_ENABLE = 0x7B1F;

    /**
     * Values returned by permissionState; PERM_UNKNOWN covers both no prompt answered yet and a
     * stored grant that the live check no longer confirms.
     */
    static final int PERM_UNKNOWN = 0;
    static final int PERM_GRANTED = 1;
    static final int PERM_DENIED = 2;
    static final int PERM_PERMANENTLY_DENIED = 3;

    // 0 = the radio is not there or this Android does not support BLE
    static final int ADAPTER_UNSUPPORTED = 0;
    /**
     * ADAPTER_UNKNOWN is only the value before the first refresh has finished; refreshNow never
     * produces it.
     */
    static final int ADAPTER_OFF = 1;
    static final int ADAPTER_ON = 2;
    static final int ADAPTER_UNKNOWN = -1;

    // advertise status codes of our own, beside the negated ADVERTISE_FAILED codes
    static final int ADVERT_NO_ADVERTISER = -100;
    /**
     * ADVERT_LISTEN_FAILED also covers an advert of the wrong length, a missing or disabled
     * adapter, and Android below API 29.
     */
    static final int ADVERT_LISTEN_FAILED = -101;
    // scan start results
    static final int SCAN_LOCATION_OFF = -200;
    /**
     * SCAN_LOCATION_OFF can be reported while a scan is actually running; SCAN_NO_SCANNER means no
     * scan was started.
     */
    static final int SCAN_NO_SCANNER = -201;

    /**
     * onScanResult gets the whole service-data array, at least ADVERT_LEN bytes long and starting
     * with ADVERT_VERSION, plus the device address that connect accepts.
     */
    static native void onScanResult(String address, byte[] packet, int rssi);
    /**
     * Link callbacks arrive on several threads: onLinkOpened on the accept or connect thread,
     * onLinkPacket on the link's reader, and onLinkClosed on whichever thread closes the link.
     */
    static native void onLinkOpened(long link, String label);
    static native void onLinkPacket(long link, byte[] packet);
    static native void onLinkClosed(long link);

    /** The single background thread all Bluetooth mutations run on. */
    private static final ScheduledExecutorService BT =
            Executors.newSingleThreadScheduledExecutor((r) -> {
                // A daemon thread, so pending Bluetooth work never keeps the process alive.
                Thread t = new Thread(r, "twang-bt");
                t.setDaemon(true);
                return t;
            });

    /** Queued sends per link. */
    private static final int QUEUE = 256;

    /** Devices seen while scanning, by address. */
    private static final Map<String, BluetoothDevice> sDevices =
            Collections.synchronizedMap(new LinkedHashMap<String, BluetoothDevice>(16, 0.75f, true) {
                private static final long serialVersionUID = 1L;

                @Override
                protected boolean removeEldestEntry(Map.Entry<String, BluetoothDevice> eldest) {
                    // The map is built in access order (the true argument), so a get in connect
                    // also counts as use; inserting the 65th address evicts the least recently
                    // used one.
                    return size() > MAX_DEVICES;
                }
            });

    /**
     * Keys are the caller's ids for dialled links and sNextLink values for accepted ones; an entry
     * lives here from creation until closeLink removes it.
     */
    private static final Map<Long, Link> sLinks = new ConcurrentHashMap<>();
    /**
     * Number of accepted links still in sLinks; closeLink decrements it exactly once per accepted
     * link because only the call that removes the link gets that far.
     */
    private static final AtomicInteger sAccepted = new AtomicInteger();
    /**
     * Starts at 1, so accepted links get ids 1, 2, 3 and so on.
     */
    private static final AtomicLong sNextLink = new AtomicLong(1);

    /**
     * writeLoop compares by identity, so an empty packet queued through send is written like any
     * other and is not taken as the stop signal.
     */
    private static final byte[] POISON = new byte[0];

    /**
     * Every task is wrapped so a throw is logged instead of killing the one BT thread that later
     * tasks need; a rejected submission is logged too, so callers never see an exception.
     */
    private static void post(final String what, final Runnable r) {
        try {
            BT.execute(() -> {
                try {
                    r.run();
                } catch (Throwable t) {
                    Log.w(TAG, "bt: " + what, t);
                }
            });
        } catch (Throwable t) {
            Log.w(TAG, "bt: couldn't queue " + what, t);
        }
    }

    /**
     * Null until attach; adapter() and refreshNow depend on it.
     */
    private static volatile Context sApp;
    /**
     * Held weakly so a destroyed Activity can be collected; the prompt methods quietly do nothing
     * once it is gone.
     */
    private static volatile WeakReference<Activity> sActivity = new WeakReference<>(null);

    /** Remembers the app context and, weakly, the current Activity. */
    static void attach(final Activity activity) {
        // The application context outlives the Activity, so system services can still be reached
        // after the Activity ends.
        sApp = activity.getApplicationContext();
        sActivity = new WeakReference<>(activity);
        // Queues a refresh so the first reads soon see real state instead of ADAPTER_UNKNOWN.
        requestRefresh();
    }

    private static Activity activity() {
        return sActivity.get();
    }

    /**
     * Looked up on every call, not cached; returns null before attach or when the system has no
     * Bluetooth manager.
     */
    private static BluetoothAdapter adapter() {
        final Context app = sApp;
        if (app == null) {
            return null;
        }
        BluetoothManager bm = (BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE);
        return bm == null ? null : bm.getAdapter();
    }

    static String[] permissions() {
        // From API 31 the three Bluetooth runtime permissions are needed; below that, BLE scanning
        // is gated by fine location instead.
        if (Build.VERSION.SDK_INT >= 31) {
            return new String[]{
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        }
        return new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
    }

    // the state cache, refreshed on the background thread
    private static volatile boolean sPermGranted;
    private static volatile int sPermResult = PERM_UNKNOWN;
    private static volatile int sAdapterState = ADAPTER_UNKNOWN;
    private static volatile boolean sLocationOff;
    private static volatile long sStateAt;
    /**
     * Keeps at most one refresh task waiting on the BT thread, however many reads find the cache
     * stale.
     */
    private static final AtomicBoolean sRefreshQueued = new AtomicBoolean();

    private static void requestRefresh() {
        if (sRefreshQueued.compareAndSet(false, true)) {
            post("refresh state", () -> {
                // Cleared before refreshNow runs, so a request made during the refresh queues
                // another one instead of being lost.
                sRefreshQueued.set(false);
                refreshNow();
            });
        }
    }

    /**
     * Works in locals and writes the fields only at the end; sStateAt is stamped even after a
     * failure, so refreshIfStale waits another STATE_REFRESH_MS before trying again.
     */
    private static void refreshNow() {
        final Context app = sApp;
        boolean perm = false;
        // Without attach the radio counts as unsupported and the permissions as missing.
        int ad = ADAPTER_UNSUPPORTED;
        boolean locOff = false;
        if (app != null) {
            // a refresh that fails part way reports the radio as off
            ad = ADAPTER_OFF;
            try {
                // Starts true and any one permission from permissions() that is not granted clears
                // it, so all of them must pass.
                perm = true;
                for (String p : permissions()) {
                    if (app.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                        perm = false;
                    }
                }

                int found = ADAPTER_UNSUPPORTED;
                PackageManager pm = app.getPackageManager();
                // Below API 29, or without the BLE feature, the radio stays ADAPTER_UNSUPPORTED;
                // startHostNow and connect also refuse below API 29.
                if (Build.VERSION.SDK_INT >= 29
                        && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                    BluetoothAdapter a = adapter();
                    found = a == null ? ADAPTER_UNSUPPORTED : (a.isEnabled() ? ADAPTER_ON : ADAPTER_OFF);
                }

                // 10-11: a scan is filtered by location, so without it starts fine and finds nothing
                if (Build.VERSION.SDK_INT >= 29 && Build.VERSION.SDK_INT < 31) {
                    LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
                    if (lm != null && !lm.isLocationEnabled()) {
                        locOff = true;
                    }
                }
                // Reached only if nothing above threw; otherwise ad keeps ADAPTER_OFF.
                ad = found;
            } catch (Throwable t) {
                Log.w(TAG, "bt: state refresh", t);
            }
        }
        sPermGranted = perm;
        sAdapterState = ad;
        sLocationOff = locOff;
        sStateAt = SystemClock.elapsedRealtime();
    }

    /** How old the cached state may get before a read queues a refresh. */
    private static final long STATE_REFRESH_MS = 250;

    /**
     * sStateAt starts at 0, so the first read queues a refresh; the read itself still returns
     * whatever the cache holds at that moment.
     */
    private static void refreshIfStale() {
        if (SystemClock.elapsedRealtime() - sStateAt > STATE_REFRESH_MS) {
            requestRefresh();
        }
    }

    // --- state ------------------------------------------------------------

    static int permissionState() {
        refreshIfStale();
        // The live check wins. Otherwise the last prompt answer is reported, but a stored
        // PERM_GRANTED that the live check contradicts is reported as PERM_UNKNOWN.
        if (sPermGranted) {
            return PERM_GRANTED;
        }
        int r = sPermResult;
        return r == PERM_GRANTED ? PERM_UNKNOWN : r;
    }

    static int adapterState() {
        refreshIfStale();
        return sAdapterState;
    }

    // --- prompts ------------------------------------------------------------

    /**
     * requestPermissions for Bluetooth, on the UI thread or nothing at all
     */
    static void requestPermissions() {
        // Without an Activity the request is dropped silently; the outcome arrives later through
        // onPermissionsResult.
        final Activity a = activity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(() -> {
            try {
                Log.i(TAG, "bt: requesting permissions");
                a.requestPermissions(permissions(), REQ_PERMISSIONS);
            } catch (Throwable t) {
                Log.w(TAG, "bt: requestPermissions", t);
            }
        });
    }

    /**
     * Records the outcome of the permission prompt.
     */
    static void onPermissionsResult(final Activity a, final int req, final String[] perms, final int[] grants) {
        // Any other request code belongs to other code, and then not even a refresh is queued.
        if (req != REQ_PERMISSIONS) {
            return;
        }
        try {
            // A dismissed prompt leaves the previous sPermResult in place; the finally block still
            // queues a refresh.
            if (grants == null || grants.length == 0) {
                Log.i(TAG, "bt: permission prompt dismissed");
                return;
            }
            boolean granted = true;
            boolean permanentlyDenied = false;
            // grants and perms are parallel arrays, so grants[i] is the answer for perms[i].
            for (int i = 0; i < grants.length; i++) {
                if (grants[i] != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    // once refused with "don't ask again", only Settings
                    if (!a.shouldShowRequestPermissionRationale(perms[i])) {
                        permanentlyDenied = true;
                    }
                }
            }
            // Example: three permissions, one refused with the rationale check false, gives
            // PERM_PERMANENTLY_DENIED; a refusal with the rationale check true gives PERM_DENIED.
            sPermResult = granted ? PERM_GRANTED : permanentlyDenied ? PERM_PERMANENTLY_DENIED : PERM_DENIED;
            Log.i(TAG, "bt: permissions " + (granted ? "granted" : permanentlyDenied ? "permanently denied" : "denied"));
        } catch (Throwable t) {
            Log.w(TAG, "bt: onPermissionsResult", t);
        } finally {
            // finally runs on the early return too, so the live check is redone after every prompt
            // with this request code.
            requestRefresh();
        }
    }

    /**
     * Asks the system to switch Bluetooth on.
     */
    static void requestEnable() {
        final Activity a = activity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(() -> {
            try {
                Log.i(TAG, "bt: asking to switch Bluetooth on");
                // The REQ_ENABLE result is not read in this class; readers learn the new radio
                // state from the next refresh.
                a.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_ENABLE);
            } catch (Throwable t) {
                Log.w(TAG, "bt: requestEnable", t);
            }
        });
    }

    /**
     * Where a denied permission can actually be undone.
     */
    static void openSettings() {
        final Activity a = activity();
        if (a == null) {
            return;
        }
        a.runOnUiThread(() -> {
            try {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", a.getPackageName(), null));
                // Starts the Settings screen in its own task.
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                a.startActivity(i);
            } catch (Throwable t) {
                Log.w(TAG, "bt: openSettings", t);
            }
        });
    }

    // --- host ------------------------------------------------------------

    /**
     * Starts listening (RFCOMM or L2CAP) and advertising; the advert must be
     * ADVERT_LEN bytes.
     */
    static void startHost(final boolean rfcomm, final byte[] advert) {
        // Rejected on the caller thread without posting anything, so a host that is already
        // running is left as it is.
        if (advert == null || advert.length != ADVERT_LEN) {
            sAdvertStatus = ADVERT_LISTEN_FAILED;
            return;
        }
        // Copied so the caller may reuse its array; the background task writes the header bytes
        // into the copy.
        final byte[] ad = advert.clone();
        // Reset to pending at once, so a poll just after this call doesn't still see the previous
        // host's result.
        sAdvertStatus = 0;
        post("startHost", () -> startHostNow(rfcomm, ad));
    }

    private static void startHostNow(final boolean rfcomm, final byte[] advert) {
        // Any earlier host is torn down first, so at most one server socket and one advert exist
        // at a time.
        stopHostNow();
        sAdvertStatus = 0;

        BluetoothAdapter b = adapter();
        // The API 29 floor covers RFCOMM too, even though only the L2CAP listen call needs it.
        if (b == null || !b.isEnabled() || Build.VERSION.SDK_INT < 29) {
            sAdvertStatus = ADVERT_LISTEN_FAILED;
            return;
        }

        final BluetoothServerSocket server;
        final int psm;
        try {
            server = openServer(b, rfcomm);
            // RFCOMM has no psm, so 0 is advertised and joiners find the channel through the
            // SERVICE record instead.
            psm = rfcomm ? 0 : server.getPsm();
        } catch (Throwable t) {
            Log.w(TAG, "bt: startHost (" + (rfcomm ? "RFCOMM" : "L2CAP") + ") failed", t);
            sAdvertStatus = ADVERT_LISTEN_FAILED;
            return;
        }
        // This check only logs; advertising goes ahead with the psm as it is.
        if (!rfcomm && (psm < 0x80 || psm > 0xFF)) {
            // an L2CAP PSM fits one byte only inside 0x80..0xFF
            Log.w(TAG, "bt: unexpected L2CAP psm " + psm + " (outside 0x80..0xFF): joiners will ignore this advert");
        }
        // Stored before the accept thread starts, so stopHostNow can always close it and end that
        // thread.
        sServer = server;

        // accept blocks, so it gets its own thread rather than holding up the BT executor.
        Thread accept = new Thread(() -> acceptLoop(server), "twang-bt-accept");
        accept.setDaemon(true);
        accept.start();
        Log.i(TAG, "bt: listening on " + (rfcomm ? "RFCOMM" : "L2CAP psm " + psm));

        // A joiner needs the real psm, which only now exists.
        advert[0] = ADVERT_VERSION;
        // Big-endian: psm 0x0085 gives bytes 0x00 and 0x85, and RFCOMM gives 0 and 0. Whatever the
        // caller put in bytes 0 to 2 is overwritten, while bytes 3 to 7 go out unchanged.
        advert[1] = (byte) (psm >>> 8);
        advert[2] = (byte) psm;
        startAdvertisingNow(b, advert);
    }

    // the insecure variants: no pairing
    private static BluetoothServerSocket openServer(final BluetoothAdapter b, final boolean rfcomm) throws IOException {
        // RFCOMM registers a service record under SERVICE; the L2CAP channel gets its psm from the
        // system, which is why startHostNow reads it back.
        if (rfcomm) {
            return b.listenUsingInsecureRfcommWithServiceRecord(RFCOMM_NAME, SERVICE);
        }
        return b.listenUsingInsecureL2capChannel();
    }

    /**
     * Counterpart of openServer; psm is ignored for RFCOMM, which locates the channel by SERVICE.
     */
    private static BluetoothSocket openClient(final BluetoothDevice d, final int psm, final boolean rfcomm) throws IOException {
        if (rfcomm) {
            return d.createInsecureRfcommSocketToServiceRecord(SERVICE);
        }
        return d.createInsecureL2capChannel(psm);
    }

    /**
     * A blocking listen; closing the server socket ends it.
     */
    private static void acceptLoop(final BluetoothServerSocket server) {
        try {
            for (;;) {
                final BluetoothSocket s = server.accept();
                // The cap only throttles: the socket has already been accepted, so it is closed at
                // once and the loop waits for the next one.
                if (sAccepted.get() >= MAX_ACCEPTED) {
                    Log.w(TAG, "bt: " + MAX_ACCEPTED + " links open: hanging up on a new one");
                    closeQuietly(s);
                    continue;
                }

                // The id is taken only after the cap check, so refused sockets use up no ids.
                final long id = sNextLink.getAndIncrement();
                final Link link = new Link(id, label(s.getRemoteDevice()), true);
                sAccepted.incrementAndGet();
                sLinks.put(id, link);
                Log.i(TAG, "bt: accepted link " + id + " from " + link.label);

                // a socket that never says anything would otherwise count against the cap forever
                BT.schedule(() -> {
                    // Runs on the BT thread FIRST_FRAME_MS after the accept. gotFrame is set by
                    // readLoop on the first complete frame, and a link that has already closed is
                    // left alone.
                    if (!link.closed && !link.gotFrame) {
                        Log.w(TAG, "bt: link " + id + " sent nothing in " + FIRST_FRAME_MS + " ms: closing");
                        closeLink(id);
                    }
                }, FIRST_FRAME_MS, TimeUnit.MILLISECONDS);

                // start calls onLinkOpened on this thread, so the next accept waits until that
                // callback returns.
                link.start(s);
            }
        } catch (Throwable t) {
            // closed by stopHost (or the adapter turned off): done
            Log.i(TAG, "bt: accept loop ended (" + t.getMessage() + ")");
        }
    }

    private static void startAdvertisingNow(final BluetoothAdapter b, final byte[] ad) {
        BluetoothLeAdvertiser adv = b.getBluetoothLeAdvertiser();
        if (adv == null) {
            sAdvertStatus = ADVERT_NO_ADVERTISER;
            Log.w(TAG, "bt: no BLE advertiser (peripheral mode unsupported or radio off)");
            return;
        }
        // Timeout 0 keeps advertising until stopHostNow stops it; the advert is connectable.
        AdvertiseSettings settings = new AdvertiseSettings.Builder()
                .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_LATENCY)
                .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH)
                .setConnectable(true)
                .setTimeout(0)
                .build();
        // Only the service data is sent; leaving out the name and transmit power keeps room for
        // the 128-bit UUID plus the ADVERT_LEN bytes.
        AdvertiseData data = new AdvertiseData.Builder()
                .addServiceData(SERVICE_P, ad)
                .setIncludeDeviceName(false)
                .setIncludeTxPowerLevel(false)
                .build();

        final AdvertiseCallback cb = new AdvertiseCallback() {
            @Override
            public void onStartSuccess(AdvertiseSettings s) {
                // Identity check: a late callback from an advert that has since been stopped or
                // replaced cannot overwrite the current status.
                if (sAdvertising == this) {
                    sAdvertStatus = 1;
                }
                Log.i(TAG, "bt: advertising");
            }

            @Override
            public void onStartFailure(int code) {
                if (sAdvertising == this) {
                    // Failure codes are positive and stored negated, so code 1 becomes -1 in
                    // sAdvertStatus.
                    sAdvertStatus = -code;
                }
                Log.w(TAG, "bt: advertising failed, ADVERTISE_FAILED code " + code);
            }
        };
        // Set before starting, so the identity check already matches if the callback fires
        // straight away.
        sAdvertising = cb;
        try {
            adv.startAdvertising(settings, data, cb);
        } catch (Throwable t) {
            // Cleared so stopHostNow doesn't try to stop an advert that never started.
            sAdvertising = null;
            sAdvertStatus = -AdvertiseCallback.ADVERTISE_FAILED_INTERNAL_ERROR;
            Log.w(TAG, "bt: startAdvertising", t);
        }
    }

    /**
     * The running advert, kept so it can be stopped.
     */
    private static volatile AdvertiseCallback sAdvertising;

    /**
     * Result of the last advert start: 0 pending, 1 advertising, negative
     * on failure.
     */
    private static volatile int sAdvertStatus;

    /**
     * Read straight from the field; unlike the state reads it triggers no refresh.
     */
    static int advertiseStatus() {
        return sAdvertStatus;
    }

    static void stopHost() {
        post("stopHost", BtBridge::stopHostNow);
    }

    private static void stopHostNow() {
        AdvertiseCallback cb = sAdvertising;
        // Cleared before stopping, so any late callback from this advert fails its identity check.
        sAdvertising = null;
        if (cb != null) {
            try {
                BluetoothAdapter b = adapter();
                BluetoothLeAdvertiser adv = b == null ? null : b.getBluetoothLeAdvertiser();
                if (adv != null) {
                    adv.stopAdvertising(cb);
                }
            } catch (Throwable t) {
                Log.w(TAG, "bt: stopAdvertising", t);
            }
        }
        sAdvertStatus = 0;
        BluetoothServerSocket server = sServer;
        sServer = null;
        if (server != null) {
            try {
                // Closing the server makes the blocking accept throw, which ends acceptLoop; links
                // already accepted stay open in sLinks.
                server.close();
            } catch (Throwable t) {
                Log.w(TAG, "bt: closing the server socket", t);
            }
            Log.i(TAG, "bt: stopped hosting");
        }
    }

    private static volatile BluetoothServerSocket sServer;

    // --- scan ------------------------------------------------------------

    /** The running scan, kept so it can be stopped. */
    private static volatile ScanCallback sScanning;

    /** Result of the last scan start: 0 idle, 1 scanning, negative on failure. */
    private static volatile int sScanStatus;

    static void startScan() {
        // Cleared on the caller thread, so a connect to an address not seen again falls back to
        // getRemoteDevice.
        sDevices.clear();
        // Provisional status from the cached location flag, set before the background start runs.
        sScanStatus = Build.VERSION.SDK_INT < 31 && sLocationOff ? SCAN_LOCATION_OFF : 0;
        post("startScan", BtBridge::startScanNow);
    }

    private static void startScanNow() {
        // Stops any running scan first; this turns a 1 into 0 but keeps negative results until
        // they are replaced below.
        stopScanNow();
        BluetoothAdapter b = adapter();
        BluetoothLeScanner scanner = b == null ? null : b.getBluetoothLeScanner();
        if (scanner == null) {
            sScanStatus = SCAN_NO_SCANNER;
            return;
        }
        if (Build.VERSION.SDK_INT < 31) {
            // Refreshed synchronously here because the decision needs the current location
            // setting, not the cache. SCAN_LOCATION_OFF is reported, but the scan still starts.
            refreshNow();
            if (sLocationOff) {
                sScanStatus = SCAN_LOCATION_OFF;
                Log.w(TAG, "bt: Location is off: Android 10-11 scans find nothing");
            } else if (sScanStatus == SCAN_LOCATION_OFF) {
                sScanStatus = 0;
            }
        }
        // only adverts whose first service-data byte is our version
        ScanFilter filter = new ScanFilter.Builder()
                .setServiceData(SERVICE_P, new byte[]{ADVERT_VERSION}, new byte[]{(byte) 0xFF})
                .build();
        // A mask of 0xFF compares byte 0 exactly; report still checks the length and version,
        // since it also handles batch results.
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        final ScanCallback cb = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                report(result);
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                for (ScanResult result : results) {
                    report(result);
                }
            }

            @Override
            public void onScanFailed(int code) {
                if (sScanning == this) {
                    sScanStatus = -code;
                }
                Log.w(TAG, "bt: scan failed, SCAN_FAILED code " + code);
            }
        };
        sScanning = cb;
        try {
            scanner.startScan(Collections.singletonList(filter), settings, cb);
            // Only a pending 0 becomes 1, so SCAN_LOCATION_OFF, or a failure code that
            // onScanFailed already stored, survives a successful start call.
            if (sScanStatus == 0) {
                sScanStatus = 1;
            }
            Log.i(TAG, "bt: scanning");
        } catch (Throwable t) {
            sScanning = null;
            // Stored negated, like the advert codes.
            sScanStatus = -ScanCallback.SCAN_FAILED_INTERNAL_ERROR;
            Log.w(TAG, "bt: startScan", t);
        }
    }

    static int scanStatus() {
        return sScanStatus;
    }

    private static void report(final ScanResult result) {
        try {
            ScanRecord record = result.getScanRecord();
            byte[] ad = record == null ? null : record.getServiceData(SERVICE_P);
            // Service data shorter than ADVERT_LEN or with another version is skipped; longer data
            // is passed on whole.
            if (ad == null || ad.length < ADVERT_LEN || ad[0] != ADVERT_VERSION) {
                return;
            }
            BluetoothDevice d = result.getDevice();
            String address = d.getAddress();
            // The device is recorded before the native callback, so a connect made from inside
            // that callback finds it.
            sDevices.put(address, d);
            onScanResult(address, ad, result.getRssi());
        } catch (Throwable t) {
            Log.w(TAG, "bt: scan result", t);
        }
    }

    static void stopScan() {
        post("stopScan", BtBridge::stopScanNow);
    }

    private static void stopScanNow() {
        ScanCallback cb = sScanning;
        sScanning = null;
        // Only a running 1 is reset; negative codes stay visible after the stop.
        if (sScanStatus > 0) {
            sScanStatus = 0;
        }
        if (cb != null) {
            try {
                BluetoothAdapter b = adapter();
                BluetoothLeScanner scanner = b == null ? null : b.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.stopScan(cb);
                }
                Log.i(TAG, "bt: scan stopped");
            } catch (Throwable t) {
                Log.w(TAG, "bt: stopScan", t);
            }
        }
    }

    // --- links ------------------------------------------------------------

    /**
     * Connects link id to a scanned (or known) address on a background thread.
     */
    static boolean connect(final long id, final String address, final int psm, final boolean rfcomm) {
        // Returns true once the connect thread has started; a failure after that shows up only as
        // onLinkClosed.
        try {
            if (Build.VERSION.SDK_INT < 29) {
                return false;
            }
            // Registered at once, so send and close work while connecting; the label stays "BLE"
            // until the device is known.
            final Link link = new Link(id, "BLE", false);
            sLinks.put(id, link);
            // Posted, so the scan is stopped on the BT thread, possibly after the connect has
            // begun.
            stopScan();
            Thread t = new Thread(() -> {
                try {
                    BluetoothDevice d = sDevices.get(address);
                    if (d == null) {
                        BluetoothAdapter b = adapter();
                        if (b == null) {
                            throw new IOException("no Bluetooth adapter");
                        }
                        d = b.getRemoteDevice(address);
                    }
                    link.label = label(d);
                    Log.i(TAG, "bt: connecting link " + id + " to " + link.label
                            + (rfcomm ? " (RFCOMM)" : " (L2CAP psm " + psm + ")"));
                    BluetoothSocket s = openClient(d, psm, rfcomm);
                    // Published before the blocking connect, so closeLink can close the socket and
                    // make connect fail.
                    link.socket = s;
                    // close ran before the socket existed, so nothing is connected.
                    if (link.closed) {
                        closeQuietly(s);
                        return;
                    }
                    s.connect();
                    link.start(s);
                } catch (Throwable e) {
                    Log.w(TAG, "bt: connect link " + id + " failed: " + e);
                    // Every failure, a refused connect included, ends in closeLink and therefore
                    // one onLinkClosed.
                    closeLink(id);
                }
            }, "twang-bt-connect");
            t.setDaemon(true);
            t.start();
            return true;
        } catch (Throwable t) {
            Log.w(TAG, "bt: connect", t);
            // Reached only when the thread could not be created or started; the link is dropped
            // without onLinkClosed.
            sLinks.remove(id);
            return false;
        }
    }

    /**
     * Queues a packet; false once the link is gone. Packets over 2048 bytes,
     * or beyond a full queue, are dropped.
     */
    static boolean send(final long id, final byte[] packet) {
        Link link = sLinks.get(id);
        if (link == null || link.closed) {
            return false;
        }
        // Null and oversized packets are dropped but still return true, as is a packet that offer
        // refuses because QUEUE packets are already waiting. Zero-length packets are queued.
        if (packet != null && packet.length <= 2048) {
            link.out.offer(packet);
        }
        return true;
    }

    static void close(final long id) {
        closeLink(id);
    }

    private static void closeLink(final long id) {
        // Only the first call gets a link back from remove; later calls return here, so
        // onLinkClosed and the sAccepted decrement each happen once.
        Link link = sLinks.remove(id);
        if (link == null) {
            return;
        }
        // Set before anything else, so the reader and writer loops stop and their catch blocks
        // skip the log.
        link.closed = true;
        if (link.accepted) {
            sAccepted.decrementAndGet();
        }
        // wake the writer so it exits
        link.out.clear();
        // The clear just above leaves room in the bounded queue, so this offer succeeds and the
        // writer's take wakes up.
        link.out.offer(POISON);
        BluetoothSocket s = link.socket;
        if (s != null) {
            // Closing the socket also unblocks a reader waiting in Framing.read and a connect
            // still in progress.
            closeQuietly(s);
        }
        Log.i(TAG, "bt: link " + id + " closed");
        try {
            onLinkClosed(id);
        } catch (Throwable t) {
            Log.w(TAG, "bt: onLinkClosed", t);
        }
    }

    private static void closeQuietly(final BluetoothSocket s) {
        try {
            s.close();
        } catch (Throwable ignored) {
        }
    }

    /** "BLE …" plus the last five characters of the address. */
    private static String label(final BluetoothDevice d) {
        // Example: address "AA:BB:CC:DD:EE:FF" gives "BLE …EE:FF"; a null address or one shorter
        // than five characters gives plain "BLE".
        String address = d == null ? null : d.getAddress();
        if (address == null || address.length() < 5) {
            return "BLE";
        }
        return "BLE \u2026" + address.substring(address.length() - 5);
    }

    /** One socket with a reader and a writer thread. */
    private static final class Link {
        final long id;
        final boolean accepted;
        final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>(QUEUE);
        /**
         * Changed by the connect thread once the device is known.
         */
        volatile String label;
        /**
         * Set by the connect thread before connecting, or by start; closeLink reads it to close
         * the socket.
         */
        volatile BluetoothSocket socket;
        volatile boolean closed;
        /**
         * Written by the reader thread, read by the first-frame timer on the BT thread.
         */
        volatile boolean gotFrame;

        Link(final long id, final String label, final boolean accepted) {
            this.id = id;
            this.label = label;
            this.accepted = accepted;
        }

        /**
         * Runs on the accept or connect thread. Checking closed both before and after onLinkOpened
         * covers a close during connecting and a close made by native code inside the callback.
         */
        void start(final BluetoothSocket s) {
            socket = s;
            if (closed) {
                closeQuietly(s);
                return;
            }
            try {
                onLinkOpened(id, label);
            } catch (Throwable t) {
                Log.w(TAG, "bt: onLinkOpened", t);
                // A failed callback counts as a closed link, so native code still gets
                // onLinkClosed.
                closeLink(id);
                return;
            }
            if (closed) {
                closeQuietly(s);
                return;
            }
            // Reader and writer each call closeLink when they end, so a failure on either side
            // tears down both.
            Thread reader = new Thread(this::readLoop, "twang-bt-read-" + id);
            Thread writer = new Thread(this::writeLoop, "twang-bt-write-" + id);
            reader.setDaemon(true);
            writer.setDaemon(true);
            reader.start();
            writer.start();
        }

        private void readLoop() {
            try {
                // socket was set in start before this thread began, so the read here sees it.
                BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), 4096);
                while (!closed) {
                    // A null from Framing.read ends the loop as a normal end of stream.
                    byte[] packet = Framing.read(in);
                    if (packet == null) {
                        break;
                    }
                    // Set before delivery, so the first-frame timer won't close a link whose first
                    // packet is still being handled.
                    gotFrame = true;
                    onLinkPacket(id, packet);
                }
            } catch (Throwable t) {
                if (!closed) {
                    Log.i(TAG, "bt: link " + id + " read ended: " + t);
                }
            } finally {
                closeLink(id);
            }
        }

        private void writeLoop() {
            try {
                OutputStream os = socket.getOutputStream();
                while (!closed) {
                    // Blocks until a packet or POISON arrives; POISON comes only from closeLink.
                    byte[] packet = out.take();
                    if (packet == POISON) {
                        break;
                    }
                    // Each queued packet goes out in its own Framing.write call, in queue order.
                    Framing.write(os, packet);
                }
            } catch (Throwable t) {
                if (!closed) {
                    Log.i(TAG, "bt: link " + id + " write ended: " + t);
                }
            } finally {
                closeLink(id);
            }
        }
    }
}
