/*
 * Pages a set of promo images, one inflated cell per resource id. Tapping a page's image calls
 * Utils.openWebPage with that page's position. The number of pages is the length of imageResIds.
 */
package mobile9.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import mobile9.R;
import mobile9.util.Utils;

public class PromoSectionAdapter extends PagerAdapter {

	Context context;
	LayoutInflater inflater;
	int[] imageResIds;

	@Override
	public int getCount() {
		return this.imageResIds.length;
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		// instantiateItem returns the inflated view itself as the page key, so identity comparison
		// is enough.
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, final int position) {
		// The layout inflater obtained in the constructor inflates each page without attaching it.
		View view = inflater.inflate(R.layout.cell_section_promo, container, false);
		ImageView promoImage = (ImageView) view.findViewById(R.id.promo);
		promoImage.setImageResource(this.imageResIds[position]);
		promoImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The captured position tells openWebPage which slot was tapped.
				Utils.openWebPage(position);
			}
		});
		// The page is added to the container here, as PagerAdapter requires, and destroyItem
		// removes it again.
		container.addView(view);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((ImageView) object);
	}

	public PromoSectionAdapter(Context context, int[] imageResIds) {
		this.context = context;
		this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.imageResIds = imageResIds;
	}

}
