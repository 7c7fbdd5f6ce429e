package games.dixes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class GameOnCardActivity extends ParentActivity {

    private ImageView ivDisconnected;
    private String network_msg;
    private int iChoosedCard = 1;
    private boolean bSolo;
    private boolean bRandom;
    private int iDifficulty;
    private ImageView ivHelper;
    private int iHelp;
    private boolean bHelpShow;
    private ImageView ivDialog1;
    private TextView tvDialog1;
    private ImageView ivDialog2;
    private TextView tvDialog2;
    private ImageView ivChosed;
    private TextView tvChosed;
    private ImageView[] ivCards;
    private AppCompatTextView[] tvCardslvl;
    private ImageView[] ivMiniFigure;
    private AppCompatTextView[] tvCardsEffect;
    private ImageView[][] ivCardsSymbs;
    private ImageView[] ivCardsBorder;
    private ImageView[] ivCardsFamily;
    private TextView tvChooseStart;
    private JSONObject jDeck = null;
    private JSONObject[] jDixe;
    private JSONObject[] jSkill;
    private JSONObject[] jRandomSkill;
    private int[] iFigure;
    private JSONObject[] jRollDixe;
    private boolean[] bFinalizeCards;
    private String deckname;
    File[] fFigure;
    File[] fFigureZoom;
    private boolean bFirstLoad;
    private Boolean loaded;
    private ImageView ivMask3;
    private ImageView ivMask4;
    private ProgressBar pbGlobal;
    private Boolean firstLoaded;
    private AsyncTask networkCall;
    private boolean bGlobalLoaded;
    private boolean bGlobalUpdated;
    private File fDeck;
    private File[] fDixe;
    private File[] fRollDixe;
    private File[] fSkill;
    private File[] fRandomSkill;
    private File directory3;
    private File directory4;
    private File directory5;
    private File directoryZoom;
    private File directorySkill;
    private boolean bStartedWithoutLoad;
    private int iCard;

    @SuppressWarnings("unchecked")
    @Override
    protected void onResume() {
        Log.d("GameDeckActivity", "onResume");
        super.onResume();
        // Reconnects when the session is flagged connected but no account is held. On failure the
        // page stays usable on its cache, and a network-failure icon shows the cause when tapped.
        if (DataHolder.connected && DataHolder.account == null) {
            try {
                reconnect();
            } catch (Exception e) {
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                // The exception message picks a more specific text: "network" or "google". Any
                // other message keeps the generic not-connected text.
                if (e.getMessage().equals("network"))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if (e.getMessage().equals("google"))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        new android.app.AlertDialog.Builder(GameOnCardActivity.this)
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
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        try {
            // Runs the whole load only once, on the first gain of focus; setting firstLoaded right
            // away keeps later focus changes from reloading or starting another network call.
            if (hasFocus && !firstLoaded) {
                DataHolder.oncard_liquid_modif = 0f;
                firstLoaded = true;

                int i;
                String sDeckclear = null;
                String[] slines = new String[6];
                String[] slinesDixe = new String[6];
                String[] slinesSkill = new String[6];
                String[] slinesRandomSkill = new String[6];
                loaded = false;
                // Starter decks have no deck file. Their cards are read from files named
                // "<starter>-<index>" (for example "1000001-0" to "1000001-5"), and each roll file
                // is keyed by the card's own "identifiant".
                if (deckname.equals("000start_wakan") || deckname.equals("000start_hortus")) {
                    Log.d("GameOnCard", "starter loading");
                    String starter;
                    if (deckname.equals("000start_wakan")) {
                        starter = "1000001";
                    } else {
                        starter = "1000002";
                    }
                    // loaded starts true and any missing, empty or unreadable file below turns it
                    // false. The loop still goes on, so the other slots are filled, but one gap is
                    // enough for the cache to count as incomplete.
                    loaded = true;
                    for (i = 0; i <= 5; i++) {
                        fDixe[i] = new File(directory3, starter + "-" + i);
                        if (fDixe[i] != null && fDixe[i].exists()) {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fDixe[i]));
                            // Each cache file holds one JSON object on its first line; anything
                            // after that line is ignored.
                            slines[i] = bufferedReader.readLine();
                            if (slines[i] != null && !slines[i].equals("")) {
                                jDixe[i] = new JSONObject(slines[i]);
                                String id = jDixe[i].getString("identifiant");
                                fRollDixe[i] = new File(directory4, id);
                                if ((fRollDixe[i] != null && fRollDixe[i].exists())) {
                                    bufferedReader = new BufferedReader(new FileReader(fRollDixe[i]));
                                    slinesDixe[i] = bufferedReader.readLine();
                                    if (slinesDixe[i] != null && !slinesDixe[i].equals("")) {
                                        jRollDixe[i] = new JSONObject(slinesDixe[i]);
                                    } else {
                                        loaded = false;
                                    }
                                } else
                                    loaded = false;
                            } else {
                                loaded = false;
                            }
                        } else
                            loaded = false;
                    }
                } else {
                    if (fDeck != null && fDeck.exists()) {
                        BufferedReader bufferedReader = new BufferedReader(new FileReader(fDeck));
                        sDeckclear = bufferedReader.readLine();
                        if (sDeckclear != null && !sDeckclear.equals("")) {
                            Log.d("GameOnCard", "fDeck OK");
                            jDeck = new JSONObject(sDeckclear);
                            // The deck must list at least six comma-separated ids. With fewer,
                            // scardsId[i] throws, the outer catch swallows it, and the screen
                            // stays unloaded.
                            final String[] scardsId = jDeck.getString("dixesId").split(",");
                            loaded = true;
                            for (i = 0; i <= 5; i++) {
                                fDixe[i] = new File(directory3, scardsId[i]);
                                if (fDixe[i] != null && fDixe[i].exists()) {
                                    bufferedReader = new BufferedReader(new FileReader(fDixe[i]));
                                    slines[i] = bufferedReader.readLine();
                                    if (slines[i] != null && !slines[i].equals("")) {
                                        jDixe[i] = new JSONObject(slines[i]);
                                        // Unlike starters, the roll file for a deck card is keyed
                                        // by the id from the deck list, not by the card's
                                        // "identifiant".
                                        fRollDixe[i] = new File(directory4, scardsId[i]);
                                        if ((fRollDixe[i] != null && fRollDixe[i].exists())) {
                                            bufferedReader = new BufferedReader(new FileReader(fRollDixe[i]));
                                            slinesDixe[i] = bufferedReader.readLine();
                                            if (slinesDixe[i] != null && !slinesDixe[i].equals("")) {
                                                jRollDixe[i] = new JSONObject(slinesDixe[i]);
                                            } else {
                                                loaded = false;
                                            }
                                        } else
                                            loaded = false;
                                    } else {
                                        loaded = false;
                                    }
                                } else
                                    loaded = false;
                            }
                        }
                    }
                }
                Log.d("GameOnCard", "loaded1 : " + loaded);
                // Second pass, reached only when every card and roll file was read. It checks that
                // the skill data and both figure images exist for all six slots.
                if (loaded) {
                    for (i = 0; i <= 5; i++) {
                        final String id = jDixe[i].getString("identifiant");
                        // In random mode iFigure is left as already set and is not taken from the
                        // card. The card's id still selects jSkill, and iFigure selects
                        // jRandomSkill and the images. Integer.valueOf throws if "identifiant" is
                        // not numeric.
                        if (!bRandom)
                            iFigure[i] = Integer.valueOf(id);
                        fSkill[i] = new File(directory5, id);
                        if (fSkill[i] != null && fSkill[i].exists()) {
                            BufferedReader bufferedReader = new BufferedReader(new FileReader(fSkill[i]));
                            slinesSkill[i] = bufferedReader.readLine();
                            if (slinesSkill[i] != null && !slinesSkill[i].equals("")) {
                                jSkill[i] = new JSONObject(slinesSkill[i]);
                            } else {
                                loaded = false;
                            }
                        } else
                            loaded = false;

                        if (bRandom) {
                            fRandomSkill[i] = new File(directory5, String.valueOf(iFigure[i]));
                            if (fRandomSkill[i] != null && fRandomSkill[i].exists()) {
                                BufferedReader bufferedReader = new BufferedReader(new FileReader(fRandomSkill[i]));
                                slinesRandomSkill[i] = bufferedReader.readLine();
                                if (slinesRandomSkill[i] != null && !slinesRandomSkill[i].equals("")) {
                                    jRandomSkill[i] = new JSONObject(slinesRandomSkill[i]);
                                } else {
                                    loaded = false;
                                }
                            } else
                                loaded = false;
                        }

                        fFigureZoom[i] = new File(directoryZoom, String.valueOf(iFigure[i]));
                        if (fFigureZoom[i] != null && fFigureZoom[i].exists()) {
                            // The bitmap is decoded only to check that the file is a readable
                            // image and is then dropped; chooseCards decodes the same files again
                            // for display.
                            if (BitmapFactory.decodeFile(fFigureZoom[i].toString()) == null)
                                loaded = false;
                        } else {
                            loaded = false;
                        }
                        fFigure[i] = new File(directorySkill, String.valueOf(iFigure[i]));
                        if (fFigure[i] != null && fFigure[i].exists()) {
                            if (BitmapFactory.decodeFile(fFigure[i].toString()) == null)
                                loaded = false;
                        } else {
                            loaded = false;
                        }
                    }
                }
                Log.d("GameOnCard", "loaded2 : " + loaded);
                if (DataHolder.connected) {
                    if (loaded) {
                        ivChosed.setVisibility(View.VISIBLE);
                        tvChosed.setVisibility(View.VISIBLE);
                        // A complete starter is marked up to date (green button, progress hidden)
                        // and gets no network call. A complete normal deck shows orange, meaning
                        // cached data that may still be refreshed.
                        if (deckname.equals("000start_wakan") || deckname.equals("000start_hortus")) {
                            ivChosed.setImageResource(R.drawable.bouton_vert);
                            bGlobalUpdated = true;
                            pbGlobal.setVisibility(View.INVISIBLE);
                        } else
                            ivChosed.setImageResource(R.drawable.bouton_orange);
                        bGlobalLoaded = true;
                        chooseCards();
                    }
                    // Runs the network task when the cache is incomplete, and also for every
                    // normal deck to refresh it. Starters skip it only when fully loaded.
                    if (!loaded || (!deckname.equals("000start_wakan") && !deckname.equals("000start_hortus")))
                        networkCall = new NetworkCallTask(GameOnCardActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    // Offline with an incomplete cache there is nothing to show, so the only way
                    // out is back to the history screen.
                    if (!loaded) {
                        new android.app.AlertDialog.Builder(GameOnCardActivity.this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameOnCardActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info).show();
                    } else {
                        ivChosed.setVisibility(View.VISIBLE);
                        tvChosed.setVisibility(View.VISIBLE);
                        ivChosed.setImageResource(R.drawable.bouton_orange);
                        bGlobalLoaded = true;
                        chooseCards();
                    }
                    pbGlobal.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void chooseCards() {
        try {
            // In solo mode, some figures get a default power label instead of their own skill
            if (bSolo) {
                for (int i = 0; i <= 5; i++) {
                    if (iFigure[i] == 3000107 || iFigure[i] == 3000114 || iFigure[i] == 3000015 || iFigure[i] == 3000014 || iFigure[i] == 3000006 || (iDifficulty != 3 && iFigure[i] == 3000118)) {
                        if (bRandom)
                            jRandomSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power));
                        else
                            jSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power));
                    } else if (iFigure[i] == 3000111 || iFigure[i] == 3000112 || iFigure[i] == 3000010 || iFigure[i] == 3000008 || (iDifficulty != 3 && iFigure[i] == 3000119)) {
                        if (bRandom)
                            jRandomSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power2));
                        else
                            jSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power2));
                    } else if (iFigure[i] == 3000115 || iFigure[i] == 3000116 || iFigure[i] == 3000013 || iFigure[i] == 3000004 || iFigure[i] == 3000011) {
                        if (bRandom)
                            jRandomSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power3));
                        else
                            jSkill[i].put("skillLabel", DataHolder.res.getString(R.string.msg_games_oncard_default_power3));
                    }
                }
            }
            tvChooseStart.setTypeface(font_grunge);
            tvChooseStart.setTextColor(Color.parseColor("#99660000"));
            // In solo mode the prompt names the exact number of cards to pick, iChoosedCard; the
            // start button enforces the same count.
            if (bSolo)
                tvChooseStart.setText(DataHolder.res.getString(R.string.msg_games_clickOn) + " " + iChoosedCard + " " + DataHolder.res.getString(R.string.msg_games_oncard_cardsToStart));
            else
                tvChooseStart.setText(DataHolder.res.getString(R.string.msg_games_oncard_cardsAndStart));
            tvChooseStart.setVisibility(View.VISIBLE);
            for (int i = 0; i <= 5; i++)
                ivCardsBorder[i].setVisibility(View.VISIBLE);

            // Jetons Symboles
            for (int n = 0; n <= 5; n++) {
                if (jDixe[n].getString("FamilyId").equals("1000001"))
                    ivCardsFamily[n].setImageResource(R.drawable.symbole_wakantanka);
                if (jDixe[n].getString("FamilyId").equals("1000002"))
                    ivCardsFamily[n].setImageResource(R.drawable.symbole_hortuserbarius);
            }
            // i runs 1..6 and j 1..5 to match the 1-based JSON keys "symb1".."symb5"; the arrays
            // are 0-based, hence the -1 offsets.
            for (int i = 1; i <= 6; i++) {
                for (int j = 1; j <= 5; j++) {
                    // Fresh final copy per card for the click listener; it hides the iCard field.
                    final int iCard = i - 1;
                    ivCardsSymbs[iCard][j - 1].setBackgroundResource(R.drawable.border_black_inside_white);
                    // Symbol values are 1-based indexes into DataHolder.symboles. newDrawable
                    // gives each view its own drawable, so views do not share state through one
                    // shared drawable.
                    ivCardsSymbs[iCard][j - 1].setImageDrawable(DataHolder.symboles[jDixe[iCard].getInt("symb" + (j))-1].getConstantState().newDrawable());
                    ivCardsSymbs[iCard][j - 1].setVisibility(View.VISIBLE);
                    ivCardsSymbs[iCard][j - 1].setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            try {
                                chooseCard(iCard);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            }

            for (int i = 0; i <= 5; i++) {
                tvCardsEffect[i].setBackgroundResource(R.drawable.border_no);
            }
            for (int i = 0; i <= 5; i++) {
                if (!bRandom)
                    tvCardsEffect[i].setText(jSkill[i].getString("skillLabel"));
                else
                    tvCardsEffect[i].setText(jRandomSkill[i].getString("skillLabel"));
                tvCardsEffect[i].setTypeface(font_quicksand_bold);
                tvCardsEffect[i].setTextColor(Color.parseColor("#000000"));
            }
            // On the first display only, all six effect texts are fixed to one size: the smallest
            // current size minus 4 px. Example: sizes 42, 36 and 40 px give a single preset of 32
            // px. This keeps the labels uniform and a little below the tightest fit.
            if (bFirstLoad) {
                float fontSize = 0;
                for (int i = 0; i <= 5; i++) {
                    Log.d("GameOnCard", "size : " + tvCardsEffect[i].getTextSize());
                    // fontSize 0 means no size seen yet, so the first text size is always taken.
                    if (fontSize == 0 || fontSize > tvCardsEffect[i].getTextSize()) {
                        fontSize = tvCardsEffect[i].getTextSize();
                    }
                }
                for (int i = 0; i <= 5; i++) {
                    tvCardsEffect[i].setAutoSizeTextTypeUniformWithPresetSizes(new int[]{((int) fontSize - 4)}, TypedValue.COMPLEX_UNIT_PX);
                }
            }
            // The card image, its effect text and its symbols all toggle the same card through
            // chooseCard.
            for (int i = 0; i <= 5; i++) {
                final int iCard = i;
                ivCards[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            chooseCard(iCard);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                tvCardsEffect[i].setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        try {
                            chooseCard(iCard);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
            }

            for (int i = 0; i <= 5; i++) {
                ivCardsFamily[i].setVisibility(View.VISIBLE);
                tvCardslvl[i].setText("lvl " + jRollDixe[i].getString("level"));
                tvCardslvl[i].setTypeface(font_grunge);
                tvCardslvl[i].setTextColor(Color.parseColor("#99660000"));
                tvCardslvl[i].setShadowLayer(10, 5, 5, Color.GRAY);
                tvCardslvl[i].setVisibility(View.VISIBLE);
                ivCards[i].setScaleType(ImageView.ScaleType.FIT_XY);
                ivCards[i].setAlpha(1f);
                ivCards[i].setBackgroundResource(R.drawable.border_no_back_no);
                ivCards[i].setImageBitmap(BitmapFactory.decodeFile(fFigureZoom[i].toString()));
                tvCardsEffect[i].setVisibility(View.VISIBLE);
                ivMiniFigure[i].setImageBitmap(BitmapFactory.decodeFile(fFigure[i].toString()));
            }
            // The first help bubble is shown once per activity, only when help step 1 is active.
            if (iHelp == 1 && bHelpShow) {
                bHelpShow = false;
                ivHelper.bringToFront();
                ivMask4.setVisibility(View.VISIBLE);
                ivHelper.setVisibility(View.VISIBLE);
                tvDialog1.setText(DataHolder.res.getString(R.string.msg_games_oncard1));
                tvDialog1.setVisibility(View.VISIBLE);
                ivDialog1.setVisibility(View.VISIBLE);
            }

            ivChosed.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    try {
                        // Counts the selected cards on each click, so the count always follows the
                        // current toggles.
                        int iChosedCard = 0;
                        for (int i = 0; i <= 5; i++) {
                            if (bFinalizeCards[i])
                                iChosedCard++;
                        }
                        // Outside solo mode any number of selected cards, even zero, may start. In
                        // solo mode it must equal iChoosedCard exactly.
                        if (!bSolo || (bSolo && iChosedCard == iChoosedCard)) {
                            // bGlobalLoaded false means no complete data yet, so only a wait
                            // message is shown. bGlobalLoaded true with bGlobalUpdated false means
                            // cached data only, and the player must confirm before starting with
                            // it.
                            if (bGlobalLoaded) {
                                if (bGlobalUpdated) {
                                    ivChosed.setImageResource(R.drawable.bouton_vert_clicked);
                                    loadDeck();
                                } else {
                                    new android.app.AlertDialog.Builder(GameOnCardActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_games_startWithLoad))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_yes), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Records that the game started on cached data
                                                    // without the network update.
                                                    bStartedWithoutLoad = true;
                                                    ivChosed.setImageResource(R.drawable.bouton_vert_clicked);
                                                    loadDeck();
                                                }
                                            })
                                            .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                            .setIcon(android.R.drawable.ic_dialog_info).show();
                                }
                            } else {
                                ivMask3.setVisibility(View.VISIBLE);
                                ivHelper.setVisibility(View.VISIBLE);
                                tvDialog1.setText(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2));
                                tvDialog1.setVisibility(View.VISIBLE);
                            }
                        } else if (bSolo && iChosedCard != iChoosedCard) {
                            ivHelper.bringToFront();
                            ivMask4.setVisibility(View.VISIBLE);
                            ivHelper.setVisibility(View.VISIBLE);
                            tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_clickOn) + " " + iChoosedCard + " " + DataHolder.res.getString(R.string.msg_games_oncard_cardsToStart));
                            tvDialog2.setVisibility(View.VISIBLE);
                            ivDialog2.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // Cleared only after a full pass without exception, so the font sizing above runs
            // again if an earlier attempt failed.
            bFirstLoad = false;

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    void chooseCard(int iCard) {
        try {
            // Each call flips the selection, so a second tap on the same card deselects it; the
            // border shows the new state.
            bFinalizeCards[iCard] = !bFinalizeCards[iCard];
            if (bFinalizeCards[iCard])
                ivCardsBorder[iCard].setImageResource(R.drawable.cadre_08_carre_vert);
            else
                ivCardsBorder[iCard].setImageResource(R.drawable.cadre_08_carre);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
