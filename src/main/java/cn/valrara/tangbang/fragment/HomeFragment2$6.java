package cn.valrara.tangbang.fragment;

import android.content.ContentResolver;
import android.content.ContentValues;

import cn.valrara.tangbang.common.provider.ProviderContract;
import com.support.libs.volley.listener.ApiResponseListener;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

class HomeFragment2$6 implements ApiResponseListener {
	final HomeFragment2 fragment;

	HomeFragment2$6(HomeFragment2 fragment) {
		this.fragment = fragment;
	}

	/**
	 * On OK with no data, stored banners for the requested place are deleted and the task reloads,
	 * which hides the switcher. Otherwise rows are inserted and the task reloads only if something
	 * was inserted. Failures leave the banner as it was.
	 */
	public void onResponse(JSONObject result, Map params) {
		if (result == null)
			return;
		String place = (String) params.get("place");
		JSONObject resultObj = result.optJSONObject("result");
		String status = resultObj == null ? null : resultObj.optString("status");
		if (status == null)
			return;
		if ("OK".equalsIgnoreCase(status)) {
			JSONArray data = result.optJSONArray("data");
			ContentResolver resolver = fragment.mContext.getContentResolver();
			if ((data == null) || (data.length() == 0)) {
				if (resolver != null) {
					int deleted = resolver.delete(ProviderContract.Banner.contentUri, "place =? ", new String[] { place + "" });
					if (deleted > 0)
						;
				}
				new HomeFragment2$GetBannersTask(fragment, place).execute(new Void[0]);
			} else {
				int length = data.length();
				ContentValues[] values = new ContentValues[length];
				for (int i = 0; i < length; i++) {
					JSONObject item = data.optJSONObject(i);
					ContentValues value = new ContentValues();
					value.put("banner_id", item.optString("id"));
					// Inserted rows take their place from each item. The delete above uses the
					// place from the request params.
					value.put("place", item.optString("place"));
					value.put("type", item.optString("type"));
					value.put("data", item.optString("data"));
					value.put("image", item.optString("pic"));
					values[i] = value;
				}
				if (resolver != null) {
					int inserted = resolver.bulkInsert(ProviderContract.Banner.contentUri, values);
					if (inserted > 0)
						new HomeFragment2$GetBannersTask(fragment, place).execute(new Void[0]);
				}
			}
		}
	}

	public void onFail(String error) {
	}

}
