/*
 * Shows a paged list of sports for one sport group, given by the launching Intent, and lets the
 * user switch to a keyword search over sports. onCreate sends the first page request, then
 * initViews wires load-more, item clicks and the search box. Every request gets its reply handler
 * from currentListener, which drops replies whose sequence number no longer matches requestSeq.
 * Accepted replies are parsed into Bean rows by onSuccessListener and appended by updateViews,
 * while refreshListView bumps the sequence, resets the page to 1 and empties the list before each
 * new query.
 */
package cn.valrara.tangbang.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageView;

import cn.valrara.tangbang.CommonListAdapter;
import cn.valrara.tangbang.R;
import cn.valrara.tangbang.TangApi;
import cn.valrara.tangbang.TangApp;
import cn.valrara.tangbang.ViewHolder;
import cn.valrara.tangbang.common.AppConfig;
import cn.valrara.tangbang.util.CommonUtils;
import com.support.libs.utils.graphics.ImageFetcher;
import com.support.libs.widgets.ClearEditText;
import cn.valrara.tangbang.widget.LoadMoreListView;

import com.android.volley.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SportChildListActivity extends BaseMyActivity implements View.OnClickListener {

	private LoadMoreListView listView;
	private ArrayList listViews;
	CommonListAdapter<Bean> adapter;
	/**
	 * Backing list handed to the adapter when it is created; it is only cleared and appended in
	 * place, never replaced.
	 */
	private ArrayList<Bean> beans = new ArrayList<Bean>();
	ClearEditText et_search;
	String sport_group_id;
	/**
	 * Page number of the most recent request, starting at 1; load-more increments it before
	 * sending, a failed reply rolls it back, and refreshListView resets it.
	 */
	int page = 1;
	/**
	 * Generation counter: each refresh increments it so replies to requests sent before the
	 * refresh are ignored by currentListener.
	 */
	int requestSeq = 0;
	/**
	 * Trimmed search text; empty means paging through the group's list, non-empty means load-more
	 * continues the search instead.
	 */
	String keyword = "";
	int size = 20;

	ImageFetcher mImageFetcher;
	/**
	 * Pixel size used for both the width and height of each row image.
	 */
	int mImageWidth;
	/**
	 * Row most recently tapped, used to pass its id to the detail screen.
	 */
	Bean bean;

	/**
	 * Reached only through the wrapper from currentListener. On failure it stops the loading
	 * footer and steps page back so the next load-more asks for the same page again, for example
	 * page 3 fails, page becomes 2, and the next scroll requests 3; page 1 is never lowered.
	 */
	Response.Listener<JSONObject> onSuccessListener = new Response.Listener<JSONObject>() {

		@Override
		public void onResponse(JSONObject response) {
			if (isSuccess(response)) {
				JSONArray sports = response.optJSONObject("data").optJSONArray("sports");
				// This local list shadows the field, so rows reach the shared list only through
				// updateViews.
				ArrayList<Bean> beans = new ArrayList<Bean>();
				// A missing "sports" array gives an empty list, which updateViews treats as the
				// end of the data.
				if (sports != null) {
					for (int i = 0; i < sports.length(); i++) {
						JSONObject jsonObject = sports.optJSONObject(i);
						Bean bean = new Bean();
						bean.setCalory(jsonObject.optString("calory"));
						bean.setId(jsonObject.optString("id"));
						bean.setImage_url(jsonObject.optString("image_url"));
						bean.setImage_url_circle(jsonObject.optString("image_url_circle"));
						bean.setName(jsonObject.optString("name"));
						beans.add(bean);
					}
				}
				updateViews(beans);
			} else {
				listView.onLoadMoreComplete();
				if (page > 1) {
					page--;
				}
			}
		}
	};

	@Override
	public int getLayoutRes() {
		return R.layout.activity_sport_list;
	}

	@Override
	public String getTitleText() {
		// Title comes from the "sport_group_name" extra and is null when the caller did not set
		// it.
		return getIntent().getStringExtra("sport_group_name");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 1 from the detail screen is passed on and this screen closes too, so
		// the caller receives the same code; the request code is not checked.
		if (resultCode == 1) {
			setResult(1);
			this.finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setLeftButton(R.drawable.btn_back);
		sport_group_id = getIntent().getStringExtra("sport_group_id");
		// Without a sport_group_id extra no request is sent and initViews does not run.
		if (sport_group_id != null) {
			Map<String, String> params = new HashMap<String, String>();
			params.put("sport_group_id", sport_group_id);
			params.put("page", String.valueOf(page));
			params.put("size", String.valueOf(size));
			params.put("platform", "2");
			// The first request is bound to requestSeq as it stands now (0), so a search typed
			// before the reply arrives discards it.
			TangApi.sendJsonRequest(SportChildListActivity.this,
					"https://api.health.example/im/api/v1/tang/info/sport_list.json", params,
					currentListener());

			// The reply handler uses listView, which is only assigned inside initViews.
			initViews();
		}

	}

	/**
	 * find view 初始化
	 */
	private void initViews() {
		mImageWidth = (int) getResources().getDimensionPixelOffset(R.dimen.dp_52) * 2;
		mImageFetcher = new ImageFetcher(this);
		mImageFetcher.setImageCache(((TangApp) getApplicationContext()).getImageCache());
		mImageFetcher.setExitTasksEarly(false);

		listView = (LoadMoreListView) findViewById(R.id.listView);

		listView.setOnLoadMoreListener(new LoadMoreListView.OnLoadMoreListener() {
			@Override
			public void onLoadMore() {
				// Page is advanced before the request; the failure branch of onSuccessListener
				// undoes it.
				page++;
				Map<String, String> params = new HashMap<String, String>();
				// The keyword picks both the parameters and the endpoint: a search sends the
				// keyword without the group id, browsing sends the group id.
				if (keyword.length() > 0) {
					params.put("keyword", keyword);
				} else {
					params.put("sport_group_id", sport_group_id);
				}
				params.put("page", String.valueOf(page));
				params.put("size", String.valueOf(size));
				params.put("platform", "2");
				if (keyword.length() > 0) {
					TangApi.sendJsonRequest(SportChildListActivity.this,
							"https://api.health.example/im/api/v1/tang/info/search_sport.json",
							params, currentListener(), false);
				} else {
					TangApi.sendJsonRequest(SportChildListActivity.this,
							"https://api.health.example/im/api/v1/tang/info/sport_list.json", params,
							currentListener());
				}
			}
		});
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				bean = (Bean) adapter.getItem(position);
				Intent intentDetail = new Intent(SportChildListActivity.this,
						SportDetailActivity.class);
				intentDetail.putExtra("SportId", bean.getId());
				// Any result code of 1 from this launch is handled in onActivityResult.
				startActivityForResult(intentDetail, 100);
			}
		});

		et_search = (ClearEditText) findViewById(R.id.filter_edit);
		et_search.clearFocus();
		et_search.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Refreshing first increments requestSeq before currentListener captures it below,
				// so replies from earlier text or earlier pages are dropped, and it resets page to
				// 1 for this request.
				refreshListView();
				keyword = s.toString().trim();
				// Each text change sends a request; text made only of spaces trims to empty and
				// reloads the group list.
				if (keyword.length() > 0) {
					Map<String, String> params = new HashMap<String, String>();
					params.put("keyword", keyword);
					params.put("page", String.valueOf(page));
					params.put("size", String.valueOf(size));
					params.put("platform", "2");
					TangApi.sendJsonRequest(SportChildListActivity.this,
							"https://api.health.example/im/api/v1/tang/info/search_sport.json",
							params, currentListener(), false);
					InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					imm.showSoftInput(et_search, InputMethodManager.SHOW_IMPLICIT);
				} else {
					Map<String, String> params = new HashMap<String, String>();
					params.put("sport_group_id", sport_group_id);
					params.put("page", String.valueOf(page));
					params.put("size", String.valueOf(size));
					params.put("platform", "2");
					TangApi.sendJsonRequest(SportChildListActivity.this,
							"https://api.health.example/im/api/v1/tang/info/sport_list.json", params,
							currentListener());
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
	}

	/**
	 * Creates and binds the adapter on the first call only; later calls just tell the existing
	 * adapter to redraw.
	 */
	private void notifyDataSetChanged() {
		if (adapter == null) {
			adapter = new CommonListAdapter<Bean>(SportChildListActivity.this, beans,
					R.layout.item_sport_list) {
				@Override
				public void setValues(ViewHolder holder, Bean value, int position) {
					ImageView item_0 = (ImageView) holder
							.getView(R.id.item_0);
					if (mImageFetcher != null) {
						// The placeholder is set first so a recycled row does not keep the
						// previous row's image while the new one loads.
						item_0.setImageResource(R.drawable.pic_sample);
						// Skips empty values and the literal text "null", which Android's
						// optString returns for a JSON null.
						if (!TextUtils.isEmpty(value.image_url) && !value.image_url.equals("null")) {
							// Cache file name is picDir plus the MD5 of the URL, so each URL maps
							// to one file.
							String url = AppConfig.picDir
									+ CommonUtils.md5(value.image_url);
							mImageFetcher.loadImage(value.image_url, item_0, mImageWidth, mImageWidth, url, 1);
						}
					}
					holder.setText(R.id.item_1, value.getName());
					holder.setText(R.id.item_3, value.getCalory());
					holder.setText(R.id.item_right, "大卡/60分钟");
				}
			};
			listView.setAdapter(adapter);
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	/**
	 * Captures requestSeq when the request is sent and forwards the reply only if it is unchanged
	 * on arrival; for example, a request sent at 2 whose reply comes after a keystroke raised the
	 * counter to 3 is discarded.
	 */
	private Response.Listener<JSONObject> currentListener() {
		final int seq = requestSeq;
		return new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				if (seq == requestSeq) {
					onSuccessListener.onResponse(response);
				}
			}
		};
	}

	/**
	 * 刷新UI数据
	 */
	void refreshListView() {
		requestSeq++;
		// Re-enables load-more in case the previous query reached its end and removed it.
		listView.resetLoadMoreListener();
		page = 1;
		beans.clear();
		notifyDataSetChanged();
	}

	/**
	 * 填充数据
	 */
	void updateViews(Object result) {
		// Clears the loading state for every accepted reply, including an empty one.
		listView.onLoadMoreComplete();
		// The caller must pass an ArrayList of Bean; anything else fails at this cast.
		ArrayList<Bean> diaries = (ArrayList<Bean>) result;
		if (diaries.size() == 0) { // an empty page means there is nothing more to load
			listView.removeLoadMoreListener();
		} else {
			beans.addAll(diaries);
			notifyDataSetChanged();
		}
	}

	/**
	 * One sport row, holding string values copied from the reply JSON.
	 */
	class Bean {

		public Bean() {
		}

		String name, calory, image_url, id, weight, image_url_circle;

		public String getWeight() {
			return weight;
		}

		public void setWeight(String weight) {
			this.weight = weight;
		}

		public String getCalory() {
			return calory;
		}

		public void setCalory(String calory) {
			this.calory = calory;
		}

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getImage_url() {
			return image_url;
		}

		public void setImage_url(String image_url) {
			this.image_url = image_url;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getImage_url_circle() {
			return image_url_circle;
		}

		public void setImage_url_circle(String image_url_circle) {
			this.image_url_circle = image_url_circle;
		}

	}
}
