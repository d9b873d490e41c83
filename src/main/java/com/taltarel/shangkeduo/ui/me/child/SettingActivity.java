/*
 * Settings screen that shows the app version and the size of the app directory on disk, and offers
 * two actions that each ask for confirmation first: wiping that directory and logging out.
 * onCreate binds the views and starts CacheSizeTask, which sums sizes off the main thread with
 * computeSize and writes the formatted total into cacheSizeText. The clear-cache confirmation
 * calls deleteRecursively on the same directory and resets the label. The logout confirmation
 * removes three stored user keys and every StoreAddDetail row, then restarts at SplashActivity in
 * a fresh task.
 */
package com.taltarel.shangkeduo.ui.me.child;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.taltarel.shangkeduo.R;
import com.taltarel.shangkeduo.base.BaseActivity;
import com.taltarel.shangkeduo.retrofit.bean.StoreAddDetail;
import com.taltarel.shangkeduo.ui.baseui.SplashActivity;
import com.taltarel.shangkeduo.util.AppUtils;
import com.taltarel.shangkeduo.util.PathUtils;
import com.taltarel.shangkeduo.util.ResourceUtils;
import com.taltarel.shangkeduo.util.SpUtils;
import com.taltarel.shangkeduo.views.dialog.MessageDialog;

import java.io.File;

import org.litepal.crud.DataSupport;

public class SettingActivity extends BaseActivity implements View.OnClickListener {

    private LinearLayout clearCacheLayout;
    private LinearLayout logoutLayout;
    private TextView cacheSizeText;
    private TextView versionText;

    @Override
    public void setContentView(View view) {
        super.setContentView(view);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);

        // The layout has to be set before the findView calls below, which look up views inside it.
        setContentView(R.layout.activity_setting);
        hideProgress();
        setTitle(ResourceUtils.getResources().getString(R.string.activity_setting));
        versionText = (TextView) findView(R.id.version_text);
        cacheSizeText = (TextView) findView(R.id.cacheSize_text);
        clearCacheLayout = (LinearLayout) findView(R.id.clearCache_layout);
        logoutLayout = (LinearLayout) findView(R.id.logout_layout);

        clearCacheLayout.setOnClickListener(this);
        logoutLayout.setOnClickListener(this);

        // Concatenating an empty string turns the version into text whatever type getVersion
        // returns; setText with a plain int would be read as a string resource id.
        versionText.setText(AppUtils.getVersion()+"");


        new CacheSizeTask().execute();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.clearCache_layout:

                final MessageDialog clearDialog = new MessageDialog(this);
                clearDialog.setMessageRes(R.string.is_clear_cache);

                clearDialog.setButtonListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // The whole app directory is deleted, and the label is set straight to
                        // zero rather than recomputed.
                        clearDialog.dismiss();
                        File file = new File(PathUtils.getAppDir());
                        deleteRecursively(file);
                        cacheSizeText.setText("0.00KB");
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        clearDialog.dismiss();
                    }
                });

                clearDialog.show();

                break;
            case R.id.logout_layout:

                final MessageDialog logoutDialog = new MessageDialog(this);
                logoutDialog.setButtonListeners(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        logoutDialog.dismiss();
                        //清空原来的
                        SpUtils.remove("USER_ID");
                        SpUtils.remove("USER_SIGN");
                        SpUtils.remove("USER_IS_PUBLIC_STORE");
                        DataSupport.deleteAll(StoreAddDetail.class);
                        Intent intent = new Intent(SettingActivity.this, SplashActivity.class);
                        // NEW_TASK together with CLEAR_TASK drops every activity in the current
                        // task, so Back from the splash screen cannot return here.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(intent);
                        finish();
                    }
                }, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        logoutDialog.dismiss();
                    }
                });
                logoutDialog.setMessageText("确定退出登录吗?");
                logoutDialog.show();
                break;
        }
    }

    /**
     * Deletes depth-first, children before their directory, because File.delete fails on a
     * non-empty directory. Only the top-level result is returned, and a path that is neither a
     * file nor a directory gives false.
     */
    private boolean deleteRecursively(File file){

        boolean isDeleteSuccess = false;

        if(file.isFile()){

            isDeleteSuccess = file.delete();
        }else if(file.isDirectory()){
            File[] files = file.listFiles();


            for(File child:files){

                deleteRecursively(child);
            }


            isDeleteSuccess = file.delete();
        }

        return isDeleteSuccess;
    }

    private class CacheSizeTask extends AsyncTask<Void,Void,Long>{

        @Override
        protected Long doInBackground(Void... params) {

            return computeSize( new File(PathUtils.getAppDir()) );
        }

        @Override
        protected void onPostExecute(Long size) {
            super.onPostExecute(size);

            // Sizes under 1 MiB are shown in KB and larger ones in MB, both to two decimals; for
            // example, 1536 bytes gives 1.50KB and 3145728 bytes gives 3.00MB.
            String showSize = size < 1024 * 1024 ? String.format("%.2fKB",((double)size/1024)) : String.format("%.2fMB",((double)size/1024/1024));

            cacheSizeText.setText(showSize);
        }
    }

    /**
     * Recursive sum of file lengths: a missing path counts as 0, and directories add only what
     * their files add.
     */
    private long computeSize(File file){

        long size = 0;

        if (file.exists()) {

            if (file.isDirectory()) {

                File[] files = file.listFiles();

                for (File f : files) {

                    size += computeSize(f);
                }

            } else {

                size += file.length();
            }
        }

        return size;
    }
}
