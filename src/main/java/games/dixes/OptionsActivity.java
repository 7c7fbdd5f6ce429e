/*
 * Shows the player's options screen and keeps it in step with the server: six checkboxes, a
 * three-way visibility radio group and a language picker. On each focus gain, the options cached
 * in a per-locale file fill the controls, and loadOptions disables every checkbox and radio
 * button. NetworkCallTask then fetches /get-options, rewrites the cache when the answer differs,
 * reloads the controls and enables them. Only after that first successful fetch does the updated
 * flag let onModified send the whole current state through UpdateCallTask to /set-options, which
 * also deletes the cached copies. Failures from reconnecting or from either request become a
 * message shown in a dialog or behind the disconnected icon.
 */
package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class OptionsActivity extends ParentMenuActivity {
  /**
   * Options last shown, holding the keys loadOptions reads; filled from the cache file in
   * onWindowFocusChanged or from the fetched copy in NetworkCallTask.onPostExecute.
   */
  private JSONObject jOptions=null;
  /**
   * Cache file "options" in the "jsons-<locale>" directory; set in onWindowFocusChanged before
   * NetworkCallTask starts, and that task reads and rewrites it on a worker thread.
   */
  private File fOptions=null;
  private File directory=null;
  private ProgressBar pbGlobal;
  private CheckBox cbFcm_notif, cbMail_notif, cbHelp, cbBackgroundColor, cbMissionsScan, cbExchangeScan;
  private RadioGroup rgShowDixes;
  private ImageView ivLocale;
  private ImageView ivDisconnected=null;
  /**
   * Gate for onModified: it stays false until a fetch succeeds, so the radio-group events raised
   * while loadOptions fills the controls from cache send nothing to the server.
   */
  private Boolean updated = false;
  /**
   * The running fetch, kept so that a new focus gain or onStop can cancel it before its result
   * reaches the views.
   */
  private AsyncTask networkCall = null;
  /**
   * Shared message that the disconnected icon's click listener reads at click time, so the dialog
   * shows whatever the latest failure set, not the value present when the listener was made.
   */
  private String network_msg=null;
  /**
   * True once the cache has filled the controls; NetworkCallTask.onPostExecute uses it to choose
   * between leaving the screen and only showing the disconnected icon.
   */
  private Boolean loaded=false;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_options);

    ivDisconnected=(ImageView) findViewById(R.id.image_disconnected);
    // When offline from the start the icon shows at once; its Restart button opens LoginActivity
    // and OK only closes the dialog.
    if (!DataHolder.connected) {
      ivDisconnected.setVisibility(View.VISIBLE);
      ivDisconnected.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        AlertDialog diaBox = new AlertDialog.Builder(OptionsActivity.this)
          .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
          .setMessage(DataHolder.res.getString(R.string.msg_error_appNotConnected))
          .setNegativeButton(DataHolder.res.getString(R.string.msg_button_restart), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            Intent intent = new Intent(OptionsActivity.this, LoginActivity.class);
            startActivity(intent);
          }
        })
        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
          }
        })
        .setIcon(android.R.drawable.ic_dialog_info)
        .show();
        }
      });
    }
    pbGlobal=(ProgressBar)findViewById(R.id.global_progressbar);
    cbFcm_notif=(CheckBox)findViewById(R.id.checkbox_fcm);
    cbMail_notif=(CheckBox)findViewById(R.id.checkbox_mail);
    cbHelp=(CheckBox)findViewById(R.id.checkbox_help);
    cbBackgroundColor=(CheckBox)findViewById(R.id.checkbox_background_color);
    cbMissionsScan=(CheckBox)findViewById(R.id.checkbox_scan);
    cbExchangeScan=(CheckBox)findViewById(R.id.checkbox_exchange_scan);
    ivLocale=(ImageView)findViewById(R.id.button_language);

    // display locale image
    int imageId=getResources().getIdentifier("language_"+DataHolder.locale.toLowerCase(),"drawable", getPackageName());
    // getIdentifier returns 0 when no drawable has that name; for example, locale "fr_FR" looks up
    // "language_fr_fr", and a locale with no such drawable falls back to language_en_us.
    if (imageId!=0) {
      ivLocale.setImageResource(imageId);
    } else {
      ivLocale.setImageResource(R.drawable.language_en_us);
    }
    ivLocale.setOnClickListener(new View.OnClickListener() {
      public void onClick(View v) {
        // The flag dialog is rebuilt on each click from the drawables found by reflection, so a
        // drawable named language_xx_yy adds a flag with no other change.
        final AlertDialog	alertDixe = new AlertDialog.Builder(OptionsActivity.this).create();
        View dialogView = LayoutInflater.from(OptionsActivity.this).inflate(R.layout.dialog_flags, null);
        LinearLayout layout = (LinearLayout) dialogView.findViewById(R.id.ll_flags);
        // look for all flags pic in drawable
        Pattern patt = Pattern.compile("^language_[a-z]{2}_[a-z]{2}");
        // Each public field of R.drawable names a drawable; matches() needs the whole name to fit
        // the pattern, so "language_en_us" passes but "language_en_us_big" does not.
        for(Field f : R.drawable.class.getFields()) {
          Matcher m = patt.matcher(f.getName());
          if (m.matches()) {
             // Characters 9 to 11 follow the nine-character prefix "language_" and hold the
             // language code; names whose language is "es" get no flag.
             if (!f.getName().substring(9, 11).equals("es")) {
                ImageView flag = new ImageView(OptionsActivity.this);
                flag.setImageResource(getResources().getIdentifier(f.getName(),"drawable", getPackageName()));
                flag.setAdjustViewBounds(true);
                flag.setScaleType(ImageView.ScaleType.FIT_XY);
                // Example: "language_en_us" gives "en" + "_" + "US" = "en_US", the five-character
                // form that the substrings (0,2) and (3,5) below rely on.
                final String curLang = f.getName().substring(9,11)+"_"+f.getName().substring(12,14).toUpperCase();
                Log.d("OptionsActivity","curLang : "+curLang);
                flag.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                    ImageView flag = (ImageView) v;
                    // change image
                    ivLocale.setImageDrawable(flag.getDrawable());
                    // change locale
                    DataHolder.locale=curLang;
                    // The shared Resources are updated in place, so later getString calls return
                    // the new language without the activity being recreated; that is why the
                    // labels below are reset by hand.
                    Configuration conf=DataHolder.res.getConfiguration();
                    conf.locale=new Locale(DataHolder.locale.substring(0,2), DataHolder.locale.substring(3,5));
                    DataHolder.res.updateConfiguration(conf, null);
                    // After the dialog closes, onModified sends the new locale along with the
                    // current options, which happens only once updated is true, and then each
                    // visible label is re-read in the new language.
                    alertDixe.dismiss();
                    // lancement de la tache d'update de la page
                    onModified(ivLocale);
                    // translate
                    ((TextView)findViewById(R.id.button_language_txt)).setText(DataHolder.res.getString(R.string.msg_info_lang));
                    ((TextView)findViewById(R.id.title_text)).setText(DataHolder.res.getString(R.string.msg_info_showDiXesTo));
                    ((TextView)findViewById(R.id.noone)).setText(DataHolder.res.getString(R.string.msg_info_showDiXesToNoone));
                    ((TextView)findViewById(R.id.friends)).setText(DataHolder.res.getString(R.string.msg_info_showDiXesToFriends));
                    ((TextView)findViewById(R.id.everyone)).setText(DataHolder.res.getString(R.string.msg_info_showDiXesToEverybody));
                    ((CheckBox)findViewById(R.id.checkbox_help)).setText(DataHolder.res.getString(R.string.msg_info_showHelp));
                    ((CheckBox)findViewById(R.id.checkbox_scan)).setText(DataHolder.res.getString(R.string.msg_info_nfcMissions));
                    ((CheckBox)findViewById(R.id.checkbox_exchange_scan)).setText(DataHolder.res.getString(R.string.msg_info_scanExchanges));
                    ((CheckBox)findViewById(R.id.checkbox_fcm)).setText(DataHolder.res.getString(R.string.msg_info_notificationGoogle));
                    ((CheckBox)findViewById(R.id.checkbox_mail)).setText(DataHolder.res.getString(R.string.msg_info_notificationMail));
                    ((CheckBox)findViewById(R.id.checkbox_background_color)).setText(DataHolder.res.getString(R.string.msg_info_backgroundColors));
                  }
                });
                // Flags appear in the order reflection returns the R.drawable fields.
                layout.addView(flag);
                Log.i("Options","file : "+f.getName());
             }
          }
        }
        alertDixe.setView(dialogView);
        alertDixe.show();
      }
    });
    rgShowDixes=(RadioGroup)findViewById(R.id.radioShowDixes);
    rgShowDixes.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(RadioGroup group, int checkedId) {
        // This listener also fires when loadOptions calls check(), which is why onModified tests
        // updated first.
        onModified(null);
      }
    });
    TextView title_text = (TextView) findViewById(R.id.textView_title);
    title_text.setTypeface(font_grunge);
    title_text.setTextColor(Color.parseColor("#99660000"));
    title_text.setShadowLayer(10,5,5, Color.GRAY);
    getPage("7000037",title_text,null);

    // arrière plan
    ImageView ivBackground=(ImageView) findViewById(R.id.image_background);
    getBackground("page","7000037",ivBackground,"");

    getOptions(ivBackground);

    // History
    if (savedInstanceState==null) {
      // A history entry is pushed only on a fresh start, not on recreation with saved state, and
      // only when the top entry is not already this activity, so re-entry does not stack
      // duplicates.
      if ((DataHolder.history.size()==0)||(DataHolder.history.get(0).get("activity")!=this.getClass())) {
        Hashtable<String,Object> aHistory=new Hashtable<String, Object>();
        aHistory.put("activity", this.getClass());
        DataHolder.history.add(0,aHistory);
      }
    }

    // Reconnect only when online and no account is held; in any other case onCreate ends here.
    if (!DataHolder.connected || DataHolder.account!=null) {
      return;
    }
    // reconnect to Google Account
    try {
    reconnect();
    } catch (Exception e) {
      // network failure
      network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
      // reconnect signals the cause through the exception message: "network" or "google" selects a
      // specific text, and any other message keeps the generic not-connected one.
      if ("network".equals(e.getMessage())) network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
      if ("google".equals(e.getMessage())) network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
      ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
      // The icon switches to the failure image, and its listener shows network_msg; the Reload
      // button only closes the dialog.
      ivDisconnected.setVisibility(View.VISIBLE);
      ivDisconnected.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        	AlertDialog diaBox = new AlertDialog.Builder(OptionsActivity.this)
            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
            .setMessage(network_msg)
            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          })
          .setIcon(android.R.drawable.ic_dialog_info)
          .show();
        }
      });
    }
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    // Runs at every focus gain, not just the first, so the cache is re-read and a fresh fetch is
    // started each time the window comes back.
    if (hasFocus) {
      // lancement de la tache d'update de la page
      super.onMenuCreate(this);
      try {
        // The directory name includes the locale, so each language keeps its own cache; after a
        // language change, the next focus gain reads a different file.
        directory=new ContextWrapper(this).getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE );
        fOptions=new File(directory,"options");
        String sOptions=null;
        if (fOptions!=null && fOptions.exists()) {
          BufferedReader in = new BufferedReader(new FileReader(fOptions));
          // Only the first line is read; NetworkCallTask writes JSONObject.toString(), which puts
          // the whole object on one line.
          sOptions=in.readLine();
          in.close();
          // A missing or empty file leaves sOptions null, which triggers the page-KO dialog when
          // offline.
          if (sOptions!=null && !sOptions.equals("")) {
            try {
              jOptions=new JSONObject(sOptions);
              loadOptions();
              loaded=true;
            } catch (Exception e) {
              // A cache that does not parse counts as none: the options are fetched, or offline the
              // page says so.
              e.printStackTrace();
              sOptions=null;
            }
          }
        }
        if (DataHolder.connected) {
          // Cancel the previous fetch so that only one result reaches the views.
          if (networkCall!=null) networkCall.cancel(true);
          networkCall = new NetworkCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else {
        // reconstruction de la page impossible
        if (sOptions==null) {
          // Offline and without a usable cache, the page cannot be built; OK goes back through
          // goHistory.
          new AlertDialog.Builder(OptionsActivity.this)
          .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
          .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
          .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              ParentActivity.goHistory(OptionsActivity.this);
            }
          })
          .setIcon(android.R.drawable.ic_dialog_info)
          .show();
        }
        // Offline, no task runs that would hide the progress bar, so it is hidden here.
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
		// Cancelling with interrupt stops the fetch once the screen leaves view, and a cancelled
		// task's result is not applied to the views.
		if (networkCall!=null) networkCall.cancel(true);
	}
  /**
   * Rebuilds the whole option set from the controls and sends it, so every change, whichever
   * control raised it, posts all seven values; it does nothing until the first successful fetch
   * has set updated.
   */
  public void onModified(View v) {
    if (!updated) return;
    // Saving the rules
    String sFcm_notif=cbFcm_notif.isChecked()?"1":"0";
    String sMail_notif=cbMail_notif.isChecked()?"1":"0";
    String sHelp=cbHelp.isChecked()?"1":"0";
    String sBackgroundColor=cbBackgroundColor.isChecked()?"1":"0";
    String sMissionsScan=cbMissionsScan.isChecked()?"1":"0";
    String sExchangeScan=cbExchangeScan.isChecked()?"1":"0";
    // Radio mapping: friends gives "1", and the next line turns everyone into "2"; noone stays
    // "0". For example, with everyone checked the first line yields "0" and the second yields "2".
    String sShowDixes=findViewById(rgShowDixes.getCheckedRadioButtonId()).getId()==R.id.friends?"1":"0";
    sShowDixes=findViewById(rgShowDixes.getCheckedRadioButtonId()).getId()==R.id.everyone?"2":sShowDixes;
    Hashtable<String, String> data=new Hashtable<String, String>();
    data.put("sFcm_notif", sFcm_notif);
    data.put("sMail_notif", sMail_notif);
    data.put("sHelp", sHelp);
    data.put("sBackgroundColor", sBackgroundColor);
    data.put("sMissionsScan", sMissionsScan);
    data.put("sExchangeScan", sExchangeScan);
    data.put("sShowDixes", sShowDixes);
    // Each call starts its own UpdateCallTask on the thread pool.
    new UpdateCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
}
  @Override
  protected void onResume() {
    super.onResume();
    // check Google Connexion
    if (!DataHolder.connected ||DataHolder.account!=null) return;
    // reconnect to Google Account
    try {
      // Same reconnect and failure display as in onCreate, run each time the activity resumes
      // while online without an account.
      reconnect();
    } catch (Exception e) {
      // network failure
      network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
      if ("network".equals(e.getMessage())) network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
      if ("google".equals(e.getMessage())) network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
      ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
      ivDisconnected.setVisibility(View.VISIBLE);
      ivDisconnected.setOnClickListener(new View.OnClickListener() {
        public void onClick(View v) {
        AlertDialog diaBox = new AlertDialog.Builder(OptionsActivity.this)
          .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
          .setMessage(network_msg)
          .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
          }
        })
        .setIcon(android.R.drawable.ic_dialog_info)
        .show();
        }
      });
    }
  }

  /**
   * Copies jOptions into the controls and disables each of them; only
   * NetworkCallTask.onPostExecute enables them again after a successful fetch, so cached values
   * can be seen but not changed.
   */
  private void	loadOptions() {
    // display updates
    try {
      // getInt throws when a key is missing or not a number, so one absent key skips the rest and
      // leads to the error dialog and goHistory.
      int	fcm_notif=jOptions.getInt("fcm_notif");
      int	mail_notif=jOptions.getInt("mail_notif");
      int	showTxt=jOptions.getInt("showTxt");
      int	backgroundColor=jOptions.getInt("background_color");
      int showDixes=jOptions.getInt("showDixes");
      int missionsScan=jOptions.getInt("missionsScan");
      int exchangeScan=jOptions.getInt("exchangeScan");
      // Only the value 1 counts as checked; any other number unchecks the box.
      if (fcm_notif==1) {
        cbFcm_notif.setChecked(true);
      } else {
        cbFcm_notif.setChecked(false);
      }
      cbFcm_notif.setEnabled(false);
      if (mail_notif==1) {
        cbMail_notif.setChecked(true);
      } else {
        cbMail_notif.setChecked(false);
      }
      cbMail_notif.setEnabled(false);
      if (showTxt==1) {
        cbHelp.setChecked(true);
      } else {
        cbHelp.setChecked(false);
      }
      cbHelp.setEnabled(false);
      if (backgroundColor==1) {
        cbBackgroundColor.setChecked(true);
      } else {
        cbBackgroundColor.setChecked(false);
      }
      cbBackgroundColor.setEnabled(false);
      if (missionsScan==1) {
          cbMissionsScan.setChecked(true);
        } else {
          cbMissionsScan.setChecked(false);
        }
        cbMissionsScan.setEnabled(false);
        if (exchangeScan==1) {
            cbExchangeScan.setChecked(true);
          } else {
            cbExchangeScan.setChecked(false);
          }
          cbExchangeScan.setEnabled(false);
          // A showDixes value outside 0 to 2 leaves the radio group as it was.
          if (showDixes==0) rgShowDixes.check(R.id.noone);
          if (showDixes==1) rgShowDixes.check(R.id.friends);
          if (showDixes==2) rgShowDixes.check(R.id.everyone);
          for (int i=0;i<rgShowDixes.getChildCount();++i) {
            rgShowDixes.getChildAt(i).setEnabled(false);
          }
        } catch (Exception e) {
      e.printStackTrace();
      try {
        // If showing the dialog itself throws, goHistory is called directly.
        new AlertDialog.Builder(OptionsActivity.this)
        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            ParentActivity.goHistory(OptionsActivity.this);
          }
        })
        .setIcon(android.R.drawable.ic_dialog_info)
        .show();
      } catch (Exception ee) {
        ee.printStackTrace();
        ParentActivity.goHistory(OptionsActivity.this);
      }
    }
  }

  /**
   * Fetches the options on a worker thread and reports through a Hashtable. "result" is ok or ko,
   * "network_failure" holds the reconnect or request exception message, and "reload" plus
   * "options" are present when the fetched copy differs from the cache.
   */
  private class NetworkCallTask extends  AsyncTask<String, Void, Hashtable> {
    private Context mContext;

    public NetworkCallTask(Context context){
      mContext=context;
    }

    @Override
    protected void onPreExecute() {
    }
    @Override
    protected Hashtable doInBackground(String... sType) {
      Hashtable rc=new Hashtable();
      Hashtable<String,String> headers=new Hashtable<String,String>();
      try {
        // This task's own copy, null until fetched so that a null after the fetch means the network
        // call failed; onPostExecute hands a new one to the field on the UI thread.
        JSONObject jOptions=null;
        rc.put("result", "ok");
        //Cancel?
        try {
          // check Google Connexion
          if (!isCancelled() && DataHolder.connected && DataHolder.account==null) reconnect();
        } catch (Exception e) {
          // network failure
          rc.put("network_failure", e.getMessage());
          rc.put("result", "ko");
        }
        //Cancel?
        if (!isCancelled() && DataHolder.connected && DataHolder.account!=null) {
          headers.put("jwt-token",DataHolder.account.getIdToken());
          // connecté: get options
          try {
            jOptions=getJSONObjectFromURI("/get-options", headers);
            //expiration du token?
            if (jOptions.optString("result").equals("token_timeout")) {
              Log.d("MainActivity", "disconnected");
              // reconnexion google
              simpleReconnect();
              // getOptions
              // json avec options du joueur
              headers.put("jwt-token",DataHolder.account.getIdToken());
              jOptions=getJSONObjectFromURI("/get-options", headers);
            }
          } catch (Exception e) {
            e.printStackTrace();
            // After a request exception, jOptions is either null or still the timed-out answer, so
            // the check below gives ko.
            rc.put("network_failure", e.getMessage());
          }
          // jOptioins=null réseau KO
          // jOptions<>null && res=ko pb json
          // jOptions<>null && res=ok OK
          Boolean reload=false;
          // getString throws when "result" is absent, and the outer catch turns that into ko.
          if (jOptions!=null && jOptions.getString("result").equals("ok")) {
            rc.put("result", "ok");
            // option a changé? enregistrer et recharger
            if (fOptions!=null && fOptions.exists()) {
              BufferedReader in = new BufferedReader(new FileReader(fOptions));
              String result=in.readLine();
              in.close();
              // rafraichir fichier options si différentes
              if (!jOptions.toString().equals(result)) reload=true;
            } else reload=true; 
            // Vérification si options à changées
            if (reload) {
              // The cache is written before the result returns, so the next focus gain shows the
              // new values; this relies on fOptions having been set in onWindowFocusChanged before
              // the task started.
              FileWriter fw=new FileWriter(fOptions);
              fw.write(jOptions.toString());
              fw.flush();
              fw.close();
              rc.put("reload","true");
              rc.put("options", jOptions);
            }
          } else {
            rc.put("result", "ko");
            // reprise des options en cache
            if (fOptions!=null && fOptions.exists()) {
              BufferedReader in = new BufferedReader(new FileReader(fOptions));
              String result=in.readLine();
              in.close();
              if (result!=null && !result.equals("")) jOptions=new JSONObject(result);
            }
          }
        } else {
          // Offline, or still no account after reconnecting: the result is ko and no request is
          // made.
          rc.put("result", "ko");
        }
      } catch (Exception e) {
        e.printStackTrace();
        rc.put("result", "ko");
      }
      // retour
      return rc;
    }
    protected void onProgressUpdate(String... values) {
    }
    @Override
    protected void onPostExecute(Hashtable result) {
      try {
        if (!isCancelled()) {
          // How ko is handled depends on loaded: with nothing shown from cache, the screen is left
          // through a dialog; with cached values shown, they stay, disabled, and the failure goes
          // behind the disconnected icon.
          if (result.get("result").equals("ko")) {
            if (!loaded) {
              network_msg=DataHolder.res.getString(R.string.msg_error_pageKO);
              if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg=DataHolder.res.getString(R.string.msg_error_networkKO);
              if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg=DataHolder.res.getString(R.string.msg_error_googleKO);
              //OK?
              new AlertDialog.Builder(OptionsActivity.this)
              .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
              .setMessage(network_msg)
              .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                  // retour menu ou on été originaire
                  ParentActivity.goHistory(OptionsActivity.this);
                }
              })
              .setIcon(android.R.drawable.ic_dialog_info)
              .show();
            } else {
              network_msg=DataHolder.res.getString(R.string.msg_error_pageNotConnected);
              if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg=DataHolder.res.getString(R.string.msg_error_networkKOWithCache);
              if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg=DataHolder.res.getString(R.string.msg_error_googleKOWithCache);
              ivDisconnected.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.network_failure));
              ivDisconnected.setVisibility(View.VISIBLE);
              ivDisconnected.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                  AlertDialog diaBox = new AlertDialog.Builder(OptionsActivity.this)
                  .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                  .setMessage(network_msg)
                  .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_reload), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                  })
                  .setIcon(android.R.drawable.ic_dialog_info)
                  .show();
                }
              });
            }
          } else {
            if (result.containsKey("reload")) {
              // jOptions is replaced on the UI thread only when the cache was rewritten;
              // loadOptions then fills and disables the controls, which the next lines enable
              // again.
              jOptions=(JSONObject)result.get("options");
              loadOptions();
            }
            cbFcm_notif.setEnabled(true);
            cbMail_notif.setEnabled(true);
            cbHelp.setEnabled(true);
            cbBackgroundColor.setEnabled(true);
            cbMissionsScan.setEnabled(true);
            cbExchangeScan.setEnabled(true);
            for (int i=0;i<rgShowDixes.getChildCount();++i) {
              rgShowDixes.getChildAt(i).setEnabled(true);
            }
            // Success hides the icon and sets updated last, after loadOptions, so the radio events
            // raised by reloading are not sent back to the server.
            ivDisconnected.setVisibility(View.INVISIBLE);
            // flag update to validate options changes
            updated=true;
          }
          // Hidden after both success and failure.
          pbGlobal.setVisibility(View.INVISIBLE);
        }
      } catch (Exception e) {
        e.printStackTrace();
        // For an unexpected error, a dialog leads back through goHistory; if showing the dialog
        // throws, goHistory runs directly.
        try {
          new AlertDialog.Builder(OptionsActivity.this)
          .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
          .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
          .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              ParentActivity.goHistory(OptionsActivity.this);
            }
          })
          .setIcon(android.R.drawable.ic_dialog_info)
          .show();
        } catch (Exception ee) {
          ee.printStackTrace();
          // retour menu ou on été originaire
          ParentActivity.goHistory(OptionsActivity.this);
        }
      }
    }
  }
  /**
   * Sends one set of option values to /set-options on a worker thread. The single Hashtable
   * argument holds the seven "0"/"1"/"2" strings built by onModified, and the returned Hashtable
   * carries "result", "sHelp" and any "network_failure".
   */
  private class UpdateCallTask extends  AsyncTask<Hashtable,Void,Hashtable> {
    private Context mContext;

    public UpdateCallTask(Context context){
      mContext=context;
    }

    @Override
    protected void onPreExecute() {
      // Shown on the UI thread before the request; onPostExecute hides it.
      pbGlobal.setVisibility(View.VISIBLE);
    }
    @Override
    protected Hashtable doInBackground(Hashtable... data) {
      Hashtable rc = new Hashtable();

      String sFcm_notif=(String)data[0].get("sFcm_notif");
      String sMail_notif=(String)data[0].get("sMail_notif");
      String sHelp=(String)data[0].get("sHelp");
      String sBackgroundColor=(String)data[0].get("sBackgroundColor");
      String sMissionsScan=(String)data[0].get("sMissionsScan");
      String sExchangeScan=(String)data[0].get("sExchangeScan");
      String sShowDixes=(String)data[0].get("sShowDixes");

      // DataHolder.showTxt follows the help checkbox at once, before and regardless of the
      // server's answer.
      if (sHelp.equals("0")) DataHolder.showTxt=false;
      if (sHelp.equals("1")) DataHolder.showTxt=true;
      rc.put("sHelp", sHelp);

      Hashtable<String,String> headers=new Hashtable<String,String>();
      try {
        rc.put("result", "ok");
      // check Google Connexion
      try {
        // Same reconnect as in NetworkCallTask; on failure the result is ko, and the request below
        // runs only if an account is present.
        if (DataHolder.connected && DataHolder.account==null) reconnect();
      } catch (Exception e2) {
        // network failure
        rc.put("network_failure", e2.getMessage());
        rc.put("result", "ko");
      }
      if (DataHolder.connected && DataHolder.account!=null) {
        headers.put("jwt-token",DataHolder.account.getIdToken());
        // sauvegarde des options   {"result":"ok"}
        try {
          // This is the shared "jsons" directory, not the per-locale one; the config file is
          // written before the request, so it is written even when the request then fails.
          File directory=new ContextWrapper(mContext).getDir("jsons", Context.MODE_PRIVATE);
          File configFile=new File(directory,"config");
          DataHolder.email=DataHolder.account.getEmail();
          String sConfig="{'email': "+DataHolder.email+", 'showTxt': "+DataHolder.showTxt+", 'user': "+JSONObject.quote(DataHolder.name)+", 'accountId': '"+DataHolder.account.getEmail()+"', 'locale': '"+DataHolder.locale+"'}";
          FileWriter fw=new FileWriter(configFile);
          fw.write(sConfig);
          fw.flush();
          fw.close();
          JSONObject result = getJSONObjectFromURI("/set-options?fcm_notif="+sFcm_notif+"&mail_notif="+sMail_notif+"&showTxt="+sHelp+"&backgroundColor="+sBackgroundColor+"&missionsScan="+sMissionsScan+"&exchangeScan="+sExchangeScan+"&showDixes="+sShowDixes+"&locale="+DataHolder.locale, headers);
          if (result.optString("result").equals("token_timeout")) {
            Log.d("MainActivity", "disconnected");
            // reconnexion google
            simpleReconnect();
            headers.put("jwt-token",DataHolder.account.getIdToken());
            // One retry after "token_timeout", with a fresh token and the same query.
            result = getJSONObjectFromURI("/set-options?fcm_notif="+sFcm_notif+"&mail_notif="+sMail_notif+"&showTxt="+sHelp+"&backgroundColor="+sBackgroundColor+"&missionsScan="+sMissionsScan+"&exchangeScan="+sExchangeScan+"&showDixes="+sShowDixes+"&locale="+DataHolder.locale, headers);
          } 
          // Any answer other than "ok", including a second timeout, marks the result ko.
          if (!result.optString("result").equals("ok")) rc.put("result", "ko");
        } catch (Exception e) {
          rc.put("network_failure", e.getMessage());
          rc.put("result", "ko");
        }
      } else {
        rc.put("result", "ko");
      }
    } catch (Exception e) {
      // Only logs; rc keeps whatever result was already set.
      e.printStackTrace();
    }
      // remove options file
      File directory=new ContextWrapper(mContext).getDir("jsons", Context.MODE_PRIVATE);
      // Both caches are deleted whatever the outcome, so the next NetworkCallTask finds no file
      // and always reloads the controls from the server's answer.
      File fOptions=new File(directory,"options");
      if (fOptions!=null && fOptions.exists()) fOptions.delete();
      // and this screen's own per-locale copy, so a focus gain does not show and send back old values
      fOptions=new File(new ContextWrapper(mContext).getDir("jsons-"+DataHolder.locale, Context.MODE_PRIVATE),"options");
      if (fOptions.exists()) fOptions.delete();
      // retour
      return rc;
    }
    protected void onProgressUpdate(String... values) {
    }
    @Override
    protected void onPostExecute(Hashtable result) {
      try {
        // Récupération du retour
        if (result.get("result").equals("ko")) {
          // For ko, the message is picked from network_failure as in NetworkCallTask, and OK
          // leaves the screen through goHistory.
          network_msg=DataHolder.res.getString(R.string.msg_error_pageKO);
          if (result.containsKey("network_failure") && result.get("network_failure").equals("network")) network_msg=DataHolder.res.getString(R.string.msg_error_networkKO);
          if (result.containsKey("network_failure") && result.get("network_failure").equals("google")) network_msg=DataHolder.res.getString(R.string.msg_error_googleKO);
          new AlertDialog.Builder(OptionsActivity.this)
          .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
          .setMessage(network_msg)
          .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
              ParentActivity.goHistory(OptionsActivity.this);
            }
          })
          .setIcon(android.R.drawable.ic_dialog_info)
          .show();
        } else {
          // An "sHelp" of "0" hides the four inherited text views txtCompte, txtDixes, txtJeux and
          // txtOptions, and "1" shows them, matching the DataHolder.showTxt set in doInBackground.
          if (result.get("sHelp").equals("0")) {
            txtCompte.setVisibility(View.INVISIBLE);
            txtDixes.setVisibility(View.INVISIBLE);
            txtJeux.setVisibility(View.INVISIBLE);
            txtOptions.setVisibility(View.INVISIBLE);
          } else {
            txtCompte.setVisibility(View.VISIBLE);
            txtDixes.setVisibility(View.VISIBLE);
            txtJeux.setVisibility(View.VISIBLE);
            txtOptions.setVisibility(View.VISIBLE);
          }
        }
        // Hidden after both success and failure.
        pbGlobal.setVisibility(View.INVISIBLE);
      } catch (Exception e) {
        e.printStackTrace();
        try {
          // For an unexpected error, this dialog only closes and does not leave the screen.
          new AlertDialog.Builder(OptionsActivity.this)
          .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
          .setMessage(DataHolder.res.getString(R.string.msg_error_actionUnknown))
          .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            }
          })
          .setIcon(android.R.drawable.ic_dialog_info)
          .show();
        } catch (Exception ee) {
          ee.printStackTrace();
        }
      }
    }
  }
}
