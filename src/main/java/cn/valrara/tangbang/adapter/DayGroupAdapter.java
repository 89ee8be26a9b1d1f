package cn.valrara.tangbang.adapter;

import android.content.Context;
import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * Records grouped by day for the old record pages' ExpandableListView: a group is one day, its
 * children that day's records. Subclasses give a group's records and draw the two kinds of row.
 */
public abstract class DayGroupAdapter<G, C> extends BaseExpandableListAdapter {

	protected final Context context;
	private final List<G> groups;

	protected DayGroupAdapter(Context context, List<G> groups) {
		this.context = context;
		this.groups = groups;
	}

	/** The records of one day. */
	protected abstract List<C> children(G group);

	@Override
	public int getGroupCount() {
		return groups.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children(getGroup(groupPosition)).size();
	}

	@Override
	public G getGroup(int groupPosition) {
		return groups.get(groupPosition);
	}

	@Override
	public C getChild(int groupPosition, int childPosition) {
		return children(getGroup(groupPosition)).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
