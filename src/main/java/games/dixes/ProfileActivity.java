/*
 * Shows the signed-in player's profile: level bar, rank, name, avatar, and the collected dixes
 * grouped by figure. Each group expands into a list whose entries open DixeActivity. The screen is
 * drawn from jProfile. When the window gains focus, jProfile is first read from a one-line JSON
 * cache file if one exists. NetworkCallTask then fetches it again, rewrites the cache, and calls
 * loadProfile only when the server copy differs. Images are read from private folders, and
 * ImageCallTask fetches them when absent. Tapping the avatar runs ChooseAvatarCallTask, whose
 * dialog copies the chosen picture to myAvatar and sends the choice through SetAvatarCallTask.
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
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

import org.json.JSONObject;

/**
 * Members such as font_grunge, font_quicksand, rootContainer, reconnect, simpleReconnect, getPage
 * and getJSONObjectFromURI are used here but not declared in this class. They therefore come from
 * its superclasses, and their behaviour is not defined in this file.
 */
public class ProfileActivity extends ParentMenuActivity {

  private CircleImageView mAvatar;
  private ImageView ivGoogleAvatar;
  private ImageView ivFollowsBorder;
  private ImageView ivFiguresBorder;
  private ConstraintLayout clFollows;
  private TextView mName;
  private TextView mNbDixes;
  private TextView mLevel;
  private TextView mRank;
  private ProgressBar mLevelBar;
  private LinearLayout mFigures;
  private ImageView ivInfo, ivArchives, ivLoans;
  private ProgressBar pbGlobal;
  /**
   * Avatar tile in the choice dialog that carries the blue selection border. A new selection
   * clears this view's background before taking its place, so only the last tapped or current tile
   * keeps the border.
   */
  private ImageView ivCurrent=null;
  /**
   * Pending choice in the avatar dialog. "0" means the Google picture, and any other non-empty
   * value is the JSON text of one entry from the avatars list. The dialog resets it before
   * building its tiles, and the validate button returns early while it is still empty.
   */
  private String newAvatar = null;

  /**
   * jProfile is the profile on screen. NetworkCallTask.onPostExecute replaces it, and loadProfile
   * and the avatar dialog read it. jAvatars caches the server's avatar list: it is fetched on the
   * first avatar tap and reused by later dialogs while this activity instance lives.
   */
  private JSONObject jProfile=null, jAvatars=null;
  /**
   * directory is a private folder per locale, and fProfile is the cache file inside it.
   * NetworkCallTask writes that file and onWindowFocusChanged reads it.
   */
  private File fProfile=null, directory = null;

  private ImageView ivDisconnected=null;
  /**
   * Guards the avatar button. It is set before ChooseAvatarCallTask starts and cleared at the end
   * of its onPostExecute, so taps during a fetch start no second task.
   */
  private boolean working=false;
  /**
   * Text for the info popups, assigned just before each one is built. The disconnected icon's
   * listener reads this field when tapped, so it shows whatever text was assigned last, not the
   * text current when the listener was set.
   */
  private String network_msg=null;
  /**
   * adDescription is built once in onCreate and shown by the info button. alertDixe is the avatar
   * dialog, dismissed and rebuilt on each avatar tap.
   */
  private AlertDialog adDescription, alertDixe;
  private TextView tvArchives, tvLoans;
  private AlertDialog.Builder builder=null;
  /**
   * Last profile task started. onWindowFocusChanged checks it so requests do not overlap, and
   * onStop cancels it.
   */
  private AsyncTask networkCall=null;
  /**
   * Becomes true once a cached profile has been parsed and handed to loadProfile. After that,
   * NetworkCallTask shows the disconnected icon on failure instead of a popup that leaves the
   * page.
   */
  private Boolean loaded=false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d("ProfileActivity", "onCreate");
    //-- ID du layout à afficher
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_profile);

    // getDir creates the folder when it does not exist. Adding DataHolder.locale to the name keeps
    // one cache per locale, matching the locale that NetworkCallTask sends with its request.
    directory = new ContextWrapper(this).getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE);
    fProfile = new File(directory,"profile");
    ivDisconnected = (ImageView)findViewById(R.id.image_disconnected);

    // Offline, the disconnected icon is shown at once. Tapping it opens a popup whose restart
    // button opens LoginActivity and whose ok button only closes the popup.
    if (!DataHolder.connected) {
      ivDisconnected.setVisibility(View.VISIBLE);
      ivDisconnected.setOnClickListener(new View.OnClickListener() {
        public void onClick(View view) {
          new android.app.AlertDialog.Builder(ProfileActivity.this)
                  .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                  .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
                  .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      Intent nextActivity = new Intent(ProfileActivity.this, LoginActivity.class);
                      ProfileActivity.this.startActivity(nextActivity);
                    }}).setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }}).setIcon(android.R.drawable.ic_dialog_info)
                  .show();
        }
      });
    }

    //-- Symboles pour les dixes
    if (DataHolder.symboles==null) {
      // Built once and kept in the static DataHolder, so other screens reuse the same array. Index
      // i holds the drawable for symbol value i+1. loadProfile subtracts one from symb1 to symb5,
      // so values 1 to 10 map to indexes 0 to 9.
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

    //-- Ajout de la page dans l'historique
    if (savedInstanceState==null) {
      // Runs only on a fresh start, not when the activity is recreated from saved state. This
      // class is pushed to the front of the shared history unless it is already the front entry,
      // so coming back to the page adds no duplicate entry.
      if (DataHolder.history.size()==0 || DataHolder.history.get(0).get("activity")!=this.getClass()) {
        Hashtable hPage = new Hashtable();
        hPage.put("activity", this.getClass());
        DataHolder.history.add(0, hPage);
      }
    }

    //-- Progressbar
    pbGlobal = (ProgressBar)findViewById(R.id.global_progressbar);

    //-- Photos
    mAvatar =(CircleImageView)findViewById(R.id.imageView_avatar);
    ivGoogleAvatar = (ImageView)findViewById(R.id.google_avatar);
    ivFollowsBorder = (ImageView)findViewById(R.id.image_cadre_follows);
    ivFiguresBorder = (ImageView)findViewById(R.id.image_cadre_figures);

    //-- Follows
    clFollows = (ConstraintLayout) findViewById(R.id.cl_follows);

    //-- Infos
    mName = (TextView)findViewById(R.id.textView_Name);
    mFigures = (LinearLayout)findViewById(R.id.linearLayout_Figures);
    mNbDixes = (TextView) findViewById(R.id.textView_NbDixes);

    //-- Barre de progression et niveaux
    mLevel = (TextView) findViewById(R.id.textView_Level);
    mRank = (TextView) findViewById(R.id.textView_Rank);
    mLevelBar = (ProgressBar) findViewById(R.id.progressbar_level);

    //-- Popup de description du personnage
    AlertDialog.Builder adDescBuilder = new AlertDialog.Builder(this);
    // The description popup is created once, with an ok button that only closes it. Its content
    // view is inflated just below and attached with setView.
    adDescBuilder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int which) {
      }});
    adDescription = adDescBuilder.create();
    View vInfo = LayoutInflater.from(this).inflate(R.layout.dialog_help, null);
    ImageView ivDialog = (ImageView) vInfo.findViewById(R.id.dialog_imageview);
    TextView tvInfo = (TextView) vInfo.findViewById(R.id.dialog_txt);
    // tvInfo belongs to the dialog's view, not to the activity layout. That is why it is handed to
    // getPage below, and why its text appears whenever the info button shows the dialog.
    tvInfo.setTypeface(font_quicksand); tvInfo.setGravity(Gravity.START); tvInfo.setTextColor(Color.parseColor("#000000"));
    adDescription.setView(vInfo);

    //-- Bouton d'infos sur le personnage
    ivInfo = (ImageView) findViewById(R.id.button_info);
    ivInfo.setVisibility(View.VISIBLE);
    ivInfo.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        adDescription.show();
      }
    });

    //-- Descriptif personnage

    getPage("7000002", null, tvInfo);

    //-- Bouton d'accès aux archives
    ivArchives = (ImageView) findViewById(R.id.button_archives);
    tvArchives = (TextView) findViewById(R.id.button_archivesTxt);
    tvArchives.setTypeface(font_grunge);
    tvArchives.setTextColor(Color.parseColor("#ffffff"));
    ivArchives.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // Switches the button to its pressed image before ArchivesActivity opens. Nothing in this
        // class restores the normal image afterwards.
        ivArchives.setImageResource(R.drawable.bouton_orange_clicked);
        Intent nextActivity = new Intent(ProfileActivity.this, ArchivesActivity.class);
        ProfileActivity.this.startActivity(nextActivity);
      }
    });

    //-- Choix de l'avatar
    mAvatar.setOnClickListener(new View.OnClickListener() {

      public void onClick(View view) {
        // While working is true, taps are ignored. The global progress bar stays visible until
        // ChooseAvatarCallTask.onPostExecute hides it and clears the flag.
        if (!working) {
          Log.d("ProfileActivity", "working = false");
          working = true;
          pbGlobal.setVisibility(View.VISIBLE);
          new ChooseAvatarCallTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
      }
    });

    //-- Image de fond et Menu
    final ImageView background = (ImageView) findViewById(R.id.image_background);

    getBackground("page", "7000002", background, "");
    getOptions(background);

    //-- Reconnexion si le compte Google manque
    if (DataHolder.connected && DataHolder.account==null) {
      // reconnect signals failure by throwing. The message "network" or "google" selects a more
      // precise text, and any other message keeps the generic not-connected text. On failure, the
      // disconnected icon switches to the network failure image and shows that text in a popup
      // when tapped.
      try {
        reconnect();

      } catch (Exception e) {
        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
        if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
        if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
        ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
        ivDisconnected.setVisibility(View.VISIBLE);
        ivDisconnected.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            new android.app.AlertDialog.Builder(ProfileActivity.this)
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(network_msg)
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                      }}).setIcon(android.R.drawable.ic_dialog_info)
                    .show();
          }
        });
      }
    }

  }


  @Override
  protected void onStop() {
    super.onStop();
    // cancel(true) interrupts the background thread. NetworkCallTask checks isCancelled before its
    // requests and in onPostExecute, so a stopped page gets no further updates from it.
    if (networkCall!=null) networkCall.cancel(true);
  }


  //-- Chargement initial du profil
  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    BufferedReader reader;
    Log.d("ProfileActivity", "onWindowFocusChanged");

    // Runs each time the window regains focus, including when a dialog closes. So the file is read
    // again and a new network call started, unless one is still running. Focus loss does nothing.
    if (!hasFocus) return;
    // The menu is set up again on every focus gain, before the profile is read.
    super.onMenuCreate(this);

    try {
      //-- Lecture du profil en local
      String sProfile = null;
      // Only the first line is read. The cache holds JSONObject.toString output, which escapes
      // line breaks inside strings and contains none itself, written without a trailing newline.
      if (fProfile!=null && fProfile.exists()) {
        reader = new BufferedReader(new FileReader(fProfile));
        sProfile  = reader.readLine();
        reader.close();
        if (!(sProfile == null || sProfile.equals(""))) {
          try {
            jProfile = new JSONObject(sProfile);
            // loaded is set only after the parsed profile has been handed to loadProfile, so a
            // parse failure leaves it false.
            loadProfile();
            loaded = true;
          } catch (Exception e) {
            e.printStackTrace();
            // A parse failure clears sProfile. The offline branch below then treats it like a
            // missing cache.
            sProfile = null;
          }
        }
      }

      //-- Réseau
      if (DataHolder.connected) {

        pbGlobal.setVisibility(View.VISIBLE);
        // The bar is shown even when an earlier task is still running, because that task's
        // onPostExecute hides it when it ends.
        if (networkCall == null || networkCall.isCancelled() || networkCall.getStatus() == AsyncTask.Status.FINISHED)
          networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

      } else {

        //-- Si le profil n'est pas dans le fichier, on affiche une popup pour retourner à l'historique
        if (sProfile==null) {
          // Offline with no usable cache, there is nothing to draw, so the popup's only button
          // returns through the history.
          new android.app.AlertDialog.Builder(this)
                  .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                  .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                  .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      ParentActivity.goHistory(ProfileActivity.this);
                    }}).setIcon(android.R.drawable.ic_dialog_info)
                  .show();

        }
        //-- Barre de progression off
        pbGlobal.setVisibility(View.INVISIBLE);
      }

    } catch (Exception e) {e.printStackTrace();}
  }

  @Override
  protected void onResume() {
    // Repeats the reconnect check from onCreate, so it also runs each time the page returns to the
    // foreground, with the same failure display on the disconnected icon.
    super.onResume();

    //-- Reconnexion si le compte Google manque
    if (DataHolder.connected && DataHolder.account==null) {
      try {
        reconnect();

      } catch (Exception e) {
        network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
        if ("network".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
        if ("google".equals(e.getMessage())) network_msg = DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
        ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
        ivDisconnected.setVisibility(View.VISIBLE);
        ivDisconnected.setOnClickListener(new View.OnClickListener() {
          public void onClick(View view) {
            new android.app.AlertDialog.Builder(ProfileActivity.this)
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(network_msg)
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                      }}).setIcon(android.R.drawable.ic_dialog_info)
                    .show();
          }
        });
      }
    }

  }

  //-- Redémarrage d'activité : rechargement du profil
  @Override
  public void onRestart(){
    // Reached when a stopped page comes back. The task cancelled in onStop is replaced here,
    // before focus returns.
    super.onRestart();
    // Kept in networkCall, so onWindowFocusChanged finds it running and starts no second request.
    networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
  }

  //-- Chargement du profil
  private void loadProfile() {
    // Rebuilds every profile view from jProfile on the UI thread. It is called after the cache is
    // read and after NetworkCallTask stores a changed profile. Any exception stops the rebuild
    // partway and shows a popup whose ok button returns through the history.
    LinearLayout l;
    ScrollView sv;
    ImageView ivFigure, ivFigureZoom;
    RelativeLayout rlFigure;
    LinearLayout.LayoutParams lplp;

    ImageView ivFigureSyncAlert;
    Boolean zoom;

    Log.d("ProfileActivity","loadProfile");
    try {
      int level=Integer.parseInt(jProfile.getString("level"));
      int points=Integer.parseInt(jProfile.getString("levelPoint"));
      // Percent of the current level reached, using integer division. The divisor is 50, 100, 200,
      // 350, 550, 800, 1100, 1450, 1850 or 2300 for levels 1 to 10, and any other level gives 0.
      // For example, level 3 with 50 points gives 50*100/200 = 25.
      int percent=((level==1)?points*100/50:((level==2)?points*100/100:((level==3)?points*100/200:((level==4)?points*100/350:((level==5)?points*100/550:((level==6)?points*100/800:((level==7)?points*100/1100:((level==8)?points*100/1450:((level==9)?points*100/1850:((level==10)?points*100/2300:0))))))))));
      mLevelBar.setProgress(percent);
      mLevel.setText("lvl "+jProfile.getString("level")); mLevel.setTypeface(font_grunge); mLevel.setTextColor(Color.parseColor("#ffffff"));
      String sRank=jProfile.getString("rank");
      mRank.setTypeface(font_quicksand); mRank.setText(DataHolder.res.getString(R.string.msg_info_ranking)+" : "+sRank);

      //-- Figures (regroupement par figureId)
      mFigures.removeAllViewsInLayout();

      // Groups dixes by figureId. Each key maps to a Vector of the dixe objects in array order, so
      // a figure owned three times gives one Vector of size three and one icon on screen.
      Hashtable h=new Hashtable();

      for (int i=0; i<jProfile.getJSONArray("dixes").length(); i++) {
        if (h.get(jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureId"))==null){
          Vector v = new Vector();
          v.add(jProfile.getJSONArray("dixes").getJSONObject(i));
          h.put(jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureId"), v);
        } else {
          Vector v=(Vector)h.get(jProfile.getJSONArray("dixes").getJSONObject(i).getString("figureId"));
          v.add(jProfile.getJSONArray("dixes").getJSONObject(i));
        }
      }
      // Keys are sorted as strings, character by character, so figure id "10" comes before "9".
      List<String> sortedKeys=Collections.list(h.keys());
      Collections.sort(sortedKeys);

      for (String s:sortedKeys) {

        //-- figure (hauteur / 3)
        lplp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1);
        rlFigure = new RelativeLayout(this);
        rlFigure.setLayoutParams(lplp);
        // Sizes are fractions of mFigures' current height. With a height of 300 px, the figure
        // icon is 100 px square, the group sync alert 20 px, the zoom badge 25 px, the level cells
        // 15 px and each dixe symbol 16 px.
        RelativeLayout.LayoutParams rlplp = new RelativeLayout.LayoutParams(mFigures.getHeight()/3, mFigures.getHeight()/3);
        ivFigure = new ImageView(this);
        ivFigure.setLayoutParams(rlplp);
        ivFigure.setAdjustViewBounds(true);
        ivFigure.setBackgroundResource(R.drawable.border_orange);
        ivFigure.setScaleType(ImageView.ScaleType.FIT_XY);
        rlFigure.addView(ivFigure);
        l = new LinearLayout(this);
        l.addView(rlFigure);

        //-- Nb dixes pour la figure
        if (((Vector) h.get(s)).size() != 1) {
          TextView tvNbnes = new TextView(this);
          tvNbnes.setText(String.valueOf(((Vector) h.get(s)).size()));
          tvNbnes.setTypeface(null, Typeface.BOLD);
          tvNbnes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
          tvNbnes.setLayoutParams(rlplp);
          tvNbnes.setPadding(20,0,0,0);
          rlFigure.addView(tvNbnes);

        }

        //-- dixes pour la figure - création du scrollView et du fond
        sv = new ScrollView(this);
        // ll holds the expandable list of dixes. It is final so the icon's click listener can fill
        // or empty it. It sits in a ScrollView with weight 0.5 below the icon, inside the vertical
        // column l.
        final LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(new FrameLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        sv.addView(ll);
        lplp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT, 0.5f);
        sv.setLayoutParams(lplp);
        l.addView(sv);
        //-- layout de la figure
        lplp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        l.setOrientation(LinearLayout.VERTICAL);
        l.setLayoutParams(lplp);
        //-- insertion du layout de la figure dans le bloc général
        mFigures.addView(l);

        //-- ajout des dixes de la figure
        zoom=false;

        // Overlay at the icon's bottom edge. It stays empty unless some dixe in the group has sync
        // 0.
        ivFigureSyncAlert = new ImageView(this);
        rlplp = new RelativeLayout.LayoutParams(mFigures.getHeight()/15, mFigures.getHeight()/15);
        rlplp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        ivFigureSyncAlert.setLayoutParams(rlplp); ivFigureSyncAlert.setAdjustViewBounds(true); ivFigureSyncAlert.setScaleType(ImageView.ScaleType.FIT_XY);
        rlFigure.addView(ivFigureSyncAlert);

        ivFigureZoom = new ImageView(this);
        rlplp = new RelativeLayout.LayoutParams(mFigures.getHeight()/12, mFigures.getHeight()/12);
        rlplp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // The left margin equals the icon width minus the badge width, 100 - 25 = 75 px for a 300
        // px height. This places the badge against the icon's right edge.
        rlplp.setMargins((int)((float)mFigures.getHeight()/3)-((int)((float)mFigures.getHeight()/12)), 0, 0, 0);
        ivFigureZoom.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        ivFigureZoom.setLayoutParams(rlplp);
        rlFigure.addView(ivFigureZoom);

        Vector vDixes = (Vector)h.get(s);
        boolean allSynced = true;
        // sync is read with getInt, so a missing or non-numeric value throws into the outer catch.
        // One unsynced dixe is enough to flag the whole group.
        for (Iterator it = vDixes.iterator(); it.hasNext();) {
          if (((JSONObject)it.next()).getInt("sync")==0) allSynced=false;
        }
        if (!allSynced) ivFigureSyncAlert.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sync_alert));

        if (h.size() != 0) {
          // zoom becomes true if any dixe in the group is rare. It only decides whether the zoom
          // badge is desaturated at the end of this iteration.
          for (int j = 0; j< vDixes.size(); j++) {
                      if (((JSONObject) vDixes.get(j)).getBoolean("rare")) {
                        Log.d("ProfileActivity", "zoom = true");
                        zoom = true;
                      }

          }

            // Each tap toggles the list: an empty list is filled with one table per dixe, and a
            // filled list is emptied. The tables are built at tap time from the captured vDixes,
            // not when the profile loads.
            ivFigure.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {

              //-- Si la liste n'a pas été ajoutée, on la charge, sinon on la vide
              if (ll.getChildCount()==0) {
                for (int i = 0; i < vDixes.size(); i++) {

                  TableLayout tl = new TableLayout(ProfileActivity.this);
                  TableRow tr = new TableRow(ProfileActivity.this);
                  TableRow trSymbs = new TableRow(ProfileActivity.this);
                  ImageView ivSymb = new ImageView(ProfileActivity.this);
                  ivSymb.setBackgroundColor(Color.parseColor("#d0ffffff"));
                  final ImageView ivSymb2 = new ImageView(ProfileActivity.this);
                  ivSymb2.setBackgroundColor(Color.parseColor("#d0ffffff"));
                  ImageView ivSymb3 = new ImageView(ProfileActivity.this);
                  ivSymb3.setBackgroundColor(Color.parseColor("#d0ffffff"));
                  ImageView ivSymb4 = new ImageView(ProfileActivity.this);
                  ivSymb4.setBackgroundColor(Color.parseColor("#d0ffffff"));
                  ImageView ivSymb5 = new ImageView(ProfileActivity.this);
                  ivSymb5.setBackgroundColor(Color.parseColor("#d0ffffff"));
                  ImageView ivSep = new ImageView(ProfileActivity.this);
                  ivSep.setBackgroundColor(Color.parseColor("#d0ffffff"));
                  // Symbol cells are height/18 square, while the level text and icon cells in the
                  // row above use height/20.
                  int targetWidth = mFigures.getHeight()/18;
                  int targetHeight = mFigures.getHeight()/18;
                  TableRow.LayoutParams trlp = new TableRow.LayoutParams(targetWidth, targetHeight);
                  // tlp is one object shared by both divider rows and the separator image, so
                  // setting span to 6 below applies to all three.
                  TableRow.LayoutParams tlp = new TableRow.LayoutParams(0,10);

                  TableRow trLine1 = new TableRow(ProfileActivity.this);
                  ImageView ivLine1 = new ImageView(ProfileActivity.this);
                  ivLine1.setAdjustViewBounds(true); ivLine1.setScaleType(ImageView.ScaleType.FIT_XY);
                  ivLine1.setLayoutParams(tlp);
                  ivLine1.setImageResource(android.R.drawable.divider_horizontal_dark);
                  trLine1.addView(ivLine1);

                  TableRow trLine2 = new TableRow(ProfileActivity.this);
                  ImageView ivLine2 = new ImageView(ProfileActivity.this);
                  ivLine2.setAdjustViewBounds(true); ivLine2.setScaleType(ImageView.ScaleType.FIT_XY);
                  ivLine2.setLayoutParams(tlp);
                  ivLine2.setImageResource(android.R.drawable.divider_horizontal_dark);
                  trLine2.addView(ivLine2);

                  ImageView ivSepH = new ImageView(ProfileActivity.this);
                  ivSepH.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this.getApplicationContext(), R.drawable.frame_003));
                  ivSepH.setAdjustViewBounds(true); ivSepH.setImageAlpha(100); ivSepH.setScaleType(ImageView.ScaleType.FIT_XY);
                  tlp.span = 6;
                  ivSepH.setLayoutParams(new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, 30));
                  TableRow trSepH = new TableRow(ProfileActivity.this); ivSepH.setLayoutParams(tlp); trSepH.addView(ivSepH);

                  try {
                    AppCompatTextView tv = new AppCompatTextView(ProfileActivity.this);
                    // Text shrinks between 1 and 20 dip, in 1 dip steps, to fit the height/20 cell
                    // that spans two columns.
                    tv.setAutoSizeTextTypeUniformWithConfiguration(1, 20, 1, TypedValue.COMPLEX_UNIT_DIP);
                    tv.setAutoSizeTextTypeWithDefaults(TextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
                    TableRow.LayoutParams tlLp = new TableRow.LayoutParams(mFigures.getHeight()/20, mFigures.getHeight()/20);
                    tlLp.span=2;
                    tv.setLayoutParams(tlLp);
                    tv.setText("lvl " + ((JSONObject) vDixes.get(i)).getString("level"));
                    tv.setTypeface(font_quicksand_bold);
                    tr.addView(tv);

                    ImageView ivZoom = new ImageView(ProfileActivity.this);
                    ivZoom.setLayoutParams(tlLp);
                    ivZoom.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    tr.addView(ivZoom);
                    // Only rare dixes get a zoom image, read from the figuresZoom file named by
                    // figureId. If that file is absent, the cell stays empty and nothing is
                    // downloaded here.
                    if (((JSONObject) vDixes.get(i)).getBoolean("rare")) {
                      ContextWrapper cw1=new ContextWrapper(ProfileActivity.this);
                      File dir1 = cw1.getDir("figuresZoom", Context.MODE_PRIVATE);
                      File dest1 = new File(dir1, ((JSONObject) vDixes.get(i)).getString("figureId"));
                      if (dest1!=null && dest1.exists()) {
                        if (BitmapFactory.decodeFile(dest1.toString()) != null) {
                          ivZoom.setImageBitmap(BitmapFactory.decodeFile(dest1.toString()));
                        }
                      }
                    }

                    // A per-dixe sync alert appears only for dixes whose sync is 0, matching the
                    // group alert on the icon.
                    if (((JSONObject) vDixes.get(i)).getInt("sync") == 0) {
                      ImageView ivSyncAlert = new ImageView(ProfileActivity.this);
                      ivSyncAlert.setLayoutParams(tlLp);
                      ivSyncAlert.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.sync_alert));
                      ivSyncAlert.setScaleType(ImageView.ScaleType.FIT_CENTER);
                      tr.addView(ivSyncAlert);
                    }
                    // symb1 to symb5 are 1-based, so a value of 1 selects DataHolder.symboles[0].
                    // A value outside 1 to 10 throws, the catch below logs it, and this dixe's
                    // table is still added, but empty, because its rows are attached only at the
                    // end of the try.
                    ivSymb.setImageDrawable(DataHolder.symboles[((JSONObject) vDixes.get(i)).getInt("symb1") - 1]);
                    ivSymb.setAdjustViewBounds(true);
                    ivSymb.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivSymb.setLayoutParams(trlp);
                    trSymbs.addView(ivSymb);
                    ivSep.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this.getApplicationContext(), R.drawable.ic_separator));
                    ivSep.setAdjustViewBounds(true);
                    ivSep.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivSep.setLayoutParams(trlp);
                    trSymbs.addView(ivSep);
                    ivSymb2.setImageDrawable(DataHolder.symboles[((JSONObject) vDixes.get(i)).getInt("symb2") - 1]);
                    ivSymb2.setAdjustViewBounds(true);
                    ivSymb2.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivSymb2.setLayoutParams(trlp);

                    trSymbs.addView(ivSymb2);
                    ivSymb3.setAdjustViewBounds(true);
                    ivSymb3.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivSymb3.setLayoutParams(trlp);
                    ivSymb3.setImageDrawable(DataHolder.symboles[((JSONObject) vDixes.get(i)).getInt("symb3") - 1]);
                    trSymbs.addView(ivSymb3);
                    ivSymb4.setAdjustViewBounds(true);
                    ivSymb4.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivSymb4.setLayoutParams(trlp);
                    ivSymb4.setImageDrawable(DataHolder.symboles[((JSONObject) vDixes.get(i)).getInt("symb4") - 1]);
                    trSymbs.addView(ivSymb4);
                    ivSymb5.setAdjustViewBounds(true);
                    ivSymb5.setScaleType(ImageView.ScaleType.FIT_XY);
                    ivSymb5.setLayoutParams(trlp);
                    ivSymb5.setImageDrawable(DataHolder.symboles[((JSONObject) vDixes.get(i)).getInt("symb5") - 1]);
                    trSymbs.addView(ivSymb5);

                    // Row order inside each dixe table: divider, translucent separator, divider,
                    // level row, symbol row.
                    tl.addView(trLine1);
                    tl.addView(trSepH);
                    tl.addView(trLine2);
                    tl.addView(tr);
                    tl.addView(trSymbs);

                    // Copied into a final local so the click listener keeps this dixe's id after
                    // the loop variable changes.
                    final String dixeId = ((JSONObject) vDixes.get(i)).getString("dixeId");
                    tl.setOnClickListener(new View.OnClickListener() {
                      public void onClick(View v) {
                        //-- Passage sur la fiche d'un dixe
                        trSymbs.setBackgroundResource(R.drawable.border_black);
                        Intent nextActivity = new Intent(ProfileActivity.this, DixeActivity.class);
                        nextActivity.putExtra("dixeId", dixeId);
                        ProfileActivity.this.startActivity(nextActivity);
                      }
                    });

                  } catch (Exception e) {

                    e.printStackTrace();
                  }
                  ll.addView(tl);
                }
              } else {
                  ll.removeAllViews();
              }
            }
          });
        }

        //-- Puis on charge l'icone
        ContextWrapper cw=new ContextWrapper(ProfileActivity.this);
        File dir = cw.getDir("figures", Context.MODE_PRIVATE);
        File dest = new File(dir, s);
        // This local hides the loaded field, which this method leaves unchanged. It becomes true
        // if either image decodes, so downloads start only when both are missing.
        boolean loaded=false;
        if (dest!=null && dest.exists()) {
          if (BitmapFactory.decodeFile(dest.toString()) != null) {
            ivFigure.setImageBitmap(BitmapFactory.decodeFile(dest.toString()));
            loaded=true;
          }
        }

        File dir2 = cw.getDir("figuresZoom", Context.MODE_PRIVATE);
        File dest2 = new File(dir2, s);
        if (dest2!=null && dest2.exists()) {
          if (BitmapFactory.decodeFile(dest2.toString()) != null) {
            ivFigureZoom.setImageBitmap(BitmapFactory.decodeFile(dest2.toString()));
            loaded=true;
          }
        }

        if (!loaded) {
          // Both images are requested using the first dixe's figureImage and Figure_Image_Zoom
          // paths. ImageCallTask saves each one under its figureType folder with the figure id as
          // file name, so the next load reads them from disk.
          if (DataHolder.connected) {
            Hashtable hTask = new Hashtable();
            hTask.put("figureImage", ((JSONObject) ((Vector) h.get(s)).elementAt(0)).getString("figureImage"));
            hTask.put("figureId", s);
            hTask.put("imageView", ivFigure);
            hTask.put("figureType", "figures");
            new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hTask);

            Hashtable hTaskZoom = new Hashtable();
            hTaskZoom.put("figureImage", ((JSONObject) ((Vector) h.get(s)).elementAt(0)).getString("Figure_Image_Zoom"));
            hTaskZoom.put("figureId", s);
            hTaskZoom.put("imageView", ivFigureZoom);
            hTaskZoom.put("figureType", "figuresZoom");
            new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hTaskZoom);

          } else {
            // Offline with no image on disk, a popup sends the user back through the history. It
            // appears once for each such figure.
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        ParentActivity.goHistory(ProfileActivity.this);
                      }
                    }).setIcon(android.R.drawable.ic_dialog_info)
                    .show();
          }
        }

        //-- Zoom grisé si aucun dixe rare
        if (!zoom) {
          ColorMatrix matrix = new ColorMatrix();
          matrix.setSaturation(0);
          ivFigureZoom.setColorFilter(new ColorMatrixColorFilter(matrix));
        }


      }

      //-- Avatar utilisateur

      GoogleSignInAccount account = DataHolder.account;
      // myAvatar in the private "." folder is the picture shown as the player's avatar. The avatar
      // dialog overwrites it when a new choice is validated.
      ContextWrapper cw=new ContextWrapper(this);
      File dir = cw.getDir(".", Context.MODE_PRIVATE);
      File dest = new File(dir, "myAvatar");
      if (dest!=null && dest.exists()) {
        if (BitmapFactory.decodeFile(dest.toString()) != null) {
          mAvatar.setImageBitmap(BitmapFactory.decodeFile(dest.toString()));
        }
      }

      //-- Icône google si l'avatar vient de google
      String[] avatarPart=jProfile.getString("avatar").split(";");
      // The avatar field is split on ';'. The first part is "google" or "dixe", and for a dixe the
      // avatar dialog reads the type at index 1 and the id at index 2.
      if (avatarPart[0].equals("google")) {
        ivGoogleAvatar.setVisibility(View.VISIBLE);
      } else {
        ivGoogleAvatar.setVisibility(View.INVISIBLE);
      }
      mName.setText(jProfile.getString("name")); mName.setTypeface(font_grunge); mName.setTextColor(Color.parseColor("#99660000")); mName.setShadowLayer(10,5,5, Color.GRAY);

      //-- Nb total de dixes
      String sDixes=jProfile.getJSONArray("dixes").length()+" "+DataHolder.res.getString(R.string.msg_dixes);
      // The total counts every dixe in the array, repeated figures included, unlike the per-figure
      // groups above.
      mNbDixes.setTypeface(font_quicksand); mNbDixes.setText(sDixes);

    } catch (Exception e) {
      e.printStackTrace();
      // If showing the error popup throws too, the nested catch returns through the history
      // directly.
      try {
        new android.app.AlertDialog.Builder(this)
                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                  public void onClick(DialogInterface dialog, int which) {
                    ParentActivity.goHistory(ProfileActivity.this);
                  }}).setIcon(android.R.drawable.ic_dialog_info)
                .show();
      } catch (Exception e1) { e1.printStackTrace();
        ParentActivity.goHistory(ProfileActivity.this);
      }
    }
  }


  //-------------//
  // Photo appel //
  //-------------//
  private class ImageCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

    /**
     * The task takes a Hashtable with four keys: figureImage, the server path; figureId, the file
     * name; figureType, the private folder name; and imageView, the view to fill. The context
     * given here is used only to resolve that folder.
     */
    public ImageCallTask(Context context) {
      mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    protected void onProgressUpdate(String... progress) {

    }

    private Context mContext;


    @Override
    protected Hashtable doInBackground(Hashtable... hTaskAll) {

      // hResult carries the target view to onPostExecute. It also gains img on success, or
      // network_failure on an I/O error.
      Hashtable hResult = new Hashtable();
      Hashtable hTask = hTaskAll[0];
      try {

        hResult.put("imageView", (ImageView)hTask.get("imageView"));

        String figureImage = (String)hTask.get("figureImage");
        String figureId = (String)hTask.get("figureId");
        String figureType = (String)hTask.get("figureType");

        ContextWrapper cw1=new ContextWrapper(mContext);
        File dir1 = cw1.getDir(figureType, Context.MODE_PRIVATE);
        File dest1 = new File(dir1, figureId);

        // The full address is DataHolder.dixeIO, then "/dixes-media/", then the path taken from
        // the task.
        String MEDIA_URL = DataHolder.dixeIO + "/dixes-media/";
        String f = MEDIA_URL + figureImage;
        try {

          URL url = new URL(f);

          // decodeStream returns null for data it cannot decode. Nothing is saved then, and the put
          // of the null bitmap throws an exception other than IOException, which the outer handler
          // catches. The result then carries neither an image nor network_failure, and the view
          // receives a null bitmap.
          InputStream in = (InputStream) url.getContent();
          Bitmap bm;
          try {
            bm = BitmapFactory.decodeStream(in);
          } finally {
            // The stream is closed in finally, even when decoding throws.
            in.close();
          }
          if (bm != null) {
            FileOutputStream out = new FileOutputStream(dest1);
            // Saved as PNG under figureType/figureId, the same path that loadProfile and the
            // avatar dialog check first. The quality argument has no effect on PNG output.
            bm.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
          }
          hResult.put("img", bm);

        } catch (IOException e) {
          e.printStackTrace();
          hResult.put("network_failure", "true");

        }

      } catch (Exception e) {
        e.printStackTrace();
      }
      return hResult;
 }

    //-- Affiche l'image téléchargée, ou une popup en cas d'erreur réseau
    @Override
    protected void onPostExecute(Hashtable hResult) {
      try {
        // Each failed download opens its own popup, so a profile with several missing images can
        // show several popups that each return through the history.
        if (hResult.containsKey("network_failure")) {

          new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this)
                  .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                  .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                  .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      ParentActivity.goHistory(ProfileActivity.this);
                    }
                  }).setIcon(android.R.drawable.ic_dialog_info)
                  .show();


        } else {

          ((ImageView)hResult.get("imageView")).setImageBitmap((Bitmap) hResult.get("img"));
        }

      } catch(Exception e) {
        e.printStackTrace();
      }
    }

  }


  //-----------------------//
  // Changement d'avatar   //
  //-----------------------//
  private class SetAvatarCallTask extends AsyncTask<Hashtable, Void, Hashtable> {

    /**
     * Input keys: avatar, either "google" or "dixe". A dixe also needs type, id and url, which are
     * sent as query parameters, with url URL-encoded in UTF-8.
     */
    public SetAvatarCallTask(Context context) {
      mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    protected void onProgressUpdate(String... progress) {

    }

    private Context mContext;


    @Override
    protected Hashtable doInBackground(Hashtable... hAvatar) {

      Hashtable hResult = new Hashtable();

      try {

        // Starts as ok and drops to ko when reconnecting fails or no account is available.
        hResult.put("result", "ok");

        if (hAvatar[0].get("avatar").equals("google")) {
          try {
            // A missing account is rebuilt first. Without a connection or an account, the request
            // is not sent and the task returns early.
            if (DataHolder.connected && DataHolder.account == null) reconnect();
          } catch (Exception e) {
            hResult.put("network_failure", e.getMessage());
            hResult.put("result", "ko");
          }

          if (!DataHolder.connected || DataHolder.account==null) {
            hResult.put("result", "ko");
            return hResult;
          }

          //-- En-tête d'authentification
          Hashtable hHeaders = new Hashtable();
          // The current account's ID token goes in the jwt-token header. After simpleReconnect,
          // the header is filled again, so the retry sends the refreshed token.
          hHeaders.put("jwt-token", DataHolder.account.getIdToken());

          try {

            JSONObject jResult = getJSONObjectFromURI("/set-avatar?avatar=google", hHeaders);

            // Si le serveur renvoie token timeout, on se reconnecte et on relance l'appel
            if (jResult.optString("result").equals("token_timeout")) {
              Log.d("MainActivity", "disconnected");
              simpleReconnect();
              hHeaders.put("jwt-token", DataHolder.account.getIdToken());
              jResult = getJSONObjectFromURI("/set-avatar?avatar=google", hHeaders);
            }

          } catch (Exception e) {
            e.printStackTrace();
            hResult.put("network_failure", "true");
          }


        } else {

          //-- Type + id + url de l'avatar
          try {
            if (DataHolder.connected && DataHolder.account == null) reconnect();
          } catch (Exception e) {
            hResult.put("network_failure", e.getMessage());
            hResult.put("result", "ko");
          }

          if (!DataHolder.connected || DataHolder.account==null) {
            hResult.put("result", "ko");
            return hResult;
          }

          //-- En-tête d'authentification
          Hashtable hHeaders = new Hashtable();
          hHeaders.put("jwt-token", DataHolder.account.getIdToken());

          try {

            // Only the choice is sent here. The local myAvatar file was already replaced by the
            // dialog before this task started.
            JSONObject jResult = getJSONObjectFromURI("/set-avatar?avatar=dixe&type="+hAvatar[0].get("type")+"&id="+hAvatar[0].get("id")+"&url="+ URLEncoder.encode((String) hAvatar[0].get("url"), "UTF-8"), hHeaders);

            // Si le serveur renvoie token timeout, on se reconnecte et on relance l'appel
            if (jResult.optString("result").equals("token_timeout")) {
              Log.d("MainActivity", "disconnected");
              simpleReconnect();
              hHeaders.put("jwt-token", DataHolder.account.getIdToken());
              jResult = getJSONObjectFromURI("/set-avatar?avatar=dixe&type="+hAvatar[0].get("type")+"&id="+hAvatar[0].get("id")+"&url="+ URLEncoder.encode((String) hAvatar[0].get("url"), "UTF-8"), hHeaders);
            }

          } catch (Exception e) {
            e.printStackTrace();
            hResult.put("network_failure", "true");
          }




        }


      } catch (Exception e) {
        e.printStackTrace();
      }
      return hResult;
    }

    @Override
    protected void onPostExecute(Hashtable hResult) {
    }

  }


  //-------------------//
  // Choix de l'avatar //
  //-------------------//
  private class ChooseAvatarCallTask extends AsyncTask<String, Void, Hashtable> {

    /**
     * Takes no input. The avatar list is fetched in the background, and the dialog is built on the
     * UI thread in onPostExecute.
     */
    public ChooseAvatarCallTask() {
    }

    @Override
    protected void onPreExecute() {
    }


    @Override
    protected Hashtable doInBackground(String... msg) {

      Hashtable hResult = new Hashtable();

      try {

        ContextWrapper cw = new ContextWrapper(ProfileActivity.this);
        File dirJsons = cw.getDir(".", Context.MODE_PRIVATE);
        File fAvatars = new File(dirJsons, "allAvatars");

        // The list is fetched only while jAvatars is null. Later taps reuse it with no network
        // call until the activity is recreated.
        if (jAvatars==null) {
          try {

            jAvatars = getJSONObjectFromURI("/list-avatars");

          } catch (Exception e) {
            // If the fetch fails, jAvatars stays null and the save below throws before the file is
            // opened. The outer catch then replaces the reason with "true", so the popup shows the
            // generic page error.
            hResult.put("network_failure", e.getMessage());
            hResult.put("result", "ko");
          }

          //-- Puis on sauvegarde en local
          String sAvatars = jAvatars.toString();
          FileWriter fw = new FileWriter(fAvatars);
          fw.write(sAvatars);
          fw.flush();
          fw.close();
        }
        // The server's own result value is passed on: "ok" leads to the dialog, and any other
        // value shows nothing unless a failure reason was recorded.
        hResult.put("result", jAvatars.getString("result"));

      } catch (Exception e) {
        e.printStackTrace();
        hResult.put("network_failure", "true");
      }
      return hResult;
    }

    //-- Affiche la popup de choix de l'avatar, ou une popup en cas d'erreur
    @Override
    protected void onPostExecute(Hashtable hResult) {
      try {
        // A popup appears only when result is ko and a failure reason is recorded. The reason
        // "network" or "google" picks a specific message, and any other reason gives the generic
        // page error.
        if (hResult.get("result").equals("ko") && hResult.containsKey("network_failure")) {
          network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
          if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network"))
            network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
          if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google"))
            network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);
          new android.app.AlertDialog.Builder(ProfileActivity.this)
                  .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                  .setMessage(network_msg)
                  .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                      ParentActivity.goHistory(ProfileActivity.this);
                    }
                  }).setIcon(android.R.drawable.ic_dialog_info)
                  .show();


        } else if (hResult.get("result").equals("ok")) {

          // The spinner is cleared before the dialog is built. The same reset also runs after all
          // branches.
          pbGlobal.setVisibility(View.INVISIBLE); working = false;

          // The selection restarts empty. Building the tiles below sets it to the current avatar
          // when that avatar appears in the list.
          newAvatar = "";

          Log.d("ProfileActivity", "json : "+jAvatars.toString());

          String[] avatarPart=jProfile.getString("avatar").split(";");
          String currentAvatar=avatarPart[0];

          //-- tri par niveau puis par id
          Hashtable h=new Hashtable();
          for(int i=0; i<jAvatars.getJSONArray("avatars").length(); i++) {
            // The key joins the zero-padded level, the zero-padded id and the type, so sorting the
            // keys sorts by level, then by id, then by type. For example, level 2 with id 15 and
            // type t gives "00000000020000000015t", which sorts after every level 1 key.
            JSONObject jAv = jAvatars.getJSONArray("avatars").getJSONObject(i);
            // A second entry with the same level, id and type replaces the first in the table, so
            // it gets only one tile.
            h.put(String.format(Locale.ROOT, "%010d%010d%s", jAv.getInt("level"), jAv.getInt("id"), jAv.getString("type")), jAv);
          }
          List<String> sortedKeys = Collections.list(h.keys());
          Collections.sort(sortedKeys);

          //-- Popup de choix de l'avatar
          builder = new AlertDialog.Builder(ProfileActivity.this);
          final ContextWrapper cw = new ContextWrapper(ProfileActivity.this);
          builder.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_avatar));

          // Cancel only closes the dialog. newAvatar keeps the last selection until the next
          // dialog resets it.
          builder.setNeutralButton(DataHolder.res.getString(R.string.msg_popupButton_cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
          });
          final String[] finalAvatarPart = avatarPart;
          final String finalCurrentAvatar = currentAvatar;
          // Validation sits on the negative button. It checks that the choice differs from the
          // current avatar, copies the chosen picture over myAvatar, then sends the choice to the
          // server.
          builder.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_validate), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
              Boolean change=false;
              // Returns early when no tile matched the current avatar and nothing was tapped.
              if (newAvatar.equals("")) return;
              try {
                JSONObject jA = null;
                // A change is Google to a dixe avatar, dixe to Google, or dixe to a dixe with
                // another id or type. Choosing the current avatar returns without any work.
                if (finalCurrentAvatar.equals("google") && !newAvatar.equals("0")) {
                  // For Google to dixe, newAvatar holds the JSON of the chosen entry, parsed so
                  // its type, id and url can be read below.
                  jA = new JSONObject(newAvatar);
                  change=true;
                }
                if (finalCurrentAvatar.equals("dixe")) {
                  if (newAvatar.equals("0")) {
                    change=true;
                  }
                }
                if (finalCurrentAvatar.equals("dixe") && !newAvatar.equals("0")) {
                  jA = new JSONObject(newAvatar);
                  // Both the id and the type are compared.
                  if (!jA.getString("id").equals(finalAvatarPart[2]) || !jA.getString("type").equals(finalAvatarPart[1])) change=true;
                }

                if (!change) return;

                Log.d("ProfileActivity", "new Avatar : "+newAvatar);
                File dest = null, dir = null;
                ContextWrapper cw = new ContextWrapper(ProfileActivity.this);
                final Hashtable hFile = new Hashtable();
                // newAvatar "0" means the Google picture, so its cached copy googleAvatar is
                // copied over myAvatar.
                if (newAvatar.equals("0")) {
                  //-- Pour le google Avatar, copie vers myAvatar
                  hFile.put("avatar", "google");
                  dir = cw.getDir(".", Context.MODE_PRIVATE);
                  dest = new File(dir, "myAvatar");

                  if (dest != null) {
                    File source = new File(dir, "googleAvatar");
                    try (FileInputStream inStreamm = new FileInputStream(source);
                         FileOutputStream outStream = new FileOutputStream(dest)) {
                      // Copies in 1 KB chunks until read returns -1 at end of stream.
                      // try-with-resources closes both streams even when a read or write fails. A
                      // missing source throws into the catch below, so no server call is made.
                      byte[] buffer = new byte[1024];
                      int length;
                      while ((length = inStreamm.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                      }
                    }
                  }

                } else {

                  //-- Pour l'avatar, copie vers myAvatar
                  hFile.put("avatar", "dixe");
                  hFile.put("type", jA.getString("type"));
                  hFile.put("id", jA.getString("id"));
                  hFile.put("url", jA.getString("url"));

                  // The source is the picture cached for that entry, in the folder named by its
                  // type and the file named by its id, the same path the tiles read.
                  File sourceD = cw.getDir(jA.getString("type"), Context.MODE_PRIVATE);
                  File source = new File(sourceD, jA.getString("id"));
                  dir = cw.getDir(".", Context.MODE_PRIVATE);
                  dest = new File(dir, "myAvatar");

                  if (dest != null) {
                    try (FileInputStream inStream = new FileInputStream(source);
                         FileOutputStream outStream = new FileOutputStream(dest)) {
                      byte[] buffer = new byte[1024];
                      int length;
                      while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                      }
                    }
                  }
                }


                // The server call runs in the background. When the dialog closes and focus
                // returns, onWindowFocusChanged runs loadProfile from the cache, which reads the
                // copied myAvatar.
                new SetAvatarCallTask(ProfileActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hFile);

              } catch(Exception e) { e.printStackTrace(); }
            }
          });

          // A dialog from an earlier tap is dismissed before a new one replaces it, and any error
          // from dismissing is ignored.
          if (alertDixe != null) {
            try {
              alertDixe.dismiss();
            } catch (Exception e) {
            }
          }

          //-- Création de la zone de sélection des avatars
          alertDixe = builder.create();
          View vAvatars = LayoutInflater.from(ProfileActivity.this).inflate(R.layout.dialog_avatar, null);
          LinearLayout llAvatars = (LinearLayout) vAvatars.findViewById(R.id.dialog_layout_avatars);
          LinearLayout row = new LinearLayout(ProfileActivity.this);
          LinearLayout.LayoutParams lpRow = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
          row.setOrientation(LinearLayout.HORIZONTAL);
          row.setLayoutParams(lpRow);

          TextView tv = new TextView(ProfileActivity.this);
          tv.setText(DataHolder.res.getString(R.string.msg_info_level)+" 1");
          row.addView(tv);
          llAvatars.addView(row);

          // cpt counts the tiles in the current row, and level is the level being drawn. The
          // Google tile takes a slot in the first row, so with four level 1 entries, row one shows
          // Google plus three avatars and the fourth entry starts row two.
          int cpt = 0, level=1;
          LinearLayout llFigure = new LinearLayout(ProfileActivity.this);
          llFigure.setOrientation(LinearLayout.HORIZONTAL);
          llFigure.setLayoutParams(lpRow);
          Boolean bGoogle=false;
          for (Iterator it = sortedKeys.iterator(); it.hasNext();) {
            String i = (String)it.next();

            //-- 4 avatars par ligne
            if (cpt==4 && level==Integer.valueOf(((JSONObject)h.get(i)).getString("level"))) {
              llAvatars.addView(llFigure);
              cpt=0;
            }
            // On a level change, the current row is added, then a separator image and a heading
            // for the new level, and the count restarts at zero.
            if (level!=Integer.valueOf(((JSONObject)h.get(i)).getString("level"))) {

              llAvatars.addView(llFigure);

              //-- Barre de séparation entre chaque niveau
              ImageView ivHSep = new ImageView(ProfileActivity.this);
              ivHSep.setImageDrawable(ContextCompat.getDrawable(ProfileActivity.this.getApplicationContext(), R.drawable.frame_003));
              ivHSep.setAdjustViewBounds(true); ivHSep.setImageAlpha(100); ivHSep.setScaleType(ImageView.ScaleType.FIT_XY);
              TableRow.LayoutParams tlp = new TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, 10);
              tlp.span=8;
              ivHSep.setLayoutParams(tlp);

              llAvatars.addView(ivHSep);

              level=Integer.valueOf(((JSONObject)h.get(i)).getString("level"));
              row=new LinearLayout(ProfileActivity.this);
              row.setOrientation(LinearLayout.HORIZONTAL);
              row.setLayoutParams(lpRow);
              TextView l = new TextView(ProfileActivity.this);
              l.setText(DataHolder.res.getString(R.string.msg_info_level)+" "+level);
              row.addView(l);
              llAvatars.addView(row);
              cpt=0;
            }

            // A new row starts whenever cpt is zero, including for the very first tile, so the row
            // created before the loop is replaced unless a level change added it first.
            if (cpt==0) {
              llFigure = new LinearLayout(ProfileActivity.this);
              llFigure.setOrientation(LinearLayout.HORIZONTAL);
              llFigure.setLayoutParams(lpRow);
            }
            // Tiles are a fifth of the shorter side of rootContainer, with a margin of size/24 on
            // each side. On a 1080 by 1920 view, tiles are 216 px with 9 px margins.
            int shortest = ((rootContainer.getWidth() < rootContainer.getHeight())?rootContainer.getWidth():rootContainer.getHeight());
            int targetSize = shortest / 5;
            LinearLayout.LayoutParams llFigureLp = new LinearLayout.LayoutParams(targetSize, targetSize);
            llFigureLp.setMargins(targetSize/24,0,targetSize/24,0);
            final String curAvatar = ((JSONObject)h.get(i)).toString();

            //-- Définition du google cadre et ajout (si ce n'est pas déjà fait)
            if (!bGoogle) {
              final RelativeLayout rlFigureGoogle = new RelativeLayout(ProfileActivity.this);
              rlFigureGoogle.setLayoutParams(llFigureLp);

              //-- Avatar google
              File dir = cw.getDir(".", Context.MODE_PRIVATE);
              File dest = new File(dir, "googleAvatar");
              final ImageView ivFigure1 = new ImageView(ProfileActivity.this);
              ivFigure1.setScaleType(ImageView.ScaleType.FIT_XY);
              ivFigure1.setLayoutParams(llFigureLp);
              // decodeFile returns null when googleAvatar is missing, which leaves this tile
              // without an image.
              ivFigure1.setImageBitmap(BitmapFactory.decodeFile(dest.toString()));
              rlFigureGoogle.addView(ivFigure1);

              ImageView ivGoogle = new ImageView(ProfileActivity.this);
              RelativeLayout.LayoutParams rlLP = new RelativeLayout.LayoutParams(targetSize/6,targetSize/6);
              rlLP.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
              rlLP.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
              ivGoogle.setLayoutParams(rlLP); ivGoogle.setAdjustViewBounds(true); ivGoogle.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
              ivGoogle.setImageResource(R.drawable.google);
              rlFigureGoogle.addView(ivGoogle);

              llFigure.addView(rlFigureGoogle);

              //-- Avatar google courant
              if (currentAvatar.equals("google")) {
                ivFigure1.setBackgroundResource(R.drawable.border_large_blue);
                ivCurrent = ivFigure1;
                newAvatar = "0";
              }
              //-- Sélection de l'avatar google
              ivFigure1.setOnClickListener(new View.OnClickListener() {
                public void onClick(android.view.View view) {
                  // Tapping the Google tile while it is already selected changes nothing.
                  if (!newAvatar.equals("0")) {
                    view.setBackgroundResource(R.drawable.border_large_blue);
                    if (ivCurrent!=null) ivCurrent.setBackgroundResource(0);
                    ivCurrent = (ImageView)view;
                    newAvatar = "0";
                  }
                }
              });
              bGoogle = true;
              cpt++;

            }

            ImageView ivFigure1 = new ImageView(ProfileActivity.this);
            ivFigure1.setAdjustViewBounds(true);
            ivFigure1.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            ivFigure1.setLayoutParams(llFigureLp);
            llFigure.addView(ivFigure1);

            //-- Avatar courant
            if (currentAvatar.equals("dixe") && ((JSONObject)h.get(i)).getString("id").equals(avatarPart[2]) && ((JSONObject)h.get(i)).getString("type").equals(avatarPart[1])) {
              ivFigure1.setBackgroundResource(R.drawable.border_large_blue);
              ivCurrent = ivFigure1;
              newAvatar = curAvatar;
            }

            //-- Si niveau trop faible, on grise
            if (Integer.parseInt(jProfile.getString("level"))<Integer.parseInt(((JSONObject)h.get(i)).getString("level"))) {
              ColorMatrix matrix = new ColorMatrix();
              matrix.setSaturation(0);
              ivFigure1.setColorFilter(new ColorMatrixColorFilter(matrix));
            } else {
              //-- Sinon, on met le listener
              ivFigure1.setOnClickListener(new View.OnClickListener() {
                public void onClick(android.view.View view) {
                  // Tapping the tile that is already selected changes nothing. Otherwise the
                  // border moves here and newAvatar takes this entry's JSON text.
                  if (!curAvatar.equals(newAvatar)) {
                    view.setBackgroundResource(R.drawable.border_large_blue);
                    if (ivCurrent!=null) ivCurrent.setBackgroundResource(0);
                    ivCurrent = (ImageView)view;
                    newAvatar = curAvatar;
                  }
                }
              });
            }

            //-- même si le niveau est supérieur, le cas echéant on charge la photo
            ContextWrapper cw1 = new ContextWrapper(ProfileActivity.this);
            // Each entry's image is cached in a private folder named by its type, in a file named
            // by its id. A missing or unreadable file triggers a download to that same spot when
            // online.
            File dest = cw1.getDir(((JSONObject)h.get(i)).getString("type"), Context.MODE_PRIVATE);
            File fAvatar = new File(dest, ((JSONObject)h.get(i)).getString("id"));
            boolean loaded=false;
            if (fAvatar!=null && fAvatar.exists()) {
              if (BitmapFactory.decodeFile(fAvatar.toString()) != null) {
                ivFigure1.setImageBitmap(BitmapFactory.decodeFile(fAvatar.toString()));
                loaded=true;
              }
            }
            if (!loaded) {
              if (DataHolder.connected) {
                Hashtable hTask = new Hashtable();
                hTask.put("figureImage", ((JSONObject)h.get(i)).getString("url"));
                hTask.put("figureId", ((JSONObject)h.get(i)).getString("id"));
                hTask.put("figureType", ((JSONObject)h.get(i)).getString("type"));
                hTask.put("imageView", ivFigure1);
                new ImageCallTask(ProfileActivity.this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, hTask);
              } else {
                // Offline with a missing image, each such entry opens a popup that returns through
                // the history.
                new android.support.v7.app.AlertDialog.Builder(ProfileActivity.this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                          public void onClick(DialogInterface dialog, int which) {
                            ParentActivity.goHistory(ProfileActivity.this);
                          }}).setIcon(android.R.drawable.ic_dialog_info)
                        .show();
              }
            }
            cpt++;
          }

          //-- Ajout de la dernière ligne
          llAvatars.addView(llFigure);

          //-- Affichage de la popup
          alertDixe.setView(vAvatars);
          // show is skipped if this dialog is already visible.
          if (!alertDixe.isShowing()) alertDixe.show();

        } else if (hResult.get("result").equals("working")) {
        }

        // Reached after every branch that does not throw, which makes the avatar button usable
        // again.
        working=false;
        pbGlobal.setVisibility(View.INVISIBLE);

      } catch(Exception e) {
        e.printStackTrace();
      }
    }

  }


  //------------------------------------//
  // Loading of the profile JSON object //
  //------------------------------------//
  private class NetworkCallTask extends AsyncTask<String, Void, Hashtable> {

    /**
     * Loads the profile for DataHolder.email. The result Hashtable always holds result, and may
     * also hold profile, network_failure and reload.
     */
    public NetworkCallTask(Context context) {
      mContext = context;
    }

    @Override
    protected void onPreExecute() {
    }

    private Context mContext;

    protected void onProgressUpdate(String... values) {
    }

    @Override
    protected Hashtable doInBackground(String... msg) {

      BufferedReader reader;
      Boolean bUpdate;
      Hashtable hHeaders;
      Hashtable hResult = new Hashtable();

      try {

        //-- Initialisation du profil en cours de chargement
        JSONObject jProfile = null;
        hHeaders = new Hashtable();
        hResult.put("result", "ok");

        //-- Reconnexion/contrôle de connexion si besoin
        try {
          // isCancelled is checked before each request, so a task cancelled in onStop sends
          // nothing more.
          if (!isCancelled() && DataHolder.connected && DataHolder.account == null) reconnect();
        } catch (Exception e) {
          hResult.put("network_failure", e.getMessage());
          hResult.put("result", "ko");
        }

        // Without a connection or an account, nothing is requested and the result is ko with no
        // profile.
        if (!isCancelled() && DataHolder.connected && DataHolder.account!=null) {

          //-- Auth. Header nécessaire pour la demande de profil
          hHeaders.put("jwt-token", DataHolder.account.getIdToken());

          //-- Lecture... Si erreur réseau, on utilise éventuellement le fichier JSON local
          try {

            // The email is URL-encoded in UTF-8. The locale is appended unchanged and matches the
            // cache folder name.
            jProfile = getJSONObjectFromURI("/account-id?account=" + URLEncoder.encode(DataHolder.email, "UTF-8") + "&locale=" + DataHolder.locale, hHeaders);

            // Si le serveur renvoie token timeout, on se reconnecte et on relance l'appel
            if (jProfile.optString("result").equals("token_timeout")) {
              Log.d("MainActivity", "disconnected");
              simpleReconnect();
              hHeaders.put("jwt-token", DataHolder.account.getIdToken());
              jProfile = getJSONObjectFromURI("/account-id?account=" + URLEncoder.encode(DataHolder.email, "UTF-8") + "&locale=" + DataHolder.locale, hHeaders);
            }

          } catch (Exception e) {
            e.printStackTrace();
            // A failed request leaves jProfile null. This leads to the cache fallback below, with
            // the exception message recorded as the failure reason.
            hResult.put("network_failure", e.getMessage());
          }

          //-- Mise à jour du fichier seulement si le profil a changé
          bUpdate = false;

          //-- Réponse réseau
          if (jProfile != null && jProfile.getString("result").equals("ok")) {

            hResult.put("result", "ok");

            // The cache is rewritten only when the server text differs from the file's first line.
            // An unchanged profile causes no write and no reload, because the screen already shows
            // that content whenever onWindowFocusChanged could parse it.
            if (fProfile!=null && fProfile.exists()) {
              BufferedReader reader2 = new BufferedReader(new FileReader(fProfile));
              String sProfile  = reader2.readLine();
              reader2.close();
              if (!jProfile.toString().equals(sProfile)) {
                bUpdate = true;
                Log.d("ProfileActivity", "jProfile loaded : "+jProfile.toString());
                Log.d("ProfileActivity", "jProfile in file : "+sProfile);
              }
            } else {
              bUpdate = true;
            }
            if (bUpdate) {
              FileWriter writer = new FileWriter(fProfile);
              writer.write(jProfile.toString());
              writer.flush();
              writer.close();
              // reload tells onPostExecute to redraw with loadProfile.
              hResult.put("reload", "true");
            }

          } else {
            //-- Api en erreur => on lit dans le fichier
            hResult.put("result", "ko");
            if (!isCancelled() && fProfile!=null && fProfile.exists()) {
              reader = new BufferedReader(new FileReader(fProfile));
              String sProfile  = reader.readLine();
              reader.close();
              if (!(sProfile == null || sProfile.equals(""))) {
                jProfile = new JSONObject(sProfile);
              }
            }
          }

        } else {
          hResult.put("result", "ko");
        }
        // profile is left out when neither the server nor the cache produced one.
        if (jProfile != null) hResult.put("profile", jProfile);
      } catch (Exception e) {
        e.printStackTrace();
        hResult.put("result", "ko");
      }
      return hResult;
    }

    //-- Recharge le profil si besoin, ou signale l'erreur réseau
    @Override
    protected void onPostExecute(Hashtable hResult) {
      try {
        if (!isCancelled()) {
          // The field is replaced even on a ko result, so a profile from the cache fallback
          // becomes the current one.
          if (hResult.containsKey("profile")) jProfile = (JSONObject) hResult.get("profile");

          // Before anything is on screen, a failure with a recorded reason gives a popup that
          // leaves the page. "network" and "google" select specific messages.
          if (hResult.get("result").equals("ko") && hResult.containsKey("network_failure") && !loaded) {
            network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("network"))
              network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);
            if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google"))
              network_msg = DataHolder.res.getString(R.string.msg_error_googleKO);

            new android.app.AlertDialog.Builder(ProfileActivity.this)
                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                    .setMessage(network_msg)
                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                      public void onClick(DialogInterface dialog, int which) {
                        ParentActivity.goHistory(ProfileActivity.this);
                      }
                    }).setIcon(android.R.drawable.ic_dialog_info)
                    .show();

          } else if (hResult.get("result").equals("ko")) {

            if (!loaded) {
              network_msg = DataHolder.res.getString(R.string.msg_error_pageKO);
              if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google"))
                network_msg = DataHolder.res.getString(R.string.msg_error_networkKO);

              new android.app.AlertDialog.Builder(ProfileActivity.this)
                      .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                      .setMessage(network_msg)
                      .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                          ParentActivity.goHistory(ProfileActivity.this);
                        }
                      }).setIcon(android.R.drawable.ic_dialog_info)
                      .show();
            } else {
              network_msg = DataHolder.res.getString(R.string.msg_error_pageNotConnected);
              if (hResult.containsKey("network_failure") && hResult.get("network_failure").equals("google"))
                network_msg = DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
              ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
              ivDisconnected.setVisibility(View.VISIBLE);
              ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                  new android.app.AlertDialog.Builder(ProfileActivity.this)
                          .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                          .setMessage(network_msg)
                          .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }}).setIcon(android.R.drawable.ic_dialog_info)
                          .show();
                }
              });
            }

          } else  {

            // A successful answer redraws only when the cache changed, and hides the disconnected
            // icon in either case.
            if (hResult.containsKey("reload")) loadProfile();
            ivDisconnected.setVisibility(View.INVISIBLE);
          }

          // Hidden here for every result handled by this task, popup cases included.
          pbGlobal.setVisibility(View.INVISIBLE);
        }

      } catch(Exception e) {
        e.printStackTrace();
        // An unexpected error shows a generic popup. If even that fails, the page goes back
        // through the history at once.
        try {
          new android.app.AlertDialog.Builder(ProfileActivity.this)
              .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
              .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
              .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  ParentActivity.goHistory(ProfileActivity.this);
                }}).setIcon(android.R.drawable.ic_dialog_info)
              .show();
        } catch (Exception e1) { e1.printStackTrace();
          ParentActivity.goHistory(ProfileActivity.this);
        }
      }
    }

  }





}
