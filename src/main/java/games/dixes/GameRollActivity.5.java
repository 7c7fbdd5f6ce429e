package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.support.constraint.ConstraintLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

// *****************************************************************************************************
// Game Roll Activity
// *****************************************************************************************************
public class GameRollActivity extends ParentActivity {

    // PRIVATE DATA MEMBERS
    private ConstraintLayout rootContainer;
    /**
     * Point icons 1 to 6, tinted to show the state of each point for the current player.
     */
    private ImageView ivPoint1, ivPoint2, ivPoint3, ivPoint4, ivPoint5, ivPoint6;
    /**
     * Each slot has a roll view, shown while its wheel spins, and a figure view that replaces it
     * once the figure image is available.
     */
    private ImageView ivDixe1Roll, ivDixe1, ivDixe2Roll, ivDixe2, ivDixe3Roll, ivDixe3, ivDixe4Roll, ivDixe4;
    private ImageView ivDixe5Roll, ivDixe5, ivDixe6Roll, ivDixe6;
    private TextView tvDixe1, tvDixe2, tvDixe3, tvDixe4, tvDixe5, tvDixe6;
    private WheelFigures wheelFigure1, wheelFigure2, wheelFigure3, wheelFigure4, wheelFigure5, wheelFigure6;

    /**
     * Each entry is a Hashtable. It holds String values for figureId, label, figureImage,
     * figureImageSkill, figureSkill, figureSkillType and level, and Integer values for symb1 to
     * symb5.
     */
    private Vector vDixes;

    /**
     * One-based player number. Every per-player array is read at iPlayer - 1, so the value must
     * run from 1 up to the array length.
     */
    private int iPlayer;
    /**
     * Per-player point states, indexed by iPlayer - 1. A value of 0 means none, 1 means available
     * (green tint), and 2 means spent on a slot (gold tint). The handlers below only move points
     * between 1 and 2.
     */
    private int[] iPoint1, iPoint2, iPoint3, iPoint4, iPoint5, iPoint6;
    /**
     * Skill type of the figure in each slot, taken from figureSkillType.
     */
    private String skill1Type, skill2Type, skill3Type, skill4Type, skill5Type, skill6Type;

    /**
     * Per-player skill status of each slot, indexed by iPlayer - 1. A value of 0 means not chosen,
     * 1 means chosen, and 2 means chosen and blocked after the turn started.
     */
    private int[] skill1Status, skill2Status, skill3Status, skill4Status, skill5Status, skill6Status;
    /**
     * Indices into vDixes. The position of an index in this array gives the slot, 1 to 6, that
     * shows that entry.
     */
    private int[] intArray;

    /**
     * Selects between the selection phase (false) and the lock phase (true) in the slot click
     * handlers. As a Boolean object it must be set before the first tap, or unboxing throws.
     */
    private Boolean turnStarted;

    // ---------------------------------------------------------------------------------------------------------
    // ---------------------------------------------------------------------------------------------------------
    private void chooseDixesShow() {
        // Fills up to six slots from intArray. For each slot it stores the skill type and sets up
        // the skill text and its selection handler. It then makes sure the skill and figure images
        // are cached or being fetched, and attaches the detail dialog. Any failure ends in the
        // generic error dialog.
        Log.d("GameRollAtivity", "chooseDixesShow");

        try {
            int pos = 0;
            int dixe, dixeM;

            Hashtable dataR;
            String figureId;
            String imgFigure;
            String imgFigureSkill;
            String figureLabel;
            String figureSkill;
            String skill;
            String label;
            String level;

            int iSymb1 = 0, iSymb2 = 0, iSymb3 = 0, iSymb4 = 0, iSymb5 = 0;

            ImageView iv = null;
            TextView tv = null;

            for (int num : intArray) {
                Log.d("GameRollAtivity", "intArray ; " + String.valueOf(num));

                dixe = num;
                // Slot numbers run from 1 in the order of intArray, and only slots 1 to 6 map to
                // views. A seventh entry leaves tv null and ends in the error dialog below.
                dixeM = pos + 1;
                pos++;

                // num must be a valid index into vDixes. A bad index throws and lands in the
                // generic error dialog at the end.
                dataR = (Hashtable) vDixes.get(dixe);  // Data ;
                figureId = (String) dataR.get("figureId");
                figureLabel = (String) dataR.get("label");
                imgFigure = (String) dataR.get("figureImage");
                imgFigureSkill = (String) dataR.get("figureImageSkill");
                figureSkill = (String) dataR.get("figureSkill");
                skill = (String) dataR.get("figureSkillType");
                level = (String) dataR.get("level");
                // These are unboxed into int, so a missing symb key gives null and throws here.
                iSymb1 = (Integer) dataR.get("symb1");
                iSymb2 = (Integer) dataR.get("symb2");
                iSymb3 = (Integer) dataR.get("symb3");
                iSymb4 = (Integer) dataR.get("symb4");
                iSymb5 = (Integer) dataR.get("symb5");

                // Reset so that a slot number outside 1 to 6 leaves both views null rather than
                // reusing the previous slot's views.
                iv = null;
                tv = null;
                if (dixeM == 1) {
                    iv = ivDixe1;
                    tv = tvDixe1;
                    skill1Type = skill;
                }
                if (dixeM == 2) {
                    iv = ivDixe2;
                    tv = tvDixe2;
                    skill2Type = skill;
                }
                if (dixeM == 3) {
                    iv = ivDixe3;
                    tv = tvDixe3;
                    skill3Type = skill;
                }
                if (dixeM == 4) {
                    iv = ivDixe4;
                    tv = tvDixe4;
                    skill4Type = skill;
                }
                if (dixeM == 5) {
                    iv = ivDixe5;
                    tv = tvDixe5;
                    skill5Type = skill;
                }
                if (dixeM == 6) {
                    iv = ivDixe6;
                    tv = tvDixe6;
                    skill6Type = skill;
                }

                // Copied into a final local so that the click listener built in this iteration
                // keeps the slot number of its own iteration.
                final int finalDixeM = dixeM;
                label = null;

                // Only points 1 to 5 are checked here. If the current player has all five at 0,
                // the skill text is hidden and gets no click listener, so the slot cannot be
                // selected.
                if (iPoint1[iPlayer-1] == 0 && iPoint2[iPlayer-1] == 0 && iPoint3[iPlayer-1] == 0 && iPoint4[iPlayer-1] == 0 && iPoint5[iPlayer-1] == 0){
                    tv.setVisibility(View.INVISIBLE);
                }else {
                    tv.setVisibility(View.VISIBLE);
                        // -------------------------------------------------------------------------------------
                        // onclick   lancer decks
                        // -------------------------------------------------------------------------------------
                        tv.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                // Before the turn starts, taps select or release slots by spending
                                // or returning points. Once turnStarted is true, taps only toggle
                                // the lock on slots already chosen.
                                if (!turnStarted) {
                                    // new turn
                                    if (view.getBackground() == null) {
                                        // The slot has no background, so it is unselected. The tap
                                        // spends the highest-numbered point that is still
                                        // available (state 1). It checks point 6 down to point 1
                                        // and stops at the first match. If no point is in state 1,
                                        // nothing changes and the slot stays unselected.
                                        if (iPoint6[iPlayer-1] == 1) {
                                            // ajout point 6
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            iPoint6[iPlayer-1] = 2;
                                            // The gold tint marks the point as spent. SRC_ATOP
                                            // tints only the opaque pixels of the icon, and the
                                            // 0xff alpha byte makes the colour fully opaque.
                                            ivPoint6.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint5[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 5
                                            iPoint5[iPlayer-1] = 2;
                                            ivPoint5.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint4[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 4
                                            iPoint4[iPlayer-1] = 2;
                                            ivPoint4.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint3[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 3
                                            iPoint3[iPlayer-1] = 2;
                                            ivPoint3.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint2[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 2
                                            iPoint2[iPlayer-1] = 2;
                                            ivPoint2.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        } else if (iPoint1[iPlayer-1] == 1) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=1;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=1;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=1;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=1;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=1;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=1;

                                            // ajout point 1
                                            iPoint1[iPlayer-1] = 2;
                                            ivPoint1.setColorFilter(0xffd7af0d,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                        }
                                    }
                                    else {
                                        // A selected slot gives back the highest-numbered spent
                                        // point (state 2), not necessarily the point taken when
                                        // this slot was selected. Points act as one pool, so only
                                        // the count of spent points matters. The skill status goes
                                        // back to 0 and the background is cleared, so the next tap
                                        // selects again.
                                        if (iPoint6[iPlayer-1] == 2) {
                                            // retire point 6
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint6[iPlayer-1] = 1;
                                            // The green tint marks the point as available again.
                                            ivPoint6.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint5[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint5[iPlayer-1] = 1;
                                            ivPoint5.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint4[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint4[iPlayer-1] = 1;
                                            ivPoint4.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint3[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint3[iPlayer-1] = 1;
                                            ivPoint3.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint2[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint2[iPlayer-1] = 1;
                                            ivPoint2.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        } else if (iPoint1[iPlayer-1] == 2) {
                                            if (finalDixeM == 1)
                                                skill1Status[iPlayer-1]=0;
                                            else if (finalDixeM == 2)
                                                skill2Status[iPlayer-1]=0;
                                            else if (finalDixeM == 3)
                                                skill3Status[iPlayer-1]=0;
                                            else if (finalDixeM == 4)
                                                skill4Status[iPlayer-1]=0;
                                            else if (finalDixeM == 5)
                                                skill5Status[iPlayer-1]=0;
                                            else if (finalDixeM == 6)
                                                skill6Status[iPlayer-1]=0;

                                            // ajout point
                                            iPoint1[iPlayer-1] = 1;
                                            ivPoint1.setColorFilter(0xff69cd7b,PorterDuff.Mode.SRC_ATOP);
                                            view.setBackgroundResource(0);
                                        }
                                    }
                                }  // fin turn
                                else {
                                    // After the turn starts, a chosen slot toggles between status
                                    // 1 (green border) and status 2 (red border, blocked). Slots
                                    // with status 0 ignore the tap, so no new slot can be chosen
                                    // once the turn is running.
                                    if (finalDixeM == 1){
                                        if (skill1Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill1Status[iPlayer-1]=2;
                                        }
                                        else
                                        if (skill1Status[iPlayer-1]==2){   // debloque
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                            skill1Status[iPlayer-1]=1;
                                        }
                                    }
                                    if (finalDixeM == 2){
                                        if (skill2Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill2Status[iPlayer-1]=2;
                                        }
                                        else
                                        if (skill2Status[iPlayer-1]==2){   // debloque
                                            view.setBackgroundResource(R.drawable.border_large_green);
                                            skill2Status[iPlayer-1]=1;
                                        }
                                    }
                                    if (finalDixeM == 3){
                                        if (skill3Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill3Status[iPlayer-1]=2;
                                        }
                                        else
                                            if (skill3Status[iPlayer-1]==2){   // debloque
                                                view.setBackgroundResource(R.drawable.border_large_green);
                                                skill3Status[iPlayer-1]=1;
                                        }
                                    }
                                    if (finalDixeM == 4){
                                        if (skill4Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill4Status[iPlayer-1]=2;
                                        }
                                        else
                                            if (skill4Status[iPlayer-1]==2){   // debloque
                                                view.setBackgroundResource(R.drawable.border_large_green);
                                                skill4Status[iPlayer-1]=1;
                                            }
                                    }
                                    if (finalDixeM == 5){
                                        if (skill5Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill5Status[iPlayer-1]=2;
                                        }
                                        else
                                            if (skill5Status[iPlayer-1]==2){   // debloque
                                                view.setBackgroundResource(R.drawable.border_large_green);
                                                skill5Status[iPlayer-1]=1;
                                            }
                                    }
                                    if (finalDixeM == 6){
                                        if (skill6Status[iPlayer-1]==1){   // bloque
                                            view.setBackgroundResource(R.drawable.border_large_red);
                                            skill6Status[iPlayer-1]=2;
                                        }
                                        else
                                            if (skill6Status[iPlayer-1]==2){   // debloque
                                                view.setBackgroundResource(R.drawable.border_large_green);
                                                skill6Status[iPlayer-1]=1;
                                            }
                                    }
                                }
                            }
                        });
                }
                    // Only the types "turn" and "figure" set a prefix; any other type leaves label
                    // null.
                    if (skill.equals("turn"))
                        label = new String(DataHolder.res.getString(R.string.msg_games_everyTurn));

                    if (skill.equals("figure"))
                        label = new String(DataHolder.res.getString(R.string.msg_games_everyTrick));

                    // Kept final so the detail dialog shows exactly the text placed on the slot.
                    final String sFigureSkill = label + "\n" + figureSkill;
                    tv.setText(sFigureSkill);


                // The skill image is cached in the app's private "figures_skills" directory, with
                // figureId as the file name. getDir creates the directory if it does not exist.
                ContextWrapper cw = new ContextWrapper(this);
                File fSkillDirectory  = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                File fFigure = new File(fSkillDirectory, figureId);
                Boolean fFigureExist = false;
                if (fFigure.exists()) {
                    // Decoding only checks that the cached file is a readable image, and the
                    // bitmap itself is discarded. A file that exists but does not decode counts as
                    // missing and is fetched again.
                    Bitmap b = BitmapFactory.decodeFile(fFigure.toString());
                    if (b != null) {
                        fFigureExist = true;
                    }
                }
                if (!fFigureExist) {
                    if (DataHolder.connected) {
                        // recup skills
                        Hashtable data = new Hashtable();
                        data.put("figureImage", imgFigureSkill);
                        data.put("figureId", figureId);
                        data.put("type", "figures_skills");

                        // Runs on the thread pool so that several image downloads can proceed at
                        // once instead of queuing on the serial executor.
                        new ImageCallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    } else {
                        // Offline and no cached image: dismissing the dialog sends the player back
                        // through goHistory. Each missing image in the loop shows its own dialog.
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();
                    }
                }

                // -------------------------------------------------------------------------------------
                // onclick   detail ;
                // -------------------------------------------------------------------------------------
                final String finalFigureId3 = figureId;
                final String finalFigureLabel = figureLabel;
                final String finalLevel = level;
                final String finalsFigureSkill = sFigureSkill;
                final int finalIPos3 = iSymb1;
                final int finalIPos4 = iSymb2;
                final int finalIPos5 = iSymb3;
                final int finalIPos6 = iSymb4;
                final int finalIPos7 = iSymb5;

                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // -------------------------------------------------------------------------------------
                        // mise en place du dialog messages
                        // -------------------------------------------------------------------------------------
                        AlertDialog.Builder popupDetail = new AlertDialog.Builder(GameRollActivity.this);

                        // The file is looked up at tap time, so a skill image downloaded after the
                        // screen was built still shows in the dialog.
                        ContextWrapper cw = new ContextWrapper(GameRollActivity.this);
                        File fSkillDirectory = cw.getDir("figures_skills", Context.MODE_PRIVATE);
                        File fFigure1 = new File(fSkillDirectory, finalFigureId3);

                        // The OK button has an empty handler, so it only closes the dialog.
                        popupDetail.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });

                        AlertDialog popupDetail2 = popupDetail.create();

                        final LayoutInflater inflater = LayoutInflater.from(GameRollActivity.this);
                        View v = inflater.inflate(R.layout.dialog_deck_dixe, null);
                        ImageView imageview = (ImageView) v.findViewById(R.id.dialog_imageview);

                        // The image is a square one third of the shorter side of the root layout.
                        // For example, 1080 by 1920 gives 360 by 360. Before the layout is
                        // measured, both sizes are 0.
                        int height;
                        if (rootContainer.getWidth() < rootContainer.getHeight())
                            height = (rootContainer.getWidth() / 3);
                        else
                            height = (rootContainer.getHeight() / 3);

                        imageview.setLayoutParams(new LinearLayout.LayoutParams(height, height));


                        imageview.setImageBitmap(BitmapFactory.decodeFile(fFigure1.toString()));
                        TextView figurelabel = (TextView) v.findViewById(R.id.dialog_figure_name);
                        figurelabel.setText(finalFigureLabel);
                        figurelabel.setTypeface(font_grunge);
                        figurelabel.setTextColor(Color.parseColor("#99660000"));

                        TextView figurelvl = (TextView) v.findViewById(R.id.dialog_lvl);
                        figurelvl.setText("lvl " + finalLevel);
                        figurelvl.setTypeface(font_quicksand_bold);

                        TextView figureSkill = (TextView) v.findViewById(R.id.dialog_figure_skill);
                        figureSkill.setText(finalsFigureSkill);
                        figureSkill.setTypeface(font_quicksand);

                        ImageView ivSymb1 = (ImageView) v.findViewById(R.id.dialog_symb1);
                        // symb1 to symb5 are used as indices into DataHolder.symboles, so each
                        // must be within its length.
                        ivSymb1.setImageDrawable(DataHolder.symboles[finalIPos3]);

                        ImageView ivSymb2 = (ImageView) v.findViewById(R.id.dialog_symb2);
                        ivSymb2.setImageDrawable(DataHolder.symboles[finalIPos4]);

                        ImageView ivSymb3 = (ImageView) v.findViewById(R.id.dialog_symb3);
                        ivSymb3.setImageDrawable(DataHolder.symboles[finalIPos5]);

                        ImageView ivSymb4 = (ImageView) v.findViewById(R.id.dialog_symb4);
                        ivSymb4.setImageDrawable(DataHolder.symboles[finalIPos6]);

                        ImageView ivSymb5 = (ImageView) v.findViewById(R.id.dialog_symb5);
                        ivSymb5.setImageDrawable(DataHolder.symboles[finalIPos7]);

                        popupDetail2.setView(v);
                        popupDetail2.show();
                    }
                });

                // mise en place image
                ContextWrapper cx = new ContextWrapper(this);
                // The figure image lives in a separate "figures" directory under the same figureId
                // file name as the skill image.
                File fFigureDirectory = cx.getDir("figures", Context.MODE_PRIVATE);

                File fFigureFile = new File(fFigureDirectory, figureId);
                Log.d("GameRollAtivity", "fFigure action ");
                fFigureExist = false;
                if (fFigureFile.exists()) {
                    Bitmap b = BitmapFactory.decodeFile(fFigureFile.toString());
                    if (b != null) {
                        // With a readable cached figure, the wheel for this slot stops and the
                        // roll view is swapped for the figure view. The file is decoded a second
                        // time for display.
                        if (dixeM == 1) {
                            Log.d("GameRollAtivity", "fFigure action 1");
                            wheelFigure1.stopWheel();
                            ivDixe1Roll.setVisibility(View.INVISIBLE);
                            ivDixe1.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe1.setVisibility(View.VISIBLE);
                        } else if (dixeM == 2) {
                            wheelFigure2.stopWheel();
                            ivDixe2Roll.setVisibility(View.INVISIBLE);
                            ivDixe2.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe2.setVisibility(View.VISIBLE);
                        } else if (dixeM == 3) {
                            wheelFigure3.stopWheel();
                            ivDixe3Roll.setVisibility(View.INVISIBLE);
                            ivDixe3.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe3.setVisibility(View.VISIBLE);
                        } else if (dixeM == 4) {
                            wheelFigure4.stopWheel();
                            ivDixe4Roll.setVisibility(View.INVISIBLE);
                            ivDixe4.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe4.setVisibility(View.VISIBLE);
                        } else if (dixeM == 5) {
                            wheelFigure5.stopWheel();
                            ivDixe5Roll.setVisibility(View.INVISIBLE);
                            ivDixe5.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe5.setVisibility(View.VISIBLE);
                        } else if (dixeM == 6) {
                            wheelFigure6.stopWheel();
                            ivDixe6Roll.setVisibility(View.INVISIBLE);
                            ivDixe6.setImageBitmap(BitmapFactory.decodeFile(fFigureFile.toString()));  // affiche
                            ivDixe6.setVisibility(View.VISIBLE);
                        }
                        fFigureExist = true;
                    }
                }

                if (!fFigureExist) {
                    if (DataHolder.connected) {
                        // recup value
                        Hashtable data = new Hashtable();
                        data.put("figureImage", imgFigure);
                        data.put("figureId", figureId);
                        data.put("type", "figures");
                        // The target view and slot number travel with the request so the task can
                        // fill the right slot once the download ends.
                        data.put("imageView", iv);
                        data.put("dixe", dixeM);

                        new Image2CallTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, data);
                    } else {
                        new android.support.v7.app.AlertDialog.Builder(this)
                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                .setMessage(DataHolder.res.getString(R.string.msg_error_pageKO))
                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        ParentActivity.goHistory(GameRollActivity.this);
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_info)
                                .show();

                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any exception from the loop shows a generic error dialog that returns through
            // goHistory. If even that dialog cannot be shown, goHistory is called directly so the
            // player does not stay on a half-built screen.
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ParentActivity.goHistory(GameRollActivity.this);
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ee) {
                ee.printStackTrace();
                goHistory(GameRollActivity.this);
            }
        }

    }

}
