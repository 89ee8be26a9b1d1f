/*
 * Hosts the search screen: it uses the no-toolbar base layout, fills it with a new
 * SearchCommonFragment from createFragment and handles no clicks itself.
 */
package cn.valrara.tangbang.activity;

import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.SearchCommonFragment;

import com.support.libs.activity.BaseActivity;

public class SearchCommonActivity extends BaseActivity{
	
	@Override
	public int getLayoutResource(){
		return R.layout.base_activity_no_toolbar_layout;
	}
	
	@Override
	public void onClick(View v){
		
	}

	@Override
	protected Fragment createFragment(){
		return SearchCommonFragment.newInstance();
	}

}
