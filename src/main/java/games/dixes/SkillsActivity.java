/*
 * Shows the skill list of one game, given by the "gameId" extra, as a table of symbol and label
 * rows, reading a per-locale JSON cache file first and refreshing it from the server in the
 * background. onCreate wires the views and family filter buttons, and onWindowFocusChanged loads
 * the cache, renders it through loadSkills and starts NetworkCallTask when there is no cache, the
 * cache is not from today or DataHolder.reloadJSON is set. NetworkCallTask rewrites the cache and
 * re-renders only when the fetched JSON differs from the stored line. loadSkills builds one row
 * per skill, and rows whose symbol is not bundled get their image from ImageCallTask or
 * Image2CallTask, which cache downloaded bitmaps as PNG files in private directories. onPause and
 * onStop cancel the fetch, so regaining focus starts a new one if needed.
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
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SkillsActivity extends ParentMenuActivity {

    private ProgressBar pbGlobal;
    private String gameId;
    /**
     * Parsed skill document: a "label" string and a "skills" array whose entries carry "id",
     * "label" and, depending on the game, "title" and "image"; loadSkills reads it and
     * NetworkCallTask replaces it.
     */
    private JSONObject jSkills = null;
    /**
     * Cache file holding the whole skill JSON on a single line, as written by JSONObject.toString
     * in NetworkCallTask; its last-modified time drives the once-a-day refresh.
     */
    private File fSkills = null;
    private File directory = null;
    private ImageView ivDisconnected = null;
    /**
     * The single background fetch; kept so lifecycle callbacks can cancel it and
     * onWindowFocusChanged can avoid starting a second one while it runs.
     */
    private AsyncTask networkCall = null;
    /**
     * Kept as a field because the click listeners on ivDisconnected read it later, when the icon
     * is tapped, so the dialog shows the last message set.
     */
    private String network_msg = null;
    /**
     * True once the cache was parsed and rendered; NetworkCallTask uses it to choose between
     * leaving the page and keeping the cached table with a warning icon.
     */
    private Boolean loaded = false;
    private TextView tLabel;
    private TextView tvAllFamilies = null;
    private ImageView ivWakan = null;
    private ImageView ivHortus = null;
    private TableLayout mTableLayout_skills;

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_skills);

        // The symbol drawables are shared through DataHolder and loaded only once: indexes 0 to 8
        // hold symb1 to symb9 and index 9 holds symbole_personnage.
        if (DataHolder.symboles == null) {
            DataHolder.symboles = new Drawable[10];
            DataHolder.symboles[0] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency);
            DataHolder.symboles[1] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency);
            DataHolder.symboles[2] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency);
            DataHolder.symboles[3] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency);
            DataHolder.symboles[4] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency);
            DataHolder.symboles[5] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency);
            DataHolder.symboles[6] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency);
            DataHolder.symboles[7] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency);
            DataHolder.symboles[8] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency);
            DataHolder.symboles[9] = ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage);
        }

        Bundle bundle = getIntent().getExtras();
        // The starting Intent must carry a "gameId" string extra; gameId is used below without a
        // null check.
        gameId = bundle.getString("gameId");

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        ContextWrapper cw = new ContextWrapper(this);
        // The directory name includes the locale, so each language keeps its own skill cache; the
        // file name includes the game id, giving one cache file per game.
        directory = cw.getDir("jsons-" + DataHolder.locale, Context.MODE_PRIVATE);
        fSkills = new File(directory, "skills_" + gameId);

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        // Offline mode: the icon explains the state, and its Restart button opens LoginActivity
        // while OK just closes the dialog.
        if (!DataHolder.connected) {

            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(SkillsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface arg0, int arg1) {
                                    Intent myIntent = new Intent(SkillsActivity.this, LoginActivity.class);
                                    SkillsActivity.this.startActivity(myIntent);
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

        mTableLayout_skills = (TableLayout) findViewById(R.id.tableLayout_skills);
        tLabel = (TextView) findViewById(R.id.textView_Label);

        tvAllFamilies = (TextView) findViewById(R.id.textView_familyAll);

        ivWakan = (ImageView) findViewById(R.id.wakan);
        ivHortus = (ImageView) findViewById(R.id.hortus);

        // Only these three games get the family filter; each control re-renders the table with a
        // family code that loadSkills compares against skill ids.
        if (gameId.equals("4000009") || gameId.equals("4000008") || gameId.equals("4000003")) {
            tvAllFamilies.setVisibility(View.VISIBLE);
            tvAllFamilies.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSkills(0);
                }
            });
            ivWakan.setVisibility(View.VISIBLE);
            ivWakan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSkills(1000001);
                }
            });
            ivHortus.setVisibility(View.VISIBLE);
            ivHortus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadSkills(1000002);
                }
            });
        }

        getBackground("page","7000011",(ImageView)findViewById(R.id.image_background),"");

        getOptions((ImageView) findViewById(R.id.image_background));

        if (savedInstanceState == null) {

            // Pushes this screen with its gameId on the front of the shared history list, unless
            // the front entry is already this activity class, so a rebuild does not stack
            // duplicates; a restored instance skips this step entirely.
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable hi = new Hashtable();
                hi.put("activity", this.getClass());
                Hashtable extra = new Hashtable();
                extra.put("gameId", gameId);
                hi.put("extra", extra);
                DataHolder.history.add(0, hi);
            }
        }

        // Connected but without an account: try to restore the session. The thrown exception's
        // message picks the text: "network" or "google" give their own messages, and anything else
        // keeps the default not-connected text. The icon then switches to the network-failure
        // image.
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(SkillsActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    // The Reload button has an empty handler, so tapping it only
                                    // closes the dialog.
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

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {

        if (hasFocus) {

            // Runs on every gain of focus, so the menu setup, the cache read and the possible
            // fetch below repeat whenever the window returns to the front.
            super.onMenuCreate(this);

            try {

                // Freshness is judged by calendar day in ddMMyyyy form, not by age: a file written
                // at 23:59 and checked at 00:01 counts as stale, while one written at 00:01 stays
                // fresh until midnight.
                SimpleDateFormat dfDate = new SimpleDateFormat("ddMMyyyy");
                Date today = new Date();

                String line = null;
                if (fSkills != null && fSkills.exists()) {
                    BufferedReader jBuff = new BufferedReader(new FileReader(fSkills));
                    line = jBuff.readLine();
                    jBuff.close();
                    // An empty line or invalid JSON is treated as no cache: line is reset to null
                    // and loaded stays false, which forces a fetch when connected.
                    if (line != null && !line.equals("")) {
                        try {
                            jSkills = new JSONObject(line);
                            loadSkills(0);
                            loaded = true;
                        } catch (Exception e) {
                            e.printStackTrace();
                            line = null;
                        }
                    }
                }

                // With !loaded first, the short-circuit OR reads lastModified only when a cache
                // file was parsed, so it is never evaluated on a missing file.
                if (DataHolder.connected && (!loaded || !dfDate.format(fSkills.lastModified()).equals(dfDate.format(today))  || DataHolder.reloadJSON)) { // NETWORK CALL IF NO CACHE, CACHE OLDER THAN TODAY OR RELOAD REQUESTED
                    // Starts a new fetch only when none exists, the last one was cancelled or it
                    // has finished, so repeated focus changes do not run two fetches at once.
                    if (networkCall == null || networkCall.isCancelled() || networkCall.getStatus() == AsyncTask.Status.FINISHED)
                        networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, gameId);
                } else {
                    // Reached when no fetch runs, either offline or with a fresh cache. A null
                    // line here means nothing could be shown, so the dialog's OK sends the user
                    // back through goHistory.
                    if (line == null) {
                        new AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(SkillsActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    // No fetch will hide the progress bar in this branch, so it is hidden here.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }

            } catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        if (networkCall != null) {
            // cancel(true) also interrupts the worker thread; doInBackground checks isCancelled
            // before each request, and a cancelled task does not get onPostExecute.
            networkCall.cancel(true);
        }
    }

    @Override
    protected void onPause() {

        super.onPause();

        if (networkCall != null) {
            networkCall.cancel(true);
        }
    }

    @Override
    protected void onResume() {

        if (findViewById(android.R.id.content) == null) {
            Log.d("Skills Activity", "content is null");
        } else {
            Log.d("Skills Activity", "content is not null");
        }

        super.onResume();

        // Same session restore as in onCreate, repeated on every resume so a session lost while
        // paused is retried when the screen returns.
        if (DataHolder.connected && DataHolder.account==null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                }
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(SkillsActivity.this)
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
     * Rebuilds the whole table from jSkills for one family code: 0 shows every skill, and 1000001
     * and 1000002 split the ids of the three filtered games at 3000100. Any exception, including a
     * null jSkills, shows an error dialog whose OK returns through goHistory.
     */
    private void loadSkills(int family) {

        try {

            // Clearing first lets each filter tap replace the rows instead of appending to them.
            mTableLayout_skills.removeAllViewsInLayout();

            tLabel.setText(jSkills.getString("label"));
            tLabel.setTypeface(font_grunge);
            tLabel.setTextColor(Color.parseColor("#99660000"));
            tLabel.setShadowLayer(10, 5, 5, Color.GRAY);

            Hashtable skills = new Hashtable();
            // Indexing by id orders the rows by numeric id whatever the array order; if two
            // entries share an id, the later one overwrites the earlier.
            for (int i=0 ; i<jSkills.getJSONArray("skills").length() ; i++) {
                skills.put(jSkills.getJSONArray("skills").getJSONObject(i).getInt("id"),jSkills.getJSONArray("skills").getJSONObject(i));
            }

            List sortedKeys=Collections.list(skills.keys());
            Collections.sort(sortedKeys);
            Iterator keys = sortedKeys.iterator();

            while (keys.hasNext()) {

                JSONObject jSkill = (JSONObject) skills.get(keys.next());
                int id = jSkill.getInt("id");
                String label = jSkill.getString("label");

                // Id 0 is never shown. For other games every nonzero id passes, whatever the
                // family. For the three filtered games, family 1000001 keeps ids below 3000100 and
                // 1000002 keeps the rest: with family 1000001, id 3000042 is shown and id 3000150
                // is skipped.
                if (id != 0 && (!gameId.equals("4000009") && !gameId.equals("4000008") && !gameId.equals("4000003") || family == 0 || (family == 1000001 && id < 3000100) || (family == 1000002 && id >= 3000100))) {

                    TableRow tableRow = new TableRow(this);
                    TableRow tableRowBtm = new TableRow(this);

                    // Separator row under each skill: a 10-pixel-high line at alpha 100, spanning
                    // four columns.
                    ImageView ivTopLine = new ImageView(this);
                    ivTopLine.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                    ivTopLine.setAdjustViewBounds(true);
                    ivTopLine.setScaleType(ImageView.ScaleType.FIT_XY);
                    TableRow.LayoutParams trlpImg = new TableRow.LayoutParams(0, 10);
                    trlpImg.span = 4;
                    ivTopLine.setImageAlpha(100);
                    ivTopLine.setLayoutParams(trlpImg);
                    tableRowBtm.addView(ivTopLine);

                    ImageView imgSymbole = new ImageView(this);
                    imgSymbole.setAdjustViewBounds(true);
                    imgSymbole.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    trlpImg = new TableRow.LayoutParams(200, 200);
                    imgSymbole.setLayoutParams(trlpImg);

                    // Nested table to the right of the symbol; it stacks an optional title row
                    // above the label row.
                    TableLayout mTableLayout_child = new TableLayout(this);
                    TableRow.LayoutParams trlpTl = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                    mTableLayout_child.setLayoutParams(trlpTl);
                    /*
                    *  TITLE ROW ONLY FOR GAMES 4000003 AND 4000006
                    */

                    if (gameId.equals("4000003") || gameId.equals("4000006")) {

                        String title = "";
                        // A missing "title" gives an empty title row, so rows keep the same
                        // layout.
                        if (jSkill.has("title")) {
                            title = jSkill.getString("title");
                        }

                        TableRow tableTitleRow = new TableRow(this);
                        TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(100, TableLayout.LayoutParams.WRAP_CONTENT);
                        tableTitleRow.setLayoutParams(tlp);
                        mTableLayout_child.addView(tableTitleRow);

                        TextView tvTitle = new TextView(this);
                        TableRow.LayoutParams trlpTitle = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT);
                        tvTitle.setLayoutParams(trlpTitle);
                        tvTitle.setText(title);
                        tvTitle.setTypeface(font_quicksand_bold);
                        tableTitleRow.addView(tvTitle);
                        tableTitleRow.setPadding(20, 0, 10, 0);

                    }

                    TableRow tableLabelRow = new TableRow(this);
                    TableLayout.LayoutParams tlp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);
                    tableLabelRow.setLayoutParams(tlp);
                    mTableLayout_child.addView(tableLabelRow);

                    TextView tvLabel = new TextView(this);
                    TableRow.LayoutParams trlpLabel = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.WRAP_CONTENT);
                    tvLabel.setLayoutParams(trlpLabel);
                    tvLabel.setPaddingRelative(20, 0, 10, 0);
                    tvLabel.setText(label);
                    tvLabel.setTypeface(font_quicksand);

                    tableRow.addView(imgSymbole);
                    tableLabelRow.addView(tvLabel);
                    tableRow.addView(mTableLayout_child);

                    if (gameId.equals("4000006")) {

                        // Ids from 15000200 to 15000299 and from 15000500 to 15000599 get
                        // animateBonusRare, and ids from 15000300 to 15000399 and from 15000600 to
                        // 15000699 get animateBonusElite; for example, 15000350 is animated as
                        // elite and 15000450 is not animated.
                        if (id >= 15000200 && id < 15000300) {
                            animateBonusRare(imgSymbole);
                        } else if (id >= 15000300 && id < 15000400) {
                            animateBonusElite(imgSymbole);
                        } else if (id >= 15000500 && id < 15000600) {
                            animateBonusRare(imgSymbole);
                        } else if (id >= 15000600 && id < 15000700) {
                            animateBonusElite(imgSymbole);
                        }

                        // The effect id names the cache file and the skill's "image" field is the
                        // media path to download; the task gets the ImageView to fill once the
                        // bitmap is ready.
                        Hashtable hi2 = new Hashtable();
                        hi2.put("effectImage", jSkill.getString("image"));
                        hi2.put("id", String.valueOf(id));
                        hi2.put("imageView", imgSymbole);
                        new Image2CallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hi2);

                    } else {

                        // Small ids use the bundled symbols with a one-based index: id 3 shows
                        // DataHolder.symboles[2]. Larger ids are figure ids fetched by
                        // ImageCallTask.
                        if (id <20) {
                            imgSymbole.setImageDrawable(DataHolder.symboles[id-1]);
                        } else {
                            Hashtable hi2 = new Hashtable();
                            hi2.put("figureId", id);
                            hi2.put("imageView", imgSymbole);
                            new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hi2);
                        }
                    }

                    // The skill row and its separator are added together, so the table always
                    // alternates content and separator rows.
                    mTableLayout_skills.addView(tableRow);
                    mTableLayout_skills.addView(tableRowBtm);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();

            try {

                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(SkillsActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();

            } catch (Exception e2) {
                e2.printStackTrace();
                // Reached when even the dialog cannot be shown, for example when the window is
                // gone, so the screen is left directly.
                goHistory(SkillsActivity.this);
            }
        }
    }

    /**
     * Loads a figure image for one skill row: it uses the cached PNG named by figure id, or else
     * asks the server for the figure record, downloads its perso_skills image and caches it. It
     * runs on the shared thread pool, so several rows load at once.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... info) {

            Hashtable result = new Hashtable();

            try {
                Bitmap imageBitmap = null;


                Hashtable hi = info[0];

                String result_figure_id = String.valueOf(hi.get("figureId"));
                String result_perso_picture = null;

                // The target view goes into the result because only onPostExecute, on the UI
                // thread, may touch it.
                result.put("imageView", (ImageView) hi.get("imageView"));

                File mDirFigures = new ContextWrapper(mContext).getDir("figures_skills", MODE_PRIVATE);
                File fPersoSkills = new File(mDirFigures, result_figure_id);

                // A cached file is used without any network access; a file that fails to decode
                // gives a null bitmap and is not replaced.
                if (fPersoSkills.exists()) {

                    imageBitmap = BitmapFactory.decodeFile(fPersoSkills.toString());

                } else {

                    try {

                        JSONObject jFigure = getJSONObjectFromURI("/figure-id?id=" + result_figure_id + "&locale=" + DataHolder.locale);

                        // Only a record whose "result" is "ok" is used; its "perso_skills" field
                        // is the path under /dixes-media/ on the DataHolder.dixeIO host.
                        if (jFigure.getString("result").equals("ok")) {

                            result_perso_picture = jFigure.getString("perso_skills");
                            String path = DataHolder.dixeIO + "/dixes-media/" + result_perso_picture;

                            InputStream in = (InputStream) new URL(path).getContent();
                            try {
                                imageBitmap = BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }

                            // The file is written only for a decoded bitmap, so a failed download
                            // leaves no cache entry and the next render tries again. PNG is
                            // lossless, so the quality argument of 100 has no effect.
                            if (imageBitmap != null) {
                                FileOutputStream ostream = new FileOutputStream(fPersoSkills);

                                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                                ostream.flush();
                                ostream.close();
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (imageBitmap == null) Log.d("SkillsActivity", "img null - figureid : " + result_figure_id + "; figureImage : " + result_perso_picture);

                // Hashtable rejects null values, so a null bitmap makes this put throw
                // NullPointerException. The outer catch logs it, the result lacks "img", and
                // onPostExecute then passes null to setImageBitmap, leaving the view empty.
                result.put("img", imageBitmap);
                result.put("figureId", result_figure_id);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Hashtable result) {

            try {

                ImageView iv = (ImageView) result.get("imageView");

                iv.setImageBitmap((Bitmap) result.get("img"));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Loads a puzzle-effect image for one skill row: it uses the PNG cached under the effect id,
     * or else downloads the media path from the skill's "image" field and caches it.
     */
    private class Image2CallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public Image2CallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        protected void onProgressUpdate(String... progress) {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... info) {

            Hashtable result = new Hashtable();
            Hashtable hi = info[0];

            String effect_image = (String) hi.get("effectImage");
            String effect_id = (String) hi.get("id");
            Bitmap imageBitmap = null;

            result.put("imageView", (ImageView) hi.get("imageView"));

            File mDirFigures = new ContextWrapper(mContext).getDir("puzzle_effects", MODE_PRIVATE);
            File fEffect = new File(mDirFigures, effect_id);

            if (fEffect.exists() && fEffect.toString() != null) {

                imageBitmap = BitmapFactory.decodeFile(fEffect.toString());

            } else {

                String path = DataHolder.dixeIO + "/dixes-media/" + effect_image;

                try {
                    InputStream in = (InputStream) new URL(path).getContent();
                    try {
                        imageBitmap = BitmapFactory.decodeStream(in);
                    } finally {
                        in.close();
                    }
                    // A stream that does not decode is turned into an IOException to skip the
                    // cache write; the catch below logs it and leaves imageBitmap null.
                    if (imageBitmap == null)
                        throw new IOException();

                    FileOutputStream ostream = new FileOutputStream(fEffect);
                    imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                    ostream.flush();
                    ostream.close();

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Added only when present because Hashtable rejects null values; onPostExecute tests
            // for the key before setting the image.
            if (imageBitmap != null) result.put("img", imageBitmap);
            result.put("gameId", gameId);

            return result;
        }

        @Override
        protected void onPostExecute(Hashtable result) {

            try {

                ImageView iv = (ImageView) result.get("imageView");

                if (result.containsKey("img")) {
                    iv.setImageBitmap((Bitmap) result.get("img"));
                }
                // The scale type changes even when no image arrived, so every effect row is
                // aligned the same way.
                iv.setScaleType(ImageView.ScaleType.FIT_START);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fetches the skill document for one game id in the background and updates the cache file. The
     * result table carries "result" ("ok" or "ko"), "reload" with "skills" when the cache was
     * rewritten, and "network_failure" with the exception message when the request threw.
     * onPostExecute turns these into the visible state.
     */
    private class NetworkCallTask extends  AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context){

            mContext = context;
        }

        @Override
        protected void onPreExecute(){

        }

        protected void onProgressUpdate(String... progress){

        }

        @Override
        protected Hashtable doInBackground(String... ids) {

            Hashtable result = new Hashtable();

            try {

                // The fetch goes into a local first, so a failed or cancelled fetch leaves it null
                // and falls into the "ko" branch below. onPostExecute hands a new copy to jSkills.
                JSONObject jFetched = null;

                try {

                    // This game has its own endpoint returning puzzle effects; all others list
                    // skills by game id.
                    String gamePuzzle = "4000006";

                    if (ids[0].equals(gamePuzzle)) {
                        if(!isCancelled()) {
                            jFetched = getJSONObjectFromURI("/get-puzzle-effects?locale=" + DataHolder.locale);
                        }
                    } else {
                        if(!isCancelled()) {
                            jFetched = getJSONObjectFromURI("/list-skills?id=" + ids[0] + "&locale=" + DataHolder.locale);
                        }
                    }

                } catch (Exception e) {

                    e.printStackTrace();
                    // The exception message is kept so onPostExecute can tell a "network" failure
                    // apart. A null message makes this put throw, and the outer catch then reduces
                    // the result to a plain "ko".
                    result.put("network_failure", e.getMessage());
                }

                // A missing "result" key throws here and also ends in the outer catch as "ko".
                if (jFetched!=null && jFetched.getString("result").equals("ok")) {

                    result.put("result", "ok");

                    BufferedReader jBuff;
                    String line;
                    Boolean hasUpdate = false;

                    if (fSkills != null && fSkills.exists()) {

                        jBuff = new BufferedReader(new FileReader(fSkills));
                        line = jBuff.readLine();
                        jBuff.close();

                        // The file stores the same toString form on one line, so equal strings
                        // mean no change. For example, a server reply identical to the cached line
                        // sets no reload and the table is not rebuilt.
                        if (!jFetched.toString().equals(line)) {
                            hasUpdate = true;
                        }
                    } else {
                        hasUpdate = true;
                    }

                    if (hasUpdate) {

                        FileWriter fichier = new FileWriter(fSkills);
                        fichier.write(jFetched.toString());
                        fichier.flush();
                        fichier.close();
                        result.put("reload", "true");
                        result.put("skills", jFetched);

                    } else {

                        // Touching the file marks it as fetched today, so onWindowFocusChanged
                        // does not fetch again until the next calendar day.
                        fSkills.setLastModified(new Date().getTime());
                    }

                } else {

                    result.put("result", "ko");

                    BufferedReader jBuff;
                    String line;

                    // On failure, the cached line is parsed again into jSkills, unless the task
                    // was cancelled; this does not re-render the table.
                    if (!isCancelled() && fSkills != null && fSkills.exists()) {

                        jBuff = new BufferedReader(new FileReader(fSkills));
                        line = jBuff.readLine();
                        jBuff.close();
                        if (line != null && !line.equals("")) {
                            jSkills = new JSONObject(line);
                        }
                    }
                }

            } catch (Exception e) {
                Log.d("SkillsActivity", "Exception catch : restart");
                e.printStackTrace();
                // Also overwrites an "ok" put earlier, for example when writing the cache fails,
                // so the UI treats that case as a failure.
                result.put("result", "ko");
            }

            return result;
        }

        @Override
        protected void onPostExecute(Hashtable result) {

            try {

                if (!isCancelled()) {

                    if (result.get("result").equals("ko")){

                        // Without a rendered cache there is nothing to show, so the dialog's OK
                        // leaves the page; with a cache, the table stays and only the warning icon
                        // is shown.
                        if(!loaded){

                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            }
                            new AlertDialog.Builder(SkillsActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(SkillsActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();

                        } else {

                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            }
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(SkillsActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                // As in onCreate, the Reload button only closes the
                                                // dialog.
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                        }

                    } else {

                        // Only a changed document is re-rendered, with all families shown; either
                        // way, a successful fetch hides the offline icon.
                        if (result.containsKey("reload")) {
                            jSkills = (JSONObject) result.get("skills");
                            loadSkills(0);
                        }
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    // The progress bar is hidden on both success and failure, but only when the
                    // task was not cancelled.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {

                e.printStackTrace();
                try {
                    new AlertDialog.Builder(SkillsActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(SkillsActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } catch (Exception e2) {
                    e2.printStackTrace();
                    // Falls back to leaving the page when even the error dialog cannot be shown.
                    goHistory(SkillsActivity.this);
                }
            }
        }
    }
}
