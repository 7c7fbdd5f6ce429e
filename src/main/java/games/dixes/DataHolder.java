package games.dixes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * State shared by every screen and service of the app for the life of the process.
 */
public class DataHolder {
    // Resources set to the player's locale; every text is read through it.
    public static Resources res;
    // "ll_CC", from the device, then the server, the config file or the options.
    public static String locale = Locale.getDefault().toString();
    public static GoogleSignInAccount account;
    public static GoogleApiClient mGoogleApiClient;
    public static boolean connected = false;
    // Base address of the game server, without a trailing slash; chosen at login.
    public static String dixeIO;
    public static String version;
    public static String email;
    public static String name;
    public static String createDate;
    public static boolean showTxt = true;
    public static boolean reloadJSON = false;
    // Seconds between two polls of the game services; the server sends it with get-user.
    public static int refresh_rate = 5;
    // Milliseconds.
    public static int connectTimeout = 15000;
    public static int readTimeout = 10000;
    public static int fullTimeout = 20000;
    public static final String GoogleStoreURI = "market://details?id=games.dixes";
    // Screens visited, the newest first: the activity class and its String extras.
    public static List<Hashtable> history = new ArrayList<>();
    public static Drawable[] symboles;
    public static Map<String, Bitmap> accountImg = new HashMap<>();
    public static Map<String, String> accountName = new HashMap<>();
    public static Map<String, String> accountName2 = new HashMap<>();
    public static boolean menu_open = false;
    public static boolean menu_home_open = false;
    public static boolean menu_dixe_open = false;
    public static boolean menu_jeux_open = false;
    public static boolean menu_options_open = false;
    public static boolean menu_profile_open = false;
    public static boolean working = false;
    public static boolean puzzleShowDixes = false;
    public static boolean gameOnCardPause = false;
    public static boolean puzzleInGame3 = false;
    public static int puzzleCount = 0;
    public static int puzzleGame = 0;
    public static String puzzleStatus;
    public static float oncard_liquid_modif;
}
