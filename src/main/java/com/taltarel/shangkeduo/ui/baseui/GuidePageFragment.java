/*
 * Shows one guide image per fragment instance. newInstance stores the drawable resource id in the
 * arguments bundle, onCreate reads it back into guideResId, and onCreateView inflates the page
 * layout and sets that image on it. Keeping the id in the arguments lets the framework rebuild the
 * fragment with the same image.
 */
package com.taltarel.shangkeduo.ui.baseui;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.taltarel.shangkeduo.R;

public class GuidePageFragment extends Fragment {

    public static GuidePageFragment newInstance(int guidePageResId) {
        GuidePageFragment guidePageFragment = new GuidePageFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("guidePageResId", guidePageResId);
        guidePageFragment.setArguments(bundle);
        return guidePageFragment;
    }

    private int guideResId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before onCreateView, so guideResId is set before the image is applied. It expects
        // newInstance to have supplied the arguments, since getArguments() is null when none were
        // set.
        guideResId = getArguments().getInt("guidePageResId");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_guidepage, container, false);
        ImageView ivGuide = (ImageView) view.findViewById(R.id.iv_guide);
        ivGuide.setImageResource(guideResId);
        return view;
    }

}
