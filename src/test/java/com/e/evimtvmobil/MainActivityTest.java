package com.e.evimtvmobil;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.provider.Settings;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.ini4j.Wini;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import it.sauronsoftware.ftp4j.FTPClient;
import tvsunucu.TvSunucu;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs every task queued on the main looper; clicks and background callbacks only take effect
     * on the UI after this.
     */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles first, so a dialog shown by a posted task is already the latest one.
     */
    static AlertDialog sonDialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * The EditText is the first child of the dialog's custom-view frame; if the dialog layout
     * changes, this cast fails.
     */
    static EditText ipKutusu(AlertDialog dialog) {
        return (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
    }

    /**
     * The button chosen decides the outcome: the positive button saves the IP and the negative one
     * leaves the saved value unchanged (see ipTamamIleKaydedilirCancelIleKalir).
     */
    static void ipGir(String ip, int button) {
        AlertDialog dialog = sonDialog();
        ipKutusu(dialog).setText(ip);
        dialog.getButton(button).performClick();
        idle();
    }

    /**
     * Reads key Serverip of section connection; on first launch it is the empty string.
     */
    static String serverip(MainActivity activity) throws Exception {
        return new Wini(new File(activity.localpath, "RTvMobil/Ayar.ini")).get("connection", "Serverip");
    }

    /**
     * Polls up to 150 times with 100 ms sleeps, about 15 s, idling between checks so results
     * posted to the main thread arrive; the final assert fails if the condition never holds.
     */
    static void bekle(BooleanSupplier kosul) throws InterruptedException {
        for (int i = 0; i < 150 && !kosul.getAsBoolean(); i++) {
            Thread.sleep(100);
            idle();
        }
        assertTrue(kosul.getAsBoolean());
    }

    @Test
    public void ilkAcilisAyarYazarVeIpSorar() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        int flags = activity.getWindow().getAttributes().flags;
        assertTrue((flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertTrue((flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("", serverip(activity));
        AlertDialog dialog = sonDialog();
        assertTrue(dialog.isShowing());
        assertEquals("İp Adres Giriniz", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertNull(shadowOf(activity.videoview).getVideoPath());
    }

    @Test
    public void ipTamamIleKaydedilirCancelIleKalir() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ipGir("127.0.0.1", BUTTON_POSITIVE);
        assertEquals("127.0.0.1", serverip(activity));

        // Choosing the negative button on the close dialog reopens the IP dialog, already filled
        // with the saved IP.
        activity.onBackPressed();
        sonDialog().getButton(BUTTON_NEGATIVE).performClick();
        assertEquals("127.0.0.1", ipKutusu(sonDialog()).getText().toString());
        ipGir("127.0.0.2", BUTTON_NEGATIVE);
        assertEquals("127.0.0.1", serverip(activity));
        controller.pause();

        // With an IP already saved, a fresh launch shows no dialog, so the count of shown dialogs
        // stays the same.
        int gosterilen = ShadowDialog.getShownDialogs().size();
        Robolectric.buildActivity(MainActivity.class).setup().pause();
        assertEquals(gosterilen, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void geriTusuKapatmaSorar() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        activity.onBackPressed();
        AlertDialog dialog = sonDialog();
        TextView baslik = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // The title counts down once per second from 10, and after the remaining seconds the
        // dialog closes by itself.
        assertEquals("10", baslik.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("9", baslik.getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertFalse(dialog.isShowing());

        activity.onBackPressed();
        sonDialog().getButton(BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
        controller.pause();
        // Pausing a finishing activity starts no service, unlike the plain pause in the next test.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

        MainActivity ikinci = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(ikinci.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertTrue(ikinci.isFinishing());
    }

    @Test
    public void arkayaGecinceServisUygulamayiOneGetirir() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        controller.pause();
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(MyService.class.getName(), application.getNextStartedService().getComponent().getClassName());
        controller.resume();
        assertEquals(MyService.class.getName(), application.getNextStoppedService().getComponent().getClassName());

        // startCommand(0, 1) passes flags 0 and start id 1; the activity start comes later from
        // another thread, hence bekle.
        ServiceController<MyService> servis = Robolectric.buildService(MyService.class).create().startCommand(0, 1);
        bekle(() -> application.peekNextStartedActivity() != null);
        Intent intent = application.getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        int bayraklar = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        assertEquals(bayraklar, intent.getFlags() & bayraklar);
        servis.destroy();
    }

    @Test
    public void videoSunucudanIndirilirVeOynatilir() throws Exception {
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "cihaz1");
        File klasor = Files.createTempDirectory("sunucu").toFile();
        File tvDosya = new File(klasor, "TvDosya");
        tvDosya.mkdir();
        // Holds all 256 byte values followed by CR LF LF CR, 260 bytes in all, so a transfer that
        // changes line endings or high bytes would fail the assertArrayEquals.
        byte[] video = new byte[260];
        for (int i = 0; i < 256; i++) {
            video[i] = (byte) i;
        }
        System.arraycopy("\r\n\n\r".getBytes(), 0, video, 256, 4);
        Files.write(new File(tvDosya, "video.mp4").toPath(), video);
        TvSunucu sunucu = new TvSunucu("127.0.0.1", klasor);
        sunucu.start();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            ipGir("127.0.0.1", BUTTON_POSITIVE);
            File cihazVideo = new File(activity.localpath, "RTvMobil/video.mp4");
            // cihaz1.gnc, named after ANDROID_ID, appears in the served folder when the device
            // writes it there; the test waits for it and for the local copy together.
            bekle(() -> new File(tvDosya, "cihaz1.gnc").exists() && cihazVideo.exists());
            bekle(() -> !activity.client.isConnected());
            assertArrayEquals(video, Files.readAllBytes(cihazVideo.toPath()));
            assertFalse(new File(activity.localpath, "RTvMobil/video1.mp4").exists());
            assertEquals(cihazVideo.getPath(), shadowOf(activity.videoview).getVideoPath());
            // ShadowMediaPlayer needs MediaInfo registered for this path, otherwise prepare()
            // fails.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cihazVideo.getPath()), new ShadowMediaPlayer.MediaInfo());
            MediaPlayer player = new MediaPlayer();
            player.setDataSource(cihazVideo.getPath());
            player.prepare();
            // Runs the app's prepared listener, which must set looping, start playback and mute
            // the left channel.
            shadowOf(activity.videoview).getOnPreparedListener().onPrepared(player);
            assertTrue(player.isLooping() && player.isPlaying());
            assertEquals(0f, shadowOf(player).getLeftVolume(), 0f);
            controller.pause().resume();
            assertEquals(ShadowVideoView.RESUME, shadowOf(activity.videoview).getCurrentVideoState());
            // Deleting the file and waiting shows that the device writes it again while running.
            new File(tvDosya, "cihaz1.gnc").delete();
            bekle(() -> new File(tvDosya, "cihaz1.gnc").exists());
            controller.pause();

            // The server copy now has 3 bytes instead of 260; a new launch reads the remote size,
            // yet the local copy must stay the original and no video1.mp4 may appear.
            Files.write(new File(tvDosya, "video.mp4").toPath(), new byte[] {1, 2, 3});
            MainActivity ikinci = Robolectric.buildActivity(MainActivity.class).setup().get();
            bekle(() -> ikinci.getfilesize > 0);
            Thread.sleep(500);
            idle();
            assertArrayEquals(video, Files.readAllBytes(cihazVideo.toPath()));
            assertFalse(new File(activity.localpath, "RTvMobil/video1.mp4").exists());
            ikinci.timer.cancel();
        } finally {
            sunucu.stop();
        }
    }

    @Test
    public void indirmeSurerkenYenisiBaslamaz() throws Exception {
        // The socket is bound but accept is never called; the backlog lets the client connect, but
        // it gets no greeting and stays blocked in its first download.
        try (ServerSocket cevapsiz = new ServerSocket(54001, 5, InetAddress.getByName("127.0.0.1"))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ipGir("127.0.0.1", BUTTON_POSITIVE);
            bekle(() -> activity.client != null);
            FTPClient ilk = activity.client;
            activity.Videoindir();
            Thread.sleep(500);
            // A second Videoindir call during that download must not replace the client object.
            assertSame(ilk, activity.client);
            activity.timer.cancel();
        }
    }
}
