/*
 * Lists medal rules from a cursor, each row with an icon, a name and rule text, using the "name",
 * "rule" and "rule_image" columns. When the rule contains braces, bindHolder removes the first "{"
 * and the first "}" and styles the text that was between them. Otherwise it shows the rule as it
 * is.
 */
package cn.valrara.tangbang.adapter;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;

import com.bumptech.glide.Glide;
import com.support.libs.adapter.CursorRecyclerAdapter;

public class MedalRuleAdapter extends CursorRecyclerAdapter {

    public MedalRuleAdapter(Activity context, Cursor cursor) {
        super(context, cursor);
        // Stores the activity in the context field inherited from the base adapter; both the text
        // style and the Glide loads use it.
        this.context = context;
    }

    public MedalRuleHolder createHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.fragment_medal_rule_item_layout, parent, false);
        return new MedalRuleHolder(view);
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        bindHolder((MedalRuleHolder) holder, cursor);
    }

    public void bindHolder(MedalRuleHolder holder, Cursor cursor) {
        if (cursor == null) return;

        String name = cursor.getString(cursor.getColumnIndex("name"));
        String rule = cursor.getString(cursor.getColumnIndex("rule"));
        if (rule.contains("{") && rule.contains("}")) {
            // Only the first "{" and the first "}" are used; any later braces stay in the text.
            int start = rule.indexOf("{");
            int end = rule.indexOf("}");
            // Drops both brace characters; "得{5}分" has start 1 and end 3 and becomes "得5分".
            String strNew = rule.substring(0, start) + rule.substring(start + 1, end) + rule.substring(end + 1, rule.length());
            // Once "{" is removed, the inner text runs from start up to end - 1 (exclusive); in
            // that example the span covers index 1 up to 2, which is just "5".
            SpannableString ss = new SpannableString(strNew);
            //设置{}里面的字体样式
            ss.setSpan(new TextAppearanceSpan(context, R.style.Feedback_style1), start, end - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            holder.ruleView.setText(ss, TextView.BufferType.SPANNABLE);
        } else {
            holder.ruleView.setText(rule);
        }
        holder.nameView.setText(name);
        String iconUrl = cursor.getString(cursor.getColumnIndex("rule_image"));
        // Reset to the default icon, so a reused row without a URL drops the previous icon.
        holder.iconView.setImageResource(R.drawable.default_img);
        if (!TextUtils.isEmpty(iconUrl) && !iconUrl.equals("null")) {
            Glide.with(context).load(iconUrl).placeholder(R.drawable.default_img).into(holder.iconView);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    public class MedalRuleHolder extends RecyclerView.ViewHolder {

        ImageView iconView;
        TextView nameView;
        TextView ruleView;

        public MedalRuleHolder(View itemView) {
            super(itemView);

            iconView = (ImageView) itemView.findViewById(R.id.icon_medal);
            nameView = (TextView) itemView.findViewById(R.id.medal_rule_name);
            ruleView = (TextView) itemView.findViewById(R.id.medal_rule_content);
        }
    }

}
