package games.dixes;

import android.app.AlertDialog;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.io.File;
import java.util.HashMap;
import java.util.Random;

public class GameOnCardActivity extends ParentActivity {

    /** instance variables */
    private ConstraintLayout rootContainer;
    /**
     * Default of 1 chosen card. The mode and difficulty branches in onCreate override it.
     */
    private int iChoosedCard = 1;
    /**
     * Set to 0 in mode 2, otherwise stays 1.
     */
    private int iNbFinishCard = 1;
    /**
     * Starting number of "next" uses shown on the next button.
     */
    private int iNbNext = 3;
    private ImageView ivHelper;
    private ImageView ivDialog1;
    private TextView tvDialog1;
    private ImageView ivDialog2;
    private TextView tvDialog2;
    private ImageView ivDialog3;
    private TextView tvDialog3;
    private int[] iFigure;
    private Bitmap[] mbCubes;
    private boolean[] bFinalizeCards;
    private boolean bEasy;
    private boolean bSoloHard;
    private boolean bRandom;
    private boolean bSolo;
    private ImageView ivEffectDixe[];
    private String deckname;
    private File directory, directory2, fDeck, directory3, directory4, directory5, directoryZoom, directorySkill;
    private ImageView ivMask4;
    private ImageView ivBackground;
    private ImageView[] ivCards;
    private ImageView[][] ivCardsSymbs;
    private ImageView[] ivSwapCards;
    private HashMap<Integer, ImageView> hmivCardsSymbs;
    private HashMap<Integer, ImageView> hmivCardSymbs;
    private ImageView[] ivCardsBorder;
    private ImageView[] ivJokerCards;
    private ImageView ivMask;
    private ImageView ivMask2;
    private HashMap<Integer, Boolean> hmbSymb;
    private AppCompatTextView[] tvCardslvl;
    private AppCompatTextView[] tvJokerCards;
    private ImageView[] ivCardsEvent;
    private AppCompatTextView[] tvCardsEvent;
    private AppCompatTextView[] tvCardsEffect;
    private ImageView[] ivCardsStep1, ivCardsStep2, ivCardsStep3, ivCardsFamily;
    private ImageView[] ivResetCards;
    private ImageView[] ivSymbs;
    private ImageView[] ivCardsSymb;
    private String network_msg;
    private ImageView ivDisconnected;
    private ProgressBar pbGlobal;
    private ImageView ivMaskCard, ivCard, ivCardBorder, ivResetCard, ivCardEvent;
    private TextView tvCardlvl;
    private ImageView ivCardStep1, ivCardStep2, ivCardStep3, ivJokerCard;
    private TextView tvCardEvent, tvJokerCard;
    private ImageView ivSwapCard;
    private ImageView ivCardSymb;
    private ImageView[] ivMiniFigure;
    private ImageView[] ivMiniJoker;
    private ImageView[] ivMiniSymb;
    private ImageView ivShowSymbs;
    private Integer icurCard,icurSymb,icurFigure;
    private ImageView ivChosed, ivNext, ivAction;
    private TextView tvChosed, tvNext, tvAction;
    private ImageView ivGameBackground;
    private AppCompatTextView tvMessage;
    private TextView tvChooseStart;
    private int iMode;
    private int iDifficulty;
    private int iRandom;
    private int iWithDiXes;
    private int iHelp;
    private int iFirstLogin;

    /**
     * Static, so these tables are shared across instances and replaced each time onCreate runs.
     */
    public static int[] iSymboles;
    public static int[] iSymbolesFirst;
    public static int[] iSymbolesFront;
    public static int[] iSymbolesUp;
    private TextView tvCardEffect;
    private int[] iSymbSize;
    private Paint alphaPaint;
    private boolean bWithDixes;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set content view
        setContentView(R.layout.activity_game_on_card);
        // The screen is kept on for as long as this window is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        rootContainer = findViewById(R.id.rootContainer);

        // Bundle.getInt returns 0 for a missing key. An absent "mode", "difficulty" or "random"
        // therefore acts like mode 0, difficulty 0 or random off.
        Bundle extras = getIntent().getExtras();
        deckname = extras.getString("deckname");
        iMode = extras.getInt("mode");
        iDifficulty = extras.getInt("difficulty");
        iRandom = extras.getInt("random");
        iWithDiXes = extras.getInt("withDiXes");
        iHelp = extras.getInt("help");
        iFirstLogin = extras.getInt("firstlogin");

        Log.d("GameOnCard","play with dixes : "+iWithDiXes);

        // Check if it is a solo mode
        if (iMode == 0) {
            bSolo = false;
            // Check difficulty for multi mode
            if (iDifficulty == 1)
                bEasy = false;
            else
                bEasy = true;
        } else if (iMode == 1) {
            bSolo = true;
            // Check difficulty for solo mode
            if (iDifficulty == 0) {
                bSoloHard = false;
                iChoosedCard = 3;
            } else if (iDifficulty == 1) {
                bSoloHard = false;
                iChoosedCard = 2;
            } else if (iDifficulty == 2) {
                iChoosedCard = 1;
                bSoloHard = false;
            } else if (iDifficulty == 3) {
                bSoloHard = true;
                iChoosedCard = 1;
            }
            // The dixes flag is read only in the two solo modes. Mode 0 ignores "withDiXes".
            if (iWithDiXes == 1) // solo mode + dixes
                bWithDixes = true;
        }
        else if (iMode == 2) {
            // Mode 2 forces the settings of solo difficulty 2. It also drops the finish-card count
            // from 1 to 0.
            iChoosedCard = 1;
            iDifficulty = 2;
            bSoloHard = false;
            bSolo = true;
            iNbFinishCard = 0;
            if (iWithDiXes == 1) // mode 2 + dixes
                bWithDixes = true;
        }

        // Only exactly 1 turns random figures on.
        if (iRandom == 1)
            bRandom = true;
        else
           bRandom = false;

        ivGameBackground = new ImageView(this);
        rootContainer.addView(ivGameBackground);

        ContextWrapper cw = new ContextWrapper(this);
        directory = cw.getDir("jsons", MODE_PRIVATE);
        // These directories are per locale. A deck saved under one DataHolder.locale is not found
        // after the locale changes. fDeck is the named deck file inside the deck directory.
        directory2 = cw.getDir("deck-4000009-" + DataHolder.locale, MODE_PRIVATE);
        fDeck = new File(directory2, deckname);
        directory3 = cw.getDir("dixe-" + DataHolder.locale , MODE_PRIVATE);
        directory4 = cw.getDir("onCard-" + DataHolder.locale, MODE_PRIVATE);
        directory5 = cw.getDir("skill-4000009-" + DataHolder.locale , MODE_PRIVATE);
        directoryZoom = cw.getDir("figures_zoom", MODE_PRIVATE);
        directorySkill = cw.getDir("figures_skill", MODE_PRIVATE);

        // Find text view from id
        tvCardEffect = findViewById(R.id.textView_card_card_effect_txt);
        tvCardEffect.setBackgroundResource(R.drawable.border_no);
        tvCardEffect.setTypeface(font_quicksand_bold);
        tvCardEffect.setTextColor(Color.parseColor("#000000"));

        ivMask4 = findViewById(R.id.mask4);
        ivBackground = findViewById(R.id.image_background);
        ivDisconnected = (ImageView) findViewById(R.id.image_disconnected);
        pbGlobal = findViewById(R.id.global_progressbar);
        ivShowSymbs = findViewById(R.id.show_symbs);
        tvChooseStart = findViewById(R.id.textView_startTxt);
        ivChosed = findViewById(R.id.button_start);
        tvChosed = findViewById(R.id.button_startTxt);
        tvChosed.setTypeface(font_grunge);
        tvChosed.setTextColor(Color.parseColor("#ffffff"));

        ivHelper = findViewById(R.id.helper);
        ivHelper.setImageResource(R.drawable.hanuman);
        ivDialog1 = findViewById(R.id.dialog);
        tvDialog1 = findViewById(R.id.dialog_txt);
        ivDialog2 = findViewById(R.id.dialog2);
        tvDialog2 = findViewById(R.id.dialog2_txt);
        ivDialog3 = findViewById(R.id.dialog3);
        tvDialog3 = findViewById(R.id.dialog3_txt);

        tvDialog1.setTypeface(font_quicksand_bold);
        tvDialog2.setTypeface(font_quicksand_bold);
        tvDialog3.setTypeface(font_quicksand_bold);

        // Views are looked up by building their id names at run time. Renaming a layout id breaks
        // this without a compile error. Card i goes to array index i-1, so 0..5.
        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_card" + i + "_img";
            int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivCards[i-1] =  findViewById(resID3);
            // All six cards start half transparent.
            ivCards[i-1].setAlpha((float) 0.5);
            String idImage2 = "game_on_card_minifigure" + i + "_img";
            int resID4 = getResources().getIdentifier(idImage2, "id", getPackageName());
            ivMiniFigure[i-1] =  findViewById(resID4);
            String idImage3 = "minicard" + i + "_joker";
            int resID5 = getResources().getIdentifier(idImage3, "id", getPackageName());
            ivMiniJoker[i-1] =  findViewById(resID5);
            String idImage4 = "minicard" + i + "_symb";
            int resID6 = getResources().getIdentifier(idImage4, "id", getPackageName());
            ivMiniSymb[i-1] =  findViewById(resID6);
        }

        ivCard = findViewById(R.id.game_on_card_card_img);

        tvNext = findViewById(R.id.button_nextTxt);
        tvNext.setTypeface(font_grunge);
        tvNext.setTextColor(Color.parseColor("#ffffff"));
        ivNext = findViewById(R.id.button_next);
        // The button label shows the count of "next" uses, which starts at 3.
        tvNext.setText(DataHolder.res.getString(R.string.msg_games_next2) + " " + iNbNext);

        tvAction = findViewById(R.id.button_rollTxt);
        tvAction.setTypeface(font_grunge);
        tvAction.setTextColor(Color.parseColor("#ffffff"));
        ivAction = findViewById(R.id.button_roll);

        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_card" + i + "_event_symb";
            int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
            Log.d("GameOnCard","game_on_card_card" + i + "_event_symb : " + resID3);
            ivCardsSymb[i-1] =  findViewById(resID3);
        }

        ivCardSymb = findViewById(R.id.game_on_card_card_event_symb);

        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_effect_dixe" + i;
            int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivEffectDixe[i-1] =  findViewById(resID3);
        }

        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_symb" + i ;
            int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivSymbs[i-1] =  findViewById(resID3);
        }

        tvMessage = (AppCompatTextView) findViewById(R.id.textView_message);
        tvMessage.setTypeface(font_grunge);
        tvMessage.setTextColor(Color.BLACK);
        tvMessage.setShadowLayer(10.0f, 5.0f, 5.0f, Color.WHITE);
        tvMessage.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        // A duration of 0 applies the 4x scale at once, with no visible animation.
        tvMessage.animate().setDuration(0).scaleX(4).scaleY(4).start();

        for (int i=1; i<=6; i++) {
            String idImage = "game_on_card_card" + i + "_border";
            int resID7 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivCardsBorder[i-1] =  findViewById(resID7);
        }

        ivCardBorder = findViewById(R.id.game_on_card_card_border);

        for (int i=1; i<=6; i++) {
            String idImage = "card" + i + "_joker";
            int resID5 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivJokerCards[i-1] =  findViewById(resID5);
        }

        ivJokerCard = findViewById(R.id.card_joker);

        for (int i=1; i<=6; i++) {
            String idImage = "card" + i + "_joker_txt";
            int resID5 = getResources().getIdentifier(idImage, "id", getPackageName());
            tvJokerCards[i-1] =  findViewById(resID5);
        }

        tvJokerCard = (TextView) findViewById(R.id.card_joker_txt);

        ivMask = findViewById(R.id.mask);
        ivMask2 = findViewById(R.id.mask2);
        ivMaskCard = findViewById(R.id.maskCard);

        for (int i=1; i<=6; i++) {
            String idImage = "reset_card" + i;
            int resID5 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivResetCards[i-1] =  findViewById(resID5);
        }

        ivResetCard = findViewById(R.id.reset_card);

        for (int i=1; i<=6; i++) {
            String idImage = "swap_card" + i;
            int resID5 = getResources().getIdentifier(idImage, "id", getPackageName());
            ivSwapCards[i-1] =  findViewById(resID5);
        }

        ivSwapCard = findViewById(R.id.swap_card);

        icurCard = 1;
        while (icurCard <= 6) {
            icurFigure = 1;
            while (icurFigure <= 3) {
                icurSymb = 1;
                while (icurSymb <= 5) {
                    // The condition equals icurSymb <= icurFigure + 2. That is 3 + 4 + 5 = 12
                    // slots per card, so 72 entries in each map.
                    if ((icurFigure == 1 && icurSymb <= 3) || (icurFigure == 2 && icurSymb <= 4) || (icurFigure == 3 && icurSymb <= 5)) {// Il n'existe pas plus de 3 symboles pour la figure 1, 4 pour la figure 2 ou 5 pour la figure 3
                        // Key packs card, figure and symbol into one number, card*100 + figure*10
                        // + symbol. For card 4, figure 2, symbol 3 this gives 423, and fs is 23.
                        // hmivCardsSymbs and hmbSymb share these keys, and every symbol starts
                        // unset (false).
                        Integer cv = icurCard * 100 + icurFigure * 10 + icurSymb;
                        Integer fs = icurFigure * 10 + icurSymb;
                        String idImage = "game_on_card_card" + icurCard + "_symb" + fs;
                        int resID2 = getResources().getIdentifier(idImage, "id", getPackageName());
                        hmivCardsSymbs.put(cv, (ImageView) findViewById(resID2));
                        hmbSymb.put(cv, false);
                    }
                    icurSymb++;
                }
                icurFigure++;
            }
            icurCard++;
        }

        icurFigure = 1;
        while (icurFigure <= 3) {
            icurSymb = 1;
            while (icurSymb <= 5) {
                if ((icurFigure == 1 && icurSymb <= 3) || (icurFigure == 2 && icurSymb <= 4) || (icurFigure == 3 && icurSymb <= 5)) {// Il n'existe pas plus de 3 symboles pour la figure 1, 4 pour la figure 2 ou 5 pour la figure 3
                    // The single-card view uses only the figure-symbol key, 11 to 35, with no card
                    // digit.
                    Integer fs = icurFigure * 10 + icurSymb;
                    String idImage = "game_on_card_card_symb" + fs;
                    int resID2 = getResources().getIdentifier(idImage, "id", getPackageName());
                    hmivCardSymbs.put(fs, (ImageView) findViewById(resID2));
                }
                icurSymb++;
            }
            icurFigure++;
        }

        for (int i = 1; i <= 6; i++) {
            String idTextView = "textView_card" + i + "_lvl";
            int resID = getResources().getIdentifier(idTextView, "id", getPackageName());
            tvCardslvl[i-1] = findViewById(resID);
        }

        tvCardlvl = findViewById(R.id.textView_card_lvl);

        for (int i = 1; i <= 6; i++) {
            String idImage = "game_on_card_card" + i + "_event_img";
            int resID = getResources().getIdentifier(idImage, "id", getPackageName());
            ivCardsEvent[i-1] = findViewById(resID);
        }

        ivCardEvent = findViewById(R.id.game_on_card_card_event_img);

        for (int i = 1; i <= 6; i++) {
            String idText = "game_on_card_card" + i + "_event_txt";
            int resID = getResources().getIdentifier(idText, "id", getPackageName());
            tvCardsEvent[i-1] = findViewById(resID);
        }

        tvCardEvent = findViewById(R.id.game_on_card_card_event_txt);

        for (int i = 1; i <= 6; i++) {
            String idTextView = "game_on_card_card" + i + "_effect";
            int resID = getResources().getIdentifier(idTextView, "id", getPackageName());
            tvCardsEffect[i-1] = findViewById(resID);
        }

        for (int i = 1; i <= 6; i++) {
            String idTextView = "card" + i + "_family";
            int resID = getResources().getIdentifier(idTextView, "id", getPackageName());
            ivCardsFamily[i-1] = findViewById(resID);
        }

        for (int i = 1; i <= 6; i++) {
            String idStep1 = "game_on_card_card" + i + "_step1";
            String idStep2 = "game_on_card_card" + i + "_step2";
            String idStep3 = "game_on_card_card" + i + "_step3";
            int resID1 = getResources().getIdentifier(idStep1, "id", getPackageName());
            int resID2 = getResources().getIdentifier(idStep2, "id", getPackageName());
            int resID3 = getResources().getIdentifier(idStep3, "id", getPackageName());
            ivCardsStep1[i-1] = findViewById(resID1);
            ivCardsStep2[i-1] = findViewById(resID2);
            ivCardsStep3[i-1] = findViewById(resID3);
        }

        ivCardStep1 = findViewById(R.id.game_on_card_card_step1);
        ivCardStep2 = findViewById(R.id.game_on_card_card_step2);
        ivCardStep3 = findViewById(R.id.game_on_card_card_step3);

        for (int i=1; i<=6; i++) {
            for(int j=1; j<=5; j++)
            {
                // Here j is a plain index from 1 to 5. "game_on_card_card1_symb1" is therefore a
                // different view from the two-digit "game_on_card_card1_symb11" filled into
                // hmivCardsSymbs above.
                String idImage = "game_on_card_card" + i + "_symb" + j;
                int resID3 = getResources().getIdentifier(idImage, "id", getPackageName());
                ivCardsSymbs[i-1][j-1] =  findViewById(resID3);
            }
        }

        // The drawables are loaded once and kept in DataHolder for later screens. Index 0..8 holds
        // symbols 1..9 and index 9 the character symbol.
        if (DataHolder.symboles == null)
        {
            DataHolder.symboles = new Drawable[]{ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb1_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb2_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb3_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb4_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb5_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb6_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb7_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb8_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symb9_transparency),
                    ContextCompat.getDrawable(getApplicationContext(), R.drawable.symbole_personnage)};
        }

        // The four symbol tables must keep the same order, since one index selects the same symbol
        // in each. All four end with the same character drawable. They are static and are rebuilt
        // on every onCreate.
        iSymboles = new int[]{R.drawable.symb1_transparency, R.drawable.symb2_transparency, R.drawable.symb3_transparency,
                R.drawable.symb4_transparency, R.drawable.symb5_transparency, R.drawable.symb6_transparency,
                R.drawable.symb7_transparency, R.drawable.symb8_transparency, R.drawable.symb9_transparency, R.drawable.symbole_personnage};
        iSymbolesFirst = new int[]{R.drawable.symb1_transparency_first, R.drawable.symb2_transparency_first, R.drawable.symb3_transparency_first,
                R.drawable.symb4_transparency_first, R.drawable.symb5_transparency_first, R.drawable.symb6_transparency_first,
                R.drawable.symb7_transparency_first, R.drawable.symb8_transparency_first, R.drawable.symb9_transparency_first, R.drawable.symbole_personnage};
        iSymbolesFront = new int[]{R.drawable.symb1_transparency_front, R.drawable.symb2_transparency_front, R.drawable.symb3_transparency_front,
                R.drawable.symb4_transparency_front, R.drawable.symb5_transparency_front, R.drawable.symb6_transparency_front,
                R.drawable.symb7_transparency_front, R.drawable.symb8_transparency_front, R.drawable.symb9_transparency_front, R.drawable.symbole_personnage};
        iSymbolesUp = new int[]{R.drawable.symb1_transparency_up, R.drawable.symb2_transparency_up, R.drawable.symb3_transparency_up,
                R.drawable.symb4_transparency_up, R.drawable.symb5_transparency_up, R.drawable.symb6_transparency_up,
                R.drawable.symb7_transparency_up, R.drawable.symb8_transparency_up, R.drawable.symb9_transparency_up, R.drawable.symbole_personnage};

        // initiate variables
        alphaPaint = new Paint();
        // An alpha of 150 out of 255 makes whatever is drawn with this paint about 59% opaque.
        alphaPaint.setAlpha(150);

        // Get background
        ImageView ivBackground = findViewById(R.id.image_background);
        getBackground("page","7000006", ivBackground, "");

        getOptions(ivBackground);

        // Setup cards finalization
        for (int i=0; i<=5; i++)
        {
            bFinalizeCards[i] = false;
        }
        // Setup cubes
        mbCubes[0] = BitmapFactory.decodeResource(getResources(),R.drawable.dixe1);
        mbCubes[1] = BitmapFactory.decodeResource(getResources(),R.drawable.dixe2);
        mbCubes[2] = BitmapFactory.decodeResource(getResources(),R.drawable.dixe3);
        mbCubes[3] = BitmapFactory.decodeResource(getResources(),R.drawable.dixe4);
        // The bitmap is copied only to read the size of dixe1. Index 0 holds the width and index 1
        // the height.
        iSymbSize[0] = mbCubes[0].copy(Bitmap.Config.ARGB_8888, true).getWidth();
        iSymbSize[1] = mbCubes[0].copy(Bitmap.Config.ARGB_8888, true).getHeight();
        for (int i=0; i<=5; i++)
        {
            // When random is off, iFigure is left as it was.
            if (bRandom)// Choose random figures, without duplicates
            {
                // Zero marks "not chosen yet". rand4 is never below 3000001, so the loop ends as
                // soon as a draw is not already held by an earlier slot.
                iFigure[i] = 0;
                while (iFigure[i] == 0)
                {
                    Random rand = new Random();
                    // The result is 3000000 plus 1..20, optionally plus 100. That gives 40
                    // possible ids, 3000001-3000020 and 3000101-3000120. For example, draws of 1
                    // and 6 give 3000107.
                    int rand4 = rand.nextInt(2)*100+3000000 + rand.nextInt(20)+1;
                    boolean bFigureFound = false;
                    // Only slots 0..i-1 are compared. With 40 possible values and 6 slots, a free
                    // value always exists.
                    for(int k = 0; k < i; k++)
                    {
                        if(rand4 == iFigure[k])
                        {
                            bFigureFound = true;
                        }
                    }
                    if(!bFigureFound)
                    {
                        iFigure[i] = rand4;
                    }
                }
            }
        }

        // A tap on the helper, on any of the three dialog bubbles, or on mask4 hides the helper.
        ivHelper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        ivDialog1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        ivDialog2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        ivDialog3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        ivMask4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideHelper();
            }
        });

        // Reconnect runs only when the connected flag is set but no account is loaded.
        if(DataHolder.connected && DataHolder.account == null){ // We are connected but the account is missing, reload it
            try {
                reconnect();
            }catch (Exception ex){
                // The generic message is the default. An exception whose message is exactly
                // "network" or "google" swaps in the matching cached-data message.
                network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
                if("network".equals(ex.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
                if("google".equals(ex.getMessage()))
                    network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
                // After a failed reconnect, the disconnected icon stays visible. Tapping it opens
                // a dialog showing network_msg.
                ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),R.drawable.network_failure));
                ivDisconnected.setVisibility(View.VISIBLE);
                ivDisconnected.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        new AlertDialog.Builder(GameOnCardActivity.this)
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
}
