/*
 * Shows the fixed rules text for the post ranking page; setupView looks up the rule_content view
 * and fills it with RULE rendered from HTML.
 */
package cn.valrara.tangbang.activity;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.support.libs.activity.BaseActivity;

public class TopicRuleActivity extends BaseActivity {

    /**
     * Written as HTML, so the br tags become line breaks only because setupView passes it through
     * Html.fromHtml rather than setting it as plain text.
     */
    private static final String RULE = "1. 该页显示的是被推荐的精华帖，按帖子被分享的数目进行排名;<br/>" +
            " 2. 进入过排行榜的文章均可以得到奖励积分20/次;<br/>" +
            "3. 每月分享数达到前十名的用户还有意外惊喜哦，敬请关注我们的公告贴。（助力他人也是一种美德，快去分享吧）";

    @Override
    public int getLayoutResource() {
        return R.layout.activity_topic_rule_layout;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        // The base setup runs first, before the rule view is looked up and filled.
        super.setupView();

        TextView ruleTextView = (TextView) findViewById(R.id.rule_content);
        ruleTextView.setText(Html.fromHtml(RULE));
    }
}
