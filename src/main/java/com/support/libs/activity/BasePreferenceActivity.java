/*
 * Base preference screen with a toolbar. onCreate inflates the layout, which defaults to
 * base_activity_preference_layout, loads the subclass preference XML, and wires the toolbar
 * navigation icon and a right text view to clickLeftButton and clickRightButton. The menu gets a
 * right item only when text or an icon is supplied. Between onResume and onPause the activity is
 * registered as the shared-preference change listener, so subclass onSharedPreferenceChanged calls
 * arrive only while the activity is resumed.
 */
package com.support.libs.activity;

import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.support.libs.R;

public abstract class BasePreferenceActivity extends PreferenceActivity implements SharedPreferences.OnSharedPreferenceChangeListener{
    private Thread uiThread;
    protected Toolbar toolbar;
    protected int layoutResId;
    protected TextView rightTextView;
    protected int getRightIconResId() {
        return 0;
    }
    protected CharSequence getRightButtonText(){
        return null;
    }

    protected abstract int getPreferenceXmlResource();

    protected void clickRightButton() {}
    protected int getLeftButtonResId() {
        return 0;
    }

    protected void clickLeftButton() {
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.uiThread = Thread.currentThread();
        setContentView(getLayoutResource());
        // A transparent ColorDrawable (colour 0) removes the pressed highlight on preference rows.
        getListView().setSelector(new ColorDrawable(0));
        layoutResId = getPreferenceXmlResource();
        // Must run before onResume, because the listener registration there goes through
        // getPreferenceScreen().
        addPreferencesFromResource(layoutResId);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        if(toolbar != null) {
            toolbar.setTitle(getTitle());

            if (getLeftButtonResId() != 0) {
                toolbar.setNavigationIcon(getLeftButtonResId());
                toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        clickLeftButton();
                    }
                });
            }
            rightTextView = (TextView)findViewById(R.id.action_right);
            if(rightTextView != null) {
                CharSequence rightButtonText = getRightButtonText();
                // With null text the view keeps whatever its layout gave it, and no click listener
                // is attached.
                if(rightButtonText != null) {
                    rightTextView.setText(rightButtonText);
                    rightTextView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            clickRightButton();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        int rightIconResId = getRightIconResId();
        // The same text also feeds the toolbar text view in onCreate, so a subclass that supplies
        // it gets both.
        CharSequence rightText = getRightButtonText();
        // With neither text nor icon nothing is inflated. True is still returned, so an empty menu
        // is shown.
        if(rightText != null || rightIconResId != 0) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
            MenuItem item = menu.getItem(0);

            if (rightText != null) {
                item.setTitle(rightText);
            }
            if(rightIconResId != 0) {
                item.setIcon(rightIconResId);
            }
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean bResult = true;

        int id = item.getItemId();
        if (android.R.id.home == id) {
            clickLeftButton();
        } else if (R.id.action_right == id){
            clickRightButton();
        } else {
            bResult = super.onOptionsItemSelected(item);
        }

        return bResult;
    }

    protected int getLayoutResource() {
        return R.layout.base_activity_preference_layout;
    }

    @Override
    public void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);

    }
}
