/*
 * Hosts an ExpertQuestionFragment under a fixed title. While building the fragment it also sets a
 * back arrow and a question icon on the right, and tapping that icon opens ExpertGroupActivity.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.fragment.ExpertQuestionFragment;

public class ExpertQuestionActivity extends BaseFragmentActivity{
	
	
    /**
     * Holds the fragment instance handed to the base class.
     */
    private Fragment mFragment;
    
    @Override
    protected Fragment createFragment() {
    	
        mFragment = ExpertQuestionFragment.newInstance();
        setRightButton(R.drawable.question);
        setLeftButton(R.drawable.arrow_white);
        return mFragment;
    }
    
    @Override
    public String getTitleText() {
        return "问专家";
    }
    
    @Override
    protected void clickRightButton(View view) {
    	// Opened as a plain start, not for a result.
    	Intent intent = new Intent(ExpertQuestionActivity.this,ExpertGroupActivity.class);
    	startActivity(intent);
    }
    
}
