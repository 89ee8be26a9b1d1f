/*
 * Shows a grid of six health-record modules, each cell built from parallel static arrays of icons,
 * backgrounds, names and English names loaded once from app resources. The activity expects a
 * non-empty "userId" extra. Tapping a cell opens RecordsSugarActivity with the cell index as
 * "recordId", except the sixth cell, which opens TangRecordActivityNEW. The toolbar's right item
 * launches SelfTestActivity, and its title is refreshed from TangApp.enableStrictMode on return. A
 * reminder text opens BloodTangAlertNewActivity.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;

import com.support.libs.activity.BaseActivity;

public class MyRecordTypeActivity extends BaseActivity implements AdapterView.OnItemClickListener {

	@Override
	protected int getLeftButtonResId() {
		return R.drawable.back_bk;
	}

	/*名称与英文*/
	private final static String[] RECORD_NAME = TangApp.app.getResources().getStringArray(R.array.health_record);
	private final static String[] RECORD_ENGLISH_NAME = TangApp.app.getResources().getStringArray(R.array.health_record_english);

	/*六个模块图片*/
	private static Resources sResources = TangApp.app.getResources();
	/**
	 * Its length of six fixes the grid size, since getCount returns sImages.length.
	 */
	private static Drawable[] sImages = new Drawable[6];
	static {
		sImages[0] = sResources.getDrawable(R.drawable.health_suger_imag);
		sImages[1] = sResources.getDrawable(R.drawable.health_sport_imag);
		sImages[2] = sResources.getDrawable(R.drawable.health_food_imag);
		sImages[3] = sResources.getDrawable(R.drawable.health_weight_imag);
		sImages[4] = sResources.getDrawable(R.drawable.health_pressure_imag);
		sImages[5] = sResources.getDrawable(R.drawable.health_record_imag);
	}

	/**
	 * Holds resource ids rather than drawables, applied per cell with setImageResource, in the
	 * same index order as sImages.
	 */
	private static int[] sImagesBg = new int[6];
	static {
		sImagesBg[0] = R.drawable.health_suger_imag_bg;
		sImagesBg[1] = R.drawable.health_sport_imag_bg;
		sImagesBg[2] = R.drawable.health_food_imag_bg;
		sImagesBg[3] = R.drawable.health_weight_imag_bg;
		sImagesBg[4] = R.drawable.health_pressure_imag_bg;
		sImagesBg[5] = R.drawable.health_record_imag_bg;
	}

	private ButtonAdapter mButtonAdapter;
	private GridView mRecordGrid;
	private MenuItem mMenuItem;
	private String mUserId;

	@Override
	public int getLayoutResource() {
		// The intent is checked here. finish() only schedules closing, so the layout is still
		// returned and onCreate still runs.
		mUserId = getIntent().getStringExtra("userId");
		if (TextUtils.isEmpty(mUserId)) {
			finish();
		}

		return R.layout.activity_my_record_type_new;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		/*模块网格，两列三行*/
		mRecordGrid = (GridView) findViewById(R.id.main_gridview);
		mButtonAdapter = new ButtonAdapter();
		mRecordGrid.setAdapter(mButtonAdapter);
		mRecordGrid.setOnItemClickListener(this);

		findViewById(R.id.health_record_remind_text).setOnClickListener(this);
	}

	@Override
	protected void setupToolBarRight() {
		mMenuItem = mToolbar.getMenu().getItem(1);
		mMenuItem.setVisible(true);
		// The title reads "测评" (test) when strict mode is off and "重新评测" (retest) when it is on.
		if (!TangApp.enableStrictMode) {
			mMenuItem.setTitle("测评  ");
		} else {
			mMenuItem.setTitle("重新评测  ");
		}
	}

	@Override
	protected void clickRightButton() {
		startActivityForResult(new Intent(this, SelfTestActivity.class), 100);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The title is recomputed on every return, whatever the request or result code.
		if (!TangApp.enableStrictMode) {
			mMenuItem.setTitle("测评  ");
		} else {
			mMenuItem.setTitle("重新评测  ");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.health_record_remind_text:
				startActivity(new Intent(this, BloodTangAlertNewActivity.class));
				break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 5 is the last cell, the record image. Positions 0–4 all open
		// RecordsSugarActivity with their index, so tapping the third cell (food icon) sends
		// recordId 2.
		if (position == 5) {
			startActivity(new Intent(this, TangRecordActivityNEW.class));
		} else {
			startActivity(new Intent(this, RecordsSugarActivity.class).putExtra("recordId", position));
		}

	}

	private class ButtonAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return sImages.length;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			if (convertView == null) {
				holder = new ViewHolder();

				convertView = getLayoutInflater().inflate(R.layout.main_button_item_layout, parent, false);

				convertView.setTag(holder);
				holder.image = (ImageView) convertView.findViewById(R.id.main_button_image);
				holder.imgBg = (ImageView) convertView.findViewById(R.id.item_bg);
				holder.name = (TextView) convertView.findViewById(R.id.main_button_name);
				holder.english = (TextView) convertView.findViewById(R.id.main_button_english);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			holder.image.setImageDrawable(sImages[position]);
			holder.name.setText(RECORD_NAME[position]);
			holder.english.setText(RECORD_ENGLISH_NAME[position]);
			holder.imgBg.setImageResource(sImagesBg[position]);

			// Each cell is sized to half the grid's width and a third of its height, so six cells
			// fill two columns by three rows. For example, a 720x900 grid gives 360x300 cells.
			int heightPixels = mRecordGrid.getHeight();
			int widthPixels = mRecordGrid.getWidth();

			AbsListView.LayoutParams lp = new AbsListView.LayoutParams(widthPixels / 2, heightPixels / 3);
			convertView.setLayoutParams(lp);

			return convertView;
		}

		/**
		 * Caches the four child views of a cell, so findViewById runs only when a cell is first
		 * inflated and not on reuse.
		 */
		private final class ViewHolder {
			ImageView image;
			ImageView imgBg;
			TextView name;
			TextView english;
		}

	}
}
