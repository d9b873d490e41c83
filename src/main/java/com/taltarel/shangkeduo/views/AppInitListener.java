/*
 * Supplies two status-view implementations for the e interface from com.b.a: rL returns an
 * InlineStatusView built from the base_load_data layout, and rM returns a ContainerStatusView that
 * builds its layouts in code. Each stores the click listener passed to its a method and attaches
 * it to its failure views. ContainerStatusView hands each new layout to a com.b.d.a.a_2 object
 * created around the given view. InlineStatusView toggles visibility and height on views it looks
 * up once during setup. In both classes a must run before any other method, because it sets the
 * fields the others dereference.
 */
package com.taltarel.shangkeduo.views;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.b.a.e;
import com.taltarel.shangkeduo.R;

/**
 * 不同网络异常状态的显示,提供定制的方式
 */
public class AppInitListener implements e {
    
    @Override
    public  e.b rL() {
        return new InlineStatusView();
    }
    
    @Override
    public  e.c rM() {
        return new ContainerStatusView();
    }
    
    private class ContainerStatusView implements e.c {
        private com.b.d.a.a_2 stateView;
        private View.OnClickListener clickListener;
        private Context context;

        @Override
        public void a(View view, View.OnClickListener clickListener) {
            // The application context is kept only for the Toast in k; the layouts below take
            // their context from stateView.
            context = view.getContext().getApplicationContext();
            this.clickListener = clickListener;
            this.stateView = new com.b.d.a.a_2(view);
        }
        
        @Override
        public void restore() {
            stateView.sb();
        }

        @Override
        public void rP() {
            
            // Builds a centred vertical column with a ProgressBar above a loading caption placed
            // 12dp below it, then passes the column to stateView.at.
            Context context = stateView.getContext();
            LinearLayout layout = new LinearLayout(context);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setGravity(Gravity.CENTER);
            
            layout.addView(new ProgressBar(context));
            
            TextView loadingText = new TextView(context);
            loadingText.setText("加载中...");
            loadingText.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams paramsText = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            paramsText.setMargins(0, dip2px(context,12), 0, 0);
            layout.addView(loadingText,paramsText);
            stateView.at(layout);
        }

        @Override
        public void k(Exception e) {
            // Only shows a short toast; unlike j, it builds no view and leaves the click listener
            // unused.
            Toast.makeText(context, "网络加载失败",Toast.LENGTH_SHORT).show();
        }
        
        @Override
        public void j(Exception e) {
            //布局里面是一张图片和一段加载失败的文字水平排列
            Context context = stateView.getContext();
            LinearLayout layout = new LinearLayout(context);
            // This padding is in raw pixels, whereas the icon size and text padding go through
            // dip2px, so the outer spacing does not scale with screen density.
            layout.setPadding(10, 20, 10, 20);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.load_err);
            LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams(dip2px(context,28), dip2px(context,28));
            
            layout.addView(imageView,paramsIcon);
            
            TextView loadingText = new TextView(context);
            loadingText.setPadding(dip2px(context,10), 0, 0, 0);
            loadingText.setText("网络加载失败");
            loadingText.setGravity(Gravity.CENTER);

            layout.addView(loadingText);
            // The whole row gets the click listener, not just the caption.
            layout.setOnClickListener(clickListener);
            stateView.at(layout);
        }
        
        @Override
        public void rQ() {
            //布局里面是一张图片和一段暂无数据的文字水平排列
            Context context = stateView.getContext();
            // Builds the same row as j with the same error icon, but with a no-data caption; this
            // row is also clickable through clickListener.
            LinearLayout layout = new LinearLayout(context);
            layout.setPadding(10, 20, 10, 20);
            layout.setOrientation(LinearLayout.HORIZONTAL);
            layout.setGravity(Gravity.CENTER);
            
            ImageView imageView = new ImageView(context);
            imageView.setImageResource(R.drawable.load_err);
            LinearLayout.LayoutParams paramsIcon = new LinearLayout.LayoutParams(dip2px(context,28), dip2px(context,28));
            
            layout.addView(imageView,paramsIcon);
            
            TextView loadingText = new TextView(context);
            loadingText.setText("暂无数据");
            loadingText.setGravity(Gravity.CENTER);
            loadingText.setPadding(dip2px(context,10), 0, 0, 0);

            layout.addView(loadingText);
            layout.setOnClickListener(clickListener);
            stateView.at(layout);
        }
    }

    /**
     * Converts dp to pixels using the display density and rounds to the nearest pixel by adding
     * 0.5 before the int cast truncates; for example, 10dp at density 1.75 gives 17.5 + 0.5 =
     * 18.0, which becomes 18.
     */
    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dpValue * scale + 0.5f);
    }
    
    private class InlineStatusView implements e.b {

        protected View.OnClickListener clickListener;

        protected TextView messageText;
        protected ImageView progressImage;
        protected ImageView errorImage;
        protected LinearLayout container;
        /**
         * Height in pixels given to messageText by rP and j; rN and rO collapse it to 0.
         */
        private int errorHeight = 120;
        @Override
        public void a(e.a_2 stateView, View.OnClickListener clickListener) {

            // Inflated with a null parent, so layout params on the root of base_load_data are not
            // applied; the view is then passed to stateView.aq.
            View base = LayoutInflater.from(stateView.getContentView().getContext()).inflate(R.layout.base_load_data, null);

            ImageView ivErr = (ImageView) base.findViewById(R.id.img_err);
            LinearLayout container = (LinearLayout) base.findViewById(R.id.container);
            ImageView ivProgress = (ImageView) base.findViewById(R.id.img_progress);
            TextView tvMsg = (TextView) base.findViewById(R.id.load_text);
            stateView.aq(base);

            this.messageText = tvMsg;
            this.progressImage = ivProgress;
            this.errorImage = ivErr;
            this.container = container;
            this.clickListener = clickListener;

            // Setup ends in the rN state: everything is hidden and the message has zero height.
            rN();
        }

        /**
         * Collapses everything like rO, but keeps clickListener on the zero-height text, whereas
         * rO removes it.
         */
        @Override
        public void rN() {
            container.setVisibility(View.GONE);
            progressImage.setVisibility(View.GONE);
            errorImage.setVisibility(View.GONE);

            messageText.setText("");
            messageText.setHeight(0);

            messageText.setOnClickListener(clickListener);
        }
        
        /**
         * Reserves errorHeight of blank space with every image hidden and taps disabled.
         */
        @Override
        public void rP() {
            container.setVisibility(View.GONE);
            progressImage.setVisibility(View.GONE);
            errorImage.setVisibility(View.GONE);

            messageText.setText("");
            messageText.setHeight(errorHeight);

            messageText.setOnClickListener(null);
        }

        /**
         * The only state that shows the container and the error icon; it sets the tap-to-retry
         * caption and turns the listener back on.
         */
        @Override
        public void j(Exception e) {
            container.setVisibility(View.VISIBLE);
            progressImage.setVisibility(View.GONE);
            errorImage.setVisibility(View.VISIBLE);

            messageText.setText("加载失败,点击重试");
            messageText.setHeight(errorHeight);

            messageText.setOnClickListener(clickListener);
        }
        
        @Override
        public void rO() {
            container.setVisibility(View.GONE);
            progressImage.setVisibility(View.GONE);
            errorImage.setVisibility(View.GONE);

            messageText.setText("");
            messageText.setHeight(0);

            messageText.setOnClickListener(null);
        }
    }
}
