/*
 * A tap-driven walkthrough screen shows one explanation message at a time in one of three dialog
 * bubbles, alongside pictures in ten reusable image slots. Taps on the character image or on any
 * bubble's text all call changeStep. changeStep reads the step counter, picks the bubble and
 * message for that step, shows or hides slots, and then advances the counter. Steps 4 and 11 start
 * three Wheel objects whose listeners pass image ids through runOnUiThread, so the slot updates
 * run on the UI thread. Steps 5 and 12 stop those wheels, and onDestroy stops any that exist. The
 * final step and the back button both open GameActivity with the same fixed game id extra.
 */
package games.dixes;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Random;

public class GameDiXkibluffActivity extends ParentActivity {

	/**
	 * Assigned in onCreate, but the background and options setup there use a local variable of the
	 * same name that shadows this field.
	 */
	private ImageView iBackground;

	/**
	 * Walkthrough position: starts at 1, and changeStep handles 1 to 22. Each branch assigns the
	 * next value as its last statement. Step 22 leaves it unchanged, so every later tap repeats
	 * that branch.
	 */
	private int step = 1;
	
	/**
	 * Tapping this view advances the walkthrough exactly like tapping a bubble's text.
	 */
	private ImageView sylvain;
	/**
	 * The three bubbles are used as image-plus-text pairs, and each step shows exactly one pair
	 * while hiding the other two.
	 */
	private ImageView ivDialog;
	private TextView  tvDialog;
	private ImageView ivDialog2;
	private TextView  tvDialog2;
    private ImageView ivDialog3;
    private TextView  tvDialog3;
	/**
	 * The ten slots are reused across steps, and many steps only swap an image or toggle
	 * visibility on a slot left over from an earlier step.
	 */
	private ImageView ivDixe1;
	private ImageView ivDixe2;
	private ImageView ivDixe3;
	private ImageView ivDixe4;
	private ImageView ivDixe5;
	private ImageView ivDixe6;
	private ImageView ivDixe7;
	private ImageView ivDixe8;
	private ImageView ivDixe9;
	private ImageView ivDixe10;

	/**
	 * A single static generator, used here only through randomLong.
	 */
	public static final Random RANDOM = new Random();
	// Random value in [min, max)
    public static long randomLong(long min, long max) {
    	// nextDouble is in [0,1), and the cast truncates toward zero. For min 0 and max 200, a
    	// draw of 0.999 gives 199.8, which becomes 199, so 200 is never returned. If max equals
    	// min, the result is always min.
    	return min + (long)(RANDOM.nextDouble() * (max - min));
    }
    
    /**
     * These stay null until step 4. Step 11 reassigns the same three fields, and onDestroy relies
     * on the null state to skip stopping before step 4.
     */
    private Wheel wheel1;
    private Wheel wheel2;
    private Wheel wheel3;


	// ******************** //
	// ***   MAIN CODE  *** //
	// ******************** //


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must run before the findViewById calls below, or they would find no
		// views.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_game_di_xkibluff);


		// Initialize permanent objects //
		sylvain = (ImageView) findViewById(R.id.sylvain);
		
		ivDixe1 = (ImageView) findViewById(R.id.dixe1);
		ivDixe2 = (ImageView) findViewById(R.id.dixe2);
		ivDixe3 = (ImageView) findViewById(R.id.dixe3);
		ivDixe4 = (ImageView) findViewById(R.id.dixe4);
		ivDixe5 = (ImageView) findViewById(R.id.dixe5);
		ivDixe6 = (ImageView) findViewById(R.id.dixe6);
		ivDixe7 = (ImageView) findViewById(R.id.dixe7);
		ivDixe8 = (ImageView) findViewById(R.id.dixe8);
		ivDixe9 = (ImageView) findViewById(R.id.dixe9);
		ivDixe10 = (ImageView) findViewById(R.id.dixe10);

		ivDialog = (ImageView) findViewById(R.id.dialog);
		ivDialog2 = (ImageView) findViewById(R.id.dialog2);
		ivDialog3 = (ImageView) findViewById(R.id.dialog3);
		tvDialog = (TextView) findViewById(R.id.dialog_txt);
		// All three bubble texts share the bold font from a static field of ParentActivity.
		tvDialog.setTypeface(ParentActivity.font_quicksand_bold);
		tvDialog2 = (TextView) findViewById(R.id.dialog2_txt);
		tvDialog2.setTypeface(ParentActivity.font_quicksand_bold);
		tvDialog3 = (TextView) findViewById(R.id.dialog3_txt);
		tvDialog3.setTypeface(ParentActivity.font_quicksand_bold);

		iBackground = (ImageView) findViewById(R.id.image_background);
		TextView tvTitle = (TextView) findViewById(R.id.textView_title);
		tvTitle.setText("DiXkibluff");
		tvTitle.setTypeface(ParentActivity.font_grunge);
		// An ARGB string: the leading 0x99 alpha makes the title about 60 percent opaque.
		tvTitle.setTextColor(Color.parseColor("#99660000"));
		// Adds a gray shadow with blur radius 10, offset 5 pixels right and down.
		tvTitle.setShadowLayer(10, 5, 5, Color.GRAY);


		// Initialize background //
		final ImageView iBackground = (ImageView) findViewById(R.id.image_background);
		// Looks up the same view as the iBackground field. From here on, iBackground in this
		// method means this local.
		getBackground("page", "7000020", iBackground, "");


		// Initialize options menu //
		getOptions(iBackground);

		// Starting state: bubble 3 holds the first message. The step 1 branch replaces this with
		// bubble 2 and the second message.
		ivDialog3.setVisibility(View.VISIBLE);
		tvDialog3.setVisibility(View.VISIBLE);
		tvDialog3.setText(DataHolder.res.getString(R.string.msg_games_kibluff1));

		
		// All four listeners do the same thing, so each tap on any of them advances by exactly one
		// step.
		tvDialog.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		changeStep();
			}
        });
		
		tvDialog2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		changeStep();
			}
        });
		
		tvDialog3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		changeStep();
			}
        });
		
		sylvain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		changeStep();
			}
        });

	}

	/**
	 * Each branch hides the two bubbles it does not use, sets text on the chosen one and shows it,
	 * adjusts the slots, and then sets step. Any Exception is caught and ignored. Because step is
	 * written last, a throw before that point leaves step unchanged, so the next tap runs the same
	 * branch again.
	 */
	private void changeStep(){

		try{
			
			if (step==1){
				
				// Step 1 to 2: switches from bubble 3 to bubble 2.
				ivDialog.setVisibility(View.INVISIBLE);
				ivDialog3.setVisibility(View.INVISIBLE);
				tvDialog.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);

				tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_kibluff2));
				ivDialog2.setVisibility(View.VISIBLE);
				tvDialog2.setVisibility(View.VISIBLE);

				step = 2;

			}else if (step==2){
				
				ivDialog.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);
				
				tvDialog3.setText(DataHolder.res.getString(R.string.msg_games_kibluff3));
				tvDialog3.setVisibility(View.VISIBLE);
				ivDialog3.setVisibility(View.VISIBLE);

				// Step 2 shows the same picture in slots 1 to 3. Step 3 hides these slots without
				// changing their image, so they still hold it when step 4 shows them again.
				ivDixe1.setImageResource(R.drawable.minigames_cubes);
				ivDixe1.setVisibility(View.VISIBLE);
				
				ivDixe2.setImageResource(R.drawable.minigames_cubes);
				ivDixe2.setVisibility(View.VISIBLE);
				
				ivDixe3.setImageResource(R.drawable.minigames_cubes);
				ivDixe3.setVisibility(View.VISIBLE);
				
				step = 3;
				
			}else if (step==3){
				
				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff4));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);
				
				
				// Step 3 moves the pictures from slots 1-3 to slots 4-6.
				ivDixe1.setVisibility(View.INVISIBLE);
				ivDixe2.setVisibility(View.INVISIBLE);
				ivDixe3.setVisibility(View.INVISIBLE);
				
				ivDixe4.setImageResource(R.drawable.victory3);
				ivDixe5.setImageResource(R.drawable.victory1);
				ivDixe6.setImageResource(R.drawable.victory2);
				
				ivDixe4.setVisibility(View.VISIBLE);
				ivDixe5.setVisibility(View.VISIBLE);
				ivDixe6.setVisibility(View.VISIBLE);
				
				step = 4;
				
			}else if (step==4){

				ivDixe4.setVisibility(View.INVISIBLE);
				ivDixe5.setVisibility(View.INVISIBLE);
				ivDixe6.setVisibility(View.INVISIBLE);

				ivDialog.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog3.setText(DataHolder.res.getString(R.string.msg_games_kibluff5));
				tvDialog3.setVisibility(View.VISIBLE);
				ivDialog3.setVisibility(View.VISIBLE);
				
				// Each wheel gets 200 and its own randomLong(0,200) value, for example 37, 142 and
				// 5, so the three wheels are not given identical arguments. Every newImage id is
				// posted to the UI thread and set on one slot.
				wheel1 = new Wheel(new Wheel.WheelListener() {
					@Override
					public void newImage(final int imageRes) {
						runOnUiThread(new Runnable() {
							public void run() {
								ivDixe1.setImageResource(imageRes);
							}
						});
					}
				}, 200, randomLong(0,200));
				wheel1.start();
				
				wheel2 = new Wheel(new Wheel.WheelListener() {
					@Override
					public void newImage(final int imageRes) {
						runOnUiThread(new Runnable() {
							public void run() {
								ivDixe2.setImageResource(imageRes);
							}
						});
					}
				}, 200, randomLong(0,200));
				wheel2.start();
				
				wheel3 = new Wheel(new Wheel.WheelListener() {
					@Override
					public void newImage(final int imageRes) {
						runOnUiThread(new Runnable() {
							public void run() {
								ivDixe3.setImageResource(imageRes);
							}
						});
					}
				}, 200, randomLong(0,200));
				wheel3.start();
				
				// Until a wheel's first callback arrives, each slot shows the image it was given
				// in step 2.
				ivDixe1.setVisibility(View.VISIBLE);
				ivDixe2.setVisibility(View.VISIBLE);
				ivDixe3.setVisibility(View.VISIBLE);
				
				step = 5;
				
			}else if (step==5){

				// These are the wheels started in step 4. They are stopped here, or in onDestroy if
				// the screen ends first. Step 11 overwrites the same fields with new wheels, so
				// stopping must happen before that reassignment.
				wheel1.stopWheel();
				wheel2.stopWheel();
				wheel3.stopWheel();
				

				// Step 5 stops the first wheel set before hiding slots 1-3, so no later callback
				// changes their images.
				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff6));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);
				

				ivDixe1.setVisibility(View.INVISIBLE);
				ivDixe2.setVisibility(View.INVISIBLE);
				ivDixe3.setVisibility(View.INVISIBLE);
				
				// Slots 4-6, last used in step 3, get new pictures and are shown again.
				ivDixe4.setImageResource(R.drawable.symb2);
				ivDixe5.setImageResource(R.drawable.symbole_personnage2);
				ivDixe6.setImageResource(R.drawable.symb3);
				
				ivDixe4.setVisibility(View.VISIBLE);
				ivDixe5.setVisibility(View.VISIBLE);
				ivDixe6.setVisibility(View.VISIBLE);
				
				step = 6;
				
			}else if (step==6){

				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				// Step 6 keeps slots 4 and 6 visible from step 5 and only swaps their images.
				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff7));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);


				ivDixe1.setVisibility(View.INVISIBLE);
				ivDixe2.setVisibility(View.INVISIBLE);
				ivDixe3.setVisibility(View.INVISIBLE);
				
				ivDixe4.setImageResource(R.drawable.symb4);
				// dixe5 stays hidden here while its neighbours show symb4. Step 7 sets its image
				// before making it visible again.
				ivDixe5.setVisibility(View.INVISIBLE);
				ivDixe6.setImageResource(R.drawable.symb4);
				
				step = 7;
				
			}else if (step==7){


				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff8));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);



				ivDixe1.setVisibility(View.INVISIBLE);
				ivDixe2.setVisibility(View.INVISIBLE);
				ivDixe3.setVisibility(View.INVISIBLE);
				
				// Slots 4 and 6 are still visible from step 5, so only slot 5, hidden in step 6,
				// needs its visibility restored.
				ivDixe4.setImageResource(R.drawable.symb1);
				ivDixe5.setImageResource(R.drawable.symb1);
				ivDixe5.setVisibility(View.VISIBLE);
				ivDixe6.setImageResource(R.drawable.symb1);
				

				step = 8;

			}else if (step==8){


				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog.setVisibility(View.INVISIBLE);

				tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_kibluff9));
				tvDialog2.setVisibility(View.VISIBLE);
				ivDialog2.setVisibility(View.VISIBLE);

				// Slots 4 to 6 are hidden first and slot 5 is then re-shown with a new image. The
				// net result is slot 5 visible and slots 4 and 6 hidden.
				ivDixe4.setVisibility(View.INVISIBLE);
				ivDixe5.setVisibility(View.INVISIBLE);
				ivDixe6.setVisibility(View.INVISIBLE);
				
				ivDixe5.setImageResource(R.drawable.players);
				ivDixe5.setVisibility(View.VISIBLE);
				

				step = 9;

			}else if (step==9){

				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff10));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);
				
				ivDixe4.setVisibility(View.INVISIBLE);
				ivDixe2.setVisibility(View.INVISIBLE);
				ivDixe5.setVisibility(View.INVISIBLE);
				ivDixe6.setVisibility(View.INVISIBLE);
				
				// Slot 7 is first used here, and steps 10 and 14 to 19 reuse it by swapping its
				// image.
				ivDixe7.setImageResource(R.drawable.bluff);
				ivDixe7.setVisibility(View.VISIBLE);
				

				step = 10;

			}else if (step==10){


				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff11));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);


				// Slot 7 stays visible from step 9, so only its image changes.
				ivDixe7.setImageResource(R.drawable.reveal3);
				ivDixe7.setVisibility(View.VISIBLE);
				

				step = 11;

			}else if (step==11){


				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff12));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);
				
				// Step 11 points the new wheels at slots 4-6 instead of 1-3. The wheels from step
				// 4 were stopped in step 5, so no two wheel sets run at once.
				ivDixe7.setVisibility(View.INVISIBLE);
				ivDixe1.setVisibility(View.INVISIBLE);
				ivDixe2.setVisibility(View.INVISIBLE);
				ivDixe3.setVisibility(View.INVISIBLE);
				
				// Before the first callback, slot 4 shows the image set in step 7, slot 5 the one
				// set in step 8, and slot 6 the one set in step 7.
				wheel1 = new Wheel(new Wheel.WheelListener() {
					@Override
					public void newImage(final int imageRes) {
						runOnUiThread(new Runnable() {
							public void run() {
								ivDixe4.setImageResource(imageRes);
							}
						});
					}
				}, 200, randomLong(0,200));
				wheel1.start();
				
				wheel2 = new Wheel(new Wheel.WheelListener() {
					@Override
					public void newImage(final int imageRes) {
						runOnUiThread(new Runnable() {
							public void run() {
								ivDixe5.setImageResource(imageRes);
							}
						});
					}
				}, 200, randomLong(0,200));
				wheel2.start();
				
				wheel3 = new Wheel(new Wheel.WheelListener() {
					@Override
					public void newImage(final int imageRes) {
						runOnUiThread(new Runnable() {
							public void run() {
								ivDixe6.setImageResource(imageRes);
							}
						});
					}
				}, 200, randomLong(0,200));
				wheel3.start();
				
				ivDixe4.setVisibility(View.VISIBLE);
				ivDixe5.setVisibility(View.VISIBLE);
				ivDixe6.setVisibility(View.VISIBLE);
				

				step = 12;

			}else if (step==12){

				// Reaching step 12 means step 11 created these wheels, so the fields are not null
				// here.
				wheel1.stopWheel();
				wheel2.stopWheel();
				wheel3.stopWheel();
				
				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog.setVisibility(View.INVISIBLE);


		    	tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_kibluff13));
				tvDialog2.setVisibility(View.VISIBLE);
				ivDialog2.setVisibility(View.VISIBLE);
				

				// Hiding slots 4-6 after stopping the wheels leaves their last spun images in
				// place but out of view.
				ivDixe4.setVisibility(View.INVISIBLE);
				ivDixe5.setVisibility(View.INVISIBLE);
				ivDixe6.setVisibility(View.INVISIBLE);
				ivDixe2.setVisibility(View.INVISIBLE);

				step = 13;

			}else if (step==13){

				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff14));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);
				
				
				// dixe8 to dixe10 are first used here. Step 14 hides dixe10, and then dixe8
				// and dixe9.
				ivDixe8.setImageResource(R.drawable.yinyang3);
				ivDixe8.setVisibility(View.VISIBLE);
				ivDixe5.setVisibility(View.INVISIBLE);
				ivDixe9.setVisibility(View.VISIBLE);
				ivDixe9.setImageResource(R.drawable.yinyangsmiley3);
				ivDixe10.setVisibility(View.VISIBLE);
				ivDixe10.setImageResource(R.drawable.arrow_brown);
				ivDixe2.setVisibility(View.INVISIBLE);
				

				step = 14;

			}else if (step==14){
				
				

				// Step 14 hides slot 10 first, then later in the branch hides slots 8 and 9, and
				// shows slot 7 with a new picture.
				ivDixe10.setVisibility(View.INVISIBLE);
				

				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff15));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);
				
				
				ivDixe7.setImageResource(R.drawable.first_dixes);
				ivDixe7.setVisibility(View.VISIBLE);
				ivDixe8.setVisibility(View.INVISIBLE);
				ivDixe9.setVisibility(View.INVISIBLE);
				

				step = 15;

			}else if (step==15){


				
				ivDialog.setVisibility(View.INVISIBLE);
				ivDialog3.setVisibility(View.INVISIBLE);

				tvDialog.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);

				// Step 15 uses bubble 2 and shows the same slot 5 picture that step 8 used.
				tvDialog2.setText(DataHolder.res.getString(R.string.msg_games_kibluff16));
				tvDialog2.setVisibility(View.VISIBLE);
				ivDialog2.setVisibility(View.VISIBLE);
				

				ivDixe7.setVisibility(View.INVISIBLE);
				ivDixe5.setImageResource(R.drawable.players);
				ivDixe5.setVisibility(View.VISIBLE);

				step = 16;

			}else if (step==16){



				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff17));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);
				

				ivDixe5.setVisibility(View.INVISIBLE);
				// Steps 16 to 19 keep bubble 1 and only change slot 7's image, one picture per
				// step.
				ivDixe7.setImageResource(R.drawable.reveal2);
				ivDixe7.setVisibility(View.VISIBLE);
				
				step = 17;

			}else if (step==17){

				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff18));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);

				ivDixe2.setVisibility(View.INVISIBLE);
				// The image changes in place because slot 7 is already visible from step 16.
				ivDixe7.setImageResource(R.drawable.tower);
				ivDixe7.setVisibility(View.VISIBLE);
				

				step = 18;

			}else if (step==18){

				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff19));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);

				ivDixe2.setVisibility(View.INVISIBLE);
				// Slot 7 is still visible, and the branch re-applies its visibility after swapping
				// the image.
				ivDixe7.setImageResource(R.drawable.youre_right);
				ivDixe7.setVisibility(View.VISIBLE);
				
		
				

				step = 19;

			}else if (step==19){

				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff20));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);

				ivDixe2.setVisibility(View.INVISIBLE);
				// The last single-picture step before step 20 spreads three pictures over slots
				// 4-6.
				ivDixe7.setImageResource(R.drawable.icone_disclamer);
				ivDixe7.setVisibility(View.VISIBLE);
				
		
				

				step = 20;

			}else if (step==20){

				ivDialog3.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog3.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				tvDialog.setText(DataHolder.res.getString(R.string.msg_games_kibluff21));
				tvDialog.setVisibility(View.VISIBLE);
				ivDialog.setVisibility(View.VISIBLE);

				ivDixe2.setVisibility(View.INVISIBLE);
				ivDixe7.setVisibility(View.INVISIBLE);
				
				// Slots 4 and 6 repeat pictures shown in slot 7 in steps 9 and 18, with a third
				// picture in slot 5 between them.
				ivDixe4.setImageResource(R.drawable.bluff);
				ivDixe4.setVisibility(View.VISIBLE);
				ivDixe5.setImageResource(R.drawable.reveal);
				ivDixe5.setVisibility(View.VISIBLE);
				ivDixe6.setImageResource(R.drawable.youre_right);
				ivDixe6.setVisibility(View.VISIBLE);
				

				step = 21;

			}else if (step==21){

				ivDialog.setVisibility(View.INVISIBLE);
				ivDialog2.setVisibility(View.INVISIBLE);
				tvDialog.setVisibility(View.INVISIBLE);
				tvDialog2.setVisibility(View.INVISIBLE);

				// Step 21 returns to bubble 3 and hides every slot still shown, which leaves no
				// pictures visible for the closing message.
				tvDialog3.setText(DataHolder.res.getString(R.string.msg_games_kibluff22));
				tvDialog3.setVisibility(View.VISIBLE);
				ivDialog3.setVisibility(View.VISIBLE);

				ivDixe2.setVisibility(View.INVISIBLE);
				ivDixe4.setVisibility(View.INVISIBLE);
				ivDixe5.setVisibility(View.INVISIBLE);
				ivDixe6.setVisibility(View.INVISIBLE);
				ivDixe7.setVisibility(View.INVISIBLE);

				step = 22;

			}else if (step==22){
				// Step 22 opens the game screen with a fixed id string and does not change step,
				// so any further tap here starts GameActivity again.
				Intent intent = new Intent(this, GameActivity.class);
				intent.putExtra("gameId", "4000004");
				startActivity(intent);
			}

		} 

		catch (Exception exc){

		}

	}

	// ********************* //
	// ***   LISTENERS   *** //
	// ********************* //

	@Override
	public void onBackPressed() {
		// Back goes to the same screen with the same extra as step 22. super.onBackPressed is not
		// called, so the default back handling does not run from this method.
		Intent intent = new Intent(this, GameActivity.class);
		intent.putExtra("gameId", "4000004");
		startActivity(intent);
	}

	@Override
	protected void onDestroy() {
		// The null checks cover leaving before step 4. After step 5 or 12, these wheels were
		// already stopped once, so stopWheel runs on them a second time here.
		if (wheel1 != null) wheel1.stopWheel();
		if (wheel2 != null) wheel2.stopWheel();
		if (wheel3 != null) wheel3.stopWheel();
		// The wheels are stopped before the superclass teardown, so their listeners stop posting
		// updates to this activity's views.
		super.onDestroy();
	}

}
