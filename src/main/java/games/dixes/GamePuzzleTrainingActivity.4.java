package games.dixes;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONObject;

public class GamePuzzleTrainingActivity extends ParentActivity
{
	// Objects
	private ArrayList <PuzzleDixe> alDixes = new ArrayList <PuzzleDixe> ();

	// Bonus
	private int bonus1 = -1;
	private int bonus2 = -1;
	private int bonus3 = -1;
	private ImageView ivMiniFigure = null;

	// Bonus efectos especiales
	public static JSONArray jDixes = null;
	public static boolean firstBonus = false;
	public static Date bonus104 = null;
	public static Date bonus202 = null;
	public static Date bonus302 = null;
	public static Date bonus204 = null;
	public static Date bonus304 = null;
	public static Date bonus305 = null;
	public static Vector otherBonusEffects;
	private ImageView ivGood1;
	private ImageView ivGood2;
	private ImageView ivGood3;

	// Imágenes de los efectos de bonus
	private HashMap <String, Bitmap> hmEffects = new HashMap<String, Bitmap>();

	// Respuestas de las figuras
	private ImageView [] ivResponse = new ImageView [90];
	private int [] idResponse = new int [90];

	private void setBonus (int bonusEffect, ImageView ivBonus, CountDownTimerView cdtView, int minX, String sBonus)
	{
		// Reset alpha and scale first, because an earlier bonus in this view may have left it
		// faded to 0.5 or shrunk to nearly zero.
		ivBonus.setAlpha (1f);
		ivBonus.setScaleX (1f);
		ivBonus.setScaleY (1f);
		firstBonus = true;
		// Effect bitmaps are keyed by 15000000 plus the effect code, so effect 202 loads the entry
		// "15000202".
		ivBonus.setImageBitmap (hmEffects.get (String.valueOf (15000000 + bonusEffect)));
		ivBonus.setVisibility (View.VISIBLE);
		ivBonus.setAdjustViewBounds (true);
		if (bonusEffect >= 100 && bonusEffect < 200)
		{
			ivBonus.animate().scaleX (1f).scaleY (1f).setDuration (100).start();
		}
		else if (bonusEffect >= 200 && bonusEffect < 300)
		{
			animateBonusRare (ivBonus);
		}
		else if (bonusEffect >= 300 && bonusEffect < 400)
		{
			animateBonusElite (ivBonus);
		}
		else if (bonusEffect >= 400 && bonusEffect < 500)
		{
			ivBonus.animate().scaleX (1f).scaleY (1f).setDuration (100).start();
		}

		// Bonus que solo duran un tiempo
		if (bonusEffect == 104 ||
			bonusEffect == 201 ||
			bonusEffect == 202 ||
			bonusEffect == 204)
		{
			cdtView.setVisibility (View.VISIBLE);
			int maxSeconds = 0;
			if (bonusEffect == 104) maxSeconds = 180;
			else if (bonusEffect == 201) maxSeconds = 30;
			else if (bonusEffect == 202) maxSeconds = 60;
			else if (bonusEffect == 204) maxSeconds = 120;
			cdtView.start (maxSeconds);
			if (bonusEffect == 104)
			{
				try
				{
					// Whichever response block is showing (0–29 or 30–59) decides the figure
					// range. Figures in that range that are absent from jDixes get their answer
					// views hidden. A JSON error stops the pass partway, and the exception is
					// swallowed.
					if (ivResponse [0].getVisibility() == View.VISIBLE)
					{
						for (int i = 3000001; i <= 3000020; i++)
						{
							boolean find = false;
							for (int x = 0; x < jDixes.length(); x ++)
							{
								JSONObject jDixe = jDixes.getJSONObject (x);
								if (jDixe.getString ("figure").equals (String.valueOf (i)))
								{
									find = true;
								}
							}
							if (!find)
							{
								for (int c = 0; c < idResponse.length; c ++)
								{
									if (idResponse [c] == i)
									{
										ivResponse [c].setVisibility (View.INVISIBLE);
									}
								}
							}
						}
					}
					else if (ivResponse [30].getVisibility() == View.VISIBLE)
					{
						for (int i = 3000101; i <= 3000120; i++)
						{
							boolean find = false;
							for (int x = 0; x < jDixes.length(); x ++)
							{
								JSONObject jDixe = jDixes.getJSONObject (x);
								if (jDixe.getString ("figure").equals (String.valueOf (i)))
								{
									find = true;
								}
							}
							if (!find)
							{
								for (int c = 0; c < idResponse.length; c ++)
								{
									if (idResponse [c] == i)
									{
										ivResponse [c].setVisibility (View.INVISIBLE);
									}
								}
							}
						}
					}
				}
				catch (Exception e) {}
			}
			else if (bonusEffect == 202)
			{
				for (PuzzleDixe dixe: alDixes)
				{
					// Dims every dixe at column minX or beyond, except the one at y 1 and z 1.
					if (dixe.x >= minX)
					{
						if (dixe.y != 1 || dixe.z != 1)
						{
							dixe.image.setAlpha (0.4f);
						}
					}
				}
			}
			Runnable run = new Runnable()
			{
				@Override
				public void run()
				{
					// Only the slot named by sBonus is freed; an unknown name leaves all three
					// slots unchanged.
					if (sBonus.equals ("bonus1")) bonus1 = -1;
					else if (sBonus.equals ("bonus2")) bonus2 = -1;
					else if (sBonus.equals ("bonus3")) bonus3 = -1;
					cdtView.setVisibility (View.INVISIBLE);
					ivBonus.setVisibility (View.INVISIBLE);
					if (bonusEffect == 104)
					{
						// Restores the whole visible block of 30 answers, including ones hidden
						// for other reasons.
						if (ivResponse [0].getVisibility() == View.VISIBLE)
						{
							for (int i = 0; i < 30; i ++)
							{
								ivResponse [i].setVisibility (View.VISIBLE);
							}
						}
						else if (ivResponse [30].getVisibility() == View.VISIBLE)
						{
							for (int i = 30; i < 60; i ++)
							{
								ivResponse [i].setVisibility (View.VISIBLE);
							}
						}
						bonus104 = null;
					}
					else if (bonusEffect == 202)
					{
						bonus202 = null;
					}
					else if (bonusEffect == 204)
					{
						bonus204 = null;
						// When 204 expires, the three "good" images shrink away over 10 s.
						ivGood1.animate ().scaleX (0.00001f).scaleY (0.00001f).setDuration (10000).start ();
						ivGood2.animate ().scaleX (0.00001f).scaleY (0.00001f).setDuration (10000).start ();
						ivGood3.animate ().scaleX (0.00001f).scaleY (0.00001f).setDuration (10000).start ();
					}
				}
			};
			// The fade lasts the whole bonus time (202 gives 60 s, so 60000 ms), and its end
			// action frees the slot and undoes the effect.
			ivBonus.animate().alpha(0.5f).setDuration(1000 * maxSeconds).withEndAction(run).start();
		}

		// Bonus que se activan al pulsarlos
		if (bonusEffect == 100 ||
			bonusEffect == 101 ||
			bonusEffect == 102 ||
			bonusEffect == 200 ||
			bonusEffect == 203 ||
			bonusEffect == 300 ||
			bonusEffect == 301 ||
			bonusEffect == 302 ||
			bonusEffect == 303 ||
			bonusEffect == 304 ||
			bonusEffect == 305 ||
			bonusEffect == 400 ||
			bonusEffect == 401 ||
			bonusEffect == 402 ||
			bonusEffect == 403 ||
			bonusEffect == 404 ||
			bonusEffect == 500 ||
			bonusEffect == 501 ||
			bonusEffect == 502 ||
			bonusEffect == 503 ||
			bonusEffect == 505 ||
			bonusEffect == 600 ||
			bonusEffect == 601 ||
			bonusEffect == 602)
		{

			// Listener de usar el bonus
			ivBonus.setOnClickListener (new View.OnClickListener() { @Override public void onClick (View v)
			{
				// Que no esté bloqueado para usar bonus
				if (otherBonusEffects.indexOf (504) == -1)
				{
					// The listener is removed before anything else, so each bonus can be used only
					// once. While effect 504 is listed in otherBonusEffects, taps do nothing and
					// the listener stays.
					ivBonus.setOnClickListener (null);
					if (bonusEffect == 203 ||
						bonusEffect == 204 ||
						bonusEffect == 302 ||
						bonusEffect == 303 ||
						bonusEffect == 304 ||
						bonusEffect == 305 ||
						bonusEffect == 401 ||
						bonusEffect == 402 ||
						bonusEffect == 403 ||
						bonusEffect == 404 ||
						bonusEffect == 501 ||
						bonusEffect == 502 ||
						bonusEffect == 503 ||
						bonusEffect == 600 ||
						bonusEffect == 601 ||
						bonusEffect == 602 ||
						bonusEffect == 603)
					{
						int maxSeconds = 0;
						if (bonusEffect == 203 ||
							bonusEffect == 303 ||
							bonusEffect == 305 ||
							bonusEffect == 401 ||
							bonusEffect == 402 ||
							bonusEffect == 404 ||
							bonusEffect == 501 ||
							bonusEffect == 502 ||
							bonusEffect == 600 ||
							bonusEffect == 602 ||
							bonusEffect == 603) maxSeconds = 60;
						else if (bonusEffect == 302) maxSeconds = 10;
						else if (bonusEffect == 503) maxSeconds = 120;
						else if (bonusEffect == 601) maxSeconds = 300;
						else if (bonusEffect == 304 ||
								 bonusEffect == 403) maxSeconds = 180;
						ivBonus.setAdjustViewBounds (true);
						cdtView.setVisibility (View.VISIBLE);
						cdtView.start (maxSeconds);
						Runnable run = new Runnable()
						{
							@Override
							public void run()
							{
								if (sBonus.equals ("bonus1")) bonus1 = -1;
								else if (sBonus.equals ("bonus2")) bonus2 = -1;
								else if (sBonus.equals ("bonus3")) bonus3 = -1;
								cdtView.setVisibility (View.INVISIBLE);
								ivBonus.setVisibility (View.INVISIBLE);
								if (bonusEffect == 303)
								{
									ivMiniFigure.setVisibility (View.INVISIBLE);
								}
								if (bonusEffect == 302)
								{
									bonus302 = null;
								}
								if (bonusEffect == 304)
								{
									bonus304 = null;
								}
								if (bonusEffect == 305)
								{
									bonus305 = null;
								}
							}
						};
						// Used timed bonuses fade out over their duration (302 gives 10 s, 601
						// gives 300 s), then clear their slot and their static marker.
						ivBonus.animate().alpha(0.5f).setDuration(1000 * maxSeconds).withEndAction(run).start();
					}
					else
					{
						// Instant bonuses free their slot at once and only shrink away visually
						// over 3 s.
						if (sBonus.equals ("bonus1")) bonus1 = -1;
						else if (sBonus.equals ("bonus2")) bonus2 = -1;
						else if (sBonus.equals ("bonus3")) bonus3 = -1;
						ivBonus.animate ().scaleX (0.00001f).scaleY (0.00001f).setDuration (3000).start ();
					}
					Hashtable <String, Integer> table = new Hashtable <String, Integer> ();
					table.put ("bonusEffect", bonusEffect);
					// The effect is reported on the thread pool, so several bonus calls may run in
					// parallel.
					new BonusCallTask (GamePuzzleTrainingActivity.this).executeOnExecutor (AsyncTask.THREAD_POOL_EXECUTOR, table);
				}
			}});
		}

		// Guardar el bonus en su hueco
		if (sBonus.equals ("bonus1"))
		{
			// The slot is stored last. A timed end action that runs later resets it to -1.
			bonus1 = bonusEffect;
		}
		else if (sBonus.equals ("bonus2"))
		{
			bonus2 = bonusEffect;
		}
		else if (sBonus.equals ("bonus3"))
		{
			bonus3 = bonusEffect;
		}
	}

	/**
	 * Maps the four src corners onto the four dst corners; each array holds x,y pairs and is read
	 * from index 0. The source bitmap is recycled, so callers must use only the returned one.
	 */
	private static Bitmap cornerPin (Bitmap source, float [] src, float [] dst)
	{
		Matrix m = new Matrix ();
		m.setPolyToPoly (src, 0, dst, 0, 4);
		Bitmap b2 = Bitmap.createBitmap (source, 0, 0, source.getWidth (), source.getHeight (), m, true);
		source.recycle ();
		return b2;
	}
}
