package cn.valrara.tangbang.fragment;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.valrara.tangbang.R;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.util.CommonUtils;

class MainFragment$ButtonAdapter extends BaseAdapter {
    final MainFragment mFragment;
    private LayoutInflater mInflater;

    public MainFragment$ButtonAdapter(MainFragment fragment) {
        super();
        mFragment = fragment;
        mInflater = LayoutInflater.from(fragment.getActivity());
    }

    public int getCount() {
        return MainFragment.NAMES.length;
    }

    public Object getItem(int position) {
        return MainFragment.NAMES[position];
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        View convertView1 = mInflater.inflate(R.layout.home_button, null);
        ImageView imageView = (ImageView) convertView1.findViewById(R.id.home_button_icon);
        TextView textView = (TextView) convertView1.findViewById(R.id.home_button_name);
        if (mFragment.mPlace == 1) {
            imageView.setImageResource(MainFragment.IMAGE_RES[position]);
            textView.setText(MainFragment.NAMES[position]);
        }
        else if (mFragment.mLabels != null && position < mFragment.mLabels.size()) {
            if (mFragment.mImageFetcher != null) {
                imageView.setImageResource(MainFragment.IMAGE_RES_TOPIC[position]);
                String imageUrl = mFragment.mLabels.get(position).label_pic;
                if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equals("null")) {
                    imageUrl = AppConfig.picDir + CommonUtils.extractHeadIconName(imageUrl);
                    mFragment.mImageFetcher.loadImage(mFragment.mLabels.get(position).label_pic, imageView, imageUrl);
                }
            }
            textView.setText(mFragment.mLabels.get(position).label_name);
        }
        return convertView1;
    }
}
