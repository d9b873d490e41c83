package com.taltarel.shangkeduo.views.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

/**
 * 页面缩放效果
 */
public class ZoomPageTransformer implements ViewPager.PageTransformer {

   /**
    * Smallest scale a page reaches when fully off to the right; it is shared by all instances.
    */
   private  static float minScale = 0.75f;
    @Override
    public void transformPage(View view, float position) {
        float full = 1 ;
        int w = view.getWidth();
        // position is the page offset in page widths: 0 centred, -1 one page left, 1 one page right.
        if (position < -1){
            view.setAlpha(0);
        }else if (position <= 0) {
            view.setAlpha(1);
            view.setTranslationX(0);
            //摸层缩放
            view.setScaleX(full);
            view.setScaleY(full);
        }else if (position <= 1){
            //在滑动过程中
            view.setAlpha(full - position);
            //向左慢移
            view.setTranslationX(-w * position);
            // position 0.5 gives 0.75 + 0.25 * 0.5 = 0.875.
            float scale = minScale +
                    (full - minScale) * (full - Math.abs(position));
            view.setScaleX(scale);//缩放设置
            view.setScaleY(scale);
        }
        else {
            view.setAlpha(0);
        }
    }
}
