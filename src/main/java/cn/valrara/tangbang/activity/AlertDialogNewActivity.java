/*
 * Shows a one-button message dialog. It takes its title from the "Title" extra and its text from
 * the "message" extra, hides the neutral and negative buttons together with two extra views, and
 * closes without setting a result when the positive button is tapped.
 */
package cn.valrara.tangbang.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import cn.valrara.tangbang.R;

public class AlertDialogNewActivity extends Activity {

    private Button positiveButton;
    private Button neutralButton;
    private Button negativeButton;
    private View positiveview;
    private View neutralview;
    private TextView mTitleTextView;
    private TextView mContentTextView;
    private String mTitle;
    private String mMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The keys are case-sensitive, so callers must send "Title" with a capital T and "message"
        // in lower case. A missing extra gives null, which shows as empty text.
        mTitle = getIntent().getStringExtra("Title");
        mMessage = getIntent().getStringExtra("message");
        setContentView(R.layout.dialog_normal_layout);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mContentTextView = (TextView) findViewById(R.id.message);
        positiveButton = (Button) findViewById(R.id.positiveButton);
        neutralButton = (Button) findViewById(R.id.neutralButton);
        negativeButton = (Button) findViewById(R.id.negativeButton);
        positiveview = findViewById(R.id.positiveview);
        neutralview = findViewById(R.id.neutralview);
        // Hiding these two views along with the neutral and negative buttons leaves the positive
        // button as the only action.
        positiveview.setVisibility(View.GONE);
        neutralview.setVisibility(View.GONE);
        neutralButton.setVisibility(View.GONE);
        negativeButton.setVisibility(View.GONE);
        mTitleTextView.setText(mTitle);
        mContentTextView.setText(mMessage);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
