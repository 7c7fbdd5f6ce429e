/*
 * Shows the user's archived items as a table in which each row holds a figure image, a date and
 * two action buttons. When the window gains focus, the list is read from a one-line JSON cache
 * file and drawn. If the app is connected, NetworkCallTask then fetches "/list-archived", rewrites
 * the cache when the server copy differs and redraws. Figures come from a private "figures"
 * directory or are downloaded by ImageCallTask, and UnarchiveCallTask sends the restore request.
 * The fields working, updated and loaded carry state between these tasks, the click handlers and
 * the error dialogs.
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
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * Calls inherited helpers for fonts, page text, background, options, reconnecting, JSON requests
 * and history navigation; none of them is defined in this class.
 */
public class ArchivesActivity extends ParentMenuActivity {

    /**
     * Cleared and refilled by loadArchives, which sizes every cell from this table's measured
     * width. That width is read from onWindowFocusChanged and NetworkCallTask.onPostExecute, which
     * run after layout; before layout getWidth returns 0 and every computed size would be 0.
     */
    private TableLayout mTableLayout_archived;

    /**
     * Page-wide spinner, hidden when the list task finishes, when the page is offline, and when an
     * unarchive call completes.
     */
    private ProgressBar pbGlobal;

    /**
     * Set on the background thread by UnarchiveCallTask.doInBackground and cleared on the UI
     * thread by its onPostExecute. While it is true, another unarchive request is not sent (the
     * task reports "working") and onPreExecute leaves the spinner alone.
     */
    private boolean working = false;

    /**
     * Parsed list read by loadArchives: a "dixes" array whose objects carry the string fields
     * "id", "date", "figureId" and "unarchivable". It is set from the cache file on focus and
     * replaced by a NetworkCallTask result when the server copy changed.
     */
    private JSONObject jArchives = null;

    /**
     * The whole list is kept as one JSON line, so every reader takes only the first line.
     */
    private File fArchives = null;

    private File directory = null;

    /**
     * Status icon, shown when DataHolder reports offline or when reconnecting or listing fails,
     * and hidden after a successful list fetch. Its click listener is swapped to match the current
     * failure.
     */
    private ImageView ivDisconnected = null;

    /**
     * Becomes true only after a NetworkCallTask ends with "ok". The Restore and Reproduce buttons
     * check it and show the "need to be connected" message until then.
     */
    private Boolean updated = false;

    /**
     * True once the cached list has been drawn. On a failed fetch, it chooses between a dialog
     * that leaves the page (nothing to show) and only the failure icon (the cached rows stay
     * visible).
     */
    private Boolean loaded = false;

    /**
     * Kept so the running list task can be cancelled in onPause and onStop and before a
     * replacement starts.
     */
    private AsyncTask networkCall = null;

    /**
     * A field because the icon's click listener reads it later, after the failure that chose the
     * text has passed.
     */
    private String network_msg = null;

    /**
     * Builds the fixed parts of the page and records the activity in the history; the archive rows
     * themselves are drawn from onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_archives);

        TextView title = (TextView) this.findViewById(R.id.textView_title);
        title.setTypeface(font_grunge);
        title.setTextColor(Color.parseColor("#99660000"));
        title.setShadowLayer(10, 5, 5, Color.GRAY);

        // Obtenir un espace disque interne.
        ContextWrapper cw = new ContextWrapper(this);
        // getDir creates the directory in app-private storage if it does not exist yet.
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);
        fArchives = new File(directory, "archives");

        ivDisconnected = (ImageView)findViewById(R.id.image_disconnected);
        // When offline, the icon opens a dialog that offers a restart through the login screen or
        // a plain dismissal.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                       public void onClick(View v) {
                                           new AlertDialog.Builder(ArchivesActivity.this)
                                                   .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                   .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                                                   .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart),
                                                           new DialogInterface.OnClickListener() {
                                                               public void onClick(DialogInterface dialog, int which) {
                                                                   // The login screen is started on top; this activity
                                                                   // is not finished here.
                                                                   Intent intent = new Intent(ArchivesActivity.this, LoginActivity.class);
                                                                   startActivity(intent);
                                                               }
                                                           }).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                                               @Override
                                                               public void onClick(DialogInterface dialog, int which) {
                                                               }
                                                           }).setIcon(android.R.drawable.ic_dialog_info).show();
                                       }
                                   }
            );
        }

        mTableLayout_archived = (TableLayout) findViewById(R.id.tableLayout_archived);

        pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);

        // Add page values
        getPage("7000035", title, null);

        ImageView ivBackground = (ImageView) this.findViewById(R.id.image_background);
        // Uses the same page id as getPage above.
        getBackground("page", "7000035", ivBackground, "");

        getOptions(ivBackground);

        // Mise a jour historique
        if (savedInstanceState == null) {
            // History holds the newest entry at index 0. The activity is pushed only when it is
            // not already on top, so coming back to it does not stack duplicates, and
            // savedInstanceState being non-null (a restore) skips the update entirely.
            if (DataHolder.history.size() == 0
                    || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable tmp = new Hashtable();
                tmp.put("activity", getClass());
                DataHolder.history.add(0, tmp);
            }
        }

        // Connected but without an account means the session must be restored before any
        // authenticated request. A failure whose message is "network" or "google" picks a matching
        // text; any other message keeps the generic not-connected text, and the icon switches to
        // the failure image.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            }
            catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                                      public void onClick (View v) {
                                                          new AlertDialog.Builder(ArchivesActivity.this)
                                                                  .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                                  .setMessage(network_msg)
                                                                  .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                                      // The "reload" button only closes the dialog;
                                                                      // nothing is retried from here.
                                                                      @Override
                                                                      public void onClick(DialogInterface dialog, int which) {
                                                                      }
                                                                  }).setIcon(android.R.drawable.ic_dialog_info).show();
                                                      }
                                                  }
                );
            }
        }
    }

    /**
     * Runs each time the window regains focus, for example after a dialog closes. Each time it
     * builds the menu, re-reads and redraws the cache, and starts a new list fetch (which cancels
     * any running one).
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {
            super.onMenuCreate(this);
            // Chargement archivage
            try {
                String json = null;
                // Only the first line is read, matching NetworkCallTask, which writes the list
                // with a single toString() call. A missing file or an empty first line leaves
                // nothing drawn and loaded unchanged.
                if (fArchives != null && fArchives.exists()) {
                    BufferedReader br1 = new BufferedReader(new FileReader(fArchives));
                    json = br1.readLine();
                    br1.close();
                    if (json != null && !json.equals("")) {
                        jArchives = new JSONObject(json);
                        // Table width is known by now, so loadArchives can size the cells.
                        loadArchives();
                        loaded = true;
                    }
                }

                // A fresh fetch starts even when the cache was shown; its result redraws only if
                // the server copy differs from the file.
                if (DataHolder.connected) {
                    startNetworkCall();
                }
                else {
                    // Offline and with no usable first line (missing file, or an empty file where
                    // readLine returns null), the page has nothing to show, so the dialog sends
                    // the user back with goHistory. An empty-string line skips this dialog.
                    if (json == null) {
                        new AlertDialog.Builder(ArchivesActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(ArchivesActivity.this);
                                    }
                                }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }

                    // Offline, no task will hide the spinner, so it is hidden here.
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                e.printStackTrace();
                if (DataHolder.connected) {
                    startNetworkCall();
                }
            }
        }
    }

    /**
     * cancel(true) may interrupt the task, and AsyncTask then calls onCancelled instead of
     * onPostExecute, so a stopped activity never gets its views updated by a stale result.
     */
    protected void onStop() {
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        super.onStop();
    }

    /**
     * Same cancellation on pause; the list is fetched again on restart or on the next focus gain.
     */
    public void onPause() {
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        super.onPause();
    }

    /**
     * Repeats the session restore from onCreate each time the activity comes back to the
     * foreground, with the same message choice.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            }
            catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                           public void onClick(View v) {
                                               new AlertDialog.Builder(ArchivesActivity.this)
                                                       .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                       .setMessage(network_msg)
                                                       .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                           @Override
                                                           public void onClick(DialogInterface dialog, int which) {
                                                           }
                                                       }).setIcon(android.R.drawable.ic_dialog_info).show();
                                           }
                                       }
                );
            }
        }
    }
    /**
     * onStop cancelled the previous fetch, so a new one is started when the activity returns from
     * the stopped state.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        startNetworkCall();
    }

    /**
     * Keeps at most one list task: the old one is cancelled before the replacement is created. The
     * thread pool executor lets it run alongside image and unarchive tasks instead of queueing
     * behind them on the default serial executor.
     */
    private void startNetworkCall() {
        if (networkCall != null) {
            networkCall.cancel(true);
        }
        // The returned task is stored so later calls and lifecycle methods can cancel it.
        networkCall = new NetworkCallTask(ArchivesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Rebuilds the whole table from jArchives: a header row, then for each archive a content row
     * followed by a separator row. Cell sizes are fractions of the table width; with width 1000
     * px, the image and date cells are 330×330, each button box is 280×160, and each button image
     * is 280×260. Any JSON or view error stops the build and shows a dialog that leaves the page.
     */
    private void loadArchives() {
        try {
            // Removes earlier rows so a redraw after a network update does not duplicate them; the
            // addView calls below request the new layout.
            mTableLayout_archived.removeAllViewsInLayout();

            //Create a table row to hold the table items
            TableRow tr_head = new TableRow(this);

            TableRow.LayoutParams lp;

            LinearLayout.LayoutParams llp;

            // One params object shared by the image and date cells of every row: a square of one
            // third of the table width.
            lp = new TableRow.LayoutParams((int)Math.round(mTableLayout_archived.getWidth() * 0.33), (int)Math.round(mTableLayout_archived.getWidth() * 0.33));

            // Lets each action column fill its cell.
            TableRow.LayoutParams lpm = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.MATCH_PARENT);

            // One params object shared by every button image and its label. Inside a
            // RelativeLayout with no positioning rules, both sit at the top-left with the same
            // size, so the label overlays the image.
            RelativeLayout.LayoutParams lpmr = new RelativeLayout.LayoutParams((int)Math.round(mTableLayout_archived.getWidth() * 0.28), (int)Math.round(mTableLayout_archived.getWidth() * 0.26));

            // Box that holds one button: 28% of the width wide and 16% high, e.g. 280×160 at width
            // 1000.
            llp = new LinearLayout.LayoutParams((int)Math.round(mTableLayout_archived.getWidth() * 0.28), (int)Math.round(mTableLayout_archived.getWidth() * 0.16));

            // Row HEADERS
            TextView head_dixe = new TextView(this);
            // The later setTypeface call replaces this one, so the header shows in
            // font_quicksand_bold.
            head_dixe.setTypeface(null, Typeface.BOLD);
            head_dixe.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            // Trailing spaces pad each header away from the next column.
            head_dixe.setText(DataHolder.res.getString(R.string.msg_list_dixe) + "  ");
            head_dixe.setTypeface(font_quicksand_bold);

            TextView head_date = new TextView(this);
            head_date.setTypeface(null, Typeface.BOLD);
            head_date.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            head_date.setText(DataHolder.res.getString(R.string.msg_list_date) + "  ");
            head_date.setTypeface(font_quicksand_bold);

            TextView head_actions = new TextView(this);
            head_actions.setTypeface(null, Typeface.BOLD);
            head_actions.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            head_actions.setText(DataHolder.res.getString(R.string.msg_list_actions) + "  ");
            head_actions.setTypeface(font_quicksand_bold);

            tr_head.addView(head_dixe);
            tr_head.addView(head_date);
            tr_head.addView(head_actions);

            mTableLayout_archived.addView(tr_head);

            // Keyed by "date-id" so that the reverse sort lists the newest first
            Hashtable htDixe = new Hashtable();
            // The key includes the id, so two archives with the same date stay separate, while a
            // repeated date and id pair collapses to the last one read. Keys compare as strings;
            // for the same date "D", ids "9" and "10" give "D-9" and "D-10", and the reverse order
            // puts "D-9" first because '9' > '1'.
            for (int i = 0; i < jArchives.getJSONArray("dixes").length(); i++) {
                htDixe.put(jArchives.getJSONArray("dixes").getJSONObject(i).getString("date")
                        + "-" + jArchives.getJSONArray("dixes").getJSONObject(i).getString("id")
                    , jArchives.getJSONArray("dixes").getJSONObject(i));
            }

            // Hashtable iteration order is unspecified, so this sorted copy of the keys is what
            // fixes the display order.
            List list = Collections.list(htDixe.keys());
            Collections.sort(list, Collections.reverseOrder());

            // Each key yields one content row (image, date, actions) and one separator row.
            for (final Iterator it = list.iterator(); it.hasNext(); ) {
                TableRow tr_line = new TableRow(this);
                final String idx = (String) it.next();
                ImageView ivDixe = new ImageView(this);
                ivDixe.setAdjustViewBounds(true);
                ivDixe.setScaleType(ImageView.ScaleType.FIT_XY);
                ivDixe.setLayoutParams(lp);
                // A bundled drawable stays as the placeholder when no figure can be loaded.
                ivDixe.setImageResource(R.drawable.common_google_signin_btn_text_dark);

                // Captured by the listener, so each image opens DixeActivity for its own row's id.
                String dixeId = ((JSONObject) htDixe.get(idx)).getString("id");
                ivDixe.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Intent intent = new Intent(ArchivesActivity.this, DixeActivity.class);
                        intent.putExtra("dixeId", dixeId);
                        startActivity(intent);
                    }
                });

                tr_line.addView(ivDixe);

                ContextWrapper cw = new ContextWrapper(this);
                // Figures are cached under their figureId in the private "figures" directory, the
                // same place ImageCallTask writes to. This local loaded shadows the field and only
                // tracks the current row.
                File directory = cw.getDir("figures", Context.MODE_PRIVATE);
                Boolean loaded = false;
                File fDixe = new File(directory, ((JSONObject) htDixe.get(idx)).getString("figureId"));
                // The file is decoded once as a check and again for display. A file that exists
                // but decodes to null, such as one left empty by a failed download, counts as
                // missing and is fetched again.
                if (fDixe.exists() && BitmapFactory.decodeFile(fDixe.toString()) != null) {
                    ivDixe.setImageBitmap(BitmapFactory.decodeFile(fDixe.toString()));
                    loaded = true;
                }

                if (!loaded) {
                    // One download task per missing figure runs on the thread pool; when done it
                    // sets the bitmap on this row's ImageView.
                    if (DataHolder.connected) {
                        Hashtable htArgs = new Hashtable();
                        htArgs.put("figureId", ((JSONObject) htDixe.get(idx)).getString("figureId"));
                        htArgs.put("imageView", ivDixe);
                        new ImageCallTask(ArchivesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htArgs);
                    }
                    else {
                        // Offline, each row without a cached figure raises its own dialog, and OK
                        // leaves the page through goHistory.
                        new android.support.v7.app.AlertDialog.Builder(ArchivesActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(ArchivesActivity.this);
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                    }
                }

                // Date column: one line, with uniform auto-size from 1 to 20 sp in 1 sp steps so
                // long text shrinks to fit the square cell.
                AppCompatTextView saison = new AppCompatTextView(this);
                saison.setLayoutParams(lp);
                saison.setGravity(Gravity.CENTER);
                saison.setText(((JSONObject) htDixe.get(idx)).getString("date"));
                saison.setLines(1);
                saison.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                saison.setAutoSizeTextTypeUniformWithConfiguration(1,20,1, TypedValue.COMPLEX_UNIT_SP);
                tr_line.addView(saison);

                // Action column: two stacked boxes, each holding a button image under its label.
                LinearLayout ll = new LinearLayout(this);
                ll.setOrientation(LinearLayout.VERTICAL);

                ll.setLayoutParams(lpm);

                RelativeLayout rl = new RelativeLayout(this);
                rl.setLayoutParams(llp);

                // actions
                ImageView ivRestore = new ImageView(this);
                ivRestore.setLayoutParams(lpmr);
                ivRestore.setAdjustViewBounds(true);
                ivRestore.setScaleType(ImageView.ScaleType.FIT_XY);
                // The flag is compared as the string "true": green when the item can be restored,
                // grey otherwise. The same test below chooses the click behaviour.
                if (((JSONObject) htDixe.get(idx)).getString("unarchivable").equals("true")) {
                    ivRestore.setImageResource(R.drawable.bouton_vert);
                }
                else {
                    ivRestore.setImageResource(R.drawable.bouton_gris);
                }
                rl.addView(ivRestore);

                AppCompatTextView tvRestore = new AppCompatTextView(this);
                tvRestore.setLayoutParams(lpmr);
                tvRestore.setText(DataHolder.res.getString(R.string.msg_button_unarchive));
                tvRestore.setGravity(Gravity.CENTER);
                tvRestore.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvRestore.setAutoSizeTextTypeUniformWithConfiguration(1,20,1, TypedValue.COMPLEX_UNIT_SP);

                tvRestore.setTypeface(font_grunge);
                tvRestore.setTextColor(Color.parseColor("#ffffff"));
                rl.addView(tvRestore);

                ll.addView(rl);

                // Reuses the variable for the second box; the first one is already attached to ll.
                rl = new RelativeLayout(this);
                rl.setLayoutParams(llp);

                // actions
                final ImageView ivRemake = new ImageView(this);
                // Sets a top and left margin of 5% of the table width on the shared lpmr, 50 px at
                // width 1000.
                lpmr.setMargins((int)Math.round(mTableLayout_archived.getWidth() * 0.05), (int)Math.round(mTableLayout_archived.getWidth() * 0.05), 0, 0);
                ivRemake.setLayoutParams(lpmr);
                ivRemake.setAdjustViewBounds(true);
                ivRemake.setScaleType(ImageView.ScaleType.FIT_XY);
                ivRemake.setImageResource(R.drawable.bouton_gris);
                rl.addView(ivRemake);

                AppCompatTextView tvRemake = new AppCompatTextView(this);
                tvRemake.setLayoutParams(lpmr);
                tvRemake.setText(DataHolder.res.getString(R.string.msg_button_reproduce));
                tvRemake.setGravity(Gravity.CENTER);
                tvRemake.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                tvRemake.setAutoSizeTextTypeUniformWithConfiguration(1,20,1, TypedValue.COMPLEX_UNIT_SP);

                tvRemake.setTypeface(font_grunge);
                tvRemake.setTextColor(Color.parseColor("#ffffff"));
                rl.addView(tvRemake);

                ll.addView(rl);

                tr_line.addView(ll);

                // Reproduce only shows information. Once the list has been fetched it shows the
                // "next feature" message, otherwise the "need to be connected" one. Both OK and
                // cancel restore the grey image after the pressed-state image set on click.
                ivRemake.setOnClickListener(new View.OnClickListener() {
                    public void onClick (View v) {
                        ivRemake.setImageResource(R.drawable.bouton_gris_clicked);
                        if (updated) {
                            new AlertDialog.Builder(ArchivesActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_nextFeature))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ivRemake.setImageResource(R.drawable.bouton_gris);
                                        }
                                    }).setOnCancelListener (new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            ivRemake.setImageResource(R.drawable.bouton_gris);
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                        else {
                            new AlertDialog.Builder(ArchivesActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            ivRemake.setImageResource(R.drawable.bouton_gris);
                                        }
                                    }).setOnCancelListener (new DialogInterface.OnCancelListener() {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface) {
                                            ivRemake.setImageResource(R.drawable.bouton_gris);
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                    }
                });

                // Final copy captured by the confirm dialog so the task receives this row's id.
                final String myDixeId = ((JSONObject) htDixe.get(idx)).getString("id");
                if (((JSONObject) htDixe.get(idx)).getString("unarchivable").equals("true")) {
                    // For a restorable item, the confirm dialog appears only after a successful
                    // fetch. OK starts UnarchiveCallTask with the id and the button, and the task
                    // resets the image. Cancel, back or the negative button reset it directly
                    // because no task runs.
                    ivRestore.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            ivRestore.setImageResource(R.drawable.bouton_vert_clicked);
                            if (updated) {
                                new AlertDialog.Builder(ArchivesActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_question_unarchive))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The keys "dixeId" and "view" must match those read
                                                // in UnarchiveCallTask.doInBackground.
                                                Hashtable htArgs = new Hashtable();
                                                htArgs.put("dixeId", myDixeId);
                                                htArgs.put("view", ivRestore);
                                                new UnarchiveCallTask(ArchivesActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, htArgs);
                                            }
                                        }).setOnCancelListener (new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                ivRestore.setImageResource(R.drawable.bouton_vert);
                                            }
                                        }).setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ivRestore.setImageResource(R.drawable.bouton_vert);
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                            else {
                                new AlertDialog.Builder(ArchivesActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ivRestore.setImageResource(R.drawable.bouton_vert);
                                            }
                                        }).setOnCancelListener (new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                ivRestore.setImageResource(R.drawable.bouton_vert);
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                        }
                    });
                }
                else {
                    // For an item that cannot be restored, clicks only explain why; no request is
                    // sent.
                    ivRestore.setOnClickListener(new View.OnClickListener() {
                        public void onClick (View v) {
                            ivRestore.setImageResource(R.drawable.bouton_gris_clicked);
                            if (updated) {
                                new AlertDialog.Builder(ArchivesActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_cantUnarchive))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ivRestore.setImageResource(R.drawable.bouton_gris);
                                            }
                                        }).setOnCancelListener (new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                ivRestore.setImageResource(R.drawable.bouton_gris);
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                            else {
                                new AlertDialog.Builder(ArchivesActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                ivRestore.setImageResource(R.drawable.bouton_gris);
                                            }
                                        }).setOnCancelListener (new DialogInterface.OnCancelListener() {
                                            @Override
                                            public void onCancel(DialogInterface dialogInterface) {
                                                ivRestore.setImageResource(R.drawable.bouton_gris);
                                            }
                                        }).setIcon(android.R.drawable.ic_dialog_info).show();
                            }
                        }
                    });
                }

                mTableLayout_archived.addView(tr_line);

                // Separator row: a faint image (alpha 100 of 255), 50 px high.
                ImageView sep = new ImageView(this);
                sep.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));

                TableRow.LayoutParams lpSep = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                // Spanning all three columns makes the separator run under the whole row.
                lpSep.span = 3;

                sep.setImageAlpha(100);

                sep.setLayoutParams(lpSep);

                TableRow tr_sep = new TableRow(this);

                int tableWidth = mTableLayout_archived.getWidth();

                // Multiplication comes before the integer division, so width 1000 gives 900, and
                // width 5 gives 45/10 = 4.
                tr_sep.setLayoutParams(new TableRow.LayoutParams(tableWidth * 9/10, TableRow.LayoutParams.MATCH_PARENT));

                tr_sep.addView(sep);
                mTableLayout_archived.addView(tr_sep);
            }
        }
        catch (Exception e) {
            // Rows added before the failure stay in the table. If even the dialog cannot be shown,
            // the page is left directly.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(ArchivesActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(ArchivesActivity.this);
                            }
                        }).setIcon(android.R.drawable.ic_dialog_info).show();
            }
            catch (Exception e2) {
                e2.printStackTrace();
                goHistory(ArchivesActivity.this);
            }
        }
    }

    /**
     * Restores one archived item. Input: a Hashtable with "dixeId" and "view". Output: "result"
     * ("ok", "working" or "ko"), the "view" to reset and the server reply "jArchive". The working
     * flag keeps a second request from being sent while one runs.
     */
    private class UnarchiveCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public UnarchiveCallTask (Context context){
            mContext = context;
        }

        protected void onProgressUpdate(String ... progress) {
        }

        /**
         * Shows the spinner only when no other unarchive call is running.
         */
        protected void onPreExecute() {
            if (!working) {
                pbGlobal.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The request runs only if no other unarchive is in progress; "ok" means the request
         * finished without an exception, and the server's own verdict is inside jArchive.
         */
        protected Hashtable doInBackground(Hashtable ... arguments) {
            Hashtable result = new Hashtable();
            JSONObject jArchive = null;
            try {
                if (!working) {
                    working = true;
                    Hashtable arg = arguments[0];
                    String dixeId = (String)arg.get("dixeId");
                    result.put("view", (ImageView)arg.get("view"));

                    Hashtable headers = new Hashtable();
                    // Authenticated requests carry the account's ID token in the "jwt-token"
                    // header.
                    headers.put("jwt-token", DataHolder.account.getIdToken());

                    jArchive = getJSONObjectFromURI("/unarchive-dixe?&id=" + dixeId, headers);
                    // An expired token comes back as result "token_timeout". optString gives ""
                    // when the key is absent, so other replies pass through. The session is
                    // refreshed, the token re-read and the request repeated once; the second reply
                    // is not checked for expiry again.
                    if (jArchive.optString("result").equals("token_timeout")) {
                        simpleReconnect();
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        jArchive = getJSONObjectFromURI("/unarchive-dixe?&id=" + dixeId, headers);
                    }
                    result.put("result", "ok");
                }
                else {
                    result.put("result", "working");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }
            // Null when another call was running or the request threw.
            result.put("jArchive", jArchive);
            return result;
        }

        /**
         * On "ok", resets the button, hides the spinner and clears working; if the server also
         * said "ok", a new ArchivesActivity is started so the list is reloaded. On "working",
         * nothing is touched, since the running call owns the flag and spinner. On "ko", the
         * button, flag and spinner are reset.
         */
        protected void onPostExecute(final Hashtable result) {
            try {
                if (result.get("result").equals("ok")) {
                    ((ImageView)result.get("view")).setImageResource(R.drawable.bouton_vert);

                    pbGlobal.setVisibility(View.INVISIBLE);
                    working = false;

                    // getString throws when the reply lacks "result"; the catch below then shows
                    // the action-error dialog, with working already cleared.
                    if (((JSONObject)result.get("jArchive")).getString("result").equals("ok")) {
                        Intent intent = new Intent(ArchivesActivity.this, ArchivesActivity.class);
                        startActivity(intent);
                    }
                }
                else {
                    if (!result.get("result").equals("working")) {
                        ((ImageView)result.get("view")).setImageResource(R.drawable.bouton_vert);
                        working = false;
                        pbGlobal.setVisibility(View.INVISIBLE);
                    }
                }
            }
            catch (Exception e) {
                // Failure while handling the result: resets the button and reports an unknown
                // action error.
                e.printStackTrace();
                try {
                    ((ImageView)result.get("view")).setImageResource(R.drawable.bouton_vert);
                    new AlertDialog.Builder(ArchivesActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }

    /**
     * Fetches one figure: looks up its metadata, downloads the image, caches it as a PNG under the
     * figureId and returns the bitmap. Input keys are "figureId" and "imageView"; the result holds
     * "imageView" and, when a bitmap was decoded, "img".
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

        private Context mContext;

        public ImageCallTask (Context context){
            mContext = context;
        }

        protected void onProgressUpdate(String ... progress) {
        }

        protected void onPreExecute() {
        }

        protected Hashtable doInBackground(Hashtable ... arguments) {
            Hashtable result = new Hashtable();
            Hashtable arg = arguments[0];
            try {
                result.put("imageView", (ImageView)arg.get("imageView"));

                String figureId = (String)arg.get("figureId");
                Bitmap bImg = null;
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("figures", Context.MODE_PRIVATE);
                File file = new File(directory, figureId);
                try {
                    // The metadata request carries no token; its "Image" field names a file under
                    // "/dixes-media/" on DataHolder.dixeIO.
                    JSONObject jFigure = getJSONObjectFromURI("/figure-id?id=" + figureId + "&locale=" + DataHolder.locale);
                    if (jFigure.getString("result").equals("ok")) {
                        String fName = jFigure.getString("Image");
                        String img = DataHolder.dixeIO + "/dixes-media/" + fName;
                        // The cast relies on getContent returning a stream for this image URL.
                        InputStream connectionToTheImage = (InputStream) new URL(img).getContent();
                        try {
                            bImg = BitmapFactory.decodeStream(connectionToTheImage);
                        } finally {
                            connectionToTheImage.close();
                        }
                        // Writes under the figureId so loadArchives finds the image next time; PNG
                        // is lossless, so the quality value 100 has no effect.
                        FileOutputStream fos = new FileOutputStream(file);
                        try {
                            bImg.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                    }
                } catch (Exception e) {
                    // Network, decode or write failures are only logged. A file created here but
                    // left unwritten later decodes to null, so it is fetched again.
                    e.printStackTrace();
                }
                // Hashtable rejects null values, so a null bImg throws here; the outer catch logs
                // it and "img" stays absent.
                result.put("img", bImg);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        /**
         * Runs on the UI thread and sets the downloaded bitmap on the row's image; errors are only
         * logged.
         */
        protected void onPostExecute(final Hashtable result) {
            try {
                ((ImageView)result.get("imageView")).setImageBitmap((Bitmap)result.get("img"));
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refreshes the list: restores the session if needed, fetches "/list-archived" with the token,
     * compares it with the cache file and rewrites the file when different. The result holds
     * "result" ("ok"/"ko"), an optional "network_failure" message, and "archives" with "reload"
     * when the file was rewritten.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

        private Context mContext;

        public NetworkCallTask (Context context){
            mContext = context;
        }

        protected void onProgressUpdate (String ... progress) {
        }

        protected void onPreExecute () {
        }

        protected Hashtable doInBackground (String ... arguments) {
            Hashtable result = new Hashtable();
            try {
                // Starts as "ok" and is downgraded by the failures below.
                result.put("result", "ok");
                // This task's own copy; onPostExecute hands a new list to the field on the UI
                // thread, so a running task never clears the list being shown.
                JSONObject jArchives = null;

                Hashtable headers = new Hashtable();
                try {
                    // isCancelled is checked before each network stage so a cancelled task stops
                    // early.
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        reconnect();
                    }
                }
                catch (Exception e) {
                    // The exception message is kept so onPostExecute can match "network" and
                    // "google" to specific texts.
                    result.put("network_failure", e.getMessage());
                    result.put("result", "ko");
                }

                // Without an account, whether reconnect failed or was never run, the task ends in
                // the "ko" branch below.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    try {
                        headers.put("jwt-token", DataHolder.account.getIdToken());
                        jArchives = getJSONObjectFromURI("/list-archived", headers);
                        // Same single-retry token refresh as the unarchive call.
                        if (jArchives.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jArchives = getJSONObjectFromURI("/list-archived", headers);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        result.put("network_failure", e.getMessage());
                    }

                    Boolean update = false;
                    // A reply lacking "result" throws here and the outer catch marks the run "ko";
                    // a null reply from a failed request goes to the else branch.
                    if (jArchives != null && jArchives.getString("result").equals("ok")) {
                        result.put("result", "ok");

                        if (fArchives != null && fArchives.exists()) {
                            BufferedReader br1 = new BufferedReader(new FileReader(fArchives));
                            String firstLine1 = br1.readLine();
                            br1.close();

                            // The whole serialized reply is compared with the file's first line;
                            // identical text means no write and no redraw.
                            if (!jArchives.toString().equals(firstLine1)) {
                                update = true;
                            }
                        }
                        else {
                            update = true;
                        }

                        if (update) {
                            //le chemin est le paramètre de la méthode FileWriter
                            FileWriter fw = new FileWriter(fArchives);

                            // toString() emits one line, which is what lets readers restore it
                            // with a single readLine.
                            fw.write(jArchives.toString());

                            fw.flush();

                            //fermer le flux
                            fw.close();

                            // The new list reaches the UI thread only when it changed; "reload"
                            // tells onPostExecute to replace the field and redraw.
                            result.put("archives", jArchives);
                            result.put("reload", "true");
                        }
                    }
                    else {
                        result.put("result", "ko");

                        // On a server error the cached copy is reloaded into this task's jArchives.
                        if (fArchives != null && fArchives.exists()) {
                            BufferedReader br1 = new BufferedReader(new FileReader(fArchives));
                            String firstLine1 = br1.readLine();
                            br1.close();
                            if (firstLine1 != null && !firstLine1.equals("")) {
                                jArchives = new JSONObject(firstLine1);
                            }
                        }
                    }
                }
                else {
                    // Not connected, cancelled, or still without an account.
                    result.put("result", "ko");
                }
            } catch (Exception e) {
                e.printStackTrace();
                result.put("result", "ko");
            }
            return result;
        }

        /**
         * Does nothing for a cancelled task. On "ko": with nothing drawn, a dialog leaves the
         * page; with the cached list shown, only the failure icon appears. On success: redraws
         * when the list changed, hides the icon and enables the buttons through updated.
         */
        protected void onPostExecute (final Hashtable result) {

            try {
                if (!isCancelled()) {
                    if (result.get("result").equals("ko")) {
                        if (!loaded) {
                            // Nothing is on screen, so the message uses the texts without the
                            // cached-copy wording.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                            if (result.containsKey("network_failure")
                                    && result.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            if (result.containsKey("network_failure")
                                    && result.get("network_failure").equals("google"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                            new AlertDialog.Builder(ArchivesActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(ArchivesActivity.this);
                                        }
                                    }).setIcon(android.R.drawable.ic_dialog_info).show();
                        }
                        else {
                            // The cached rows remain visible, so the texts mentioning the cached
                            // copy are used.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);

                            if (result.containsKey("network_failure")
                                    && result.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            if (result.containsKey("network_failure")
                                    && result.get("network_failure").equals("google"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);

                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(View.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                                                  public void onClick(View v) {
                                                                      new AlertDialog.Builder(ArchivesActivity.this)
                                                                              .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                                              .setMessage(network_msg)
                                                                              .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                                                  @Override
                                                                                  public void onClick(DialogInterface dialog, int which) {
                                                                                  }
                                                                              }).setIcon(android.R.drawable.ic_dialog_info).show();
                                                                  }
                                                              }
                            );
                        }
                    }
                    else {
                        // Without "reload", the server copy equals the cached one already drawn,
                        // so there is nothing to redraw.
                        if (result.containsKey("reload")) {
                            jArchives = (JSONObject) result.get("archives");
                            loadArchives();
                        }
                        ivDisconnected.setVisibility(View.INVISIBLE);
                        // Stays true for the life of this instance; a failed later fetch does not
                        // reset it.
                        updated = true;
                    }

                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
            catch (Exception e) {
                // Any failure while handling the result shows a generic error and leaves the user
                // on the page.
                e.printStackTrace();
                try {
                    new AlertDialog.Builder(ArchivesActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            }).setIcon(android.R.drawable.ic_dialog_info).show();
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
            }
        }
    }
}
