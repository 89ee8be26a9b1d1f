/*
 * Shows a small menu of a user's forum post lists. setupView reads the userId extra, finishes if
 * it is empty, and sets mSelf when that id is the signed-in user's. initViews then labels three
 * rows as the viewer's own lists or another user's, and the title follows the same choice. Each
 * row opens FragmentTitleActivity with its own ID value and the shown user's id.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.activity.BaseActivity;

public class UserTopicActivity extends BaseActivity implements View.OnClickListener {

    private String mUserId;
    /**
     * True only when the shown user id equals the signed-in user's id; it picks both the row
     * labels and the page title.
     */
    private boolean mSelf;

    private TextView tv_0;
    private TextView tv_1;
    private TextView tv_2;
    private TextView tv_3;

    @Override
    public int getLayoutResource() {
        return R.layout.activity_user_topic;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_0:
                // Each row passes a different fixed ID (5 for layout_0, 3 for layout_1, 6 for
                // layout_2) together with the shown user's id rather than the viewer's.
                startActivity(new Intent(this,FragmentTitleActivity.class).putExtra("ID", 5).putExtra("user_id", mUserId));
                break;
            case R.id.layout_1:
                startActivity(new Intent(this,FragmentTitleActivity.class).putExtra("ID", 3).putExtra("user_id", mUserId));
                break;
            case R.id.layout_2:
                startActivity(new Intent(this,FragmentTitleActivity.class).putExtra("ID", 6).putExtra("user_id", mUserId));
                break;
            case R.id.action_image_left:
                finish();
                break;
        }
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        mUserId = getIntent().getStringExtra("userId");
        // A null or empty id closes the screen before any view is set up or any listener is
        // attached.
        if (TextUtils.isEmpty(mUserId)) {
            finish();
        } else {
            mUserId = getIntent().getStringExtra("userId");
            // Comparing with the signed-in user's id decides between first-person and third-person
            // wording on this page.
            mSelf = TextUtils.equals(mUserId, UserManager.getUserId());
            // labels depend on mSelf, so it must be known first
            initViews();
            setTitleText(mSelf ? "我的论坛" : "Ta的帖子");
        }
    }

    /**
     * Attaches this activity as the click listener for the three rows, then picks first-person
     * labels when mSelf is true and third-person labels otherwise.
     */
    private void initViews() {
        tv_0 = (TextView) findViewById(R.id.tv_0);
        tv_1 = (TextView) findViewById(R.id.tv_1);
        tv_2 = (TextView) findViewById(R.id.tv_2);
        findViewById(R.id.layout_0).setOnClickListener(this);
        findViewById(R.id.layout_1).setOnClickListener(this);
        findViewById(R.id.layout_2).setOnClickListener(this);

        if (!mSelf) {
            tv_0.setText("Ta发表的帖子");
            tv_1.setText("Ta收藏的帖子");
            tv_2.setText("Ta参与的帖子");
        } else {
            tv_0.setText("我发表的帖子");
            tv_1.setText("我收藏的帖子");
            tv_2.setText("我参与的帖子");
        }
    }
}
