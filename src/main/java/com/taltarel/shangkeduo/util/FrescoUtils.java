/*
 * Fresco helpers that point a SimpleDraweeView at a URL with a decode-size hint, and that change
 * how the loaded image is scaled inside the view.
 */
package com.taltarel.shangkeduo.util;

import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeController;
import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

public class FrescoUtils {

    public static void loadImage(SimpleDraweeView imageView, String url, int width, int height) {
        // A null or empty URL leaves the view's current controller and image untouched.
        if (!TextUtils.isEmpty(url)) {
            ImageRequest imageRequest = ImageRequestBuilder
                    .newBuilderWithSource(Uri.parse(url))
                    .setResizeOptions(new ResizeOptions(width, height))
                    .build();
            PipelineDraweeController controller = (PipelineDraweeController) Fresco.newDraweeControllerBuilder()
                    .setOldController(imageView.getController())
                    .setImageRequest(imageRequest)
                    .build();
            imageView.setController(controller);
        }
    }

    /**
     * 将SimpleDraweeView的ScaleType设置为FIT_XY
     */
    public static void setFitXY(SimpleDraweeView imageView) {
        setScaleType(imageView, ScalingUtils.ScaleType.FIT_XY);
    }

    /**
     * 设置SimpleDraweeView的ScaleType
     */
    public static void setScaleType(SimpleDraweeView imageView, ScalingUtils.ScaleType scaleType) {
        // This changes only the actual image's scaling, not placeholder or failure images.
        imageView.getHierarchy().setActualImageScaleType(scaleType);
    }

}
