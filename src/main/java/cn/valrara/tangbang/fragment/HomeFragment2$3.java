package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;

import cn.valrara.tangbang.common.PrefHelper;
import cn.valrara.tangbang.common.provider.ProviderContract;

import com.android.volley.Response;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeFragment2$3 implements Response.Listener {
	final HomeFragment2 fragment;

	HomeFragment2$3(HomeFragment2 fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onResponse(Object response) {
		onResponse((JSONObject) response);
	}

	public void onResponse(JSONObject response) {
		if (response == null)
			return;
		String status = response.optJSONObject("result").optString("status");
		if (status == null)
			return;
		if ("OK".equalsIgnoreCase(status)) {
			JSONArray tags = response.optJSONObject("data").optJSONArray("tags");
			if (tags != null) {
				// The time is saved before inserting, so the 24 h window in requestLabel starts
				// once any tag array arrives.
				PrefHelper.putRequestLong(fragment.mContext, "prefs_request_lable", System.currentTimeMillis());
				int length = tags.length();
				// One extra slot holds the fixed label 10000, which is added only when there are
				// at least 3 tags.
				int count = length < 3 ? length : length + 1;
				ContentValues[] values = new ContentValues[count];
				ContentResolver resolver = fragment.mContext.getContentResolver();
				for (int i = 0; i < length; i++) {
					if (i == 3 || (length == 3 && i == 2)) {
						ContentValues extra = new ContentValues();
						extra.put("label_id", "10000");
						extra.put("label_name", "\u6da8\u77e5\u8bc6");
						extra.put("type", "3000");
						values[3] = extra;
					}
					ContentValues value = new ContentValues();
					JSONObject item = tags.optJSONObject(i);
					value.put("label_id", item.optString("id"));
					value.put("label_name", item.optString("name"));
					value.put("label_pic", item.optString("icon"));
					value.put("type", "3000");
					// 标签位置调整
					if (i == 2 && length >= 5) {
						values[4] = value;
					} else {
						if (i == 3 && length >= 5) {
							values[5] = value;
							continue;
						}
						if (i == 4) {
							values[2] = value;
							continue;
						}
						int position = i < 3 ? i : i + 1;
						values[position] = value;
					}

				}
				if (resolver != null) {
					int inserted = resolver.bulkInsert(ProviderContract.Label.contentUri, values);
					if (inserted > 0) {
					}
				}
			}
		}
	}
}
