/*
 * Turns the page's flattened record list into two kinds of rows. An entry that is both in the tag
 * list and tagged "Tag" is drawn as a day header showing CommonUtils day and month text. Every
 * other entry is drawn as a value row, coloured against the page's static weight range. Header
 * entries are also disabled, so only value rows respond to clicks.
 */
package cn.valrara.tangbang.fragment;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.util.CommonUtils;

import java.util.List;

class  WeightRecordGroupListAdapter extends ArrayAdapter
{
  /**
   * Same list object as the page's beanTag. contains() compares by identity because the bean class
   * defines no equals, so copies made by copyBean are never found here.
   */
  private List listTag = null;

  public WeightRecordGroupListAdapter(Context paramContext, List<WeightRecordBean> datas, List<WeightRecordBean> dataTag)
  {
    super(paramContext, 0, datas);
    this.listTag =dataTag;
  }

  @Override
  public View getView(final int position,  View convertView,  ViewGroup parent)
  {
      final WeightRecordBean bean= (WeightRecordBean) getItem(position);
    View view = null;
    if ((this.listTag.contains(bean)) && TextUtils.equals(bean.tag, "Tag")){
        view = LayoutInflater.from(getContext()).inflate(R.layout.weight_time_gorup_item, null);
        // Only the header at the very top hides rl_bottom; later headers keep it.
        if(position==0) view.findViewById(R.id.rl_bottom).setVisibility(View.GONE);
        TextView time = (TextView)view.findViewById(R.id.tv_time);
        time.setText(CommonUtils.getDay(bean.inspect_at));
        TextView week = (TextView)view.findViewById(R.id.tv_week);
        week.setText(CommonUtils.getMonth(bean.inspect_at));

        } else{
        view = LayoutInflater.from(getContext()).inflate(R.layout.weight_list_item, null);
        ImageView iv =(ImageView)view.findViewById(R.id.iv_normal);
        TextView tv = (TextView) view.findViewById(R.id.tv_normal_desp);
        tv.setText( CommonUtils.getTimePart(bean.inspect_at));
        TextView value = (TextView) view.findViewById(R.id.tv_value);
        // value must parse as a float. The range check is inclusive: with weigh_min 50 and
        // weigh_max 70, a weight of 70 is green with the good icon, while 48.5 is blue and 72 is
        // orange, both with the attention icon.
        float weight=Float.parseFloat(bean.value);
        if (weight>= WeightRecordPage.weigh_min && weight<= WeightRecordPage.weigh_max){
            value.setTextColor(TangApp.app.getResources().getColor(R.color.green));
            iv.setImageResource(R.drawable.icon_good);                }
        else if (weight< WeightRecordPage.weigh_min){
            value.setTextColor(TangApp.app.getResources().getColor(R.color.blue));
            iv.setImageResource(R.drawable.icon_attention);}
        else {
            value.setTextColor(TangApp.app.getResources().getColor(R.color.orange));
            iv.setImageResource(R.drawable.icon_attention);}
        value.setText(String.valueOf(weight));
      }
    return view;
  }
  public boolean isEnabled(int paramInt)
  {
    // Header entries return false, so they cannot be selected or clicked.
    if(this.listTag.contains(getItem(paramInt))) return false;
      else return super.isEnabled(paramInt);
  }
    
}
