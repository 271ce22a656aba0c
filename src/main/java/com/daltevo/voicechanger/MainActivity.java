/*
 * Records microphone audio to a WAV file in an app folder on external storage, converts it with a
 * pitch chosen from a spinner, and plays or shares the converted file. Startup runs from onCreate
 * through a storage permission check to initUi, which builds the screen, loads the native
 * libraries, wires the buttons and, when online, loads a banner and fetches an XML list of
 * promoted apps with Volley. The record, play and share handlers share state through storagePath,
 * pitch, voiceName and isRecording. The recorder's output.wav is the converter's input, and a
 * timestamped file named after the voice is its output. The static apps list is filled
 * asynchronously and feeds the exit dialog that back opens when online.
 */
package com.daltevo.voicechanger;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * On Android M and later, onCreate defers initUi until storage permission is held, so every field
 * initUi sets (views, storagePath, audioManager, pulseAnimation) stays null until then.
 */
@SuppressLint("NewApi")
public class MainActivity extends AppCompatActivity implements OnSeekBarChangeListener {

    /**
     * Request codes passed to requestPermissions; onRequestPermissionsResult switches on them to
     * route a storage result to initUi and a microphone result to startRecording, so the two must
     * stay distinct.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 120;
    private static final int MY_PERMISSION_REQUEST_RECORD_AUDIO = 123;

    /**
     * Copied from Build.VERSION.SDK_INT in onCreate; the record button reads it to decide whether
     * a runtime microphone check is needed.
     */
    int sdkVersion;
    private ExtAudioRecorder recorder;
    private AudioManager audioManager;
    /**
     * True between a started and a stopped recording; startRecording ignores clicks while it is
     * set, and the stop button and onDestroy only touch recorder when it is set.
     */
    private boolean isRecording = false;
    private Spinner voiceSpinner;

    /**
     * Value handed to AudioProcessor.Converter.process; 0 doubles as "no voice chosen yet", which
     * is why play refuses to convert at 0 and why the normal voice entry uses 0.1 instead.
     */
    private float pitch = 0f;
    MediaPlayer mediaPlayer;
    private File appDir;

    /**
     * Folder prefix for every audio file; initUi gives it a trailing slash so that storagePath +
     * "output.wav" lands inside the folder, while makeDir briefly sets it without one.
     */
    private String storagePath;
    private int screenWidth, screenHeight;
    private Dialog exitDialog;


    private String libPath = "/data/data/com.daltevo.voicechanger/lib/libvideokit.so";
    /**
     * Base name of the converted file, null until the spinner reports a selection; it carries a
     * timestamp, so each selection names a fresh file that play or share must produce by
     * converting.
     */
    private String voiceName = null;
    private VoiceState voiceState = new VoiceState();
    private int dialogWidth, dialogHeight;
    private ProgressDialog progressDialog;

    ImageView recordButton, stopButton, playButton, shareButton;
    RelativeLayout buttonsLayout, spinnerLayout;
    Animation pulseAnimation;
    /**
     * Static reference to the activity set in onCreate; the share button's toasts use it.
     */
    static Context context;


    final Handler handler = new Handler();
    /**
     * Connectivity snapshot taken in onCreate and again in initUi; it decides whether the ad and
     * promoted apps load and whether back opens the exit dialog or finishes.
     */
    private Boolean isOnline = false;
    ConnectionDetector connectionDetector;
    /**
     * Spinner labels whose order must match the position branches in onItemSelected, index 0 for
     * Robot 1 through index 12 for Mosquito.
     */
    ArrayList<String> voiceNames = new ArrayList<>(Arrays.asList("Robot 1", "Robot 2", "Robot 3", "Robot 4", "Normal Voice", "Alien", "Children 1", "Children 2",
            "Parrot 1", "Parrot 2", "Chipmunks", "Mouse", "Mosquito"));


    /**
     * Promoted apps for the exit dialog; initUi replaces it with an empty list and the Volley
     * response appends to it later, so it may still be empty when the dialog opens.
     */
    public static ArrayList<AppInfo> apps = new ArrayList<>();
    public static ArrayList<AppInfo> appList = new ArrayList<>();
    /**
     * Package names of non-system apps, filled in initUi before the XML request so
     * loadUndowloadedApp can filter against them.
     */
    public static ArrayList<String> installedPackageIds = new ArrayList<>();

    /**
     * A package counts as a system app when the FLAG_SYSTEM bit is set in its application flags;
     * getInstalledApps skips those.
     */
    private static boolean isSystemApp(PackageInfo pInfo) {
        return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    String xmlUrl = "http://promo.example/tools1.xml";

    /**
     * Returns the value of the first child node of the first element named tag, so
     * <name>Foo</name> gives Foo. A missing tag makes item(0) null and the call throws, which the
     * catch in onResponse absorbs, dropping the whole parse.
     */
    private static String getXmlValue(String tag, Element element) {
        NodeList nodes = element.getElementsByTagName(tag).item(0).getChildNodes();
        Node node = nodes.item(0);
        return node.getNodeValue();
    }

    /**
     * Shows the banner container, shrinks the spacer above it, adds a new banner AdView to the
     * frame and requests an ad. Any exception, such as a missing view, is only logged, so initUi
     * carries on.
     */
    public void displayAd() {
        try {


            LinearLayout ll = (LinearLayout) findViewById(R.id.banner_lay);
            ll.setVisibility(View.VISIBLE);
            RelativeLayout bannerSpace = (RelativeLayout) findViewById(R.id.bannerspace_main);

            bannerSpace.getLayoutParams().height = SplashScreen.dpToPx(5);
            // Create an ad.
            AdView adView = new AdView(this);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(this.getResources().getString(R.string.Banner_Ad_id));

            FrameLayout adContainer = (FrameLayout) findViewById(R.id.banner_main);

            adContainer.addView(adView);

            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);


            Log.e("adview", adView.getAdUnitId());
        } catch (Exception e) {
            Log.e("Info", "MainActivity Ad Display Error" + e.getMessage());
        }


    }

    /**
     * Set just before the app settings screen opens, so that onResume, which runs when the user
     * comes back, knows to check the storage permission again.
     */
    boolean returnedFromSettings = false;

    /**
     * When RECORD_AUDIO is missing, requests it and returns false, leaving
     * onRequestPermissionsResult to start recording on approval. When it is granted, starts
     * recording at once and returns true. The rationale call's result is discarded, so the request
     * is always made.
     */
    private boolean checkRecordPermission() {

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.RECORD_AUDIO);

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    MY_PERMISSION_REQUEST_RECORD_AUDIO);
            return false;
        } else {
            startRecording();
        }
        return true;
    }

    /**
     * Creates a recorder writing to output.wav in storagePath, the file play and share later read
     * as conversion input. A second click while recording does nothing, and the icons swap to show
     * recording is active.
     */
    private void startRecording() {
        if (!isRecording) {

            recorder = ExtAudioRecorder.getInstanse(false);
            String path = storagePath + "output.wav";
            recorder.setOutputFile(path);
            recorder.prepare();
            recorder.start();
            isRecording = true;

            recordButton.setImageResource(R.drawable.record2);

            stopButton.setImageResource(R.drawable.stop1);
            Toast.makeText(getApplicationContext(), "Recording....", Toast.LENGTH_SHORT).show();

        }
    }

    /**
     * Dialog that cannot be cancelled, shown after a denial: Ok opens this app's system settings
     * page and sets returnedFromSettings so onResume checks again, and Exit finishes the activity.
     * Lollipop and later get the material alert theme.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        builder.setCancelable(false);
        builder.setTitle("App requires  permissions to work perfectly..!");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                returnedFromSettings = true;
                dialog.dismiss();
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", MainActivity.this.getPackageName(), null));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                MainActivity.this.startActivity(i);
            }
        });

        builder.setNegativeButton("Exit", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                MainActivity.this.finish();
            }
        });

        builder.show();
    }


    /**
     * Lists the package name of every installed package whose FLAG_SYSTEM bit is clear, logging
     * each one; flags 0 asks only for basic package info.
     */
    public static ArrayList<String> getInstalledApps(Context context) {
        ArrayList<String> res = new ArrayList<String>();
        List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
        for (int i = 0; i < packs.size(); i++) {
            PackageInfo p = packs.get(i);

            if ((!isSystemApp(p))) {
                String packageName = p.packageName;
                Log.e("       PackageName   ", " info  " + packageName);
                res.add(packageName);
            }

        }
        return res;
    }

    /**
     * Keeps the apps that are not installed. The package id is the text after the first '=' in the
     * store URL, so a link ending in id=com.foo.bar yields com.foo.bar, which is checked against
     * installedPackageIds. A URL without '=' throws on index 1. Order is kept, and empty input
     * gives an empty list.
     */
    public static ArrayList<AppInfo> loadUndowloadedApp(ArrayList<AppInfo> loadedItems) {
        ArrayList<AppInfo> undownloadedApps = new ArrayList<AppInfo>();
        String url;
        if (loadedItems.size() > 0) {
            for (int i = 0; i < loadedItems.size(); i++) {
                url = loadedItems.get(i).getAppUrl().split("=")[1];
                Log.e("info ", "URl==>" + url);
                if (!installedPackageIds.contains(url)) {
                    undownloadedApps.add(loadedItems.get(i));
                }

            }
        }
        return undownloadedApps;

    }

    /**
     * Builds the whole screen and needs storage access, since it creates the app folder and sets
     * storagePath. It is called from onCreate, the permission callback and onResume, and each call
     * inflates the layout again and rewires every listener.
     */
    @SuppressLint("ClickableViewAccessibility")
    void initUi() {
        setContentView(R.layout.activity_main);


        Toolbar tb = (Toolbar) findViewById(R.id.toolbar);

        tb.setTitle(getResources().getString(R.string.app_name));

        tb.setTitleTextColor(Color.WHITE);

        setSupportActionBar(tb);
        // makeDir runs before storagePath is rebuilt with a trailing slash further down, so its
        // value without the slash only names the directory itself.
        makeDir();

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        screenHeight = metrics.heightPixels;
        screenWidth = metrics.widthPixels;


        // The native libraries load here, before any button can start a conversion through
        // AudioProcessor.
        System.loadLibrary("soundtouch");
        System.loadLibrary("soundstretch");
        System.loadLibrary("ffmpeginvoke");

        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);


        // Scales between 100% and 90% around the view centre every 300 ms, reversing forever, to
        // pulse the exit dialog's app icons.
        pulseAnimation =
                new ScaleAnimation(1.0f, 0.9f, 1.0f, 0.9f, Animation.RELATIVE_TO_SELF, 0.5f,
                        Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnimation.setDuration(300);
        pulseAnimation.setInterpolator(new LinearInterpolator());
        pulseAnimation.setRepeatCount(Animation.INFINITE);
        pulseAnimation.setRepeatMode(Animation.REVERSE);


        // Sizes come from the screen: on 1080x1920 the button row is 1920/6 = 320 px tall, each
        // button 1920/8 = 240 px square, and the spinner 1080 - 180 = 900 px wide by 1920/16 = 120
        // px tall.
        buttonsLayout = (RelativeLayout) findViewById(R.id.buttons_Layout);
        buttonsLayout.getLayoutParams().height = screenHeight / 6;

        spinnerLayout = (RelativeLayout) findViewById(R.id.spinner_layout);
        spinnerLayout.getLayoutParams().width = screenWidth - screenWidth / 6;
        spinnerLayout.getLayoutParams().height = screenHeight / 16;


        recordButton = (ImageView) findViewById(R.id.record_image);
        recordButton.getLayoutParams().width = screenHeight / 8;
        recordButton.getLayoutParams().height = screenHeight / 8;

        recordButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Only Android M and later need the runtime check; older versions grant the
                // microphone at install time.
                if (sdkVersion >= android.os.Build.VERSION_CODES.M) {
                    checkRecordPermission();
                } else {
                    startRecording();
                }
            }
        });

        stopButton = (ImageView) findViewById(R.id.stop_image);
        stopButton.getLayoutParams().width = screenHeight / 8;
        stopButton.getLayoutParams().height = screenHeight / 8;

        stopButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {


                // Stop acts only while a recording runs, so repeated taps cannot stop or release
                // the recorder twice.
                if (isRecording) {
                    recorder.stop();
                    recorder.release();
                    isRecording = false;
                    recordButton.setImageResource(R.drawable.record1);
                    stopButton.setImageResource(R.drawable.stop2);
                    Toast.makeText(getApplicationContext(), "recording stopped....", Toast.LENGTH_SHORT).show();
                }


            }
        });

        playButton = (ImageView) findViewById(R.id.play_image);
        playButton.getLayoutParams().width = screenHeight / 8;
        playButton.getLayoutParams().height = screenHeight / 8;

        playButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {


                // Play needs an existing recording and a chosen voice; conversion and playback run
                // on a worker thread while the progress dialog shows.
                File file = new File(storagePath + "output.wav");
                boolean exist = file.exists();
                if (exist) {

                    if (pitch != 0.0) {

                        progressDialog = new ProgressDialog(MainActivity.this);
                        progressDialog.setTitle("Changing Voice:");
                        progressDialog.setMessage("Converting Voice ...........");
                        progressDialog.show();

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                String tempWavPath = storagePath + "output.wav";
                                String ouputPath = storagePath + voiceName + ".wav";

                                // Converts into voiceName.wav again on every tap. The boolean
                                // result is ignored here, so a missing output only shows up as an
                                // IOException when the player prepares.
                                AudioProcessor.Converter.process(tempWavPath, ouputPath, 0f, pitch, 0f);
                                progressDialog.dismiss();
                                // Any previous player is stopped and released before a new one is
                                // built, so only one MediaPlayer exists at a time.
                                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                                    mediaPlayer.stop();
                                }
                                if (mediaPlayer != null) {
                                    mediaPlayer.release();
                                }
                                try {
                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setDataSource(storagePath + voiceName + ".wav");
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (IllegalArgumentException e) {

                                    e.printStackTrace();
                                } catch (SecurityException e) {

                                    e.printStackTrace();
                                } catch (IllegalStateException e) {

                                    e.printStackTrace();
                                } catch (IOException e) {

                                    e.printStackTrace();
                                    // Toasts must be shown on the UI thread, so the failure
                                    // message is posted back through runOnUiThread.
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(MainActivity.this, "Cannot play the changed voice", Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }).start();


                    } else {
                        Toast.makeText(MainActivity.this, "Please select the voice type", Toast.LENGTH_LONG).show();


                    }

                } else {
                    Toast.makeText(MainActivity.this, "Please record the voice", Toast.LENGTH_LONG).show();
                }
            }
        });
        shareButton = (ImageView) findViewById(R.id.share_image);
        shareButton.getLayoutParams().width = screenHeight / 8;
        shareButton.getLayoutParams().height = screenHeight / 8;

        shareButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View v) {

                // Share needs a voice selection. If the file for the current voiceName is not
                // written yet, it is converted on a worker thread and this same onClick runs again
                // on the UI thread, where it now finds the file and builds the send intent.
                if (voiceName != null) {
                    File file = new File(storagePath, voiceName + ".wav");
                    Intent share;
                    if (file.exists()) {
                        share = new Intent(Intent.ACTION_SEND);
                    } else {

                        new Thread(new Runnable() {
                            @Override
                            public void run() {

                                String tempWavPath = storagePath + "output.wav";
                                String ouputPath = storagePath + voiceName + ".wav";

                                final boolean converted = AudioProcessor.Converter.process(tempWavPath, ouputPath, 0f, pitch, 0f);
                                // Share once the converted file is written
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (converted) {
                                            onClick(v);
                                        } else {
                                            Toast.makeText(MainActivity.context, "Please record the voice", Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        }).start();

                        return;
                    }

                    share.setType("audio/mp4");
                    Uri uri = Uri.fromFile(file);

                    share.putExtra(android.content.Intent.EXTRA_STREAM, uri);

                    share.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);

                    startActivity(Intent.createChooser(share, "Share using"));
                } else {
                    Toast.makeText(MainActivity.context,"Please record the voice",Toast.LENGTH_SHORT).show();
                }

            }
        });


        voiceSpinner = (Spinner) findViewById(R.id.voice_type);
        voiceSpinner.setPrompt(voiceNames.get(0));

        ArrayAdapter adapter = new ArrayAdapter<>(this, R.layout.spinner_item, voiceNames);

        adapter.setDropDownViewResource(android.R.layout.simple_list_item_single_choice);
        voiceSpinner.setAdapter(adapter);
        voiceSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Maps the position to a file label and pitch. For example, position 5 sets Alien
                // and pitch 5, so voiceName becomes app_name_save + "_Alien_" + a ddMMyy_HHmmss
                // timestamp. Pitch rises from -20 for Robot 1 to 50 for Mosquito.
                String name = null;

                if (position == 0) {
                    name = "Robot1";
                    pitch = -20;

                } else if (position == 1) {
                    name = "Robot2";
                    pitch = -15;
                } else if (position == 2) {
                    name = "Robot3";
                    pitch = -10;
                } else if (position == 3) {
                    name = "Robot4";
                    pitch = -5;

                } else if (position == 4) {
                    name = "Normalvoice";
                    pitch = 0.1f;
                } else if (position == 5) {
                    name = "Alien";
                    pitch = 5;
                } else if (position == 6) {
                    name = "Children1";
                    pitch = 10;
                } else if (position == 7) {
                    name = "Children2";
                    pitch = 15;
                } else if (position == 8) {
                    name = "Parrot1";
                    pitch = 20;
                } else if (position == 9) {
                    name = "Parrot2";
                    pitch = 25;
                } else if (position == 10) {
                    name = "Chipmunks";
                    pitch = 35;
                } else if (position == 11) {
                    name = "Mouse";
                    pitch = 40;
                } else if (position == 12) {
                    name = "Mosquito";
                    pitch = 50;
                }

                // An unknown position keeps the previous voice name
                if (name != null) {
                    voiceName = name;
                }
                if (voiceName != null) {
                    // The timestamp is taken at selection time, so picking the same voice again
                    // later gives a new file name and forces a new conversion.
                    voiceName = MainActivity.this.getResources().getString(R.string.app_name_save) + "_" + voiceName + "_" + new SimpleDateFormat("ddMMyy_HHmmss").format(Calendar.getInstance().getTime());
                }
            }//End oF On Item Selected Spinner Listener


            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });


        isRecording = false;
        // Files go in a folder named after the app directly under external storage; mkdir creates
        // only that last directory level.
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        storagePath = path + getResources().getString(R.string.app_name) + "/";
        File destination = new File(storagePath);
        if (!destination.exists()) {
            destination.mkdir();
        }
        // Connectivity is sampled again because initUi can run long after onCreate, for example
        // after a return from settings.
        connectionDetector = new ConnectionDetector(getApplicationContext());
        isOnline = connectionDetector.isConnectingToInternet();
        installedPackageIds = getInstalledApps(MainActivity.this);

        // Online-only work: the banner, the promoted-app request, and a cap on the spinner
        // dropdown through reflection on Spinner's private mPopup field, 960 px on a 1920 px
        // screen.
        if (isOnline) {
            displayAd();
            // Replacing the list before the request stops entries from an earlier initUi call from
            // being appended twice.
            apps = new ArrayList<>();
            xmlParsingUsingVolley(xmlUrl);
            try {
                Field field = Spinner.class.getDeclaredField("mPopup");
                field.setAccessible(true);
                // Get private mPopup member variable and try cast to ListPopupWindow
                android.widget.ListPopupWindow popupWindow = (android.widget.ListPopupWindow) field.get(voiceSpinner);
                // Set popupWindow height to half the screen height

                popupWindow.setHeight(screenHeight / 2);
            } catch (ClassCastException | NoClassDefFoundError | NoSuchFieldException | IllegalAccessException e) {
                // silently fail...
            }

        }
    }

    /**
     * Storage counterpart of checkRecordPermission: requests WRITE_EXTERNAL_STORAGE when missing
     * and returns false, leaving onRequestPermissionsResult to call initUi; otherwise builds the
     * UI at once.
     */
    public boolean checkPermission() {
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);

            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            return false;
        } else {
            initUi();

        }
        return true;
    }

    /**
     * Builds the exit prompt from screen sizes and fills it with the first four promoted apps. On
     * 1080x1920, dialogWidth is 1080 - 108 = 972 and dialogHeight is 1920 - 80 = 1840. The outer
     * block is about 1840/1.3 = 1415 px tall and each icon 972/3 - 20 = 304 px square.
     */
    public void exit() {
        this.exitDialog = new Dialog(this);
        this.exitDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.exitDialog.setContentView(R.layout.exit_layout1);
        this.dialogWidth = this.screenWidth - (this.screenWidth / 10);
        this.dialogHeight = this.screenHeight - (this.screenHeight / 24);
        this.exitDialog.findViewById(R.id.exitlinear).getLayoutParams().height = (int) (this.dialogHeight / 1.3d);
        LinearLayout layout = (LinearLayout) this.exitDialog.findViewById(R.id.linear442);
        layout.getLayoutParams().width = this.dialogWidth;
        // Integer division runs first: 1840/10 = 184, plus (int)(153 * 4.5) = 688, gives 872 px.
        layout.getLayoutParams().height = (this.dialogHeight / 10) + (int) ((this.dialogHeight / 12) * 4.5d);
        layout = (LinearLayout) this.exitDialog.findViewById(R.id.linear22);
        layout.getLayoutParams().width = this.dialogWidth;
        layout.getLayoutParams().height = (this.dialogHeight / 12) * 6;
        this.exitDialog.findViewById(R.id.real12).getLayoutParams().height = (int) ((this.dialogHeight / 15) * 1.8d);
        this.exitDialog.findViewById(R.id.real22).getLayoutParams().height = (int) ((this.dialogHeight / 15) * 1.8d);
        View view = this.exitDialog.findViewById(R.id.view2);
        view.getLayoutParams().width = this.dialogWidth;
        view.getLayoutParams().height = this.dialogHeight / 11;
        ImageView firstImage = (ImageView) this.exitDialog.findViewById(R.id.firstImage);
        firstImage.getLayoutParams().width = (this.dialogWidth / 3) - 20;
        firstImage.getLayoutParams().height = (this.dialogWidth / 3) - 20;
        ImageView secondImage = (ImageView) this.exitDialog.findViewById(R.id.secondImage);
        secondImage.getLayoutParams().width = (this.dialogWidth / 3) - 20;
        secondImage.getLayoutParams().height = (this.dialogWidth / 3) - 20;
        ImageView thirdImage = (ImageView) this.exitDialog.findViewById(R.id.thirdImage);
        thirdImage.getLayoutParams().width = (this.dialogWidth / 3) - 20;
        thirdImage.getLayoutParams().height = (this.dialogWidth / 3) - 20;
        ImageView fourthImage = (ImageView) this.exitDialog.findViewById(R.id.fourthImage);
        fourthImage.getLayoutParams().width = (this.dialogWidth / 3) - 20;
        fourthImage.getLayoutParams().height = (this.dialogWidth / 3) - 20;
        Button exitButton = (Button) this.exitDialog.findViewById(R.id.exitImage);
        exitButton.getLayoutParams().width = this.dialogWidth / 4;
        exitButton.getLayoutParams().height = this.dialogWidth / 6;
        Button cancelButton = (Button) this.exitDialog.findViewById(R.id.cancelImage);
        cancelButton.getLayoutParams().width = this.dialogWidth / 4;
        cancelButton.getLayoutParams().height = this.dialogWidth / 6;
        firstImage.startAnimation(this.pulseAnimation);
        secondImage.startAnimation(this.pulseAnimation);
        thirdImage.startAnimation(this.pulseAnimation);
        fourthImage.startAnimation(this.pulseAnimation);

        TextView textFirst = (TextView) exitDialog.findViewById(R.id.firstText);
        TextView textSecond = (TextView) exitDialog.findViewById(R.id.secondText);
        TextView textThird = (TextView) exitDialog.findViewById(R.id.thirdText);
        TextView textFourth = (TextView) exitDialog.findViewById(R.id.fourthText);

        // Names, icons and click targets are set only when at least four apps have arrived;
        // otherwise the layout's default text and images stay and the icons do nothing.
        if (apps != null && apps.size() >= 4) {

            textFirst.setText(apps.get(0).getAppName());
            textSecond.setText(apps.get(1).getAppName());
            textThird.setText(apps.get(2).getAppName());
            textFourth.setText(apps.get(3).getAppName());
        }

        if (apps != null && apps.size() >= 4) {
            // Glide shows ic_stub while each icon loads and ic_launcher if the load fails.
            Glide.with(getApplicationContext()).load(apps.get(0).getImgUrl()).placeholder(R.drawable.ic_stub).error(R.drawable.ic_launcher).into(firstImage);

            Glide.with(getApplicationContext()).load(apps.get(1).getImgUrl()).placeholder(R.drawable.ic_stub).error(R.drawable.ic_launcher).into(secondImage);

            Glide.with(getApplicationContext()).load(apps.get(2).getImgUrl()).placeholder(R.drawable.ic_stub).error(R.drawable.ic_launcher).into(thirdImage);

            Glide.with(getApplicationContext()).load(apps.get(3).getImgUrl()).placeholder(R.drawable.ic_stub).error(R.drawable.ic_launcher).into(fourthImage);
            firstImage.startAnimation(this.pulseAnimation);
            secondImage.startAnimation(this.pulseAnimation);
            thirdImage.startAnimation(this.pulseAnimation);
            fourthImage.startAnimation(this.pulseAnimation);

        }


        // Each handler checks the static list again at click time before opening that app's store
        // URL with ACTION_VIEW.
        if (this.isOnline && apps != null && apps.size() >= 4) {
            firstImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (MainActivity.apps == null || MainActivity.apps.size() < 1) {
                        return;
                    }

                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.apps.get(0).getAppUrl())));

                }
            });

            secondImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (MainActivity.apps == null || MainActivity.apps.size() < 2) {
                        return;
                    }

                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.apps.get(1).getAppUrl())));

                }
            });
            thirdImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (MainActivity.apps == null || MainActivity.apps.size() < 3) {
                        return;
                    }

                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.apps.get(2).getAppUrl())));

                }
            });

            fourthImage.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (MainActivity.apps == null || MainActivity.apps.size() < 4) {
                        return;
                    }


                    MainActivity.this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MainActivity.apps.get(3).getAppUrl())));

                }
            });
        }
        cancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                exitDialog.dismiss();
            }
        });
        // The dialog is dismissed before the activity finishes, so its window closes first.
        exitButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                exitDialog.dismiss();
                MainActivity.this.finish();
            }
        });

        // Back cannot close it; only the Cancel or Exit buttons do.
        exitDialog.setCancelable(false);
        this.exitDialog.show();
    }

    @Override
    public void onStartTrackingTouch(SeekBar s) {

    }

    @Override
    public void onProgressChanged(SeekBar arg0, int arg1, boolean arg2) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar s) {

    }


    /**
     * Makes sure the app folder exists. An existing one is deleted and recreated, but File.delete
     * returns false for a directory that still holds files, so such a folder stays and the second
     * check finds it present.
     */
    public void makeDir() {
        String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/";
        storagePath = path + getResources().getString(R.string.app_name);
        appDir = new File(storagePath);
        if (appDir.exists()) {
            appDir.delete();
            appDir.mkdir();
        }
        if (!appDir.exists()) {
            appDir.mkdir();
        }
    }

    /**
     * Stops playback when the activity leaves the screen; the player itself is released only in
     * onDestroy.
     */
    @Override
    protected void onStop() {
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.stop();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // A recording still running is stopped and released so the recorder gives up the
        // microphone.
        if (isRecording) {
            recorder.stop();
            recorder.release();
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }


    /**
     * Alert telling the user there is no connection; both buttons only dismiss it.
     */
    public void no_Internet_Dialouge() {
        AlertDialog.Builder builder;
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(MainActivity.this, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            builder = new AlertDialog.Builder(MainActivity.this);
        }
        builder.setMessage("Sorry No Internet Connection please try again later");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        builder.create();
        // Display a message on alert dialog
        builder.show();
    }

    /**
     * Back opens the exit dialog with promoted apps only when the connection was available;
     * offline it finishes at once.
     */
    @Override
    public void onBackPressed() {

        if (isOnline) {
            exit();
        } else {
            finish();
        }
    }

    /**
     * Connectivity is checked first, so isOnline is set even while initUi waits on permission, and
     * the layout is set here so it shows behind the permission prompt.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        connectionDetector = new ConnectionDetector(getApplicationContext());
        isOnline = connectionDetector.isConnectingToInternet();


        setContentView(R.layout.activity_main);
        context = this;

        sdkVersion = android.os.Build.VERSION.SDK_INT;
        if (sdkVersion >= android.os.Build.VERSION_CODES.M) {

            checkPermission();

        } else {

            initUi();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    /**
     * Volume keys change the music stream and show the system volume bar; the event still goes to
     * the superclass afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
        }
        if ((keyCode == KeyEvent.KEYCODE_VOLUME_DOWN)) {
            audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                    AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
        }

        return super.onKeyDown(keyCode, event);
    }


    /**
     * More opens a Play Store publisher search and Like opens this app's store page, each only
     * with a connection; otherwise the no-internet dialog appears.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.more) {
            if (connectionDetector.isConnectingToInternet()) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse("market://search?q=pub:Sample+Studio"));
                startActivity(i);
            } else {
                no_Internet_Dialouge();
            }

            return true;
        } else if (id == R.id.action_like) {
            if (connectionDetector.isConnectingToInternet()) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName())));
            } else {
                no_Internet_Dialouge();

            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * In both branches, an empty result array (request cancelled) or a denial shows the settings
     * dialog. A granted storage permission builds the UI, and a granted microphone permission
     * starts recording right away.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {


                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    initUi();
                } else {

                    showPermissionDialog();
                }
                return;
            }
            case MY_PERMISSION_REQUEST_RECORD_AUDIO: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    startRecording();
                    return;
                } else {

                    showPermissionDialog();
                }
                return;
            }
        }
    }

    /**
     * Acts only after a trip to app settings: if storage access is still missing the dialog shows
     * again, otherwise the UI is built. Ordinary resumes do nothing here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (returnedFromSettings) {
            returnedFromSettings = false;

            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                showPermissionDialog();
            } else {
                initUi();
            }

        }

    }

    /**
     * Fetches the promoted-app XML through Volley, which delivers the response on the main thread.
     * Each app element's name, url and image children become an AppInfo; the list is filtered to
     * apps not installed and appended to the static apps list. Errors only toast for a timeout or
     * no connection.
     */
    public void xmlParsingUsingVolley(String url) {

        // Request a string response from the provided URL.
        StringRequest stringRequest = new StringRequest(StringRequest.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {

                        Element itemElement = null;

                        try {

                            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                            DocumentBuilder db = dbf.newDocumentBuilder();
                            InputSource is = new InputSource();
                            is.setCharacterStream(new StringReader(response));
                            Document doc = db.parse(is);
                            // Every app element is read, wherever it sits in the document.
                            NodeList nodes = doc.getElementsByTagName("app");


                            ArrayList<AppInfo> loadedApps = new ArrayList<>();
                            loadedApps.clear();
                            for (int i = 0; i < nodes.getLength(); i++) {
                                itemElement = (Element) nodes.item(i);
                                AppInfo app = new AppInfo();
                                app.setAppName(getXmlValue("name", itemElement));
                                app.setAppUrl(getXmlValue("url", itemElement));
                                app.setImgUrl(getXmlValue("image", itemElement));
                                loadedApps.add(app);

                            }

                            // If at least four apps are not installed, only those are kept. For
                            // example, eight listed with five installed leaves three, so all eight
                            // are used to fill the exit dialog's four slots.
                            ArrayList<AppInfo> undownloadedApps = loadUndowloadedApp(loadedApps);

                            // Fall back to the full list when fewer than four apps are not installed
                            if (undownloadedApps.size() >= 4) {
                                apps.addAll(undownloadedApps);
                            } else {
                                apps.addAll(loadedApps);
                            }


                        } catch (Exception e) {
                            // Any failure, including a missing child tag, leaves apps as it was.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                if (error instanceof TimeoutError || error instanceof NoConnectionError) {
                    Toast.makeText(MainActivity.this, "error_network_timeout", Toast.LENGTH_LONG).show();
                }
            }
        });
        // A new request queue is created on every call.
        Volley.newRequestQueue(this).add(stringRequest);
    }
}
