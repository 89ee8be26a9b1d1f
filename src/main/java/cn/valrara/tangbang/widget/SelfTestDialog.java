/*
 * A prompt dialog built on the shared normal-dialog layout, asking the user to take the self test
 * first. Both visible buttons close it, and only the positive one opens SelfTestActivity.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.SelfTestActivity;

/**
 * 还没有做过自测时，看建议前先请用户去做自测
 */
public class SelfTestDialog extends Dialog implements View.OnClickListener {

    public SelfTestDialog(Context context, int theme) {
        super(context, theme);
        // The layout's neutral button and its view are hidden below, leaving positive and negative
        // buttons.
        setContentView(R.layout.dialog_normal_layout);
        ((TextView) findViewById(R.id.title)).setText("提示");
        ((TextView) findViewById(R.id.message)).setText("完成自测后才能获得个性化建议，现在去自测吗？");
        ((TextView) findViewById(R.id.positiveButton)).setText("去自测");
        // Both neutral parts are hidden so only two buttons remain.
        findViewById(R.id.neutralButton).setVisibility(View.GONE);
        findViewById(R.id.neutralview).setVisibility(View.GONE);
        findViewById(R.id.positiveButton).setOnClickListener(this);
        findViewById(R.id.negativeButton).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Dismissed first for either button; the activity starts from the dialog's context.
        dismiss();
        if (v.getId() == R.id.positiveButton) {
            getContext().startActivity(new Intent(getContext(), SelfTestActivity.class));
        }
    }
}
