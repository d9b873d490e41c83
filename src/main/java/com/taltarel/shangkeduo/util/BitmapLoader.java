/*
 * Loads a local image file into an ImageView on a background AsyncTask, decoding it with a
 * power-of-two sample size so it is no larger than needed. A TaskDrawable showing the default
 * image goes into the view first and weakly holds the task, so the view's current drawable records
 * which task it waits for, while the task weakly holds the view. When decoding ends, the bitmap is
 * shown only if the view still holds that same task. Starting a new load for a view cancels the
 * task it holds unless shouldLoad matches it.
 */
package com.taltarel.shangkeduo.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.WeakReference;

/**
 * 加载上传头像的图片并缩放
 */
public class BitmapLoader {

    /**
     * Width and height travel as strings because the task's params are String varargs. loadBitmap
     * parses them back in the order path, width, height.
     */
    public static void loadImage(Context context, ImageView imageView, String path, int width, int height, Bitmap defaultImage){
    	// 判断待加载图片是否已在加载，true：待加载且未加载；false：未待加载或待加载且已加载
        if (shouldLoad(path, imageView)) {
        	// 创建新的图片加载任务
            BitmapLoadTask task = new BitmapLoadTask(imageView);
            // 创建待加载图片的 Drawable，传入默认图片
            TaskDrawable taskDrawable = new TaskDrawable(context.getResources(), defaultImage, task);
            // 设置默认图片
            imageView.setImageDrawable(taskDrawable);
            // 开始加载
            task.execute(path, String.valueOf(width), String.valueOf(height));
        }
    }

    /**
     * 先只解析图片尺寸计算采样率，再按采样率解码图片
     */
    public static Bitmap decodeSampledBitmap(String path, int width, int height) {
        Bitmap bitmap = null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // 只解析图片信息
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set, this call allocates no pixels and returns null; it only
        // fills outWidth and outHeight. Those stay -1 if the file cannot be decoded, which leads
        // to a sample size of 1.
        bitmap = BitmapFactory.decodeFile(path, options);
        // 动态计算图片压缩比
        options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
        // 解析核心内容
        options.inJustDecodeBounds = false;
        // Returns null when the file is missing or is not a decodable image.
        bitmap = BitmapFactory.decodeFile(path, options);
        return bitmap;
    }

    /**
     * @param outWidth 图片的原生长度
     * @param outHeight 图片的原生高度
     * @param reqWidth 要加载的图片长度
     * @param reqHeight 要加载的图片高度
     * @return 图片重采样率
     */
    public static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
    	// 初始值为 1，表示图片不压缩，压缩比为 1:1
        int sampleSize = 1;
        // 原生高度或原生长度大于要求值，才进入压缩，否则图片维持原状不压缩
        if (outHeight > reqHeight || outWidth > reqWidth) {
            // Halving first means the loop keeps doubling only while the next larger decode would
            // still exceed both requested sides. For example, 4000x3000 into 500x500 halves to
            // 2000x1500: sampleSize 1 passes (1500>500, 2000>500) and becomes 2, 2 passes (750,
            // 1000) and becomes 4, 4 fails (375). The result is 4, so the decode is 1000x750.
            int halfWidth = outWidth / 2;
            int halfHeight = outHeight / 2;
            // 满足高度的最小压缩比或者满足宽度的最小压缩比，直接return
            while ((halfHeight / sampleSize) > reqHeight && (halfWidth / sampleSize) > reqWidth) {
                sampleSize *= 2;
            }
        }
        return sampleSize;
    }

    /**
     * 判断 imageView 中既定的 BitmapLoadTask 是否和即将加载的 BitmapLoader 是同一个任务，是：不需要重复加载
     */
    private static boolean shouldLoad(String path, ImageView imageView) {
        boolean shouldLoad = true;
        // getLoadTask returns null once a finished load has replaced the TaskDrawable with a plain
        // bitmap, so a later call for the same view loads again.
        BitmapLoadTask task = getLoadTask(imageView);
        if (task != null) {
            String taskPath = task.path;
            if (taskPath.equals("") || taskPath != path) {
                // A cancelled AsyncTask does not deliver its result through onPostExecute, so the
                // older request cannot overwrite the view.
                task.cancel(true);
            } else {
                shouldLoad = false;
            }
        }
        return shouldLoad;
    }

    /**
     * 获取 ImageView 中既定的 Task，表明该 Task 在之前已经 Load 完成或正在 Loading
     */
    private static BitmapLoadTask getLoadTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof TaskDrawable) {
                TaskDrawable taskDrawable = (TaskDrawable) drawable;
                return taskDrawable.getTask();
            }
        }
        return null;
    }

    /**
     * 持有加载任务的 Drawable
     */
    static class TaskDrawable extends BitmapDrawable {
        /**
         * The reference is weak so the placeholder shown in the view does not keep a finished or
         * cancelled task alive.
         */
        private final WeakReference<BitmapLoadTask> taskRef;

        public TaskDrawable(Resources res, Bitmap bitmap, BitmapLoadTask task) {
            super(res, bitmap);
            // 弱引用
            taskRef = new WeakReference<BitmapLoadTask>(task);
        }
        public BitmapLoadTask getTask() {
            // Returns null once the task has been collected, which getLoadTask then treats as no
            // task.
            return taskRef.get();
        }
    }

    static class BitmapLoadTask extends AsyncTask<String, Integer, Bitmap> {

    	// ImageView 的弱引用
        private final WeakReference<ImageView> imageViewRef;
        /**
         * Starts empty and is set from params[0] when loading begins on the background thread.
         */
        public String path = "";

        public BitmapLoadTask(ImageView imageView) {
            // The reference is weak so a running task does not keep a discarded view, and its
            // activity, in memory. get() may then return null in onPostExecute.
            imageViewRef = new WeakReference<ImageView>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            return loadBitmap(params);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
        	// 任务已取消则不显示结果
            if (isCancelled()) {
                bitmap = null;
            }
            if (imageViewRef != null && bitmap != null) {
            	// 获取图片视图
                ImageView imageView = imageViewRef.get();
                // 判断图片视图当前的任务是否为本任务
                BitmapLoadTask task = getLoadTask(imageView);
                // Identity check: only the task that the view's TaskDrawable still refers to may
                // draw, so a slower earlier task cannot replace a newer image. setImageBitmap also
                // removes the TaskDrawable from the view.
                if (this == task && imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }

        protected Bitmap loadBitmap(String... params) {
            path = params[0];
            int width = Integer.valueOf(params[1]);
            int height = Integer.valueOf(params[2]);
            return decodeSampledBitmap(path, width, height);
        }
    }
}
