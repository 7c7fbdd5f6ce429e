/*
 * Runs a first-login tutorial as a tap-driven sequence of screens inside one activity, then ends
 * on a menu that opens login, two web links or a guided first game. onCreate reads an optional
 * starting step from the launching intent and shows an info dialog if DataHolder reports no
 * connection. It then binds and styles every view, using fonts supplied by the parent class, and
 * calls changeStep once to draw the first screen. Every later screen is drawn by changeStep, which
 * reads and advances the shared step field. Taps on the dialog texts and the blaireau image move
 * forward in order, answer buttons jump to a chosen branch, and the skip text jumps straight to
 * the final menu.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class FirstLoginActivity extends ParentActivity {
    /**
     * Holds the same view as the final local iBackground found again in onCreate; both come from
     * R.id.image_background.
     */
    private ImageView iBackground;
    private ProgressBar pbGlobal;
    /**
     * Three bubble pairs, each an image plus a text. changeStep shows pair 3 on steps 0, 1 and 8,
     * pair 1 on the final menu and pair 2 on every other screen, hiding the others as it goes.
     */
    private ImageView blaireau;
    private ImageView ivDialog;
    private ImageView ivDialog2;
    private ImageView ivDialog3;
    private TextView tvDialog;
    private TextView tvDialog2;
    private TextView tvDialog3;
    /**
     * Picture slots reused with different drawables from screen to screen; image4 is only ever
     * hidden in this class, and image5 appears only on step 9.
     */
    private ImageView ivImage1;
    private ImageView ivImage2;
    private ImageView ivImage3;
    private ImageView ivImage4;
    private ImageView ivImage5;
    /**
     * Answer buttons and their labels: yes leads to step 5, no to step 6 and unknown to step 7;
     * after the unknown branch only yes and no are offered again.
     */
    private ImageView ivNFCYes;
    private ImageView ivNFCNo;
    private ImageView ivNFCUnknown;
    private TextView tvNFCYes;
    private TextView tvNFCNo;
    private TextView tvNFCUnknown;
    /**
     * Final menu buttons and labels, all made visible together on step 20.
     */
    private ImageView ivDixes;
    private ImageView ivGames;
    private ImageView ivLogin;
    private ImageView ivPlay;
    private TextView tvDixes;
    private TextView tvGames;
    private TextView tvLogin;
    private TextView tvPlay;
    /**
     * Tapping it jumps to step 20; it is hidden once that menu is drawn.
     */
    private TextView tvSkip;

    private boolean working = false;
    /**
     * Current tutorial position. changeStep draws the screen for this value and then, in most
     * branches, stores the next one. -1 is the intro; 0 to 4 run in order; 4 waits for an answer
     * that sets 5, 6 or 7; 7 leads to 8, which waits for yes or no; 5 and 6 both lead to 9; 9
     * leads to 20, the final menu. Any other value matches no branch, so changeStep then draws
     * nothing and only skip still works.
     */
    private int step = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_login);

        // An optional int extra "step" lets the caller open the tutorial at any screen. Without it
        // step stays -1 and the intro is shown; for example, step=20 opens the final menu
        // directly.
        Bundle extras = getIntent().getExtras();
        if(extras != null)
        {
            if(extras.containsKey("step"))
                step = extras.getInt("step");
        }

        // The dialog does not stop the rest of onCreate, so the views below are still set up
        // behind it. Pressing OK calls finishAffinity, which finishes this activity and those
        // below it in the task that share its affinity.
        if(!DataHolder.connected)
        {
            new AlertDialog.Builder(this)
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(DataHolder.res.getString(R.string.msg_error_appKO))
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finishAffinity();
                        }

                    })
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();
        }

        // Every id must exist in activity_first_login; a missing one yields null, and the
        // setTypeface or listener calls that follow would then throw.
        blaireau = (ImageView) findViewById(R.id.blaireau);
        ivImage1 = (ImageView) findViewById(R.id.image1);
        ivImage2 = (ImageView) findViewById(R.id.image2);
        ivImage3 = (ImageView) findViewById(R.id.image3);
        ivImage4 = (ImageView) findViewById(R.id.image4);
        ivImage5 = (ImageView) findViewById(R.id.image5);

        ivDialog = (ImageView) findViewById(R.id.dialog);
        ivDialog2 = (ImageView) findViewById(R.id.dialog2);
        ivDialog3 = (ImageView) findViewById(R.id.dialog3);
        tvDialog = (TextView) findViewById(R.id.dialog_txt);
        // font_quicksand_bold, font_quicksand and font_grunge are not declared here; they come
        // from the parent class.
        tvDialog.setTypeface(font_quicksand_bold);
        tvDialog2 = (TextView) findViewById(R.id.dialog2_txt);
        tvDialog2.setTypeface(font_quicksand_bold);
        tvDialog3 = (TextView) findViewById(R.id.dialog3_txt);
        tvDialog3.setTypeface(font_quicksand_bold);

        ivNFCYes = (ImageView) findViewById(R.id.button_nfc_yes);
        ivNFCNo = (ImageView) findViewById(R.id.button_nfc_no);
        ivNFCUnknown = (ImageView) findViewById(R.id.button_nfc_unknown);
        ivDixes = (ImageView) findViewById(R.id.button_dixes);
        tvDixes = (TextView) findViewById(R.id.button_dixesTxt);
        ivGames = (ImageView) findViewById(R.id.button_games);
        tvGames = (TextView) findViewById(R.id.button_gamesTxt);
        ivLogin = (ImageView) findViewById(R.id.button_login);
        tvLogin = (TextView) findViewById(R.id.button_loginTxt);
        ivPlay = (ImageView) findViewById(R.id.button_play);
        tvPlay = (TextView) findViewById(R.id.button_playTxt);
        tvSkip = (TextView) findViewById(R.id.skip);
        tvSkip.setTypeface(font_quicksand);

        tvNFCYes = (TextView) findViewById(R.id.button_nfc_yesTxt);
        tvNFCNo = (TextView) findViewById(R.id.button_nfc_noTxt);
        tvNFCUnknown = (TextView) findViewById(R.id.button_nfc_unknownTxt);
        tvNFCYes.setTypeface(font_grunge);
        tvNFCNo.setTypeface(font_grunge);
        tvNFCUnknown.setTypeface(font_grunge);
        tvDixes.setTypeface(font_grunge);
        tvGames.setTypeface(font_grunge);
        tvLogin.setTypeface(font_grunge);
        tvPlay.setTypeface(font_grunge);
        tvNFCYes.setTextColor(Color.parseColor("#ffffff"));
        tvNFCNo.setTextColor(Color.parseColor("#ffffff"));
        tvNFCUnknown.setTextColor(Color.parseColor("#ffffff"));
        tvDixes.setTextColor(Color.parseColor("#ffffff"));
        tvGames.setTextColor(Color.parseColor("#ffffff"));
        tvLogin.setTextColor(Color.parseColor("#ffffff"));
        tvPlay.setTextColor(Color.parseColor("#ffffff"));

        pbGlobal = (ProgressBar) findViewById(R.id.global_progressbar);
        // Hidden at creation; nothing in this class makes it visible again.
        pbGlobal.setVisibility(View.INVISIBLE);
        iBackground = (ImageView) findViewById(R.id.image_background);

        TextView title = (TextView) findViewById(R.id.textView_title);
        title.setText(DataHolder.res.getString(R.string.msg_info_firstConnection));
        title.setTypeface(font_grunge);
        // The colour is #AARRGGBB: alpha 0x99, 153 of 255 or about 60% opaque, over a dark red.
        // The shadow has blur radius 10 and is offset 5 px right and 5 px down.
        title.setTextColor(Color.parseColor("#99660000"));
        title.setShadowLayer(10, 5, 5, Color.GRAY);

        // Same view as the iBackground field, looked up again into a final local that is handed to
        // both inherited helpers below.
        final ImageView iBackground = (ImageView) findViewById(R.id.image_background);
        getBackground("page", "7000020", iBackground, "");
        getOptions(iBackground);

        // Each of the three bubble texts and the blaireau image advances the tutorial by one
        // screen when tapped. On steps 4 and 8, which leave step unchanged, a tap redraws the same
        // screen instead.
        tvDialog.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStep();
                    }
                });
        tvDialog2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStep();
                    }
                });
        tvDialog3.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStep();
                    }
                });
        blaireau.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        changeStep();
                    }
                });
        // Forcing step to 20 before drawing makes the final menu reachable from any screen,
        // including mid-branch. Answer buttons from earlier screens keep their listeners, but step
        // 20 hides them.
        tvSkip.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        step = 20;
                        changeStep();
                    }
                });

        // Draws the first screen: the intro for step -1, or whichever screen the intent's step
        // selected.
        changeStep();
    }

    // Shows the tutorial screen for the current step and moves on to the next one
    private void changeStep()
    {
        // step is assigned only at the end of each branch, so a failure partway through leaves
        // step unchanged and the next tap redraws the same screen.
        try
        {
            // The intro only turns bubble 2 on; the other bubbles keep whatever visibility the
            // layout gave them.
            if(step == -1)
            {
                ivDialog2.setVisibility(View.VISIBLE);
                tvDialog2.setVisibility(View.VISIBLE);
                tvDialog2.setText(DataHolder.res.getString(R.string.msg_info_firstLogin0));
                step = 0;
            }
            else if(step == 0)
            {
                // The first call asks the view's ViewPropertyAnimator for an instant shrink to 1%
                // size, and the second for a 4000 ms return to full size, so the picture grows
                // into view.
                ivImage3.animate().scaleY(0.01f).scaleX(0.01f).setDuration(0).start();
                ivImage3.animate().scaleY(1.0f).scaleX(1.0f).setDuration(4000).start();

                ivDialog.setVisibility(View.INVISIBLE);
                ivDialog2.setVisibility(View.INVISIBLE);
                tvDialog.setVisibility(View.INVISIBLE);
                tvDialog2.setVisibility(View.INVISIBLE);
                tvDialog3.setText(DataHolder.res.getString(R.string.msg_info_firstLogin1));
                ivDialog3.setVisibility(View.VISIBLE);
                tvDialog3.setVisibility(View.VISIBLE);

                ivImage3.setVisibility(View.VISIBLE);

                step = 1;
            }
            else if(step == 1)
            {
                // Only the text in the bubble already shown changes; the picture from step 0 stays
                // on screen.
                tvDialog3.setText(DataHolder.res.getString(R.string.msg_info_firstLogin2));
                step = 2;
            }
            else if(step == 2)
            {
                ivImage1.animate().scaleY(0.01f).scaleX(0.01f).setDuration(0).start();
                // Besides growing, image1 turns to 1440 degrees, four full turns in 4000 ms. The
                // rotation stays at 1440 afterwards, which looks the same as 0, so later
                // animations on image1 start from an upright picture.
                ivImage1.animate().scaleY(1.0f).scaleX(1.0f).rotation(1440.0f).setDuration(4000).start();

                ivDialog3.setVisibility(View.INVISIBLE);
                tvDialog3.setVisibility(View.INVISIBLE);
                ivDialog.setVisibility(View.INVISIBLE);
                tvDialog.setVisibility(View.INVISIBLE);

                tvDialog2.setText(DataHolder.res.getString(R.string.msg_info_firstLogin3));
                tvDialog2.setVisibility(View.VISIBLE);
                ivDialog2.setVisibility(View.VISIBLE);

                ivImage3.setVisibility(View.INVISIBLE);
                // The animator works on the view rather than the drawable, so setting the picture
                // after starting the animation still makes the new picture grow and spin.
                ivImage1.setImageResource(R.drawable.symboles);
                ivImage1.setVisibility(View.VISIBLE);

                step = 3;
            }
            else if(step == 3)
            {
                // Only the vertical scale is reset and animated, so image1 stretches out
                // vertically while its drawable is swapped to first_dixes.
                ivImage1.animate().scaleY(0.01f).setDuration(0).start();
                ivImage1.animate().scaleY(1.0f).setDuration(4000).start();
                ivImage1.setImageResource(R.drawable.first_dixes);
                tvDialog2.setText(DataHolder.res.getString(R.string.msg_info_firstLogin4));
                step = 4;
            }
            else if(step == 4)
            {
                // Step 4 asks a question: it hides image1 and shows the three answer buttons. step
                // is not changed here, so until a button is tapped each bubble tap redraws this
                // screen and attaches the same listeners again.
                ivDialog.setVisibility(View.INVISIBLE);
                ivDialog3.setVisibility(View.INVISIBLE);
                tvDialog.setVisibility(View.INVISIBLE);
                tvDialog3.setVisibility(View.INVISIBLE);

                tvDialog2.setText(DataHolder.res.getString(R.string.msg_info_firstLogin5));
                tvDialog2.setVisibility(View.VISIBLE);
                ivDialog2.setVisibility(View.VISIBLE);

                ivImage1.setVisibility(View.INVISIBLE);

                ivNFCYes.setVisibility(View.VISIBLE);
                ivNFCNo.setVisibility(View.VISIBLE);
                ivNFCUnknown.setVisibility(View.VISIBLE);
                tvNFCYes.setVisibility(View.VISIBLE);
                tvNFCNo.setVisibility(View.VISIBLE);
                tvNFCUnknown.setVisibility(View.VISIBLE);

                // Each answer button switches to the clicked drawable, sets its branch step and
                // draws that screen at once: yes gives 5, no gives 6, unknown gives 7.
                ivNFCYes.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivNFCYes.setImageResource(R.drawable.bouton_vert_clicked);
                                step = 5;
                                changeStep();
                            }
                        }
                );

                ivNFCNo.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivNFCNo.setImageResource(R.drawable.bouton_vert_clicked);
                                step = 6;
                                changeStep();
                            }
                        }
                );

                ivNFCUnknown.setOnClickListener(

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivNFCUnknown.setImageResource(R.drawable.bouton_vert_clicked);
                                step = 7;
                                changeStep();
                            }
                        }
                );


            }
            else if(step == 5)
            {
                // image1 starts 600 px right of its layout position and image2 600 px left of its
                // own; both slide back to 0 over 4000 ms, so they meet in place.
                ivImage1.animate().translationX(600).setDuration(0).start();
                ivImage1.animate().translationX(0).setDuration(4000).start();
                ivImage2.animate().translationX(-600).setDuration(0).start();
                ivImage2.animate().translationX(0).setDuration(4000).start();

                ivNFCYes.setVisibility(View.INVISIBLE);
                ivNFCNo.setVisibility(View.INVISIBLE);
                ivNFCUnknown.setVisibility(View.INVISIBLE);
                tvNFCYes.setVisibility(View.INVISIBLE);
                tvNFCNo.setVisibility(View.INVISIBLE);
                tvNFCUnknown.setVisibility(View.INVISIBLE);

                ivDialog.setVisibility(View.INVISIBLE);
                ivDialog3.setVisibility(View.INVISIBLE);

                tvDialog.setVisibility(View.INVISIBLE);
                tvDialog3.setVisibility(View.INVISIBLE);

                tvDialog2.setText(DataHolder.res.getString(R.string.msg_info_firstLogin6));
                ivDialog2.setVisibility(View.VISIBLE);
                tvDialog2.setVisibility(View.VISIBLE);

                ivImage3.setVisibility(View.INVISIBLE);
                ivImage1.setImageResource(R.drawable.first_scan);
                ivImage1.setVisibility(View.VISIBLE);
                ivImage2.setImageResource(R.drawable.first_code);
                ivImage2.setVisibility(View.VISIBLE);
                // The yes and no branches both continue to step 9.
                step = 9;
            }
            else if(step == 6)
            {
                // Same layout as step 5, with a second pair of pictures and no slide-in animation.
                ivNFCYes.setVisibility(View.INVISIBLE);
                ivNFCNo.setVisibility(View.INVISIBLE);
                ivNFCUnknown.setVisibility(View.INVISIBLE);
                tvNFCYes.setVisibility(View.INVISIBLE);
                tvNFCNo.setVisibility(View.INVISIBLE);
                tvNFCUnknown.setVisibility(View.INVISIBLE);

                ivDialog.setVisibility(View.INVISIBLE);
                ivDialog3.setVisibility(View.INVISIBLE);

                tvDialog.setVisibility(View.INVISIBLE);
                tvDialog3.setVisibility(View.INVISIBLE);

                tvDialog2.setText(DataHolder.res.getString(R.string.msg_info_firstLogin7));
                ivDialog2.setVisibility(View.VISIBLE);
                tvDialog2.setVisibility(View.VISIBLE);

                ivImage3.setVisibility(View.INVISIBLE);
                ivImage1.setImageResource(R.drawable.first_scan2);
                ivImage1.setVisibility(View.VISIBLE);
                ivImage2.setImageResource(R.drawable.first_code2);
                ivImage2.setVisibility(View.VISIBLE);
                step = 9;
            }
            else if(step == 7)
            {
                // The unknown branch shows first_nfc2 in image1, then moves to step 8, which asks
                // again.
                ivNFCUnknown.setVisibility(View.INVISIBLE);
                tvNFCUnknown.setVisibility(View.INVISIBLE);

                ivNFCYes.setVisibility(View.INVISIBLE);
                tvNFCYes.setVisibility(View.INVISIBLE);
                ivNFCNo.setVisibility(View.INVISIBLE);
                tvNFCNo.setVisibility(View.INVISIBLE);

                ivDialog3.setVisibility(View.INVISIBLE);
                ivDialog.setVisibility(View.INVISIBLE);
                tvDialog3.setVisibility(View.INVISIBLE);
                tvDialog.setVisibility(View.INVISIBLE);

                ivImage1.setImageResource(R.drawable.first_nfc2);
                ivImage1.setVisibility(View.VISIBLE);

                tvDialog2.setText(DataHolder.res.getString(R.string.msg_info_firstLogin8));
                ivDialog2.setVisibility(View.VISIBLE);
                tvDialog2.setVisibility(View.VISIBLE);

                step = 8;
            }
            else if(step == 8)
            {

                // Step 8 offers only yes and no again and rebinds them to steps 5 and 6; unknown
                // stays hidden from step 7. step stays 8, so taps on bubble 3 redraw this screen
                // until an answer is chosen.
                ivNFCYes.setVisibility(View.VISIBLE);
                tvNFCYes.setVisibility(View.VISIBLE);
                ivNFCNo.setVisibility(View.VISIBLE);
                tvNFCNo.setVisibility(View.VISIBLE);

                ivNFCYes.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivNFCYes.setImageResource(R.drawable.bouton_vert_clicked);
                                step = 5;
                                changeStep();
                            }
                        }
                );

                ivNFCNo.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivNFCNo.setImageResource(R.drawable.bouton_vert_clicked);
                                step = 6;
                                changeStep();
                            }
                        }
                );

                tvDialog2.setVisibility(View.INVISIBLE);
                ivDialog2.setVisibility(View.INVISIBLE);
                tvDialog3.setText(DataHolder.res.getString(R.string.msg_info_firstLogin9));
                ivDialog3.setVisibility(View.VISIBLE);
                tvDialog3.setVisibility(View.VISIBLE);

                ivImage1.setVisibility(View.INVISIBLE);
                // image3 now shows first_nfc; steps 5 and 6 hide it again.
                ivImage3.setImageResource(R.drawable.first_nfc);
                ivImage3.setVisibility(View.VISIBLE);

            }
            else if(step == 9)
            {

                // Step 9 clears every answer button and picture before showing image5 with the
                // info drawable.
                ivNFCUnknown.setVisibility(View.INVISIBLE);
                tvNFCUnknown.setVisibility(View.INVISIBLE);

                ivNFCYes.setVisibility(View.INVISIBLE);
                tvNFCYes.setVisibility(View.INVISIBLE);
                ivNFCNo.setVisibility(View.INVISIBLE);
                tvNFCNo.setVisibility(View.INVISIBLE);

                ivDialog3.setVisibility(View.INVISIBLE);
                ivDialog.setVisibility(View.INVISIBLE);
                tvDialog3.setVisibility(View.INVISIBLE);
                tvDialog.setVisibility(View.INVISIBLE);

                ivImage1.setVisibility(View.INVISIBLE);
                ivImage2.setVisibility(View.INVISIBLE);
                ivImage3.setVisibility(View.INVISIBLE);

                ivImage5.setImageResource(R.drawable.info);
                ivImage5.setVisibility(View.VISIBLE);

                // Chained scale animations that make the info image bounce
                Runnable bounce1 = new Runnable()
                {
                    public void run() {
                        // Each runnable builds the next stage and passes it as its end action, so
                        // the stages play in order even though they are written inside out.
                        Runnable bounce2 = new Runnable()
                        {
                            public void run() {
                                Runnable bounce3 = new Runnable()
                                {
                                    public void run() {
                                        Runnable bounce4 = new Runnable()
                                        {
                                            public void run() {
                                                ivImage5.animate().scaleX(1f).scaleY(1f).setDuration(300).start();
                                            }
                                        };
                                        ivImage5.animate().scaleX(1.2f).scaleY(1.2f).setDuration(400).withEndAction(bounce4).start();
                                    }
                                };
                                ivImage5.animate().scaleX(1f).scaleY(1f).setDuration(500).withEndAction(bounce3).start();
                            }
                        };
                        ivImage5.animate().scaleX(1.4f).scaleY(1.4f).setDuration(600).withEndAction(bounce2).start();
                    }
                };
                // Starts the bounce chain. image5 scales to 1 over 1000 ms, then to 1.4 over 600,
                // back to 1 over 500, to 1.2 over 400 and back to 1 over 300. Each stage starts
                // when the previous one ends, 2800 ms in total.
                ivImage5.animate().scaleX(1f).scaleY(1f).setDuration(1000).withEndAction(bounce1).start();

                tvDialog2.setText(DataHolder.res.getString(R.string.msg_info_firstLogin10));
                ivDialog2.setVisibility(View.VISIBLE);
                tvDialog2.setVisibility(View.VISIBLE);

                // The next tap on bubble 2 or the blaireau image opens the final menu.
                step = 20;
            }
            else if(step == 20)
            {

                // Skip is hidden here because it would only redraw this same screen.
                tvSkip.setVisibility(View.INVISIBLE);

                ivNFCYes.setVisibility(View.INVISIBLE);
                ivNFCNo.setVisibility(View.INVISIBLE);
                ivNFCUnknown.setVisibility(View.INVISIBLE);
                tvNFCYes.setVisibility(View.INVISIBLE);
                tvNFCNo.setVisibility(View.INVISIBLE);
                tvNFCUnknown.setVisibility(View.INVISIBLE);

                ivDialog2.setVisibility(View.INVISIBLE);
                ivDialog3.setVisibility(View.INVISIBLE);
                tvDialog2.setVisibility(View.INVISIBLE);
                tvDialog3.setVisibility(View.INVISIBLE);

                // Bubble 1 is the only bubble left, and tapping it calls changeStep again, which
                // stays on step 20. That redraw brings back the other menu buttons and the first
                // play listener, and resets this text. The play label and drawable changed by the
                // first play tap stay as they are.
                tvDialog.setText(DataHolder.res.getString(R.string.msg_info_firstLogin11));
                ivDialog.setVisibility(View.VISIBLE);
                tvDialog.setVisibility(View.VISIBLE);

                ivImage1.setVisibility(View.INVISIBLE);
                ivImage2.setVisibility(View.INVISIBLE);
                ivImage3.setVisibility(View.INVISIBLE);
                ivImage4.setVisibility(View.INVISIBLE);
                ivImage5.setVisibility(View.INVISIBLE);

                ivDixes.setVisibility(View.VISIBLE);
                tvDixes.setVisibility(View.VISIBLE);
                ivGames.setVisibility(View.VISIBLE);
                tvGames.setVisibility(View.VISIBLE);
                ivLogin.setVisibility(View.VISIBLE);
                tvLogin.setVisibility(View.VISIBLE);
                ivPlay.setVisibility(View.VISIBLE);
                tvPlay.setVisibility(View.VISIBLE);

                // Login opens IdentifyActivity without finishing this one, so going back returns
                // to the menu.
                ivLogin.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivLogin.setImageResource(R.drawable.bouton_vert_clicked);
                                Intent intent = new Intent(FirstLoginActivity.this, IdentifyActivity.class);
                                startActivity(intent);
                            }
                        }
                );

                // Games and dixes each switch to the clicked drawable and open the URI held in
                // R.string.dixe_games or R.string.dixe_shop with ACTION_VIEW.
                ivGames.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivGames.setImageResource(R.drawable.bouton_bleu_clicked);
                                Uri uri = Uri.parse(DataHolder.res.getString(R.string.dixe_games));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                );

                ivDixes.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivDixes.setImageResource(R.drawable.bouton_bleu_clicked);
                                Uri uri = Uri.parse(DataHolder.res.getString(R.string.dixe_shop));
                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                startActivity(intent);
                            }
                        }
                );

                // Play works in two stages. The first tap hides the other menu buttons, relabels
                // play with the literal "On'Card", replaces bubble 1's text and swaps in a new
                // listener; the second tap launches the game.
                ivPlay.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ivDixes.setVisibility(View.INVISIBLE);
                                tvDixes.setVisibility(View.INVISIBLE);
                                ivGames.setVisibility(View.INVISIBLE);
                                tvGames.setVisibility(View.INVISIBLE);
                                ivLogin.setVisibility(View.INVISIBLE);
                                tvLogin.setVisibility(View.INVISIBLE);
                                ivPlay.setImageResource(R.drawable.bouton_vert);
                                tvPlay.setText("On'Card");
                                tvDialog.setText(DataHolder.res.getString(R.string.msg_info_firstLogin12));

                                ivPlay.setOnClickListener(
                                        new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                ivPlay.setImageResource(R.drawable.bouton_vert_clicked);
                                                // Launches GameOnCardActivity with fixed extras: the
                                                // deck name string "000start_wakan" plus int values
                                                // mode 1, difficulty 0, withDiXes 0, random 0, help
                                                // 1 and firstlogin 1.
                                                Intent intent = new Intent(FirstLoginActivity.this, GameOnCardActivity.class);
                                                intent.putExtra("deckname", "000start_wakan");
                                                intent.putExtra("mode", 1);
                                                intent.putExtra("difficulty", 0);
                                                intent.putExtra("withDiXes", 0);
                                                intent.putExtra("random", 0);
                                                intent.putExtra("help", 1);
                                                intent.putExtra("firstlogin", 1);
                                                startActivity(intent);
                                            }
                                        }
                                );
                            }
                        }
                );
            }
        }
        catch(Exception e)
        {
            // Errors are only printed as a stack trace; the user sees no message, and the screen
            // stays as far as it got.
            e.printStackTrace();
        }
    }
}
