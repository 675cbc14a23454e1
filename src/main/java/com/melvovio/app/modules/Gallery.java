/*
 * Activity that builds its own layout in code: a ViewPager that fills the screen with one page per
 * URL, and an optional close button on top. Each page is an ImageView that is created when the
 * pager needs it and handed to one shared FastImageLoader, then removed when the pager drops it.
 */
package com.melvovio.app.modules;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.melvovio.app.utils.images.FastImageLoader;

/** Full-screen pager over the images of extra "urls" (comma separated), with a close button when "showClose" is set. */
public class Gallery extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The activity needs the "urls" extra. Splitting "a.jpg, b.jpg" gives two pages, and the
		// space left before b.jpg is trimmed when it is displayed.
		final String[] urls = getIntent().getStringExtra("urls").split(",");
		final FastImageLoader loader = new FastImageLoader(this);
		FrameLayout root = new FrameLayout(this);
		ViewPager pager = new ViewPager(this);
		pager.setAdapter(new PagerAdapter() {
			@Override
			public int getCount() {
				return urls.length;
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				// instantiateItem returns the page's view as its key, so comparing by identity
				// matches a page to its key.
				return view == object;
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				ImageView image = new ImageView(Gallery.this);
				loader.DisplayImage(urls[position].trim(), image);
				container.addView(image);
				return image;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				// The pager drops pages that lie outside its offscreen limit, and only their views
				// are removed here.
				container.removeView((View) object);
			}
		});
		// A FrameLayout draws later children over earlier ones, so the close button, which is
		// added after the pager, sits on top of it.
		root.addView(pager);
		if (getIntent().getBooleanExtra("showClose", false)) {
			Button close = new Button(this);
			close.setText(com.melvovio.globalequityorganization5855.R.string.close);
			close.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finish();
				}
			});
			// WRAP_CONTENT with no gravity places the button in the top-left corner at its natural
			// size.
			root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		setContentView(root);
	}
}
