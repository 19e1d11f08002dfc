/*
 * Runs Decryption's calls in the order an app would, printing each return value and every message
 * the handler receives.
 */
package com.tr.mirira.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.tr.mirira.Decryption;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** What an app does with Decryption; Robolectric plays the app. Run: mvn -B test -Dtest=DecryptionExample */
@RunWith(RobolectricTestRunner.class)
public class DecryptionExample {
    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        // Prints what in hex and arg1 in decimal, and only for messages the main looper actually
        // delivers.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                System.out.println("message what=0x" + Integer.toHexString(msg.what) + " arg1=" + msg.arg1);
            }
        };
        Decryption decryption = new Decryption(context, handler);

        System.out.println("initTRDecryptionServer: " + decryption.initTRDecryptionServer());
        System.out.println("TRSetVodServerParameter: " + decryption.TRSetVodServerParameter("127.0.0.1", 8080));
        System.out.println("startTRDecryptionServer: " + decryption.startTRDecryptionServer());
        System.out.println("resetTRDecryptionServer: " + decryption.resetTRDecryptionServer());
        System.out.println("readTRCaNumber: " + decryption.readTRCaNumber());
        System.out.println("readOneTRCainfo(1): " + decryption.readOneTRCainfo(1));
        System.out.println("readAllTRCaInfos: " + Arrays.toString(decryption.readAllTRCaInfos()));
        // Idling the main looper delivers any messages still queued, so the handler prints them
        // before release.
        shadowOf(Looper.getMainLooper()).idle();
        // Release comes last, after the card reads, because the tests expect readTRCaNumber to
        // return null once released.
        System.out.println("releaseTRDecryptionServer: " + decryption.releaseTRDecryptionServer());
    }
}
