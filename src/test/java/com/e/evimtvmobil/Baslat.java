/*
 * Runs the real app against a local FTP server for a set time and prints what happened, with no
 * assertions. It serves the folder from -Dklasor, answers the first-launch IP dialog with -Dadres,
 * and keeps the main looper running until the -Dsaniye deadline. It then prints the saved
 * Serverip, the device's RTvMobil files, the VideoView path and the server folder's files.
 */
package com.e.evimtvmobil;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.robolectric.Shadows.shadowOf;

import android.provider.Settings;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tvsunucu.TvSunucu;

// Starts the app as a device would, with Robolectric as the host and the server stand-in from stubs/.
// Run on request only: mvn -B test -Dtest=Baslat -Dklasor=FOLDER [-Dadres=127.0.0.1] [-Dsaniye=10]
@RunWith(RobolectricTestRunner.class)
public class Baslat {

    @Test
    public void baslat() throws Exception {
        String adres = System.getProperty("adres", "127.0.0.1");
        File klasor = new File(System.getProperty("klasor"));
        // Fixes the device id to cihaz1, the name MainActivityTest expects in the file the app
        // writes to TvDosya (cihaz1.gnc).
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "cihaz1");
        TvSunucu sunucu = new TvSunucu(adres, klasor);
        sunucu.start();
        try {
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            MainActivity activity = controller.get();
            MainActivityTest.ipGir(adres, BUTTON_POSITIVE);
            // The deadline comes from -Dsaniye, default 10, so it is now plus 10000 ms; the loop
            // idles the main looper every 100 ms so that work posted from background threads runs.
            long son = System.currentTimeMillis() + 1000L * Integer.getInteger("saniye", 10);
            while (System.currentTimeMillis() < son) {
                Thread.sleep(100);
                MainActivityTest.idle();
            }
            controller.pause();
            System.out.println("Serverip: " + MainActivityTest.serverip(activity));
            listele(new File(activity.localpath, "RTvMobil"));
            System.out.println("VideoView: " + shadowOf(activity.videoview).getVideoPath());
            listele(klasor);
        } finally {
            // Stops the server even when the run fails, which frees port 54001 for the next run.
            sunucu.stop();
        }
    }

    static void listele(File kok) throws Exception {
        try (Stream<Path> dosyalar = Files.walk(kok.toPath())) {
            dosyalar.filter(Files::isRegularFile).forEach(dosya -> System.out.println(dosya + " " + dosya.toFile().length()));
        }
    }
}
