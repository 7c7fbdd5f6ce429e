/*
 * Builds at runtime the animated navigation menu that screens extending this class share. It has a
 * back arrow, a bottom row of five group icons with labels, and, for four of those groups, a set
 * of sub-icons that fly out from the screen centre and open other activities or web pages. A
 * subclass calls onMenuCreateWelcome or onMenuCreate once its root container is laid out. Both
 * size everything from that container and then call initMenu, which replaces any earlier views and
 * wires the click listeners. Which group is open is kept in static flags on DataHolder, so every
 * activity instance sees the same state. Group clicks, clear_icons, closeMenu and the fling
 * listener all read and rewrite those flags, while openMenu plays the entrance bounce of the
 * bottom row.
 */
package games.dixes;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GestureDetectorCompat;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.Random;

/**
 * Keeps every menu view in a field. That lets a later initMenu call remove the previous copy from
 * rootContainer before adding a fresh one, and lets listeners built in one method animate views
 * created in another. The open or closed state of the groups is not stored here but in DataHolder.
 */
public class ParentMenuActivity extends ParentActivity {

    /**
     * Looked up again by id in both entry methods. Every position in the menu is computed from its
     * current width and height, so it must already be measured; before layout both read 0.
     */
    ConstraintLayout rootContainer;

    /**
     * The only sub-icon with a fixed layout size and a circular image. It shows the avatar file
     * decoded in initMenu and opens ProfileActivity.
     */
    private CircleImageView iconProfile;
    private ImageView iconHistoriqueDixes;
    private ImageView iconContact;
    private ImageView iconEchangeAttente;
    private ImageView iconEchangeValider;
    private ImageView iconAddDixe;

    private ImageView iconFamilles;
    private ImageView iconCollections;
    private ImageView iconSymbols;
    private ImageView iconAchats;

    private ImageView iconJeux;
    private ImageView iconMissions;
    private ImageView iconClassement;

    private ImageView iconOptions;
    private ImageView iconDisclamer;
    private ImageView iconFAQ;
    private ImageView iconFeatures;
    private ImageView iconInfos;
    private ImageView iconContactUs;

    /**
     * Captions under four of the bottom-row group icons; the home icon has none. Each one follows
     * DataHolder.showTxt and is hidden while its own group is open.
     */
    TextView txtDixes;
    TextView txtJeux;
    TextView txtOptions;
    TextView txtCompte;

    /**
     * Captions for the sub-icons. Each sits at a fixed spot around the centre and appears only
     * after its group's fly-out animation ends. Captions from different groups share spots, for
     * example profile and symbols, because only one group is shown at a time.
     */
    private TextView txtProfile;
    private TextView txtAddDixe;
    private TextView txtContacts;
    private TextView txtEchanges;
    private TextView txtContests;
    private TextView txtHistorique;

    private TextView txtFamilles;
    private TextView txtCollections;
    private TextView txtAchats;
    private TextView txtSymbols;

    private TextView txtJouer;
    private TextView txtMissions;
    private TextView txtClassement;

    private TextView txtContactUs;
    private TextView txtOption;
    private TextView txtDisclamer;
    private TextView txtFAQ;
    private TextView txtFeatures;
    private TextView txtInfos;

    /**
     * Base time in milliseconds for the bounce steps in openMenu. Each step adds 200 or 300 to it,
     * so with 60 the steps take 260 or 360 ms.
     */
    private int duration = 60;
    /**
     * Alpha given to menu_layout while a group is open; closeMenu and clear_all set it back to 0.
     */
    private float alpha = (float) 0.6;
    /**
     * Multiplier of size that sets the resting height of the bottom row. An icon rests with its
     * top at the container height minus size*border, for example 1920 - 216*1.1 = 1682.4.
     */
    private float border = (float) 1.1;
    /**
     * Fraction of size by which each sub-label is pushed down from its grid row. With size 216 the
     * offset is 43.2 pixels.
     */
    private float txtDownIndice = (float) 0.2;
    /**
     * Divisor applied to the container's shorter side to get size in onMenuCreate.
     */
    private float percentIconSize = 5;

    /**
     * Edge in pixels of a bottom-row icon, set by the entry method before initMenu runs. Every
     * position, label box and offset scales with it, so it must be set first; it is 0 if the
     * container has not been measured.
     */
    private int size;
    /**
     * Rebuilt on each initMenu call and fed from onTouchEvent, so flings anywhere on the activity
     * reach MyGestureListener.
     */
    private GestureDetectorCompat gDetector;

    /**
     * The five bottom-row group icons, at 2/12, 4/12, 6/12, 8/12 and 10/12 of the container width
     * minus half an icon. Opening a group moves that icon to the centre at 1.4 scale; clear_icons
     * or closeMenu moves it back to its slot.
     */
    private ImageView univAccueil;
    private ImageView univCompte;
    private ImageView univDixe;
    private ImageView univJeux;
    private ImageView univOptions;
    /**
     * Back arrow at half icon size in the bottom-left corner. Its tap action differs between the
     * two entry methods.
     */
    ImageView ivBack;

    private void clear_univers(){
        univAccueil.setVisibility(View.INVISIBLE);
        univCompte.setVisibility(View.INVISIBLE);
        univDixe.setVisibility(View.INVISIBLE);
        univOptions.setVisibility(View.INVISIBLE);
        univJeux.setVisibility(View.INVISIBLE);
    }

    /**
     * Entry used by the welcome screen. It sizes the menu, adds a back arrow that leaves the task,
     * builds the menu, and plays the entrance animation only if no menu is marked open yet. Size
     * example for a 1080 x 1920 container: the shorter side, 1080, divided by 5 gives 216, so the
     * arrow is 108 x 108.
     */
    protected void onMenuCreateWelcome(final Activity activity) {
        Log.d("ParentMenuActivity","dans onMenuCreateWelcome : "+ DataHolder.showTxt);
        rootContainer = findViewById(R.id.rootContainer);
        // When a menu is already marked open and this instance built the views earlier, clear_all
        // hides them and takes the home icon out of the container before initMenu rebuilds
        // everything.
        if (DataHolder.menu_open && univAccueil != null) {
            clear_all();
        }
        // Dividing the shorter side gives the same icon size in portrait and landscape. The
        // integer division truncates, so a 1081-pixel side still yields 216.
        if(rootContainer.getWidth() < rootContainer.getHeight()) size = rootContainer.getWidth() / 5;
        else size = rootContainer.getHeight() / 5;
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(size/2, size/2);
        ivBack = new ImageView(this);
        ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.fleche_retour));
        ivBack.setLayoutParams(params);
        ivBack.setAlpha((float) 0.4);
        ivBack.setAdjustViewBounds(true);
        ivBack.setX(0);
        // Puts the arrow's top 0.77 icons above the bottom edge: 1920 - 216*1.1*0.7 = 1753.68 for
        // the example. The arrow then sits level with the lower half of the bottom row, left of
        // the first group icon at x 72.
        ivBack.setY(rootContainer.getHeight() - size * border * 0.7F);
        rootContainer.addView(ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            // Clears the global open flag and every group flag first, so the next call to
            // onMenuCreateWelcome sees the menu as closed and replays the entrance. It then
            // collapses the menu and finishes this activity together with those below it in the
            // task.
            public void onClick(View v) {
                DataHolder.menu_open = false;
                DataHolder.menu_profile_open = false;
                DataHolder.menu_dixe_open = false;
                DataHolder.menu_jeux_open = false;
                DataHolder.menu_options_open = false;
                closeMenu();
                finishAffinity();
            }
        });
        // initMenu must come before openMenu. On the first call the views do not exist yet, and
        // openMenu repositions and animates the fields it fills.
        initMenu(activity);
        // menu_open is set before openMenu, so a later call on any activity skips the entrance. In
        // that case the bottom row simply appears where initMenu placed it, already at rest.
        if (!DataHolder.menu_open) {
            DataHolder.menu_open = true;
            openMenu();
        }
        Log.d("ParentNenuActivity","après openMenu");

    }

    /**
     * Entry used by the other screens. It does the same sizing and adds the same arrow as the
     * welcome entry, but the arrow calls goHistory and no entrance animation runs, so the bottom
     * row appears at rest immediately.
     */
    protected void onMenuCreate(final Activity activity) {
        Log.d("ParentMenuActivity","dans onMenuCreate : "+ DataHolder.showTxt);
        // Captured because, inside the anonymous listener below, this would refer to the listener
        // rather than the activity.
        final ParentMenuActivity mContext = this;
        rootContainer = findViewById(R.id.rootContainer);
        // Gives the same result as the welcome entry's integer division for whole-pixel sides:
        // (int)(1080 / 5.0F) is 216.
        if(rootContainer.getWidth() < rootContainer.getHeight()) size = (int)(rootContainer.getWidth() / percentIconSize);
        else size = (int)(rootContainer.getHeight() / percentIconSize);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(size/2, size/2);
        ivBack = new ImageView(this);
        ivBack.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.fleche_retour));
        ivBack.setLayoutParams(params);
        ivBack.setAlpha((float) 0.4);
        ivBack.setAdjustViewBounds(true);
        ivBack.setX(0);
        ivBack.setY(rootContainer.getHeight() - size * border * 0.7F);
        rootContainer.addView(ivBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goHistory(mContext);
            }
        });
        initMenu(activity);
    }

    /**
     * Builds every menu view from scratch. It creates five group icons and four group labels on
     * the bottom row, then 19 hidden sub-icons with their labels, then the click handlers of the
     * group icons. Each view is first removed if an earlier call made it, so repeated calls do not
     * stack copies. The activity argument is the one that launches most target screens. The fields
     * size and rootContainer must already be set.
     */
    protected void initMenu(final Activity activity) {

        // Overlay whose alpha the group handlers raise to alpha while a group is open. The
        // handlers capture it, which is why it is final.
        final FrameLayout menuLayout = findViewById(R.id.menu_layout);
        Log.d("ParentMenuActivity","size : "+size);
        gDetector = new GestureDetectorCompat(this, new MyGestureListener());
        int txtColor = Color.parseColor("#d38e51");
        int colorShadow = Color.parseColor("#CC660000");
        // Downward shift shared by all sub-labels: 216 * 0.2 = 43.2 pixels for the example size.
        float txtOffset = size * txtDownIndice;
        // The group flags are cleared because every sub-icon built below starts hidden. menu_open
        // is left alone, as it describes the bottom row rather than a group.
        DataHolder.menu_profile_open = false;
        DataHolder.menu_dixe_open = false;
        DataHolder.menu_jeux_open = false;
        DataHolder.menu_options_open = false;

        // Sub-icon caps come from the whole display, not from rootContainer. The width is split in
        // 5 and the height in 6, for example 216 x 320 on a 1080 x 1920 display.
        int width  = Resources.getSystem().getDisplayMetrics().widthPixels;
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;
        float widthUnit = width / 5.0F;
        float heightUnit = height / 6.0F;

        // One pair of layout params is shared by all five group icons and another by all labels. A
        // label box is two icons wide and one icon tall, so text centred in it lands centred under
        // an icon.
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(size, size);
        ConstraintLayout.LayoutParams txtParams = new ConstraintLayout.LayoutParams(size*2, size);

        if (univCompte != null) rootContainer.removeView(univCompte);
        univCompte = new ImageView(this);
        univCompte.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_home));
        univCompte.setLayoutParams(params);
        univCompte.setAdjustViewBounds(true);
        // Integer arithmetic: with width 1080 and size 216 this gives 180 - 108 = 72. The same
        // pattern with 4, 6, 8 and 10 twelfths gives 252, 432, 612 and 792, which spaces the icons
        // evenly about the centre.
        univCompte.setX(rootContainer.getWidth()*2/12 - size/2);
        // The rest line is the container height minus 1.1 icons, which leaves a tenth of an icon
        // of margin under the row.
        univCompte.setY((float)rootContainer.getHeight() - size * border);
        rootContainer.addView(univCompte);

        if (txtCompte != null) rootContainer.removeView(txtCompte);
        txtCompte = new TextView(this);
        txtCompte.setText(DataHolder.res.getString(R.string.msg_menu_account));
        txtCompte.setTypeface(font_grunge, Typeface.BOLD);
        txtCompte.setTextColor(colorShadow);
        txtCompte.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        txtCompte.setLayoutParams(txtParams);
        // Offset by a full size because the label box is 2*size wide, so its centre matches the
        // icon's centre. Its top is at height - size, and the bottom-aligned text ends at the
        // container's bottom edge.
        txtCompte.setX(rootContainer.getWidth()*2/12 - size);
        txtCompte.setY((float)rootContainer.getHeight() - size);
        rootContainer.addView(txtCompte);
        // Group labels follow DataHolder.showTxt from the start, while every sub-label below
        // starts hidden.
        if (DataHolder.showTxt) txtCompte.setVisibility(View.VISIBLE);
        else txtCompte.setVisibility(View.INVISIBLE);
        Log.d("ParentMenuActivity","==> rootContainer.getWidth : "+rootContainer.getHeight());

        if (univDixe != null) rootContainer.removeView(univDixe);
        univDixe = new ImageView(this);
        univDixe.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_dixes));
        univDixe.setLayoutParams(params);
        univDixe.setAdjustViewBounds(true);
        univDixe.setX(rootContainer.getWidth()*4/12 - size/2);
        univDixe.setY((float)rootContainer.getHeight() - size * border);
        rootContainer.addView(univDixe);

        if (txtDixes != null) rootContainer.removeView(txtDixes);
        txtDixes = new TextView(this);
        txtDixes.setText(DataHolder.res.getString(R.string.msg_menu_DiXes));
        txtDixes.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        txtDixes.setTypeface(font_grunge, Typeface.BOLD);
        txtDixes.setTextColor(colorShadow);
        txtDixes.setLayoutParams(txtParams);
        txtDixes.setX(rootContainer.getWidth()*4/12 - size);
        txtDixes.setY((float)rootContainer.getHeight() - size);
        rootContainer.addView(txtDixes);
        if (DataHolder.showTxt) txtDixes.setVisibility(View.VISIBLE);
        else txtDixes.setVisibility(View.INVISIBLE);

        // The home icon in the middle slot gets no label. A tap opens the welcome screen and a
        // long press leaves the task.
        if (univAccueil != null) rootContainer.removeView(univAccueil);
        univAccueil = new ImageView(this);
        univAccueil.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_logo));
        univAccueil.setLayoutParams(params);
        univAccueil.setAdjustViewBounds(true);
        univAccueil.setX(rootContainer.getWidth()*6/12 - size/2);
        univAccueil.setY((float)rootContainer.getHeight() - size * border);
        rootContainer.addView(univAccueil);

        if (univJeux != null) rootContainer.removeView(univJeux);
        univJeux = new ImageView(this);
        univJeux.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_jeux));
        univJeux.setLayoutParams(params);
        univJeux.setAdjustViewBounds(true);
        univJeux.setX(rootContainer.getWidth()*8/12 - size/2);
        univJeux.setY((float)rootContainer.getHeight() - size * border);
        rootContainer.addView(univJeux);

        if (txtJeux != null) rootContainer.removeView(txtJeux);
        txtJeux = new TextView(this);
        txtJeux.setText(DataHolder.res.getString(R.string.msg_menu_games));
        txtJeux.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        txtJeux.setLayoutParams(txtParams);
        txtJeux.setTypeface(font_grunge, Typeface.BOLD);
        txtJeux.setTextColor(colorShadow);
        txtJeux.setX(rootContainer.getWidth()*8/12 - size);
        txtJeux.setY((float)rootContainer.getHeight() - size);
        rootContainer.addView(txtJeux);
        if (DataHolder.showTxt) txtJeux.setVisibility(View.VISIBLE);
        else txtJeux.setVisibility(View.INVISIBLE);

        if (univOptions != null) rootContainer.removeView(univOptions);
        univOptions = new ImageView(this);
        univOptions.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_autres));
        univOptions.setLayoutParams(params);
        univOptions.setAdjustViewBounds(true);
        univOptions.setX(rootContainer.getWidth()*10/12 - size/2);
        univOptions.setY((float)rootContainer.getHeight() - size * border);
        rootContainer.addView(univOptions);

        if (txtOptions != null) rootContainer.removeView(txtOptions);
        txtOptions = new TextView(this);
        txtOptions.setText(DataHolder.res.getString(R.string.msg_menu_others));
        txtOptions.setTypeface(font_grunge, Typeface.BOLD);
        txtOptions.setTextColor(colorShadow);
        txtOptions.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        txtOptions.setLayoutParams(txtParams);
        txtOptions.setX(rootContainer.getWidth()*10/12 - size);
        txtOptions.setY((float)rootContainer.getHeight() - size);
        rootContainer.addView(txtOptions);
        if (DataHolder.showTxt) txtOptions.setVisibility(View.VISIBLE);
        else txtOptions.setVisibility(View.INVISIBLE);

        if (iconProfile != null) rootContainer.removeView(iconProfile);
        iconProfile = new CircleImageView(this);
        // Reads the file named myAvatar from the private directory returned by getDir.
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
        // which leaves the circle without an image.
        ContextWrapper cw = new ContextWrapper(this);
        File directory = cw.getDir(".", MODE_PRIVATE);
        File mypath = new File(directory, "myAvatar");
        iconProfile.setImageBitmap(BitmapFactory.decodeFile(mypath.toString()));
        iconProfile.setBorderWidth(8);
        iconProfile.setBorderColor(Color.BLACK);
        // The other sub-icons are capped with setMaxWidth/setMaxHeight and keep their aspect
        // ratio. This one instead gets a fixed box of half a display column by half a row: 108 x
        // 160 on a 1080 x 1920 display.
        iconProfile.setLayoutParams(new ConstraintLayout.LayoutParams((int)(widthUnit*0.5), (int)(heightUnit*0.5)));
        iconProfile.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Every sub-icon click first turns its icon grey by setting colour saturation to
                // 0. Nothing in this class clears the filter, so the icon stays grey until
                // initMenu replaces it.
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconProfile.setColorFilter(filter);

                // Started from the activity passed to initMenu, so the new screen is launched by
                // the subclass that built the menu.
                Intent intent = new Intent(activity, ProfileActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconProfile);
        // Every sub-icon and sub-label is added hidden. Only the end actions of its group's open
        // animation make it visible.
        iconProfile.setVisibility(View.INVISIBLE);

        if (txtProfile != null) rootContainer.removeView(txtProfile);
        txtProfile = new TextView(this);
        txtProfile.setText(DataHolder.res.getString(R.string.msg_menu_profile));
        txtProfile.setLayoutParams(txtParams);
        txtProfile.setTypeface(font_grunge, Typeface.BOLD);
        txtProfile.setTextColor(txtColor);
        // Sub-labels sit on a grid around the centre. An x of W/2 - 2*size centres a label one
        // icon left of centre; an x of W/2 centres it one icon right. A y of (H - size)/2 + size
        // is one icon below the centre row, plus txtOffset. For 1080 x 1920 with size 216 this
        // gives x 108 and y 852 + 216 + 43.2 = 1111.2.
        txtProfile.setX(rootContainer.getWidth()/2 - size*2);
        txtProfile.setY((rootContainer.getHeight() - size)/2 + size + txtOffset);
        txtProfile.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtProfile);
        txtProfile.setVisibility(View.INVISIBLE);

        if (iconAddDixe != null) rootContainer.removeView(iconAddDixe);
        iconAddDixe = new ImageView(this);
        iconAddDixe.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_add));
        // Caps are used instead of fixed params. With adjustViewBounds the drawable keeps its
        // aspect ratio inside a box one display column wide and one row tall.
        iconAddDixe.setMaxWidth((int)widthUnit);
        iconAddDixe.setMaxHeight((int)heightUnit);
        iconAddDixe.setAdjustViewBounds(true);
        iconAddDixe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconAddDixe.setColorFilter(filter);
                DataHolder.menu_profile_open = false;
                // Unlike the other sub-icons, this one clears its flag and collapses the menu
                // before starting SecureActivity, so this screen's menu is closed behind it.
                closeMenu();
                Intent intent = new Intent(activity, SecureActivity.class);
                // The only difference from the secure icon's launch of the same SecureActivity
                // further down is this add extra with value manually.
                intent.putExtra("add", "manually");
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconAddDixe);
        iconAddDixe.setVisibility(View.INVISIBLE);

        if (txtAddDixe != null) rootContainer.removeView(txtAddDixe);
        txtAddDixe = new TextView(this);
        txtAddDixe.setText(DataHolder.res.getString(R.string.msg_menu_addDiXe));
        txtAddDixe.setLayoutParams(txtParams);
        txtAddDixe.setTypeface(font_grunge, Typeface.BOLD);
        txtAddDixe.setTextColor(txtColor);
        // Right-hand slot one icon below centre, matching the add icon's bottom-right flight.
        txtAddDixe.setX(rootContainer.getWidth()/2);
        txtAddDixe.setY((rootContainer.getHeight() - size)/2 + size + txtOffset);
        txtAddDixe.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtAddDixe);
        txtAddDixe.setVisibility(View.INVISIBLE);

        // Flies to the top-left of the centre when the account group opens and starts
        // FollowsActivity; txtContacts below is its caption.
        if (iconContact != null) rootContainer.removeView(iconContact);
        iconContact = new ImageView(this);
        iconContact.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_contacts));
        iconContact.setMaxWidth((int)widthUnit);
        iconContact.setMaxHeight((int)heightUnit);
        iconContact.setAdjustViewBounds(true);
        iconContact.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconContact.setColorFilter(filter);
                Intent intent = new Intent(activity, FollowsActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconContact);
        iconContact.setVisibility(View.INVISIBLE);

        if (txtContacts != null) rootContainer.removeView(txtContacts);
        txtContacts = new TextView(this);
        txtContacts.setText(DataHolder.res.getString(R.string.msg_menu_friends));
        txtContacts.setLayoutParams(txtParams);
        txtContacts.setTypeface(font_grunge, Typeface.BOLD);
        txtContacts.setTextColor(txtColor);
        txtContacts.setX(rootContainer.getWidth()/2 - size*2);
        // Left column, one icon above the centre row, plus the shared offset: 852 - 216 + 43.2 =
        // 679.2 for the example.
        txtContacts.setY((rootContainer.getHeight() - size)/2 - size + txtOffset);
        txtContacts.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtContacts);
        txtContacts.setVisibility(View.INVISIBLE);

        // Flies to the top-right and starts ContestsActivity; its caption is txtContests in the
        // matching right-column, upper-row slot.
        if (iconEchangeAttente != null) rootContainer.removeView(iconEchangeAttente);
        iconEchangeAttente = new ImageView(this);
        iconEchangeAttente.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_attente));
        iconEchangeAttente.setMaxWidth((int)widthUnit);
        iconEchangeAttente.setMaxHeight((int)heightUnit);
        iconEchangeAttente.setAdjustViewBounds(true);
        iconEchangeAttente.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconEchangeAttente.setColorFilter(filter);
                Intent intent = new Intent(activity, ContestsActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconEchangeAttente);
        iconEchangeAttente.setVisibility(View.INVISIBLE);

        if (txtContests != null) rootContainer.removeView(txtContests);
        txtContests = new TextView(this);
        txtContests.setText(DataHolder.res.getString(R.string.msg_menu_contests));
        txtContests.setLayoutParams(txtParams);
        txtContests.setTypeface(font_grunge, Typeface.BOLD);
        txtContests.setTextColor(txtColor);
        txtContests.setX(rootContainer.getWidth()/2);
        txtContests.setY((rootContainer.getHeight() - size)/2 - size + txtOffset);
        txtContests.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtContests);
        txtContests.setVisibility(View.INVISIBLE);

        // Flies straight right on the centre row and starts SecureActivity without extras;
        // txtEchanges is its caption.
        if (iconEchangeValider != null) rootContainer.removeView(iconEchangeValider);
        iconEchangeValider = new ImageView(this);
        iconEchangeValider.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_page_securisation));
        iconEchangeValider.setMaxWidth((int)widthUnit);
        iconEchangeValider.setMaxHeight((int)heightUnit);
        iconEchangeValider.setAdjustViewBounds(true);
        iconEchangeValider.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconEchangeValider.setColorFilter(filter);
                Intent intent = new Intent(activity, SecureActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconEchangeValider);
        iconEchangeValider.setVisibility(View.INVISIBLE);

        if (txtEchanges != null) rootContainer.removeView(txtEchanges);
        txtEchanges = new TextView(this);
        txtEchanges.setText(DataHolder.res.getString(R.string.msg_menu_secure));
        txtEchanges.setLayoutParams(txtParams);
        txtEchanges.setTypeface(font_grunge, Typeface.BOLD);
        txtEchanges.setTextColor(txtColor);
        // Middle-row labels sit further out. W/2 + 0.4*size puts the box's left edge at 540 + 86.4
        // = 626.4, so its centre lies 1.4 icons right of centre, where this group's icon lands.
        txtEchanges.setX(rootContainer.getWidth()/2 + size*0.4F);
        txtEchanges.setY((rootContainer.getHeight() - size)/2 + txtOffset);
        txtEchanges.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtEchanges);
        txtEchanges.setVisibility(View.INVISIBLE);

        // Flies straight left on the centre row and starts ExchangedActivity; txtHistorique is its
        // caption.
        if (iconHistoriqueDixes != null) rootContainer.removeView(iconHistoriqueDixes);
        iconHistoriqueDixes = new ImageView(this);
        iconHistoriqueDixes.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_historiquedixes));
        iconHistoriqueDixes.setMaxWidth((int)widthUnit);
        iconHistoriqueDixes.setMaxHeight((int)heightUnit);
        iconHistoriqueDixes.setAdjustViewBounds(true);
        iconHistoriqueDixes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconHistoriqueDixes.setColorFilter(filter);
                Intent intent = new Intent(activity, ExchangedActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconHistoriqueDixes);
        iconHistoriqueDixes.setVisibility(View.INVISIBLE);

        if (txtHistorique != null) rootContainer.removeView(txtHistorique);
        txtHistorique = new TextView(this);
        txtHistorique.setText(DataHolder.res.getString(R.string.msg_menu_exchanges));
        txtHistorique.setLayoutParams(txtParams);
        txtHistorique.setTypeface(font_grunge, Typeface.BOLD);
        txtHistorique.setTextColor(txtColor);
        // Mirror of the right middle slot. W/2 - 2.4*size gives 21.6, so the box centre is at
        // 237.6, which is 1.4 icons left of centre.
        txtHistorique.setX(rootContainer.getWidth()/2 - size*2.4F);
        txtHistorique.setY((rootContainer.getHeight() - size)/2 + txtOffset);
        txtHistorique.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtHistorique);
        txtHistorique.setVisibility(View.INVISIBLE);

        // First icon of the second group, flying to the top-left and starting FamiliesActivity. It
        // shares its caption slot with the contacts and news labels.
        if (iconFamilles != null) rootContainer.removeView(iconFamilles);
        iconFamilles = new ImageView(this);
        iconFamilles.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_familles));
        iconFamilles.setMaxWidth((int)widthUnit);
        iconFamilles.setMaxHeight((int)heightUnit);
        iconFamilles.setAdjustViewBounds(true);
        iconFamilles.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconFamilles.setColorFilter(filter);
                Intent intent = new Intent(activity, FamiliesActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconFamilles);
        iconFamilles.setVisibility(View.INVISIBLE);

        if (txtFamilles != null) rootContainer.removeView(txtFamilles);
        txtFamilles = new TextView(this);
        txtFamilles.setText(DataHolder.res.getString(R.string.msg_menu_families));
        txtFamilles.setLayoutParams(txtParams);
        txtFamilles.setTypeface(font_grunge, Typeface.BOLD);
        txtFamilles.setTextColor(txtColor);
        txtFamilles.setX(rootContainer.getWidth()/2 - size*2);
        txtFamilles.setY((rootContainer.getHeight() - size)/2 - size + txtOffset);
        txtFamilles.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtFamilles);
        txtFamilles.setVisibility(View.INVISIBLE);

        // Flies to the top-right and starts CollectionsActivity.
        if (iconCollections != null) rootContainer.removeView(iconCollections);
        iconCollections = new ImageView(this);
        iconCollections.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_collections));
        iconCollections.setMaxWidth((int)widthUnit);
        iconCollections.setMaxHeight((int)heightUnit);
        iconCollections.setAdjustViewBounds(true);
        iconCollections.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconCollections.setColorFilter(filter);
                Intent intent = new Intent(activity, CollectionsActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconCollections);
        iconCollections.setVisibility(View.INVISIBLE);

        if (txtCollections != null) rootContainer.removeView(txtCollections);
        txtCollections = new TextView(this);
        txtCollections.setText(DataHolder.res.getString(R.string.msg_menu_collections));
        txtCollections.setLayoutParams(txtParams);
        txtCollections.setTypeface(font_grunge, Typeface.BOLD);
        txtCollections.setTextColor(txtColor);
        txtCollections.setX(rootContainer.getWidth()/2);
        txtCollections.setY((rootContainer.getHeight() - size)/2 - size + txtOffset);
        txtCollections.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtCollections);
        txtCollections.setVisibility(View.INVISIBLE);

        // Flies to the bottom-right and opens a web page instead of an activity.
        if (iconAchats != null) rootContainer.removeView(iconAchats);
        iconAchats = new ImageView(this);
        iconAchats.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_achats));
        iconAchats.setMaxWidth((int)widthUnit);
        iconAchats.setMaxHeight((int)heightUnit);
        iconAchats.setAdjustViewBounds(true);
        iconAchats.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconAchats.setColorFilter(filter);
                // Web targets use an ACTION_VIEW intent on a URL read from string resources. They
                // are started from this activity rather than from the activity argument.
                Uri webpage = Uri.parse(DataHolder.res.getString(R.string.dixe_shop));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });
        rootContainer.addView(iconAchats);
        iconAchats.setVisibility(View.INVISIBLE);

        if (txtAchats != null) rootContainer.removeView(txtAchats);
        txtAchats = new TextView(this);
        txtAchats.setText(DataHolder.res.getString(R.string.msg_menu_buy));
        txtAchats.setLayoutParams(txtParams);
        txtAchats.setTypeface(font_grunge, Typeface.BOLD);
        txtAchats.setTextColor(txtColor);
        txtAchats.setX(rootContainer.getWidth()/2);
        txtAchats.setY((rootContainer.getHeight() - size)/2 + size + txtOffset);
        txtAchats.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtAchats);
        txtAchats.setVisibility(View.INVISIBLE);

        // Flies to the bottom-left and opens a web page read from resources.
        if (iconSymbols != null) rootContainer.removeView(iconSymbols);
        iconSymbols = new ImageView(this);
        iconSymbols.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_symbole));
        iconSymbols.setMaxWidth((int)widthUnit);
        iconSymbols.setMaxHeight((int)heightUnit);
        iconSymbols.setAdjustViewBounds(true);
        iconSymbols.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconSymbols.setColorFilter(filter);
                Uri webpage = Uri.parse(DataHolder.res.getString(R.string.dixe_symbols));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });
        rootContainer.addView(iconSymbols);
        iconSymbols.setVisibility(View.INVISIBLE);

        if (txtSymbols != null) rootContainer.removeView(txtSymbols);
        txtSymbols = new TextView(this);
        txtSymbols.setText(DataHolder.res.getString(R.string.msg_menu_symbols));
        txtSymbols.setLayoutParams(txtParams);
        txtSymbols.setTypeface(font_grunge, Typeface.BOLD);
        txtSymbols.setTextColor(txtColor);
        txtSymbols.setX(rootContainer.getWidth()/2 - size*2);
        txtSymbols.setY((rootContainer.getHeight() - size)/2 + size + txtOffset);
        txtSymbols.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtSymbols);
        txtSymbols.setVisibility(View.INVISIBLE);

        // First icon of the third group. It flies left on the centre row, starts GamesActivity and
        // carries that group's label end action.
        if (iconJeux != null) rootContainer.removeView(iconJeux);
        iconJeux = new ImageView(this);
        iconJeux.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_jouer));
        iconJeux.setMaxWidth((int)widthUnit);
        iconJeux.setMaxHeight((int)heightUnit);
        iconJeux.setAdjustViewBounds(true);
        iconJeux.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconJeux.setColorFilter(filter);
                Intent intent = new Intent(activity, GamesActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconJeux);
        iconJeux.setVisibility(View.INVISIBLE);

        if (txtJouer != null) rootContainer.removeView(txtJouer);
        txtJouer = new TextView(this);
        txtJouer.setText(DataHolder.res.getString(R.string.msg_menu_play));
        txtJouer.setLayoutParams(txtParams);
        txtJouer.setTypeface(font_grunge, Typeface.BOLD);
        txtJouer.setTextColor(txtColor);
        txtJouer.setX(rootContainer.getWidth()/2 - size*2.4F);
        txtJouer.setY((rootContainer.getHeight() - size)/2 + txtOffset);
        txtJouer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtJouer);
        txtJouer.setVisibility(View.INVISIBLE);

        // Flies right on the centre row and starts MissionsActivity.
        if (iconMissions != null) rootContainer.removeView(iconMissions);
        iconMissions = new ImageView(this);
        iconMissions.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_missions));
        iconMissions.setMaxWidth((int)widthUnit);
        iconMissions.setMaxHeight((int)heightUnit);
        iconMissions.setAdjustViewBounds(true);
        iconMissions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconMissions.setColorFilter(filter);
                Intent intent = new Intent(activity, MissionsActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconMissions);
        iconMissions.setVisibility(View.INVISIBLE);

        if (txtMissions != null) rootContainer.removeView(txtMissions);
        txtMissions = new TextView(this);
        txtMissions.setText(DataHolder.res.getString(R.string.msg_menu_missions));
        txtMissions.setLayoutParams(txtParams);
        txtMissions.setTypeface(font_grunge, Typeface.BOLD);
        txtMissions.setTextColor(txtColor);
        txtMissions.setX(rootContainer.getWidth()/2 + size*0.4F);
        txtMissions.setY((rootContainer.getHeight() - size)/2 + txtOffset);
        txtMissions.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtMissions);
        txtMissions.setVisibility(View.INVISIBLE);

        // Drops straight below the centre and starts RankingActivity.
        if (iconClassement != null) rootContainer.removeView(iconClassement);
        iconClassement = new ImageView(this);
        iconClassement.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_classement));
        iconClassement.setMaxWidth((int)widthUnit);
        iconClassement.setMaxHeight((int)heightUnit);
        iconClassement.setAdjustViewBounds(true);
        iconClassement.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconClassement.setColorFilter(filter);
                Intent intent = new Intent(activity, RankingActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconClassement);
        iconClassement.setVisibility(View.INVISIBLE);

        if (txtClassement != null) rootContainer.removeView(txtClassement);
        txtClassement = new TextView(this);
        txtClassement.setText(DataHolder.res.getString(R.string.msg_menu_ranking));
        txtClassement.setLayoutParams(txtParams);
        txtClassement.setTypeface(font_grunge, Typeface.BOLD);
        txtClassement.setTextColor(txtColor);
        txtClassement.setX(rootContainer.getWidth()/2 - size);
        // Centre column: W/2 - size centres the box horizontally, and + 1.4*size puts it below the
        // centre, as far down as the ranking icon drops.
        txtClassement.setY((rootContainer.getHeight() - size)/2 + size*1.4F + txtOffset);
        txtClassement.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtClassement);
        txtClassement.setVisibility(View.INVISIBLE);

        // First icon of the fourth group. It drops below the centre, opens a web page and carries
        // that group's label end action.
        if (iconDisclamer != null) rootContainer.removeView(iconDisclamer);
        iconDisclamer = new ImageView(this);
        iconDisclamer.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_disclamer));
        iconDisclamer.setMaxWidth((int)widthUnit);
        iconDisclamer.setMaxHeight((int)heightUnit);
        iconDisclamer.setAdjustViewBounds(true);
        iconDisclamer.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconDisclamer.setColorFilter(filter);
                Uri webpage = Uri.parse(DataHolder.res.getString(R.string.dixe_disclamer));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });
        rootContainer.addView(iconDisclamer);
        iconDisclamer.setVisibility(View.INVISIBLE);

        if (txtDisclamer != null) rootContainer.removeView(txtDisclamer);
        txtDisclamer = new TextView(this);
        txtDisclamer.setText(DataHolder.res.getString(R.string.msg_menu_disclamer));
        txtDisclamer.setLayoutParams(txtParams);
        txtDisclamer.setTypeface(font_grunge, Typeface.BOLD);
        txtDisclamer.setTextColor(txtColor);
        txtDisclamer.setX(rootContainer.getWidth()/2 - size);
        txtDisclamer.setY((rootContainer.getHeight() - size)/2 + size*1.4F + txtOffset);
        txtDisclamer.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtDisclamer);
        txtDisclamer.setVisibility(View.INVISIBLE);

        // Rises straight above the centre and starts OptionsActivity.
        if (iconOptions != null) rootContainer.removeView(iconOptions);
        iconOptions = new ImageView(this);
        iconOptions.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_options));
        iconOptions.setMaxWidth((int)widthUnit);
        iconOptions.setMaxHeight((int)heightUnit);
        iconOptions.setAdjustViewBounds(true);
        iconOptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconOptions.setColorFilter(filter);
                Intent intent = new Intent(activity, OptionsActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconOptions);
        iconOptions.setVisibility(View.INVISIBLE);

        if (txtOption != null) rootContainer.removeView(txtOption);
        txtOption = new TextView(this);
        txtOption.setText(DataHolder.res.getString(R.string.msg_menu_options));
        txtOption.setLayoutParams(txtParams);
        txtOption.setTypeface(font_grunge, Typeface.BOLD);
        txtOption.setTextColor(txtColor);
        txtOption.setX(rootContainer.getWidth()/2 - size);
        // Same column as the ranking label but 1.4 icons above the centre, where the options icon
        // rises to.
        txtOption.setY((rootContainer.getHeight() - size)/2 - size*1.4F + txtOffset);
        txtOption.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtOption);
        txtOption.setVisibility(View.INVISIBLE);

        // Flies right on the centre row and opens a web page.
        if (iconFAQ != null) rootContainer.removeView(iconFAQ);
        iconFAQ = new ImageView(this);
        iconFAQ.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_faq));
        iconFAQ.setMaxWidth((int)widthUnit);
        iconFAQ.setMaxHeight((int)heightUnit);
        iconFAQ.setAdjustViewBounds(true);
        iconFAQ.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconFAQ.setColorFilter(filter);
                Uri webpage = Uri.parse(DataHolder.res.getString(R.string.dixe_faqs));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });
        rootContainer.addView(iconFAQ);
        iconFAQ.setVisibility(View.INVISIBLE);

        if (txtFAQ != null) rootContainer.removeView(txtFAQ);
        txtFAQ = new TextView(this);
        txtFAQ.setText(DataHolder.res.getString(R.string.msg_menu_faq));
        txtFAQ.setLayoutParams(txtParams);
        txtFAQ.setTypeface(font_grunge, Typeface.BOLD);
        txtFAQ.setTextColor(txtColor);
        txtFAQ.setX(rootContainer.getWidth()/2 + size*0.4F);
        txtFAQ.setY((rootContainer.getHeight() - size)/2 + txtOffset);
        txtFAQ.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtFAQ);
        txtFAQ.setVisibility(View.INVISIBLE);

        // Flies to the bottom-right and opens a web page.
        if (iconContactUs != null) rootContainer.removeView(iconContactUs);
        iconContactUs = new ImageView(this);
        iconContactUs.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_prendre_contact_dixe));
        iconContactUs.setMaxWidth((int)widthUnit);
        iconContactUs.setMaxHeight((int)heightUnit);
        iconContactUs.setAdjustViewBounds(true);
        iconContactUs.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconContactUs.setColorFilter(filter);
                Uri webpage = Uri.parse(DataHolder.res.getString(R.string.dixe_contactUs));
                Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
                startActivity(intent);
            }
        });
        rootContainer.addView(iconContactUs);
        iconContactUs.setVisibility(View.INVISIBLE);

        if (txtContactUs != null) rootContainer.removeView(txtContactUs);
        txtContactUs = new TextView(this);
        txtContactUs.setText(DataHolder.res.getString(R.string.msg_menu_contactUs));
        txtContactUs.setLayoutParams(txtParams);
        txtContactUs.setTypeface(font_grunge, Typeface.BOLD);
        txtContactUs.setTextColor(txtColor);
        txtContactUs.setX(rootContainer.getWidth()/2);
        txtContactUs.setY((rootContainer.getHeight() - size)/2 + size + txtOffset);
        txtContactUs.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtContactUs);
        txtContactUs.setVisibility(View.INVISIBLE);

        // Flies left on the centre row and starts FeaturesActivity.
        if (iconFeatures != null) rootContainer.removeView(iconFeatures);
        iconFeatures = new ImageView(this);
        iconFeatures.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icon_vote));
        iconFeatures.setMaxWidth((int)widthUnit);
        iconFeatures.setMaxHeight((int)heightUnit);
        iconFeatures.setAdjustViewBounds(true);
        iconFeatures.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconFeatures.setColorFilter(filter);
                Intent intent = new Intent(activity, FeaturesActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconFeatures);
        iconFeatures.setVisibility(View.INVISIBLE);

        if (txtFeatures != null) rootContainer.removeView(txtFeatures);
        txtFeatures = new TextView(this);
        txtFeatures.setText(DataHolder.res.getString(R.string.msg_menu_features));
        txtFeatures.setLayoutParams(txtParams);
        txtFeatures.setTypeface(font_grunge, Typeface.BOLD);
        txtFeatures.setTextColor(txtColor);
        txtFeatures.setX(rootContainer.getWidth()/2 - size*2.4F);
        txtFeatures.setY((rootContainer.getHeight() - size)/2 + txtOffset);
        txtFeatures.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtFeatures);
        txtFeatures.setVisibility(View.INVISIBLE);

        // Flies to the top-left; its click returns to WelcomeActivity like a tap on the home icon.
        if (iconInfos != null) rootContainer.removeView(iconInfos);
        iconInfos = new ImageView(this);
        iconInfos.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.icone_news));
        iconInfos.setMaxWidth((int)widthUnit);
        iconInfos.setMaxHeight((int)heightUnit);
        iconInfos.setAdjustViewBounds(true);
        iconInfos.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                ColorMatrix matrix = new ColorMatrix();
                matrix.setSaturation(0);
                ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                iconInfos.setColorFilter(filter);
                // Replaces DataHolder.history with a new empty list before starting
                // WelcomeActivity, which is the same step the home icon's tap takes.
                DataHolder.history = new ArrayList<>();
                Intent intent = new Intent(activity, WelcomeActivity.class);
                activity.startActivity(intent);
            }
        });
        rootContainer.addView(iconInfos);
        iconInfos.setVisibility(View.INVISIBLE);

        if (txtInfos != null) rootContainer.removeView(txtInfos);
        txtInfos = new TextView(this);
        txtInfos.setText(DataHolder.res.getString(R.string.msg_menu_infos));
        txtInfos.setLayoutParams(txtParams);
        txtInfos.setTypeface(font_grunge, Typeface.BOLD);
        txtInfos.setTextColor(txtColor);
        txtInfos.setX(rootContainer.getWidth()/2 - size*2);
        txtInfos.setY((rootContainer.getHeight() - size)/2 - size + txtOffset);
        txtInfos.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM);
        rootContainer.addView(txtInfos);
        txtInfos.setVisibility(View.INVISIBLE);

        int xIconProfile = (rootContainer.getWidth() - univCompte.getWidth()) / 2;
        int yIconProfile = (rootContainer.getHeight() - univCompte.getHeight()) / 2;

        // Toggles the account group. On opening it raises the overlay, slides this icon to the
        // centre at 1.4 scale over 400 ms, and then endAction4 throws out six sub-icons. When the
        // profile icon's flight ends, endAction5 shows their captions. A second tap closes the
        // group.
        univCompte.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Runnable endAction5 = new Runnable() {
                    @Override
                    public void run() {
                        // The flag is checked again because 800 ms have passed since the tap. If
                        // another group opened or the menu closed meanwhile, the captions stay
                        // hidden.
                        if (DataHolder.showTxt && DataHolder.menu_profile_open) {
                            txtProfile.setVisibility(View.VISIBLE);
                            txtAddDixe.setVisibility(View.VISIBLE);
                            txtContacts.setVisibility(View.VISIBLE);
                            txtContests.setVisibility(View.VISIBLE);
                            txtHistorique.setVisibility(View.VISIBLE);
                            txtEchanges.setVisibility(View.VISIBLE);
                        }
                    }
                };
                Runnable endAction4 = new Runnable() {
                    @Override
                    public void run() {
                        // Each sub-icon starts at the centre at 0.2 scale and grows to 1.2 as it
                        // moves, so the set appears to burst out of the enlarged group icon.
                        iconProfile.setVisibility(View.VISIBLE);
                        iconProfile.setScaleX((float) 0.2);
                        iconProfile.setScaleY((float) 0.2);
                        // The start point is the centre slot computed from univCompte's measured
                        // size, which is where the group icon has just arrived.
                        iconProfile.setX((rootContainer.getWidth() - univCompte.getWidth()) / 2);
                        iconProfile.setY((rootContainer.getHeight() - univCompte.getHeight()) / 2);
                        // The target is one contact-icon width left of and one height below the
                        // centre, the bottom-left corner. Only this animation carries the caption
                        // end action.
                        iconProfile.animate().x((rootContainer.getWidth() - iconProfile.getWidth()) / 2 - iconContact.getWidth()).y((rootContainer.getHeight() - iconProfile.getHeight()) / 2 + iconContact.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).withEndAction(endAction5).start();

                        iconAddDixe.setVisibility(View.VISIBLE);
                        iconAddDixe.setScaleX((float) 0.2);
                        iconAddDixe.setScaleY((float) 0.2);
                        iconAddDixe.setX((rootContainer.getWidth() - univCompte.getWidth()) / 2);
                        iconAddDixe.setY((rootContainer.getHeight() - univCompte.getHeight()) / 2);
                        iconAddDixe.animate().x((rootContainer.getWidth() - iconContact.getWidth()) / 2 + iconContact.getWidth()).y((rootContainer.getHeight() - iconContact.getHeight()) / 2 + iconContact.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconContact.setVisibility(View.VISIBLE);
                        iconContact.setScaleX((float) 0.2);
                        iconContact.setScaleY((float) 0.2);
                        iconContact.setX((rootContainer.getWidth() - univCompte.getWidth()) / 2);
                        iconContact.setY((rootContainer.getHeight() - univCompte.getHeight()) / 2);
                        iconContact.animate().x((rootContainer.getWidth() - iconContact.getWidth()) / 2 - iconContact.getWidth()).y((rootContainer.getHeight() - iconContact.getHeight()) / 2 - iconContact.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconEchangeAttente.setVisibility(View.VISIBLE);
                        iconEchangeAttente.setScaleX((float) 0.2);
                        iconEchangeAttente.setScaleY((float) 0.2);
                        iconEchangeAttente.setX((rootContainer.getWidth() - univCompte.getWidth()) / 2);
                        iconEchangeAttente.setY((rootContainer.getHeight() - univCompte.getHeight()) / 2);
                        iconEchangeAttente.animate().x((rootContainer.getWidth() - iconEchangeAttente.getWidth()) / 2 + iconEchangeAttente.getWidth()).y((rootContainer.getHeight() - iconEchangeAttente.getHeight()) / 2 - iconEchangeAttente.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconEchangeValider.setVisibility(View.VISIBLE);
                        iconEchangeValider.setScaleX((float) 0.2);
                        iconEchangeValider.setScaleY((float) 0.2);
                        iconEchangeValider.setX((rootContainer.getWidth() - univCompte.getWidth()) / 2);
                        iconEchangeValider.setY((rootContainer.getHeight() - univCompte.getHeight()) / 2);
                        // Only x is animated, so this icon ends on the centre row, 1.4 of its
                        // widths right of centre and beside the enlarged group icon.
                        iconEchangeValider.animate().x((rootContainer.getWidth() - iconEchangeValider.getWidth()) / 2 + iconEchangeValider.getWidth() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconHistoriqueDixes.setVisibility(View.VISIBLE);
                        iconHistoriqueDixes.setScaleX((float) 0.2);
                        iconHistoriqueDixes.setScaleY((float) 0.2);
                        iconHistoriqueDixes.setX((rootContainer.getWidth() - univCompte.getWidth()) / 2);
                        iconHistoriqueDixes.setY((rootContainer.getHeight() - univCompte.getHeight()) / 2);
                        // Mirror of the previous flight: 1.4 widths left of centre on the centre
                        // row.
                        iconHistoriqueDixes.animate().x((rootContainer.getWidth() - iconHistoriqueDixes.getWidth()) / 2 - iconHistoriqueDixes.getWidth() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                    }
                };
                // Before toggling, this group's own label is hidden and the other three group
                // labels return if showTxt is on. The sub-labels of every other group are hidden
                // so that no old captions remain.
                txtCompte.setVisibility(View.INVISIBLE);
                if (DataHolder.showTxt) txtDixes.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtJeux.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtOptions.setVisibility(View.VISIBLE);
                txtFamilles.setVisibility(View.INVISIBLE);
                txtCollections.setVisibility(View.INVISIBLE);
                txtAchats.setVisibility(View.INVISIBLE);
                txtSymbols.setVisibility(View.INVISIBLE);
                txtJouer.setVisibility(View.INVISIBLE);
                txtMissions.setVisibility(View.INVISIBLE);
                txtClassement.setVisibility(View.INVISIBLE);
                txtContactUs.setVisibility(View.INVISIBLE);
                txtOption.setVisibility(View.INVISIBLE);
                txtFAQ.setVisibility(View.INVISIBLE);
                txtDisclamer.setVisibility(View.INVISIBLE);
                txtFeatures.setVisibility(View.INVISIBLE);
                txtInfos.setVisibility(View.INVISIBLE);
                // The flag is set true before clear_icons, which sends back and clears only the
                // other groups. clear_icons also shrinks all sub-icons, this group's too, in 200
                // ms, and that finishes before endAction4 shows them again at 400 ms.
                if (!DataHolder.menu_profile_open) {
                    menuLayout.setAlpha(alpha);
                    univCompte.animate().x((rootContainer.getWidth() - univCompte.getWidth()) / 2).y((rootContainer.getHeight() - univCompte.getHeight()) / 2).setDuration(400).scaleX((float) 1.4).scaleY((float) 1.4).withEndAction(endAction4).start();
                    DataHolder.menu_profile_open = true;
                    clear_icons("compte");
                } else {
                    DataHolder.menu_profile_open = false;
                    closeMenu();
                }

            }
        });

        // Same toggle as the account icon, but for four sub-icons that fly to the four diagonal
        // corners around the centre.
        univDixe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Runnable endAction5 = new Runnable() {
                    @Override
                    public void run() {
                        if (DataHolder.showTxt && DataHolder.menu_dixe_open) {
                            txtFamilles.setVisibility(View.VISIBLE);
                            txtCollections.setVisibility(View.VISIBLE);
                            txtAchats.setVisibility(View.VISIBLE);
                            txtSymbols.setVisibility(View.VISIBLE);
                        }
                    }
                };
                Runnable endAction4 = new Runnable() {
                    @Override
                    public void run() {
                        iconFamilles.setVisibility(View.VISIBLE);
                        iconFamilles.setScaleX((float) 0.2);
                        iconFamilles.setScaleY((float) 0.2);
                        iconFamilles.setX((rootContainer.getWidth() - univDixe.getWidth()) / 2);
                        iconFamilles.setY((rootContainer.getHeight() - univDixe.getHeight()) / 2);
                        // Targets lie one icon width and height from centre in each direction, so
                        // the four icons form a square around the enlarged group icon. Only this
                        // first one runs the caption end action.
                        iconFamilles.animate().x((rootContainer.getWidth() - iconFamilles.getWidth()) / 2 - iconFamilles.getWidth()).y((rootContainer.getHeight() - iconFamilles.getHeight()) / 2 - iconFamilles.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).withEndAction(endAction5).start();

                        iconCollections.setVisibility(View.VISIBLE);
                        iconCollections.setScaleX((float) 0.2);
                        iconCollections.setScaleY((float) 0.2);
                        iconCollections.setX((rootContainer.getWidth() - univDixe.getWidth()) / 2);
                        iconCollections.setY((rootContainer.getHeight() - univDixe.getHeight()) / 2);
                        iconCollections.animate().x((rootContainer.getWidth() - iconCollections.getWidth()) / 2 + iconCollections.getWidth()).y((rootContainer.getHeight() - iconCollections.getHeight()) / 2 - iconCollections.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconAchats.setVisibility(View.VISIBLE);
                        iconAchats.setScaleX((float) 0.2);
                        iconAchats.setScaleY((float) 0.2);
                        iconAchats.setX((rootContainer.getWidth() - univDixe.getWidth()) / 2);
                        iconAchats.setY((rootContainer.getHeight() - univDixe.getHeight()) / 2);
                        iconAchats.animate().x((rootContainer.getWidth() - iconAchats.getWidth()) / 2 + iconAchats.getWidth()).y((rootContainer.getHeight() - iconAchats.getHeight()) / 2 + iconAchats.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconSymbols.setVisibility(View.VISIBLE);
                        iconSymbols.setScaleX((float) 0.2);
                        iconSymbols.setScaleY((float) 0.2);
                        iconSymbols.setX((rootContainer.getWidth() - univDixe.getWidth()) / 2);
                        iconSymbols.setY((rootContainer.getHeight() - univDixe.getHeight()) / 2);
                        iconSymbols.animate().x((rootContainer.getWidth() - iconSymbols.getWidth()) / 2 - iconSymbols.getWidth()).y((rootContainer.getHeight() - iconSymbols.getHeight()) / 2 + iconSymbols.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();
                    }
                };
                txtDixes.setVisibility(View.INVISIBLE);
                if (DataHolder.showTxt) txtCompte.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtJeux.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtOptions.setVisibility(View.VISIBLE);
                txtAddDixe.setVisibility(View.INVISIBLE);
                txtProfile.setVisibility(View.INVISIBLE);
                txtHistorique.setVisibility(View.INVISIBLE);
                txtEchanges.setVisibility(View.INVISIBLE);
                txtContacts.setVisibility(View.INVISIBLE);
                txtContests.setVisibility(View.INVISIBLE);
                txtJouer.setVisibility(View.INVISIBLE);
                txtMissions.setVisibility(View.INVISIBLE);
                txtClassement.setVisibility(View.INVISIBLE);
                txtContactUs.setVisibility(View.INVISIBLE);
                txtOption.setVisibility(View.INVISIBLE);
                txtFAQ.setVisibility(View.INVISIBLE);
                txtDisclamer.setVisibility(View.INVISIBLE);
                txtFeatures.setVisibility(View.INVISIBLE);
                txtInfos.setVisibility(View.INVISIBLE);
                if (!DataHolder.menu_dixe_open) {
                    menuLayout.setAlpha(alpha);
                    univDixe.animate().x((rootContainer.getWidth() - univDixe.getWidth()) / 2).y((rootContainer.getHeight() - univDixe.getHeight()) / 2).setDuration(400).scaleX((float) 1.4).scaleY((float) 1.4).withEndAction(endAction4).start();
                    DataHolder.menu_dixe_open = true;
                    clear_icons("dixe");
                } else {
                    DataHolder.menu_dixe_open = false;
                    closeMenu();
                }
            }
        });

        // A long press clears every flag so the next welcome entry replays the entrance, then
        // finishes this activity and those below it in the task. Returning true consumes the
        // press, so the tap listener below does not also fire.
        univAccueil.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                DataHolder.menu_open = false;
                DataHolder.menu_profile_open = false;
                DataHolder.menu_dixe_open = false;
                DataHolder.menu_jeux_open = false;
                DataHolder.menu_options_open = false;
                closeMenu();
                finishAffinity();
                finish();
                return true;
            }
        });
        // The home icon opens no group. It hides every sub-label, empties DataHolder.history and
        // starts WelcomeActivity, leaving the group flags and bar icons as they are.
        univAccueil.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Runnable endAction4 = new Runnable() {
                    @Override
                    public void run() {
                    }
                };
                txtAddDixe.setVisibility(View.INVISIBLE);
                txtProfile.setVisibility(View.INVISIBLE);
                txtHistorique.setVisibility(View.INVISIBLE);
                txtEchanges.setVisibility(View.INVISIBLE);
                txtContacts.setVisibility(View.INVISIBLE);
                txtContests.setVisibility(View.INVISIBLE);
                txtFamilles.setVisibility(View.INVISIBLE);
                txtCollections.setVisibility(View.INVISIBLE);
                txtAchats.setVisibility(View.INVISIBLE);
                txtSymbols.setVisibility(View.INVISIBLE);
                txtClassement.setVisibility(View.INVISIBLE);
                txtJouer.setVisibility(View.INVISIBLE);
                txtMissions.setVisibility(View.INVISIBLE);
                txtContactUs.setVisibility(View.INVISIBLE);
                txtOption.setVisibility(View.INVISIBLE);
                txtFAQ.setVisibility(View.INVISIBLE);
                txtDisclamer.setVisibility(View.INVISIBLE);
                txtFeatures.setVisibility(View.INVISIBLE);
                txtInfos.setVisibility(View.INVISIBLE);
                DataHolder.history = new ArrayList<>();
                Intent intent = new Intent(activity, WelcomeActivity.class);
                activity.startActivity(intent);
            }
        });

        // Three-icon group: play flies left and missions flies right on the centre row, and
        // ranking drops straight down. The play icon's end action shows the three captions.
        univJeux.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Runnable endAction5 = new Runnable() {
                    @Override
                    public void run() {
                        if (DataHolder.showTxt && DataHolder.menu_jeux_open) {
                            txtJouer.setVisibility(View.VISIBLE);
                            txtMissions.setVisibility(View.VISIBLE);
                            txtClassement.setVisibility(View.VISIBLE);
                        }
                    }
                };
                Runnable endAction4 = new Runnable() {
                    @Override
                    public void run() {
                        iconJeux.setVisibility(View.VISIBLE);
                        iconJeux.setScaleX((float) 0.2);
                        iconJeux.setScaleY((float) 0.2);
                        iconJeux.setX((rootContainer.getWidth() - univJeux.getWidth()) / 2);
                        iconJeux.setY((rootContainer.getHeight() - univJeux.getHeight()) / 2);
                        iconJeux.animate().x((rootContainer.getWidth() - iconJeux.getWidth()) / 2 - iconJeux.getWidth() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).withEndAction(endAction5).start();
                        iconMissions.setVisibility(View.VISIBLE);
                        iconMissions.setScaleX((float) 0.2);
                        iconMissions.setScaleY((float) 0.2);
                        iconMissions.setX((rootContainer.getWidth() - univJeux.getWidth()) / 2);
                        iconMissions.setY((rootContainer.getHeight() - univJeux.getHeight()) / 2);
                        iconMissions.animate().x((rootContainer.getWidth() - iconMissions.getWidth()) / 2 + iconMissions.getWidth() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();
                        iconClassement.setVisibility(View.VISIBLE);
                        iconClassement.setScaleX((float) 0.2);
                        iconClassement.setScaleY((float) 0.2);
                        iconClassement.setX((rootContainer.getWidth() - univJeux.getWidth()) / 2);
                        iconClassement.setY((rootContainer.getHeight() - univJeux.getHeight()) / 2);
                        // Only y is animated, so ranking stays horizontally centred and drops 1.4
                        // of its heights below the centre.
                        iconClassement.animate().y((rootContainer.getHeight() - iconClassement.getHeight()) / 2 + iconClassement.getHeight() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();
                    }
                };
                txtJeux.setVisibility(View.INVISIBLE);
                if (DataHolder.showTxt) txtCompte.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtDixes.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtOptions.setVisibility(View.VISIBLE);
                txtAddDixe.setVisibility(View.INVISIBLE);
                txtProfile.setVisibility(View.INVISIBLE);
                txtHistorique.setVisibility(View.INVISIBLE);
                txtEchanges.setVisibility(View.INVISIBLE);
                txtContacts.setVisibility(View.INVISIBLE);
                txtContests.setVisibility(View.INVISIBLE);
                txtFamilles.setVisibility(View.INVISIBLE);
                txtCollections.setVisibility(View.INVISIBLE);
                txtAchats.setVisibility(View.INVISIBLE);
                txtSymbols.setVisibility(View.INVISIBLE);
                txtContactUs.setVisibility(View.INVISIBLE);
                txtOption.setVisibility(View.INVISIBLE);
                txtFAQ.setVisibility(View.INVISIBLE);
                txtDisclamer.setVisibility(View.INVISIBLE);
                txtFeatures.setVisibility(View.INVISIBLE);
                txtInfos.setVisibility(View.INVISIBLE);
                if (!DataHolder.menu_jeux_open) {
                    menuLayout.setAlpha(alpha);
                    univJeux.animate().x((rootContainer.getWidth() - univJeux.getWidth()) / 2).y((rootContainer.getHeight() - univJeux.getHeight()) / 2).setDuration(400).scaleX((float) 1.4).scaleY((float) 1.4).withEndAction(endAction4).start();
                    DataHolder.menu_jeux_open = true;
                    clear_icons("jeux");
                } else {
                    DataHolder.menu_jeux_open = false;
                    closeMenu();
                }
            }
        });

        // Six-icon group: disclaimer drops down, options rises up, FAQ and features go right and
        // left on the centre row, news goes top-left and contact goes bottom-right. The
        // disclaimer's end action shows the six captions.
        univOptions.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Runnable endAction5 = new Runnable() {
                    @Override
                    public void run() {
                        if (DataHolder.showTxt && DataHolder.menu_options_open) {
                            txtContactUs.setVisibility(View.VISIBLE);
                            txtDisclamer.setVisibility(View.VISIBLE);
                            txtOption.setVisibility(View.VISIBLE);
                            txtFAQ.setVisibility(View.VISIBLE);
                            txtFeatures.setVisibility(View.VISIBLE);
                            txtInfos.setVisibility(View.VISIBLE);
                        }
                    }
                };
                Runnable endAction4 = new Runnable() {
                    @Override
                    public void run() {
                        iconDisclamer.setVisibility(View.VISIBLE);
                        iconDisclamer.setScaleX((float) 0.2);
                        iconDisclamer.setScaleY((float) 0.2);
                        iconDisclamer.setX((rootContainer.getWidth() - univOptions.getWidth()) / 2);
                        iconDisclamer.setY((rootContainer.getHeight() - univOptions.getHeight()) / 2);
                        // The drop distance is taken from iconClassement's height, so this icon
                        // lands where the games group's ranking icon would.
                        iconDisclamer.animate().y((rootContainer.getHeight() - iconClassement.getHeight()) / 2 + iconClassement.getHeight() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).withEndAction(endAction5).start();

                        iconFAQ.setVisibility(View.VISIBLE);
                        iconFAQ.setScaleX((float) 0.2);
                        iconFAQ.setScaleY((float) 0.2);
                        iconFAQ.setX((rootContainer.getWidth() - univOptions.getWidth()) / 2);
                        iconFAQ.setY((rootContainer.getHeight() - univOptions.getHeight()) / 2);
                        iconFAQ.animate().x((rootContainer.getWidth() - iconFAQ.getWidth()) / 2 + iconFAQ.getWidth() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconFeatures.setVisibility(View.VISIBLE);
                        iconFeatures.setScaleX((float) 0.2);
                        iconFeatures.setScaleY((float) 0.2);
                        // The start point uses univDixe's measured size rather than univOptions's;
                        // both group icons are built with the same params.
                        iconFeatures.setX((rootContainer.getWidth() - univDixe.getWidth()) / 2);
                        iconFeatures.setY((rootContainer.getHeight() - univDixe.getHeight()) / 2);
                        iconFeatures.animate().x((rootContainer.getWidth() - iconFeatures.getWidth()) / 2 - iconFeatures.getWidth() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconInfos.setVisibility(View.VISIBLE);
                        iconInfos.setScaleX((float) 0.2);
                        iconInfos.setScaleY((float) 0.2);
                        iconInfos.setX((rootContainer.getWidth() - univDixe.getWidth()) / 2);
                        iconInfos.setY((rootContainer.getHeight() - univDixe.getHeight()) / 2);
                        iconInfos.animate().x((rootContainer.getWidth() - iconInfos.getWidth()) / 2 - iconInfos.getWidth()).y((rootContainer.getHeight() - iconInfos.getHeight()) / 2 - iconInfos.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconContactUs.setVisibility(View.VISIBLE);
                        iconContactUs.setScaleX((float) 0.2);
                        iconContactUs.setScaleY((float) 0.2);
                        iconContactUs.setX((rootContainer.getWidth() - univOptions.getWidth()) / 2);
                        iconContactUs.setY((rootContainer.getHeight() - univOptions.getHeight()) / 2);
                        iconContactUs.animate().x((rootContainer.getWidth() - iconContactUs.getWidth()) / 2 + iconContactUs.getWidth()).y((rootContainer.getHeight() - iconContactUs.getHeight()) / 2 + iconContactUs.getHeight()).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                        iconOptions.setVisibility(View.VISIBLE);
                        iconOptions.setScaleX((float) 0.2);
                        iconOptions.setScaleY((float) 0.2);
                        iconOptions.setX((rootContainer.getWidth() - univOptions.getWidth()) / 2);
                        iconOptions.setY((rootContainer.getHeight() - univOptions.getHeight()) / 2);
                        iconOptions.animate().x((rootContainer.getWidth() - iconOptions.getWidth()) / 2).y((rootContainer.getHeight() - iconOptions.getHeight()) / 2 - iconOptions.getHeight() * (float) 1.4).scaleX((float) 1.2).scaleY((float) 1.2).setDuration(400).start();

                    }
                };
                txtOptions.setVisibility(View.INVISIBLE);
                if (DataHolder.showTxt) txtCompte.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtDixes.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtJeux.setVisibility(View.VISIBLE);
                txtAddDixe.setVisibility(View.INVISIBLE);
                txtProfile.setVisibility(View.INVISIBLE);
                txtHistorique.setVisibility(View.INVISIBLE);
                txtEchanges.setVisibility(View.INVISIBLE);
                txtContacts.setVisibility(View.INVISIBLE);
                txtContests.setVisibility(View.INVISIBLE);
                txtFamilles.setVisibility(View.INVISIBLE);
                txtCollections.setVisibility(View.INVISIBLE);
                txtAchats.setVisibility(View.INVISIBLE);
                txtSymbols.setVisibility(View.INVISIBLE);
                txtJouer.setVisibility(View.INVISIBLE);
                txtMissions.setVisibility(View.INVISIBLE);
                txtClassement.setVisibility(View.INVISIBLE);
                // The same order as in the other groups: set the flag, then clear_icons, so this
                // group's flag survives while the others are cleared.
                if (!DataHolder.menu_options_open) {
                    menuLayout.setAlpha(alpha);
                    univOptions.animate().x((rootContainer.getWidth() - univOptions.getWidth()) / 2).y((rootContainer.getHeight() - univOptions.getHeight()) / 2).setDuration(400).scaleX((float) 1.4).scaleY((float) 1.4).withEndAction(endAction4).start();
                    DataHolder.menu_options_open = true;
                    clear_icons("options");
                } else {
                    DataHolder.menu_options_open = false;
                    closeMenu();
                }
            }
        });
    }

    /**
     * Every touch that reaches the activity goes to the gesture detector first, then to the
     * default handling, whose result is returned. Any exception thrown along the way is swallowed
     * and the event is reported as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event){
        try {
            this.gDetector.onTouchEvent(event);
            return super.onTouchEvent(event);
        }catch(Exception ignored){
            return true;
        }
    }

    /**
     * Inner class so it can reach the enclosing activity's menu fields and methods; only flings
     * trigger anything.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Raw coordinates are screen-relative and grow downwards, so an e1 above e2 means the
         * finger moved down. Any distance or speed counts, and the method returns true either way.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // a downward swipe closes the menu
            if(e1.getRawY() < (e2.getRawY())){
                closeMenuAndGroups();
            }
            return true;
        }

        private void openMenuIfClosed() {
            if (univAccueil.getVisibility()==View.INVISIBLE) {
                FrameLayout menuLayout = (FrameLayout) findViewById(R.id.menu_layout);
                menuLayout.setAlpha((float) 0.3);
                openMenu();
            }
        }

        /**
         * Clears the group flags, including menu_home_open, before closeMenu so that the next tap
         * on any group icon opens it instead of closing it. menu_open stays true, so the bottom
         * row keeps its place.
         */
        private void closeMenuAndGroups() {
            DataHolder.menu_options_open = false;
            DataHolder.menu_dixe_open = false;
            DataHolder.menu_home_open = false;
            DataHolder.menu_profile_open = false;
            DataHolder.menu_jeux_open = false;
            closeMenu();
        }
    }

    /**
     * Called when a group opens. It sends the home icon and the three other group icons back to
     * their slots at normal scale and clears those groups' flags, then shrinks every sub-icon to
     * 0.1 over 200 ms and hides each one when its shrink ends. origine is compared to the literals
     * compte, dixe, jeux and options; any other value sends back all four.
     */
    private void clear_icons(String origine) {

        Runnable endAction5 = new Runnable() {
            @Override
            public void run() {
                FrameLayout menuLayout = (FrameLayout) findViewById(R.id.menu_layout);
                menuLayout.setAlpha((float) 0);
            }
        };
        // The y target subtracts the icon's measured height times border, which equals the rest
        // line when the icon measures size pixels: 1920 - 237.6 for the example.
        univAccueil.animate().x(rootContainer.getWidth()*6/12 - size/2).y(rootContainer.getHeight() - univAccueil.getHeight() * border).setDuration(400).scaleX((float) 1.0).scaleY((float) 1.0).start();
        // A string comparison, so the caller's value must match one of these four literals exactly
        // for its group icon to stay in the centre.
        if (!origine.equals("compte"))  {
            univCompte.animate().x(rootContainer.getWidth()*2/12 - size/2).y(rootContainer.getHeight() - univCompte.getHeight() * border).setDuration(400).scaleX((float) 1.0).scaleY((float) 1.0).start();
            DataHolder.menu_profile_open = false;
        }

        if (!origine.equals("dixe")) {
            univDixe.animate().x(rootContainer.getWidth()*4/12 - size/2).y(rootContainer.getHeight() - univDixe.getHeight() * border).setDuration(400).scaleX((float) 1.0).scaleY((float) 1.0).start();
            DataHolder.menu_dixe_open = false;
        }
        if (!origine.equals("jeux")) {
            univJeux.animate().x(rootContainer.getWidth()*8/12 - size/2).y(rootContainer.getHeight() - univJeux.getHeight() * border).setDuration(400).scaleX((float) 1.0).scaleY((float) 1.0).start();
            DataHolder.menu_jeux_open = false;
        }

        if (!origine.equals("options")) {
            univOptions.animate().x(rootContainer.getWidth()*10/12 - size/2).y(rootContainer.getHeight() - univOptions.getHeight() * border).setDuration(400).scaleX((float) 1.0).scaleY((float) 1.0).start();
            DataHolder.menu_options_open = false;
        }

        Runnable endAction1 = new Runnable() {
            @Override
            public void run() {
                univAccueil.setVisibility(View.INVISIBLE);
                univJeux.setVisibility(View.INVISIBLE);
                univOptions.setVisibility(View.INVISIBLE);
                univDixe.setVisibility(View.INVISIBLE);
                univCompte.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction2 = new Runnable() {
            @Override
            public void run() {
                iconProfile.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction3 = new Runnable() {
            @Override
            public void run() {
                iconContact.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction8 = new Runnable() {
            @Override
            public void run() {
                iconAddDixe.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction4 = new Runnable() {
            @Override
            public void run() {
                iconHistoriqueDixes.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction6 = new Runnable() {
            @Override
            public void run() {
                iconEchangeAttente.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction7 = new Runnable() {
            @Override
            public void run() {
                iconEchangeValider.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction10 = new Runnable() {
            @Override
            public void run() {
                iconFamilles.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction11 = new Runnable() {
            @Override
            public void run() {
                iconCollections.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction12 = new Runnable() {
            @Override
            public void run() {
                iconAchats.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction13 = new Runnable() {
            @Override
            public void run() {
                iconSymbols.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction14 = new Runnable() {
            @Override
            public void run() {
                iconJeux.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction15 = new Runnable() {
            @Override
            public void run() {
                iconMissions.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction16 = new Runnable() {
            @Override
            public void run() {
                iconClassement.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction17 = new Runnable() {
            @Override
            public void run() {
                iconDisclamer.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction18 = new Runnable() {
            @Override
            public void run() {
                iconOptions.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction19 = new Runnable() {
            @Override
            public void run() {
                iconFAQ.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction20 = new Runnable() {
            @Override
            public void run() {
                iconContactUs.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction21 = new Runnable() {
            @Override
            public void run() {
                iconFeatures.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction22 = new Runnable() {
            @Override
            public void run() {
                iconInfos.setVisibility(View.INVISIBLE);
            }
        };

        // All 19 shrinks run in parallel, and each end action hides only its own view. If a newer
        // animation cancels one of these on the same view before it ends, that view's end action
        // does not run and the view is not hidden.
        iconProfile.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction2).start();
        iconAddDixe.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction8).start();
        iconContact.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction3).start();
        iconHistoriqueDixes.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction4).start();
        iconEchangeAttente.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction6).start();
        iconEchangeValider.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction7).start();
        iconFamilles.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction10).start();
        iconCollections.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction11).start();
        iconAchats.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction12).start();
        iconSymbols.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction13).start();
        iconJeux.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction14).start();
        iconMissions.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction15).start();
        iconClassement.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction16).start();
        iconDisclamer.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction17).start();
        iconOptions.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction18).start();
        iconFAQ.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction19).start();
        iconContactUs.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction20).start();
        iconFeatures.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction21).start();
        iconInfos.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction22).start();
    }

    /**
     * Hides the bar and sub-icons at once without animation and sets the overlay alpha to 0. It
     * also removes the home icon from rootContainer; initMenu's remove-and-recreate step handles
     * that as usual. Only the account flag is cleared here, and initMenu clears the other group
     * flags.
     */
    public void clear_all() {
        DataHolder.menu_profile_open = false;
        univAccueil.setVisibility(View.INVISIBLE);
        rootContainer.removeView(univAccueil);
        univCompte.setVisibility(View.INVISIBLE);
        univDixe.setVisibility(View.INVISIBLE);
        univOptions.setVisibility(View.INVISIBLE);
        univJeux.setVisibility(View.INVISIBLE);
        iconProfile.setVisibility(View.INVISIBLE);
        iconAddDixe.setVisibility(View.INVISIBLE);
        iconContact.setVisibility(View.INVISIBLE);
        iconEchangeAttente.setVisibility(View.INVISIBLE);
        iconEchangeValider.setVisibility(View.INVISIBLE);
        iconHistoriqueDixes.setVisibility(View.INVISIBLE);
        iconFamilles.setVisibility(View.INVISIBLE);
        iconCollections.setVisibility(View.INVISIBLE);
        iconAchats.setVisibility(View.INVISIBLE);
        iconSymbols.setVisibility(View.INVISIBLE);
        iconJeux.setVisibility(View.INVISIBLE);
        iconMissions.setVisibility(View.INVISIBLE);
        iconClassement.setVisibility(View.INVISIBLE);
        iconDisclamer.setVisibility(View.INVISIBLE);
        iconOptions.setVisibility(View.INVISIBLE);
        iconFAQ.setVisibility(View.INVISIBLE);
        iconContactUs.setVisibility(View.INVISIBLE);
        iconFeatures.setVisibility(View.INVISIBLE);
        FrameLayout menuLayout = (FrameLayout) findViewById(R.id.menu_layout);
        menuLayout.setAlpha((float) 0);
    }

    /**
     * Entrance animation of the bottom row. It hides the four group labels, parks each group icon
     * just below the container in its slot, then after a 500 ms pause makes each one bounce up and
     * settle. initMenu must have created the views first.
     */
    public void openMenu() {

        txtCompte.setVisibility(View.INVISIBLE);
        txtDixes.setVisibility(View.INVISIBLE);
        txtJeux.setVisibility(View.INVISIBLE);
        txtOptions.setVisibility(View.INVISIBLE);

        univCompte.setX(rootContainer.getWidth()*2/12 - size/2);
        // A y equal to the container height puts the icon's top on the bottom edge, so it starts
        // out of sight.
        univCompte.setY(rootContainer.getHeight());
        univCompte.setScaleX((float) 1.0);
        univCompte.setScaleY((float) 1.0);
        univCompte.setVisibility(View.VISIBLE);
        univDixe.setX(rootContainer.getWidth()*4/12 - size/2);
        univDixe.setY(rootContainer.getHeight());
        univDixe.setScaleX((float) 1.0);
        univDixe.setScaleY((float) 1.0);
        univDixe.setVisibility(View.VISIBLE);
        univAccueil.setX(rootContainer.getWidth()*6/12 - size/2);
        univAccueil.setY(rootContainer.getHeight());
        univAccueil.setScaleX((float) 1.0);
        univAccueil.setScaleY((float) 1.0);
        univAccueil.setVisibility(View.VISIBLE);
        univJeux.setX(rootContainer.getWidth()*8/12 - size/2);
        univJeux.setY(rootContainer.getHeight());
        univJeux.setScaleX((float) 1.0);
        univJeux.setScaleY((float) 1.0);
        univJeux.setVisibility(View.VISIBLE);
        Log.d("ParentMenuActivity","====> width : "+univOptions.getWidth());
        univOptions.setX(rootContainer.getWidth()*10/12 - size/2);
        univOptions.setY(rootContainer.getHeight());
        univOptions.setScaleX((float) 1.0);
        univOptions.setScaleY((float) 1.0);
        univOptions.setVisibility(View.VISIBLE);

        // Each icon's bounce steps are Runnables chained by withEndAction. A step must be declared
        // before the step that starts it, so every chain is written last step first.
        Runnable endAction5UnivCompte = new Runnable() {
            @Override
            public void run() {
                // restarts the same animation each time it ends
                univCompte.animate().y(rootContainer.getHeight() - size * border).setDuration(duration+200).withEndAction(this).start();
            }
        };

        // Settles the account icon on the rest line and then hands over to endAction5UnivCompte.
        // This chain is the only one with that extra step.
        Runnable endAction4UnivCompte = new Runnable() {
            @Override
            public void run() {
                univCompte.animate().y(rootContainer.getHeight() - size * border).setDuration(duration+200).withEndAction(endAction5UnivCompte).start();
            }
        };

        // Second rebound, to 1.3 icons above the bottom (1639.2 for the example), over 260 ms.
        Runnable endAction3UnivCompte = new Runnable() {
            @Override
            public void run() {
                univCompte.animate().y(rootContainer.getHeight() - size * 1.3F).setDuration(duration+200).withEndAction(endAction4UnivCompte).start();
            }
        };

        Runnable endAction2UnivCompte = new Runnable() {
            @Override
            public void run() {
                // Falls back to one icon above the bottom (1704 for the example) over 360 ms,
                // below the rest line, before the rebound.
                univCompte.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size).setDuration(duration+300).withEndAction(endAction3UnivCompte).start();
            }
        };

        Runnable openCompte = new Runnable() {
            @Override
            public void run() {
                // Adds a random 0 to 199 ms to the first rise so the icons leave staggered each
                // time. The rise to 1.8 icons above the bottom, 1920 - 388.8 = 1531.2, takes 260
                // to 459 ms.
                int rand = new Random().nextInt(200);
                univCompte.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size * 1.8F).setDuration(duration+200+rand).withEndAction(endAction2UnivCompte).start();
            }
        };


        // The other four chains end here, settling on the rest line with no further end action.
        Runnable endAction4UnivDixe = new Runnable() {
            @Override
            public void run() {
                univDixe.animate().y(rootContainer.getHeight() - size * border).setDuration(duration+200).start();
            }
        };

        Runnable endAction3UnivDixe = new Runnable() {
            @Override
            public void run() {
                univDixe.animate().y(rootContainer.getHeight() - size * 1.3F).setDuration(duration+200).withEndAction(endAction4UnivDixe).start();
            }
        };

        Runnable endAction2UnivDixe = new Runnable() {
            @Override
            public void run() {
                univDixe.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size).setDuration(duration+300).withEndAction(endAction3UnivDixe).start();
            }
        };

        Runnable openDixe = new Runnable() {
            @Override
            public void run() {
                int rand = new Random().nextInt(200);
                univDixe.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size * 1.8F).setDuration(duration+200+rand).withEndAction(endAction2UnivDixe).start();
            }
        };

        // Only the home icon's chain shows the four group labels once it has settled, and only if
        // showTxt is on.
        Runnable endAction5UnivAccueil = new Runnable() {
            @Override
            public void run() {
                if (DataHolder.showTxt) txtCompte.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtDixes.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtJeux.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtOptions.setVisibility(View.VISIBLE);
            }
        };

        Runnable endAction4UnivAccueil = new Runnable() {
            @Override
            public void run() {
                univAccueil.animate().y(rootContainer.getHeight() - size * border).setDuration(duration+200).withEndAction(endAction5UnivAccueil).start();
            }
        };

        Runnable endAction3UnivAccueil = new Runnable() {
            @Override
            public void run() {
                univAccueil.animate().y(rootContainer.getHeight() - size * 1.3F).setDuration(duration+200).withEndAction(endAction4UnivAccueil).start();
            }
        };

        Runnable endAction2UnivAccueil = new Runnable() {
            @Override
            public void run() {
                univAccueil.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size).setDuration(duration+300).withEndAction(endAction3UnivAccueil).start();
            }
        };

        Runnable openAccueil = new Runnable() {
            @Override
            public void run() {
                int rand = new Random().nextInt(200);
                univAccueil.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size * 1.8F).setDuration(duration+200+rand).withEndAction(endAction2UnivAccueil).start();
            }
        };


        Runnable endAction4UnivJeux = new Runnable() {
            @Override
            public void run() {
                univJeux.animate().y(rootContainer.getHeight() - size * border).setDuration(duration+200).start();
            }
        };

        Runnable endAction3UnivJeux = new Runnable() {
            @Override
            public void run() {
                univJeux.animate().y(rootContainer.getHeight() - size * 1.3F).setDuration(duration+200).withEndAction(endAction4UnivJeux).start();
            }
        };

        Runnable endAction2UnivJeux = new Runnable() {
            @Override
            public void run() {
                univJeux.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size).setDuration(duration+300).withEndAction(endAction3UnivJeux).start();
            }
        };

        Runnable openJeux = new Runnable() {
            @Override
            public void run() {
                int rand = new Random().nextInt(200);
                univJeux.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size * 1.8F).setDuration(duration+200+rand).withEndAction(endAction2UnivJeux).start();
            }
        };


        Runnable endAction4UnivOptions = new Runnable() {
            @Override
            public void run() {
                univOptions.animate().y(rootContainer.getHeight() - size * border).setDuration(duration+200).start();
            }
        };

        Runnable endAction3UnivOptions = new Runnable() {
            @Override
            public void run() {
                univOptions.animate().y(rootContainer.getHeight() - size * 1.3F).setDuration(duration+200).withEndAction(endAction4UnivOptions).start();
            }
        };

        Runnable endAction2UnivOptions = new Runnable() {
            @Override
            public void run() {
                univOptions.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size).setDuration(duration+300).withEndAction(endAction3UnivOptions).start();
            }
        };

        Runnable openOptions = new Runnable() {
            @Override
            public void run() {
                int rand = new Random().nextInt(200);
                univOptions.animate().scaleY((float) 1.0).y(rootContainer.getHeight() - size * 1.8F).setDuration(duration+200+rand).withEndAction(endAction2UnivOptions).start();
            }
        };

        // No property is set, so each 500 ms animation only delays the end action that starts that
        // icon's bounce.
        univCompte.animate().setDuration(500).withEndAction(openCompte).start();
        univDixe.animate().setDuration(500).withEndAction(openDixe).start();
        univAccueil.animate().setDuration(500).withEndAction(openAccueil).start();
        univJeux.animate().setDuration(500).withEndAction(openJeux).start();
        univOptions.animate().setDuration(500).withEndAction(openOptions).start();
        Log.d("ParentMenuActivity","fin de openMenu");
    }

    /**
     * Collapses whatever group is open. It sets the overlay alpha to 0, shrinks every sub-icon to
     * 0.1 in 200 ms and hides it when that ends, hides every sub-label at once, and glides the
     * five group icons back to their slots at normal scale over 600 ms. It does not change the
     * DataHolder flags, so callers clear them first.
     */
    public void closeMenu() {

        FrameLayout menuLayout = (FrameLayout) findViewById(R.id.menu_layout);
        menuLayout.setAlpha((float) 0);

        Runnable endAction2 = new Runnable() {
            @Override
            public void run() {
                iconProfile.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction8 = new Runnable() {
            @Override
            public void run() {
                iconAddDixe.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction3 = new Runnable() {
            @Override
            public void run() {
                iconContact.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction4 = new Runnable() {
            @Override
            public void run() {
                iconHistoriqueDixes.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction6 = new Runnable() {
            @Override
            public void run() {
                iconEchangeAttente.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction7 = new Runnable() {
            @Override
            public void run() {
                iconEchangeValider.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction10 = new Runnable() {
            @Override
            public void run() {
                iconFamilles.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction11 = new Runnable() {
            @Override
            public void run() {
                iconCollections.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction12 = new Runnable() {
            @Override
            public void run() {
                iconAchats.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction13 = new Runnable() {
            @Override
            public void run() {
                iconSymbols.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction14 = new Runnable() {
            @Override
            public void run() {
                iconJeux.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction15 = new Runnable() {
            @Override
            public void run() {
                iconMissions.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction16 = new Runnable() {
            @Override
            public void run() {
                iconClassement.setVisibility(View.INVISIBLE);
            }
        };

        Runnable endAction17 = new Runnable() {
            @Override
            public void run() {
                iconDisclamer.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction18 = new Runnable() {
            @Override
            public void run() {
                iconOptions.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction19 = new Runnable() {
            @Override
            public void run() {
                iconFAQ.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction20 = new Runnable() {
            @Override
            public void run() {
                iconContactUs.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction21 = new Runnable() {
            @Override
            public void run() {
                iconFeatures.setVisibility(View.INVISIBLE);
            }
        };
        Runnable endAction22 = new Runnable() {
            @Override
            public void run() {
                iconInfos.setVisibility(View.INVISIBLE);
            }
        };

        // Runs when the home icon's return ends, 600 ms after the call, so the group labels
        // reappear only once the row is back in place.
        Runnable endActionShowTxt = new Runnable() {
            @Override
            public void run() {
                if (DataHolder.showTxt) txtCompte.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtDixes.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtJeux.setVisibility(View.VISIBLE);
                if (DataHolder.showTxt) txtOptions.setVisibility(View.VISIBLE);
            }
        };

        iconProfile.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction2).start();
        iconAddDixe.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction8).start();
        iconContact.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction3).start();
        iconEchangeAttente.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction6).start();
        iconEchangeValider.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction7).start();
        iconHistoriqueDixes.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction4).start();
        iconFamilles.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction10).start();
        iconCollections.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction11).start();
        iconAchats.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction12).start();
        iconSymbols.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction13).start();
        iconJeux.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction14).start();
        iconMissions.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction15).start();
        iconClassement.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction16).start();
        iconDisclamer.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction17).start();
        iconOptions.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction18).start();
        iconFAQ.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction19).start();
        iconContactUs.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction20).start();
        iconFeatures.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction21).start();
        iconInfos.animate().scaleX((float) 0.1).scaleY((float) 0.1).setDuration(200).withEndAction(endAction22).start();


        // The sub-labels are hidden at once rather than after the shrink, so no caption is left
        // floating over a shrinking icon.
        txtProfile.setVisibility(View.INVISIBLE);
        txtHistorique.setVisibility(View.INVISIBLE);
        txtEchanges.setVisibility(View.INVISIBLE);
        txtContacts.setVisibility(View.INVISIBLE);
        txtContests.setVisibility(View.INVISIBLE);
        txtAddDixe.setVisibility(View.INVISIBLE);
        txtFamilles.setVisibility(View.INVISIBLE);
        txtCollections.setVisibility(View.INVISIBLE);
        txtAchats.setVisibility(View.INVISIBLE);
        txtSymbols.setVisibility(View.INVISIBLE);
        txtJouer.setVisibility(View.INVISIBLE);
        txtMissions.setVisibility(View.INVISIBLE);
        txtClassement.setVisibility(View.INVISIBLE);
        txtContactUs.setVisibility(View.INVISIBLE);
        txtOption.setVisibility(View.INVISIBLE);
        txtFAQ.setVisibility(View.INVISIBLE);
        txtDisclamer.setVisibility(View.INVISIBLE);
        txtFeatures.setVisibility(View.INVISIBLE);
        txtInfos.setVisibility(View.INVISIBLE);

        // These targets match initMenu's rest slots: x 432 and y 1682.4 for the home icon in a
        // 1080 x 1920 container with size 216.
        univAccueil.animate().scaleX((float) 1.0).scaleY((float) 1.0).x(rootContainer.getWidth()*6/12 - size/2).y(rootContainer.getHeight() - size * border).setDuration(600).withEndAction(endActionShowTxt).start();
        univCompte.animate().scaleX((float) 1.0).scaleY((float) 1.0).x(rootContainer.getWidth()*2/12 - size/2).y(rootContainer.getHeight() - size * border).setDuration(600).start();
        univDixe.animate().scaleX((float) 1.0).scaleY((float) 1.0).x(rootContainer.getWidth()*4/12 - size/2).y(rootContainer.getHeight() - size * border).setDuration(600).start();
        univJeux.animate().scaleX((float) 1.0).scaleY((float) 1.0).x(rootContainer.getWidth()*8/12 - size/2).y(rootContainer.getHeight() - size * border).setDuration(600).start();
        univOptions.animate().scaleX((float) 1.0).scaleY((float) 1.0).x(rootContainer.getWidth()*10/12 - size/2).y(rootContainer.getHeight() - size * border).setDuration(600).start();

    }
}
