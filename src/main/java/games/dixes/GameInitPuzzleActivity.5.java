package games.dixes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.support.v7.widget.AppCompatTextView;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import java.util.Hashtable;

import org.json.JSONObject;

/**
 * Screen for one puzzle game. It shows a grid of level tiles, built by levelIcon, and a table of
 * players, built by loadGames. The Boolean fields are boxed, so reading one that was never
 * assigned throws a NullPointerException when unboxed.
 */
public class GameInitPuzzleActivity extends ParentMenuActivity {

    private TableLayout tlLevels;
    private TableLayout tlGames;
    private Context mContext;

    private String gameId;
    private JSONObject jPuzzleGames;

    /**
     * Shared across levelIcon calls. It must be false before the first tile is built, and tiles
     * must be built in ascending level order. Only the first unreached level after that point
     * turns green and becomes clickable.
     */
    private Boolean nextLevelFound;
    /**
     * Only read here, to choose between the challenge prompt and the "already challenged" message.
     */
    private Boolean waitChallenge;
    private Boolean loaded;
    private Boolean updated;

    /**
     * Builds one clickable level tile: an icon, the level number within its tier, and a click
     * handler. Levels are grouped in tiers of 100 (0-99, 100-199, 200-299). Levels of 300 or more
     * get no icon image and show 0. level_max is the highest level already reached.
     */
    private RelativeLayout levelIcon(final String skillId,
            final String skillImage,
            final String skillTitle,
            final String skillDesc,
            final String description,
            final String star1,
            final String star2,
            final String star3,
            int level_max,
            final int level,
            TableRow.LayoutParams lp_row,
            RelativeLayout.LayoutParams lp_icon,
            RelativeLayout.LayoutParams lp_text) {

        final int l = level;
        int rl = 0;

        RelativeLayout rlayout = new RelativeLayout(mContext);
        try{
            rlayout.setLayoutParams(lp_row);

            // ICON
            ImageView icon = new ImageView(this);
            // rl is the number shown on the tile, relative to its tier. For example, level 105
            // shows 5 and level 200 shows 0. Levels of 300 or more leave rl at 0; negative levels
            // are shown unchanged.
            if (level < 100) {
                rl = level;
            } else if (level >= 100 && level < 200) {
                rl = level - 100;
            } else if (level >= 200 && level < 300) {
                rl = level - 200;
            }

            // true when this icon is the first level after the reached ones
            Boolean lock = false;
            // Each tier alternates between two icon shapes by parity. Each shape has three states:
            // plain when reached (level <= level_max), green for the first unreached level, and
            // _bw for later unreached levels.
            if (level < 100) {
                if (level % 2 == 0) {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_02);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_02_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_02_bw);
                    }
                } else {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_05);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_05_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_05_bw);
                    }
                }
            } else if (level < 200) {
                if (level % 2 == 0) {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_10);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_10_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_10_bw);
                    }
                } else {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_09);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_09_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_09_bw);
                    }
                }
            } else if (level < 300) {
                // In this tier the parity test is reversed (odd first), unlike the two tiers
                // above.
                if (level % 2 == 1) {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_04);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_04_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_04_bw);
                    }
                } else {
                    if (level <= level_max) {
                        icon.setImageResource(R.drawable.puzzle_icon_07);
                    } else if (!nextLevelFound) {
                        icon.setImageResource(R.drawable.puzzle_icon_07_green);
                        nextLevelFound = true;
                        lock = true;
                    } else {
                        icon.setImageResource(R.drawable.puzzle_icon_07_bw);
                    }
                }
            }
            icon.setLayoutParams(lp_icon);
            icon.setAdjustViewBounds(true);
            icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            rlayout.addView(icon);

            // TEXT
            AppCompatTextView text = new AppCompatTextView(mContext);
            text.setText(String.valueOf(rl));
            text.setTypeface(null, Typeface.BOLD);
            text.setLayoutParams(lp_text);
            text.setGravity(Gravity.CENTER);
            text.setAutoSizeTextTypeWithDefaults(AppCompatTextView.AUTO_SIZE_TEXT_TYPE_UNIFORM);
            text.setShadowLayer(20, 0, 0, Color.GRAY);
            text.setTextColor(Color.WHITE);
            rlayout.addView(text);


            // EVENT LISTENER
            if (level <= level_max || lock) {
                // Only reached levels and the single green next level get a handler. Grey tiles
                // stay inert. This handler runs later, on a click, so the try/catch around
                // levelIcon does not cover exceptions thrown inside it.
                rlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Checked in this order: connection, then media loaded, then updated. When
                        // updated is false, the user sees the same "need to be connected" message
                        // as when offline.
                        if (DataHolder.connected) {
                            if (loaded) {
                                if (updated) {
                                    AlertDialog.Builder builder = new AlertDialog.Builder(GameInitPuzzleActivity.this);
                                    builder.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_start),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // Sends the full level number (e.g. 105), not the
                                                    // tier-relative number shown on the tile.
                                                    Hashtable param = new Hashtable();
                                                    param.put("gameId", gameId);
                                                    param.put("level", l);
                                                    CreateCallTask createCallTask = new CreateCallTask(mContext);
                                                    createCallTask.execute(param);
                                                }
                                            });
                                    builder.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            });

                                    AlertDialog alertDialog = builder.create();

                                    LayoutInflater factory = LayoutInflater.from(GameInitPuzzleActivity.this);
                                    final View view = factory.inflate(R.layout.dialog_puzzle_level, null);

                                    // The bonus image is requested only when a skill id is
                                    // present. An empty skillId leaves the bonus image view in its
                                    // layout default. A null skillId would throw here, on click.
                                    if (!skillId.equals("")) {
                                        final ImageView bonusImageView = (ImageView) view.findViewById(R.id.imageView_bonus);
                                        bonusImageView.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
                                        Hashtable param = new Hashtable();
                                        param.put("skillImage", skillImage);
                                        param.put("skillId", skillId);
                                        param.put("imageView", bonusImageView);
                                        final ImageCallTask imageCallTask = new ImageCallTask(mContext);
                                        // Uses the thread-pool executor so the image load does not
                                        // wait behind other AsyncTasks queued on the default
                                        // serial executor.
                                        imageCallTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, param);
                                    }

                                    final TextView dialogTitle = (TextView) view.findViewById(R.id.textView_bonus_title);
                                    dialogTitle.setTypeface(font_quicksand_bold);
                                    dialogTitle.setGravity(Gravity.START);
                                    dialogTitle.setTextColor(Color.parseColor("#000000"));
                                    dialogTitle.setText(skillTitle);

                                    final TextView dialogBonus = (TextView) view.findViewById(R.id.textView_bonus);
                                    dialogBonus.setTypeface(font_quicksand);
                                    dialogBonus.setGravity(Gravity.START);
                                    dialogBonus.setTextColor(Color.parseColor("#000000"));
                                    dialogBonus.setText(skillDesc);

                                    final TextView dialogTextView = (TextView) view.findViewById(R.id.dialog_txt);
                                    dialogTextView.setTypeface(font_quicksand);
                                    dialogTextView.setGravity(Gravity.START);
                                    dialogTextView.setTextColor(Color.parseColor("#000000"));
                                    dialogTextView.setText("\n" + description + "\n");

                                    // star1 alone decides whether the objectives block is shown.
                                    // It is hidden both when empty and when it is the literal text
                                    // "null". star2 and star3 are displayed as given, even when
                                    // empty.
                                    if (!(star1).equals("null") && !(star1).equals("")) {
                                        Log.d("GameInitPuzzleA", "star1 : " + star1);
                                        final TextView dialogObjective1 = (TextView) view.findViewById(R.id.textView_1star);
                                        dialogObjective1.setTypeface(font_quicksand);
                                        dialogObjective1.setGravity(Gravity.START);
                                        dialogObjective1.setTextColor(Color.parseColor("#000000"));
                                        dialogObjective1.setText(star1);

                                        final TextView dialogObjective2 = (TextView) view.findViewById(R.id.textView_2star);
                                        dialogObjective2.setTypeface(font_quicksand);
                                        dialogObjective2.setGravity(Gravity.START);
                                        dialogObjective2.setTextColor(Color.parseColor("#000000"));
                                        dialogObjective2.setText(star2);

                                        final TextView dialogObjective3 = (TextView) view.findViewById(R.id.textView_3star);
                                        dialogObjective3.setTypeface(font_quicksand);
                                        dialogObjective3.setGravity(Gravity.START);
                                        dialogObjective3.setTextColor(Color.parseColor("#000000"));
                                        dialogObjective3.setText(star3);
                                    } else {
                                        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.linearlayout_stars);
                                        // The stars block is collapsed by giving it a 0x0 size
                                        // rather than by changing its visibility.
                                        linearLayout.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                                    }

                                    // The custom view is attached to the dialog after create() and
                                    // before show(), so it takes the place of a message body.
                                    alertDialog.setView(view);
                                    alertDialog.show();
                                } else {
                                    new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            } else {
                                new AlertDialog.Builder(mContext)
                                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                        .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2))
                                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                        .setIcon(android.R.drawable.ic_dialog_info)
                                        .show();
                            }
                        } else {
                            new AlertDialog.Builder(GameInitPuzzleActivity.this)
                                    .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                    .setMessage(DataHolder.res.getString(R.string.msg_info_needToBeConnected))
                                    .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                }
                                            })
                                    .setIcon(android.R.drawable.ic_dialog_info)
                                    .show();
                        }
                    }
                });
            }
        } catch (Exception e) {
            // On any failure while building the tile, an error dialog is shown and its OK button
            // leaves via goHistory. If even the dialog cannot be shown, the method leaves
            // directly. Either way the possibly half-built tile is still returned below.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInitPuzzleActivity.this);
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
                goHistory(this);
            }
        }
        // Never null. Callers always get a layout, even after an error.
        return rlayout;
    }

    /**
     * Rebuilds the players table from jPuzzleGames: one header row, then one row per entry of the
     * "players" array. Each entry must have name, account, nb_dixes, wins, loose and rank. A
     * missing key throws, stops the loop, and keeps the rows already added.
     */
    private void loadGames() {

        try {
            // clean the table.
            tlGames.removeAllViews();

            // layout params
            TableRow.LayoutParams tplp_name  = new TableRow.LayoutParams((int)(tlGames.getWidth() * 2/5), (int)(tlLevels.getWidth() / 10));
            // Column widths are fractions of tlGames width: 2/5 for the name and 1/5 for each of
            // the other three, which adds up to the full width. Row height is a tenth of tlLevels
            // width. For example, with both tables 1000 px wide, the name column is 400 px, the
            // others are 200 px each, and rows are 100 px tall. Multiplication happens before
            // integer division. Before layout, getWidth() returns 0, so every cell would get zero
            // size.
            TableRow.LayoutParams tplp_other = new TableRow.LayoutParams((int)(tlGames.getWidth() * 1/5), (int)(tlLevels.getWidth() / 10));

            // Name player
            TableRow row_head = new TableRow(this);
            TextView txt_head1 = new TextView(this);
            txt_head1.setText(DataHolder.res.getString(R.string.msg_list_player));
            txt_head1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txt_head1.setLayoutParams(tplp_name);
            txt_head1.setTypeface(font_quicksand_bold);
            // Nb Dixes
            TextView txt_head2 = new TextView(this);
            txt_head2.setText(DataHolder.res.getString(R.string.msg_list_nbDixes));
            txt_head2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txt_head2.setLines(1);
            txt_head2.setLayoutParams(tplp_other);
            txt_head2.setTypeface(font_quicksand_bold);
            // Games
            TextView txt_head3 = new TextView(this);
            txt_head3.setText(DataHolder.res.getString(R.string.msg_list_games));
            txt_head3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txt_head3.setLines(1);
            txt_head3.setLayoutParams(tplp_other);
            txt_head3.setTypeface(font_quicksand_bold);
            // Rank
            TextView txt_head4 = new TextView(this);
            txt_head4.setText(DataHolder.res.getString(R.string.msg_list_rank));
            txt_head4.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            txt_head4.setLines(1);
            txt_head4.setLayoutParams(tplp_other);
            txt_head4.setTypeface(font_quicksand_bold);
            // add into row
            row_head.addView(txt_head1);
            row_head.addView(txt_head2);
            row_head.addView(txt_head3);
            row_head.addView(txt_head4);
            // add row to table
            tlGames.addView(row_head);

            // Players
            for (int i = 0; i < jPuzzleGames.getJSONArray("players").length(); i++) {
                // row
                TableRow row = new TableRow(this);
                // Name
                TextView txt_name = new TextView(this);
                // getString throws JSONException for a missing key. That exception is caught below
                // and shows the generic error dialog.
                txt_name.setText(jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("name") );
                txt_name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt_name.setLayoutParams(tplp_name);
                txt_name.setTypeface(font_quicksand);
                // Event On
                final String account = jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("account");
                final String name    = jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("name");
                // The question text is the resource prefix followed directly by the player's name
                // and " ?". No separator is added, so any spacing must come from the resource.
                final String sChallengeMessage = DataHolder.res.getString(R.string.msg_question_challenge)
                        + jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("name") + " ?";

                txt_name.setOnClickListener(
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Same media gate as the level tiles. A challenge can be offered
                                // only after loading, and only while no challenge is pending.
                                if (loaded) {
                                    if (!waitChallenge) {
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                .setMessage(sChallengeMessage)
                                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                                Hashtable param = new Hashtable();
                                                                param.put("gameId", gameId);
                                                                param.put("account", account);
                                                                param.put("name", name);
                                                                ChallengeCallTask challengeCallTask = new ChallengeCallTask(mContext);
                                                                // Sends the game, the opponent's account and their
                                                                // display name. The task is run on the default
                                                                // executor.
                                                                challengeCallTask.execute(param);
                                                            }
                                                        })
                                                .setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_cancel),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {}
                                                        })
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .show();
                                    } else {
                                        new AlertDialog.Builder(mContext)
                                                .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                                .setMessage(DataHolder.res.getString(R.string.msg_info_youAlreadyChallenged))
                                                .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                        new DialogInterface.OnClickListener() {
                                                            public void onClick(DialogInterface dialog, int which) {
                                                            }
                                                        })
                                                .setIcon(android.R.drawable.ic_dialog_info)
                                                .show();
                                    }
                                } else {
                                    new AlertDialog.Builder(mContext)
                                            .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                                            .setMessage(DataHolder.res.getString(R.string.msg_info_pleaseWaitMedias2))
                                            .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                                    new DialogInterface.OnClickListener() {
                                                        public void onClick(DialogInterface dialog, int which) {}
                                                    })
                                            .setIcon(android.R.drawable.ic_dialog_info)
                                            .show();
                                }
                            }
                        }
                );
                // Nb dixes
                TextView txt_nbDixes = new TextView(this);
                txt_nbDixes.setText(jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("nb_dixes"));
                txt_nbDixes.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt_nbDixes.setLayoutParams(tplp_other);
                txt_nbDixes.setTypeface(font_quicksand);
                // Games
                TextView txt_games = new TextView(this);
                // Shown as "wins / losses" from the "wins" and "loose" keys. Both are read as
                // strings, so no arithmetic happens here.
                txt_games.setText(jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("wins")
                        + " / "
                        + jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("loose"));
                txt_games.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt_games.setLayoutParams(tplp_other);
                txt_games.setTypeface(font_quicksand);
                // Rank
                TextView txt_rank = new TextView(this);
                txt_rank.setText(jPuzzleGames.getJSONArray("players").getJSONObject(i).getString("rank"));
                txt_rank.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                txt_rank.setLayoutParams(tplp_other);
                txt_rank.setTypeface(font_quicksand);
                // add into row
                row.addView(txt_name);
                row.addView(txt_nbDixes);
                row.addView(txt_games);
                row.addView(txt_rank);
                // add row to table
                tlGames.addView(row);
            }

        } catch (Exception e) {
            // Same fallback as levelIcon. An error dialog whose OK leaves via goHistory, or a
            // direct goHistory if the dialog itself fails. The table keeps whatever rows were
            // added before the failure.
            e.printStackTrace();
            try {
                new AlertDialog.Builder(this)
                        .setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
                        .setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
                        .setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        goHistory(GameInitPuzzleActivity.this);
                                    }
                                })
                        .setIcon(android.R.drawable.ic_dialog_info)
                        .show();
            } catch (Exception ex) {
                ex.printStackTrace();
                goHistory(this);
            }
        }
    }
}
