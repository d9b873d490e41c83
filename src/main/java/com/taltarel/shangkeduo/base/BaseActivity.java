/*
 * Gives every screen the same shell. setContentView(int) loads activity_base, looks up the title
 * bar and progress views, and inflates the page layout into base_content. The title text follows
 * the activity title through onTitleChanged. The right-hand text and icon buttons stay hidden
 * until setSecondTitle or setTitleImage shows them. The title and progress methods use fields set
 * by setContentView(int), so they must only run after it.
 */
package com.taltarel.shangkeduo.base;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;

/**
 * 带标题栏和加载进度的Activity基类：页面布局放在标题栏下方，进度条默认显示，由子类调用hideProgress隐藏
 */
public abstract class BaseActivity extends AppCompatActivity {

    private TextView titleText;
    private TextView secondTitleText;
    private ImageView titleImage;
    private View progressView;

    @Override
    public void setContentView(int layoutResID) {
        // Only this int overload wraps the page; setContentView(View) and the other overloads go
        // straight to the superclass, with no title bar or progress.
        super.setContentView(R.layout.activity_base);
        titleText = (TextView) findViewById(R.id.base_title);
        secondTitleText = (TextView) findViewById(R.id.base_second_title);
        titleImage = (ImageView) findViewById(R.id.base_title_image);
        progressView = findViewById(R.id.base_progress);
        ViewGroup content = (ViewGroup) findViewById(R.id.base_content);
        // Added under the progress bar, so the bar stays on top of the page.
        content.addView(getLayoutInflater().inflate(layoutResID, content, false), 0);
        // Set here as well, because a title given before setContentView reaches onTitleChanged
        // while titleText is still null.
        titleText.setText(getTitle());
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * 标题栏右侧的文字按钮
     */
    public void setSecondTitle(String text, View.OnClickListener listener) {
        secondTitleText.setText(text);
        secondTitleText.setVisibility(View.VISIBLE);
        secondTitleText.setOnClickListener(listener);
    }

    /**
     * 标题栏右侧的图标按钮
     */
    public void setTitleImage(int drawableRes, View.OnClickListener listener) {
        titleImage.setImageResource(drawableRes);
        titleImage.setVisibility(View.VISIBLE);
        titleImage.setOnClickListener(listener);
    }

    public void showProgress() {
        progressView.setVisibility(View.VISIBLE);
    }

    public void hideProgress() {
        progressView.setVisibility(View.GONE);
    }

    public View findView(int id) {
        return findViewById(id);
    }
}
