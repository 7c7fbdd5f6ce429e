package games.dixes;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleTrainingActivity extends ParentActivity {

	public static JSONArray jDixes = null;	
	public static int minX = 1;		
	public static Date bonus401started = null;
	private Animation blinkAnimation;
	ZoomableConstraintLayout clPuzzle;		
	private ImageView ivBlink;
	private ProgressBar pbGlobal = null;		
	private int size;
	private TextView tvNumberDixes = null;
	private ArrayList<PuzzleDixe> alDixes = new ArrayList<>();
	private ImageView ivAlertUp = null;
	private ImageView ivAlertBottom = null;
	private ImageView ivAlertLeft = null;
	private ImageView ivAlertRight = null;
	private ImageView reflect1 = null;
	private ImageView reflect2 = null;
	private ImageView reflect3 = null;
	private ImageView ivMiniFigure = null;

						
	/**
	 * Applies a server-side bonus to the puzzle on the UI thread. Any exception, including a
	 * missing key or a wrong cast of "bonusEffect", is caught at the end and only printed, so the
	 * remaining UI steps are skipped.
	 */
	private class BonusCallTask extends AsyncTask<Hashtable, Void, Hashtable> {		
		protected void onProgressUpdate(String... values) {
		}

		@Override
		protected void onPostExecute(Hashtable result) {
			try {
				JSONObject jGame = (JSONObject) result.get("json");
				// "ko" clears the busy flag and hides the progress bar. "working" leaves both
				// unchanged. Any other result plays a sound and applies the effect.
				if (result.get("result").equals("ko")) {
					DataHolder.working = false;
					pbGlobal.setVisibility(View.INVISIBLE);
				}
				else {
					if (result.get("result").equals("working")) {					
					}
					else {
						MediaPlayer mp = new MediaPlayer();
						mp.setAudioStreamType(AudioManager.STREAM_RING);
						Uri uri = Uri.parse("android.resource://"
								+ getPackageName() + "/" + R.raw.fire);
						mp.setDataSource(GamePuzzleTrainingActivity.this, uri);
						mp.prepareAsync();
						mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
							public void onPrepared(MediaPlayer mp) {
								mp.start();
							}
						});

						mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							public void onCompletion(MediaPlayer mp) {
								// Each bonus creates its own player and releases it once playback
								// ends.
								mp.release();
							}
						});				
						
						if (jGame.get("effect").equals("ok")) {
							int bonusEffect = (int) result.get("bonusEffect");
							if (bonusEffect == 100) {
								// delete the dixe at (minX, y, z)
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if ((pDixe.x == minX) && (pDixe.y == jGame.getInt("y")) && (pDixe.z == jGame.getInt("z"))){
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										// The dixe shrinks over one second and its view leaves the
										// layout only afterwards. It is dropped from alDixes right
										// away, so the counts below already exclude it.
										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										// Removal goes through the iterator so the list can change
										// during the loop.
										it.remove();
									}
								}								
							}
							else if (bonusEffect == 101) {
								Log.d("GamePuzzleActivity", "bonusEffect == 1");
								Log.d("GamePuzzleActivity", "minX=" + String.valueOf(minX));
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									// The alpha check keeps dixes dimmed by an earlier call from
									// being shifted again. The shift is 0.52 and 0.28 of size,
									// e.g. size 100 moves a dixe 52 px right and 28 px down.
									if (pDixe.x <= minX - 1 && pDixe.image.getAlpha() != 0.4f) {
										pDixe.image.setAlpha(0.4f);
										
										double dAnim = pDixe.image.getX() + size * 0.52;
										pDixe.image.animate().x((float) dAnim)
																.y((float) (pDixe.image.getY() + size * 0.28))
																.setDuration(200)
																.start();
									}
									// Dixes four or more levels below minX are removed at once,
									// without animation.
									if (pDixe.x <= minX - 4) {
										clPuzzle.removeView(pDixe.image);	
										it.remove();
									}
								}					
								
								// The child index is 1 plus the number of dixes above minX, e.g.
								// five such dixes give index 6.
								int nIndex=1;
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if (minX < pDixe.x)
										nIndex++;
								}

								// move the blink marker to the new minX
								if (bonus401started != null) {
									// The marker is removed and re-added so it takes the new child
									// index.
									ivBlink.clearAnimation();
									blinkAnimation.cancel();
									blinkAnimation.reset();
									clPuzzle.removeView(ivBlink);
									// With size 100 and minX 2, y = 100 * (3.1 - 0.56 + 3.275 +
									// 0.26) = 607.5 and x = 100 * (6.0 - 1.04 - 0.495) = 446.5.
									float y = size * (float) (3.1 - minX * 0.28 + 3.2750000000000004 + 0.26);
									float x = size * (float) (6.0 - minX * 0.52 - 0.495);
									ivBlink.setX(x);
									ivBlink.setY(y);
									ivBlink.startAnimation(blinkAnimation);
									clPuzzle.addView(ivBlink, nIndex);
								}
								
								clPuzzle.removeView(reflect1);
								clPuzzle.removeView(reflect2);
								clPuzzle.removeView(reflect3);
								changeReflects(minX, 1, 1);
								// All three reflections are inserted at the same index, so they
								// end up in child order reflect3, reflect2, reflect1.
								clPuzzle.addView(reflect1, nIndex);
								clPuzzle.addView(reflect2, nIndex);
								clPuzzle.addView(reflect3, nIndex);		
								Log.d("GamePuzzleActivity", "end bonusEffect 1");
							}
							else if (bonusEffect == 102) {
								// find max x
								int nMaxX=0;
								// nMaxX starts at 0, so an empty list matches nothing in the next
								// loop.
								for (int i=0;i<alDixes.size(); i++) {
									if (nMaxX < alDixes.get(i).x)
										nMaxX = alDixes.get(i).x;									
								}
								
								// delete all dixes at max x except dixe (maxX,1,1)
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if ((pDixe.x == nMaxX) && ((pDixe.y != 1) || (pDixe.z != 1))) {
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}		
							}
							else if (bonusEffect == 200) {
								// delete all dixes under minX
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if (pDixe.x < minX) {
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}		
							}
							else if (bonusEffect == 300) {
								// delete all dixes with x >= minX except those at y=1, z=1
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if ((pDixe.x>=minX) && ((pDixe.y != 1) || (pDixe.z != 1))) {
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}	

								// reinsert the reflections at minX
								int nIndex=1;
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if (minX < pDixe.x)
										nIndex++;
								}
								clPuzzle.removeView(reflect1);
								clPuzzle.removeView(reflect2);
								clPuzzle.removeView(reflect3);
								changeReflects(minX, 1, 1);
								clPuzzle.addView(reflect1, nIndex);
								clPuzzle.addView(reflect2, nIndex);
								clPuzzle.addView(reflect3, nIndex);
							}
							else if (bonusEffect == 301) {
								// delete all dixes at least 3 levels above minX
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if (pDixe.x - minX >= 3) {
										final ImageView ivDixe = pDixe.image;
										Runnable myRunnable = new Runnable() {
											@Override
											public void run() {
												clPuzzle
														.removeView(ivDixe);
											}
										};

										ivDixe.animate().scaleX(0.00001f)
												.scaleY(0.00001f)
												.setDuration(1000)
												.withEndAction(myRunnable)
												.start();	
										it.remove();
									}
								}	
							}
							else if (bonusEffect == 302) {
								for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
									PuzzleDixe pDixe = it.next();
									if ((pDixe.x == minX)) {
										pDixe.image.setAlpha(0.4f);
									}
								}	
							}
							else if (bonusEffect == 303) {
								ivMiniFigure.setVisibility(View.VISIBLE);
							}
						}

						DataHolder.working = false;
						pbGlobal.setVisibility(View.INVISIBLE);
					}										
				}
				
				// Only dixes with a nonzero depth count toward the number shown.
				int nSize=0;			
				for (Iterator<PuzzleDixe> it = alDixes.iterator(); it.hasNext();) {
						PuzzleDixe pDixe = it.next();
						if (pDixe.depth != 0)
							nSize++;
				}		
				tvNumberDixes.setText(String.valueOf(nSize));
				
				// The alert frame appears once the count reaches one less than the length of
				// jDixes, or 29, whichever is lower.
				if (nSize >= GamePuzzleTrainingActivity.jDixes.length()-1 || nSize >= 29) {					
					ivAlertBottom.setImageBitmap(BitmapFactory
							.decodeResource(getResources(),
									R.drawable.alert_ko_bottom));
					ivAlertUp.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.alert_ko_up));
					ivAlertRight.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.alert_ko_right));
					ivAlertLeft.setImageBitmap(BitmapFactory.decodeResource(
							getResources(), R.drawable.alert_ko_left));
				}
				else {
					ivAlertBottom.setImageResource(android.R.color.transparent);
					ivAlertUp.setImageResource(android.R.color.transparent);
					ivAlertRight.setImageResource(android.R.color.transparent);
					ivAlertLeft.setImageResource(android.R.color.transparent);
				}				
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private class ResponseCallTask extends AsyncTask<Hashtable, Void, Hashtable> {
		private Context mContext;

		public ResponseCallTask(Context mContext) {
			this.mContext = mContext;
		}

		@Override
		protected void onPreExecute() {
			// The progress bar is shown only when no other work is flagged.
			if (!DataHolder.working) {
				pbGlobal.setVisibility(View.VISIBLE);
			}
		}
	}
}
