/*
 * Plays a locally stored video full screen, muted and looping, and refreshes that video from an
 * FTP server about once a minute. The server address is kept under connection/Serverip in
 * RTvMobil/Ayar.ini inside the app's external files directory, and the user is asked for it when
 * it is empty. A background thread downloads video.mp4 into video1.mp4 and uploads a per-device
 * .gnc marker file. When the transfer completes, a main-thread Handler calls Videostart, which
 * copies video1.mp4 over video.mp4 and reloads the player. While the activity is paused, MyService
 * runs; onResume stops it again.
 */
package com.e.evimtvmobil;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import it.sauronsoftware.ftp4j.FTPAbortedException;
import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferException;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;
import it.sauronsoftware.ftp4j.FTPIllegalReplyException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import org.ini4j.Wini;

public class MainActivity extends AppCompatActivity {
    VideoView videoview;
    String ip = "";
    String localpath = "";
    /**
     * Replaced with a new instance on every download run, so it only refers to the connection of
     * the latest thread.
     */
    public FTPClient client; // define object
    /**
     * Size of this device's marker file on the server; 0 or less means the video must be fetched
     * again.
     */
    public long getfilesize = 0;
    /**
     * Device identifier, used as the name of the .gnc marker file both locally and on the server.
     */
    String cihazid = "";
    Timer timer;
    /**
     * Current download thread, checked by Videoindir so that at most one download runs at a time.
     */
    Thread indirme;
    /**
     * Set to 1 only by the "Tamamen kapat" button, so onPause skips starting MyService. onResume
     * resets it to 0.
     */
    Integer Servisdurduruldumu = 0;
    /**
     * Countdown value shown as the exit dialog's title.
     */
    Integer mesajsayimi = 0;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);

    }

    /**
     * From Android 10 (Q) on, always returns ANDROID_ID. On older versions it prefers the
     * telephony device id and falls back to ANDROID_ID when that id is null.
     */
    public String getDeviceId(Context context) {

        String deviceId;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {

            deviceId = android.provider.Settings.Secure.getString(
                    context.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID);

        } else {

            final TelephonyManager mTelephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

            if (mTelephony.getDeviceId() != null) {

                deviceId = mTelephony.getDeviceId();

            } else {

                deviceId = android.provider.Settings.Secure.getString(
                        context.getContentResolver(),
                        android.provider.Settings.Secure.ANDROID_ID);
            }


        }
        return deviceId;
    }

    @Override
    public void onBackPressed() {
        kapatmaonay();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Stops the periodic download timer, then starts MyService unless the user chose a full close,
     * so the activity is brought back to the front.
     */
    @Override
    public void onPause() {
        super.onPause();
        timer.cancel();
        if (Servisdurduruldumu == 0) {
            System.out.println("onPause:***********************************************************************************");
            startService();
        }
        videoview.stopPlayback();
    }

    @Override
    public void onResume() {
        super.onResume();
        System.out.println("onResume:***********************************************************************************");
        Servisdurduruldumu = 0;
        // The relaunch service is stopped while the activity is visible, because the activity now
        // does the work itself.
        stopService();
        videoview.resume();

        // A new Timer is needed on each resume because onPause cancels the old one, and a
        // cancelled Timer cannot schedule again.
        timer = new Timer();
        TimerTask t = new TimerTask() {

            @Override
            public void run() {
                System.out.println("main:*******************************************************************************************");
                Videoindir();
            }

        };

        // First download check after 1 s, then every 60 s.
        timer.scheduleAtFixedRate(t, 1000, 60000);
    }

    /**
     * Shows the exit dialog, which cannot be cancelled and closes itself after about ten seconds
     * unless a button is pressed.
     */
    public void kapatmaonay() {
        // Starts at 11 so the first tick, which CountDownTimer fires at start, shows 10.
        mesajsayimi = 11;

        AlertDialog.Builder dialog = new AlertDialog.Builder(this).setTitle("10").setMessage("Bu Ekrandan Programın Sürekli Açılmaması İçin Kapatma ve İp Adres Değişikliği Yapabilirsiniz");

        dialog.setPositiveButton("Tamamen kapat", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Servisdurduruldumu = 1;
                finish();

            }
        });

        dialog.setNegativeButton("İp Adres Girişi", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ipgirisi();
            }
        });
        dialog.setCancelable(false);
        final AlertDialog alert = dialog.create();
        alert.show();

        // Runs 10 s in 1 s steps. Each tick lowers the title by one, and onFinish resets the
        // counter and dismisses the dialog.
        CountDownTimer waitTimer = new CountDownTimer(10000, 1000) {

            public void onTick(long millisUntilFinished) {
                mesajsayimi--;
                alert.setTitle(String.valueOf(mesajsayimi));
            }

            public void onFinish() {
                mesajsayimi = 11;
                alert.dismiss();
            }
        };
        waitTimer.start();

    }

    public void startService() {
        Intent serviceIntent = new Intent(getApplicationContext(), MyService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startService(serviceIntent);
        } else {
            startService(serviceIntent);
        }
    }

    public void stopService() {
        Intent serviceIntent = new Intent(getApplicationContext(), MyService.class);
        stopService(serviceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Keeps the screen on, shows the activity over the lock screen and wakes the display, so
        // the video stays visible without user action.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        localpath = getExternalFilesDir(null).getAbsolutePath();

        cihazid = getDeviceId(this);

        Servisdurduruldumu = 0;

        videoview = findViewById(R.id.video1);

        File Folder1 = new File(localpath, "RTvMobil");

        // On first run only, while the folder is missing, creates it together with an INI file
        // holding an empty Serverip entry.
        if (!Folder1.exists()) {
            try {
                Folder1.mkdir();
            } catch (Exception e) {
                Toast.makeText(this, "CreateDir: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            try {
                File ayarfile = new File(localpath, "RTvMobil/Ayar.ini");
                FileWriter writer = new FileWriter(ayarfile);
                writer.append("");
                writer.flush();
                writer.close();
            } catch (IOException e) {
                Toast.makeText(this, "Createini: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }

            try {
                Wini ini = new Wini(new File(localpath, "RTvMobil/Ayar.ini"));
                ini.put("connection", "Serverip", "");
                ini.store();
            } catch (IOException e) {
                Toast.makeText(this, "Writeini: " + e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        try {
            Wini ini = new Wini(new File(localpath, "RTvMobil/Ayar.ini"));
            ip = ini.get("connection", "Serverip");
            // Removes any literal "null" text from the stored value before it is compared with the
            // empty string.
            ip = ip.replace("null", "");
        } catch (IOException e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }

        // With no saved address, asks for one. Videostart still runs, playing any video already on
        // disk.
        if (ip.equals("")) {
            ipgirisi();
        }

        Videostart();

    }

    /**
     * Shows an input dialog prefilled with the saved address. "Tamam" saves the text and updates
     * the ip field used by the next download run.
     */
    void ipgirisi() {
        final EditText txtUrl = new EditText(this);

        txtUrl.setHint("Server İp Adress");

        try {
            Wini ini = new Wini(new File(localpath, "RTvMobil/Ayar.ini"));
            ip = ini.get("connection", "Serverip");
            ip = ip.replace("null", "");
            txtUrl.setText(ip);
        } catch (IOException e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }

        new AlertDialog.Builder(this).setMessage("İp Adres Giriniz").setView(txtUrl).setPositiveButton("Tamam", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ip = txtUrl.getText().toString();
                ipkaydet(ip);
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).show();
    }

    /**
     * Rewrites only the Serverip key in Ayar.ini. IO errors are shown as a toast.
     */
    void ipkaydet(String ipno) {
        try {
            Wini ini = new Wini(new File(localpath, "RTvMobil/Ayar.ini"));
            ini.put("connection", "Serverip", ipno);
            ini.store();
        } catch (IOException e) {
            Toast.makeText(this, String.valueOf(e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Copies in 1 KB chunks until read returns -1 at end of file. An existing target is
     * overwritten, and both streams are closed by try-with-resources.
     */
    public void copyFile(File sourceLocation, File targetLocation) throws FileNotFoundException, IOException {
        try (InputStream in = new FileInputStream(sourceLocation);
             OutputStream out = new FileOutputStream(targetLocation)) {
            byte[] buf = new byte[1024];
            int len;
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * Returning true marks the error as handled, so VideoView shows no error dialog and playback
     * just stops.
     */
    private MediaPlayer.OnErrorListener mOnErrorListener = new MediaPlayer.OnErrorListener() {
        public boolean onError(MediaPlayer mp, int what, int extra) {
            return true;
        }
    };

    /**
     * Runs once VideoView has prepared the file set by Videostart: mutes both channels, loops, and
     * starts playback.
     */
    private MediaPlayer.OnPreparedListener PreparedListener = new MediaPlayer.OnPreparedListener() {
        public void onPrepared(MediaPlayer m) {
            try {
                m.setVolume(0, 0);
                m.setLooping(true);
                m.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Promotes a freshly downloaded video1.mp4 to video.mp4 and then deletes it, so a download
     * never overwrites the file being played. The delete runs only after a successful copy.
     */
    void Videostart() {

        videoview.stopPlayback();

        File file2 = new File(localpath, "RTvMobil/video1.mp4");
        if (file2.exists()) {
            try {
                copyFile(new File(localpath, "RTvMobil/video1.mp4"), new File(localpath, "RTvMobil/video.mp4"));
                file2.delete();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        File file1 = new File(localpath, "RTvMobil/video.mp4");
        // With no video yet, nothing is loaded; a later completed download calls this method
        // again.
        if (!file1.exists()) {
            return;
        }

        // Setting the path makes VideoView prepare the file asynchronously; playback starts in
        // PreparedListener.
        videoview.setVideoPath(localpath + "/RTvMobil/video.mp4");

        videoview.setOnErrorListener(mOnErrorListener);

        videoview.setOnPreparedListener(PreparedListener);

        videoview.requestFocus();
    }

    /**
     * Starts a thread that connects to the saved ip on port 54001 in passive mode and decides
     * whether to fetch the video.
     */
    void Videoindir() {

        if (indirme != null && indirme.isAlive()) {
            return;
        }

        indirme = new Thread(new Runnable() {

            public void run() {

                client = new FTPClient();  // creating a ftp client
                client.setPassive(true);

                File file1 = new File(localpath, "RTvMobil/video.mp4");

                try {
                    client.connect(ip, 54001);
                    if (client.isConnected()) {
                        client.login("FTP_USER", "FTP_PASSWORD");
                    }


                    if (client.isAuthenticated()) {

                        // the server keeps a marker file per device once it has fetched the video
                        try {
                            // The server answers FTPException when no marker exists, which is
                            // treated as size 0.
                            getfilesize = client.fileSize("/TvDosya/" + cihazid + ".gnc");

                        } catch (FTPException e) {
                            getfilesize = 0;
                        }

                        // A missing local video forces a download even if the server already has
                        // the marker.
                        if (!file1.exists()) {
                            getfilesize = 0;
                        }

                        // Example: marker size 230 and video.mp4 present means nothing is fetched.
                        // Marker missing, or video.mp4 deleted, means download, write and upload.
                        if (getfilesize <= 0) {

                            client.changeDirectory("/TvDosya");

                            // Downloads to video1.mp4. MyTransferListener.completed then triggers
                            // Videostart on the main thread to swap it in.
                            File fs2 = new File(localpath, "RTvMobil/video1.mp4");

                            client.download(
                                    "video.mp4",
                                    fs2,
                                    new MyTransferListener()
                            );

                            // Writes the local marker file that is then uploaded under the same
                            // name into /TvDosya.
                            try (FileWriter out = new FileWriter(new File(localpath, "RTvMobil/" + cihazid + ".gnc"))) {
                                out.write(cihazid + " 2222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222222");
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            client.changeDirectory("/TvDosya");

                            client.upload(new File(localpath, "RTvMobil/" + cihazid + ".gnc"));
                        }

                    }
                } catch (IOException | FTPIllegalReplyException | FTPException | FTPAbortedException | FTPDataTransferException e) {
                } finally {
                    // Runs after success or failure. Errors above are dropped silently, so the
                    // next timer tick simply retries.
                    if (client.isConnected()) {
                        try {
                            client.disconnect(true);
                        } catch (IOException | FTPIllegalReplyException | FTPException e) {

                        }
                    }
                }
            }
        });
        indirme.start();
    }

    /**
     * Created with the activity on the main thread, so handleMessage runs there and can touch the
     * VideoView.
     */
    Handler FtpTransferCompleted_event = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Videostart();
        }
    };

    /**
     * Passed to each download. Only completed has an effect; started builds a message without
     * sending it, and the other callbacks are empty.
     */
    public class MyTransferListener implements FTPDataTransferListener {

        int percent = 0;

        public void started() {
            Message msg = Message.obtain();
            msg.arg1 = 0;
        }

        public void transferred(int length) {

        }

        /**
         * Sends an empty message whose only purpose is to run Videostart on the main thread.
         */
        public void completed() {
            Message msg = Message.obtain();
            msg.arg1 = 0;
            FtpTransferCompleted_event.sendMessage(msg);
        }

        public void aborted() {

        }

        public void failed() {

        }
    }
}
