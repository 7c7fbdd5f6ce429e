/*
 * Shows a welcome screen that pairs a news list with a carousel of info slides, both built from
 * JSON cached per locale in private files named "news" and "infos". onCreate sets up the cache
 * paths, the description dialog and the info button. onResume reconnects when needed, runs
 * init_page and may jump to the first activity saved in DataHolder.history. onWindowFocusChanged
 * renders whatever is cached, and when connected it starts NewsCallTask and InfosCallTask if a
 * cache is missing or empty, was last written on another calendar day, or DataHolder.reloadJSON is
 * set. The tasks rewrite changed JSON, refill the views on the UI thread and start one
 * ImageCallTask per info, while the shared newsLoaded and infosLoaded flags let whichever side
 * finishes last hide the global progress bar; a Timer then advances the carousel every 20 seconds
 * until pause or stop.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ThreadPoolExecutor;

import me.relex.circleindicator.CircleIndicator;

import org.json.JSONObject;

public class WelcomeActivity extends ParentMenuActivity {
    private static int currentPage;
    /**
     * Static, so every instance shares it. It is assigned in onWindowFocusChanged before the
     * cached infos are read, and loadInfos, the task callbacks and the swipe runnable all read it
     * from there.
     */
    private static ViewPagerCustomDuration mPager;

    /**
     * Set once the infos or the news have been dealt with, whether from the cache or from a
     * finished task. Each completion path checks the other flag, so the progress bar is hidden
     * only after both are set.
     */
    private Boolean infosLoaded = false;
    private Boolean newsLoaded = false;
    /**
     * True only when the matching cache file yielded a non-empty first line that parsed as JSON.
     * These flags force a fetch when false, and NewsCallTask uses both of them to decide between a
     * warning icon and a dialog that closes the app.
     */
    private Boolean infosLoaded2 = false;
    private Boolean newsLoaded2 = false;

    /**
     * Each cache file holds the whole JSON object on a single line. The tasks write it with
     * toString(), and every reader takes only readLine(), so the single-line shape must be kept.
     */
    private JSONObject jInfos = null;
    private File fInfos = null;
    private JSONObject jNews = null;
    private File fNews = null;

    private ProgressBar pbGlobal;

    private File directory = null;

    private LinearLayout llNews;

    /**
     * Backing list of the pager's SlideAdapter. Each refill starts with the bundled home logo at
     * index 0, followed by one Info per ImageCallTask in the order those tasks complete, not in
     * JSON order.
     */
    private ArrayList<Info> LOGOSArray = new ArrayList<Info>();

    /**
     * Number of entries in the "infos" array. The carousel counts as complete once LOGOSArray
     * holds iInfoSize + 1 items, the extra one being the logo.
     */
    private int iInfoSize;
    /**
     * Replaced by every startSwipe call. A cancelled Timer cannot be rescheduled, which is why
     * stopSwipe only cancels it and startSwipe always builds a new one.
     */
    Timer swipeTimer;
    /**
     * Kept so that the listener added on one focus gain can be removed on the next, instead of
     * piling up duplicate listeners on the pager.
     */
    private ViewPager.OnPageChangeListener pageChangeListener;
    private ImageView ivLogo;
    private ImageView ivInfo;

    private ImageView ivDisconnected = null;
    private AlertDialog adDescription;
    private TextView tvDescription = null;
    /**
     * Set from the mere presence of an intent extra key. It makes the description dialog open once
     * after the carousel setup, and it is cleared right after that.
     */
    private Boolean firstConnection = false;

    /**
     * Handles kept so onPause and onStop can cancel the running fetches. Cancelled tasks skip
     * their onPostExecute work because those methods check isCancelled().
     */
    private AsyncTask newsCall;
    private AsyncTask infoCall;

    /**
     * Message for the disconnected icon's dialog. It is read only when the icon is tapped, so
     * whichever path assigned it last decides the text shown.
     */
    private String network_msg = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("WelcomeActivity", "start onCreate");
        java.util.Locale currentLocale = Locale.getDefault();
        Log.d("WelcomeActivity", "lang : "+currentLocale.getLanguage());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Only the presence of the "firstConnection" key matters here; its value is never read.
        final Bundle extras = getIntent().getExtras();
        if(extras != null) {
            if(extras.containsKey("firstConnection")){
                firstConnection = true;
            }
        }

        // One cache directory per locale, so each language keeps its own pair of news and infos
        // files and never reads another language's JSON.
        this.directory = new ContextWrapper(this).getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
        this.fNews = new File(directory, "news");
        this.fInfos = new File(directory, "infos");

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        ivLogo = (ImageView) findViewById(R.id.imageView_logo);
        llNews = (LinearLayout)findViewById(R.id.ll_news);

        // The description dialog is built once here and reused by every info-button tap. Its
        // neutral OK listener is empty, so the button only dismisses the dialog.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(WelcomeActivity.this);
        alertDialogBuilder.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
            }
        });
        this.adDescription = alertDialogBuilder.create();

        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated with a null parent because the view is handed to the dialog through setView
        // rather than attached to any layout of this activity.
        View dialoglayout = inflater.inflate(R.layout.dialog_welcome, null);
        tvDescription = (TextView) dialoglayout.findViewById(R.id.dialog_txt);
        tvDescription.setTypeface(font_quicksand);
        tvDescription.setGravity(Gravity.START);
        tvDescription.setTextColor(Color.parseColor("#000000"));
        TextView tvMME = (TextView) dialoglayout.findViewById(R.id.dialog_mme_txt);
        tvMME.setTypeface(font_quicksand);
        tvMME.setGravity(Gravity.START);
        tvMME.setTextColor(Color.parseColor("#000000"));
        adDescription.setView(dialoglayout);

        //No server address => Restart LoginActivity
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // Connected but with no server address, either null or the literal text "null", sends the
        // user to LoginActivity. This activity is not finished here.
        if(DataHolder.connected && (DataHolder.dixeIO == null || DataHolder.dixeIO.equals("null"))){
            Log.d("WelcomeActivity", "DataHolder.dixeIO == null");
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        } else {
            Log.d("WelcomeActivity", "DataHolder.dixeIO : " + DataHolder.dixeIO);
            // Shown here and again on every focus gain, since onWindowFocusChanged repeats the
            // same setup.
            ivInfo = (ImageView) findViewById(R.id.button_info);
            ivInfo.setVisibility(View.VISIBLE);
            ivInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adDescription.show();
                }
            });
        }

        Log.d("WelcomeActivity", "end onCreate");
    }

    public void onResume() {
        Log.d("WelcomeActivity", "onResume");
        // Being connected without an account triggers a reconnect here. If it fails, the page
        // stays up and a warning icon explains the failure. An exception message of exactly
        // "network" or "google" picks a more specific "with cache" text than the default one.
        if(DataHolder.connected && DataHolder.account == null){
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(WelcomeActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    // The reload button's listener is empty, so tapping it only
                                    // closes the dialog.
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                });
            }
        }
        // After a failed reconnect the account is still null, so init_page and the history replay
        // are skipped until a later resume.
        if(!DataHolder.connected || DataHolder.account != null) {
            Log.d("WelcomeActivity", "history size : " + DataHolder.history.size());
            init_page();

            // Replays the first saved history entry. If it names another activity class, its
            // string extras are copied onto an Intent, the entry is removed, and that activity is
            // started. For example, an entry with activity X.class and extra {"id":"5"} starts X
            // with id="5". An entry naming this class is left in the list untouched.
            if (DataHolder.history.size() > 0) {
                Hashtable hist = DataHolder.history.get(0);
                Class cls = (Class) hist.get("activity");
                if (cls != this.getClass()) {
                    Intent intent = new Intent(this, cls);

                    if (hist.containsKey("extra")) {
                        Hashtable hExtra = (Hashtable) hist.get("extra");
                        Enumeration enums = hExtra.keys();
                        while (enums.hasMoreElements()) {
                            String extra = (String) enums.nextElement();
                            intent.putExtra(extra, (String) hExtra.get(extra));
                        }
                    }
                    DataHolder.history.remove(0);
                    startActivity(intent);
                }
            }
        }

        // The icon is hidden here, including one just shown by a failed reconnect above, and it is
        // made visible again only when the app is offline.
        ivDisconnected.setVisibility(View.INVISIBLE);
        Log.d("WelcomeActivity", "DataHolder.connected : " + DataHolder.connected);
        if(!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(WelcomeActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Restarting means opening LoginActivity; this activity itself
                                    // stays in place.
                                    Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                                    startActivity(intent);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }
            });
        }
        super.onResume();
        Log.d("WelcomeActivity", "after super.onResume");
    }

    /**
     * Fills the page with its description (page id "7000001") and background image, then calls
     * getOptions on the same background view. The thread-pool line that follows only logs how busy
     * the shared executor is, which all three task classes in this class use.
     */
    private void init_page() {
        Log.d("WelcomeActivity", "init_page : start");
        //Page description
        getPage("7000001", null, tvDescription);

        //Background picture
        ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000001", ivBackground, "");

        getOptions(ivBackground);

        // The cast holds because the AsyncTask platform executor is a ThreadPoolExecutor; it is
        // needed only to read the pool counters for the log.
        ThreadPoolExecutor threadPoolExecutor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        Log.d("WelcomeActivity", "activeCount : "+threadPoolExecutor.getActiveCount()+"; corePool : "+threadPoolExecutor.getCorePoolSize()
        +"; maxPoolSize : "+threadPoolExecutor.getMaximumPoolSize()+"; poolSize : "+threadPoolExecutor.getPoolSize()+"; taskCount : "+ threadPoolExecutor.getTaskCount()
        +"; list tasks : "+ threadPoolExecutor.getQueue());

        Log.d("WelcomeActivity", "init_page : end");
    }

    /**
     * All data loading happens when focus is gained. It therefore repeats every time the window
     * regains focus, for example after a dialog is dismissed, rereading the caches and possibly
     * starting new fetches.
     */
    public void onWindowFocusChanged(boolean hasFocus)
    {
        Log.d("WelcomeActivity", "onWindowFocusChanged");

        if(hasFocus) {
            Log.d("WelcomeActivity", "onWindowFocusChanged : avant onMenuCreateWelcome");
            //Option menu
            super.onMenuCreateWelcome(this);
            Log.d("WelcomeActivity", "onWindowFocusChanged: après onMenuCreateWelcome");
            ivInfo = (ImageView) findViewById (R.id.button_info);
            ivInfo.setVisibility(View.VISIBLE);
            ivInfo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    adDescription.show();
                }
            });

            // The pulse chain is declared last step first because each step's end action must
            // already exist when that step is created.
            final Runnable r6 = new Runnable() {
                public void run() {
                    ivInfo.animate().scaleX(1).scaleY(1).setDuration(300).start();
                }
            };
            Runnable r5 = new Runnable() {
                public void run() {
                    ivInfo.animate().scaleX(1.2f).scaleY(1.2f).setDuration(400).withEndAction(r6).start();
                }
            };
            Runnable r4 = new Runnable() {
                public void run() {
                    ivInfo.animate().scaleX(1).scaleY(1).setDuration(500).withEndAction(r5).start();
                }
            };
            Runnable r3 = new Runnable() {
                public void run() {
                    ivInfo.animate().scaleX(1.4f).scaleY(1.4f).setDuration(600).withEndAction(r4).start();
                }
            };
            // Starts the pulse: a 1000 ms step at scale 1, then growth to 1.4 over 600 ms, back to
            // 1 over 500 ms, up to 1.2 over 400 ms and back to 1 over 300 ms, for about 2800 ms in
            // all.
            ivInfo.animate().scaleX(1).scaleY(1).setDuration(1000).withEndAction(r3).start();


            String sNF = null;
            try {
                // The ddMMyyyy pattern compares calendar days only. A file written late yesterday
                // therefore counts as stale just after midnight, even though less than a day has
                // passed.
                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                Date now = new Date();

                // Only the first line of the file is read, and an empty line counts as no cache,
                // leaving newsLoaded2 false so a fetch is forced when online.
                if (fNews != null && fNews.exists()) {
                    Log.d("WelcomeActivity", "fNews not null");
                    BufferedReader inputReader = new BufferedReader(new FileReader(fNews));
                    sNF = inputReader.readLine();
                    inputReader.close();
                    if (sNF != null && !sNF.equals("")) {
                        Log.d("WelcomeActivity", "======> news loaded from cache : " + sNF);
                        jNews = new JSONObject(sNF);
                        loadNews();
                        newsLoaded2 = true;
                    }
                }
                // Fetches when connected and the cache did not parse, was last modified on another
                // day, or a reload is requested. When newsLoaded2 is false the short-circuit skips
                // the date test, so a missing file's lastModified of 0 is never used to decide.
                if (DataHolder.connected && (!newsLoaded2 || !sdf.format(fNews.lastModified()).equals(sdf.format(now)) || DataHolder.reloadJSON)) {
                    Log.d("WelcomeActivity", "lastModified : " + sdf.format(fNews.lastModified()));
                    Log.d("WelcomeActivity", "now : " + sdf.format(now));
                    newsCall = new NewsCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (sNF == null) {
                    new AlertDialog.Builder(this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                } else {
                    // The cached news stand and no call will end to mark them loaded.
                    newsLoaded = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable cache still lets the news be fetched.
                if (DataHolder.connected) newsCall = new NewsCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }

            try {
                // The carousel is rebuilt from scratch on each focus gain: the list is cleared,
                // the logo re-added and a new SlideAdapter installed, before any cached infos are
                // appended.
                LOGOSArray.clear();
                Info info = new Info(BitmapFactory.decodeResource(getResources(), R.drawable.home_logo_games), "", "");
                LOGOSArray.add(info);

                mPager = (ViewPagerCustomDuration) findViewById(R.id.pager);
                mPager.setAdapter(new SlideAdapter(this, LOGOSArray));
                mPager.setPageTransformer(true, new ZoomOutPageTransformer());
                if (pageChangeListener != null)
                    mPager.removeOnPageChangeListener(pageChangeListener);
                // A manual drag restarts the timer, so the next automatic advance comes a full 20
                // seconds after the user's swipe.
                pageChangeListener = new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int i, float v, int i1) {
                    }

                    @Override
                    public void onPageScrollStateChanged(int i) {
                        if (i == ViewPager.SCROLL_STATE_DRAGGING) {
                            stopSwipe();
                            startSwipe();
                        }
                    }

                    @Override
                    public void onPageSelected(int i) {
                    }
                };
                mPager.addOnPageChangeListener(pageChangeListener);

                SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
                Date now = new Date();
                String sInfos = null;
                if (fInfos != null && fInfos.exists()) {
                    BufferedReader inputReader = new BufferedReader(new FileReader(fInfos));
                    sInfos = inputReader.readLine();
                    inputReader.close();
                    if (sInfos != null && !sInfos.equals("")) {
                        Log.d("WelcomeActivity", "===> infos in file : " + sInfos);
                        jInfos = new JSONObject(sInfos);
                        loadInfos();
                        infosLoaded2 = true;
                    }
                }

                // Same freshness rule as for the news. When the cached infos are fresh or the app
                // is offline with a cache, no task runs and loadInfos has already set infosLoaded.
                if (DataHolder.connected && (!infosLoaded2 || !sdf.format(fInfos.lastModified()).equals(sdf.format(now))|| DataHolder.reloadJSON)) {
                    infoCall = new InfosCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else if (sInfos == null) {
                    new AlertDialog.Builder(this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    finish();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info).show();
                }

                // Reached only when the infos branch above ran without an exception; the flag is
                // cleared first so later focus gains do not reopen the dialog.
                if (firstConnection) {
                    firstConnection = false;
                    adDescription.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                // An unreadable cache still lets the infos be fetched.
                if (DataHolder.connected) infoCall = new InfosCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }
        super.onWindowFocusChanged(hasFocus);
        Log.d("WelcomeActivity", "après super.onWindowFocusChanged");
    }

    @Override
    public void onBackPressed(){
        Log.d("WelcomeActivity", "onBackPressed");
        // Clears every shared menu-open flag before closing the menu. finishAffinity then ends
        // this activity together with the ones below it in the same task.
        DataHolder.menu_open = false;
        DataHolder.menu_profile_open = false;
        DataHolder.menu_dixe_open = false;
        DataHolder.menu_jeux_open = false;
        DataHolder.menu_options_open = false;
        closeMenu();
        finishAffinity();
        finish();
    }

    public void onStop() {
        Log.d("WelcomePage", "onStop");
        // The two task handles are cancelled with interruption allowed; ImageCallTasks are not
        // held in fields here, and cancelTasks is called for the rest.
        stopSwipe();
        if(newsCall != null)
            newsCall.cancel(true);
        if(infoCall != null)
            infoCall.cancel(true);
        cancelTasks();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        Log.d("WelcomePage", "onDestroy");
        // Only the swipe timer is stopped here; the fetch tasks were already cancelled by onPause
        // or onStop.
        stopSwipe();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        Log.d("WelcomePage", "onPause");
        // Pausing already cancels both fetches, so any results that arrive afterwards are dropped
        // by the isCancelled() checks in onPostExecute.
        stopSwipe();
        if(newsCall != null)
            newsCall.cancel(true);
        if(infoCall != null)
            infoCall.cancel(true);
        cancelTasks();
        super.onPause();
    }

    /**
     * Builds the news list from jNews. Entries are keyed by "newsId" in a Hashtable, so a
     * duplicated id keeps only its last entry. The ids are then sorted in descending order,
     * putting the highest id first. Each entry adds a date line, its text and a separator image
     * below a leading separator. Any missing key or malformed value lands in the catch, which
     * opens LoginActivity.
     */
    private void loadNews() {
        try {
            Log.d("WelcomeActivity", "start loadNews");
            Hashtable<Integer, Object> hNews = new Hashtable<Integer, Object>();
            for (int i = 0; i < jNews.getJSONArray("news").length(); i++) {
                hNews.put(jNews.getJSONArray("news").getJSONObject(i).getInt("newsId"), jNews.getJSONArray("news").getJSONObject(i));
            }

            List<Integer> newsList = Collections.list(hNews.keys());
            Collections.sort(newsList, Collections.reverseOrder());

            llNews.removeAllViews();

            // Uses the width llNews has at call time; getWidth() is 0 before layout, so the list
            // must already be laid out for the text views to get a real width.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(llNews.getWidth(), LinearLayout.LayoutParams.WRAP_CONTENT);
            ImageView iv1 = new ImageView(this);
            iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
            // Separators are 50 pixels high with alpha 100 out of 255, making them faint.
            LinearLayout.LayoutParams lp1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, 50);
            iv1.setImageAlpha(100);
            iv1.setLayoutParams(lp1);
            llNews.addView(iv1);
            for (Integer newsId : newsList) {
                //TextView
                AppCompatTextView tv = new AppCompatTextView(this);
                tv.setMaxLines(1);
                tv.setGravity(Gravity.CENTER);
                tv.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                // Shows the first ten characters of "date" between "###" markers. A date string
                // shorter than ten characters makes substring throw, which ends in the catch.
                tv.setText("### " + ((JSONObject)hNews.get(newsId)).getString("date").substring(0, 10) + " ###");
                tv.setLayoutParams(lp);
                tv.setTypeface(font_quicksand_bold);
                tv.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                llNews.addView(tv);

                //TextView
                tv = new AppCompatTextView(this);
                tv.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                tv.setText(((JSONObject) hNews.get(newsId)).getString("news"));
                tv.setLayoutParams(lp);
                tv.setTypeface(font_quicksand);
                tv.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                llNews.addView(tv);

                //Separator
                iv1 = new ImageView(this);
                iv1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                iv1.setImageAlpha(100);
                iv1.setLayoutParams(lp1);
                llNews.addView(iv1);
            }

        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Resets the carousel to the logo alone, records the number of infos, then starts one
     * ImageCallTask per entry carrying its image, infoId, description and title. Each task later
     * appends its own slide. A missing key in any entry lands in the catch, which opens
     * LoginActivity.
     */
    private void loadInfos() {
        try {
            Log.d("WelcomeActivity", "loadInfos");
            LOGOSArray.clear();
            // The adapter is notified after the clear and again after the logo is added, so each
            // change to the list is reported to it.
            mPager.getAdapter().notifyDataSetChanged();
            Info info = new Info(BitmapFactory.decodeResource(getResources(), R.drawable.home_logo_games), "", "");
            LOGOSArray.add(info);
            mPager.getAdapter().notifyDataSetChanged();

            // Recorded before any ImageCallTask starts, so the completion test in onPostExecute
            // has a target to compare against.
            iInfoSize = jInfos.getJSONArray("infos").length();

            for (int i = 0; i < jInfos.getJSONArray("infos").length(); i++) {
                Hashtable hInfo = new Hashtable();
                hInfo.put("image", jInfos.getJSONArray("infos").getJSONObject(i).getString("image"));
                hInfo.put("infoId", jInfos.getJSONArray("infos").getJSONObject(i).getString("infoId"));
                hInfo.put("description", jInfos.getJSONArray("infos").getJSONObject(i).getString("description"));
                hInfo.put("title", jInfos.getJSONArray("infos").getJSONObject(i).getString("title"));
                new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hInfo);
            }

            infosLoaded = true;

        } catch (Exception e) {
            e.printStackTrace();
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Fetches the infos JSON in the background using the account's token, compares it with the
     * cache file and rewrites the file when it differs. On failure it falls back to the cached
     * JSON. The outcome travels to the UI thread in a Hashtable with the keys "result",
     * "network_failure", "reload" and "infos".
     */
    private class InfosCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public InfosCallTask(Context context){
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(String... strings) {
            Hashtable hResult = new Hashtable();
            // This task's own copy; onPostExecute hands it to the field on the UI thread.
            JSONObject jInfos = null;

            try {
                Log.d("WelcomeActivity", "start InfoCall");
                hResult.put("result", "ok");
                try {
                    // A failed reconnect is recorded as "ko" together with its exception message.
                    // Because the account stays null, the branch below also ends in "ko".
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                } catch (Exception e) {
                    hResult.put("network_failure", e.getMessage());
                    hResult.put("result", "ko");
                }
                if(!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    Hashtable hTokens = new Hashtable();
                    hTokens.put("jwt-token", DataHolder.account.getIdToken());
                    try {
                        jInfos = getJSONObjectFromURI("/get-infos?locale=" + DataHolder.locale, hTokens);
                        // A "token_timeout" result triggers simpleReconnect, a refreshed token and
                        // exactly one retry of the same request.
                        if(jInfos.optString("result").equals("token_timeout")){
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            hTokens.put("jwt-token", DataHolder.account.getIdToken());
                            jInfos = getJSONObjectFromURI("/get-infos?locale=" + DataHolder.locale, hTokens);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        hResult.put("network_failure", e.getMessage());
                    }

                    Boolean needUpdate = false;
                    // Any server answer other than "ok", including a null from a failed request,
                    // falls to the else branch and the cache fallback.
                    if (jInfos != null && jInfos.getString("result").equals("ok")) {
                        hResult.put("result", "ok");
                        if (fInfos != null && fInfos.exists()) {
                            BufferedReader inputReader = new BufferedReader(new FileReader(fInfos));
                            String sInfos = inputReader.readLine();
                            inputReader.close();
                            // The server's serialized JSON is compared with the cached line. If
                            // they are equal, only the file date is refreshed so the next
                            // freshness check treats the cache as today's. If they differ, the
                            // file is rewritten and "reload" is flagged.
                            if (!jInfos.toString().equals(sInfos)) {
                                needUpdate = true;
                            }
                        } else {
                            needUpdate = true;
                        }
                        if (needUpdate) {
                            FileWriter writer = new FileWriter(fInfos);
                            writer.write(jInfos.toString());
                            writer.flush();
                            writer.close();
                            hResult.put("reload", "true");
                        } else {
                            fInfos.setLastModified((new Date()).getTime());
                        }
                    } else {
                        // On failure the cached JSON, if any, is returned instead, so
                        // onPostExecute can tell a failure with cache from a failure with nothing
                        // to show.
                        jInfos = null;
                        hResult.put("result", "ko");
                        if (fInfos != null && fInfos.exists()) {
                            BufferedReader inputReader = new BufferedReader(new FileReader(fInfos));
                            String sInfos = inputReader.readLine();
                            inputReader.close();
                            if (sInfos != null && !sInfos.equals("")) {
                                jInfos = new JSONObject(sInfos);
                            }
                        }
                    }
                } else {
                    hResult.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                hResult.put("result", "ko");
            }

            if (jInfos != null) hResult.put("infos", jInfos);
            return hResult;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                if(!isCancelled()) {
                    // The field is replaced by the task's result, which is null when neither the
                    // server nor the cache supplied infos.
                    jInfos = (JSONObject) hResult.get("infos");

                    // A failure without any JSON shows a modal dialog whose OK closes the app. A
                    // failure with cached JSON only shows the warning icon, since the cached
                    // slides are already on screen.
                    if (hResult.get("result").equals("ko")) {
                        if (jInfos == null) {
                            // Problem
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            new AlertDialog.Builder(WelcomeActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishAffinity();
                                            finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        } else {
                            // Problem
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(WelcomeActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        }
                    } else if (hResult.containsKey("reload")) {
                        // A changed payload rebuilds the carousel the same way loadInfos does. An
                        // "ok" without "reload" rebuilds nothing, because the cached copy already
                        // shown is identical.
                        LOGOSArray.clear();
                        mPager.getAdapter().notifyDataSetChanged();

                        Info info = new Info(BitmapFactory.decodeResource(getResources(), R.drawable.home_logo_games), "", "");
                        LOGOSArray.add(info);
                        mPager.getAdapter().notifyDataSetChanged();

                        iInfoSize = jInfos.getJSONArray("infos").length();
                        for (int i = 0; i < jInfos.getJSONArray("infos").length(); i++) {
                            if(!isCancelled()) {
                                Hashtable hInfo = new Hashtable();
                                hInfo.put("image", jInfos.getJSONArray("infos").getJSONObject(i).getString("image"));
                                hInfo.put("infoId", jInfos.getJSONArray("infos").getJSONObject(i).getString("infoId"));
                                hInfo.put("description", jInfos.getJSONArray("infos").getJSONObject(i).getString("description"));
                                hInfo.put("title", jInfos.getJSONArray("infos").getJSONObject(i).getString("title"));
                                new ImageCallTask(WelcomeActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hInfo);
                            }
                        }

                        infosLoaded = true;
                    }

                    // Every non-exceptional path counts the infos as done. The progress bar hides
                    // here only if the news side has also finished.
                    infosLoaded = true;
                    if (newsLoaded) {
                        pbGlobal.setVisibility(View.INVISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any exception while applying the result, for example a missing key in an info
                // entry, sends the user to LoginActivity.
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Works like InfosCallTask for the news, but it sends no token and makes no reconnect attempt
     * before the request.
     */
    private class NewsCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NewsCallTask(Context context){
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(String... strings) {
            Hashtable hResult = new Hashtable();
            // This task's own copy; onPostExecute hands it to the field on the UI thread.
            JSONObject jNews = null;

            try {
                try {
                    Log.d("WelcomeActivity", "getJSON : "+DataHolder.dixeIO);
                    if(!isCancelled())
                        jNews = getJSONObjectFromURI("/get-news?locale="+DataHolder.locale);
                } catch (Exception e) {
                    e.printStackTrace();
                    hResult.put("network_failure", e.getMessage());
                }

                Boolean needUpdate = false;
                // Same rules as for the infos: equal content only refreshes the file date, while
                // changed content rewrites the file and flags "reload"; any failure falls back to
                // the cached line.
                if(jNews != null  && jNews.getString("result").equals("ok")) {
                    hResult.put("result", "ok");
                    if (fNews != null && fNews.exists()) {
                        BufferedReader inputReader = new BufferedReader(new FileReader(fNews));
                        String sNews = inputReader.readLine();
                        inputReader.close();
                        if (!jNews.toString().equals(sNews)) {
                            needUpdate = true;
                        }
                    } else {
                        needUpdate = true;
                    }
                    if (needUpdate) {
                        Log.d("WelcomeActivity", "needUpdate news");
                        FileWriter writer = new FileWriter(fNews);
                        writer.write(jNews.toString());
                        writer.flush();
                        writer.close();
                        hResult.put("reload", "true");
                    } else
                        fNews.setLastModified((new Date()).getTime());
                } else {
                    jNews = null;
                    hResult.put("result", "ko");
                    if(!isCancelled()) {
                        if (fNews != null && fNews.exists()) {
                            BufferedReader inputReader = new BufferedReader(new FileReader(fNews));
                            String sNews = inputReader.readLine();
                            inputReader.close();
                            if (sNews != null && !sNews.equals("")) {
                                jNews = new JSONObject(sNews);
                            }
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                hResult.put("result", "ko");
            }

            if (jNews != null) hResult.put("news", jNews);
            return hResult;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {
                if(!isCancelled()) {
                    jNews = (JSONObject) hResult.get("news");

                    if (hResult.get("result").equals("ko")) {
                        // The choice depends on whether both caches parsed earlier, not on whether
                        // this task returned cached news. In that case a warning icon with a
                        // reload option appears. Otherwise a modal dialog closes the app.
                        if (infosLoaded2 && newsLoaded2) {
                            // Problem but already loaded
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(WelcomeActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {

                                                }
                                            })
                                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    //Restart this activity
                                                    finish();
                                                    startActivity(getIntent());
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            });
                        } else {
                            // Problem
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            new AlertDialog.Builder(WelcomeActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            finishAffinity();
                                            finish();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                    } else {
                        // A successful fetch hides the warning icon; the list is rebuilt only when
                        // the content changed, since identical content is already displayed.
                        ivDisconnected.setVisibility(View.INVISIBLE);

                        if (hResult.containsKey("reload")) {
                            loadNews();
                        }
                    }

                    // Marks the news as done. The progress bar hides here only if the infos side
                    // has also finished.
                    newsLoaded = true;
                    if (infosLoaded) {
                        pbGlobal.setVisibility(View.INVISIBLE);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent(WelcomeActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        }
    }

    /**
     * Loads one slide image. It first tries a file named after infoId in the private "infos"
     * directory; if that file is missing or does not decode, it downloads DataHolder.dixeIO +
     * "/dixes-media/" + image, decodes the stream and saves it back to that file as PNG. The
     * result always carries the description and title, plus "img" when an image was obtained.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context context){
            mContext = context;
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {
            Hashtable hResult = new Hashtable();
            Hashtable hInfo = params[0];

            try {

                String image = (String)hInfo.get("image");
                String infoId = (String)hInfo.get("infoId");
                Bitmap bitmap = null;

                hResult.put("description", hInfo.get("description"));
                hResult.put("title", hInfo.get("title"));

                File image_directory = new ContextWrapper(mContext).getDir("infos", Context.MODE_PRIVATE);
                File image_file = new File(image_directory, infoId);
                // The file must resolve inside image_directory. An infoId such as "../x" resolves
                // outside it and is rejected before any read or write.
                if (!image_file.getCanonicalPath().startsWith(image_directory.getCanonicalPath() + File.separator)) {
                    throw new IllegalArgumentException("Invalid infoId : " + infoId);
                }

                if(image_file.exists()){
                    // A file that exists but does not decode is treated as absent and replaced by
                    // a fresh download.
                    if (BitmapFactory.decodeFile(image_file.toString()) != null)
                        bitmap = BitmapFactory.decodeFile(image_file.toString());
                    else {
                        String websUrl = DataHolder.dixeIO + "/dixes-media/" + image;
                        InputStream is = (InputStream) new URL(websUrl).getContent();
                        bitmap = BitmapFactory.decodeStream(is);
                        is.close();
                        FileOutputStream fos = new FileOutputStream(image_file);
                        try {
                            // PNG is lossless, so the quality value of 100 has no effect on the
                            // saved file.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    }
                } else {
                    String websUrl = DataHolder.dixeIO + "/dixes-media/" + image;
                    InputStream is = (InputStream) new URL(websUrl).getContent();
                    bitmap = BitmapFactory.decodeStream(is);
                    is.close();
                    FileOutputStream fos = new FileOutputStream(image_file);
                    try {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                    } finally {
                        fos.close();
                    }
                }

                hResult.put("img", bitmap);

            } catch (Exception e) {
                // On failure the result has no "img". onPostExecute still appends an Info with a
                // null bitmap, so a failed image still counts toward the total and the carousel
                // can complete.
                e.printStackTrace();
            }

            return hResult;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected void onPostExecute(Hashtable hResult) {
            try {

                    Info info = new Info((Bitmap)hResult.get("img"), (String)hResult.get("description"), (String)hResult.get("title"));
                    // Appended in completion order, so slide order can differ from the order of
                    // the JSON array.
                    LOGOSArray.add(info);
                    mPager.getAdapter().notifyDataSetChanged();

                    // For example, with 3 infos iInfoSize is 3 and this test passes once the list
                    // reaches 4 items including the logo. The indicator is then attached and the
                    // swipe timer restarted.
                    if (LOGOSArray.size() == iInfoSize + 1) {
                        if (newsLoaded && infosLoaded) {
                            pbGlobal.setVisibility(View.INVISIBLE);
                        }

                        CircleIndicator defaultIndicator = (CircleIndicator) findViewById(R.id.indicator);
                        defaultIndicator.setViewPager(mPager);

                        stopSwipe();
                        startSwipe();
                    }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * After a 20 second delay and then every 20 seconds, the Timer thread posts Update to a
     * Handler created on the calling thread, so the pager is only changed on that thread. The
     * runnable wraps to the first page after the last one: with 4 items and current index 3, 3 + 1
     * equals 4, so the pager moves back to 0.
     */
    private void startSwipe(){
        Handler handler = new Handler();
        final Runnable Update = new Runnable() {
            public void run() {
                if (mPager.getCurrentItem() + 1 == LOGOSArray.size()) {
                    mPager.setCurrentItem(0, true);
                } else {
                    mPager.setCurrentItem(mPager.getCurrentItem() + 1, true);
                }
            }
        };

        swipeTimer = new Timer();
        swipeTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(Update);

            }
        }, 20000, 20000);
    }

    private void stopSwipe(){
        // Cancelling stops future runs but leaves the field set. A cancelled Timer cannot be
        // reused, so startSwipe always creates a new one.
        if(swipeTimer != null)
            swipeTimer.cancel();
    }

}
