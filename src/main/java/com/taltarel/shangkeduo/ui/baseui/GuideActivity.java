/*
 * Runs the first-launch guide: a swipeable pager with a dot indicator. On create it skips straight
 * to MainActivity once the stored guide flag matches the guide_id resource. Reaching the page at
 * index 1 records that flag and then branches on the stored login flag. If logged in it goes to
 * SplashActivity. Otherwise it hides the indicator, locks paging and fades in the login layout.
 * The login button, or a tap on the shown login layout, opens MainActivity and finishes this
 * screen.
 */
package com.taltarel.shangkeduo.ui.baseui;

import android.animation.ObjectAnimator;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.adapter.GuidePagerAdapter;
import com.taltarel.shangkeduo.util.SpUtils;
import com.taltarel.shangkeduo.ui.MainActivity;
import com.taltarel.shangkeduo.views.scrollview.CirclePageIndicator;
import com.taltarel.shangkeduo.views.scrollview.ScrollViewPager;

import java.util.Timer;
import java.util.TimerTask;

public class GuideActivity extends AppCompatActivity implements
		ViewPager.OnPageChangeListener, View.OnClickListener {

	private ScrollViewPager guideViewPager;
	private CirclePageIndicator pageIndicator;
	private View loginLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		// Views are wired before the skip check, so goToMain runs on a fully built screen and then
		// finishes it.
		initViews();

		// 判断引导页是否已读
		if (SpUtils.get("GUIDE_ID").equals(
				getResources().getString(R.string.guide_id))) {
			goToMain();
		}

	}

	private void initViews() {

		guideViewPager = (ScrollViewPager) findViewById(R.id.viewpager_guide);
		GuidePagerAdapter adapter = new GuidePagerAdapter(
				getSupportFragmentManager());
		guideViewPager.setAdapter(adapter);
		pageIndicator = (CirclePageIndicator) findViewById(R.id.indicator_guide);
		pageIndicator.setViewPager(guideViewPager);
		// Page changes reach onPageSelected through this registration on the indicator, not
		// through a listener on the pager itself.
		pageIndicator.setOnPageChangeListener(this);

		loginLayout = findViewById(R.id.layout_login);
		findViewById(R.id.btn_login).setOnClickListener(this);
		loginLayout.setOnClickListener(this);

	}

	@Override
	public void onPageScrollStateChanged(int state) {

	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {

		// Index 1 is the page that marks the guide as read; selecting index 0 only restores the
		// indicator.
		if (position == 1) {

			// 已读引导页
			SpUtils.putString("GUIDE_ID", getResources()
					.getString(R.string.guide_id));

			// 已登录
			if (SpUtils.get("LOGIN_ID").equals(
					getResources().getString(R.string.login_id))) {
				startActivity(new Intent(this, SplashActivity.class));
				finish();
			} else {
				pageIndicator.setVisibility(View.GONE);
				// Paging is switched off so the user cannot swipe away while the login layout is
				// up.
				guideViewPager.setCanScroll(false);
				startLoginFadeIn();
			}

		} else {

			// With the login layout hidden and the indicator already visible there is nothing to
			// restore, so the method returns.
			if (!loginLayout.isShown() && pageIndicator.isShown())
				return;

			pageIndicator.setVisibility(View.VISIBLE);
			loginLayout.setVisibility(View.GONE);

		}

	}

	private void startLoginFadeIn() {

		// The Handler is created on the main thread, so handleMessage runs there even though the
		// message is sent from the Timer thread.
		final Handler handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					// Alpha is zeroed before the layout becomes visible so it does not appear
					// fully opaque for a frame before the 500 ms fade starts.
					loginLayout.setAlpha(0f);
					loginLayout.setVisibility(View.VISIBLE);
					ObjectAnimator animator = ObjectAnimator.ofFloat(
							loginLayout, "alpha", 0f, 1f);
					animator.setDuration(500);
					animator.start();
				}
			};
		};

		final Timer timer = new Timer();
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				handler.sendEmptyMessage(1);
				// The timer cancels itself after its single run so its background thread ends.
				timer.cancel();
			}
		};

		timer.schedule(timerTask, 0);

	}

	@Override
	public void onClick(View view) {

		switch (view.getId()) {

		case R.id.layout_login:
			// A tap on the layout counts only while it is shown, so the login layout is not a
			// shortcut to main before the fade.
			if (loginLayout.isShown())
				goToMain();
			break;

		case R.id.btn_login:
			goToMain();
			break;

		}

	}

	private void goToMain() {

		Intent i = new Intent(this, MainActivity.class);
		// CLEAR_TOP brings back an existing MainActivity instance and closes anything above it, if
		// one is already on the stack.
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(i);
		finish();

	}

}
