/*
 * Shows one dixe, named by the "dixeId" intent extra, first from a per-locale JSON cache file and
 * then from the server. onCreate wires the views and the history entry. onWindowFocusChanged reads
 * the cache into jDixe, calls loadDixe to fill the screen and starts NetworkCallTask2; that task's
 * onPostExecute replaces jDixe with a changed server copy and calls loadDixe again. loadDixe picks
 * which give, archive and contest buttons appear from the owner and the JSON's string flags, and
 * starts AvatarCallTask or ImageCallTask when cached pictures are missing. ContestCallTask and
 * ArchiveCallTask send the user's actions and share the working flag, while the updated flag holds
 * back every action button until one refresh has been handled.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;

import org.json.JSONObject;

public class DixeActivity extends ParentMenuActivity {

    private ImageView iImage,iBackground,ivGiveGreen,ivGiveGrey,ivArchiveOrange,ivArchiveGrey,ivSyncAlert,
            ivArchived,ivInfo,ivContest, ivDisconnected;
    private TextView mLabel,mLevel,mFamily,mCollection,mDescription,mExchangedProposed,mExchangedProposedDate,tOwner,tvContest,tvArchive,tvGive,tvNotifAlert;
    private ProgressBar mTameBar,pbGlobal;
    /**
     * Built once in onCreate around the dialog_help layout and shown by the info button. Its text
     * view is handed to getPage, and no other method in this class writes to it.
     */
    private AlertDialog adDescription;
    /**
     * Shared by ContestCallTask and ArchiveCallTask. Each sets it in doInBackground and clears it
     * in onPostExecute. A task that finds it already true reports "working" and returns early,
     * which leaves the flag and the progress bar as the running task set them.
     */
    private boolean working=false;
    /**
     * Read from the intent in onCreate. It names the cache file and is sent with the dixe, contest
     * and archive requests.
     */
    private String notif,dixeId;
    /**
     * The dixe being shown. It is parsed from the cache file in onWindowFocusChanged or taken from
     * the NetworkCallTask2 response in its onPostExecute, both on the UI thread, and loadDixe
     * reads every field it draws from here.
     */
    private JSONObject jDixe=null;
    /**
     * fDixe holds the dixe JSON on a single line, and readers take only its first line. directory1
     * is the per-locale folder that contains it.
     */
    private File fDixe=null,directory1=null;
    /**
     * Stays false until NetworkCallTask2.onPostExecute handles a response whose result is not
     * "ko". Every action button checks it and, while it is false, shows the need-to-be-connected
     * dialog instead of acting.
     */
    private Boolean updated=false;
    /**
     * Chosen just before a disconnected-icon listener is attached. The listener reads this field
     * when tapped, so a later assignment also changes what an earlier listener shows.
     */
    private String network_msg=null;
    /**
     * Kept so that loadDixe and onWindowFocusChanged can read the optional "notif" extra after
     * onCreate.
     */
    private Bundle extras=null;
    /**
     * Holds only the most recently started NetworkCallTask2, which is the one onPause and onStop
     * cancel.
     */
    private AsyncTask networkCall=null;
    /**
     * Set once a cached copy has been drawn. NetworkCallTask2.onPostExecute uses it to choose, on
     * failure, between a blocking error dialog that leaves the screen and the softer disconnected
     * icon.
     */
    private Boolean loaded=false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dixe);
        Log.d("DixeActivity","DixeActivity1");

        // Ten symbol drawables are built once per process and kept in DataHolder. loadDixe indexes
        // this array with a symbol value minus one, so values 1 to 10 map to indices 0 to 9; for
        // example "symb1": 3 selects symb3_transparency.
        if (DataHolder.symboles == null) {
            DataHolder.symboles = new Drawable[] {ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
        }

        // Get extra data included in the Intent
        extras = getIntent().getExtras();
        // There is no fallback value, so the screen depends on the caller having put "dixeId" in
        // the intent.
        dixeId = extras.getString("dixeId");

        // Each locale gets its own cache folder because the server text is fetched with the
        // locale. For example, locale "fr" and id "42" give the file dixe_42 inside the private
        // folder jsons-fr.
        directory1 = new ContextWrapper(this).getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
        fDixe = new File(directory1, "dixe_"+dixeId);

        Log.d("DixeActivity","DixeActivity2");

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        //icon disconnected
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // Offline at creation, the icon shows and its dialog offers a restart through
        // LoginActivity or plain dismissal.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    new AlertDialog.Builder(DixeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Starts LoginActivity without finishing this activity, so it
                                    // stays on the back stack underneath.
                                    Intent intentCall = new Intent(DixeActivity.this, LoginActivity.class);
                                    startActivity(intentCall);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }

        Log.d("DixeActivity","DixeActivity3");

        // A history entry is pushed only on a fresh creation, not on recreation from saved state,
        // and only when the newest entry is not already a DixeActivity. When a contest or archive
        // success opens another DixeActivity on top, no entry is added, so the stored entry keeps
        // the dixeId of the first one.
        if (savedInstanceState == null) {
            if (DataHolder.history.size()==0 || DataHolder.history.get(0).get("activity")!=this.getClass()) {
                // Each entry maps "activity" to the class and "extra" to a table holding the
                // dixeId. Index 0 is the newest entry.
                Hashtable h = new Hashtable();
                h.put("activity", this.getClass());
                Hashtable e = new Hashtable();
                e.put("dixeId",dixeId);
                h.put("extra",e);
                DataHolder.history.add(0, h);
            }
        }

        Log.d("DixeActivity","DixeActivity4");

        // Initialisations
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        tvNotifAlert = (TextView) findViewById(R.id.textView_notif_alert);
        mLabel=(TextView) findViewById(R.id.textView_Label);
        mLevel=(TextView) findViewById(R.id.textView_Level);
        mFamily=(TextView) findViewById(R.id.textView_Family);
        mCollection=(TextView) findViewById(R.id.textView_Collection);
        mDescription=(TextView) findViewById(R.id.textView_Description);
        iImage = (ImageView) findViewById(R.id.imageView_image);
        ivGiveGreen = (ImageView) findViewById(R.id.button_give_green);
        ivGiveGrey = (ImageView) findViewById(R.id.button_give_grey);
        tvGive = (TextView) findViewById(R.id.button_giveTxt);
        mTameBar=(ProgressBar) findViewById(R.id.progressbar_tame);
        ivArchived=(ImageView) findViewById(R.id.imageView_archived);
        ivSyncAlert =(ImageView) findViewById(R.id.imageView_syncalert);
        ivContest =(ImageView) findViewById(R.id.button_contest);
        tvContest =(TextView) findViewById(R.id.button_contestTxt);
        tvContest.setTypeface(font_grunge);
        tvContest.setTextColor(Color.parseColor("#ffffff"));
        ivArchiveOrange =(ImageView) findViewById(R.id.button_archive_orange);
        ivArchiveGrey =(ImageView) findViewById(R.id.button_archive_grey);
        tvArchive = (TextView) findViewById(R.id.button_archiveTxt);
        tvArchive.setTypeface(font_grunge);
        tvArchive.setTextColor(Color.parseColor("#ffffff"));

        tvGive.setTypeface(font_grunge);
        tvGive.setTextColor(Color.parseColor("#ffffff"));

        tOwner=(TextView) findViewById(R.id.textView_owner);
        mExchangedProposed=(TextView) findViewById(R.id.textView_exchanged_proposed);
        mExchangedProposedDate=(TextView) findViewById(R.id.textView_exchanged_proposed_date);

        Log.d("DixeActivity","DixeActivity5");
// description popup
        AlertDialog.Builder builder = new AlertDialog.Builder(DixeActivity.this);
        builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
            }
        });
        adDescription= builder.create();
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with no parent because the dialog supplies its own container once setView
        // attaches it.
        final View vDescription = inflater.inflate(R.layout.dialog_help, null);
        ImageView iDescription = vDescription.findViewById(R.id.dialog_imageview);
        TextView tDescription = vDescription.findViewById(R.id.dialog_txt);
        tDescription.setTypeface(font_quicksand);
        tDescription.setGravity(Gravity.START);
        tDescription.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(vDescription);

        // button for popup description
        ivInfo=(ImageView) findViewById(R.id.button_info);
        // The info button is made visible here and, when tapped, only shows the prebuilt
        // description dialog.
        ivInfo.setVisibility(View.VISIBLE);

        ivInfo.setOnClickListener(new View.OnClickListener() {
            public void onClick(final View v) {
                adDescription.show();
            }
        });


        Log.d("DixeActivity","DixeActivity6");


        // Left-aligned black quicksand text has been set on tDescription just above, and getPage
        // receives that text view as its target.
        getPage("7000003",null, tDescription);

        // Reconnects when the app counts as connected but holds no account. An exception message
        // of "network" or "google" picks the matching with-cache message; any other message keeps
        // pageNotConnected. The icon then switches to the network_failure drawable, and tapping
        // Reload in its dialog only closes the dialog.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        new AlertDialog.Builder(DixeActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }


    }

    /**
     * Runs on every gain of window focus, not once. Dismissing a dialog shown by this activity
     * gives focus back, so the cache read, loadDixe and a new network call run again.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d("DixeActivity","onWindowFocusChanged");
        if(hasFocus) {
            // Menu creation
            super.onMenuCreate(this);

            String sDixe = null;

            try {
                if ( fDixe != null && fDixe.exists()) {

                    // Reads only the first line. NetworkCallTask2 writes JSONObject.toString(),
                    // which puts the whole object on one line.
                    BufferedReader bDixe = new BufferedReader(new FileReader(fDixe));
                    sDixe = bDixe.readLine();
                    bDixe.close();

                    // A missing or empty first line skips drawing and leaves loaded false, so a
                    // later network failure shows the blocking dialog.
                    if (sDixe != null && !sDixe.equals("")) {
                        jDixe = new JSONObject(sDixe);
                        loadDixe();
                        loaded=true;
                    }
                }

                // The refresh runs on the thread pool executor so it can proceed beside the avatar
                // and image tasks. Its parameters are the dixeId and, when present, the notif
                // extra.
                if (DataHolder.connected) {
                    // Network call
                    Hashtable params = new Hashtable();
                    params.put("dixeId", dixeId);
                    if (extras != null && extras.containsKey("notif")) params.put("notif", extras.getString("notif"));

                    networkCall = new NetworkCallTask2(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                } else {
                    Log.d("DixeActivity","not connected");
                    // Offline with no readable cache means nothing can be shown, so the dialog
                    // returns through goHistory. A file whose first line is empty yields "" rather
                    // than null, so it gets no dialog and the screen stays unfilled.
                    if (sDixe == null) {
                        Log.d("DixeActivity","sDixe null");
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(DixeActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // No task will hide the progress bar offline, so it is hidden here.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // Cancelling with true also interrupts the background thread. AsyncTask then calls
        // onCancelled instead of onPostExecute, so no redraw reaches a stopped activity.
        if (networkCall!=null) networkCall.cancel(true);
        super.onStop();
    }


    @Override
    public void onPause()
    {
        // The task is started again by onRestart and by onWindowFocusChanged when the window
        // regains focus.
        if (networkCall!=null) networkCall.cancel(true);
        super.onPause();
    }


    @Override
    protected void onResume() {
        Log.d("DixeActivity","onResume");
        super.onResume();
        //reconnection
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            }
            catch (Exception e) {
                network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        new AlertDialog.Builder(DixeActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                });
            }
        }
    }

    /**
     * Runs when the user comes back after onStop, for example from GiveActivity, which is started
     * without finish. The refresh starts without checking DataHolder.connected; offline,
     * doInBackground returns "ko", and onPostExecute then shows the icon or the error dialog
     * depending on loaded.
     */
    @Override
    public void onRestart() {
        Log.d("DixeActivity","onRestart");
        super.onRestart();
        // Get extra data included in the Intent
        Bundle extras = getIntent().getExtras();

        // Network call
        Hashtable params = new Hashtable();
        params.put("dixeId", dixeId);

        networkCall = new NetworkCallTask2(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }

    /**
     * Redraws the whole screen from jDixe and must run on the UI thread with jDixe set. A missing
     * key, a non-numeric levelPoint or a symbol value outside 1 to 10 throws into the catch at the
     * end, which shows the unknown-error dialog and leaves through goHistory.
     */
    private void loadDixe() {
        try {
            // A notif of "contest" or "dixe" picks the alert text. Any other value shows the alert
            // view with whatever text it already had.
            if (extras.containsKey("notif")) {
                tvNotifAlert .setVisibility(View.VISIBLE);
                if (extras.get("notif").equals("contest")) tvNotifAlert .setText(DataHolder.res.getString(R.string.msg_info_scanContestedDiXe));
                else if (extras.get("notif").equals("dixe")) tvNotifAlert .setText(DataHolder.res.getString(R.string.msg_info_contestDiXe));
            } else {
                tvNotifAlert .setVisibility(View.INVISIBLE);
            }

            // Everything conditional is hidden first, because loadDixe runs a second time after a
            // refresh and must not keep buttons or badges from the earlier JSON.
            ivSyncAlert .setVisibility(View.INVISIBLE);
            ivArchived.setVisibility(View.INVISIBLE);

            ivArchiveOrange.setVisibility(View.INVISIBLE);
            ivArchiveGrey.setVisibility(View.INVISIBLE);
            tvArchive.setVisibility(View.INVISIBLE);

            Log.d("DixeActivity","jDixe : "+jDixe.toString());

            // Copied into finals so the click listeners below can capture them.
            final String familyId=jDixe.getString("FamilyId");
            final String collectionId=jDixe.getString("CollectionId");

            final Boolean rare = jDixe.getBoolean("rare");

            // tameBar
            mTameBar.setProgress(Integer.parseInt(jDixe.getString("levelPoint")));

            // level
            mLevel.setText("lvl " + jDixe.getString("level"));
            mLevel.setTypeface(font_grunge);
            mLevel.setTextColor(Color.parseColor("#ffffff"));

            // label
            mLabel.setText(jDixe.getString("Label"));
            mLabel.setTypeface(font_grunge);
            mLabel.setTextColor(Color.parseColor("#99660000"));
            mLabel.setShadowLayer(10, 5, 5, Color.GRAY);

            // family
            mFamily.setText(jDixe.getString("Family"));
            mFamily.setTypeface(font_grunge);
            mFamily.setTextColor(Color.parseColor("#99000000"));
            // The family and collection links finish this activity after starting the target, so
            // Back does not return here.
            mFamily.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Intent intentCall = new Intent(DixeActivity.this, FamilyActivity.class);
                    intentCall.putExtra("familyId", familyId);
                    startActivity(intentCall);
                    finish();
                }
            });

            // collection
            mCollection.setText(jDixe.getString("Collection"));
            mCollection.setTypeface(font_grunge);
            mCollection.setTextColor(Color.parseColor("#99000000"));
            mCollection.setOnClickListener(new View.OnClickListener() {
                public void onClick(final View v) {
                    Intent intentCall = new Intent(DixeActivity.this, CollectionActivity.class);
                    intentCall.putExtra("collectionId", collectionId);
                    startActivity(intentCall);
                    finish();
                }
            });

            // background
            ImageView iBackground = (ImageView) findViewById(R.id.image_background);
            // The key passed is "figure" followed by the family id; for example, FamilyId "7"
            // gives "figure7". The background value comes from the JSON.
            getBackground("family", "figure" + jDixe.getString("FamilyId"), iBackground, jDixe.getString("background"));
            getOptions(iBackground);


            // description
            mDescription.setText(jDixe.getString("Description"));
            mDescription.setTypeface(font_quicksand);

            // image zoom
            if (jDixe.has("Figure_Image_Application")) {
                final String finalZoomImage = jDixe.getString("Figure_Image_Application");
                iImage.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View v) {
                        Intent intentCall = new Intent(DixeActivity.this, ZoomActivity.class);
                        intentCall.putExtra("figureZoomImage", finalZoomImage);
                        startActivity(intentCall);
                        finish();
                    }
                });
            }

            // Pictures are cached under the figure's identifiant in two private folders:
            // figuresZoom for rare dixes and figures_skills for the rest. ImageCallTask writes
            // into the folder named by figureType, so a later loadDixe finds the downloaded file.
            File fSkills = null;
            File fZoom = null;

            ContextWrapper cwSkills = new ContextWrapper(this);
            File directorySkills = cwSkills.getDir("figures_skills", Context.MODE_PRIVATE);
            fSkills = new File(directorySkills, jDixe.getString("identifiant"));
            ContextWrapper cwZoom = new ContextWrapper(this);
            File directoryZoom = cwZoom.getDir("figuresZoom", Context.MODE_PRIVATE);
            fZoom = new File(directoryZoom, jDixe.getString("identifiant"));

            // image
            Boolean needsUpdate=false;
            // A cached file counts only if it exists and decodes to a bitmap; otherwise
            // needsUpdate asks for a download. The file is decoded once to test it and once more
            // to show it.
            if (rare) {
                if (!(fZoom.exists() && BitmapFactory.decodeFile(fZoom.toString()) != null))
                    needsUpdate=true;
                else
                    iImage.setImageBitmap(BitmapFactory.decodeFile(fZoom.toString()));
            } else {
                if (!(fSkills.exists() && BitmapFactory.decodeFile(fSkills.toString()) != null))
                    needsUpdate=true;
                else
                    iImage.setImageBitmap(BitmapFactory.decodeFile(fSkills.toString()));
            }
            // Offline with no usable picture, the dialog leaves the screen through goHistory, even
            // when the cached JSON has already been drawn.
            if (needsUpdate) { // Network call
                if (DataHolder.connected) {
                    // Both branches request the perso_skills image. Only the target folder
                    // differs, which decides where the next loadDixe will look.
                    if (rare) {
                        Hashtable params = new Hashtable();
                        params.put("figureId", jDixe.getString("identifiant"));
                        params.put("figureImage", jDixe.getString("perso_skills"));
                        params.put("figureType", "figuresZoom");
                        new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    } else {
                        Hashtable params = new Hashtable();
                        params.put("figureId", jDixe.getString("identifiant"));
                        params.put("figureImage", jDixe.getString("perso_skills"));
                        params.put("figureType", "figures_skills");
                        new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                    }

                } else {
                    new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(DixeActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            }

            ConstraintLayout tlSymboles = (ConstraintLayout) findViewById(R.id.tableLayout_symboles);

            // symbol1
            ImageView iSymbole = (ImageView) findViewById(R.id.symbol01);
            // The first symbol slot uses the symb1 value minus one as the index into the shared
            // ten-entry array.
            iSymbole.setImageDrawable(DataHolder.symboles[jDixe.getInt("symb1") - 1]);

            // owner avatar
            final CircleImageView cImgAcc = (CircleImageView) findViewById(R.id.avatar);
            if (jDixe.has("ownerId")) {
                Boolean avatar=false;
                ContextWrapper cw = new ContextWrapper(this);
                File filesURLs =null;
                File fileURL =null;

                File files=null;
                File file=null;
                filesURLs = cw.getDir("avatarsURLs", Context.MODE_PRIVATE);
                fileURL = new File(filesURLs,jDixe.getString("ownerId"));
                files = cw.getDir("avatars", Context.MODE_PRIVATE);
                file = new File(files,jDixe.getString("ownerId"));

                // cached files are only used on the day they were written
                SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyyyy");
                Date date = new Date();
                // The first choice is a bitmap for the owner in the avatars folder, written today
                // and decodable.
                if (file.exists() && BitmapFactory.decodeFile(file.toString()) != null && dateFormat.format(file.lastModified()).equals(dateFormat.format(date))) {
                    cImgAcc.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                    avatar=true;
                } else if (fileURL.exists() && dateFormat.format(fileURL.lastModified()).equals(dateFormat.format(date))) {
                    BufferedReader bAvatar=new BufferedReader(new FileReader(fileURL));
                    String sAv=bAvatar.readLine();
                    bAvatar.close();
                    String[] av=sAv.split(";");
                    // For the "google" type, the only local picture is the avatars file for this
                    // owner.
                    if (av[0].equals("google")) {
                        if (file.exists() && BitmapFactory.decodeFile(file.toString()) != null && dateFormat.format(file.lastModified()).equals(dateFormat.format(date))) {
                            cImgAcc.setImageBitmap(BitmapFactory.decodeFile(file.toString()));
                            avatar=true;
                        }
                    } else {
                        // For other types, the second field names a private sub-folder and the
                        // third a file in it. isInsideDir refuses names such as "../x" that
                        // resolve outside that folder, so only a picture inside it is shown.
                        String subDir=av[1];
                        String picture=av[2];
                        ContextWrapper cwSubDir = new ContextWrapper(this);
                        File filesSubDir = null;
                        File fileSubDir = null;
                        filesSubDir = cwSubDir.getDir(subDir, Context.MODE_PRIVATE);
                        fileSubDir = new File(filesSubDir, picture);
                        if (isInsideDir(filesSubDir, fileSubDir) && fileSubDir.exists() && BitmapFactory.decodeFile(fileSubDir.toString()) != null) {
                            cImgAcc.setImageBitmap(BitmapFactory.decodeFile(fileSubDir.toString()));
                            avatar=true;
                        }
                    }
                }
                // Network call
                if (!avatar && DataHolder.connected) {
                    Hashtable params = new Hashtable();
                    params.put("userId", jDixe.getString("ownerId"));
                    params.put("view", cImgAcc);
                    new AvatarCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                }
            }

            // The border is applied even when no owner is present.
            cImgAcc.setBorderWidth(8);
            cImgAcc.setBorderColor(Color.BLACK);
            if (jDixe.has("ownerId")) {
                final String ownerId = jDixe.getString("ownerId");
                // The owner is compared with DataHolder.email. Someone else's avatar opens
                // GamerActivity with their account id, and one's own opens ProfileActivity; both
                // finish this screen.
                if (!jDixe.getString("ownerId").equals(DataHolder.email)) {
                    cImgAcc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            Intent intentCall = new Intent(DixeActivity.this, GamerActivity.class);
                            intentCall.putExtra("accountId", ownerId);
                            startActivity(intentCall);
                            finish();
                        }
                    });
                } else {
                    cImgAcc.setOnClickListener(new View.OnClickListener() {
                        public void onClick(final View v) {
                            Intent intentCall = new Intent(DixeActivity.this, ProfileActivity.class);
                            startActivity(intentCall);
                            finish();
                        }
                    });
                }
            }


            // symbol2
            iSymbole = (ImageView) findViewById(R.id.symbol02);
            // The second slot also adjusts its bounds to the drawable. The other symbol slots keep
            // their layout settings.
            iSymbole.setImageDrawable(DataHolder.symboles[jDixe.getInt("symb2") - 1]);
            iSymbole.setAdjustViewBounds(true);

            // symbol3
            iSymbole = (ImageView) findViewById(R.id.symbol03);
            iSymbole.setImageDrawable(DataHolder.symboles[jDixe.getInt("symb3") - 1]);

            // symbol4
            iSymbole = (ImageView) findViewById(R.id.symbol04);
            iSymbole.setImageDrawable(DataHolder.symboles[jDixe.getInt("symb4") - 1]);

            // symbol5
            iSymbole = (ImageView) findViewById(R.id.symbol05);
            iSymbole.setImageDrawable(DataHolder.symboles[jDixe.getInt("symb5") - 1]);

            // Contest and give controls start hidden, and the ownership branch below reveals at
            // most one set of them.
            ivContest.setVisibility(View.INVISIBLE);
            tvContest.setVisibility(View.INVISIBLE);
            ivGiveGrey.setVisibility(View.INVISIBLE);
            ivGiveGreen.setVisibility(View.INVISIBLE);
            tvGive.setVisibility(View.INVISIBLE);
            mLabel.setVisibility(View.VISIBLE);

            // tameBar
            mTameBar.setVisibility(View.VISIBLE);
            mTameBar.setProgress(Integer.parseInt(jDixe.getString("levelPoint")));

            // archived
            if (jDixe.getString("archived").equals("true")) {
                ivArchived.setVisibility(View.VISIBLE);
                Log.d("DixeActivity", "set ivArchived visible");
            }

            // Action buttons depend on an owner being present. Without ownerId, only the reset
            // state from above remains.
            if (jDixe.has("ownerId")) {
                final String ownerId = jDixe.getString("ownerId");
                if (jDixe.getString("ownerId").equals(DataHolder.email)) {
                    final String myFamily = jDixe.getString("Family");
                    final String myLabel = jDixe.getString("Label");
                    final String myLevel = jDixe.getString("level");
                    final String myFigureId = jDixe.getString("identifiant");

                    // For the owner, nothing is offered while the dixe is under contest. When it
                    // is not, archive and give buttons appear only if archived is "false"; an
                    // archived dixe keeps them all hidden.
                    if (jDixe.getString("is_dixe_contest").equals("false")) {
                        if (jDixe.getString("archived").equals("false")) {
                            // An archivable dixe gets the orange button, which archives after
                            // confirmation. Otherwise the grey button only explains the archive
                            // rules.
                            if (jDixe.getString("archivable").equals("true")) {
                                ivArchiveOrange.setVisibility(View.VISIBLE);
                                ivArchiveGrey.setVisibility(View.INVISIBLE);
                                tvArchive.setVisibility(View.VISIBLE);
                                ivArchiveOrange.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(final View v) {
                                        ivArchiveOrange.setImageResource(R.drawable.bouton_orange_clicked);
                                        // Each handler first shows the pressed drawable, then acts
                                        // only after a refresh has been handled. The OK, cancel
                                        // and dismissal paths put the normal drawable back.
                                        if (updated) {
                                            new AlertDialog.Builder(DixeActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_question_DiXeLost))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // Network call
                                                            new ArchiveCallTask(DixeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Hashtable) null);
                                                        }
                                                    })
                                                    .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ivArchiveOrange.setImageResource(R.drawable.bouton_orange);
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            ivArchiveOrange.setImageResource(R.drawable.bouton_orange);
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .show();
                                        } else {
                                            new AlertDialog.Builder(DixeActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ivArchiveOrange.setImageResource(R.drawable.bouton_orange);
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            ivArchiveOrange.setImageResource(R.drawable.bouton_orange);
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .show();
                                        }
                                    }
                                });
                            } else {
                                ivArchiveOrange.setVisibility(View.INVISIBLE);
                                ivArchiveGrey.setVisibility(View.VISIBLE);
                                tvArchive.setVisibility(View.VISIBLE);
                                ivArchiveGrey.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(final View v) {
                                        ivArchiveGrey.setImageResource(R.drawable.bouton_gris_clicked);
                                        if (updated) {
                                            new AlertDialog.Builder(DixeActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_info_archiveRules))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ivArchiveGrey.setImageResource(R.drawable.bouton_gris);
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            ivArchiveGrey.setImageResource(R.drawable.bouton_gris);
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .show();
                                        } else {
                                            new AlertDialog.Builder(DixeActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ivArchiveGrey.setImageResource(R.drawable.bouton_gris);
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            ivArchiveGrey.setImageResource(R.drawable.bouton_gris);
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .show();
                                        }
                                    }
                                });
                            }
                            // The give button is green only when too_many_contests is "false",
                            // exchangeable_for_owner_nb_dixes is "true" and exchangeable_for_time
                            // is "true". For example, exchangeable_for_time "false" gives the grey
                            // button whose dialog names the time_donnable value.
                            if (jDixe.getString("too_many_contests").equals("false")) {
                                if (jDixe.getString("exchangeable_for_owner_nb_dixes").equals("true")) {
                                    if (jDixe.getString("exchangeable_for_time").equals("true")) {
                                        ivGiveGreen.setVisibility(View.VISIBLE);
                                        ivGiveGrey.setVisibility(View.INVISIBLE);
                                        tvGive.setVisibility(View.VISIBLE);
                                        ivGiveGreen.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(final View v) {
                                                ivGiveGreen.setImageResource(R.drawable.bouton_vert_clicked);
                                                if (updated) {
                                                    // Passes the details GiveActivity needs and does not
                                                    // finish, so coming back triggers onRestart and a
                                                    // fresh refresh.
                                                    Intent intentCall = new Intent(DixeActivity.this, GiveActivity.class);
                                                    intentCall.putExtra("dixeId", dixeId);
                                                    intentCall.putExtra("family", myFamily);
                                                    intentCall.putExtra("label", myLabel);
                                                    intentCall.putExtra("level", myLevel);
                                                    intentCall.putExtra("figureId", myFigureId);
                                                    startActivity(intentCall);
                                                } else {
                                                    new AlertDialog.Builder(DixeActivity.this)
                                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ivGiveGreen.setImageResource(R.drawable.bouton_vert);
                                                                }
                                                            })
                                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog) {
                                                                    ivGiveGreen.setImageResource(R.drawable.bouton_vert);
                                                                }
                                                            })
                                                            .setIcon(android.R.drawable.ic_dialog_info)
                                                            .show();
                                                }
                                            }
                                        });
                                    } else {
                                        ivGiveGrey.setVisibility(View.VISIBLE);
                                        ivGiveGreen.setVisibility(View.INVISIBLE);
                                        tvGive.setVisibility(View.VISIBLE);
                                        // The time_donnable value is shown between exchangeRules1
                                        // and exchangeRules2.
                                        final String time_donnable = jDixe.getString("time_donnable");
                                        ivGiveGrey.setOnClickListener(new View.OnClickListener() {
                                            public void onClick(final View v) {
                                                ivGiveGrey.setImageResource(R.drawable.bouton_gris_clicked);
                                                if (updated) {
                                                    new AlertDialog.Builder(DixeActivity.this)
                                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                            .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules1) + time_donnable + DataHolder.res.getString(R.string.msg_info_exchangeRules2))
                                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                                }
                                                            })
                                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog) {
                                                                    ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                                }
                                                            })
                                                            .setIcon(android.R.drawable.ic_dialog_info)
                                                            .show();
                                                } else {
                                                    new AlertDialog.Builder(DixeActivity.this)
                                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {
                                                                    ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                                }
                                                            })
                                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                                @Override
                                                                public void onCancel(DialogInterface dialog) {
                                                                    ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                                }
                                                            })
                                                            .setIcon(android.R.drawable.ic_dialog_info)
                                                            .show();
                                                }
                                            }
                                        });
                                    }
                                } else {
                                    ivGiveGrey.setVisibility(View.VISIBLE);
                                    ivGiveGreen.setVisibility(View.INVISIBLE);
                                    tvGive.setVisibility(View.VISIBLE);
                                    // The more_dixes_needed value is shown between exchangeRules3
                                    // and exchangeRules4.
                                    final String more_dixes_needed = jDixe.getString("more_dixes_needed");
                                    ivGiveGrey.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(final View v) {
                                            ivGiveGrey.setImageResource(R.drawable.bouton_gris_clicked);
                                            if (updated) {
                                                new AlertDialog.Builder(DixeActivity.this)
                                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                        .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules3) + more_dixes_needed + DataHolder.res.getString(R.string.msg_info_exchangeRules4))
                                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                            }
                                                        })
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .show();
                                            } else {
                                                new AlertDialog.Builder(DixeActivity.this)
                                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                        .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                            }
                                                        })
                                                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                            @Override
                                                            public void onCancel(DialogInterface dialog) {
                                                                ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                            }
                                                        })
                                                        .setIcon(android.R.drawable.ic_dialog_info)
                                                        .show();
                                            }
                                        }
                                    });
                                }
                            } else {
                                // When too_many_contests is anything other than "false", the grey
                                // give button shows exchangeRules5.
                                ivGiveGrey.setVisibility(View.VISIBLE);
                                ivGiveGreen.setVisibility(View.INVISIBLE);
                                tvGive.setVisibility(View.VISIBLE);
                                ivGiveGrey.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(final View v) {
                                        ivGiveGrey.setImageResource(R.drawable.bouton_gris_clicked);
                                        if (updated) {
                                            new AlertDialog.Builder(DixeActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_info_exchangeRules5))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .show();
                                        } else {
                                            new AlertDialog.Builder(DixeActivity.this)
                                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                    .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                        }
                                                    })
                                                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                        @Override
                                                        public void onCancel(DialogInterface dialog) {
                                                            ivGiveGrey.setImageResource(R.drawable.bouton_gris);
                                                        }
                                                    })
                                                    .setIcon(android.R.drawable.ic_dialog_info)
                                                    .show();
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A dixe under contest shows neither archive nor give controls to its
                        // owner.
                        ivArchiveOrange.setVisibility(View.INVISIBLE);
                        ivArchiveGrey.setVisibility(View.INVISIBLE);
                        tvArchive.setVisibility(View.INVISIBLE);
                        ivGiveGreen.setVisibility(View.INVISIBLE);
                        ivGiveGrey.setVisibility(View.INVISIBLE);
                        tvGive.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // Someone else's dixe never shows give controls. It can be contested only when
                    // exchangeable_for_time is "false", contestable is "true" and sync is "false".
                    ivGiveGreen.setVisibility(View.INVISIBLE);
                    ivGiveGrey.setVisibility(View.INVISIBLE);
                    tvGive.setVisibility(View.INVISIBLE);
                    if (jDixe.getString("exchangeable_for_time").equals("false") && jDixe.getString("contestable").equals("true") && jDixe.getString("sync").equals("false")) {
                        ivContest.setVisibility(View.VISIBLE);
                        tvContest.setVisibility(View.VISIBLE);
                        ivContest.setOnClickListener(new View.OnClickListener() {
                            public void onClick(final View v) {
                                ivContest.setImageResource(R.drawable.bouton_rouge_clicked);
                                if (updated) {
                                    new AlertDialog.Builder(DixeActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_confirm))
                                            .setMessage(DataHolder.res.getString(R.string.msg_question_startContest))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                // The contest runs only after confirmation, and the
                                                // button stays pressed until ContestCallTask
                                                // finishes.
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Network call
                                                    Hashtable params = new Hashtable();
                                                    params.put("account", ownerId);
                                                    params.put("dixeId", dixeId);
                                                    new ContestCallTask(DixeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
                                                }
                                            })
                                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ivContest.setImageResource(R.drawable.bouton_rouge);
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    ivContest.setImageResource(R.drawable.bouton_rouge);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .show();
                                } else {
                                    new AlertDialog.Builder(DixeActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    ivContest.setImageResource(R.drawable.bouton_rouge);
                                                }
                                            })
                                            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                                @Override
                                                public void onCancel(DialogInterface dialog) {
                                                    ivContest.setImageResource(R.drawable.bouton_rouge);
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            }
                        });
                    }
                }
                // Sits inside the ownerId check, so the sync badge appears only on the user's own
                // dixe when sync is "false".
                if (jDixe.getString("sync").equals("false") && jDixe.getString("ownerId").equals(DataHolder.email)) {
                    ivSyncAlert .setVisibility(View.VISIBLE);
                }
            }
        } catch (
        Exception e) {
            e.printStackTrace();
            try {
                new AlertDialog.Builder(DixeActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(DixeActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception e2) {
                e2.printStackTrace();
                goHistory(DixeActivity.this);
            }
        }
    }

    /**
     * Appending the separator makes a sibling folder with the same prefix fail the test. With dir
     * /x/app_avatars, the file /x/app_avatars2/a gives a canonical path that does not start with
     * "/x/app_avatars/", so the result is false; a name such as "../a" is resolved away by
     * getCanonicalPath in the same way.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Fetches the dixe, rewrites the cache file when the text changed, and tells onPostExecute
     * whether to redraw. It leaves the jDixe field to onPostExecute, on the UI thread.
     */
    private class NetworkCallTask2 extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public NetworkCallTask2(Context context){
            mContext=context;
        }

        @Override
        protected void onPreExecute() {
            // can call UI elements here.
        }

        /**
         * Builds a table for onPostExecute with "result" set to "ok" or "ko", plus
         * "network_failure", "reload", "jDixe", "found" and "dixeId" as they apply.
         */
        @Override
        protected Hashtable doInBackground(Hashtable... params1) {
            Hashtable response = new Hashtable();
            String requestedId = null;
            String ownerId = null;
            Hashtable params=params1[0];
            Log.d("DixeActivity", "doInBackground");

            // Network call
            try {
                response.put("result", "ok");
                // jFetched starts empty. If the request fails, it holds either the cached copy
                // read in the else branch below or nothing. The found step then reads whichever
                // copy is left.
                JSONObject jFetched = null;

                requestedId = (String) params.get("dixeId");

                // token definition
                Hashtable headers = new Hashtable();

                // A failed reconnect records the exception message and "ko". The account stays
                // null, so the connected branch below is skipped.
                try {
                    if (!isCancelled() && DataHolder.connected && DataHolder.account==null)
                        reconnect();
                } catch (Exception e) {
                    response.put("network_failure",e.getMessage());
                    response.put("result", "ko");
                }

                // user id connected
                if (!isCancelled() && DataHolder.connected && DataHolder.account!=null) {
                    headers.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        // get JSONObject from url
                        jFetched = getJSONObjectFromURI("/dixes-id?id=" + requestedId + "&locale=" + DataHolder.locale, headers);
                        // A "token_timeout" result triggers simpleReconnect and exactly one retry
                        // with the new token. A second timeout is handled like any other non-ok
                        // result.
                        if (jFetched.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity","disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jFetched = getJSONObjectFromURI("/dixes-id?id=" + requestedId + "&locale=" + DataHolder.locale, headers);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        response.put("network_failure", e.getMessage());
                    }

                    // update file on device
                    if (jFetched != null && jFetched.getString("result").equals("ok")) {
                        response.put("result", "ok");

                        Boolean reload = false;

                        // The file is rewritten, and a redraw requested, only when there is no
                        // cache or the fetched text differs from the cached first line. Identical
                        // text means onPostExecute only sets updated and hides the icon.
                        if (fDixe==null || !fDixe.exists()) {
                            reload = true;
                        } else {
                            BufferedReader bJson = new BufferedReader(new FileReader(fDixe));
                            String sJson = bJson.readLine();
                            bJson.close();
                            if (!jFetched.toString().equals(sJson))
                                reload = true;
                        }

                        if (reload) {
                            // Overwrites the cache with the one-line toString form that
                            // onWindowFocusChanged and the comparison above read back.
                            FileWriter writer = new FileWriter(fDixe);
                            writer.write(jFetched.toString());
                            writer.flush();
                            writer.close();
                            Log.d("DixeActivity","need reload");
                            response.put("reload", "true");
                            response.put("jDixe", jFetched);
                        }
                    } else {
                        // Non-ok server result: the response becomes "ko", and jFetched falls back to
                        // the cached file when its first line is non-empty.
                        response.put("result", "ko");
                        String sDixe=null;
                        if (fDixe != null && fDixe.exists()) {
                            BufferedReader bAcc = new BufferedReader(new FileReader(fDixe));
                            sDixe = bAcc.readLine();
                            bAcc.close();
                            if (sDixe != null && !sDixe.equals("")) {
                                jFetched = new JSONObject(sDixe);
                            }
                        }
                    }

                    // "found" follows the result inside jFetched itself. With a cached fallback,
                    // it is still written, but onPostExecute ignores it because "result" is "ko".
                    if (jFetched != null) {
                        // get results from json object
                        String result = jFetched.getString("result");
                        if (jFetched.has("ownerId"))
                            ownerId = jFetched.getString("ownerId");

                        // data processed on condition
                        if (result.equals("ok")) {
                            response.put("found", true);
                            response.put("dixeId", requestedId);
                        } else {
                            response.put("found", false);
                        }
                    }
                } else {
                    // Reached when cancelled, offline or without an account. No "found" key is
                    // set.
                    response.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.put("result", "ko");
            }

            return response;
        }

        @Override
        protected void onPostExecute(Hashtable response) {
            // network update processing

            try {
                if (!isCancelled()) {
                    // On failure, a screen that never drew anything shows the error dialog and
                    // leaves through goHistory. A screen already drawn from cache only turns on
                    // the network_failure icon with the chosen message.
                    if (response == null || response.get("result").equals("ko")) {
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                            if (response.containsKey("network_failure") && response.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            if (response.containsKey("network_failure") && response.get("network_failure").equals("google"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                            new AlertDialog.Builder(DixeActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(DixeActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                            if (response.containsKey("network_failure") && response.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            if (response.containsKey("network_failure") && response.get("network_failure").equals("google"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                public void onClick(final View v) {
                                    new AlertDialog.Builder(DixeActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                        }

                    } else {
                        // A found dixe is redrawn only when the cache changed. An unknown dixe
                        // gets the unknown label and a cleared image, and either way updated
                        // becomes true and the disconnected icon is hidden.
                        if ((Boolean) response.get("found")) {
                            if (response.containsKey("reload")) {
                                Log.d("DixeActivity","found & need reload");
                                jDixe = (JSONObject) response.get("jDixe");
                                loadDixe();
                            }
                        } else {
                            mLabel.setText(DataHolder.res.getString(R.string.msg_info_unknownDiXe));
                            mFamily.setText("");
                            iImage.setImageBitmap(null);
                        }
                        updated = true;
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e){
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(DixeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(DixeActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    e2.printStackTrace();
                    goHistory(DixeActivity.this);
                }
            }
        }
    }

    /**
     * Asks the server to start a contest on this dixe. On success it opens a new DixeActivity for
     * the same id on top of this one.
     */
    private class ContestCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ContestCallTask(Context context){
            mContext=context;
        }

        @Override
        protected void onPreExecute() {
            // can call UI elements here.
            if (!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params1) {
            Hashtable response = new Hashtable();
            JSONObject json=null;
// Network call
            try {
                response.put("result", "ok");

                // A task started while another action is running skips the request and reports
                // "working".
                if (!working) {
                    working=true;
                    Hashtable params=params1[0];

                    String targetAccount = (String) params.get("account");
                    String idDixe = (String) params.get("dixeId");

                    // token definition
                    Hashtable headers = new Hashtable();

                    try {
                        if (DataHolder.connected && DataHolder.account == null)
                            reconnect();
                    } catch (Exception e) {
                        response.put("network_failure", e.getMessage());
                        response.put("result", "ko");
                    }

                    // user id connected
                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // get JSONObject from url
                            json = getJSONObjectFromURI("/contest-dixe?" + "&id=" + idDixe + "&locale=" + DataHolder.locale, headers);
                            if (json.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                json = getJSONObjectFromURI("/contest-dixe?" + "&id=" + idDixe + "&locale=" + DataHolder.locale, headers);
                            }
                        } catch (Exception e) {
                            response.put("network_failure", e.getMessage());
                            response.put("result", "ko");
                            json = null;
                        }
                        if (json != null) {
                            String result = json.getString("result");
                            // The response result becomes whatever the server returned, so a value
                            // other than "ok" or "ko" reaches the end of onPostExecute with no
                            // dialog.
                            response.put("result", result);
                        }
                    } else {
                        response.put("result", "ko");
                    }
                } else {
                    response.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.put("result", "ko");
            }

            if (json != null) response.put("jOwn", json);

            return response;
        }


        protected void onProgressUpdate(String... progress) {
            //nothing to do.
        }


        @Override
        protected void onPostExecute(Hashtable response) {

            try {
                // network update processing

                if (response.get("result").equals("ko") && response.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                    if (response.containsKey("network_failure") && response.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (response.containsKey("network_failure") && response.get("network_failure").equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(DixeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else if (response.get("result").equals("ok")) {
                    JSONObject jOwn = (JSONObject) response.get("jOwn");
                    // Restores the button image and opens a fresh DixeActivity for the same dixe.
                    // No history entry is added, because the newest entry is already a
                    // DixeActivity.
                    if (jOwn.getString("result").equals("ok")) {
                        ivContest.setImageResource(R.drawable.bouton_rouge);
                        Intent intentCall;
                        intentCall=new Intent(DixeActivity.this, DixeActivity.class);
                        intentCall.putExtra("dixeId", dixeId);
                        startActivity(intentCall);
                    }

                } else if (response.get("result").equals("working")) {
                    return;
                }
                working=false;
                pbGlobal.setVisibility(View.INVISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(DixeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e2) {
                    // Errors raised while showing the fallback dialog are only logged. Here
                    // working is not cleared.
                    e2.printStackTrace();
                }
            }
        }

    }

    /**
     * Asks the server to archive this dixe, using the dixeId field rather than its parameters,
     * then reopens the screen on success.
     */
    private class ArchiveCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ArchiveCallTask(Context context){
            mContext=context;
        }

        @Override
        protected void onPreExecute() {
            // can call UI elements here.
            if (!working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params1) {
            Hashtable response = new Hashtable();
            JSONObject json=null;
            // Network call
            try {
                response.put("result", "ok");

                if (!working) {
                    working=true;

                    // token definition
                    Hashtable headers = new Hashtable();

                    try {
                        if (DataHolder.connected && DataHolder.account == null)
                            reconnect();
                    } catch (Exception e) {
                        response.put("network_failure", e.getMessage());
                        response.put("result", "ko");
                    }

                    // user id connected
                    if (DataHolder.connected && DataHolder.account != null) {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        try {
                            // get JSONObject from url
                            json = getJSONObjectFromURI("/archive-dixe?" + "&id=" + dixeId, headers);
                            if (json.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                json = getJSONObjectFromURI("/archive-dixe?" + "&id=" + dixeId, headers);
                            }
                        } catch (Exception e) {
                            response.put("network_failure", e.getMessage());
                            response.put("result", "ko");
                            json = null;
                        }
                        // Any JSON reply counts as "ok" here; the server's own result is checked
                        // in onPostExecute.
                        if (json != null) response.put("result", "ok");
                    } else {
                        response.put("result", "ko");
                    }
                } else {
                    response.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
                response.put("result", "ko");
            }

            if (json != null) response.put("jArchive", json);

            return response;
        }

        protected void onProgressUpdate(String... progress) {
            //nothing
        }

        @Override
        protected void onPostExecute(Hashtable response) {

            try {
                // network update processing
                if (response.get("result").equals("ko") && response.containsKey("network_failure")) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                    if (response.containsKey("network_failure") && response.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (response.containsKey("network_failure") && response.get("network_failure").equals("google"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new AlertDialog.Builder(DixeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else if (response.get("result").equals("ok")) {
                    JSONObject jArchive = (JSONObject) response.get("jArchive");
                    // The archive button is hidden before the new screen opens, and the new screen
                    // draws its own state from the server.
                    if (jArchive.getString("result").equals("ok")) {
                        ivArchiveOrange.setImageResource(R.drawable.bouton_orange);
                        ivArchiveOrange.setVisibility(View.INVISIBLE);
                        tvArchive.setVisibility(View.INVISIBLE);
                        Intent intentCall;
                        intentCall=new Intent(DixeActivity.this, DixeActivity.class);
                        intentCall.putExtra("dixeId", dixeId);
                        startActivity(intentCall);
                    }

                } else if (response.get("result").equals("working")) {
                    return;
                }
                working=false;
                pbGlobal.setVisibility(View.INVISIBLE);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Fetches an owner's avatar descriptor, refreshes the URL cache file, obtains the bitmap, and
     * sets it on the view passed in the parameters.
     */
    private class AvatarCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public AvatarCallTask(Context context){
            mContext=context;
        }

        @Override
        protected void onPreExecute() {
            // can call UI elements here.
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params1) {
            Hashtable response=new Hashtable();
            Hashtable params=params1[0];
            // Network call
            try {
                String account = (String) params.get("userId");
                response.put("view",params.get("view"));
                JSONObject jAvatar = null;
                try {
                    // A failed request leaves jAvatar null, and the next getString throws into the
                    // outer catch. The response then holds only the view, so onPostExecute clears
                    // its image.
                    jAvatar = getJSONObjectFromURI("/get-avatar?account=" + URLEncoder.encode(account, "UTF-8"));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                ContextWrapper cwUrls = new ContextWrapper(mContext);
                File filesUrls = null;
                File fileUrl = null;
                filesUrls = cwUrls.getDir("avatarsURLs", Context.MODE_PRIVATE);
                fileUrl = new File(filesUrls,account);

                // update URL file
                if (fileUrl.exists() && jAvatar.getString("avatar").equals(readFirstLine(fileUrl))) {
                    fileUrl.setLastModified(new Date().getTime());
                } else {
                    String sAvatar = jAvatar.getString("avatar");
                    FileWriter writer = new FileWriter(fileUrl);
                    writer.write(sAvatar);
                    writer.flush();
                    writer.close();
                }

                // A "google" descriptor has the picture address as its second field. Other types
                // have sub-folder, file name and media id as fields two to four.
                String[] av=jAvatar.getString("avatar").split(";");
                Log.d("FollowsActivity","avatar : "+jAvatar.getString("avatar"));
                String url=null;
                String subDir=null;
                String picture=null;
                String dixe=null;

                String avatar=av[0];
                response.put("avatarType", avatar);
                // The downloaded "google" picture is stored in the avatars folder under the
                // account name, which is where loadDixe looks first.
                if (avatar.equals("google")) {
                    url = av[1];
                    ContextWrapper cw = new ContextWrapper(mContext);
                    File files = null;
                    File file = null;
                    files = cw.getDir("avatars", Context.MODE_PRIVATE);
                    file = new File(files,account);

                    InputStream in = (InputStream) new URL(url).getContent();
                    Bitmap img;
                    try {
                        img = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }

                    response.put("imgAcc", img);
                    FileOutputStream out = new FileOutputStream(file);
                    // PNG is lossless, so the quality value 100 does not change the saved image.
                    img.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                } else {
                    subDir=av[1];
                    picture=av[2];
                    dixe=av[3];

                    ContextWrapper cwSubDir = new ContextWrapper(mContext);
                    File filesSubDir = null;
                    File fileSubDir = null;
                    filesSubDir = cwSubDir.getDir(subDir, Context.MODE_PRIVATE);
                    fileSubDir = new File(filesSubDir, picture);
                    // Refuses a file name that resolves outside its sub-folder before anything is
                    // read or written there.
                    if (!isInsideDir(filesSubDir, fileSubDir))
                        throw new IOException("invalid avatar picture: " + picture);

                    // A local picture that decodes is reused. Otherwise the picture is downloaded
                    // from the media path for the fourth field and saved under the third field's
                    // name.
                    if (fileSubDir.exists() && BitmapFactory.decodeFile(fileSubDir.toString()) != null) {
                        response.put("imgAcc", BitmapFactory.decodeFile(fileSubDir.toString()));
                    } else {
                        url = DataHolder.dixeIO+"/dixes-media/"+dixe;
                        InputStream in = (InputStream) new URL(url).getContent();
                        Bitmap img;
                        try {
                            img = BitmapFactory.decodeStream(in);
                        } finally {
                            in.close();
                        }

                        response.put("imgAcc", img);
                        FileOutputStream out = new FileOutputStream(fileSubDir);
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }

        /**
         * Runs on the UI thread. A response without "imgAcc" gives null, which clears the view.
         */
        @Override
        protected void onPostExecute(Hashtable response) {
            try {
                ImageView imgAcc = (ImageView) response.get("view");
                imgAcc.setImageBitmap((Bitmap) response.get("imgAcc"));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads a figure picture, saves it as PNG in the folder named by figureType under the
     * figure id, and shows it in the main image view.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context context){
            mContext=context;
        }

        @Override
        protected void onPreExecute() {
            // can call UI elements here.
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params1) {
            Hashtable response=new Hashtable();
            Hashtable params=params1[0];
            // Network call
            try {
                String id = (String) params.get("figureId");
                String type = (String) params.get("figureType");

                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = null;
                File file = null;
                Bitmap img=null;
                // The folder and file name match the ones loadDixe checked, so the next draw finds
                // this file.
                directory = cw.getDir(type, Context.MODE_PRIVATE);
                file = new File(directory, id);

                String uri=(String) params.get("figureImage");
                // The perso_skills value from the JSON is appended to the media path under
                // DataHolder.dixeIO.
                String url = DataHolder.dixeIO+"/dixes-media/"+uri;
                try {
                    InputStream in = (InputStream) new URL(url).getContent();
                    try {
                        img = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }

                    // Only a decoded picture is saved, so a failed decode never leaves an empty
                    // file for loadDixe to test.
                    if (img != null) {
                        FileOutputStream out = new FileOutputStream(file);
                        img.compress(Bitmap.CompressFormat.PNG, 100, out);
                        out.flush();
                        out.close();
                    }
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    response.put("network_failure","true");
                }
                // Hashtable rejects null values, so when decoding returned null this put throws
                // and the outer catch leaves "img" out of the response.
                response.put("img",img);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return response;
        }


        protected void onProgressUpdate(String... progress) {
            //nothing
        }

        @Override
        protected void onPostExecute(Hashtable response) {
            try {
                // A download failure leaves the screen through goHistory once the dialog is
                // confirmed.
                if (response.containsKey("network_failure")) {
                    new android.support.v7.app.AlertDialog.Builder(DixeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(DixeActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } else {
                    // Also reached when decoding returned null without an IOException. In that
                    // case nothing was saved, the response holds no img, and
                    // the image view is cleared.
                    iImage.setImageBitmap((Bitmap) response.get("img"));
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
