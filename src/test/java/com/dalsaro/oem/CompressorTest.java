/*
 * The compressor's jobs from MainActivity: choosing a video through the picker, compressing,
 * extracting an audio clip, following, cancelling and sharing the export. ExportService is driven
 * with the intents that MainActivity started, as Android would, on the device stand-in.
 */
package com.dalsaro.oem;

import static com.dalsaro.oem.Screen.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CompressorTest {
    private MainActivity a;

    @Before public void start() {
        DeviceStandIn.install();
        a = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private void choose() throws Exception {
        File clip = new File(a.getCacheDir(), "clip.mp4");
        try (InputStream in = getClass().getResourceAsStream("/clip.mp4")) { Files.copy(in, clip.toPath(), StandardCopyOption.REPLACE_EXISTING); }
        Uri uri = Uri.fromFile(clip);
        DeviceStandIn.describe(a, uri, clip);
        press(a, "Choose video");
        Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("video/*", picker.getType());
        shadowOf(a).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals(uri, a.getContentResolver().getPersistedUriPermissions().get(0).getUri());
    }

    private void type(String label, String value) { find(root(a), EditText.class, label).setText(value); }

    private ServiceController<ExportService> serve() {
        return Robolectric.buildService(ExportService.class, shadowOf(a).getNextStartedService()).create().startCommand(0, 1);
    }

    private File[] exports() { File[] f = new File(a.getFilesDir(), "exports").listFiles(); return f == null ? new File[0] : f; }

    @Test public void extractsAnAudioClipAndSharesIt() throws Exception {
        choose();
        assertEquals("2.000", find(root(a), EditText.class, "Clip end in seconds").getText().toString());
        type("Clip start in seconds", "0.5");
        press(a, "Extract audio");
        Intent started = shadowOf(a).getNextStartedService();
        assertTrue(started.getBooleanExtra("audio", false));
        assertEquals(500, started.getLongExtra("start", 0));
        assertEquals(2000, started.getLongExtra("end", 0));
        Robolectric.buildService(ExportService.class, started).create().startCommand(0, 1);
        until(() -> text(a, "Export complete: ") != null);
        assertTrue(exports()[0].getName().endsWith(".m4a"));
        press(a, "Share");
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp4", send.getType());
        Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.dalsaro.videocompressor.files/exports/" + exports()[0].getName(), shared.toString());
    }

    @Test public void compressChecksTheLimitThenShowsTheOutcome() throws Exception {
        choose();
        type("Size limit in MB", "0.05");
        press(a, "Compress video");
        assertEquals("Choose a valid size and video.", dialogMessage());
        assertNull(shadowOf(a).getNextStartedService());
        type("Size limit in MB", "5");
        press(a, "Compress video");
        Intent started = shadowOf(a).peekNextStartedService();
        assertFalse(started.getBooleanExtra("audio", true));
        assertEquals(5_000_000, started.getLongExtra("target", 0));
        serve();
        until(() -> text(a, "Export failed on this device.") != null);
    }

    @Test public void cancelFromTheNotificationsScreenDeletesThePartialFile() throws Exception {
        choose();
        press(a, "Extract audio");
        ServiceController<ExportService> service = serve();
        until(() -> exports().length == 1);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Cancel", n.actions[0].title.toString());
        assertEquals("cancel", shadowOf(n.actions[0].actionIntent).getSavedIntent().getAction());
        Intent open = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        a = Robolectric.buildActivity(MainActivity.class, open).setup().get();
        assertNotNull(text(a, "Exporting… 0%"));
        press(a, "Cancel export");
        service.withIntent(shadowOf(a).getNextStartedService()).startCommand(0, 2);
        until(() -> text(a, "Export cancelled. Your source file is unchanged.") != null);
        assertEquals(0, exports().length);
    }

    @Test public void rejectsAMissingVideoAndBadTimes() throws Exception {
        press(a, "Compress video");
        assertEquals("Choose a video first.", dialogMessage());
        choose();
        type("Clip end in seconds", "");
        press(a, "Extract audio");
        assertEquals("Enter times in seconds, such as 12.500.", dialogMessage());
        type("Clip start in seconds", "1.5"); type("Clip end in seconds", "1.0");
        press(a, "Extract audio");
        assertEquals("Choose at least 0.1 seconds, within the recording.", dialogMessage());
        assertNull(shadowOf(a).getNextStartedService());
    }

    @Test public void aServiceThatEndsEarlyLeavesItsReason() throws Exception {
        choose();
        press(a, "Extract audio");
        serve().get().onTimeout(0, 0);
        until(() -> text(a, "Android ended this long-running export.") != null);
        press(a, "Extract audio");
        serve().destroy();
        until(() -> text(a, "Export was interrupted.") != null);
        a.getSharedPreferences(ExportService.STATE, 0).edit().putString("status", "working").apply();
        until(() -> text(a, "The last export stopped before it finished.") != null);
    }
}
