package games.dixes;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageView;
import android.widget.TextView;
import java.io.File;
import java.util.Random;
import java.util.Vector;

public class GameRollActivity extends ParentActivity {
    private WheelFigures wheelFigure1,wheelFigure2,wheelFigure3,wheelFigure4,wheelFigure5,wheelFigure6;
    private File fRollDixe=null;
    private int[] intArray;
	private TextView tvTurn,tvDixe1,tvDixe2,tvDixe3,tvDixe4,tvDixe5,tvDixe6,tvRoll;
	private ImageView ivRoll=null,ivDixe1,ivDixe2,ivDixe3,ivDixe4,ivDixe5,ivDixe6,ivDixe1Roll,ivDixe2Roll,ivDixe3Roll,ivDixe4Roll,ivDixe5Roll,ivDixe6Roll,ivSymb1Roll,ivSymb2Roll,ivSymb3Roll,ivSymb4Roll,ivSymb5Roll,ivSymb6Roll;
    private Vector vDixes;
    private int iPlayer,turn;
    private Boolean turnStarted,firstLoad;
    private int[] skill1Status,skill2Status,skill3Status,skill4Status,skill5Status,skill6Status;
    @Override
	public void onBackPressed() {
		new AlertDialog.Builder(this)
		.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
		.setMessage(DataHolder.res.getString(R.string.msg_games_leave))
		.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_yes),new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			  // The roll file is deleted only once the player confirms leaving; choosing no keeps
			  // the game running.
			  fRollDixe.delete();
			  goHistory(GameRollActivity.this);
			}
		})
		.setNegativeButton(DataHolder.res.getString(R.string.msg_popupButton_no), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.setIcon(android.R.drawable.ic_dialog_info)
		.show();
	}
    private void startNewGame() { //nouvelle partie
        Log.d("GameRollActivity", "startNewGame");
        // Turn numbering starts at 1 and is shown as the label text followed by the number.
        turn=1;
        startTurn();
    }
    /**
     * Hides the fixed dice images and starts one wheel per slot, each feeding its own roll image.
     */
    private void startFiguresWheels() { //lancer roulettes figurines
    		ivDixe1.setVisibility(ImageView.INVISIBLE);
    		ivDixe2.setVisibility(ImageView.INVISIBLE);
    		ivDixe3.setVisibility(ImageView.INVISIBLE);
    		ivDixe4.setVisibility(ImageView.INVISIBLE);
    		ivDixe5.setVisibility(ImageView.INVISIBLE);
    		ivDixe6.setVisibility(ImageView.INVISIBLE);
    		ivDixe1Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe2Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe3Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe4Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe5Roll.setVisibility(ImageView.VISIBLE);
    		ivDixe6Roll.setVisibility(ImageView.VISIBLE);
    		wheelFigure1=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	// The listener may be called off the UI thread, so the bitmap is copied into a
                	// final local for the Runnable and applied through runOnUiThread; null frames
                	// leave the last image in place.
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe1Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 1
    		wheelFigure1.start();
    		wheelFigure2=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe2Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 2
    		wheelFigure2.start();
    		wheelFigure3=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe3Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 3
    		wheelFigure3.start();
    		wheelFigure4=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe4Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 4
    		wheelFigure4.start();
    		wheelFigure5=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe5Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 5
    		wheelFigure5.start();
    		wheelFigure6=new WheelFigures(this, new WheelFigures.WheelListener() {
                public void newImage(Bitmap img) {
                	final Bitmap i=img;
                	runOnUiThread(new Runnable() {
                        public void run() {
                          if(i!=null) ivDixe6Roll.setImageBitmap(i);
                        }
                	});
                }
            },200, randomLong(0, 200));//options de la roulette 6
    		wheelFigure6.start();
    }
    private int roll;
    /**
     * Resets the turn display and per-player skill state, then picks this turn's dice.
     */
    private void startTurn() { //nouveau tour d'un joueur
    	try {
    		tvTurn.setText(DataHolder.res.getString(R.string.msg_games_turn)+" "+String.valueOf(turn));
            turnStarted=false;
            // iPlayer is 1-based, so player 1 uses index 0 and every skill array needs at least
            // iPlayer entries.
            skill1Status[iPlayer-1]=0;
            skill2Status[iPlayer-1]=0;
            skill3Status[iPlayer-1]=0;
            skill4Status[iPlayer-1]=0;
            skill5Status[iPlayer-1]=0;
            skill6Status[iPlayer-1]=0;
            // Every turn starts again from roll 1.
            roll=1;
            ivSymb1Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb2Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb3Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb4Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb5Roll.setVisibility(ImageView.INVISIBLE);
            ivSymb6Roll.setVisibility(ImageView.INVISIBLE);
            tvDixe1.setText("");
            tvDixe2.setText("");
            tvDixe3.setText("");
            tvDixe4.setText("");
            tvDixe5.setText("");
            tvDixe6.setText("");
            int size = vDixes.size();
            // Six distinct indices into vDixes are drawn by redrawing on any repeat, so vDixes
            // must hold at least six entries or a retry loop never ends; an empty vDixes makes
            // nextInt throw, which the catch below only logs.
            Random r=new Random();
            int r1 = r.nextInt(size);
            int r2 = r.nextInt(size);
            while(r2==r1) {
            	r2 = r.nextInt(size);
            }
            int r3 = r.nextInt(size);
            while(r3==r2 || r3==r1) {
            	r3 = r.nextInt(size);
            }
            int r4 = r.nextInt(size);
            while(r4==r3 || r4==r2 || r4==r1) {
            	r4 = r.nextInt(size);
            }
            int r5 = r.nextInt(size);
            while(r5==r4 || r5==r3 || r5==r2 || r5==r1) {
            	r5 = r.nextInt(size);
            }
            int r6 = r.nextInt(size);
            while(r6==r5 || r6==r4 || r6==r3 || r6==r2 || r6==r1) {
            	r6 = r.nextInt(size);
            }
            // Index i of intArray is the vDixes position picked for slot i+1; with size 6 it is a
            // shuffle such as {4,0,5,2,1,3}.
            intArray = new int[]{r1,r2,r3,r4,r5,r6};
            // Only the first turn after loading shows the choice straight away; later turns spin
            // the six wheels first.
            if(firstLoad) {
            	firstLoad=false;
            	chooseDixes();
            }
            else {
            	Log.d("GameRollActivity", "startFiguresWheels");
            	startFiguresWheels();
                // The no-argument Handler binds to the calling thread's looper, so startTurn must
                // run on the UI thread; the choice appears 1500 ms after the wheels start.
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                    	chooseDixes();
                    }
                }, 1500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }//on choisit les dés qui sortent
    /**
     * Shows the roll button and the dice choice for the current intArray.
     */
    private void chooseDixes() {
    	try {
    			ivRoll.setImageResource(R.drawable.bouton_orange);
    			ivRoll.setVisibility(ImageView.VISIBLE);
    			tvRoll.setVisibility(TextView.VISIBLE);
	            chooseDixesShow();
					
    		} catch (Exception e) {
            e.printStackTrace();
            // If even the error dialog cannot be built, the activity leaves at once so the player
            // is not left on a broken screen.
            try {
				new AlertDialog.Builder(this)
				.setTitle(DataHolder.res.getString(R.string.msg_popupTitle_info))
				.setMessage(DataHolder.res.getString(R.string.msg_error_unknown))
				.setPositiveButton(DataHolder.res.getString(R.string.msg_popupButton_ok),new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					  goHistory(GameRollActivity.this);
					}
				})
				.setIcon(android.R.drawable.ic_dialog_info)
				.show();
            }catch(Exception e1) {
            	e1.printStackTrace();
                goHistory(GameRollActivity.this);
            }
        }
    }
}
