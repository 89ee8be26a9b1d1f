/*
 * Shows the detail screen for one medal group: the group id from the intent selects the fragment's
 * content, and the title comes from a content-provider lookup made in setupView.
 */
package cn.valrara.tangbang.activity;

import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.provider.ProviderContract;
import cn.valrara.tangbang.fragment.MedalDetailFragment;
import cn.valrara.tangbang.update.UserManager;

import com.support.libs.activity.BaseActivity;

public class MedalDetailActivity extends BaseActivity{

	@Override
	protected Fragment createFragment() {
		String groupId = getIntent().getStringExtra("groupID");
		boolean refresh = getIntent().getBooleanExtra("refresh", false);

        // Only a true refresh flag uses the two-argument factory; otherwise the group id alone is
        // passed.
        return refresh ? MedalDetailFragment.newInstance(groupId, refresh) :
                        MedalDetailFragment.newInstance(groupId);
	}

	@Override
	public int getLayoutResource() {
		return R.layout.base_activity_fragment_layout;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
	
	public String getTitleText(){
		String groupName = "";
		String groupId = getIntent().getStringExtra("groupID");
		Cursor cursor = null;
		try{
			// Reads the current user's medal rows for this group and takes medal_group_name from
			// the first row. An empty name, no rows or any error yields the fixed default title.
			cursor = getContentResolver().query(
					ProviderContract.Medal.contentUri,
					null, 
					"user_id=? AND medal_group_id=?", 
					new String[]{UserManager.getUserId(),groupId}, 
					null);
			if(cursor != null){
				if(cursor.moveToFirst()){
					groupName = cursor.getString(cursor.getColumnIndex("medal_group_name"));
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			if( cursor != null){
				cursor.close();
			}
		}
		return TextUtils.isEmpty(groupName) ? "徽章详情" : groupName;
	}
	
	@Override
	public void onClick(View v) {
	}

	@Override
	protected void setupView() {
		setTitleText(getTitleText());
	}
	
}
