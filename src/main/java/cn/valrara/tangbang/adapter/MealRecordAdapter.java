/*
 * Binds meal records from a cursor into a day-grouped list. Each row shows the meal name, the
 * food, the energy value and an icon for low, normal or high energy against the range given by
 * setRange. A day, month and (outside the current year) year header is shown only on the first row
 * of each day. To decide that, bindItem briefly moves the shared cursor to the previous row and
 * then moves it back.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.util.CommonUtils;

import com.support.libs.adapter.CursorRecyclerAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class MealRecordAdapter extends CursorRecyclerAdapter {

	private Context context2;
	private SimpleDateFormat dateFormat;

	/**
	 * Inclusive energy bounds, set by setRange. Until setRange is called both are 0, so any
	 * positive energy gets the high icon.
	 */
	private int highLimit, lowLimit;
	private int normalColor, overColor, lowColor;

	/**
	 * Maps meal codes 0 to 5 to their display names in order, from breakfast through the
	 * late-night meal. Any other code yields an empty string.
	 */
	public static String mealName(int category) {
		String food_categroy = "";
		switch (category) {
		case 0:
			food_categroy = "早餐";
			break;
		case 1:
			food_categroy = "上午加餐";
			break;
		case 2:
			food_categroy = "中餐";
			break;
		case 3:
			food_categroy = "下午加餐";
			break;
		case 4:
			food_categroy = "晚餐";
			break;
		case 5:
			food_categroy = "宵夜";
			break;
		}

		return food_categroy;
	}

	public MealRecordAdapter(Activity context, Cursor cursor) {
		super(context, cursor);
		context2 = context;
		Resources resource = context2.getResources();
		normalColor = resource.getColor(R.color.record_normal);
		overColor = resource.getColor(R.color.record_over);
		lowColor = resource.getColor(R.color.record_low);

		// Only used to format today's date; its first four characters give the current year for
		// the year check.
		dateFormat = new SimpleDateFormat("yyyy-MM");
	}

	public MealRecordHolder createHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.group_list_item_new_suger, parent, false);
		return new MealRecordHolder(itemView);
	}

	public void setRange(int low, int high) {
		lowLimit = low;
		highLimit = high;
	}

	@Override
	public void bindViewHolder(RecyclerView.ViewHolder viewHolder, Cursor cursor) {
		bindItem((MealRecordHolder) viewHolder, cursor);
	}

	public void bindItem(MealRecordHolder holder, Cursor cursor) {
		if (cursor != null) {
			final String inspect_at = cursor.getString(cursor.getColumnIndex("inspect_at"));
			final String food_category = cursor.getString(cursor.getColumnIndex("food_category"));
			final String food_name = cursor.getString(cursor.getColumnIndex("food_name"));
			// The stripped food_category must parse as an integer, or Integer.parseInt throws
			// NumberFormatException.
			String mealName = mealName(Integer.parseInt(CommonUtils.stripDecimal(food_category)));

			holder.mealView.setText(mealName);
			holder.foodNameView.setText(food_name);

			// With a range of 200..600, an energy of 200 or 600 is normal, 150 is low and 650 gets
			// the high icon.
			float energy = Float.parseFloat(cursor.getString(cursor.getColumnIndex("energy")));
			if (energy >= lowLimit && energy <= highLimit) {
				holder.iconView.setImageResource(R.drawable.icon_record_normal);
			} else {
				if (energy < lowLimit) {
					holder.iconView.setImageResource(R.drawable.icon_record_low);
				} else {
					holder.iconView.setImageResource(R.drawable.icon_record_caveat);
				}
			}

			holder.energyView.setText(String.valueOf(energy));

			holder.unitView.setText("cal");
			holder.timeView.setText(CommonUtils.getTimePart(inspect_at));

			// The date header is only shown on the first record of each day
			int cp = cursor.getPosition();
			// Moves the cursor to the previous row to compare dates. The first row, or a failed
			// move, falls to the else branch and always shows the header.
			if (cp > 0 && cursor.moveToPosition(cp - 1)) {
				String currentInspectionDate = inspect_at;
				String previousInspectionDate = cursor.getString(cursor.getColumnIndex("inspect_at"));

				boolean isDisplayed = CommonUtils.isSameDay(currentInspectionDate, previousInspectionDate);
				if (isDisplayed) {
					// INVISIBLE rather than GONE keeps the header's space, so rows of the same day
					// stay aligned.
					holder.tagTimeLayout.setVisibility(View.INVISIBLE);
				} else {
					holder.dayView.setText(CommonUtils.getDay(inspect_at));
					holder.monthView.setText(CommonUtils.toInt(CommonUtils.getMonth(inspect_at)) + "月");
					holder.tagTimeLayout.setVisibility(View.VISIBLE);
					String currentDate = dateFormat.format(new Date());

					// The year is shown only when the record's year differs from today's. For
					// example, a record from 2022 viewed in 2024 shows "2022".
					if (!TextUtils.equals(CommonUtils.getYear(inspect_at), currentDate.substring(0, 4))) {
						holder.yearView.setVisibility(View.VISIBLE);
						holder.yearView.setText(CommonUtils.getYear(inspect_at));
					} else {
						holder.yearView.setVisibility(View.GONE);
					}
				}
			} else {
				holder.dayView.setText(CommonUtils.getDay(inspect_at));
				holder.monthView.setText(CommonUtils.toInt(CommonUtils.getMonth(inspect_at)) + "月");
				holder.tagTimeLayout.setVisibility(View.VISIBLE);

				String currentDate = dateFormat.format(new Date());

				if (!TextUtils.equals(CommonUtils.getYear(inspect_at), currentDate.substring(0, 4))) {
					holder.yearView.setVisibility(View.VISIBLE);
					holder.yearView.setText(CommonUtils.getYear(inspect_at));
				} else {
					holder.yearView.setVisibility(View.GONE);
				}
			}
			// Restores the row moved away from above, so the base adapter sees the cursor where it
			// left it.
			cursor.moveToPosition(cp);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
		return createHolder(viewGroup, i);
	}

	/**
	 * The label texts and the item layout's visibility are fixed here once per holder, not on each
	 * bind.
	 */
	public class MealRecordHolder extends RecyclerView.ViewHolder {
		TextView yearView, monthView, dayView;
		ImageView iconView;
		TextView timeView, mealView, foodNameView, energyView, unitView, foodLabel, energyLabel;
		LinearLayout tagTimeLayout, itemLayout;

		public MealRecordHolder(View itemView) {
			super(itemView);
			tagTimeLayout = (LinearLayout) itemView.findViewById(R.id.tag_time);
			itemLayout = (LinearLayout) itemView.findViewById(R.id.group_list_item_layout);
			monthView = (TextView) itemView.findViewById(R.id.group_list_item_month);
			yearView = (TextView) itemView.findViewById(R.id.group_list_item_year);
			dayView = (TextView) itemView.findViewById(R.id.group_list_item_day);
			iconView = (ImageView) itemView.findViewById(R.id.group_list_item_iv);

			timeView = (TextView) itemView.findViewById(R.id.group_list_item_time);
			mealView = (TextView) itemView.findViewById(R.id.group_list_item_text3);
			foodNameView = (TextView) itemView.findViewById(R.id.group_list_item_text1);
			energyView = (TextView) itemView.findViewById(R.id.group_list_item_text2);

			foodLabel = (TextView) itemView.findViewById(R.id.group_list_item_title1);
			energyLabel = (TextView) itemView.findViewById(R.id.group_list_item_title2);
			unitView = (TextView) itemView.findViewById(R.id.group_list_item_unit);

			itemLayout.setVisibility(View.VISIBLE);
			foodLabel.setText("食物");
			energyLabel.setText("卡路里(cal)");
			unitView.setVisibility(View.VISIBLE);
		}
	}
}
