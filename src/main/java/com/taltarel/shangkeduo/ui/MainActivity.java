/*
 * Hosts the three main tabs. A TabNavigateLayout reports selections, and each new selection swaps
 * a fresh fragment into the container. onCreate sets the layout and status bar color, then init
 * reads the intent extra, wires the tab listener, selects the first tab and creates the Handler
 * used for back handling. A back press closes the screen only when a second press follows within
 * three seconds.
 */
package com.taltarel.shangkeduo.ui;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Toast;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.ui.agency.AgencyFragment;
import com.taltarel.shangkeduo.ui.business.BusinessListFragment;
import com.taltarel.shangkeduo.ui.me.MeFragment;
import com.taltarel.shangkeduo.util.ResourceUtils;
import com.taltarel.shangkeduo.util.StatusBarUtils;
import com.taltarel.shangkeduo.views.tabNavigateLayout.TabNavigateLayout;

public class MainActivity extends AppCompatActivity implements TabNavigateLayout.OnItemSelectedListener {

    private TabNavigateLayout navigateLayout;

    /**
     * -1 means no tab is shown yet, so the first selection always differs and builds a fragment.
     */
    private int selectedPosition = -1;

    private int backPressCount = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        StatusBarUtils.setStatusBarColor(this, ResourceUtils.getColor(R.color.colorPrimary), 0);
        init();
    }

    private void init() {
        readIntentExtras();
        navigateLayout = (TabNavigateLayout) findViewById(R.id.tnl_main_nav);
        navigateLayout.setOnItemSelectedListener(this);
        if (selectedPosition == -1) {
            navigateLayout.setSelectedPosition(0);
        } else {
            navigateLayout.setSelectedPosition(selectedPosition);
        }

        // onBackPressed posts to this handler, so it must exist before the first back press.
        handler = new Handler();
        if (reconnect) {

        }
    }

    private boolean reconnect;

    private void readIntentExtras() {
        // Reads true when the extra is absent.
        reconnect = getIntent().getBooleanExtra("EXTRA_RECONNECT", true);
    }

    @Override
    public void onItemSelected(View v, final int position) {
        // Tapping the tab already shown does nothing, so its fragment keeps its state; a position
        // outside 0 to 2 changes no fragment but is still recorded.
        if (selectedPosition != position) {
            switch (position) {
                case 0:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.rl_main_container, new BusinessListFragment(), "tag_GroupFragment").commit();
                    break;
                case 1:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.rl_main_container, new AgencyFragment()).commit();
                    break;
                case 2:
                    getSupportFragmentManager().beginTransaction()
                            .replace(R.id.rl_main_container, new MeFragment()).commit();
                    break;
            }
            selectedPosition = position;
        }
    }

    private Handler handler;

    @Override
    public void onBackPressed() {
        // Example: the first press makes the count 1, shows the toast and schedules a reset in
        // 3000 ms. A second press before the reset makes it 2 and finishes the activity. After the
        // reset, the next press counts as 1 again.
        ++backPressCount;
        if (backPressCount == 2) {
            super.onBackPressed();
        } else {
            Toast.makeText(this, R.string.leave_skd_app, Toast.LENGTH_SHORT).show();
            if (backPressCount == 1) {
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        backPressCount = 0;
                    }
                }, 3 * 1000);
            }
        }
    }
}
