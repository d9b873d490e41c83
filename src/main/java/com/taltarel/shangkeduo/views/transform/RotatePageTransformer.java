/*
 * Tilts pages like a fan around their bottom-centre point while a ViewPager scrolls, at 20 degrees
 * per page width of offset. Pages more than one page away have their rotation set back to zero.
 * All changes are made through ViewHelper.
 */
package com.taltarel.shangkeduo.views.transform;

import android.support.v4.view.ViewPager;
import android.view.View;

import com.nineoldandroids.view.ViewHelper;

/**
 * 轮播 图片旋转
 */
public class RotatePageTransformer implements ViewPager.PageTransformer {

   /**
    * Shared by every call; it holds only the angle of the page most recently transformed.
    */
   private  float rotation;
    @Override
    public void transformPage(View view, float position) {
            if (position < -1){
                ViewHelper.setRotation(view, 0);
            }else if (position<= 1){
                if (position < 0) {
                    rotation = 20 * position;
                    ViewHelper.setPivotX(view, view.getMeasuredWidth() * 0.5F);
                    ViewHelper.setPivotY(view, view.getMeasuredHeight() * 1.0F);
                    // position -0.5 gives -10 degrees.
                    ViewHelper.setRotation(view, rotation);
                } else {
                    // Uses the same pivot and the same 20-degrees-per-page rule as the left side,
                    // so position 1 gives 20 degrees.
                    rotation = 20 * position;
                    ViewHelper.setPivotX(view, view.getMeasuredWidth() * 0.5F);
                    ViewHelper.setPivotY(view, view.getMeasuredHeight() * 1.0F);
                    ViewHelper.setRotation(view, rotation);
                }
            }else {
                ViewHelper.setRotation(view, 0);
            }
    }
}
