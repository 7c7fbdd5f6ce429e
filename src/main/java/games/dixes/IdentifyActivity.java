/*
 * Lets a signed-in user choose a player name, an optional sponsor email and an avatar, then
 * creates the account on the server. The avatar is either the Google profile picture cached in
 * private storage or a level 1 game figure. onCreate binds the views and wires two tasks.
 * ChooseAvatarCallTask fetches the avatar list and builds a picker dialog whose cells load images
 * from a per-type cache or through ImageCallTask, which downloads and caches them. The choice is
 * kept in the fields avatarType, avatarId, avatarType2, avatarUrl and newAvatar, which
 * ValidNameTask later reads to copy the picture to "myAvatar" and to build the /create-user
 * request, while the working flag turns away a second attempt as long as one is still marked as
 * running.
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
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * Members such as font_grunge, getBackground, getOptions, getJSONObjectFromURI, reconnect,
 * simpleReconnect and goHistory are used here without a local declaration, so they come through
 * ParentActivity; DataHolder supplies the shared connection state, account, resources and server
 * base address.
 */
public class IdentifyActivity extends ParentActivity
{
    // options for this page

    private ImageView iBackground;

    /**
     * The whole name must be one or more ASCII word characters, hyphens or dots, because Pattern's
     * \w is [a-zA-Z_0-9] by default. For example "Jean-Luc.2" matches, while "Jean Luc" fails on
     * the space, "Élodie" fails on the accent and "" fails because of the +.
     */
    private static final String NAME_PATTERN = "^[\\w\\-\\.]+$";
    /**
     * Accepts a possibly empty run of word characters, dots, plus signs or hyphens, then exactly
     * one @, then another such run. So "a.b+c@d-e.f" and even "@" match, while "a@b@c" fails
     * because @ is not in either class. An empty sponsor is accepted separately in ValidNameTask.
     */
    private static final String MAIL_PATTERN = "^[\\w.+\\-\\.]*\\@[\\w.+\\-\\.]*$";

    /**
     * Its width and height size every avatar cell in the picker, at one fifth of the smaller side,
     * so the grid fits in portrait and landscape alike.
     */
    ConstraintLayout rootContainer;

    // page elements
    private ImageView ivGoogleAvatar2;
    /**
     * Read and trimmed only when the create button is tapped; the value must satisfy NAME_PATTERN.
     */
    private EditText tName;
    /**
     * Optional sponsor email; an empty trimmed value skips the mail check entirely.
     */
    private EditText etSponsor;
    /**
     * Shows the pressed image from the tap until an attempt fails, when each error branch of
     * ValidNameTask puts the normal image back so the user sees the button is usable again.
     */
    private ImageView ivCreate;
    private TextView tvCreate;
    /**
     * Displays the current avatar choice on the page; tapping it, or the caption below it, opens
     * the picker.
     */
    private ImageView ivAvatar;
    private TextView tvAvatar;
    /**
     * Hidden at start and shown by ValidNameTask.onPreExecute; every failure path hides it again,
     * while a successful creation leaves it visible.
     */
    private ProgressBar pbGlobal;
    /**
     * Only its typeface is set in this class.
     */
    private TextView tAlert;
    private TextView tvLabel;
    private TextView tvSponsor;
    private TextView tvDescription;

    // vars
    private String avatarType = "google";
    /**
     * avatarId, avatarType2 and avatarUrl are filled only when a figure is validated in the
     * picker; while avatarType stays "google" they remain null and are not sent.
     */
    private String avatarId = null;
    private String avatarType2 = null;
    private String avatarUrl = null;
    /**
     * Parsed /list-avatars response; its "avatars" array supplies level, id, type and url for
     * every figure.
     */
    private JSONObject jAvatars = null;
    /**
     * The image view currently carrying the blue selection border inside the open picker; a click
     * moves the border from it to the tapped cell.
     */
    private ImageView ivCurrent = null;

    /**
     * Pending picker selection: "" means nothing chosen yet, "0" means the Google picture, and any
     * other value is the JSON text of the chosen figure, parsed again when Validate is pressed.
     */
    private String newAvatar = null;

    /**
     * Message for the network error dialog, chosen from the failure text in a task result.
     */
    private String network_msg = null;

    /**
     * Set at the start of an account creation attempt and cleared by every failure branch of
     * ValidNameTask.onPostExecute; while true, new attempts return "working" and are ignored.
     */
    private boolean working = false;

    /**
     * Builds the page, preloads the cached Google picture and registers the listeners; all server
     * work happens later in the tasks started by the click handlers.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_identify);

        // check application is connected
        if (!DataHolder.connected)
        {
            // When the app is not connected, a dialog offers only an exit; the rest of onCreate
            // still runs, so the page is built behind the dialog.
            new AlertDialog.Builder(this)
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(DataHolder.res.getString(R.string.msg_error_appKO))
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            // finishAffinity closes this activity and those below it in the same
                            // task, which leaves the app.
                            finishAffinity();
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }

        // set page elements
        ivCreate = (ImageView)findViewById(R.id.button_create);

        tvCreate = (TextView)findViewById(R.id.button_createTxt);
        tvCreate.setTypeface(font_grunge);
        tvCreate.setTextColor(Color.parseColor("#ffffff"));

        rootContainer = (ConstraintLayout) findViewById(R.id.rootContainer);

        ivGoogleAvatar2 = (ImageView)findViewById(R.id.google_avatar);

        ivAvatar = (ImageView)findViewById(R.id.imageView_avatar);
        // The Google picture is cached in the app's private directory named "." under the file
        // name "googleAvatar"; the picker and ValidNameTask read the same path.
        ContextWrapper cw = new ContextWrapper(IdentifyActivity.this);
        File directory = cw.getDir(".", Context.MODE_PRIVATE);
        File f2 = new File(directory,"googleAvatar");
        // decodeFile returns null when the file is missing or not an image, which simply leaves
        // the avatar view empty.
        ivAvatar.setImageBitmap(BitmapFactory.decodeFile(f2.toString()));

        tvAvatar = (TextView)findViewById(R.id.textView_avatar_txt);
        tvAvatar.setTypeface(font_quicksand);

        // open avatar chooser
        ivAvatar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Each tap starts its own task on the thread pool, so the list fetch runs off the
                // UI thread; two quick taps produce two fetches and two dialogs.
                new ChooseAvatarCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });
        tvAvatar.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Same action as tapping the picture, so the caption is an alternative target.
                new ChooseAvatarCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        });

        tvLabel = (TextView)findViewById(R.id.textView_Label);
        tvLabel.setTypeface(font_quicksand_bold);
        tvLabel.setTextColor(Color.parseColor("#99660000"));
        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        // Stays hidden until an account creation attempt begins.
        pbGlobal.setVisibility(ProgressBar.INVISIBLE);

        // Name and sponsor fields are read only when the create button is tapped, not while
        // typing.
        tName = (EditText)findViewById(R.id.editText_name);
        etSponsor = (EditText)findViewById(R.id.editText_sponsor);
        tAlert = (TextView)findViewById(R.id.textView_alert);
        tAlert.setTypeface(font_quicksand);
        // The description and sponsor captions share the grey colour and Quicksand font.
        tvDescription = (TextView)findViewById(R.id.textView_Description);
        tvDescription.setTypeface(font_quicksand);
        tvDescription.setTextColor(Color.GRAY);
        tvSponsor = (TextView)findViewById(R.id.textView_Sponsor);
        tvSponsor.setTypeface(font_quicksand);
        tvSponsor.setTextColor(Color.GRAY);

        iBackground = (ImageView)findViewById(R.id.image_background);

        // title
        TextView titleTxt = (TextView)findViewById(R.id.textView_title);
        // The title text is fixed here rather than taken from resources.
        titleTxt.setText("Identification");
        titleTxt.setTypeface(font_grunge);
        titleTxt.setTextColor(Color.parseColor("#99660000"));
        titleTxt.setShadowLayer(10.0f, 5.0f, 5.0f,Color.GRAY);

        // enabling action using a thread
        final Context mContext = this;
        // The final mContext above lets the anonymous listener hand this activity to ValidNameTask
        // as its context.
        ivCreate.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // load create identity img
                ivCreate.setImageResource(R.drawable.bouton_vert_clicked);

                // running validity test of user form
                Hashtable<String, String>params = new Hashtable<String, String>();
                // Values are trimmed before validation, so leading or trailing spaces never count
                // against the patterns; "  bob " is checked as "bob".
                params.put("name", tName.getText().toString().trim());
                params.put("sponsor", etSponsor.getText().toString().trim());
                // execute runs on AsyncTask's serial executor, so repeated taps queue tasks one
                // after another instead of running them in parallel.
                new ValidNameTask(mContext).execute(params);
            }
        });

        // get background image name and url
        getBackground("page", "7000002", iBackground, "");

        // get options
        getOptions(iBackground);
    }

    /**
     * Does not call super, so this activity is not finished by Back; instead LoginActivity is
     * opened with the logout extra.
     */
    @Override
    public void onBackPressed()
    {
        // go back to login
        Intent curP = new Intent(IdentifyActivity.this, LoginActivity.class);
        // The extra value is the string "true", not a boolean.
        curP.putExtra("logout", "true");
        startActivity(curP);
    }

    // class to get all avatars available for this user
    private class ChooseAvatarCallTask extends AsyncTask<String, Void, Hashtable>
    {
        /**
         * Nothing is prepared before the fetch; the page stays interactive while the list loads.
         */
        protected void onPreExecute() {}

        /**
         * Downloads the full avatar list into jAvatars and stores its JSON text on disk; the
         * returned table is empty on success and holds only "network_failure" on error.
         */
        @Override
        protected Hashtable doInBackground(String... params)
        {
            Hashtable<String, String>result = new Hashtable<String, String>();

            try
            {
                // Because jAvatars is reset here, the check below always passes and the list is
                // fetched from the server on every opening of the picker.
                jAvatars = null;

                ContextWrapper cw = new ContextWrapper(IdentifyActivity.this);
                File directory = cw.getDir(".", Context.MODE_PRIVATE);
                // The list is written to the private file "allAvatars", replacing any earlier
                // copy.
                File f = new File(directory,"allAvatars");

                if (jAvatars == null)
                {
                    // A failure here, or while writing the file, jumps to the catch below with
                    // jAvatars possibly still null.
                    jAvatars = getJSONObjectFromURI("/list-avatars");
                    FileWriter file = new FileWriter(f);
                    file.write(jAvatars.toString());
                    file.flush();
                    file.close();
                }
            }
            catch (Exception error)
            {
                error.printStackTrace();
                // The exception message becomes the failure code; onPostExecute only treats the
                // exact texts "network" and "google" specially.
                result.put("network_failure", error.getMessage());
            }

            // An empty table tells onPostExecute the list is ready in jAvatars.
            return result;
        }

        /**
         * Runs on the UI thread; either reports the failure or builds and shows the picker dialog
         * from jAvatars.
         */
        @Override
        protected void onPostExecute(Hashtable result)
        {
            try
            {
                // error case
                if (result.containsKey("network_failure"))
                {
                    // network error case
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                    // The general page error is the default; exact failure texts "network" or
                    // "google" switch to more specific messages.
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                    {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                    {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    // popup window displaying information message
                    new AlertDialog.Builder(IdentifyActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface arg0, int arg1)
                                {
                                    // Confirming the error navigates back through goHistory rather
                                    // than staying on this page.
                                    goHistory(IdentifyActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

                // success case
                else
                {
                    // Cleared so each opening starts with no pending choice; building the cells
                    // below sets it again to "0" or to the current figure, matching whatever is
                    // preselected.
                    newAvatar = "";

                    // Logs the whole list received from the server.
                    Log.d("IdentifyActivity", "json : " + jAvatars.toString());

                    // creating sorted list of avatars
                    // only avatars in level 1 are selectable
                    Hashtable<String, JSONObject> avatars = new Hashtable<String, JSONObject>();
                    // Sorting keys are built per figure; two entries with the same level, id and
                    // type share a key, so the later one replaces the earlier in the table.
                    for (int i=0; i<jAvatars.getJSONArray("avatars").length(); i++)
                    {
                        // Each avatar gets a sort key of the zero-padded level, the zero-padded id
                        // and the type, so sorting the keys orders by level first, then by id, then
                        // by type. For example, level 2, id 15 and type t give
                        // "00000000020000000015t", which sorts after every level 1 key.
                        JSONObject jAv = jAvatars.getJSONArray("avatars").getJSONObject(i);
                        avatars.put(String.format(Locale.ROOT, "%010d%010d%s", jAv.getInt("level"), jAv.getInt("id"), jAv.getString("type")), jAv);
                    }

                    // Plain string sorting matches numeric order here because of the zero padding:
                    // level 2 becomes "0000000002", which sorts before level 10's "0000000010",
                    // whereas unpadded "10" would sort before "2".
                    List<String> keys = Collections.list(avatars.keys());
                    Collections.sort(keys);

                    // display dialog

                    final ContextWrapper cw = new ContextWrapper(IdentifyActivity.this);

                    // dialog
                    AlertDialog.Builder popupBuilder = new AlertDialog.Builder(IdentifyActivity.this);
                    // The dialog has two buttons: Cancel and Validate, the latter placed on the
                    // negative slot.
                    popupBuilder.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_avatar));
                    // Cancel only closes the dialog; avatarType and the figure fields stay as they
                    // were, and the next opening resets newAvatar anyway.
                    popupBuilder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1) {}
                    });
                    // Validate turns the pending newAvatar into the active choice and updates the
                    // page's avatar view.
                    popupBuilder.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_validate), new DialogInterface.OnClickListener()
                    {
                        public void onClick(DialogInterface arg0, int arg1)
                        {
                            try
                            {
                                // "" means nothing was selected, so the current choice is kept as
                                // it is.
                                if (!newAvatar.equals(""))
                                {
                                    ContextWrapper cw = new ContextWrapper(IdentifyActivity.this);

                                    // "0" is the code used for the Google picture, set by the
                                    // Google cell.
                                    if (newAvatar.equals("0"))
                                    {
                                        avatarType = "google";

                                        // get google profile picture
                                        File directory = cw.getDir(".", Context.MODE_PRIVATE);
                                        File f = new File(directory, "googleAvatar");

                                        // display google picture
                                        ivAvatar.setImageBitmap(BitmapFactory.decodeFile(f.toString()));
                                        // The Google badge view is shown only while the Google
                                        // picture is the active avatar.
                                        ivGoogleAvatar2.setVisibility(ImageView.VISIBLE);
                                    }

                                    else
                                    {
                                        // Any other value is the JSON text of a level 1 figure,
                                        // produced from avatars.get(key).toString().
                                        avatarType = "dixe";

                                        // get selected avatar
                                        JSONObject currAvatar = new JSONObject(newAvatar);
                                        // id, type and url are kept for ValidNameTask, which
                                        // copies the cached file and sends these values to
                                        // /create-user.
                                        avatarId = currAvatar.getString("id");
                                        avatarType2 = currAvatar.getString("type");
                                        avatarUrl = currAvatar.getString("url");

                                        // get picture
                                        File directory = cw.getDir(currAvatar.getString("type"), Context.MODE_PRIVATE);
                                        // Figures are cached in a private directory named after
                                        // their type, one file per id; ImageCallTask writes to the
                                        // same path.
                                        File f = new File(directory,currAvatar.getString("id"));

                                        // display avatar picture
                                        ivAvatar.setImageBitmap(BitmapFactory.decodeFile(f.toString()));
                                        // Hides the Google badge because a figure is now the
                                        // active avatar.
                                        ivGoogleAvatar2.setVisibility(ImageView.INVISIBLE);
                                    }
                                }
                            }
                            catch (Exception error)
                            {
                                // A malformed newAvatar leaves the previous choice partly or fully
                                // in place, with the error only logged.
                                error.printStackTrace();
                            }
                        }
                    });

                    // begin to build popup content
                    final AlertDialog dialog = popupBuilder.create();

                    // get layout
                    View popupView = LayoutInflater.from(IdentifyActivity.this).inflate(R.layout.dialog_avatar, null);

                    // attach linear layout
                    final LinearLayout linearLayout = popupView.findViewById(R.id.dialog_layout_avatars);

                    // tmp vars
                    TextView tText;
                    // params and line_params are reused for each new cell and row.
                    LinearLayout.LayoutParams params;
                    // This local ivAvatar shadows the field within this method, so the cells built
                    // below never replace the page's avatar view.
                    ImageView ivAvatar;

                    // level 1 header
                    LinearLayout tmp_line = new LinearLayout(IdentifyActivity.this);
                    // One set of match-parent, wrap-content parameters serves every header and row
                    // line.
                    LinearLayout.LayoutParams line_params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
                    tmp_line.setOrientation(LinearLayout.HORIZONTAL);
                    tmp_line.setLayoutParams(line_params);
                    tText = new TextView(IdentifyActivity.this);
                    // The level 1 header is always added first; if the lowest level in the list is
                    // higher, the loop then adds a divider and that level's header right after it.
                    tText.setText(DataHolder.res.getString(R.string.msg_info_level) + " 1");
                    tmp_line.addView(tText);
                    // Headers and rows are stacked in the vertical layout in the order they are
                    // created.
                    linearLayout.addView(tmp_line);

                    // create table
                    Boolean google_available = false;
                    // currLine stays null until the first key opens a row.
                    LinearLayout currLine = null;
                    // Starts at 1 to match the header already added above.
                    int level = 1;
                    // Number of cells in the current row, including the Google cell in the first
                    // row.
                    int cell = 0;
                    // Keys arrive sorted by level, so each level forms one contiguous block with
                    // its own header.
                    for (String key : keys)
                    {
                        // end line (4 figures per line)
                        if (cell == 4)
                        {
                            // A full row is attached only when a fifth cell is about to be placed,
                            // so the last row of a level may hold fewer than four cells.
                            linearLayout.addView(currLine);
                            // Resetting to 0 makes the check below open a fresh row.
                            cell = 0;
                        }

                        // in case of level update
                        if (level != Integer.valueOf(avatars.get(key).getString("level")))
                        {
                            // end current line, unless it was already attached as a full line
                            if (cell != 0)
                            {
                                // When cell is 0 the previous row was already attached by the
                                // full-row check, and adding the same view twice would throw
                                // IllegalStateException because it already has a parent.
                                linearLayout.addView(currLine);
                            }

                            // setting new line
                            ImageView iv = new ImageView(IdentifyActivity.this);
                            // A thin, semi-transparent frame image is stretched across the width
                            // as a divider between levels.
                            iv.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.frame_003));
                            iv.setAdjustViewBounds(true);
                            iv.setImageAlpha(100);
                            iv.setScaleType(ImageView.ScaleType.FIT_XY);
                            // TableRow.LayoutParams extends LinearLayout.LayoutParams, so the
                            // vertical LinearLayout accepts it; the height is 10 pixels.
                            TableRow.LayoutParams p = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 10);
                            p.span = 8;
                            iv.setLayoutParams(p);
                            linearLayout.addView(iv);

                            // setting next level
                            level = Integer.valueOf(avatars.get(key).getString("level"));
                            tmp_line = new LinearLayout(IdentifyActivity.this);
                            tmp_line.setOrientation(LinearLayout.HORIZONTAL);
                            tmp_line.setLayoutParams(line_params);
                            tText = new TextView(IdentifyActivity.this);
                            tText.setText(DataHolder.res.getString(R.string.msg_info_level) + " " + level);
                            tmp_line.addView(tText);
                            // The header is attached before any row of the new level, keeping the
                            // order header, rows.
                            linearLayout.addView(tmp_line);

                            // reinit cell to 0
                            cell = 0;
                        }

                        // new line (4 figures per line)
                        if (cell == 0)
                        {
                            // Rows are horizontal lines sharing the header's layout parameters.
                            currLine = new LinearLayout(IdentifyActivity.this);
                            currLine.setOrientation(LinearLayout.HORIZONTAL);
                            currLine.setLayoutParams(line_params);
                        }

                        // create cell
                        int imgSize = rootContainer.getWidth() < rootContainer.getHeight() ? rootContainer.getWidth() / 5 : rootContainer.getHeight() / 5;
                        // Square cells keep figures and the Google picture at the same size.
                        params = new LinearLayout.LayoutParams(imgSize,imgSize);
                        // Only horizontal margins are set, so rows touch vertically.
                        params.setMargins(imgSize / 24,0,imgSize / 24,0);

                        // display google avatar once, as first cell
                        if (!google_available)
                        {
                            // create google avatar frame and attach to screen
                            RelativeLayout googleFrame = new RelativeLayout(IdentifyActivity.this);
                            // The frame and the picture share the same square size so the logo can
                            // be pinned inside.
                            googleFrame.setLayoutParams(params);


                            // get google profile picture and create image view
                            File directory = cw.getDir(".", Context.MODE_PRIVATE);
                            // Same cached file as the one loaded in onCreate.
                            File f = new File(directory,"googleAvatar");
                            ImageView gimg = new ImageView(IdentifyActivity.this);
                            gimg.setScaleType(ImageView.ScaleType.FIT_XY);
                            gimg.setLayoutParams(params);
                            // FIT_XY stretches the profile picture to fill the square.
                            gimg.setImageBitmap(BitmapFactory.decodeFile(f.toString()));

                            // attach google profile picture to google frame
                            googleFrame.addView(gimg);

                            // create and attach google logo to google frame
                            ImageView glogo = new ImageView(IdentifyActivity.this);
                            // The logo is one sixth of a cell; for a 216 pixel cell that is 36
                            // pixels, pinned to the bottom right corner.
                            RelativeLayout.LayoutParams gparams = new RelativeLayout.LayoutParams(imgSize / 6,imgSize / 6);
                            gparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                            gparams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            glogo.setLayoutParams(gparams);
                            glogo.setAdjustViewBounds(true);
                            glogo.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                            glogo.setImageResource(R.drawable.google);
                            googleFrame.addView(glogo);

                            // attach google frame to screen
                            currLine.addView(googleFrame);

                            // display border for google avatar if selected
                            if (avatarType.equals("google"))
                            {
                                gimg.setBackgroundResource(R.drawable.border_large_blue);
                                ivCurrent = gimg;
                                newAvatar = "0";
                            }

                            // on click define google avatar if not already defined
                            gimg.setOnClickListener(new View.OnClickListener()
                            {
                                // Moves the selection border to the Google picture and records "0"
                                // as the pending choice.
                                public void onClick(View v)
                                {
                                    // Tapping the already pending Google cell does nothing.
                                    if (!newAvatar.equals("0"))
                                    {
                                        // attach blue border to view
                                        v.setBackgroundResource(R.drawable.border_large_blue);

                                        // remove background from current imageView
                                        ivCurrent.setBackgroundResource(0);

                                        // attach new ImageView
                                        ivCurrent = (ImageView) v;

                                        // update newAvatar
                                        newAvatar = "0";
                                    }
                                }
                            });

                            // avatar has already been displayed
                            google_available = true;

                            // update number of cell in line
                            cell++;
                        }

                    	// create cell and subcells
                        ivAvatar = new ImageView(IdentifyActivity.this);
                        // Figures are scaled inside their square without distortion.
                        ivAvatar.setAdjustViewBounds(true);
                        ivAvatar.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        ivAvatar.setLayoutParams(params);
                        // Cells are added to the row before their image is loaded, so asynchronous
                        // downloads fill them in place.
                        currLine.addView(ivAvatar);

                        // add or remove border to identify selected avatar
                        final String curAvatar = avatars.get(key).toString();

                        // A figure is preselected only when the active choice is a figure and both
                        // id and type match, since ids alone can repeat across types.
                        if (avatarType.equals("dixe") && avatars.get(key).getString("id").equals(avatarId) && avatars.get(key).getString("type").equals(avatarType2))
                        {
                            ivAvatar.setBackgroundResource(R.drawable.border_large_blue);
                            // Logs when the figure preselection is applied.
                            Log.d("IdentifyActivity", "set ivCurrent");
                            ivCurrent = ivAvatar;
                            // newAvatar holds the figure's JSON text, so comparing it with
                            // curAvatar in the click handler detects whether this cell is already
                            // pending.
                            newAvatar = curAvatar;
                        }

                        // define colour or black and white depending on figure being available of not
                        if (1 < Integer.parseInt(avatars.get(key).getString("level")))
                        {
                            // Figures above level 1 are shown in greyscale with saturation 0 and
                            // get no click listener, so they cannot be chosen.
                            ColorMatrix matrix = new ColorMatrix();
                            matrix.setSaturation(0);
                            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                            ivAvatar.setColorFilter(filter);
                        }
                        else
                        {
                            // Only level 1 (or lower) figures are selectable.
                            ivAvatar.setOnClickListener(new View.OnClickListener()
                            {
                                public void onClick(View v)
                                {
                                    // avatar is updated
                                    if (!curAvatar.equals(newAvatar))
                                    {
                                        // attach blue border to view
                                        v.setBackgroundResource(R.drawable.border_large_blue);

                                        // remove background from current imageView
                                        ivCurrent.setBackgroundResource(0);
                                        // Logs each time the border is moved away from the
                                        // previous cell.
                                        Log.d("IdentifyActivity", "delete ivCurrent Background");

                                        // attach new ImageView
                                        ivCurrent = (ImageView) v;

                                        // update current avatar
                                        newAvatar = curAvatar;
                                    }
                                }
                            });
                        }

                    	// getting avatar image
                        File directory = cw.getDir(avatars.get(key).getString("type"), Context.MODE_PRIVATE);
                        // Cache path is the type directory plus the id as file name, as written by
                        // ImageCallTask.
                        File f = new File(directory,avatars.get(key).getString("id"));

                        // check if cached image exists
                        Boolean loadedFromCache = false;
                        // A cached file counts only if it decodes to a bitmap; an empty or corrupt
                        // file falls through to a fresh download.
                        if (f.exists())
                        {
                            if (BitmapFactory.decodeFile(f.toString()) != null)
                            {
                                // The file is decoded a second time here to set the image.
                                ivAvatar.setImageBitmap(BitmapFactory.decodeFile(f.toString()));
                                loadedFromCache = true;
                            }
                        }

                        // call network to load image
                        if (!loadedFromCache)
                        {
                            // Uncached figures are fetched only when connected; otherwise an error
                            // dialog is shown for each missing image.
                            if (DataHolder.connected)
                            {
                                // retrieve image from server
                                Hashtable<String, Object> params1 = new Hashtable<String, Object>();
                                // The task receives the media path, id and type for the cache
                                // location, and the cell view to fill once the bitmap arrives.
                                params1.put("figureImage", avatars.get(key).getString("url"));
                                params1.put("figureId", avatars.get(key).getString("id"));
                                params1.put("figureType", avatars.get(key).getString("type"));
                                params1.put("imageView", ivAvatar);
                                // The thread pool lets several figure downloads run in parallel.
                                new ImageCallTask(IdentifyActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params1);
                            }
                            else
                            {
                                // error management when disconnected
                                new android.support.v7.app.AlertDialog.Builder(IdentifyActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                // Confirming navigates back through goHistory.
                                                goHistory(IdentifyActivity.this);
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        }

                        // update number of cell in line
                        cell++;
                    }

                    // attach last line to table
                    linearLayout.addView(currLine);

                    // attach linear layout to dialog builder
                    dialog.setView(popupView);

                    // The dialog is shown only after every row has been attached to the layout.
                    dialog.show();
                }
            }
            catch (Exception error)
            {
                // Any failure while building the dialog, such as a missing JSON field, is only
                // logged and no picker appears.
                error.printStackTrace();
            }
        }
    }

    // class to download an avatar image and cache it
    private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable>
    {
        /**
         * Context used to reach the private cache directories.
         */
        private Context mContext;

        /**
         * Takes the activity so the cache location matches the one the picker reads.
         */
        public ImageCallTask(Context context)
        {
            mContext = context;
        }

        /**
         * Nothing runs before the download.
         */
        protected void onPreExecute() {}

        /**
         * Downloads one figure image, stores it as PNG in the type/id cache file and returns the
         * bitmap with its target view, or marks a network failure.
         */
        @Override
        protected Hashtable doInBackground(Hashtable... params)
        {
            // The result carries "imageView" and either "img" or "network_failure".
            Hashtable<String, Object> result = new Hashtable<String, Object>();

            // Only the first parameter table is used.
            Hashtable<String, Object> curParams = params[0];

            try
            {
                // user icon
                result.put("imageView", (ImageView)curParams.get("imageView"));

                // save params from previous function
                String figureImage = (String)curParams.get("figureImage");
                // The id becomes the cache file name.
                String figureId = (String)curParams.get("figureId");
                String figureType = (String)curParams.get("figureType");

                // define file path
                ContextWrapper cw = new ContextWrapper(mContext);
                // Same directory layout as the picker uses for reading.
                File directory = cw.getDir(figureType, Context.MODE_PRIVATE);
                File f = new File(directory, figureId);

                // download image
                String img_url = DataHolder.dixeIO + "/dixes-media/" + figureImage;
                // IOExceptions from the download or the file write are reported as a network
                // failure; other errors reach the outer catch and are only logged.
                try
                {
                    Bitmap b;
                    // For an HTTP image URL getContent yields an InputStream; try-with-resources
                    // closes it after decoding.
                    try (InputStream is = (InputStream)new URL(img_url).getContent())
                    {
                        b = BitmapFactory.decodeStream(is);
                    }
                    // The output stream is closed even when compress fails; the quality value 100
                    // has no effect for PNG.
                    try (FileOutputStream out = new FileOutputStream(f))
                    {
                        b.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }
                    // The bitmap is handed to onPostExecute so the cell shows it without reading
                    // the file again.
                    result.put("img", b);
                }
                catch (IOException error)
                {
                    error.printStackTrace();
                    result.put("network_failure","true");
                }
            }
            catch (Exception error)
            {
                error.printStackTrace();
            }

            // The table always contains the target view, taken before any download step could
            // fail.
            return result;
        }

        /**
         * Runs on the UI thread; failures show a dialog, one for each failed image, and success
         * puts the bitmap into the cell.
         */
        @Override
        protected void onPostExecute(Hashtable result)
        {
            try
            {
                // error case
                if (result.containsKey("network_failure"))
                {
                    // error management
                    new android.support.v7.app.AlertDialog.Builder(IdentifyActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface arg0, int arg1)
                                {
                                    // Confirming navigates back through goHistory.
                                    goHistory(IdentifyActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

                // success case
                else
                {
                    // put img to view
                    ((ImageView)result.get("imageView")).setImageBitmap((Bitmap)result.get("img"));
                }
            }
            catch (Exception error)
            {
                error.printStackTrace();
            }
        }

        /**
         * Declared with String rather than the task's Void progress type.
         */
        protected void onProgressUpdate(String... msg) {}
    }

    // class to validate the form and create the user account
    private class ValidNameTask extends AsyncTask<Hashtable, Void, Hashtable>
    {
        // define context
        private Context mContext;

        /**
         * Holds the activity for reading and writing private files.
         */
        public ValidNameTask(Context context)
        {
            mContext = context;
        }

        /**
         * Shows the progress bar unless an attempt is already marked as working.
         */
        protected void onPreExecute()
        {
            // display progress bar
            if (!working)
            {
                pbGlobal.setVisibility(ProgressBar.VISIBLE);
            }
        }

        /**
         * Validates name and sponsor, copies the chosen picture to "myAvatar", makes sure the
         * account is connected and calls /create-user; the result table reports "validated" and
         * "result", plus "jCreate" or "network_failure".
         */
        @Override
        protected Hashtable doInBackground(Hashtable... params)
        {
            // getting String to validate
            Hashtable<String, String> infos = params[0];
            // Keys match those put by the create button listener.
            String name = infos.get("name");
            String sponsor = infos.get("sponsor");

            // response
            Hashtable<String, Object> result = new Hashtable<String, Object>();

            // context
            ContextWrapper cw = new ContextWrapper(mContext);

            // When a previous attempt is still marked working, nothing is done and the result
            // "working" is silently ignored by onPostExecute.
            if (!working)
            {
                // Set before validation, so even an invalid form marks an attempt; each failure
                // branch in onPostExecute must clear it.
                working = true;

                // pattern matching
                Pattern pName = Pattern.compile(NAME_PATTERN);
                Matcher mName = pName.matcher(name);
                Pattern mailName = Pattern.compile(MAIL_PATTERN);
                Matcher mSponsor = mailName.matcher(sponsor);

                // For example name "bob" with sponsor "" passes, while name "bob" with sponsor
                // "friend" fails because there is no @.
                if (mName.matches() && (mSponsor.matches() || sponsor.equals("")))
                {
                    // Validation passed; any later failure is reported through "result" instead.
                    result.put("validated", "true");

                    try
                    {
                        // begin get/copy google picture

                        // get avatar picture and copy into image
                        if (avatarType.equals("google"))
                        {
                            // definition of google avatar
                            File directory = cw.getDir(".", Context.MODE_PRIVATE);
                            // Both the target "myAvatar" and the source "googleAvatar" sit in the
                            // "." private directory.
                            File f = new File(directory,"myAvatar");
                            File from = new File(directory,"googleAvatar");

                            // copy google avatar into myAvatar file
                            try (InputStream inStream = new FileInputStream(from);
                                 OutputStream outStream = new FileOutputStream(f))
                            {
                                // Copies in 1024-byte chunks until read returns -1 at the end of
                                // the stream; a missing source throws and ends in the outer catch
                                // with "ko".
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = inStream.read(buffer)) > 0)
                                {
                                    outStream.write(buffer, 0, length);
                                }
                            }
                        }

                        // copy dixes picture into image
                        else
                        {
                            // definition of selected avatar
                            File directory = cw.getDir(avatarType2, Context.MODE_PRIVATE);
                            // The figure's cached file is located from the type and id saved when
                            // the picker choice was validated.
                            File from = new File(directory,avatarId);
                            File directory2 = cw.getDir(".", Context.MODE_PRIVATE);
                            File f = new File(directory2,"myAvatar");

                            // copy avatar into myAvatar file
                            try (InputStream inStream = new FileInputStream(from);
                                 OutputStream outStream = new FileOutputStream(f))
                            {
                                // Same chunked copy as for the Google picture, into the shared
                                // "myAvatar" file.
                                byte[] buffer = new byte[1024];
                                int length;
                                while ((length = inStream.read(buffer)) > 0)
                                {
                                    outStream.write(buffer, 0, length);
                                }
                            }
                        }
                        // end get/copy google picture

                        // create user
                        JSONObject jCreate = null;

                        // Carries the token sent with /create-user.
                        Hashtable<String, String> headers = new Hashtable<String, String>();

                        // Provisional value; the failure paths below overwrite it with "ko".
                        result.put("result", "ok");

                        // reconnect if needed
                        if (!DataHolder.connected || (DataHolder.account == null))
                        {
                            // A reconnect is tried only when the app is connected but has no
                            // account; with no connection the check below yields "ko" without
                            // "network_failure", which onPostExecute answers with the
                            // unknown-action dialog that closes the app.
                            try
                            {
                                // try to reconnect
                                if (DataHolder.connected && (DataHolder.account == null))
                                {
                                    reconnect();
                                }
                            }
                            catch(Exception error)
                            {
                                // A "network_failure" entry makes onPostExecute show the network
                                // dialog, which leads back through goHistory.
                                result.put("network_failure", error.getMessage());
                                result.put("result", "ko");
                            }
                        }

                        // Checked again after the reconnect attempt, so a reconnect that left no
                        // account also ends here.
                        if (!DataHolder.connected || (DataHolder.account == null))
                        {
                            result.put("result", "ko");
                        }

                        else
                        {
                            // The account's id token authenticates the request.
                            headers.put("jwt-token",  DataHolder.account.getIdToken());

                            if (avatarType.equals("google"))
                            {
                                try
                                {
                                    // signing-up with google
                                    jCreate = getJSONObjectFromURI("/create-user?name=" + URLEncoder.encode(name, "UTF-8") + "&sponsor=" + URLEncoder.encode(sponsor, "UTF-8") + "&avatarType=google&locale=" + Locale.getDefault().toString(), headers);
                                    // On "token_timeout" the session is renewed with
                                    // simpleReconnect, the token refreshed and the same request
                                    // sent once more; a second timeout is not retried.
                                    if (jCreate.optString("result").equals("token_timeout"))
                                    {
                                        // Logged under a tag other than this class's.
                                        Log.d("MainActivity", "disconnected");
                                        simpleReconnect();
                                        headers.put("jwt-token",  DataHolder.account.getIdToken());
                                        // Identical query to the first attempt, now with the
                                        // refreshed token.
                                        jCreate = getJSONObjectFromURI("/create-user?name=" + URLEncoder.encode(name, "UTF-8") + "&sponsor=" + URLEncoder.encode(sponsor, "UTF-8") + "&avatarType=google&locale=" + Locale.getDefault().toString(), headers);
                                    }
                                }
                                catch(Exception error)
                                {
                                    // Any request failure leaves jCreate null and marks the
                                    // attempt as a network failure.
                                    result.put("network_failure", error.getMessage());
                                    result.put("result", "ko");
                                }
                            }
                            else
                            {
                                try
                                {
                                    // signing-up with dixe picture
                                    jCreate = getJSONObjectFromURI("/create-user?name=" + URLEncoder.encode(name, "UTF-8") + "&sponsor=" + URLEncoder.encode(sponsor, "UTF-8") + "&avatarType=dixe&avatarType2=" + avatarType2 + "&avatarId=" + avatarId + "&url=" + URLEncoder.encode(avatarUrl, "UTF-8") + "&locale=" + Locale.getDefault().toString(), headers);
                                    // Same single retry on "token_timeout" for the figure variant
                                    // of the request.
                                    if (jCreate.optString("result").equals("token_timeout"))
                                    {
                                        // Logged under a tag other than this class's.
                                        Log.d("MainActivity", "disconnected");
                                        simpleReconnect();
                                        headers.put("jwt-token",  DataHolder.account.getIdToken());
                                        // Name, sponsor and url are URL-encoded; avatarType2 and
                                        // avatarId are inserted as they are.
                                        jCreate = getJSONObjectFromURI("/create-user?name=" + URLEncoder.encode(name, "UTF-8") + "&sponsor=" + URLEncoder.encode(sponsor, "UTF-8") + "&avatarType=dixe&avatarType2=" + avatarType2 + "&avatarId=" + avatarId + "&url=" + URLEncoder.encode(avatarUrl, "UTF-8") + "&locale=" + Locale.getDefault().toString(), headers);
                                    }
                                }
                                catch(Exception error)
                                {
                                    // Same handling as the Google request: jCreate stays null and
                                    // the failure is reported.
                                    result.put("network_failure", error.getMessage());
                                    result.put("result", "ko");
                                }
                            }

                            // jCreate is null only after a failed request, which already set "ko"
                            // and "network_failure".
                            if (jCreate != null)
                            {
                                // user has correctly been created
                                if (jCreate.getString("result").equals("ok"))
                                {
                                    // The chosen name is stored globally only when the server
                                    // confirms the creation.
                                    DataHolder.name = name;
                                }

                                // download google avatar if no avatar is stored
                                String profileUrl = DataHolder.account.getPhotoUrl() == null ? null : DataHolder.account.getPhotoUrl().toString();

                                // myAvatar file and associated input stream
                                File directory = cw.getDir(".", Context.MODE_PRIVATE);
                                // Same "myAvatar" file the copy above wrote.
                                File f = new File(directory,"myAvatar");
                                // The profile photo is downloaded only when "myAvatar" is absent
                                // or does not decode, such as after copying a source that held no
                                // image data.
                                if (profileUrl != null && (!f.exists() || (BitmapFactory.decodeFile(f.toString()) == null)))
                                {
                                    // download image
                                    try (InputStream is = (InputStream)new URL(profileUrl).getContent())
                                    {
                                        // A stream that is not an image yields null and nothing is
                                        // written.
                                        Bitmap b = BitmapFactory.decodeStream(is);
                                        if (b != null)
                                        {
                                            try (FileOutputStream outStream = new FileOutputStream(f))
                                            {
                                                // The photo replaces "myAvatar" as PNG; the stream
                                                // is closed by try-with-resources.
                                                b.compress(Bitmap.CompressFormat.PNG, 100, outStream);
                                            }
                                        }
                                    }
                                }

                                // The server's response is passed on so onPostExecute can tell
                                // success from the sponsor error code 2 or other failures.
                                result.put("jCreate", jCreate);

                                // "ok" here means the request completed; whether the account was
                                // created is read from jCreate.
                                result.put("result", "ok");
                            }
                        }
                    }
                    catch (Exception error)
                    {
                        // Any other error, such as a failed file copy or photo download, ends as
                        // "ko" without "network_failure".
                        error.printStackTrace();
                        result.put("result", "ko");
                    }
                }

                // name and mail is not correct
                else
                {
                    // The name check takes priority: an invalid name and an invalid mail give
                    // "name"; a valid name with a non-empty, non-matching sponsor gives "mail", so
                    // one of the two is always set.
                    if (!mName.matches())
                    {
                        // name does not correspond to validation pattern
                        result.put("validated", "name");
                    }
                    else if (!mSponsor.matches())
                    {
                        // sponsor mail does not correspond to validation pattern
                        result.put("validated", "mail");
                    }
                }
            }

            // currently creating an account for user
            else
            {
                // Marked as validated so onPostExecute reaches the "working" branch and does
                // nothing.
                result.put("result", "working");
                result.put("validated", "true");
            }

            // The table is read on the UI thread by onPostExecute.
            return result;
        }

        /**
         * Turns the result into navigation or a dialog, and on every failure path clears working,
         * hides the progress bar and restores the create button.
         */
        protected void onPostExecute(Hashtable result)
        {
            // Errors here, such as a missing key or a failed cast, are handled by the catch at the
            // end.
            try
            {
                // test if network failing
                if ("ko".equals(result.get("result")) && result.containsKey("network_failure"))
                {
                    // network error case
                    network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);

                    // The general page error is the default; exact failure texts "network" or
                    // "google" select more specific messages.
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("network"))
                    {
                        network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
                    }
                    if (result.containsKey("network_failure") && result.get("network_failure").equals("google"))
                    {
                        network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
                    }

                    // popup window displaying information message
                    new AlertDialog.Builder(IdentifyActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(network_msg)
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface arg0, int arg1)
                                {
                                    // Confirming navigates back through goHistory; working is not
                                    // cleared on this path.
                                    goHistory(IdentifyActivity.this);
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }

                // success case
                else
                {
                    // display error message
                    if (result.get("validated").equals("true"))
                    {
                        // "ko" without "network_failure" covers a missing connection, a failed
                        // copy or another error after validation.
                        if (result.get("result").equals("ko"))
                        {
                            // Cleared before the dialog, although confirming it closes the app.
                            working = false;

                            // hide progress bar
                            pbGlobal.setVisibility(ProgressBar.INVISIBLE);

                            // error management
                            new AlertDialog.Builder(IdentifyActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                                    {
                                        public void onClick(DialogInterface arg0, int arg1)
                                        {
                                            // Leaves the app, as for the disconnected case in
                                            // onCreate.
                                            finishAffinity();
                                        }
                                    })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                        else if(result.get("result").equals("working"))
                        {
                            // do nothing
                        }
                        else
                        {
                            // Server confirmed: WelcomeActivity opens with firstConnection set,
                            // while working stays true, the progress bar stays visible and this
                            // activity is not finished.
                            if (((JSONObject)result.get("jCreate")).getString("result").equals("ok"))
                            {
                                // go to welcome page
                                Intent curP = new Intent(IdentifyActivity.this, WelcomeActivity.class);
                                // Boolean extra, unlike the string extra used on the way back to
                                // login.
                                curP.putExtra("firstConnection", true);
                                startActivity(curP);
                            }
                            else if (((JSONObject)result.get("jCreate")).has("code") && (((JSONObject)result.get("jCreate")).getInt("code") == 2))
                            {
                                // Server code 2 is answered with the sponsor problem message; the
                                // form stays open so the user can correct the sponsor and retry.
                                working = false;

                                // hide progress bar
                                pbGlobal.setVisibility(ProgressBar.INVISIBLE);

                                // load create identity img
                                ivCreate.setImageResource(R.drawable.bouton_vert);

                                // problem with sponsor
                                new AlertDialog.Builder(IdentifyActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_problemAccountSponsor))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                // do nothing
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                            else
                            {
                                // Any other server answer shows the generic creation failure and
                                // allows a new attempt.
                                working = false;

                                // hide progress bar
                                pbGlobal.setVisibility(ProgressBar.INVISIBLE);

                                // load create identity img
                                ivCreate.setImageResource(R.drawable.bouton_vert);

                                // unknown creation error
                                new AlertDialog.Builder(IdentifyActivity.this)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_problemAccountCreation))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                                        {
                                            public void onClick(DialogInterface arg0, int arg1)
                                            {
                                                // do nothing
                                            }
                                        })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        }
                    }
                    else if ((result.get("validated").equals("name")))
                    {
                        // working was set at the start of doInBackground even for invalid input,
                        // so it is cleared here or later taps would be answered "working" and
                        // ignored.
                        working = false;

                        // hide progress bar
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);

                        // load create identity img
                        ivCreate.setImageResource(R.drawable.bouton_vert);

                        // name does not correspond to validation pattern
                        new AlertDialog.Builder(IdentifyActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_problemAccountName))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface arg0, int arg1)
                                    {
                                        // do nothing
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                    else if ((result.get("validated").equals("mail")))
                    {
                        // Same reset as for an invalid name, followed by the sponsor mail message.
                        working = false;

                        // hide progress bar
                        pbGlobal.setVisibility(ProgressBar.INVISIBLE);

                        // load create identity img
                        ivCreate.setImageResource(R.drawable.bouton_vert);

                        // sponsor mail does not correspond to validation pattern
                        new AlertDialog.Builder(IdentifyActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_info_problemAccountSponsorMail))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                                {
                                    public void onClick(DialogInterface arg0, int arg1)
                                    {
                                        // do nothing
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }
            }
            catch (Exception error)
            {
                // Reached when processing the result fails; the page is reset and the
                // unknown-action dialog offers only an exit.
                error.printStackTrace();

                try
                {
                    // Cleared first so the reset holds even if showing the dialog fails.
                    working = false;

                    // hide progress bar
                    pbGlobal.setVisibility(ProgressBar.INVISIBLE);

                    // load create identity img
                    ivCreate.setImageResource(R.drawable.bouton_vert);

                    // unknown error case
                    new AlertDialog.Builder(IdentifyActivity.this)
                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                            .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                            {
                                public void onClick(DialogInterface arg0, int arg1)
                                {
                                    finishAffinity();
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_info)
                            .show();
                }
                catch (Exception e)
                {
                    // quit application in case on unknown error
                    e.printStackTrace();
                    // Last resort when even the error dialog cannot be shown: the app is closed
                    // directly.
                    finishAffinity();
                    return;
                }
            }
        }

        /**
         * Declared with String rather than the task's Void progress type.
         */
        protected void onProgressUpdate(String... msg) {}
    }
}
