/*
 * Robolectric tests that run Decryption through its lifecycle on a simulated Android application
 * and check both its return codes and the messages it posts. setUp builds one Decryption per test
 * around a main-looper Handler that records each message's what and arg1 in a shared list.
 * delivered() drains the looper before a test reads that list. Tests call init, start, reset and
 * release in the order the code needs, and check which steps refuse to run before init.
 * Card-reading checks compare against a text file named by the TR_SMARTCARD environment variable,
 * and tearDown releases the instance after every test.
 */
package com.tr.mirira;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DecryptionTest {
    /**
     * Holds {what, arg1} pairs in arrival order, filled only when the main looper is idled, so
     * assertions see nothing until delivered() runs.
     */
    private final List<int[]> messages = new ArrayList<>();
    private Application app;
    private Decryption decryption;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Bound to the main looper so Robolectric holds posted messages until a test idles it,
        // instead of losing them to another thread.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(new int[] {msg.what, msg.arg1});
            }
        };
        decryption = new Decryption(app, handler);
    }

    @After
    public void tearDown() {
        // Also runs after tests that already released, so those instances get released a second
        // time.
        decryption.releaseTRDecryptionServer();
    }

    private List<int[]> delivered() {
        // Idling runs every queued message through handleMessage, and the live list is returned,
        // so clearing the result also drops messages that came earlier.
        shadowOf(Looper.getMainLooper()).idle();
        return messages;
    }

    private static String[] card() throws Exception {
        return Files.readAllLines(Paths.get(System.getenv("TR_SMARTCARD")), StandardCharsets.UTF_8).toArray(new String[0]);
    }

    @Test
    public void initSucceedsAndWritesMountLog() {
        // External storage is marked mounted before init because the test then expects the mount
        // log in the external storage directory.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertTrue(decryption.initTRDecryptionServer());
        assertEquals(Decryption.HANDLER_USB_DEVICES_INIT_SUCCEE, delivered().get(0)[0]);
        File log = new File(Environment.getExternalStorageDirectory(), "com.smartcard.tr/mountinfo.log");
        assertTrue(log.exists());
    }

    @Test
    public void vodServerTakesAddressAndRefusesEmptyOne() {
        assertEquals(0, decryption.TRSetVodServerParameter("127.0.0.1", 8080));
        assertNotEquals(0, decryption.TRSetVodServerParameter("", 8080));
    }

    @Test
    public void startNeedsInit() {
        assertNotEquals(0, decryption.startTRDecryptionServer());
        decryption.initTRDecryptionServer();
        assertEquals(0, decryption.startTRDecryptionServer());
    }

    @Test
    public void resetReportsDecryptingWithCardIn() {
        decryption.initTRDecryptionServer();
        decryption.startTRDecryptionServer();
        // Drops the messages from init and start, so index 0 is the first message reset posts.
        delivered().clear();
        assertEquals(0, decryption.resetTRDecryptionServer());
        assertArrayEquals(new int[] {Decryption.HANDLER_USB_DEVICES_CABANNER, 23}, delivered().get(0));
    }

    @Test
    public void readsCardNumberAndAttributes() throws Exception {
        // No card number is available before init, so null is expected.
        assertNull(decryption.readTRCaNumber());
        decryption.initTRDecryptionServer();
        String[] card = card();
        assertEquals(card[0], decryption.readTRCaNumber());
        assertEquals(card[1], decryption.readOneTRCainfo(1));
        // An index equal to the line count is one past the last entry and must give null.
        assertNull(decryption.readOneTRCainfo(card.length));
        assertArrayEquals(card, decryption.readAllTRCaInfos());
    }

    @Test
    public void sendMessageNativeTellsFingerprintFromCaBanner() {
        // In this order, the list should hold the fingerprint message first and then the CA banner
        // message carrying 14 unchanged as arg1.
        decryption.sendMessageNative(0x64);
        decryption.sendMessageNative(14);
        assertEquals(Decryption.HANDLER_USB_DEVICES_FINGERBANNER, delivered().get(0)[0]);
        assertArrayEquals(new int[] {Decryption.HANDLER_USB_DEVICES_CABANNER, 14}, delivered().get(1));
    }

    @Test
    public void releaseUnregistersReceiverAndForgetsCard() {
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb"));
        decryption.initTRDecryptionServer();
        assertFalse(shadowOf(app).getReceiversForIntent(mounted).isEmpty());
        assertEquals(0, decryption.releaseTRDecryptionServer());
        assertTrue(shadowOf(app).getReceiversForIntent(mounted).isEmpty());
        assertNull(decryption.readTRCaNumber());
    }

    @Test
    public void secondInstanceRegistersAndReleasesItsOwnReceiver() {
        Intent mounted = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file:///mnt/usb"));
        decryption.initTRDecryptionServer();
        // The second instance uses the same application context, so both receivers are counted
        // together on it.
        Decryption second = new Decryption(app, new Handler(Looper.getMainLooper()));
        second.initTRDecryptionServer();
        assertEquals(2, shadowOf(app).getReceiversForIntent(mounted).size());
        assertEquals(0, second.releaseTRDecryptionServer());
        assertEquals(1, shadowOf(app).getReceiversForIntent(mounted).size());
    }
}
