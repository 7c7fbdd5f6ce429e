/*
 * Feeds a ViewPager with one page per Info item, each showing its image and, when it has a
 * description, that description and its title over a backdrop.
 */
package games.dixes;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class SlideAdapter extends PagerAdapter {

	private LayoutInflater inflater;
	private ArrayList<Info> infos = new ArrayList<Info>();
	public Typeface font_quicksand;
	public Typeface font_grunge;

	public SlideAdapter(Context context, ArrayList<Info> images)
	{
		// The given list replaces the empty default and is kept by reference, so changes to it
		// show after notifyDataSetChanged.
		this.infos = images;
		inflater = LayoutInflater.from(context);
		// Both asset fonts are loaded once per adapter and reused for every page.
		font_quicksand = Typeface.createFromAsset(context.getAssets(), "fonts/Quicksand-Regular.ttf");
		font_grunge = Typeface.createFromAsset(context.getAssets(), "fonts/Grunge.ttf");
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		container.removeView((View) object);

	}

	@Override
	public int getCount()
	{
		return infos.size();
	}

	@Override
	public Object instantiateItem(ViewGroup view, int position)
	{
		View imageLayout = inflater.inflate(R.layout.slide, view, false);
		ImageView ivImages = (ImageView) imageLayout.findViewById(R.id.image);
		ivImages.setImageBitmap(infos.get(position).image);
		
		TextView description = (TextView) imageLayout.findViewById(R.id.textView_description);
		// Caption parts start hidden so that items without a description show the image alone; the
		// title appears only together with a description.
		description.setVisibility(View.INVISIBLE);
		ImageView imageView_background_description = (ImageView) imageLayout.findViewById(R.id.imageView_background_description);
		imageView_background_description.setVisibility(View.INVISIBLE);
		TextView title = (TextView) imageLayout.findViewById(R.id.textView_title);
		title.setVisibility(View.INVISIBLE);
		title.setShadowLayer(10, 5, 5, Color.GRAY);
		
		if (infos.get(position).description != null && !infos.get(position).description.equals("")) {
			description.setVisibility(View.VISIBLE);
			description.setText(infos.get(position).description);
			description.setTypeface(font_quicksand);
			imageView_background_description.setVisibility(View.VISIBLE);
			title.setVisibility(View.VISIBLE);
			title.setText(infos.get(position).title);
			title.setTypeface(font_grunge);
			title.setTextColor(Color.parseColor("#99660000"));
		}
		
		// The page is added at index 0 and returned as its own key, so isViewFromObject matches it
		// by equality and destroyItem can remove it directly.
		view.addView(imageLayout, 0);
		return imageLayout;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view.equals(object);
	}
}
