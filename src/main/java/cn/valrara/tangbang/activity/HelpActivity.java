/*
 * Lists help topics from the help_array resource and opens WebViewActivity for the tapped row.
 * Each topic is sent with a title and a content_id of 1000 plus the row position. Only the first
 * three rows are handled.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.valrara.tangbang.R;

import com.support.libs.activity.BaseActivity;

public class HelpActivity extends BaseActivity {

    @Override
    public int getLayoutResource() {
        return R.layout.activity_help;
    }

    @Override
    protected int getLeftButtonResId() {
        return R.drawable.back_bk;
    }

    @Override
    protected void setupView() {
        ListView listView = (ListView) findViewById(R.id.help_listview);
        String[] array = getResources().getStringArray(R.array.help_array);
        // Each array string is bound into the ref0 TextView of the setting_item row layout.
        listView.setAdapter(new ArrayAdapter<String>(this, R.layout.setting_item,R.id.ref0,array));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click only forwards the row position; the mapping to a page lives in
                // performItemClick.
                performItemClick(position);
            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * Titles are hard-coded here rather than read from the array, so their order must match the
     * resource. For example, position 2 sends content_id 1002 with the title "常见问题", and positions
     * past 2 start nothing.
     */
    private void performItemClick(int position) {
        Intent intent = new Intent();
        switch (position) {
            case 0:// 使用说明
                intent.putExtra("name","使用说明");
                intent.setClass(HelpActivity.this,WebViewActivity.class);
                intent.putExtra("content_id", 1000+position);
                startActivity(intent);
                break;
            case 1:// 账号安全
                intent.putExtra("name","账号安全");
                intent.setClass(HelpActivity.this,WebViewActivity.class);
                intent.putExtra("content_id", 1000+position);
                startActivity(intent);
                break;
            case 2:// 常见问题
                intent.putExtra("name","常见问题");
                intent.setClass(HelpActivity.this,WebViewActivity.class);
                intent.putExtra("content_id", 1000+position);
                startActivity(intent);
                break;
            default:
                break;
        }
    }
}
