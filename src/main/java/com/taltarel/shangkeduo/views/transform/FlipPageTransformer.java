/*
 * Flips pages around their vertical axis while a ViewPager scrolls, and offsets each page's slide
 * so the turning page stays in place. Pages more than one page width away are hidden. For the
 * others, the offset sets the rotation, the translation and whether the page shows.
 */
package com.taltarel.shangkeduo.views.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 轮播 图片反转
 */
public class FlipPageTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View view, float position) {
        if (position < -1){
            view.setAlpha(0);
        }else if (position <= 0) {
            // A page to the left stays visible until it has turned past 90 degrees; at position
            // -0.5, 180 * -0.5 gives -90.
            if (position < -0.5){
                view.setAlpha(0);
            }else {
                view.setAlpha(1);
            }
            if (position == 0){
                view.setRotationY(0);
            }else {
                view.setRotationY(180 * position);
            }
            view.setTranslationX(-view.getWidth() * position);

        }else if (position <= 1){
            // A page to the right that is half a page or more away has turned 90 degrees or more,
            // so it is hidden.
            if (position >= 0.5){
                view.setTranslationX(view.getWidth() * position);
                view.setAlpha(0);
            }else {
                //向左慢移
                view.setTranslationX(-view.getWidth() * position);
                view.setAlpha(1);
            }
            // position 0.25 gives a 45 degree turn.
            view.setRotationY(180 * position);
        }
        else {
            view.setAlpha(0);
        }
    }
}
