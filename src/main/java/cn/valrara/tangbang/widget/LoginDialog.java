/*
 * Shows a login prompt whose left button only closes it and whose right button closes it and opens
 * LoginNewActivity. The activity is started from the Context given to the constructor. Both
 * constructors apply the same cancel-on-outside-touch setup, and onCreate inflates the layout
 * before attaching the shared click handler.
 */
package cn.valrara.tangbang.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.activity.LoginNewActivity;

public class LoginDialog extends Dialog {
    private Context context;
    /**
     * One listener serves both buttons, told apart by view id; a click from any other id does
     * nothing.
     */
    View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.btn_left:
					LoginDialog.this.dismiss();
					break;
				case R.id.btn_right:
					LoginDialog.this.dismiss();
					Intent login = new Intent(context, LoginNewActivity.class);
					context.startActivity(login);
					break;
			}
		}
	};

    public LoginDialog(Context context) {
        super(context);
        this.context = context;
        init();
    }

    public LoginDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
        init();
    }

    private void init() {
        setCanceledOnTouchOutside(true);
        setCancelable(true);
    }

    private void initValues() {

    }

    private void initViews() {
    	findViewById(R.id.btn_left).setOnClickListener(onClickListener);
    	findViewById(R.id.btn_right).setOnClickListener(onClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_login);
        initViews();
        initValues();
    }
}
