package com.taltarel.shangkeduo.ui.baseui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.util.BitmapLoader;
import com.taltarel.shangkeduo.views.touchimageview.ExtendedViewPager;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import me.iwf.photopicker.widget.TouchImageView;

public class ImageViewActivity extends AppCompatActivity {

	private ExtendedViewPager viewPager;
	private List<String> imageUrls;
	private TextView hintText;
	private int mPosition;

	/**
	 * Entry point: packs the path list and starting index under the extra keys that setupPager
	 * reads back.
	 */
	public static void start(Context context, ArrayList<String> paths, int position) {
		Intent intent = new Intent(context, ImageViewActivity.class);
		intent.putStringArrayListExtra("EXTRA_IMAGES", paths);
		intent.putExtra("EXTRA_POSITION", position);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_image_view);

		initViews();
		setupPager();

	}

	@Override
	protected void onResume() {
		// Applies the fade pair to the transition that brought this screen in.
		super.onResume();

		// 开启Activity切换动画
		overridePendingTransition(R.anim.image_fade_in, R.anim.image_fade_out);

	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed finishes the activity first, so the override below sets the exit
		// animation for that close.
		super.onBackPressed();

		// 关闭Activity切换动画
		overridePendingTransition(R.anim.image_fade_in, R.anim.image_fade_out);

	}

	private void initViews() {

		viewPager = (ExtendedViewPager) findViewById(R.id.view_pager);
		hintText = (TextView) findViewById(R.id.tv_hint_pager);

	}

	private void setupPager() {

		Intent intent = getIntent();
		imageUrls = intent.getStringArrayListExtra("EXTRA_IMAGES");
		mPosition = intent.getIntExtra("EXTRA_POSITION", 0);

		// Without the image extra the pager gets no adapter and the hint is never set.
		if (imageUrls != null) {

			// The hint is 1-based: starting index 2 of five images shows "3/5".
			hintText.setText((mPosition + 1) + "/" + imageUrls.size());
			viewPager.setAdapter(new ImagePagerAdapter(imageUrls));
			viewPager.setCurrentItem(mPosition);

			viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				@Override
				public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

				}

				@Override
				public void onPageSelected(int position) {
					hintText.setText((position + 1) + "/" + imageUrls.size());
				}

				@Override
				public void onPageScrollStateChanged(int state) {

				}
			});

		}

	}

	class ImagePagerAdapter extends PagerAdapter {

		/**
		 * Keyed by page position. Entries are added only when a remote image finishes loading, so
		 * local images are decoded again each time their page is rebuilt.
		 */
		private Hashtable<Integer, TouchImageView> viewCache;
		private List<String> imageUrls;

		public ImagePagerAdapter(List<String> imageUrls) {

			this.imageUrls = imageUrls;
			viewCache = new Hashtable<>();

		}

		@Override
		public int getCount() {

			return imageUrls.size();

		}

		@Override
		public boolean isViewFromObject(View view, Object object) {

			// Each page object is the view itself, so identity comparison is enough.
			return view == object;

		}

		@Override
		public Object instantiateItem(ViewGroup collection, final int position) {

			return createPageView(collection, position);

		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			container.removeView((View) object);

		}

		public View createPageView(ViewGroup container, final int position) {

			final TouchImageView imageView;

			// A cached view was detached in destroyItem and is attached again here, keeping its
			// already loaded bitmap.
			if (viewCache.containsKey(position)) {

				imageView = viewCache.get(position);
				container.addView(imageView, ViewPager.LayoutParams.WRAP_CONTENT, ViewPager.LayoutParams.WRAP_CONTENT);

			} else {

				imageView = new TouchImageView(container.getContext());
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
						// 关闭Activity切换动画
						overridePendingTransition(R.anim.image_fade_in, R.anim.image_fade_out);
					}
				});

				if(imageUrls.get(position).startsWith("http://")){

					BitmapLoadTask loadTask = new BitmapLoadTask(new BitmapLoadTask.OnBitmapLoadedListener() {
						@Override
						public void onBitmapLoaded(Bitmap bitmap) {
							imageView.setImageBitmap(bitmap);
							// Caching waits for the bitmap, so a page destroyed before its
							// download completes gets a fresh view and a new download next time.
							if (!viewCache.containsKey(position)) {
								viewCache.put(position, imageView);
							}
						}
					});
					loadTask.execute(imageUrls.get(position));

				}else{

					// Local files are decoded synchronously on the main thread with the 400 by 600
					// bounds passed to BitmapLoader.
					imageView.setImageBitmap(BitmapLoader.decodeSampledBitmap(imageUrls.get(position), 400, 600));

				}
				container.addView(imageView, ViewPager.LayoutParams.WRAP_CONTENT, ViewPager.LayoutParams.WRAP_CONTENT);

			}

			return imageView;
		}
	}

	/**
	 * Static, so it holds no reference to the activity; results go back only through the listener.
	 */
	static class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

		public interface OnBitmapLoadedListener {
			void onBitmapLoaded(Bitmap bitmap);
		}

		private OnBitmapLoadedListener listener;

		public BitmapLoadTask(OnBitmapLoadedListener listener) {
			this.listener = listener;
		}

		@Override
		protected Bitmap doInBackground(String... args) {
			// Stays null on any IOException, which onPostExecute treats as "no image".
			Bitmap bitmap = null;
			InputStream in;

			try {
				in = new URL(args[0]).openStream();
				BitmapFactory.Options options = new BitmapFactory.Options();
				// RGB_565 uses 2 bytes per pixel instead of the 4 of ARGB_8888, halving memory at
				// the cost of the alpha channel.
				options.inPreferredConfig = Bitmap.Config.RGB_565;
				bitmap = BitmapFactory.decodeStream(in, null, options);
				in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// A failed load leaves the page blank; the listener is never told about it.
			if (bitmap != null && listener != null)
				listener.onBitmapLoaded(bitmap);
		}
	}
}
