/*
 * Hosts PublicTopicFragment as the whole screen, building it from extras that one of the two start
 * helpers puts on the intent. createFragment reads those extras. A type of 0, which is also what a
 * missing key yields, produces no fragment. Otherwise the draft flag chooses between the two
 * newInstance variants. Back presses and regained window focus are then forwarded to the fragment,
 * which owns the exit handling and a guide popup.
 */
package cn.valrara.tangbang.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Menu;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.PublicTopicFragment;

import com.support.libs.activity.BaseActivity;
import com.support.libs.fragment.BaseFragment;

import java.util.ArrayList;

public class PublishForumActivity extends BaseActivity {

    protected BaseFragment mFragment;
    private int type;
    private int curLabel;
    private boolean isFromDraft = false;

    /**
     * Launches for request code 100 without the draft extra, so createFragment reads is_form_draft
     * as false and uses the seven-argument factory.
     */
    public static void start(Activity activity, int type, int label, String articleId, String categoryId, String title, String text, ArrayList<String> list){
        Intent intent = new Intent(activity, PublishForumActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("label", label);
        intent.putExtra("id", articleId);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("category_id", categoryId);
        intent.putStringArrayListExtra("images", list);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Draft variant of the launcher. The key "is_form_draft" is spelled the same way here and in
     * createFragment, and the two must stay in step.
     */
    public static void start(Activity activity, int type, int label, String articleId, String categoryId, String title, String text, ArrayList<String> list, boolean isFormDraft){
        Intent intent = new Intent(activity, PublishForumActivity.class);
        intent.putExtra("type", type);
        intent.putExtra("label", label);
        intent.putExtra("id", articleId);
        intent.putExtra("title", title);
        intent.putExtra("text", text);
        intent.putExtra("category_id", categoryId);
        intent.putExtra("is_form_draft", isFormDraft);
        intent.putStringArrayListExtra("images", list);
        activity.startActivityForResult(intent, 100);
    }

    @Override
    protected Fragment createFragment() {

        // The intent must carry extras, as both start helpers ensure, because Intent.getExtras
        // returns null when there are none.
        Bundle bundle = getIntent().getExtras();
        type = bundle.getInt("type");

        if (type == 0) {
            return null;
        }

        String articleId = bundle.getString("id");
        String categoryId = bundle.getString("category_id");
        curLabel = bundle.getInt("label");
        ArrayList<String> list = bundle.getStringArrayList("images");
        String text = bundle.getString("text");
        String title = bundle.getString("title");
        isFromDraft = bundle.getBoolean("is_form_draft");
        // Only a true draft flag uses the eight-argument factory. A false flag uses the
        // seven-argument one.
        if(isFromDraft){
            mFragment = PublicTopicFragment.newInstance(type,articleId,categoryId,curLabel,title,text,list,isFromDraft);
        }else {
            mFragment = PublicTopicFragment.newInstance(type,articleId,categoryId,curLabel,title,text,list);
        }
        return mFragment;
    }

    @Override
    public int getLayoutResource() {
        return R.layout.base_activity_no_toolbar_layout;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        // The default back handling is not invoked here, so leaving the screen is up to
        // PublicTopicFragment.onBackPressed. With no fragment (type 0), back does nothing.
        if(mFragment != null && mFragment instanceof PublicTopicFragment){
            ((PublicTopicFragment) mFragment).onBackPressed();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs every time the window regains focus, so showGuidePopupWindow can be called
        // repeatedly. The cast holds because createFragment only ever assigns a
        // PublicTopicFragment.
        if(hasFocus && mFragment != null){
            ((PublicTopicFragment) mFragment).showGuidePopupWindow();
        }
    }
}
