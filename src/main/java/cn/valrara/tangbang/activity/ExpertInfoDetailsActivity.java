/*
 * Shows an expert's details from the name and content extras. content is split on newlines, and
 * the first four lines fill the title, department, hospital and skill views, with only three lines
 * when content starts with 职称. In each of these lines the first three characters are styled black.
 * Whatever follows those lines goes to the experience view, with its first five characters styled
 * black.
 */
package cn.valrara.tangbang.activity;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import cn.valrara.tangbang.R;

import com.support.libs.activity.BaseActivity;

/**
 * 专家详情页
 */
public class ExpertInfoDetailsActivity extends BaseActivity {
	private TextView expertRoom;//职称
	private TextView expertHospital;//所在医院
	private TextView expertNameTextView; //专家名字
	private TextView expertpost;//科室
	private TextView expertSkill;//技能介绍
	private TextView expertExper;//曾经经历
	
	@Override
	protected void setupView() {
		
		String name = getIntent().getStringExtra("name");
		String content = getIntent().getStringExtra("content");
		expertNameTextView =(TextView)findViewById(R.id.expert_name_tv);
		expertNameTextView.setText(name);
		
		expertRoom = (TextView)findViewById(R.id.expert_content_0);
		expertpost = (TextView)findViewById(R.id.expert_content_1);
		expertHospital = (TextView)findViewById(R.id.expert_content_2);
		expertSkill = (TextView)findViewById(R.id.expert_content_3);
		expertExper = (TextView)findViewById(R.id.expert_content_4);

		// Needs content to have at least two characters and at least itemsLength lines; substring
		// and the loop index assume this.
		String[] itmes = content.split("\n");
		int idx = 0; 
		int itemsLength = 4;
		String  coment1=content.substring(0, 2);
		// When content starts with 职称, the skill view is hidden and only three lines are read,
		// into the title, department and hospital views.
		if(TextUtils.equals("职称", coment1)){
			expertSkill.setVisibility(View.GONE);
			itemsLength = 3;
		}
		// idx sums each line's length plus one for its newline; for example, lines of 6, 5, 8 and
		// 4 characters give idx 7+6+9+5 = 27, where the remainder starts.
		for(int n=0; n<itemsLength; n++){
			SpannableString spanString = new SpannableString(itmes[n]);
			// Lines of three characters or fewer leave their view unchanged but still count toward
			// idx.
			if(spanString.length() > 3){
				spanString.setSpan(new TextAppearanceSpan(this, R.style.ExpertStyleBlack), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
				spanString.setSpan(new TextAppearanceSpan(this, R.style.ExpertStyleNormal), 3, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
				
				if(n==0){
					expertRoom.setText(spanString, BufferType.SPANNABLE);
				}else if(n==1){
					expertpost.setText(spanString, BufferType.SPANNABLE);
				}else if(n==2){
					expertHospital.setText(spanString, BufferType.SPANNABLE);
				}else {
					expertSkill.setText(spanString, BufferType.SPANNABLE);
				}
			}
			idx+=spanString.length()+1;
		}
		
		// Math.min keeps substring in range when nothing follows the last line read.
		String context = content.substring(Math.min(idx, content.length()));
		SpannableString spanString = new SpannableString(context);
		// A remainder of five characters or fewer is shown without styling.
		if(spanString.length() > 5){
			spanString.setSpan(new TextAppearanceSpan(this, R.style.ExpertStyleBlack), 0, 5, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			spanString.setSpan(new TextAppearanceSpan(this, R.style.ExpertStyleNormal), 5, spanString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			expertExper.setText(spanString, BufferType.SPANNABLE);
		}else{
			expertExper.setText(spanString, BufferType.SPANNABLE);
		}
		
	}

	@Override
	public int getLayoutResource() {
		return R.layout.expert_group_detail_layout;
	}

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}
	
	@Override
	public void onClick(View v) {
	}
}
