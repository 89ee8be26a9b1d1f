/*
 * Lists strings as radio buttons with one row checked and reports taps to a listener. Each bind
 * stores the row's position as a tag on its button. The adapter is the click listener of every
 * button and reads that tag back in onClick to tell the listener which position was tapped.
 */
package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;

import cn.valrara.tangbang.R;

import java.util.List;

public class PopupListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

	private Context context;
	/**
	 * Position whose button is checked at bind time; starts at 0. A value set through
	 * setSelectedPosition shows only on rows bound after the call.
	 */
	private int selectedPosition = 0;
	private List<String> items;
	public OnItemClickListener listener = null;

	public PopupListAdapter(Context context, List<String> items) {
		this.context = context;
		this.items = items;
	}

	public RadioViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
		View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_topic_popup_layout, parent, false);
		return new RadioViewHolder(itemView);
	}

	public void setSelectedPosition(int position) {
		selectedPosition = position;
	}

	public void setListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void bindItemView(RadioViewHolder holder, int position) {
		String text = items.get(position);
		holder.radioButton.setText(text);
		// The tag is rewritten at every bind because holders are recycled, so onClick always gets
		// the position the button shows now.
		holder.radioButton.setTag(R.id.position, position);
		holder.radioButton.setChecked(selectedPosition == position ? true : false);
	}

	@Override
	public int getItemCount() {
		return items.size();
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
		bindItemView((RadioViewHolder) holder, position);
	}


	public class RadioViewHolder extends RecyclerView.ViewHolder {
		RadioButton radioButton;

		public RadioViewHolder(View itemView) {
			super(itemView);
			radioButton = (RadioButton) itemView.findViewById(R.id.radio_check);
			radioButton.setOnClickListener(PopupListAdapter.this);
		}
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return createItemViewHolder(parent, viewType);
	}

	@Override
	public void onClick(View v) {
		// The tag set in bindItemView gives the position; with no listener set, the tap is
		// dropped.
		int position = (Integer) v.getTag(R.id.position);
		if (listener != null) {
			listener.onItemClick(v, position);
		}
	}

	public interface OnItemClickListener {
		void onItemClick(View view, int position);
	}

}
