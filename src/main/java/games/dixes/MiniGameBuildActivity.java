/*
 * Runs a puzzle screen: it loads the day's puzzle, draws it as a pile of cubes whose visible faces
 * carry symbols or figure images, and takes an answer picked in a dialog or read from an NFC tag.
 * onCreate wires views and dialogs and starts NetworkCallTask, whose worker fetches the daily
 * entry and each cube's details and whose UI half fills jPuzzle and jDixes and builds the cube
 * views. ResponseCallTask and NdefReaderTask post answers to the same endpoint, sharing the
 * current field and the DataHolder.working flag. ImageCallTask and Image3CallTask fetch and cache
 * figure bitmaps, and cornerPin skews bitmaps onto faces.
 */
package games.dixes;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every task below is an inner class, so they read and write this activity's fields directly:
 * NetworkCallTask's worker thread assigns jPuzzle and current, and ResponseCallTask and
 * NdefReaderTask later read current when building their request. The NFC adapter reference is kept
 * per instance, while iSymboles and the two dispatch helpers are static.
 */
public class MiniGameBuildActivity extends ParentMenuActivity {
    /**
     * Set in onCreate when the launching intent holds a "replay" key. In replay mode
     * NetworkCallTask picks the dixes1 or dixes2 list named by the server's current number instead
     * of the day's dixes list, and onPostExecute skips the not-today, done and failed screens and
     * does not show the solution and replay buttons on load.
     */
    private boolean bReplay;
    /**
     * Puzzle number sent as the current query parameter with every answer: 0 for the day's puzzle,
     * 1 or 2 in replay mode, copied from info.current. The loading task's worker thread writes it,
     * so an answer sent before that task has got that far carries the field's default of 0.
     */
    private int current;

    /**
     * Its measured width is the unit for every cube size and position computed in
     * NetworkCallTask.onPostExecute; a width of 0 at that moment would make every cube and face
     * zero-sized at the origin.
     */
    ConstraintLayout rootContainer;
    /**
     * Parent of every cube and face view; onTouchEvent scrolls it to pan the drawing, and views
     * are appended in paint order so later ones cover earlier ones.
     */
    ConstraintLayout clPuzzle;

    /**
     * Info button; it gets a listener only after the daily entry arrives, and that listener shows
     * the entry's description in a dialog.
     */
    private ImageView bInfo;
    /**
     * Progress indicator: the answer tasks show it in onPreExecute only when no submission is
     * already in flight, and the tasks hide it when they finish normally.
     */
    private ProgressBar pbGlobal;
    /**
     * Single status line shared by the wait, not-today, done-today and answer-result messages;
     * each path sets the text before making it visible.
     */
    private TextView tvAlert;

    /**
     * The symbol and figure buttons (image plus caption) open the two answer dialogs. Both start
     * invisible, become visible when the daily entry still allows an answer or in replay mode, and
     * are hidden again as soon as an answer verdict comes back.
     */
    private ImageView ivSymboles;
    private TextView tvSymboles;
    private TextView tvFigures;
    private ImageView ivFigures;
    /**
     * Network-failure icon, shown when the reconnect check in onCreate or onResume throws; tapping
     * it shows network_msg in a dialog.
     */
    private ImageView ivDisconnected;

    /**
     * Solution button; its click listener is the PuzzleOnClickListener built for the cube at x =
     * maxx, y = 1, z = 1 while the cubes are drawn, so it has no listener when no cube sits at
     * that cell.
     */
    private ImageView ivSolution;
    private TextView tvSolution;
    /**
     * Replay button; it becomes visible together with the solution button and starts a new
     * replay-mode instance of this screen.
     */
    private ImageView ivReplay;
    private TextView tvReplay;

    /**
     * Puzzle layout: one JSON object per cube with id, grid coordinates x, y, z and face choices
     * first, second and up. The drawing loops start at 1, so only cubes with coordinates of at
     * least 1 are drawn, and the build pass writes maxFront and maxUp into these same objects.
     */
    private JSONArray jPuzzle;
    /**
     * Info object of the daily entry, parsed again on the UI thread from its info string once
     * loading succeeds.
     */
    private JSONObject jInfo;
    /**
     * Cube details as {"dixes": [...]}, one /dixe response per puzzle entry in jPuzzle order.
     * Lookups match by id, not index, so a cube whose fetch failed is simply not found.
     */
    private JSONObject jDixes;

    /**
     * Last raw touch position; onTouchEvent takes each move's delta from it and then replaces it.
     */
    private int currentX;
    private int currentY;

    /**
     * Drawable ids for face values below 100: value v is drawn from index v - 1, so the ten
     * entries cover values 1 to 10. Any other value below 100 indexes outside the array and ends
     * in the unknown-error dialog of the loading task. Static, and handed as is to every
     * PuzzleOnClickListener.
     */
    public static int[] iSymboles;

    /**
     * Text for the latest failure. The disconnected icon's dialog reads it when tapped, so it
     * shows whatever message was stored last, possibly by a later answer task.
     */
    private String network_msg;
    private AsyncTask networkCall;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mini_game_build);
        // Keeps the display on while this window is visible, so the screen does not sleep during
        // play.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Controls

        jPuzzle     = null;
        // Only networkCall stays null until the last line of onCreate, which lets onDestroy skip
        // cancelling if onCreate stopped before the task was started.
        ivDisconnected = null;
        network_msg = null;
        networkCall = null;

        rootContainer = (ConstraintLayout) findViewById(R.id.rootContainer);
        clPuzzle = (ConstraintLayout) findViewById(R.id.clPuzzle);
        // Must be found before handleIntent below: NdefReaderTask.onPreExecute runs synchronously
        // inside execute() on this thread and sets pbGlobal's visibility.
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);

        // Title

        TextView tvTitle = (TextView) findViewById(R.id.textView_title);
        tvTitle.setText("Mini Jeu : Puzzle DiXe");
        tvTitle.setTypeface(font_grunge);
        tvTitle.setTextColor(Color.parseColor("#99660000"));
        tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);

        // Replay

        bReplay = false;
        // Only the key's presence counts: ivReplay's listener puts "true", but any value switches
        // replay mode on. getExtras() is null when the intent carries no extras at all, hence the
        // outer check.
        if (getIntent().getExtras() != null) {
            Bundle extras = getIntent().getExtras();
            if (extras.containsKey("replay")) {
                bReplay = true;
            }
        }

        bInfo = (ImageView) findViewById(R.id.button_info);

        // NFC

        DataHolder.working = false;

        // getDefaultAdapter returns null on devices without NFC; onResume and onPause test for
        // null before touching foreground dispatch, while handleIntent does not use the adapter.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        // The launch intent is handled here as well as in onNewIntent, so a tag that launched the
        // screen is sent as an answer at once. DataHolder.working was cleared just above, so a
        // flag left set earlier cannot make this submission come back as "working".
        handleIntent(getIntent());
        // Cleared for the new screen; set to true again when the day's status is already non-empty
        // outside replay mode or when an answer task receives a verdict.
        DataHolder.puzzleShowDixes = false;

        // Alert

        tvAlert = (TextView) findViewById(R.id.textView_alert);

        // Disconnection

        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);

        // Solution

        tvSolution = (TextView) findViewById(R.id.button_solutionTxt);
        tvSolution.setTypeface(font_grunge);
        tvSolution.setTextColor(Color.parseColor("#ffffff"));
        // The solution and replay controls start hidden; NetworkCallTask shows them for a day
        // whose status is non-empty outside replay mode, and both answer tasks show them after a
        // verdict.
        tvSolution.setVisibility(View.INVISIBLE);

        ivSolution = (ImageView) findViewById(R.id.button_solution);
        ivSolution.setVisibility(View.INVISIBLE);

        // Replay

        tvReplay = (TextView) findViewById(R.id.button_replayTxt);
        tvReplay.setTypeface(font_grunge);
        tvReplay.setTextColor(Color.parseColor("#ffffff"));
        tvReplay.setVisibility(View.INVISIBLE);

        ivReplay = (ImageView) findViewById(R.id.button_replay);
        ivReplay.setVisibility(View.INVISIBLE);

        // Starts a fresh instance of this screen with the replay extra on top of the current one,
        // which is not finished. The new instance's onCreate skips the history push because the
        // head of DataHolder.history already names this class.
        ivReplay.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(MiniGameBuildActivity.this, MiniGameBuildActivity.class);
                intent.putExtra("replay","true");
                startActivity(intent);
            }
        });

        // Symboles

        tvSymboles = (TextView) findViewById(R.id.button_symbTxt);
        tvSymboles.setTypeface(font_grunge);
        tvSymboles.setTextColor(Color.parseColor("#ffffff"));
        tvSymboles.setVisibility(View.INVISIBLE);

        ivSymboles = (ImageView) findViewById(R.id.button_symb);
        ivSymboles.setVisibility(View.INVISIBLE);

        // Each tap builds a new dialog from dialog_minigame_build_symboles. The button keeps its
        // pressed image while the dialog is open; the OK button, cancelling, and each symbol
        // choice all restore bouton_vert.
        ivSymboles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ivSymboles.setImageResource(R.drawable.bouton_vert_clicked);

                // Dialog

                AlertDialog.Builder builder = new AlertDialog.Builder(MiniGameBuildActivity.this);

                // The negative button is labelled OK and only restores the button image;
                // AlertDialog closes itself after a button click.
                builder.setNegativeButton(
                        DataHolder.res.getString(R.string.msg_popupButton_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ivSymboles.setImageResource(R.drawable.bouton_vert);
                            }
                        });

                // Covers closing by the back key or a touch outside, which do not go through the
                // button listener.
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                    }
                });

                // The symbol listeners below capture this AlertDialog instance, so their dismiss()
                // closes the very dialog they were built in.
                final AlertDialog alertActions = builder.create();
                LayoutInflater inflater = LayoutInflater.from(MiniGameBuildActivity.this);
                final View vActions = inflater.inflate(R.layout.dialog_minigame_build_symboles, null);
                alertActions.setView(vActions);

                // Symbols 1 to 9 each send their number as the proposed value. The dialog closes
                // at once; the verdict arrives later in ResponseCallTask.onPostExecute, which
                // updates tvAlert and the buttons.
                ImageView ivSymb1 = (ImageView) vActions.findViewById(R.id.image_symb1);
                ivSymb1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        // Raw Hashtable carrying only the "proposed" key;
                        // ResponseCallTask.doInBackground reads it from params[0].
                        Hashtable data = new Hashtable();
                        data.put("proposed", "1");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        // Runs on the shared thread pool; if another answer is still in flight,
                        // doInBackground finds DataHolder.working set and returns "working"
                        // without sending anything.
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        // The image is reset here because dismiss() does not trigger the cancel
                        // listener set above.
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                // Same flow as symbol 1 with proposed "2"; the nine symbol blocks differ only in
                // the view id and this string.
                ImageView ivSymb2 = (ImageView) vActions.findViewById(R.id.image_symb2);
                ivSymb2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "2");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView ivSymb3 = (ImageView) vActions.findViewById(R.id.image_symb3);
                ivSymb3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView ivSymb4 = (ImageView) vActions.findViewById(R.id.image_symb4);
                ivSymb4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "4");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView ivSymb5 = (ImageView) vActions.findViewById(R.id.image_symb5);
                ivSymb5.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "5");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView ivSymb6 = (ImageView) vActions.findViewById(R.id.image_symb6);
                ivSymb6.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "6");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView ivSymb7 = (ImageView) vActions.findViewById(R.id.image_symb7);
                ivSymb7.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "7");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView ivSymb8 = (ImageView) vActions.findViewById(R.id.image_symb8);
                ivSymb8.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "8");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                // Last choice offered: the dialog submits values 1 to 9, while iSymboles holds a
                // tenth drawable that is reached only when a cube face carries value 10.
                ImageView ivSymb9 = (ImageView) vActions.findViewById(R.id.image_symb9);
                ivSymb9.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "9");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivSymboles.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                // Shown only after every symbol listener is attached, so each choice is wired
                // before it can be tapped.
                alertActions.show();
            }
        });

        // Figures

        tvFigures = (TextView) findViewById(R.id.button_figuresTxt);
        tvFigures.setTypeface(font_grunge);
        tvFigures.setTextColor(Color.parseColor("#ffffff"));
        tvFigures.setVisibility(View.INVISIBLE);

        ivFigures = (ImageView) findViewById(R.id.button_figures);
        ivFigures.setVisibility(View.INVISIBLE);

        // Opens dialog_minigame_build_figures with twenty figure slots. Each slot shows a
        // thumbnail loaded by Image3CallTask and, when tapped, submits its figure id as the
        // answer. The image_famille2 and image_famille3 views switch all twenty slots between ids
        // 3000001 to 3000020 and ids 3000101 to 3000120.
        ivFigures.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ivFigures.setImageResource(R.drawable.bouton_vert_clicked);

                // Dialog

                AlertDialog.Builder builder = new AlertDialog.Builder(MiniGameBuildActivity.this);

                builder.setNegativeButton(
                        DataHolder.res.getString(R.string.msg_popupButton_ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                            }
                        });

                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                    }
                });

                final AlertDialog alertActions = builder.create();
                LayoutInflater inflater = LayoutInflater.from(MiniGameBuildActivity.this);
                // Inflated without a parent because the dialog owns the view; every slot lookup
                // below searches inside it.
                final View vActions = inflater.inflate(R.layout.dialog_minigame_build_figures, null);
                alertActions.setView(vActions);

                // Slot 1 opens with id "3000001": the same string is given to Image3CallTask as
                // figureId and submitted as proposed, and keeping the two equal is what ties the
                // picture to the answer.
                ImageView    ivFigure1 = (ImageView) vActions.findViewById(R.id.image_figure1);
                Hashtable data1 = new Hashtable();
                data1.put("figureId","3000001");
                data1.put("imageView",ivFigure1);
                // One task per slot, twenty per opening, all on the thread pool; each writes only
                // into the ImageView passed in its own Hashtable, so their completion order does
                // not matter between slots.
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data1);
                ivFigure1.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        // Figure answers go through ResponseCallTask like symbols, so the request
                        // still carries type=symbole; only the proposed value tells a figure id
                        // from a symbol number.
                        data.put("proposed", "3000001");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        // Closing by a choice skips the cancel listener, hence the explicit image
                        // reset just above.
                        alertActions.dismiss();
                    }
                });

                // Slot 2 repeats the pattern with "3000002"; in the opening set slot n uses
                // 3000000 + n, so slot 20 uses 3000020.
                ImageView    ivFigure2 = (ImageView) vActions.findViewById(R.id.image_figure2);
                Hashtable data2 = new Hashtable();
                data2.put("figureId","3000002");
                data2.put("imageView",ivFigure2);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data2);
                ivFigure2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000002");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure3 = (ImageView) vActions.findViewById(R.id.image_figure3);
                Hashtable data3 = new Hashtable();
                data3.put("figureId","3000003");
                data3.put("imageView",ivFigure3);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data3);
                ivFigure3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000003");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure4 = (ImageView) vActions.findViewById(R.id.image_figure4);
                Hashtable data4 = new Hashtable();
                data4.put("figureId","3000004");
                data4.put("imageView",ivFigure4);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data4);
                ivFigure4.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000004");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure5 = (ImageView) vActions.findViewById(R.id.image_figure5);
                Hashtable data5 = new Hashtable();
                data5.put("figureId","3000005");
                data5.put("imageView",ivFigure5);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data5);
                ivFigure5.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000005");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure6 = (ImageView) vActions.findViewById(R.id.image_figure6);
                Hashtable data6 = new Hashtable();
                data6.put("figureId","3000006");
                data6.put("imageView",ivFigure6);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data6);
                ivFigure6.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000006");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure7 = (ImageView) vActions.findViewById(R.id.image_figure7);
                Hashtable data7 = new Hashtable();
                data7.put("figureId","3000007");
                data7.put("imageView",ivFigure7);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data7);
                ivFigure7.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000007");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure8 = (ImageView) vActions.findViewById(R.id.image_figure8);
                Hashtable data8 = new Hashtable();
                data8.put("figureId","3000008");
                data8.put("imageView",ivFigure8);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data8);
                ivFigure8.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000008");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure9 = (ImageView) vActions.findViewById(R.id.image_figure9);
                Hashtable data9 = new Hashtable();
                data9.put("figureId","3000009");
                data9.put("imageView",ivFigure9);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data9);
                ivFigure9.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000009");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure10 = (ImageView) vActions.findViewById(R.id.image_figure10);
                Hashtable data10 = new Hashtable();
                data10.put("figureId","3000010");
                data10.put("imageView",ivFigure10);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data10);
                ivFigure10.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000010");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure11 = (ImageView) vActions.findViewById(R.id.image_figure11);
                Hashtable data11 = new Hashtable();
                data11.put("figureId","3000011");
                data11.put("imageView",ivFigure11);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data11);
                ivFigure11.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000011");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure12 = (ImageView) vActions.findViewById(R.id.image_figure12);
                Hashtable data12 = new Hashtable();
                data12.put("figureId","3000012");
                data12.put("imageView",ivFigure12);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data12);
                ivFigure12.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000012");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure13 = (ImageView) vActions.findViewById(R.id.image_figure13);
                Hashtable data13 = new Hashtable();
                data13.put("figureId","3000013");
                data13.put("imageView",ivFigure13);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data13);
                ivFigure13.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000013");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure14 = (ImageView) vActions.findViewById(R.id.image_figure14);
                Hashtable data14 = new Hashtable();
                data14.put("figureId","3000014");
                data14.put("imageView",ivFigure14);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data14);
                ivFigure14.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000014");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure15 = (ImageView) vActions.findViewById(R.id.image_figure15);
                Hashtable data15 = new Hashtable();
                data15.put("figureId","3000015");
                data15.put("imageView",ivFigure15);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data15);
                ivFigure15.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000015");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure16 = (ImageView) vActions.findViewById(R.id.image_figure16);
                Hashtable data16 = new Hashtable();
                data16.put("figureId","3000016");
                data16.put("imageView",ivFigure16);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data16);
                ivFigure16.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000016");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure17 = (ImageView) vActions.findViewById(R.id.image_figure17);
                Hashtable data17 = new Hashtable();
                data17.put("figureId","3000017");
                data17.put("imageView",ivFigure17);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data17);
                ivFigure17.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000017");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure18 = (ImageView) vActions.findViewById(R.id.image_figure18);
                Hashtable data18 = new Hashtable();
                data18.put("figureId","3000018");
                data18.put("imageView",ivFigure18);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data18);
                ivFigure18.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000018");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure19 = (ImageView) vActions.findViewById(R.id.image_figure19);
                Hashtable data19 = new Hashtable();
                data19.put("figureId","3000019");
                data19.put("imageView",ivFigure19);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data19);
                ivFigure19.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000019");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                ImageView    ivFigure20 = (ImageView) vActions.findViewById(R.id.image_figure20);
                Hashtable data20 = new Hashtable();
                data20.put("figureId","3000020");
                data20.put("imageView",ivFigure20);
                new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data20);
                ivFigure20.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        Hashtable data = new Hashtable();
                        data.put("proposed", "3000020");
                        ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                        responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                        ivFigures.setImageResource(R.drawable.bouton_vert);
                        alertActions.dismiss();
                    }
                });

                // Reloads the twenty slots with the opening id set, so it undoes a switch made
                // with image_famille3. setOnClickListener replaces each slot's earlier listener,
                // so only the latest family's ids are submitted.
                ImageView ivFamille2 = (ImageView) vActions.findViewById(R.id.image_famille2);
                ivFamille2.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        // Each block repeats the opening load for one slot: a new Image3CallTask
                        // for the thumbnail and a new listener submitting the same id.
                        ImageView    ivFigure1 = (ImageView) vActions.findViewById(R.id.image_figure1);
                        Hashtable data1 = new Hashtable();
                        data1.put("figureId","3000001");
                        data1.put("imageView",ivFigure1);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data1);
                        ivFigure1.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000001");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView ivFigure2 = (ImageView) vActions.findViewById(R.id.image_figure2);
                        Hashtable data2 = new Hashtable();
                        data2.put("figureId","3000002");
                        data2.put("imageView",ivFigure2);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data2);
                        ivFigure2.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000002");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure3 = (ImageView) vActions.findViewById(R.id.image_figure3);
                        Hashtable data3 = new Hashtable();
                        data3.put("figureId","3000003");
                        data3.put("imageView",ivFigure3);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data3);
                        ivFigure3.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000003");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure4 = (ImageView) vActions.findViewById(R.id.image_figure4);
                        Hashtable data4 = new Hashtable();
                        data4.put("figureId","3000004");
                        data4.put("imageView",ivFigure4);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data4);
                        ivFigure4.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000004");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure5 = (ImageView) vActions.findViewById(R.id.image_figure5);
                        Hashtable data5 = new Hashtable();
                        data5.put("figureId","3000005");
                        data5.put("imageView",ivFigure5);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data5);
                        ivFigure5.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000005");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure6 = (ImageView) vActions.findViewById(R.id.image_figure6);
                        Hashtable data6 = new Hashtable();
                        data6.put("figureId","3000006");
                        data6.put("imageView",ivFigure6);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data6);
                        ivFigure6.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000006");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure7 = (ImageView) vActions.findViewById(R.id.image_figure7);
                        Hashtable data7 = new Hashtable();
                        data7.put("figureId","3000007");
                        data7.put("imageView",ivFigure7);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data7);
                        ivFigure7.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000007");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure8 = (ImageView) vActions.findViewById(R.id.image_figure8);
                        Hashtable data8 = new Hashtable();
                        data8.put("figureId","3000008");
                        data8.put("imageView",ivFigure8);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data8);
                        ivFigure8.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000008");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure9 = (ImageView) vActions.findViewById(R.id.image_figure9);
                        Hashtable data9 = new Hashtable();
                        data9.put("figureId","3000009");
                        data9.put("imageView",ivFigure9);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data9);
                        ivFigure9.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000009");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure10 = (ImageView) vActions.findViewById(R.id.image_figure10);
                        Hashtable data10 = new Hashtable();
                        data10.put("figureId","3000010");
                        data10.put("imageView",ivFigure10);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data10);
                        ivFigure10.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000010");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure11 = (ImageView) vActions.findViewById(R.id.image_figure11);
                        Hashtable data11 = new Hashtable();
                        data11.put("figureId","3000011");
                        data11.put("imageView",ivFigure11);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data11);
                        ivFigure11.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000011");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure12 = (ImageView) vActions.findViewById(R.id.image_figure12);
                        Hashtable data12 = new Hashtable();
                        data12.put("figureId","3000012");
                        data12.put("imageView",ivFigure12);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data12);
                        ivFigure12.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000012");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure13 = (ImageView) vActions.findViewById(R.id.image_figure13);
                        Hashtable data13 = new Hashtable();
                        data13.put("figureId","3000013");
                        data13.put("imageView",ivFigure13);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data13);
                        ivFigure13.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000013");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure14 = (ImageView) vActions.findViewById(R.id.image_figure14);
                        Hashtable data14 = new Hashtable();
                        data14.put("figureId","3000014");
                        data14.put("imageView",ivFigure14);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data14);
                        ivFigure14.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000014");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure15 = (ImageView) vActions.findViewById(R.id.image_figure15);
                        Hashtable data15 = new Hashtable();
                        data15.put("figureId","3000015");
                        data15.put("imageView",ivFigure15);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data15);
                        ivFigure15.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000015");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure16 = (ImageView) vActions.findViewById(R.id.image_figure16);
                        Hashtable data16 = new Hashtable();
                        data16.put("figureId","3000016");
                        data16.put("imageView",ivFigure16);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data16);
                        ivFigure16.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000016");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure17 = (ImageView) vActions.findViewById(R.id.image_figure17);
                        Hashtable data17 = new Hashtable();
                        data17.put("figureId","3000017");
                        data17.put("imageView",ivFigure17);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data17);
                        ivFigure17.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000017");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure18 = (ImageView) vActions.findViewById(R.id.image_figure18);
                        Hashtable data18 = new Hashtable();
                        data18.put("figureId","3000018");
                        data18.put("imageView",ivFigure18);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data18);
                        ivFigure18.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000018");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure19 = (ImageView) vActions.findViewById(R.id.image_figure19);
                        Hashtable data19 = new Hashtable();
                        data19.put("figureId","3000019");
                        data19.put("imageView",ivFigure19);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data19);
                        ivFigure19.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000019");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure20 = (ImageView) vActions.findViewById(R.id.image_figure20);
                        Hashtable data20 = new Hashtable();
                        data20.put("figureId","3000020");
                        data20.put("imageView",ivFigure20);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data20);
                        ivFigure20.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000020");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });
                    }
                });

                // Switches the slots to the second id set: slot n gets 3000100 + n for both the
                // thumbnail and the proposed answer, e.g. slot 7 uses 3000107. The old thumbnail
                // stays in place until the new task finishes and sets its bitmap.
                ImageView ivFamille3 = (ImageView) vActions.findViewById(R.id.image_famille3);
                ivFamille3.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {

                        ImageView    ivFigure1 = (ImageView) vActions.findViewById(R.id.image_figure1);
                        Hashtable data1 = new Hashtable();
                        data1.put("figureId","3000101");
                        data1.put("imageView",ivFigure1);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data1);
                        ivFigure1.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000101");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView ivFigure2 = (ImageView) vActions.findViewById(R.id.image_figure2);
                        Hashtable data2 = new Hashtable();
                        data2.put("figureId","3000102");
                        data2.put("imageView",ivFigure2);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data2);
                        ivFigure2.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000102");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure3 = (ImageView) vActions.findViewById(R.id.image_figure3);
                        Hashtable data3 = new Hashtable();
                        data3.put("figureId","3000103");
                        data3.put("imageView",ivFigure3);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data3);
                        ivFigure3.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000103");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure4 = (ImageView) vActions.findViewById(R.id.image_figure4);
                        Hashtable data4 = new Hashtable();
                        data4.put("figureId","3000104");
                        data4.put("imageView",ivFigure4);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data4);
                        ivFigure4.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000104");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure5 = (ImageView) vActions.findViewById(R.id.image_figure5);
                        Hashtable data5 = new Hashtable();
                        data5.put("figureId","3000105");
                        data5.put("imageView",ivFigure5);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data5);
                        ivFigure5.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000105");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure6 = (ImageView) vActions.findViewById(R.id.image_figure6);
                        Hashtable data6 = new Hashtable();
                        data6.put("figureId","3000106");
                        data6.put("imageView",ivFigure6);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data6);
                        ivFigure6.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000106");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure7 = (ImageView) vActions.findViewById(R.id.image_figure7);
                        Hashtable data7 = new Hashtable();
                        data7.put("figureId","3000107");
                        data7.put("imageView",ivFigure7);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data7);
                        ivFigure7.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000107");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure8 = (ImageView) vActions.findViewById(R.id.image_figure8);
                        Hashtable data8 = new Hashtable();
                        data8.put("figureId","3000108");
                        data8.put("imageView",ivFigure8);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data8);
                        ivFigure8.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000108");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure9 = (ImageView) vActions.findViewById(R.id.image_figure9);
                        Hashtable data9 = new Hashtable();
                        data9.put("figureId","3000109");
                        data9.put("imageView",ivFigure9);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data9);
                        ivFigure9.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000109");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure10 = (ImageView) vActions.findViewById(R.id.image_figure10);
                        Hashtable data10 = new Hashtable();
                        data10.put("figureId","3000110");
                        data10.put("imageView",ivFigure10);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data10);
                        ivFigure10.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000110");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure11 = (ImageView) vActions.findViewById(R.id.image_figure11);
                        Hashtable data11 = new Hashtable();
                        data11.put("figureId","3000111");
                        data11.put("imageView",ivFigure11);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data11);
                        ivFigure11.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000111");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure12 = (ImageView) vActions.findViewById(R.id.image_figure12);
                        Hashtable data12 = new Hashtable();
                        data12.put("figureId","3000112");
                        data12.put("imageView",ivFigure12);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data12);
                        ivFigure12.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000112");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure13 = (ImageView) vActions.findViewById(R.id.image_figure13);
                        Hashtable data13 = new Hashtable();
                        data13.put("figureId","3000113");
                        data13.put("imageView",ivFigure13);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data13);
                        ivFigure13.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000113");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure14 = (ImageView) vActions.findViewById(R.id.image_figure14);
                        Hashtable data14 = new Hashtable();
                        data14.put("figureId","3000114");
                        data14.put("imageView",ivFigure14);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data14);
                        ivFigure14.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000114");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure15 = (ImageView) vActions.findViewById(R.id.image_figure15);
                        Hashtable data15 = new Hashtable();
                        data15.put("figureId","3000115");
                        data15.put("imageView",ivFigure15);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data15);
                        ivFigure15.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000115");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure16 = (ImageView) vActions.findViewById(R.id.image_figure16);
                        Hashtable data16 = new Hashtable();
                        data16.put("figureId","3000116");
                        data16.put("imageView",ivFigure16);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data16);
                        ivFigure16.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000116");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure17 = (ImageView) vActions.findViewById(R.id.image_figure17);
                        Hashtable data17 = new Hashtable();
                        data17.put("figureId","3000117");
                        data17.put("imageView",ivFigure17);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data17);
                        ivFigure17.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000117");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure18 = (ImageView) vActions.findViewById(R.id.image_figure18);
                        Hashtable data18 = new Hashtable();
                        data18.put("figureId","3000118");
                        data18.put("imageView",ivFigure18);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data18);
                        ivFigure18.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000118");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure19 = (ImageView) vActions.findViewById(R.id.image_figure19);
                        Hashtable data19 = new Hashtable();
                        data19.put("figureId","3000119");
                        data19.put("imageView",ivFigure19);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data19);
                        ivFigure19.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000119");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });

                        ImageView    ivFigure20 = (ImageView) vActions.findViewById(R.id.image_figure20);
                        Hashtable data20 = new Hashtable();
                        data20.put("figureId","3000120");
                        data20.put("imageView",ivFigure20);
                        new Image3CallTask(MiniGameBuildActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data20);
                        ivFigure20.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                Hashtable data = new Hashtable();
                                data.put("proposed", "3000120");
                                ResponseCallTask responseCallTask = new ResponseCallTask(MiniGameBuildActivity.this);
                                responseCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,data);
                                ivFigures.setImageResource(R.drawable.bouton_vert);
                                alertActions.dismiss();
                            }
                        });
                    }
                });

                // Shown after the twenty initial slots and both family views are wired.
                alertActions.show();
            }
        });

        // Assigned before NetworkCallTask starts at the end of onCreate, so the drawing pass finds
        // the table filled. Being static, it is rebuilt with the same values by each new instance,
        // including a replay instance.
        iSymboles = new int[] {
                R.drawable.symb1_transparency,
                R.drawable.symb2_transparency,
                R.drawable.symb3_transparency,
                R.drawable.symb4_transparency,
                R.drawable.symb5_transparency,
                R.drawable.symb6_transparency,
                R.drawable.symb7_transparency,
                R.drawable.symb8_transparency,
                R.drawable.symb9_transparency,
                R.drawable.symbole_personnage
        };

        // Background

        final ImageView ivBackground = (ImageView) findViewById(R.id.image_background);
        // Background and options come from inherited helpers; ivBackground is the target view for
        // both.
        getBackground("page","7000025",ivBackground,"");

        // Option

        getOptions(ivBackground);

        // Only a fresh start records history, not a recreation from saved state, and only when the
        // head entry is not already this class, so recreations and replay instances do not stack
        // duplicates. Entries are Hashtables whose "activity" value is the Class, compared by
        // reference, and new entries go to index 0.
        if (savedInstanceState == null) {
            if (DataHolder.history.size()==0 || DataHolder.history.get(0).get("activity") != this.getClass()) {
                Hashtable data = new Hashtable();
                data.put("activity",this.getClass());
                DataHolder.history.add(0,data);
            }
        }

        // reconnect() runs here on the UI thread. Its exception message selects the text:
        // "network" or "google" pick the cached-data variants, any other message keeps the generic
        // not-connected text.
        try {
            // Check network
            if (DataHolder.connected && DataHolder.account == null) {
                reconnect();
            }
        } catch (Exception e) {
            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
            if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
            if ("google".equals(e.getMessage()))  network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
            // The failure icon replaces the layout's image and becomes tappable; onCreate still
            // goes on to start NetworkCallTask below.
            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                // The dialog is built at tap time and reads network_msg then, not when this
                // listener was created.
                new android.app.AlertDialog.Builder(MiniGameBuildActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                                new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
            });
        }

        // The handle is kept so onDestroy can cancel the load.
        NetworkCallTask networkCallTask = new NetworkCallTask(this);
        // Started on the thread pool, not on the serial executor used by NdefReaderTask in
        // handleIntent, so loading the puzzle and answering a tag from the launch intent run side
        // by side.
        networkCall = networkCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // cancel(true) also interrupts the worker. AsyncTask then calls onCancelled instead of
        // onPostExecute, so nothing is drawn after the screen has been destroyed.
        if (networkCall != null) {
            networkCall.cancel(true);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent touchevent) {
        // Pans the puzzle by dragging wherever the views do not consume the touch: ACTION_DOWN
        // records the start point, and each ACTION_MOVE scrolls clPuzzle by the step since the
        // last point.
        switch (touchevent.getAction())
        {
            // when user first touches the screen we get x and y coordinate
            case MotionEvent.ACTION_DOWN:
            {
                // Raw screen coordinates do not shift as clPuzzle scrolls, so each delta is a true
                // finger movement.
                currentX = (int) touchevent.getRawX();
                currentY = (int) touchevent.getRawY();
                break;
            }
            case MotionEvent.ACTION_MOVE:
            {
                int x = (int) touchevent.getRawX();
                int y = (int) touchevent.getRawY();
                // Example: last point (500, 800), new point (520, 790) gives scrollBy(-20, 10);
                // the scroll offset moves left and down, so the drawing moves right 20 and up 10,
                // following the finger.
                clPuzzle.scrollBy(currentX - x, currentY - y);
                currentX = x;
                currentY = y;
                break;
            }
            case MotionEvent.ACTION_UP:
                break;
        }
        // Returns true for every action, so the activity consumes the whole gesture.
        return true;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs each time the window regains focus, for example after a dialog closes, not only
        // once per screen.
        if (hasFocus) {
            onMenuCreate(this);
        }
    }

    @Override
    protected void onResume() {
        // Same reconnect check as onCreate, repeated on each resume so returning from another
        // screen refreshes the disconnected icon and message.
        super.onResume();

        try {
            // Check network
            if (DataHolder.connected && DataHolder.account == null) {
                reconnect();
            }
        }
        catch (Exception e) {
            network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
            if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
            if ("google".equals(e.getMessage()))  network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
            ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
            ivDisconnected.setVisibility(View.VISIBLE);
            ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    new android.app.AlertDialog.Builder(MiniGameBuildActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload),
                            new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                    }
                });
        }
        // Foreground dispatch is enabled on every resume and disabled in onPause; errors are
        // swallowed, so a device refusing dispatch only loses tag reading.
        try {
            if (mNfcAdapter != null) {
                setupForegroundDispatch(this, mNfcAdapter);
            }
        } catch (Exception e) {}
    }

    @Override
    protected void onPause() {
        // Disabled before super.onPause, because the NFC API requires foreground dispatch to be
        // turned off before the activity leaves the resumed state.
        try {
            if (mNfcAdapter != null) {
                stopForegroundDispatch(this, mNfcAdapter);
            }
        } catch (Exception e) {}
        super.onPause();
    }

    /**
     * Static so any activity can use it. While enabled, tags discovered with the activity in front
     * are delivered to it ahead of other apps' intent filters.
     */
    public static void setupForegroundDispatch(Activity activity, NfcAdapter adapter) {
        // The intent targets the activity's own class with FLAG_ACTIVITY_SINGLE_TOP, so the
        // running instance receives the tag in onNewIntent instead of a new instance being
        // created.
        Intent ndefIntent = new Intent(activity.getApplicationContext(),activity.getClass());
        ndefIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        final PendingIntent pendingIntent = PendingIntent.getActivity(activity.getApplicationContext(), 0, ndefIntent, 0);
        IntentFilter[] filters = new IntentFilter[1];
        // An empty tech list; the single filter below does the matching.
        String[][] techList = new String[][]{};

        filters[0] = new IntentFilter();
        // Matches ACTION_TAG_DISCOVERED, the action handled by the first branch of handleIntent.
        filters[0].addAction(NfcAdapter.ACTION_TAG_DISCOVERED);
        filters[0].addCategory(Intent.CATEGORY_DEFAULT);

        adapter.enableForegroundDispatch(activity,pendingIntent,filters,techList);
    }

    /**
     * Counterpart of setupForegroundDispatch, called from onPause.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        adapter.disableForegroundDispatch(activity);
    }

    private NfcAdapter mNfcAdapter;
    /**
     * Only NDEF_DISCOVERED intents of this MIME type are read; other types are logged and ignored.
     */
    private static final String MIME_TEXT_PLAIN = "text/plain";

    /**
     * Upper-case hex digits indexed by nibble value 0 to 15, used by bytesToHex.
     */
    protected static final char[] hexArray = "0123456789ABCDEF".toCharArray();

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent is not called, so getIntent() still returns the launch intent and the replay
        // extra read in onCreate stays as it was.
        handleIntent(intent);
    }

    /**
     * Starts an NdefReaderTask for a tag in three cases: any TAG_DISCOVERED intent, an
     * NDEF_DISCOVERED intent of type text/plain, or a TECH_DISCOVERED intent whose tag lists Ndef.
     * Any other action, such as a normal launch, does nothing.
     */
    private void handleIntent(Intent intent) {
        String action = intent.getAction();
        if (NfcAdapter.ACTION_TAG_DISCOVERED.equals(action)) {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // execute() uses the serial executor, so tag answers from several intents run one
            // after another.
            new NdefReaderTask(this).execute(tag);
        } else if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
            String type = intent.getType();
            if (MIME_TEXT_PLAIN.equals(type)) {
                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                new NdefReaderTask(this).execute(tag);
            } else {
                Log.d("DeckActivity", "Wrong mime type: " + type);
            }
        } else if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action)) {
            // In case we would still use the Tech Discovered Intent
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            // Scans the tag's technologies for the Ndef class name; break stops at the first
            // match, so one tag starts at most one task.
            String[] techList = tag.getTechList();
            String searchedTech = Ndef.class.getName();
            for (String tech : techList) {
                if (searchedTech.equals(tech)) {
                    new NdefReaderTask(this).execute(tag);
                    break;
                }
            }
        }
    }

    /**
     * Loads the puzzle. doInBackground returns a Hashtable with result ("ok" or "ko"),
     * network_failure (an exception message), jDaily, jDixes and puzzle_found, each where set;
     * onPostExecute turns it into an error dialog, a status message or the drawn cubes.
     */
    private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {
        /**
         * The activity itself; used for the info dialog and to start ImageCallTask.
         */
        private Context mContext;

        public NetworkCallTask (Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(String... params) {

            Hashtable<String, Object> data = new Hashtable<>();

            try {

                // Starts as "ok" and is only ever overwritten with "ko" in this method, so a
                // single failure anywhere marks the whole load as failed.
                data.put("result", "ok");

                // Network connection
                try {

                    // Check
                    if (!isCancelled() && DataHolder.connected && DataHolder.account == null) {
                        // isCancelled() is checked first so a task cancelled by onDestroy makes no
                        // further network calls from here.
                        reconnect();
                    }

                } catch (Exception e) {
                    data.put("network_failure", e.getMessage());
                    data.put("result", "ko");
                }

                // Without an account nothing is fetched: result becomes "ko" with no
                // network_failure, and puzzle_found is not set.
                if (!isCancelled() && DataHolder.connected && DataHolder.account != null) {

                    JSONObject jDaily = null;
                    Hashtable headers = new Hashtable();
                    // The account's id token is sent as the jwt-token header; the per-cube /dixe
                    // requests below send no header.
                    headers.put("jwt-token",DataHolder.account.getIdToken());

                    try {
                        jDaily = getJSONObjectFromURI("/get-daily?id=13000003&locale=" + DataHolder.locale, headers);
                        // Reconnect
                        if (jDaily.optString("result").equals("token_timeout")) {
                            Log.d("MiniGameBuildActivity", "disconnected");
                            // On a token_timeout result the account is refreshed with
                            // simpleReconnect and the request is repeated once with the new token;
                            // a second timeout is kept as the response.
                            simpleReconnect();
                            headers.put("jwt-token", DataHolder.account.getIdToken());
                            jDaily = getJSONObjectFromURI("/get-daily?id=13000003&locale=" + DataHolder.locale, headers);
                        }
                        data.put("jDaily",jDaily);
                    } catch (Exception e) {
                        data.put("network_failure", e.getMessage());
                        data.put("result", "ko");
                    }

                    // False only when result is "ko" and code is 2, the same pair onPostExecute
                    // later shows as the not-today case. For example {result: ko, code: 2} gives
                    // false and skips the cube fetches, while {result: ko, code: 1} gives true.
                    boolean bRefreshDixes = !jDaily.optString("result").equals("ko") || jDaily.optInt("code")!=2;

                    boolean bPuzzle = true;

                    if (bRefreshDixes) {

                        // Refresh Dixes list

                        JSONArray jDixes = new JSONArray();

                        // info arrives as a JSON string inside the daily entry and is parsed here;
                        // this local, like jDixes above, shadows the field of the same name, which
                        // onPostExecute sets separately.
                        JSONObject jInfo = new JSONObject(jDaily.getString("info"));

                        if (!bReplay) {
                            // Normal play uses the day's dixes list and sends current = 0 with
                            // answers.
                            jPuzzle = jInfo.getJSONArray("dixes");
                            Log.d("MiniGameBuildActivity", "puzzle : dixes");
                            current = 0;
                        } else {
                            // Replay follows the server's current number: 1 selects dixes1 and 2
                            // selects dixes2; an absent or empty list clears bPuzzle, which
                            // onPostExecute turns into the wait-for-puzzle message.
                            if (jInfo.getInt("current") == 1) {
                                current = 1;
                                if (jInfo.has("dixes1") && jInfo.getJSONArray("dixes1").length()!=0) {
                                    jPuzzle = jInfo.getJSONArray("dixes1");
                                } else {
                                    bPuzzle = false;
                                }
                                Log.d("MiniGameBuildActivity", "puzzle : dixes1");
                            }
                            if (jInfo.getInt("current") == 2) {
                                current = 2;
                                if (jInfo.has("dixes2") && jInfo.getJSONArray("dixes2").length()!=0) {
                                    jPuzzle = jInfo.getJSONArray("dixes2");
                                } else {
                                    bPuzzle = false;
                                }
                                Log.d("MiniGameBuildActivity", "puzzle : dixes2");
                            }
                        }

                        if (bPuzzle) {
                            // One /dixe request per puzzle entry, in order; a repeated id is
                            // fetched again. A failing request marks the load "ko" but the loop
                            // goes on, e.g. 5 entries with one failure leave 4 objects in jDixes
                            // and a result that makes onPostExecute show the error dialog.
                            for (int d = 0; d < jPuzzle.length(); d++) {
                                try {
                                    JSONObject jFirstLevel = getJSONObjectFromURI(
                                            "/dixe?id=" + jPuzzle.getJSONObject(d).getString("id") + "&locale=" + DataHolder.locale
                                    );
                                    jDixes.put(jFirstLevel);
                                } catch (Exception e) {
                                    data.put("network_failure", e.getMessage());
                                    data.put("result", "ko");
                                }
                            }
                            // Wrapped as {"dixes": [...]} because onPostExecute reads it through
                            // getJSONArray("dixes").
                            JSONObject jDeckList = new JSONObject();
                            jDeckList.put("dixes", jDixes);
                            data.put("jDixes", jDeckList);
                        }

                    }

                    // Set only on the signed-in path; it can be false only in replay mode.
                    data.put("puzzle_found", bPuzzle);

                } else {
                    data.put("result", "ko");
                }


            } catch (Exception e) {
                // Unexpected failures, such as JSON parsing, are only printed; the map is returned
                // with whatever keys were set so far.
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(Hashtable data) {

            try {

                // Extra guard so no view is touched once cancellation has been requested.
                if (isCancelled())
                    return;

                // Shows the error only when a failure message was recorded. A "ko" without
                // network_failure, as when no account is available, falls to the else branch,
                // where puzzle_found is absent and the Boolean cast throws into the catch below,
                // giving the unknown-error dialog.
                if (String.valueOf(data.get("result")).equals("ko") && data.containsKey("network_failure")) {

                    // Network error
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    // The exception message picks the text: "network" and "google" have their own
                    // messages, anything else keeps msg_error_pageKO.
                    if (data.containsKey("network_failure") && data.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (data.containsKey("network_failure") && data.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

                    new android.app.AlertDialog.Builder(MiniGameBuildActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Confirming leaves the screen through the history
                                            // helper.
                                            ParentActivity.goHistory(MiniGameBuildActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else {

                    // No puzzle
                    if (!(Boolean) data.get("puzzle_found")) {

                        // Reached only in replay mode, when the chosen dixes1 or dixes2 list is
                        // absent or empty: every button is hidden, only the wait message shows,
                        // and the return skips drawing.
                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_waitPuzzleCreation));

                        tvSymboles.setVisibility(View.INVISIBLE);
                        ivSymboles.setVisibility(View.INVISIBLE);

                        tvFigures.setVisibility(View.INVISIBLE);
                        ivFigures.setVisibility(View.INVISIBLE);

                        tvReplay.setVisibility(View.INVISIBLE);
                        ivReplay.setVisibility(View.INVISIBLE);

                        tvSolution.setVisibility(View.INVISIBLE);
                        ivSolution.setVisibility(View.INVISIBLE);

                        tvAlert.setVisibility(View.VISIBLE);

                        pbGlobal.setVisibility(View.INVISIBLE);

                        return;

                    }

                    JSONObject jDaily = (JSONObject) data.get("jDaily");
                    // Captured as a final local for the info listener; a daily entry without
                    // description throws into the catch below.
                    final String description = ((JSONObject) data.get("jDaily")).getString("description");

                    bInfo.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // mContext is the activity, so the dialog attaches to this screen.
                            new android.app.AlertDialog.Builder(mContext)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(description)
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();

                        }
                    });

                    // Not-today case (result "ko", code 2) outside replay: only the message shows
                    // and nothing is drawn. In replay mode this check is skipped and the else
                    // branch runs.
                    if (jDaily.optString("result").equals("ko") && jDaily.optInt("code")==2 && !bReplay) {

                        // Dixes not from the mission

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_missionNotToday));
                        tvAlert.setVisibility(View.VISIBLE);

                        pbGlobal.setVisibility(View.INVISIBLE);

                        return;

                    } else {

                        // Stores the parsed info and the cube details in the fields; jDixes is
                        // what the drawing loop below searches by id.
                        jInfo = new JSONObject(((JSONObject) data.get("jDaily")).getString("info"));

                        jDixes = (JSONObject) data.get("jDixes");

                        // A day whose status is "done" or "failed" shows the same done-today
                        // message and hides both answer buttons, so neither dialog can be opened
                        // again; the cubes are still drawn below.
                        if (((JSONObject) data.get("jDaily")).getString("status").equals("done") && !bReplay) {

                            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_missionDoneToday));

                            tvSymboles.setVisibility(View.INVISIBLE);
                            ivSymboles.setVisibility(View.INVISIBLE);

                            tvFigures.setVisibility(View.INVISIBLE);
                            ivFigures.setVisibility(View.INVISIBLE);

                            tvAlert.setVisibility(View.VISIBLE);

                        } else if (((JSONObject) data.get("jDaily")).getString("status").equals("failed") && !bReplay) {

                            tvAlert.setText(DataHolder.res.getString(R.string.msg_games_missionDoneToday));

                            tvSymboles.setVisibility(View.INVISIBLE);
                            ivSymboles.setVisibility(View.INVISIBLE);

                            tvFigures.setVisibility(View.INVISIBLE);
                            ivFigures.setVisibility(View.INVISIBLE);

                            tvAlert.setVisibility(View.VISIBLE);

                        } else {

                            // Any other status, or replay mode, offers the symbol and figure
                            // buttons and hides the alert.
                            tvAlert.setVisibility(View.INVISIBLE);

                            tvSymboles.setVisibility(View.VISIBLE);
                            ivSymboles.setVisibility(View.VISIBLE);

                            tvFigures.setVisibility(View.VISIBLE);
                            ivFigures.setVisibility(View.VISIBLE);
                        }

                        // Any non-empty status outside replay unlocks the solution and replay
                        // buttons and sets puzzleShowDixes; an empty status leaves them hidden
                        // until an answer verdict comes back.
                        if (!((JSONObject) data.get("jDaily")).getString("status").equals("") && !bReplay) {

                            DataHolder.puzzleShowDixes = true;

                            ivSolution.setVisibility(View.VISIBLE);
                            tvSolution.setVisibility(View.VISIBLE);

                            ivReplay.setVisibility(View.VISIBLE);
                            tvReplay.setVisibility(View.VISIBLE);

                        }

                    }

                    // Modele

                    Bitmap bmx = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes);
                    // Two cube images: bmx for every cube and bmx_selected for the one at x =
                    // maxx, y = 1, z = 1.
                    Bitmap bmx_selected = BitmapFactory.decodeResource(getResources(), R.drawable.minigames_cubes2);

                    // Cube views are 27% of the container width, e.g. 270 px for a 1000 px wide
                    // container.
                    int dixSize = (int) (rootContainer.getWidth() * 0.27f);

                    // One LayoutParams object is shared by every cube view. The ratio below turns
                    // the container width into the vertical unit: for width 1000 and a 350×250
                    // cube bitmap it is 990 × (625 / 1225), about 505.
                    ConstraintLayout.LayoutParams laparams = new ConstraintLayout.LayoutParams(dixSize, dixSize);

                    // Vertical scale derived from the cube bitmap proportions
                    float ratio = rootContainer.getWidth() * 0.99f * ((float) (bmx.getHeight() * 2.5) / (float) (bmx.getWidth() * 3.5));

                    // Face sizes follow dixSize: with dixSize 270, left and front faces get
                    // 180×180 and the top face 151×67, a flat box that foreshortens the top
                    // symbol.
                    ConstraintLayout.LayoutParams symparams = new ConstraintLayout.LayoutParams((int)(0.67 * dixSize), (int)(0.67 * dixSize));
                    ConstraintLayout.LayoutParams upparams = new ConstraintLayout.LayoutParams((int)(0.56 * dixSize), (int)(0.25 * dixSize));

                    // Find envelope

                    int maxx = 0;
                    // The envelope starts at 0 and grows to the largest x, y and z; an empty
                    // puzzle keeps all three at 0, and every loop below then runs zero times.
                    int maxy = 0;
                    int maxz = 0;

                    for (int d=0; d<jPuzzle.length(); d++){
                        if (maxx < jPuzzle.getJSONObject(d).getInt("x")) {
                            maxx = jPuzzle.getJSONObject(d).getInt("x");
                        }
                        if (maxy < jPuzzle.getJSONObject(d).getInt("y")) {
                            maxy = jPuzzle.getJSONObject(d).getInt("y");
                        }
                        if (maxz < jPuzzle.getJSONObject(d).getInt("z")) {
                            maxz = jPuzzle.getJSONObject(d).getInt("z");
                        }
                    }

                    // Records in every cube the highest z over its (x, y) as maxFront and the
                    // highest y over its (x, z) as maxUp, both at least 1. Example with cubes
                    // (1,1,1), (1,1,2), (1,2,1): the first two get maxFront 2 and the third 1;
                    // (1,1,1) and (1,2,1) get maxUp 2 and (1,1,2) gets 1. These values reach
                    // PuzzleOnClickListener through jPuzzle.
                    for (int z=1; z<=maxz; z++) {
                        for (int y=1; y<=maxy; y++) {
                            for (int x=maxx; x>=1; x--) {
                                int ax = 1;
                                int az = 1;
                                for (int d=0; d<jPuzzle.length(); d++) {
                                    if (jPuzzle.getJSONObject(d).getInt("x") == x && jPuzzle.getJSONObject(d).getInt("y") == y) {
                                        if (jPuzzle.getJSONObject(d).getInt("z") > ax) ax = jPuzzle.getJSONObject(d).getInt("z");
                                    }
                                    if (jPuzzle.getJSONObject(d).getInt("x") == x && jPuzzle.getJSONObject(d).getInt("z") == z) {
                                        if (jPuzzle.getJSONObject(d).getInt("y") > az) az = jPuzzle.getJSONObject(d).getInt("y");
                                    }
                                }
                                for (int d=0; d<jPuzzle.length(); d++) {
                                    if (jPuzzle.getJSONObject(d).getInt("x") == x && jPuzzle.getJSONObject(d).getInt("y") == y) {
                                        jPuzzle.getJSONObject(d).put("maxFront",ax);
                                    }
                                    if (jPuzzle.getJSONObject(d).getInt("x") == x && jPuzzle.getJSONObject(d).getInt("z") == z) {
                                        jPuzzle.getJSONObject(d).put("maxUp",az);
                                    }
                                }
                            }
                        }
                    }

                    // Dixes

                    for (int k = 1; k <= maxz; k++) {
                        // Views are appended in this order and each new one covers earlier ones,
                        // so higher layers (k), larger y (j) and smaller x (i) are painted last
                        // and end up in front.
                        for (int j = 1; j <= maxy; j++) {
                            for (int i = maxx; i >= 1; i--) {
                                for (int d = 0; d < jPuzzle.length(); d++) {

                                    // Entries not in the current cell are skipped; two entries in
                                    // one cell would both be drawn there.
                                    if (jPuzzle.getJSONObject(d).getInt("x") != i || jPuzzle.getJSONObject(d).getInt("y") != j || jPuzzle.getJSONObject(d).getInt("z") != k) continue;

                                    JSONObject jPuzzleDixe = jPuzzle.getJSONObject(d);

                                    // Dixe structure and graphics

                                    String id = jPuzzleDixe.getString("id");

                                    Log.d("MiniGameBuildActivity","id : " + id);

                                    // Face symbol values, filled only for faces found visible
                                    // below.
                                    String symb1 = null;
                                    String symb2 = null;
                                    String symb3 = null;

                                    // Search for DiXe in the DiXe list

                                    for (int a=0; a<jDixes.getJSONArray("dixes").length(); a++) {

                                        Log.d("MiniGameBuildActivity", "cur id : " + jDixes.getJSONArray("dixes").getJSONObject(a).getString("id"));

                                        // Matched by id rather than index; if the same id appears
                                        // twice in jDixes, each match adds its own cube view and
                                        // faces.
                                        if (!id.equals(jDixes.getJSONArray("dixes").getJSONObject(a).getString("id"))) continue;

                                        Log.d("MiniGameBuildActivity","id : found");

                                        ImageView dix = new ImageView(MiniGameBuildActivity.this);
                                        dix.setScaleType(ImageView.ScaleType.FIT_START);
                                        dix.setAdjustViewBounds(true);
                                        dix.setLayoutParams(laparams);
                                        // Each step in x moves the cube left by 14% of the width
                                        // and each step in z by 13.5%. Example for width 1000 and
                                        // cube (1, 1, 1): 1000 × (0.99 − 0.14 − 0.135) = 715.
                                        float xpos = rootContainer.getWidth() * (float) (0.99 - i * 0.14 - k * 0.135);
                                        dix.setX(xpos);
                                        // Screen y grows downward: each step in x lifts the cube
                                        // by 0.12 ratio, each step in y by 0.255, and each step in
                                        // z lowers it by 0.095. Example for (1, 1, 1): ratio ×
                                        // (−0.31 − 0.12 + 5 × 0.255 + 0.095) = 0.94 × ratio, about
                                        // 475 px with ratio 505.
                                        float ypos = ratio * (float) (-0.31 - i * 0.12 + (6 - j) * 0.255 + k * 0.095);
                                        dix.setY(ypos);
                                        // Appended at the end, so it is drawn over everything
                                        // added before.
                                        clPuzzle.addView(dix, clPuzzle.getChildCount());

                                        // Visible faces

                                        boolean fup = true;
                                        // A face is hidden when a cube sits against it: the top by
                                        // a cube at z + 1, the front by one at y + 1, the left by
                                        // one at x − 1. With cubes (2,1,1) and (1,1,1), the cube
                                        // at x = 2 loses its left face and the one at x = 1 keeps
                                        // all three.
                                        boolean ffront = true;
                                        boolean fleft = true;
                                        for (int e=0; e<jPuzzle.length(); e++) {
                                            if (jPuzzle.getJSONObject(e).getInt("x") == i && jPuzzle.getJSONObject(e).getInt("y") == j && jPuzzle.getJSONObject(e).getInt("z") == k+1) {
                                                fup = false;
                                            }
                                            if (jPuzzle.getJSONObject(e).getInt("x") == i && jPuzzle.getJSONObject(e).getInt("y") == j+1 && jPuzzle.getJSONObject(e).getInt("z") == k) {
                                                ffront = false;
                                            }
                                            if (jPuzzle.getJSONObject(e).getInt("x") == i-1 && jPuzzle.getJSONObject(e).getInt("y") == j && jPuzzle.getJSONObject(e).getInt("z") == k) {
                                                fleft = false;
                                            }
                                        }

                                        // One listener per cube, shared by its visible faces; it
                                        // receives the cube's index d into jPuzzle along with the
                                        // shared tables and the container.
                                        PuzzleOnClickListener dxpocl = new PuzzleOnClickListener(MiniGameBuildActivity.this,iSymboles,jDixes,d,jPuzzle,rootContainer);

                                        // The cube at x = maxx, y = 1, z = 1 gets the highlighted
                                        // image and lends its listener to the solution button.
                                        if (i==maxx && j==1 && k==1) {
                                            ivSolution.setOnClickListener(dxpocl);
                                            dix.setImageBitmap(bmx_selected);
                                        } else {
                                            dix.setImageBitmap(bmx);
                                        }

                                        // Symboles

                                        if (fleft) {

                                            // The face choice picks a field of the cube's details:
                                            // "0" to "4" select symb1 to symb5 and "5" selects
                                            // identifiant. Any other choice leaves symb1 null, and
                                            // parseInt(null) below throws into the unknown-error
                                            // dialog.
                                            if (jPuzzleDixe.getString("first").equals("0")) {
                                                symb1 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb1");
                                            }
                                            if (jPuzzleDixe.getString("first").equals("1")) {
                                                symb1 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb2");
                                            }
                                            if (jPuzzleDixe.getString("first").equals("2")) {
                                                symb1 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb3");
                                            }
                                            if (jPuzzleDixe.getString("first").equals("3")) {
                                                symb1 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb4");
                                            }
                                            if (jPuzzleDixe.getString("first").equals("4")) {
                                                symb1 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb5");
                                            }
                                            if (jPuzzleDixe.getString("first").equals("5")) {
                                                symb1 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("identifiant");
                                            }

                                            ImageView sym1 = new ImageView(MiniGameBuildActivity.this);
                                            // Left face offset from the cube's corner: 43% of
                                            // dixSize right and 29% down, about +116 and +78 px
                                            // for dixSize 270.
                                            int x0 = (int) (dix.getX() + dixSize * 0.43);
                                            sym1.setX(x0);
                                            int y0 = (int) (dix.getY() + dixSize * 0.29);
                                            sym1.setY(y0);
                                            // Faces are drawn at 65% opacity so the cube image
                                            // shows through.
                                            sym1.setAlpha(0.65f);
                                            sym1.setLayoutParams(symparams);
                                            sym1.setOnClickListener(dxpocl);
                                            // Values below 100 are local drawables from iSymboles;
                                            // 100 and above are figure ids whose picture
                                            // ImageCallTask downloads or reads from cache.
                                            if (Integer.parseInt(symb1) < 100) {
                                                Bitmap bs1 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symb1) - 1]);
                                                int bwidth = bs1.getWidth();
                                                int bheight = bs1.getHeight();
                                                // Maps the bitmap rectangle onto a quad whose right
                                                // edge rises: for a 100×100 symbol the left edge
                                                // stays 0..100 and the right edge becomes −65..45,
                                                // so the image slants upward to the right like the
                                                // cube's left face.
                                                float[] dst = {0f, 0f, 0f, bheight, bwidth, bheight * 0.45f, bwidth, bheight * -0.65f};
                                                float[] src = {0f, 0f, 0f, bheight, bwidth, bheight, bwidth, 0f};
                                                sym1.setImageBitmap(cornerPin(bs1, src, dst));
                                            } else {
                                                Hashtable data1 = new Hashtable();
                                                data1.put("figureImage",jDixes.getJSONArray("dixes").getJSONObject(a).getString("perso_skills"));
                                                data1.put("imageView", sym1);
                                                data1.put("figureId",symb1);
                                                data1.put("symb","first");
                                                // The download uses the cube's perso_skills file
                                                // name while figureId names the cache file, so a
                                                // file already cached under that id is reused
                                                // whatever perso_skills says. "first" tells
                                                // ImageCallTask to apply this face's skew.
                                                new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data1);
                                            }
                                            clPuzzle.addView(sym1, clPuzzle.getChildCount());

                                        }
                                        if (ffront) {

                                            if (jPuzzleDixe.getString("second").equals("0")) {
                                                symb2 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb1");
                                            }
                                            if (jPuzzleDixe.getString("second").equals("1")) {
                                                symb2 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb2");
                                            }
                                            if (jPuzzleDixe.getString("second").equals("2")) {
                                                symb2 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb3");
                                            }
                                            if (jPuzzleDixe.getString("second").equals("3")) {
                                                symb2 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb4");
                                            }
                                            if (jPuzzleDixe.getString("second").equals("4")) {
                                                symb2 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb5");
                                            }
                                            if (jPuzzleDixe.getString("second").equals("5")) {
                                                symb2 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("identifiant");
                                            }

                                            ImageView sym2 = new ImageView(MiniGameBuildActivity.this);
                                            // Front face offset: 10% of dixSize left of the cube's
                                            // corner and 29% down, about −27 and +78 px for
                                            // dixSize 270.
                                            float xsym2 = (int) (dix.getX() - dixSize * 0.1);
                                            sym2.setX(xsym2);
                                            float ysym2 = (int) (dix.getY() + dixSize * 0.29);
                                            sym2.setY(ysym2);
                                            sym2.setAlpha(0.65f);
                                            sym2.setLayoutParams(symparams);
                                            sym2.setOnClickListener(dxpocl);
                                            if (Integer.parseInt(symb2) < 100) {
                                                Bitmap bs2 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symb2) - 1]);
                                                int bwidth = bs2.getWidth();
                                                int bheight = bs2.getHeight();
                                                // Front skew: both edges keep 1.2 times the height
                                                // but the right edge drops by 0.6 of it; for a
                                                // 100×100 symbol the left edge spans 0..120 and the
                                                // right 60..180, a parallelogram sloping down to the
                                                // right.
                                                float[] dst = {0f, 0f, 0f, bheight * 1.2f, bwidth, bheight * 1.8f, bwidth, bheight * 0.6f};
                                                float[] src = {0f, 0f, 0f, bheight, bwidth, bheight, bwidth, 0f};
                                                sym2.setImageBitmap(cornerPin(bs2, src, dst));
                                            } else {
                                                Hashtable data2 = new Hashtable();
                                                data2.put("figureImage",jDixes.getJSONArray("dixes").getJSONObject(a).getString("perso_skills"));
                                                data2.put("imageView", sym2);
                                                data2.put("figureId",symb2);
                                                data2.put("symb","front");
                                                // Same download path as the left face, with "front"
                                                // selecting the front skew.
                                                new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data2);
                                            }
                                            clPuzzle.addView(sym2, clPuzzle.getChildCount());

                                        }
                                        if (fup) {

                                            if (jPuzzleDixe.getString("up").equals("0")) {
                                                symb3 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb1");
                                            }
                                            if (jPuzzleDixe.getString("up").equals("1")) {
                                                symb3 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb2");
                                            }
                                            if (jPuzzleDixe.getString("up").equals("2")) {
                                                symb3 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb3");
                                            }
                                            if (jPuzzleDixe.getString("up").equals("3")) {
                                                symb3 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb4");
                                            }
                                            if (jPuzzleDixe.getString("up").equals("4")) {
                                                symb3 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("symb5");
                                            }
                                            if (jPuzzleDixe.getString("up").equals("5")) {
                                                symb3 = jDixes.getJSONArray("dixes").getJSONObject(a).getString("identifiant");
                                            }

                                            ImageView sym3 = new ImageView(MiniGameBuildActivity.this);
                                            // Top face offset: 25% of dixSize right and 5% down,
                                            // about +67 and +13 px for dixSize 270.
                                            int x1 = (int) (dix.getX() + dixSize * 0.25);
                                            sym3.setX(x1);
                                            int y1 = (int) (dix.getY() + dixSize * 0.05);
                                            sym3.setY(y1);
                                            // FIT_XY stretches the symbol into the upparams box
                                            // (151×67 for dixSize 270) without any skew, which
                                            // flattens it onto the top face.
                                            sym3.setScaleType(ImageView.ScaleType.FIT_XY);
                                            sym3.setAlpha(0.65f);
                                            sym3.setLayoutParams(upparams);
                                            sym3.setOnClickListener(dxpocl);
                                            if (Integer.parseInt(symb3) < 100) {
                                                Bitmap bs3 = BitmapFactory.decodeResource(getResources(), iSymboles[Integer.parseInt(symb3) - 1]);
                                                // Top faces use the plain bitmap; upparams and
                                                // FIT_XY do the flattening.
                                                sym3.setImageBitmap(bs3);
                                            } else {
                                                Hashtable data3 = new Hashtable();
                                                data3.put("figureImage",jDixes.getJSONArray("dixes").getJSONObject(a).getString("perso_skills"));
                                                data3.put("imageView", sym3);
                                                data3.put("figureId",symb3);
                                                data3.put("symb","up");
                                                // The top face passes "up", which ImageCallTask
                                                // leaves unskewed.
                                                new ImageCallTask(mContext).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data3);
                                            }
                                            clPuzzle.addView(sym3, clPuzzle.getChildCount());

                                        }
                                    }
                                }
                            }
                        }
                    }

                }

                // Reached after drawing or after the error-dialog branch; the early returns above
                // hide the bar themselves.
                pbGlobal.setVisibility(View.INVISIBLE);

            } catch (Exception e) {
                // Any exception while reading the result or drawing, including JSON errors and
                // unusable face values, ends in this dialog, whose OK leaves the screen.
                e.printStackTrace();
                try {
                    new android.app.AlertDialog.Builder(MiniGameBuildActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ParentActivity.goHistory(MiniGameBuildActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    // If even the dialog cannot be shown, the screen is left directly.
                    ParentActivity.goHistory(MiniGameBuildActivity.this);
                }
            }

        }

        protected void onProgressUpdate(String... dbg) {
        }

    }

    /**
     * Sends a symbol or figure answer. The input Hashtable carries "proposed"; the result holds
     * result ("ok", "ko" or "working"), an optional network_failure, and json with the server's
     * verdict when a response arrived.
     */
    private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ResponseCallTask (Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Shown only when no submission is in flight; this check runs on the UI thread before
            // the worker claims the flag.
            if (!DataHolder.working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            JSONObject jDaily = null;
            Hashtable<String, Object> data = new Hashtable<>();
            // The symbol number or figure id chosen in a dialog, e.g. "3" or "3000003".
            String proposed = (String) params[0].get("proposed");
            Hashtable headers = new Hashtable();

            try {

                // Check network
                data.put("result","ok");
                // Claims the shared flag for this submission; a second answer started before this
                // one finishes sees it set and returns "working" without a request.
                if (!DataHolder.working) {
                    DataHolder.working = true;
                    try {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        data.put("network_failure", e.getMessage());
                        data.put("result", "ko");
                    }

                    // Submit proposal
                    if (DataHolder.connected && DataHolder.account!=null) {
                        headers.put("jwt-token",DataHolder.account.getIdToken());
                        try {
                            // The answer names the puzzle by the current field (0, 1 or 2) and
                            // uses type=symbole for symbols and figures alike.
                            jDaily = getJSONObjectFromURI("/minigame-build-end?current="+current+"&type=symbole&proposed=" + proposed,headers);
                            // Reconnect
                            if (jDaily.optString("result").equals("token_timeout")) {
                                // Token refresh and one retry, as in the loading task.
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                jDaily = getJSONObjectFromURI("/minigame-build-end?current="+current+"&type=symbole&proposed="+proposed,headers);
                            }
                            // A response resets result to "ok", even after a failed reconnect
                            // attempt recorded "ko" above.
                            data.put("result","ok");
                        } catch (Exception e) {
                            data.put("network_failure", e.getMessage());
                            data.put("result", "ko");
                        }
                    } else {
                        // Without an account the result is "ko" with no network_failure: neither
                        // branch of onPostExecute applies, and only the flag and the progress bar
                        // are reset.
                        data.put("result", "ko");
                    }
                } else {
                    data.put("result","working");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Hashtable refuses null values, so json is added only when a response exists.
            if (jDaily != null) {
                data.put("json",jDaily);
            }

            return data;
        }

        @Override
        protected void onPostExecute(Hashtable data) {

            try {

                // Same error dialog as the loading task; its OK leaves the screen.
                if (String.valueOf(data.get("result")).equals("ko")  && data.containsKey("network_failure")) {

                    // Network error
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (data.containsKey("network_failure") && data.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (data.containsKey("network_failure") && data.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new android.app.AlertDialog.Builder(MiniGameBuildActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ParentActivity.goHistory(MiniGameBuildActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else if (!String.valueOf(data.get("result")).equals("ko") && !String.valueOf(data.get("result")).equals("working")) {

                    // A received verdict ends the answering phase: both answer buttons are hidden
                    // and the solution and replay buttons shown, whatever the verdict says.
                    DataHolder.puzzleShowDixes = true;

                    JSONObject json = (JSONObject) data.get("json");

                    ivFigures.setVisibility(View.INVISIBLE);
                    tvFigures.setVisibility(View.INVISIBLE);

                    ivSymboles.setVisibility(View.INVISIBLE);
                    tvSymboles.setVisibility(View.INVISIBLE);

                    ivSolution.setVisibility(View.VISIBLE);
                    tvSolution.setVisibility(View.VISIBLE);

                    ivReplay.setVisibility(View.VISIBLE);
                    tvReplay.setVisibility(View.VISIBLE);

                    // Checked in order: "ko" with code 2 means already done, "ko" with code 3
                    // already failed, "ok" with status "lost" a wrong answer, any other "ok" a
                    // success. A "ko" with another code matches none and leaves tvAlert as it was;
                    // a "ko" without code throws, and the empty catch then skips the lines after
                    // it.
                    if (json.getString("result").equals("ko") && json.getInt("code") == 2) {

                        // Puzzle already done

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleAlreadyDone));

                        tvAlert.setVisibility(View.VISIBLE);

                    } else if (json.getString("result").equals("ko") && json.getInt("code") == 3) {

                        // Puzzle already failed

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleAlreadyFailed));

                        tvAlert.setVisibility(View.VISIBLE);

                    } else if (json.getString("result").equals("ok") && json.getString("status").equals("lost")) {

                        // Puzzle failed

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleFailed));

                        tvAlert.setVisibility(View.VISIBLE);

                    } else if (json.getString("result").equals("ok")) {

                        // Puzzle done

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleDone));

                        tvAlert.setVisibility(View.VISIBLE);

                    }
                }

                // Cleared by the task that set it, so the next answer can be sent.
                if (!String.valueOf(data.get("result")).equals("working")) DataHolder.working = false;

                // Hidden on every path that reaches the end of the try block, including the
                // "working" case.
                pbGlobal.setVisibility(View.INVISIBLE);

            } catch (Exception e) {

            }
        }

        protected void onProgressUpdate(String... dbg) {
        }

    }

    /**
     * Loads a figure picture for a cube face. Input keys: imageView, symb ("first", "front" or
     * "up"), figureImage (remote file name) and figureId (cache file name). The worker returns the
     * bitmap as "img" and onPostExecute applies the face's skew.
     */
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public ImageCallTask(Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable<String, Object> data = new Hashtable<>();

            try {

                // The target view travels through the result map because onPostExecute receives
                // only what doInBackground returns.
                data.put("imageView",(ImageView) params[0].get("imageView"));
                data.put("symb",params[0].get("symb"));
                String figureImage = (String) params[0].get("figureImage");
                String figureId    = (String) params[0].get("figureId");

                ContextWrapper cw = new ContextWrapper(mContext);
                // getDir gives a private app directory, created if needed; files there are named
                // by figure id and shared with Image3CallTask.
                File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File imgFile = new File(directory, figureId);

                boolean fdownload = true;

                Bitmap bimg = null;

                // A cached file counts only if it decodes, so an unreadable file is downloaded
                // again and overwritten; on a hit the file is decoded twice.
                if (imgFile.exists() && BitmapFactory.decodeFile(imgFile.toString())!=null) {
                    fdownload = false;
                    bimg = BitmapFactory.decodeFile(imgFile.toString());
                }

                if (fdownload) {

                    String aUrl = DataHolder.dixeIO + "/dixes-media/" + figureImage;

                    try {
                        URL url = new URL(aUrl);
                        // The download comes from DataHolder.dixeIO plus "/dixes-media/". A stream
                        // that does not decode is not saved, and the outer catch then ends the
                        // task with no "img" entry.
                        InputStream is = (InputStream) url.getContent();
                        bimg = BitmapFactory.decodeStream(is);
                        is.close();
                        if (bimg == null) throw new IOException("image not decoded");
                        // Save
                        FileOutputStream fos = new FileOutputStream(imgFile);
                        // Saved as PNG, a lossless format for which the quality argument 100 has
                        // no effect.
                        bimg.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        fos.flush();
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                data.put("img", bimg);

            } catch (Exception e) {
                e.printStackTrace();
            }

            return data;
        }

        @Override
        protected void onPostExecute(Hashtable data) {

            try {

                ImageView imageView = (ImageView) data.get("imageView");
                Bitmap bimg = (Bitmap) data.get("img");
                // symb chooses the face skew; "up", and any other value, keeps the plain bitmap.
                String symb = (String) data.get("symb");

                // Perspective distortion
                if (symb.equals("front")) {
                    // Same front skew that local symbols get in the drawing loop, so downloaded
                    // figures line up with symbol faces.
                    int bwidth = bimg.getWidth();
                    int bheight = bimg.getHeight();
                    float[] dst = {0f,0f,0f,bheight*1.2f,bwidth,bheight*1.8f,bwidth,bheight*0.6f};
                    float[] src = {0f,0f,0f,bheight,bwidth,bheight,bwidth,0f};
                    imageView.setImageBitmap(cornerPin(bimg, src, dst));
                }else if (symb.equals("first")) {
                    // Same left-face skew as for local symbols, with the right edge moved to
                    // −0.65..0.45 of the height.
                    int bwidth = bimg.getWidth();
                    int bheight = bimg.getHeight();
                    float[] dst = {0f,0f,0f,bheight,bwidth,bheight*0.45f,bwidth,bheight*-0.65f};
                    float[] src = {0f,0f,0f,bheight,bwidth,bheight,bwidth,0f};
                    imageView.setImageBitmap(cornerPin(bimg, src, dst));
                } else {
                    // Reads img again from the map; when the download failed this is null.
                    imageView.setImageBitmap((Bitmap) data.get("img"));
                }
                // Reapplies the 65% opacity set when the view was created.
                imageView.setAlpha(0.65f);

            } catch (Exception e) {

            }
        }

        protected void onProgressUpdate(String... dbg) {
        }
    }

    /**
     * Loads a thumbnail for one figure slot in the figures dialog. It first looks for a cached
     * file named by the figure id; otherwise it asks /figure-id for the figure's perso_skills file
     * name, downloads that file and caches it.
     */
    private class Image3CallTask extends AsyncTask<Hashtable, Void, Hashtable> {
        private Context mContext;

        public Image3CallTask (Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Hashtable doInBackground(Hashtable... params) {

            Hashtable<String, Object> data = new Hashtable<>();
            String perso_skills = null;
            // String.valueOf accepts any stored type; the callers pass strings such as "3000001".
            String figureId = String.valueOf(params[0].get("figureId"));
            data.put("imageView",(ImageView) params[0].get("imageView"));

            ContextWrapper cw = new ContextWrapper(mContext);
            File directory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
            // Same cache directory and naming as ImageCallTask, so a figure fetched for a face is
            // reused here and the other way round.
            File imgFile  = new File(directory, figureId);

            boolean fdownload = true;

            Bitmap bimg = null;

            // Unlike ImageCallTask, existence alone counts as a hit here; a file that does not
            // decode gives a null bitmap and no new download.
            if (imgFile.exists()) {
                fdownload = false;
                bimg = BitmapFactory.decodeFile(imgFile.toString());
            }

            if (fdownload) {

                try {

                    // Sent without the jwt-token header; a result other than "ok" leaves bimg
                    // null.
                    JSONObject jFigure = getJSONObjectFromURI("/figure-id?id=" + figureId + "&locale=" + DataHolder.locale);

                    if (jFigure.getString("result").equals("ok")) {

                        perso_skills = jFigure.getString("perso_skills");
                        String aUrl = DataHolder.dixeIO + "/dixes-media/" + perso_skills;
                        URL url = new URL(aUrl);

                        InputStream is = (InputStream) url.getContent();
                        bimg = BitmapFactory.decodeStream(is);
                        is.close();
                        // Only a decoded image is cached, so a failed download leaves no file and
                        // is tried again the next time the dialog opens.
                        if (bimg != null) {
                            FileOutputStream fos = new FileOutputStream(imgFile);
                            bimg.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            fos.flush();
                            fos.close();
                        }

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (bimg==null) {
                Log.d("SkillsActivity","img null - figureid : " + figureId + "; figureImage : " + perso_skills);
            }

            // img is added only when present, since Hashtable refuses nulls; onPostExecute then
            // hands the slot whatever get returns.
            if (bimg != null) data.put("img", bimg);
            data.put("figureId",figureId);

            return data;
        }

        @Override
        protected void onPostExecute(Hashtable data) {
            try {

                ImageView imageView = (ImageView) data.get("imageView");
                imageView.setImageBitmap((Bitmap) data.get("img"));

            } catch (Exception e) {
                e.printStackTrace();

            }
        }

        protected void onProgressUpdate(String... dbg) {
        }
    }

    /**
     * Reads an NFC tag and sends its id as the answer. doInBackground returns null for a tag
     * without NDEF support or on an unexpected error, otherwise a map shaped like
     * ResponseCallTask's plus dixeId.
     */
    private class NdefReaderTask extends AsyncTask<Tag, Void, Hashtable> {
        private Context mContext;

        public NdefReaderTask (Context context) {
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            // Same progress rule as ResponseCallTask, run on the UI thread inside execute().
            if (!DataHolder.working) pbGlobal.setVisibility(View.VISIBLE);
        }

        @Override
        protected Hashtable doInBackground(Tag... params) {

            // Get android dynamic id
            Tag tag = params[0];
            // Ndef.get returns null when the tag does not support NDEF; the null result is handled
            // by the catch in onPostExecute.
            Ndef ndef = Ndef.get(tag);
            if (ndef == null) {
                return null;
            }
            // The tag's hardware id is what gets sent, hex-encoded; the tag's NDEF content is not
            // read here.
            byte[] idTab = tag.getId();

            Hashtable<String, Object> data = new Hashtable<>();

            data.put("dixeId", bytesToHex(idTab));

            Hashtable headers = new Hashtable();

            try {

                // Check network
                data.put("result","ok");
                // Same in-flight guard as ResponseCallTask, shared through DataHolder.working, so
                // a tag read while a dialog answer is pending comes back as "working".
                if (!DataHolder.working) {
                    DataHolder.working = true;
                    try {
                        if (DataHolder.connected && DataHolder.account == null) {
                            reconnect();
                        }
                    } catch (Exception e) {
                        data.put("network_failure", e.getMessage());
                        data.put("result", "ko");
                    }

                    // Check user
                    if (DataHolder.connected && DataHolder.account!=null) {
                        headers.put("jwt-token",DataHolder.account.getIdToken());
                        Log.d("DeckActivity","dixes-id : " + bytesToHex(idTab));
                        JSONObject json = null;
                        try {
                            // type=dixe with proposedId, e.g. tag id bytes 04 A1 give
                            // proposedId=04A1; current names the puzzle as for symbol answers.
                            json = getJSONObjectFromURI("/minigame-build-end?current="+current+"&type=dixe&proposedId=" + bytesToHex(idTab) , headers);
                            // Reconnect
                            if (json.optString("result").equals("token_timeout")) {
                                Log.d("MainActivity", "disconnected");
                                simpleReconnect();
                                headers.put("jwt-token", DataHolder.account.getIdToken());
                                json = getJSONObjectFromURI("/minigame-build-end?current="+current+"&type=dixe&proposedId="+bytesToHex(idTab) , headers);
                            }
                        } catch (Exception e) {
                            data.put("network_failure", e.getMessage());
                            data.put("result", "ko");
                        }
                        // A response resets result to "ok" even when the reconnect step recorded
                        // "ko" with a failure message, so that message is then not shown.
                        if (json!=null) {
                            data.put("json",json);
                            data.put("result","ok");
                        }
                    } else {
                        data.put("result", "ko");
                    }
                } else {
                    data.put("result","working");
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any unexpected error returns null, which onPostExecute handles like an
                // unsupported tag.
                return null;
            }

            return data;
        }

        /**
         * Two upper-case hex characters per byte, high nibble first. Example: bytes {0x04, (byte)
         * 0xA1} give "04A1": 0xA1 & 0xFF = 161, 161 >>> 4 = 10 → 'A', 161 & 0x0F = 1 → '1'. An id
         * of zero bytes gives a zero-length string.
         */
        private String bytesToHex(byte[] bytes) {
            char[] hexChars = new char[bytes.length * 2];
            for ( int j = 0; j < bytes.length; j++ ) {
                // Masking turns the signed byte into 0..255, so negative bytes still index
                // hexArray within range.
                int v = bytes[j] & 0xFF;
                hexChars[j * 2] = hexArray[v >>> 4];
                hexChars[j * 2 + 1] = hexArray[v & 0x0F];
            }
            return new String(hexChars);
        }

        @Override
        protected void onPostExecute(Hashtable data) {

            try {

                if (String.valueOf(data.get("result")).equals("ko")  && data.containsKey("network_failure")) {

                    // Network error
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
                    if (data.containsKey("network_failure") && data.get("network_failure").equals("network")) network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    if (data.containsKey("network_failure") && data.get("network_failure").equals("google")) network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    new android.app.AlertDialog.Builder(MiniGameBuildActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            ParentActivity.goHistory(MiniGameBuildActivity.this);
                                        }
                                    })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();

                } else if (!String.valueOf(data.get("result")).equals("ko") && !String.valueOf(data.get("result")).equals("working")) {

                    // Same handling of a verdict as ResponseCallTask: the answer buttons give way
                    // to solution and replay, and tvAlert shows the outcome.
                    DataHolder.puzzleShowDixes = true;

                    JSONObject json = (JSONObject) data.get("json");

                    ivFigures.setVisibility(View.INVISIBLE);
                    tvFigures.setVisibility(View.INVISIBLE);

                    ivSymboles.setVisibility(View.INVISIBLE);
                    tvSymboles.setVisibility(View.INVISIBLE);

                    ivSolution.setVisibility(View.VISIBLE);
                    tvSolution.setVisibility(View.VISIBLE);

                    ivReplay.setVisibility(View.VISIBLE);
                    tvReplay.setVisibility(View.VISIBLE);

                    if (json.getString("result").equals("ko") && json.getInt("code") == 2) {

                        // Puzzle already done

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleAlreadyDone));
                        tvAlert.setVisibility(View.VISIBLE);

                    } else if (json.getString("result").equals("ko") && json.getInt("code") == 3) {

                        // Puzzle already failed

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleAlreadyFailed));
                        tvAlert.setVisibility(View.VISIBLE);

                    } else if (json.getString("result").equals("ok") && json.getString("status").equals("lost")) {

                        // Puzzle failed

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleFailed));
                        tvAlert.setVisibility(View.VISIBLE);

                    } else if (json.getString("result").equals("ok")) {

                        // Puzzle done

                        tvAlert.setText(DataHolder.res.getString(R.string.msg_games_puzzleDone));
                        tvAlert.setVisibility(View.VISIBLE);

                    }
                }

                // A task refused as "working" never claimed the flag, so it leaves it alone; a
                // null result never reaches this line and goes to the catch.
                if (!String.valueOf(data.get("result")).equals("working")) DataHolder.working = false;

                pbGlobal.setVisibility(View.INVISIBLE);

            } catch (Exception e) {
                // A null result (tag without NDEF, or an unexpected error) makes data.get throw;
                // the bar shown in onPreExecute is then hidden unless another submission still
                // holds the flag.
                if (data == null && !DataHolder.working) pbGlobal.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Returns a copy of b warped so the four src points land on the four dst points, each array
     * holding x, y pairs in the same corner order.
     */
    public static Bitmap cornerPin(Bitmap b, float[] src, float[] dst) {
        Matrix matrix = new Matrix();
        // With four point pairs setPolyToPoly solves a full perspective matrix, so trapezoid
        // targets such as the left-face one are possible, not only parallelograms.
        matrix.setPolyToPoly(src, 0, dst, 0, 4);
        // createBitmap sizes the result to the transformed bounds and shifts it to start at 0, 0,
        // so a warp reaching above y = 0 or below the height grows the bitmap: the left-face
        // target spans −0.65h to h, a result 1.65 times as tall, and the front target 1.8 times.
        // filter = true smooths the resampling.
        Bitmap bOut = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        return bOut;
    }

}
