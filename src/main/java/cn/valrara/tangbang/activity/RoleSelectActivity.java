/*
 * Lets the user pick one of five roles from a grid and returns its name and id with result code
 * 100. onCreate and the item click handler keep mRoleID and mPosition in step. ButtonAdapter
 * highlights the cell at mPosition and copies its label into mName while drawing it, so mName
 * follows the last drawn selection. Submitting role "33" when the current user's role is not
 * already "33" first opens Protocol1Activity, whose outcome arrives in onActivityResult.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.update.UserManager;
import cn.valrara.tangbang.common.SysApplication;

public class RoleSelectActivity extends BaseMyActivity implements
        View.OnClickListener {

    private GridView mRoleGrid;

    private Button mBtnSubmit;

    /**
     * Defaults to "22" at grid position 4, the last cell, unless the intent supplies an id.
     */
    String mRoleID = "22";

    ButtonAdapter mButtonAdapter;

    /**
     * ButtonAdapter.getView overwrites this with the label of the selected cell.
     */
    String mName = "其他";

    private ImageView mBackView;

    int mPosition = 4;

    @Override
    public int getLayoutRes() {
        return R.layout.activity_roleselect;
    }

    @Override
    public String getTitleText() {
        return "角色选择";
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For result 1000, the fixed role "其他"/"22" is returned only when isExiting() is false; otherwise
        // nothing is set and this screen stays. Any other result, including a cancel with null
        // data, is forwarded as 100 and this screen closes.
        if (resultCode == 1000) {
            if (!SysApplication.isExiting()) {
                Intent intent = new Intent();
                intent.putExtra("name", "其他");
                intent.putExtra("id", "22");
                setResult(100, intent);
                finish();
            }

        } else {
            setResult(100, data);
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered so that SysApplication.finishAll can close it from the protocol screens.
        SysApplication.getInstance().addActivity(this);
        String t_id = getIntent().getStringExtra("id");
        if (!TextUtils.isEmpty(t_id)) {
            mRoleID = t_id;
            // Maps a known role id to its grid position; an id outside these five is kept in
            // mRoleID while mPosition stays 4.
            switch (mRoleID) {
                case "1":
                    mPosition = 0;
                    break;
                case "2":
                    mPosition = 1;
                    break;
                case "14":
                    mPosition = 2;
                    break;
                case "33":
                    mPosition = 3;
                    break;
                case "22":
                    mPosition = 4;
                    break;
            }

        }
        initView();
    }

    private void initView() {
        mRoleGrid = (GridView) findViewById(R.id.gv_role);
        mBtnSubmit = (Button) findViewById(R.id.btn_submit);
        mBtnSubmit.setOnClickListener(this);
        mButtonAdapter = new ButtonAdapter(this);
        mRoleGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // Each cell sets the id and the position together, then redraws the grid so the
                // pressed icon moves to the new cell.
                switch (position) {
                    case 0:
                        mRoleID = "1";
                        mPosition = 0;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                    case 1:
                        mRoleID = "2";
                        mPosition = 1;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                    case 2:
                        mRoleID = "14";
                        mPosition = 2;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                    case 3:
                        mRoleID = "33";
                        mPosition = 3;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                    case 4:
                        mRoleID = "22";
                        mPosition = 4;
                        mButtonAdapter.notifyDataSetChanged();
                        break;
                }
            }
        });
        mRoleGrid.setAdapter(mButtonAdapter);
        mBackView = (ImageView) findViewById(R.id.iv_back);
        mBackView.setOnClickListener(this);
    }

    /**
     * Loaded when the class initialises, so TangApp.instance must already be set. Its length
     * drives getCount, and both icon arrays below need an entry for each index, five here, in the
     * same order as the role ids.
     */
    static final String[] NAMES = TangApp.instance.getResources()
            .getStringArray(R.array.role_name);
    static final int[] IMAGE_RES = new int[]{
            R.drawable.icon_role_parent, R.drawable.icon_role_early,
            R.drawable.icon_role_mid, R.drawable.icon_role_late,
            R.drawable.icon_role_other};
    static final int[] IMAGE_SELECT = new int[]{
            R.drawable.icon_role_parent_pressed,
            R.drawable.icon_role_early_pressed,
            R.drawable.icon_role_mid_pressed, R.drawable.icon_role_late_pressed,
            R.drawable.icon_role_other_pressed};

    static class ButtonAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        private final RoleSelectActivity activity;

        public ButtonAdapter(RoleSelectActivity activity) {
            this.activity = activity;
            this.mInflater = LayoutInflater.from(activity);
        }

        public int getCount() {
            return NAMES.length;
        }

        public Object getItem(int position) {
            return NAMES[position];
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Inflates a new row every time instead of reusing convertView. Drawing the selected
         * position also records its name into activity.mName, which submit sends back.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            convertView = mInflater.inflate(R.layout.adapter_role, null);
            ImageView imageView = (ImageView) convertView
                    .findViewById(R.id.iv_image);
            TextView textView = (TextView) convertView.findViewById(R.id.tv);
            textView.setText(NAMES[position]);
            if (position == activity.mPosition) {
                activity.mName = NAMES[position];
                imageView.setImageResource(IMAGE_SELECT[position]);
            } else {
                imageView.setImageResource(IMAGE_RES[position]);
            }
            return convertView;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Back and cancel close without setting a result.
            case R.id.iv_back:
            case R.id.tv_cancel:
                finish();
                break;
            case R.id.btn_submit:
                // Choosing "33" when the current user's role is not "33" goes through
                // Protocol1Activity marked from role_select, and the result is left to
                // onActivityResult. Otherwise the chosen name and id return at once with code 100.
                if (TextUtils.equals(mRoleID, "33")) {
                    if (!TextUtils.equals("33", UserManager.getCurrentUser().role)) {
                        Intent intent = new Intent(this, Protocol1Activity.class);
                        intent.putExtra("from", "role_select");
                        startActivityForResult(intent, 100);
                        return;
                    }
                }
                Intent intent = new Intent();
                intent.putExtra("name", mName);
                intent.putExtra("id", mRoleID);
                this.setResult(100, intent);
                finish();
                break;
        }

    }
}
