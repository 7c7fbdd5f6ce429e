/*
 * Shows a table of exchanged dixes with four columns (figure, player, status icon, date), drawn by
 * loadExchanged from the JSON held in jExchanged. Each time the window gains focus,
 * onWindowFocusChanged draws the copy cached in the private file jsons/exchanged and, when
 * DataHolder.connected is set, starts NetworkCallTask. That task fetches /list-exchanged, rewrites
 * the cache only when its text differs, and on the UI thread stores the list in jExchanged and
 * redraws only in that case. Each row whose figure bitmap is not yet in the private figures
 * directory starts its own ExchangeCallTask, which fetches the dixe JSON and its image, caches
 * both and hands the bitmap back to that row's ImageView. The loaded flag, network_msg and the
 * ivDisconnected icon are shared by these paths to choose between a blocking error dialog and a
 * tappable failure icon.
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
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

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
 * The fonts and helpers used below without a declaration here, such as getPage, reconnect,
 * simpleReconnect, getJSONObjectFromURI, onMenuCreate and goHistory, are inherited through
 * ParentMenuActivity.
 */
public class ExchangedActivity extends ParentMenuActivity {

    /**
     * Holds an object with a "result" field and an "exchange" array. NetworkCallTask assigns it in
     * onPostExecute on the UI thread, where loadExchanged reads it.
     */
    private JSONObject jExchanged = null;
    /**
     * Filled by loadExchanged with a header row, then, for each exchange, a data row and a
     * separator row; its pixel width at draw time sets every cell's size.
     */
    private TableLayout mTableLayout_exchange;
    /**
     * Global spinner, hidden either on the offline path of onWindowFocusChanged or in
     * NetworkCallTask.onPostExecute when that run was not cancelled.
     */
    private ProgressBar pbGlobal;
    /**
     * Single-line JSON cache of the exchange list: read by onWindowFocusChanged, compared with
     * each fresh reply and rewritten by NetworkCallTask.
     */
    private File fExchanged = null;
    /**
     * App-private jsons directory holding fExchanged; set once in onCreate.
     */
    private File directory = null;

    /**
     * One indicator shared by the offline case, reconnect failures and both tasks; each path
     * replaces its drawable and click listener, and NetworkCallTask hides it after a successful
     * fetch.
     */
    private ImageView ivDisconnected = null;
    /**
     * Read by the icon's click listener when it is tapped, not when the listener is set, so the
     * most recent failure message assigned here is the one shown.
     */
    private String network_msg = null;

    /**
     * True once a cached list has been parsed and drawn; NetworkCallTask then reports failures
     * through the icon instead of a dialog that leaves the page. Nothing here sets it back to
     * false.
     */
    private Boolean loaded = false;
    /**
     * Latest list task started by onWindowFocusChanged, kept so onPause and onStop can cancel it;
     * each focus gain overwrites it with a new task.
     */
    private AsyncTask networkCall = null;

    /**
     * Builds the fixed parts of the page: title, background, options, offline indicator and
     * history entry. The exchange list itself is drawn later, from onWindowFocusChanged.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Layout
        setContentView(R.layout.activity_exchanged);

        // Titre
        TextView textView = (TextView) findViewById(R.id.textView_title);
        textView.setTypeface(font_grunge);
        textView.setTextColor(Color.parseColor("#99660000"));
        // Shadow with a blur radius of 10 pixels, shifted 5 pixels right and 5 down.
        textView.setShadowLayer(10, 5, 5, Color.GRAY);

        mTableLayout_exchange = (TableLayout)findViewById(R.id.tableLayout_exchange);

        // Fichier cache des échanges
        ContextWrapper cw = new ContextWrapper(this);
        // getDir creates the private directory when it is missing; the cache file itself may not
        // exist yet, which the later reads check with exists().
        directory = cw.getDir("jsons", Context.MODE_PRIVATE);
        fExchanged = new File(directory, "exchanged");

        // Si déconnecté, afficher icône
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        // When offline from the start, the icon shows its default drawable and opens a dialog that
        // offers a return to LoginActivity or staying on this page with cached data only.
        if (!DataHolder.connected) {
            ivDisconnected.setVisibility(ImageView.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(ExchangedActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                            .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Retour sur la page de connexion
                                    Intent intent = new Intent(ExchangedActivity.this, LoginActivity.class);
                                    // No finish() is called here; LoginActivity is started over
                                    // this activity.
                                    startActivity(intent);
                                }
                            })
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //OK = On ne fait rien, on laisse sur cette page sans réseau
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }

        // PB
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        // Texte page
        getPage("7000014", textView, null);

        // Image de fond
        ImageView imageView = (ImageView) findViewById(R.id.image_background);
        // Same page identifier as the getPage call above.
        getBackground("page", "7000014", imageView, "");

        // Options de la page
        getOptions(imageView);

        // SI 1ère fois on ajoute cette page à l'historique, sinon on ne l'ajoute pas
        if (savedInstanceState == null)
        {
            // Only on a fresh create, not on recreation with saved state, and only when the newest
            // history entry is not already this class, so reopening the page does not stack
            // duplicates. Index 0 holds the newest entry.
            if (DataHolder.history.size() == 0 || DataHolder.history.get(0).get("activity") != getClass())
            {
                Hashtable<String, Object> hashtable = new Hashtable<>();
                hashtable.put("activity", this.getClass());
                DataHolder.history.add(0, hashtable);
            }
        }

        // Vérifier si déjà connecté
        if (DataHolder.connected && DataHolder.account == null)
        {
            try {
                // Tried only when marked connected but no account is held. A thrown exception's
                // message picks the text: "network" or "google" choose the cached-data variants,
                // and any other message, null included, keeps the generic not-connected text.
                reconnect();
            }
            catch (Exception e)
            {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                // Turns the shared icon into a failure icon whose dialog shows whatever
                // network_msg holds at tap time.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(ImageView.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ExchangedActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    @Override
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
     * Runs on every focus gain, not once: it rebuilds the menu, redraws from the cache and starts
     * a new NetworkCallTask when connected. Losing focus does nothing.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (hasFocus) {

            super.onMenuCreate(ExchangedActivity.this);

            try {
                // Echanges
                String strLine = null;
                // Draws the cached list before the network answers, so the page shows data even
                // when the fetch is slow or fails.
                if (fExchanged != null && fExchanged.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(fExchanged));
                    // Only the first line is read; NetworkCallTask writes the list with
                    // JSONObject.toString, which puts the whole object on one line.
                    strLine = br.readLine();
                    br.close();
                    if (strLine != null && !strLine.equals("")) {
                        try {
                            jExchanged = new JSONObject(strLine);
                            //Afficher
                            loadExchanged();
                            // Set even when loadExchanged fails while drawing, because it catches
                            // its own exceptions; only a parse failure here leaves the flag
                            // unchanged.
                            loaded = true;
                        } catch (Exception e) {
                            // An unreadable cache counts as no cache.
                            e.printStackTrace();
                            strLine = null;
                        }
                    }
                }

                if (DataHolder.connected) {
                    // THREAD_POOL_EXECUTOR lets this task run alongside the per-row
                    // ExchangeCallTasks instead of queueing behind them on AsyncTask's default
                    // serial executor.
                    networkCall = new NetworkCallTask(ExchangedActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    // Offline with no usable cache (file missing, empty or unparseable): there is
                    // nothing to show, so the dialog sends the user back through the history.
                    if (strLine == null) {
                        new AlertDialog.Builder(ExchangedActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(ExchangedActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    }
                    // Offline there is no task to hide the spinner later, so it is hidden here.
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                }


            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onStop() {
        // cancel(true) may interrupt the worker thread; AsyncTask then calls onCancelled instead
        // of onPostExecute, so a stopped page is not redrawn.
        if (networkCall != null) networkCall.cancel(true);
        super.onStop();
    }

    @Override
    public void onPause() {
        // Cancelled here as well as in onStop; a second cancel has no further effect. onResume
        // starts no task; the next focus gain does.
        if (networkCall != null) networkCall.cancel(true);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Repeats the reconnect check from onCreate on each resume, so coming back to the page
        // tries again while the account is still null. Failures use the same message choice and
        // failure icon as onCreate.
        super.onResume();

        // Vérifier si déjà connecté
        if (DataHolder.connected && DataHolder.account == null)
        {
            try {
                reconnect();
            }
            catch (Exception e)
            {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if ("network".equals(e.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if ("google".equals(e.getMessage())) {
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                }
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(ImageView.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        new AlertDialog.Builder(ExchangedActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(network_msg)
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                    @Override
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
     * Charger la liste des dixes échangés
     */
    private void loadExchanged() {
        // Rebuilds the whole table from jExchanged; any JSON error, such as a missing array or
        // field, jumps to the catch below and leaves the rows built so far on screen.
        try {
            // Nettoyer Layout
            mTableLayout_exchange.removeAllViewsInLayout();

            //Titre des colonnes
            TableRow rowFirst = new TableRow(this);

            TextView textTitle1 = new TextView(this);
            textTitle1.setTypeface(null, Typeface.BOLD);
            // The header text is 15dp.
            textTitle1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            // The two trailing spaces keep each header text apart from the next column.
            textTitle1.setText(DataHolder.res.getString(R.string.msg_list_dixe) + "  ");
            textTitle1.setTypeface(font_quicksand_bold);

            TextView textTitle2 = new TextView(this);
            textTitle2.setTypeface(null, Typeface.BOLD);
            textTitle2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textTitle2.setText(DataHolder.res.getString(R.string.msg_list_player) + "  ");
            textTitle2.setTypeface(font_quicksand_bold);

            TextView textTitle3 = new TextView(this);
            textTitle3.setTypeface(null, Typeface.BOLD);
            textTitle3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textTitle3.setText(DataHolder.res.getString(R.string.msg_list_date) + "  ");
            textTitle3.setTypeface(font_quicksand_bold);

            TextView textTitle4 = new TextView(this);
            textTitle4.setTypeface(null, Typeface.BOLD);
            textTitle4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            textTitle4.setText(DataHolder.res.getString(R.string.msg_list_exchange) + "  ");
            textTitle4.setTypeface(font_quicksand_bold);

            // Added in the order dixe, player, exchange, date, matching the data cells below:
            // figure image, owner name, status icon, date.
            rowFirst.addView(textTitle1);
            rowFirst.addView(textTitle2);
            rowFirst.addView(textTitle4);
            rowFirst.addView(textTitle3);

            mTableLayout_exchange.addView(rowFirst);

            // Indexer les échanges par date et id
            Hashtable<String, JSONObject> hExchanged = new Hashtable<>();
            for (int i = 0; i< jExchanged.getJSONArray("exchange").length(); i++) {
                // Key is date + "-" + id, so entries that share both date and id collapse into
                // one, the last in the array winning.
                hExchanged.put(jExchanged.getJSONArray("exchange").getJSONObject(i).getString("date") + "-" + jExchanged.getJSONArray("exchange").getJSONObject(i).getString("id"), jExchanged.getJSONArray("exchange").getJSONObject(i));
            }

            // Du plus récent au plus ancien
            List<String> sKeys = Collections.list(hExchanged.keys());
            // Descending string order, so the newest-first order holds only if the date strings
            // sort lexically; with keys "3-9" and "20-5", "3-9" comes first because '3' is greater
            // than '2'.
            Collections.sort(sKeys, Collections.reverseOrder());

            Iterator<String> itKeys = sKeys.iterator();
            while (itKeys.hasNext()) {
                String next = itKeys.next();

                //Générer les lignes
                TableRow rowMyDixes = new TableRow(this);

                //Cases
                ImageView imageView = new ImageView(this);
                imageView.setAdjustViewBounds(true);
                imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                int width = mTableLayout_exchange.getWidth();
                // Each cell is square and a quarter of the table's current pixel width: a
                // 1000-pixel table gives 250 by 250, rounded to the nearest pixel. The width is
                // read again for each row.
                int w = (int)Math.round(width * 0.25);
                int h = (int) Math.round(mTableLayout_exchange.getWidth() * 0.25);
                // This one LayoutParams object is applied to the image, owner, status and date
                // cells of the row.
                TableRow.LayoutParams rlp = new TableRow.LayoutParams(w, h);
                imageView.setLayoutParams(rlp);
                // Placeholder drawable shown until the figure is loaded from file or downloaded.
                imageView.setImageResource(R.drawable.common_google_signin_btn_text_dark);

                rowMyDixes.addView(imageView);

                AppCompatTextView textView_owner = new AppCompatTextView(this);
                textView_owner.setLayoutParams(rlp);
                textView_owner.setLines(1);
                textView_owner.setGravity(Gravity.CENTER);
                textView_owner.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                // The owner's name shrinks to fit one line, between 1 and 20 dp in steps of 1 dp.
                textView_owner.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                // For "init", "archive" and "unarchive" the name cell stays blank; every other
                // status shows the "name" field.
                if (hExchanged.get(next).getString("status").equals("init") || hExchanged.get(next).getString("status").equals("archive") || hExchanged.get(next).getString("status").equals("unarchive")) {
                    // Avant d'être donné ou après être revenu dans la bibli, on n'affiche pas le player
                }
                else
                {
                    textView_owner.setText(hExchanged.get(next).getString("name"));
                }
                rowMyDixes.addView(textView_owner);

                // Valider s'il s'agit d'un contenu cliquable pour aller sur la fiche
                if (!hExchanged.get(next).getString("status").equals("init") && !hExchanged.get(next).getString("account").isEmpty() && !hExchanged.get(next).getString("status").equals("archive") && !hExchanged.get(next).getString("status").equals("unarchive")) {
                    //Le Dixe a été récupéré
                    final String accountId = hExchanged.get(next).getString("account");
                    // Set only when status is not init, archive or unarchive and "account" is
                    // non-empty; tapping opens GamerActivity with that account id, copied into a
                    // final local so the listener can capture it.
                    textView_owner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(ExchangedActivity.this, GamerActivity.class);
                            myIntent.putExtra("accountId", accountId);
                            ExchangedActivity.this.startActivity(myIntent);
                            //Open to GamerActivity annd redirect to the user
                        }
                    });
                }

                //Affichage ...
                ImageView imageView_status = new ImageView(this);
                // CENTER_INSIDE keeps the icon's aspect ratio inside the square cell; the
                // placeholder stays only if no branch below replaces it, which every branch does.
                imageView_status.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                imageView_status.setLayoutParams(rlp);
                imageView_status.setImageResource(R.drawable.common_google_signin_btn_text_dark);
                // For state "in", status is checked in this order: archive, unarchive, given,
                // contest, then an empty account, else taken. A "given" entry with an empty
                // account therefore shows the given icon, not the init one. Each branch sets an
                // icon and a dialog that explains it.
                if (hExchanged.get(next).getString("state").equals("in")) {
                    // C'est moi qui ai le Dixe
                    if (hExchanged.get(next).getString("status").equals("archive")) {
                        // Dixe archivé
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_archived));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeArchived))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    } else if (hExchanged.get(next).getString("status").equals("unarchive")) {
                        // Dixe désarchivé
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_unarchived));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeUnarchived))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    } else if (hExchanged.get(next).getString("status").equals("given")) {
                        // Dixe donné
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.me_donner));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeGiven))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    } else if (hExchanged.get(next).getString("status").equals("contest")) {
                        // Dixe en contest, je suis le gagnant
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.contest_win));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeWinInContest))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    } else if (hExchanged.get(next).getString("account").isEmpty()) {
                        // Pas encore de joueur associé
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.init));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeInit))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    } else {
                        // Dixe pris, je l'ai donné
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.prendre));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeYouTaken))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    }
                } else {
                    // Ce n'est pas moi qui ai le Dixe
                    if (hExchanged.get(next).getString("status").equals("given")) {
                        // Any other state checks only given and contest; everything else, archive
                        // and unarchive included, falls to the taken icon.
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.donner));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeYouGiven))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    } else if (hExchanged.get(next).getString("status").equals("contest")) {
                        // Dixe en contest, je suis le perdant
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.contest_loose));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeLostInContest))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    } else {
                        imageView_status.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.me_prendre));
                        imageView_status.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                new AlertDialog.Builder(ExchangedActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_dixeTaken))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Rien faire
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        });
                    }
                }
                // Status is the third cell; the date comes last, matching the header order.
                rowMyDixes.addView(imageView_status);

                AppCompatTextView textView_date = new AppCompatTextView(this);
                textView_date.setLayoutParams(rlp);
                // The raw "date" string is shown as is, with the same one-line auto-sizing as the
                // owner cell.
                textView_date.setText(hExchanged.get(next).getString("date"));
                textView_date.setLines(1);
                textView_date.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                textView_date.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);

                rowMyDixes.addView(textView_date);

                //Tableau
                mTableLayout_exchange.addView(rowMyDixes);

                //Charger les images
                final ContextWrapper cw = new ContextWrapper(this);
                // The figure file is named by figureId in the private figures directory, the same
                // place ExchangeCallTask writes downloaded images.
                final String dixeId = hExchanged.get(next).getString("id");
                final String figureId = hExchanged.get(next).getString("figureId");
                File directory = cw.getDir("figures", Context.MODE_PRIVATE);
                File fFigure = new File(directory, figureId);

                // Vérifier si une image est téléchargée
                Boolean haveFigure = false;
                // A file counts only when BitmapFactory can decode it; a file that exists but does
                // not decode is handled like a missing one and downloaded again.
                if (fFigure.exists() && BitmapFactory.decodeFile(fFigure.toString()) != null) {
                    // Mettre dans son image
                    Bitmap thumbImage = BitmapFactory.decodeFile(fFigure.toString());
                    imageView.setImageBitmap(thumbImage);
                    // Tapping a cached figure opens DixeActivity for this dixe id.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(ExchangedActivity.this, DixeActivity.class);
                            myIntent.putExtra("dixeId", dixeId);
                            ExchangedActivity.this.startActivity(myIntent);
                        }
                    });
                    haveFigure = true;
                }

                // Si pas d'image, téléchargement
                if (!haveFigure) {
                    // Each row missing a figure starts its own ExchangeCallTask; offline, each
                    // such row shows its own dialog instead.
                    if (DataHolder.connected) {
                        // Récupérer image
                        Hashtable<String, Object> param = new Hashtable<>();
                        param.put("dixeId", hExchanged.get(next).getString("id"));
                        param.put("accountId", hExchanged.get(next).getString("account"));
                        param.put("figureId", hExchanged.get(next).getString("figureId"));
                        // The row's views travel through the task's parameter and result so
                        // onPostExecute fills this row and not another.
                        param.put("imageView", imageView);
                        param.put("ownerView", textView_owner);
                        // On the parallel executor, several rows can download at the same time.
                        new ExchangeCallTask(ExchangedActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                    }
                    else
                    {
                        // Uses the support-library AlertDialog, unlike the other dialogs here; OK
                        // leaves the page through the history.
                        new android.support.v7.app.AlertDialog.Builder(ExchangedActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(ExchangedActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }

                // Ajouter une ligne de séparation
                ImageView line1 = new ImageView(this);
                line1.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                // Fixed separator height of 50 pixels.
                TableRow.LayoutParams rlpline1 = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 50);
                // Spans the four columns of a data row.
                rlpline1.span = 4;
                // Alpha of 100 out of 255 fades the separator image.
                line1.setImageAlpha(100);
                line1.setLayoutParams(rlpline1);

                TableRow row = new TableRow(this);
                // Integer arithmetic: a 1000-pixel table gives 900, and a width of 999 gives 899.
                int wrow = mTableLayout_exchange.getWidth() * 9 / 10;
                int hrow = TableRow.LayoutParams.FILL_PARENT;
                TableRow.LayoutParams rlprow = new TableRow.LayoutParams(wrow, hrow);
                row.setLayoutParams(rlprow);
                row.addView(line1);

                mTableLayout_exchange.addView(row);

            }
        } catch (Exception e) {
            // Shows a generic page error whose OK returns through the history; if showing the
            // dialog itself throws, the page returns through the history at once.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(ExchangedActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                goHistory(ExchangedActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            }
            catch (Exception e2)
            {
                e2.printStackTrace();
                goHistory(ExchangedActivity.this);
            }
        }
    }

    /**
     * Charger les infos du Dixe
     */
    private class ExchangeCallTask extends AsyncTask<Hashtable<String, Object>, Void, Hashtable<String, Object>> {
        /**
         * Context used for the getDir calls in doInBackground; the outer activity passes itself
         * in.
         */
        private Context mContext;

        public ExchangeCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        /**
         * Runs off the UI thread. Every return carries the row views and dixeId; "img" holds the
         * bitmap on success, and "network_failure" marks a failure that onPostExecute shows on the
         * icon.
         */
        @Override
        protected Hashtable<String, Object> doInBackground (Hashtable<String, Object> ...param) {

            Hashtable<String, Object> returnParam = new Hashtable<>();
            Hashtable<String, Object> hParam = param[0];
            final ImageView imageView = (ImageView) hParam.get("imageView");
            final TextView ownerView = (TextView) hParam.get("ownerView");
            String figureId = (String) hParam.get("figureId");
            String dixeId = (String) hParam.get("dixeId");
            String strLine = "";
            returnParam.put("imageView", imageView);
            returnParam.put("ownerView", ownerView);
            returnParam.put("dixeId", dixeId);

            try {

                // Starts as "ok"; later failures set "ko" or add "network_failure".
                returnParam.put("result", "ok");

                // Répertoire
                ContextWrapper cw = new ContextWrapper(mContext);
                File directory = cw.getDir("dixes", Context.MODE_PRIVATE);
                File fDixe = new File(directory, "dixe_" + dixeId);

                //Chargement du Dixe, éventuellement.
                Boolean loadCanvas = false;
                // The dixe JSON is cached as "dixe_<id>" in the private "dixes" directory. When it
                // is present and non-empty and the figure file decodes, nothing is downloaded and
                // the cached figure is returned as "img".
                if (fDixe.exists()) {
                    BufferedReader br = new BufferedReader(new FileReader(fDixe));
                    strLine = br.readLine();
                    br.close();
                    if (strLine != null && !strLine.equals("")) {
                        // Parsed only to confirm the cache holds JSON; a parse error lands in the
                        // outer catch and is reported through "network_failure".
                        JSONObject jDixe = new JSONObject(strLine);
                        // The figure is decoded from the same figures directory that loadExchanged
                        // checks; if it does not decode, the download path below runs.
                        Bitmap cachedFigure = BitmapFactory.decodeFile(new File(cw.getDir("figures", Context.MODE_PRIVATE), figureId).toString());
                        if (cachedFigure != null) {
                            loadCanvas = true;
                            returnParam.put("img", cachedFigure);
                        }
                    }
                }

                if (!loadCanvas) {
                    Hashtable<String, String> h = new Hashtable<>();
                    //Vérifier si déjà connecté
                    try {
                        // Same reconnect rule as the activity uses: only when connected without an
                        // account.
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    }
                    catch (Exception e)
                    {
                        // The failure is recorded but not returned yet; the account check below
                        // decides whether a download can still happen.
                        returnParam.put("network_failure", e.getMessage());
                        returnParam.put("result", "ko");
                    }
                    // Downloads only with an account; without one, result becomes "ko" and no
                    // "network_failure" entry is added.
                    if (DataHolder.connected && DataHolder.account != null) {
                        // The account's ID token travels in the jwt-token header of each request.
                        h.put("jwt-token", DataHolder.account.getIdToken());
                        JSONObject jDixe = null;

                        //Download du Dixe
                        try {
                            //Démarrer le réseau
                            jDixe = getJSONObjectFromURI("/dixes-id?id=" + dixeId + "&locale=" + DataHolder.locale, h);
                            // A "token_timeout" reply triggers simpleReconnect and one retry with
                            // the new token; a second timeout is not retried. optString gives an
                            // empty string when "result" is missing, so this check does not throw.
                            if (jDixe.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                h.put("jwt-token", DataHolder.account.getIdToken());
                                jDixe = getJSONObjectFromURI("/dixes-id?id=" + dixeId + "&locale=" + DataHolder.locale, h);
                            }
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                            returnParam.put("network_failure", e.getMessage());
                            // Returns early so no image download is tried without dixe data.
                            return returnParam;
                        }

                        if (jDixe != null && jDixe.getString("result").equals("ok")) {
                            // Written as one line, the form the cache check above reads back with
                            // readLine.
                            FileWriter fw = new FileWriter(fDixe);
                            fw.write(jDixe.toString());
                            fw.flush();
                            fw.close();
                        }

                        //Récupérer image
                        String image = jDixe.getString("Image");
                        // Fetches the image named by the reply's "Image" field under the
                        // dixes-media path and stores it as figureId in the figures directory, so
                        // the next loadExchanged run finds it on disk.
                        ContextWrapper cwFigure = new ContextWrapper(mContext);
                        File directoryFigure = cwFigure.getDir("figures", Context.MODE_PRIVATE);
                        File fFigure = new File(directoryFigure, figureId);
                        String url = DataHolder.dixeIO + "/dixes-media/" + image;
                        InputStream in = (InputStream)new URL(url).getContent();
                        Bitmap thumbImage = BitmapFactory.decodeStream(in);
                        in.close();
                        FileOutputStream out = new FileOutputStream(fFigure);
                        try {
                            // PNG is lossless, so the quality value 100 has no effect; the stream
                            // is closed in finally even when compression throws.
                            thumbImage.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } finally {
                            out.close();
                        }
                        // The decoded bitmap goes straight to onPostExecute, so the row updates
                        // without reading the file back.
                        returnParam.put("img", thumbImage);
                    }
                    else
                    {
                        returnParam.put("result", "ko");
                    }
                }


            }
            catch (Exception e) {
                // Failures here are logged and returned as "network_failure", so onPostExecute
                // shows the failure icon.
                e.printStackTrace();
                // String.valueOf turns a null message into "null", because a Hashtable rejects
                // null values.
                returnParam.put("network_failure", String.valueOf(e.getMessage()));
            }

            return returnParam;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread. A "network_failure" entry switches the shared icon to failure
         * mode; otherwise the row's ImageView gets "img" and becomes a link to DixeActivity.
         */
        @Override
        protected void onPostExecute(final Hashtable<String, Object> result) {
            try {

                if (result.containsKey("network_failure")) {
                    // Problème internet, afficher une icône
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    // "network" and "google" choose specific texts; any other value, "null"
                    // included, keeps the generic page error. These are the texts without the
                    // cached-data wording.
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }
                    ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                    ivDisconnected.setVisibility(ImageView.VISIBLE);
                    ivDisconnected.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            new AlertDialog.Builder(ExchangedActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    });
                }
                else {
                    final ImageView imageView = (ImageView) result.get("imageView");
                    imageView.setImageBitmap((Bitmap)result.get("img"));
                    final String dixeId = (String) result.get("dixeId");

                    // A downloaded figure had no click target in loadExchanged, so the link to
                    // DixeActivity is added here.
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent myIntent = new Intent(ExchangedActivity.this, DixeActivity.class);
                            myIntent.putExtra("dixeId", dixeId);
                            ExchangedActivity.this.startActivity(myIntent);
                        }
                    });

                }

            }
            catch (Exception e) {
                e.printStackTrace();
                try {
                    // Any error while applying the result shows an unknown-action dialog that
                    // leaves the user on the page.
                    new AlertDialog.Builder(ExchangedActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                }
            }
        }

    }


    /**
     * Fetches the exchange list off the UI thread, keeps the jsons/exchanged cache in step with
     * the server, and reports through a Hashtable with "result" and optional "network_failure",
     * "reload" and "exchanged" entries.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable<String, Object>> {
        /**
         * Context kept from the constructor; the cache file comes from the outer fExchanged field.
         */
        private Context mContext;

        public NetworkCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable<String, Object> doInBackground (String ...url) {

            Hashtable<String, Object> returnParam = new Hashtable<>();
            GoogleSignInAccount account = DataHolder.account;
            Hashtable<String, String> h = new Hashtable<>();

            try {

                returnParam.put("result", "ok");
                // Cleared before fetching, so later code sees only what this run fetched or
                // re-read from the cache. It is local to this run; onPostExecute hands it to the
                // field on the UI thread.
                JSONObject jExchanged = null;

                //Vérifier si déjà connecté
                try {
                // isCancelled is checked before each network step so a page paused mid-run stops
                // early; a cancelled run reports "ko", which onPostExecute does not show.
                if(!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                    reconnect();
                }
                }
                catch (Exception e)
                {
                    // Records the reconnect failure; with the account still null, the check below
                    // falls to the "ko" branch.
                    returnParam.put("network_failure", e.getMessage());
                    returnParam.put("result", "ko");
                }

                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {
                    // The account's ID token is sent in the jwt-token header.
                    h.put("jwt-token", DataHolder.account.getIdToken());

                    //Download de la liste des échanges
                    try {
                        //Démarrer le réseau
                        jExchanged = getJSONObjectFromURI("/list-exchanged?locale=" + DataHolder.locale, h);
                        // A "token_timeout" reply triggers simpleReconnect and one retry with the
                        // refreshed token.
                        if (jExchanged.optString("result").equals("token_timeout")) {
                            Log.d("MainActivity", "disconnected");
                            simpleReconnect();
                            h.put("jwt-token", DataHolder.account.getIdToken());
                            jExchanged = getJSONObjectFromURI("/list-exchanged?locale=" + DataHolder.locale, h);
                        }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        // Fetch errors are noted and the run goes on with jExchanged either null
                        // or holding the earlier reply; both lead to the cache fallback below.
                        returnParam.put("network_failure", e.getMessage());
                    }

                    // getString throws when the reply has no "result" field; the outer catch then
                    // reports "ko" with no "exchanged" entry.
                    if (jExchanged != null && jExchanged.getString("result").equals("ok")) {
                        returnParam.put("result", "ok");
                        //Vérifier si les données ont changé depuis le téléchargement précédent
                        Boolean sameFiles = false;
                        // Compares the reply's one-line text with the cache's first line; equal
                        // text means nothing changed, so there is no write and no redraw.
                        if (fExchanged != null && fExchanged.exists()) {
                            BufferedReader br = new BufferedReader(new FileReader(fExchanged));
                            String strLine = br.readLine();
                            br.close();
                            if (jExchanged.toString().equals(strLine)) sameFiles = true;
                        }
                        if (!sameFiles) {
                            //Enregistrer les échanges dans le fichier, si les données ont changé depuis le téléchargement précédent
                            FileWriter fw = new FileWriter(fExchanged);
                            fw.write(jExchanged.toString());
                            fw.flush();
                            fw.close();
                            // Tells onPostExecute to redraw, since the table still shows an older
                            // cached copy or nothing. On a first launch with no cache file,
                            // sameFiles stays false, so the list is written and drawn.
                            returnParam.put("reload", "true");
                        }
                    }
                    else
                    {
                        returnParam.put("result", "ko");
                        // Charger le fichier s'il existe
                        if (fExchanged != null && fExchanged.exists()) {
                            // Server refused or unreachable: the cached list is read again so
                            // onPostExecute can still store it in the field.
                            String strLine = null;
                            BufferedReader br = new BufferedReader(new FileReader(fExchanged));
                            strLine = br.readLine();
                            br.close();
                            if (strLine != null && !strLine.equals("")) {
                                jExchanged = new JSONObject(strLine);
                            }
                        }
                    }
                    // Only a non-null list is passed back, so a run with neither a reply nor a
                    // cache leaves the field as it was.
                    if (jExchanged != null) returnParam.put("exchanged", jExchanged);

                } else {
                    // Not connected, no account, or cancelled before the fetch.
                    returnParam.put("result", "ko");
                }

            }
            catch (Exception e) {
                e.printStackTrace();
                // Any other failure, such as an error writing the cache, reports "ko"; a
                // "network_failure" recorded earlier stays in the result.
                returnParam.put("result", "ko");
            }

            return returnParam;
        }

        protected void onProgressUpdate(String... progress) {
        }

        /**
         * Runs on the UI thread; it updates the shared field first, then chooses between showing
         * an error and redrawing.
         */
        @Override
        protected void onPostExecute(final Hashtable<String, Object> result) {
            try {

                if (!isCancelled()) {
                    // Assigns the activity's field from the task's local copy, on the UI thread
                    // where loadExchanged reads it.
                    if (result.containsKey("exchanged")) jExchanged = (JSONObject) result.get("exchanged");
                    if (result.get("result").equals("ko")) {

                        // Nothing drawn yet: a dialog explains the failure and sends the user back
                        // through the history. With a cached table on screen, only the failure
                        // icon is shown and the page stays.
                        if (!loaded) {
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                            }
                            new AlertDialog.Builder(ExchangedActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(network_msg)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            goHistory(ExchangedActivity.this);
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        } else {
                            // Cached-data variants of the messages, since the table already shows
                            // the cache.
                            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                            if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) {
                                network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                            }
                            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                            ivDisconnected.setVisibility(ImageView.VISIBLE);
                            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    new AlertDialog.Builder(ExchangedActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(network_msg)
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            });
                        }
                    } else {
                        // Redraws only when the cache was rewritten; an unchanged reply keeps the
                        // table drawn from the cache. loaded is not set on this path.
                        if (result.containsKey("reload")) {
                            //recharger les données
                            loadExchanged();
                        }
                        // A successful fetch hides the indicator, whichever earlier path showed
                        // it.
                        ivDisconnected.setVisibility(View.INVISIBLE);
                    }
                    // Spinner hidden for both outcomes of a run that was not cancelled.
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);
                }

            }
            catch (Exception e){
                e.printStackTrace();
                try {
                    // An error while handling the result shows a generic error whose OK leaves
                    // through the history; if the dialog itself fails, the page leaves at once.
                    new AlertDialog.Builder(ExchangedActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    goHistory(ExchangedActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch (Exception e2)
                {
                    e2.printStackTrace();
                    goHistory(ExchangedActivity.this);
                }
            }
        }

    }

}
