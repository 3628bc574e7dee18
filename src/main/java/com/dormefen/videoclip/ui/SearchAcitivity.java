/*
 * Paging state lives in page, loading and reachedEnd, which the anonymous RefreshCallback exposes
 * to SearchView. startSearch checks the input and records the keyword, and loadPage sends the
 * request for one page. On a reply, loadPage advances the page, passes the entity to the view, and
 * marks the end when a page has no videos.
 */
package com.dormefen.videoclip.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.dormefen.videoclip.R;
import com.dormefen.videoclip.api.SearchRequest;
import com.dormefen.videoclip.callback.RefreshCallback;
import com.dormefen.videoclip.entity.Result;
import com.dormefen.videoclip.entity.SearchEntity;
import com.dormefen.videoclip.net.JsonCallback;
import com.dormefen.videoclip.util.JsonUtils;
import com.dormefen.videoclip.util.ToastUtil;
import com.dormefen.videoclip.view.SearchView;

import org.json.JSONObject;

import in.srain.cube.views.ptr.PtrFrameLayout;

/**
 * Searches users and videos by keyword. Page 1 replaces the results shown in SearchView; scrolling
 * near the end asks for the next page through the RefreshCallback given to it, until a page
 * brings no videos.
 */
public class SearchAcitivity extends BaseActivity {

	private EditText keywordInput;
	private TextView searchButton;
	private SearchView searchView;
	private SearchRequest searchRequest;

	/**
	 * The keyword of the last search; later pages keep using it while the input is edited.
	 */
	private String keyword;
	/**
	 * The next page to ask for.
	 */
	private int page = 1;
	/**
	 * True while a request is in flight, so the view does not ask for the same page twice.
	 */
	private boolean loading = false;
	/**
	 * Starts true, so scrolling asks for nothing before the first search.
	 */
	private boolean reachedEnd = true;

	@Override
	public void initContent(Bundle savedInstanceState) {
		setContentView(R.layout.activity_search);
		keywordInput = (EditText) findViewById(R.id.search_keyword);
		searchButton = (TextView) findViewById(R.id.search_confirm);
		searchView = (SearchView) findViewById(R.id.search_result);
		searchRequest = new SearchRequest();
		// The view asks for more only while isAtEnd() (end reached) and isLoading() (loading) are
		// both false.
		searchView.setRefreshCallback(new RefreshCallback() {
			@Override
			public boolean isAtEnd() {
				return reachedEnd;
			}

			@Override
			public boolean isLoading() {
				return loading;
			}

			@Override
			public void loadMore() {
				loadPage(false);
			}

			@Override
			public void refresh(PtrFrameLayout frame) {
			}
		});
		// Opens the keyboard on the input as soon as the screen is built.
		showKeyboard(keywordInput);
	}

	@Override
	public void setListeners() {
		searchButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startSearch();
			}
		});
		keywordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Only the keyboard's search action is consumed. Other actions return false so
				// their default handling still runs.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					startSearch();
					return true;
				}
				return false;
			}
		});
	}

	private void startSearch() {
		// Trimmed, so input made only of spaces counts as empty and is rejected.
		String text = keywordInput.getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			ToastUtil.showToast(this, "请输入搜索内容");
			return;
		}
		hideKeyboard(keywordInput);
		// The keyword changes only after the check passes, so later pages keep the last valid one.
		keyword = text;
		loadPage(true);
	}

	/**
	 * Asks for page 1 of the current keyword (fresh) or for the next page.
	 */
	private void loadPage(boolean fresh) {
		if (fresh) {
			// A fresh search restarts at page 1 and reopens paging, even after an earlier search
			// hit the end.
			page = 1;
			reachedEnd = false;
		}
		// Captured now, so the reply is matched to the page it asked for, not to whatever page
		// holds by then.
		final int requestPage = page;
		loading = true;
		searchRequest.search(0, requestPage, keyword, new JsonCallback() {
			@Override
			public Object onHandleJSON(int requestId, JSONObject json) {
				return JsonUtils.fromJson(json.toString(), SearchEntity.class);
			}

			@Override
			public void onPostExecute(int requestId, Result result) {
				// Cleared before the code check, so a rejected reply does not block later loads.
				loading = false;
				// A rejected reply leaves page unchanged, so the next load asks for the same page
				// again.
				if (result.getCode() != 1) {
					ToastUtil.showToast(SearchAcitivity.this, result.getInfo());
					return;
				}
				SearchEntity entity = (SearchEntity) result.getData();
				boolean empty = entity == null || entity.getVlist() == null || entity.getVlist().isEmpty();
				// For example, a reply to page 3 sets page to 4 whether or not it carried videos.
				page = requestPage + 1;
				if (requestPage == 1) {
					// Page 1 always replaces the shown results, even when empty, so results of an
					// earlier keyword are cleared.
					searchView.setDataSource(entity, false);
				} else if (!empty) {
					searchView.setDataSource(entity, true);
				}
				// A page with no videos, or no entity at all, ends paging. For page 3 nothing is
				// appended, reachedEnd becomes true, and the view is told there is no more.
				if (empty) {
					reachedEnd = true;
					searchView.setNoMoreData();
				}
			}

			@Override
			public void onError(int requestId, Exception exception) {
				// Page and reachedEnd stay as they were, so a later scroll retries the same page.
				loading = false;
				ToastUtil.showToast(SearchAcitivity.this, exception.getMessage());
			}
		});
	}
}
