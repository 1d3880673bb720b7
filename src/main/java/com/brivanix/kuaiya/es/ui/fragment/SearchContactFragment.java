/*
 * Lets the user search for other users by number or name and shows the matches in a paged list.
 * The search box's onSearch callback runs startSearch, which resets paging, shows the loading view
 * and calls requestContacts. The Volley callbacks then go to onSearchResult or onSearchError,
 * which set the view state and fill the adapter. Pull-to-load-more raises pageIndex and asks for
 * the next page of the same currentQuery; page 0 replaces the list and later pages are appended.
 * The fields state, currentQuery and pageIndex are shared by these paths and decide whether a
 * repeated search is sent again.
 */
package com.brivanix.kuaiya.es.ui.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.adapter.AddContactAdapter;
import com.brivanix.kuaiya.es.model.UserList;
import com.brivanix.kuaiya.es.ui.activity.EmAlertDialog;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.image.ImageLoaderManager;
import com.brivanix.kuaiya.remote.api.NetworkHelper;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.fgmt.EdgeGlowHelper;
import com.brivanix.kuaiya.ui.view.DmSearchContactEditText;
import com.brivanix.kuaiya.ui.view.XListView;
import com.brivanix.kuaiya.util.StringUtils;
import com.brivanix.kuaiya.util.ToastUtils;

import org.json.JSONObject;

public class SearchContactFragment extends BaseAddContactFragment implements
		View.OnClickListener, ChatMessageManager.OnDataChangedListener {
	private final String className = getClass().getSimpleName();
	private XListView listView;

	private AddContactAdapter adapter;
	private ImageLoaderManager contactManager;
	private ProfileManager profileManager;
	private DmSearchContactEditText searchEdit;
	private TextView myInfoView;
	private View userListView;
	private View emptyView;
	private View loadingView;
	/**
	 * View states applied by setViewState. startSearch reads stateLoading and stateResults to tell
	 * whether a search is already in flight or on screen.
	 */
	private final int stateIdle = 0;
	private final int stateLoading = 1;
	private final int stateResults = 2;
	private final int stateEmpty = 3;
	private int state = stateIdle;

	private SearchQuery currentQuery;
	private Handler handler;
	/**
	 * Query kinds set by SearchQuery.setQuery: typeNumber when the text is numeric, typeName
	 * otherwise.
	 */
	private final int typeNone = 0;
	private final int typeNumber = 1;
	private final int typeName = 2;
	/**
	 * 每页显示20条
	 */
	private final int pageSize = 20;
	/**
	 * Zero-based page of the current query. resetSearch sets it to 0, and each load-more adds one
	 * before sending its request.
	 */
	private int pageIndex = -1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.easemod_fragment_search_contact, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		myInfoView = (TextView) view.findViewById(R.id.tv_my_zapya_info);
		searchEdit = (DmSearchContactEditText) view
				.findViewById(R.id.edit_note);
		searchEdit.setSearchContactListener(searchListener);
		userListView = view.findViewById(R.id.fl_userlist);
		emptyView = view.findViewById(R.id.empty_view);
		loadingView = view.findViewById(R.id.rl_loading);
		listView = (XListView) view.findViewById(R.id.abslistid);
		EdgeGlowHelper.setEdgeGlowTransparent(listView, true);
		listView.setEmptyView(emptyView);
		listView.setPullLoadEnable(false);
		listView.setXListViewListener(loadMoreListener);
		listView.setOnScrollListener(scrollListener);
		listView.setOnItemClickListener(itemClickListener);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		showInputMethod();
		myInfoView.setText(buildMyInfo());
		contactManager = ImageLoaderManager.getInstance();
		profileManager = new ProfileManager(null);
		adapter = new AddContactAdapter(getActivity(), contactManager,
				profileManager);
		listView.setAdapter(adapter);
		handler = new Handler();
	}

	/**
	 * Shows exactly one of the loading view, the empty view or the list inside the result panel,
	 * or hides the panel in stateIdle. Every call first stops any running load-more indicator.
	 * Pull-to-load is enabled only in stateResults, and only when the server reported more pages.
	 */
	private void setViewState(final int state, final String errorMsg,
			final boolean hasMoreContacts) {
		this.state = state;
		listView.stopLoadMore();
		if (state == stateIdle) {
			listView.setPullLoadEnable(false);
			userListView.setVisibility(View.GONE);
		} else if (state == stateLoading) {
			listView.setPullLoadEnable(false);
			userListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.VISIBLE);
			listView.setVisibility(View.GONE);
		} else if (state == stateResults) {
			userListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.GONE);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			listView.setPullLoadEnable(hasMoreContacts);
		} else if (state == stateEmpty) {
			listView.setPullLoadEnable(false);
			userListView.setVisibility(View.VISIBLE);
			emptyView.setVisibility(View.VISIBLE);
			loadingView.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		if (!hidden) {
			showInputMethod();
		}
	}

	/**
	 * Focuses the real edit text inside the search box and asks the host activity to show the
	 * keyboard for it. This runs when the activity is created and again each time the fragment
	 * becomes visible.
	 */
	private void showInputMethod() {
		searchEdit.requestEditFocus();
		activity.showInputMethod(searchEdit.getRealEditText());
	}

	/**
	 * Empty text clears the query and the list and opens an alert dialog asking for a username. A
	 * request is sent when nothing is loading or shown, when the text differs from currentQuery,
	 * or when the current query is numeric. For example, searching "alice" twice while its results
	 * are shown sends only the first request, while "12345" twice sends both.
	 */
	private void startSearch() {
		String query = searchEdit.getText().toString();
		if (TextUtils.isEmpty(query)) {
			resetSearch();
			adapter.setContacts(null);
			startActivity(new Intent(getActivity(), EmAlertDialog.class)
					.putExtra(
							"msg",
							getResources().getString(
									R.string.alertdialog_message_input_username)));
			return;
		}
		SearchQuery searchQuery = new SearchQuery(query);
		if ((state != stateLoading && state != stateResults)
				|| !searchQuery.equals(currentQuery)
				|| (currentQuery != null && currentQuery.getType() == typeNumber)) {
			// The offline check runs before resetSearch, so the existing query and list stay as
			// they were when there is no network.
			if (!NetworkHelper.isConnected(getActivity())) {
				ToastUtils.showToast(getActivity(), R.string.network_unavailabe);
				return;
			}
			resetSearch();
			activity.hideKeyboard();
			currentQuery = searchQuery;

			setViewState(stateLoading, null, true);
			boolean needPageAndNotify;
			if (currentQuery.getType() == typeNumber) {
				needPageAndNotify = false;
			} else if (currentQuery.getType() == typeName) {
				needPageAndNotify = true;
			} else {
				needPageAndNotify = false;
			}
			// resetSearch has just set pageIndex to 0, so this asks for the first pageSize (20)
			// users.
			requestContacts(currentQuery, pageIndex, pageSize);
		}
	}

	private void resetSearch() {
		currentQuery = null;
		pageIndex = 0;
	}

	/**
	 * A null query sends nothing. The page index is captured for the callback so onSearchResult
	 * can decide between replacing and appending. A response with a null body is dropped without
	 * changing the view state.
	 */
	private void requestContacts(final SearchQuery query, final int index,
			final int size) {
		if (query != null) {
			UserApi.searchUsers(query.getText(), index, size,
					new Response.Listener<JSONObject>() {
						public void onResponse(JSONObject obj) {
							if (obj != null) {
								UserList users = new UserList()
										.parse(obj.toString());
								onSearchResult(users, index);
							}
						}
					}, new Response.ErrorListener() {
						public void onErrorResponse(VolleyError err) {
							onSearchError(err);
						}
					});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		adapter.notifyDataSetChanged();
	}

	/**
	 * With no network response and no connectivity, the network error string is chosen; every
	 * other failure gets the common error string. The list is cleared and the empty state is shown
	 * with load-more off.
	 */
	protected void onSearchError(VolleyError error) {
		String errorInfo = null;
		if (error.networkResponse == null) {
			if (!NetworkHelper.isConnected(getActivity())) {
				errorInfo = getString(R.string.easemod_search_net_error);
			} else {
				errorInfo = getString(R.string.easemod_search_common_error);
			}
		} else {
			errorInfo = getString(R.string.easemod_search_common_error);
		}
		adapter.setContacts(null);
		setViewState(stateEmpty, errorInfo, false);
	}

	/**
	 * The view switches to results before the currentQuery check. If the query was cleared
	 * meanwhile, for example by an empty search, the adapter is left untouched.
	 */
	protected void onSearchResult(final UserList users, final int index) {
		setViewState(stateResults, null, users.hasMore);
		if (currentQuery != null) {
			if (index == 0) {
				adapter.setContacts(users.users);
				if (users.users != null && users.users.isEmpty()) {
				}
			} else {
				adapter.addContacts(users.users);
			}
			// 只有一个结果，直接跳转
			if (currentQuery.getType() == typeNumber && users.users != null
					&& users.users.size() == 1) {
				openContact(users.users.get(0).userId);
			}
		}
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Positions count the list's header views. Taps on a header, or on anything past the
			// last contact, are ignored; other positions are shifted by the header count. For
			// example, with one header, position 3 maps to contact 2.
			if (position < listView.getHeaderViewsCount()
					|| position >= listView.getHeaderViewsCount()
							+ adapter.getCount()) {
				return;
			}

			int index = position - listView.getHeaderViewsCount();
			UserList.UserItem item = adapter.getContact(index);
			openContact(item.userId);
		}
	};

	/**
	 * A profile opens only for a non-empty id, and only when ProfileIntents returns an intent.
	 */
	private void openContact(String userId) {
		if (!TextUtils.isEmpty(userId)) {
			Intent intent = ProfileIntents.createProfileIntent(getActivity(),
					userId, 0);
			if (intent != null) {
				startActivity(intent);
			}
		}
	}

	@Override
	public void onDestroyView() {
		// Pending searches are cancelled before the views are torn down, because their callbacks
		// update listView and the adapter.
		UserApi.cancelRequests();
		super.onDestroyView();
	}

	@Override
	public void onClick(View v) {
	}

	/**
	 * Holds the trimmed search text and its type. Equality compares only the text, so " alice" and
	 * "alice" are equal once stored.
	 */
	private class SearchQuery {
		String text;
		int type = typeNone;

		public SearchQuery(String text) {
			setQuery(text);
		}

		public void setQuery(String text) {
			this.text = text;
			if (TextUtils.isEmpty(text)) {
				type = typeNone;
			}
			this.text = text.trim();
			// The type is decided from the argument as passed, not from the trimmed text stored
			// just above.
			if (StringUtils.isNumeric(text, true)) {
				type = typeNumber;
			} else {
				type = typeName;
			}
		}

		public String getText() {
			return text;
		}

		public int getType() {
			return type;
		}

		@Override
		public boolean equals(Object o) {
			if (o == null || !(o instanceof SearchQuery))
				return false;
			SearchQuery query = (SearchQuery) o;
			boolean equals = false;
			if (text != null) {
				equals = text.equals(query.getText());
			} else if (text == query.getText()) {
				equals = true;
			}
			return equals;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		listView.stopLoadMore();
	}

	/**
	 * Advances pageIndex and requests that page for the same currentQuery. Because the index is no
	 * longer 0, onSearchResult appends the results.
	 */
	private XListView.LoadMoreListener loadMoreListener = new XListView.LoadMoreListener() {
		@Override
		public void onLoadMore() {
			pageIndex++;
			requestContacts(currentQuery, pageIndex, pageSize);
		}
	};

	private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}
	};

	/**
	 * Work is posted to the handler created in onActivityCreated, so the followed users from
	 * ChatSessionManager are set and the list is refreshed on that thread.
	 */
	@Override
	public void onDataChanged() {
		handler.post(new Runnable() {
			@Override
			public void run() {
				adapter.setFollowedUsers(ChatSessionManager.getInstance().getContacts());
				adapter.notifyDataSetChanged();
			}
		});
	}

	private DmSearchContactEditText.SearchContactListener searchListener = new DmSearchContactEditText.SearchContactListener() {

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}

		// Clearing the box hides the keyboard and the result panel. currentQuery and pageIndex are
		// kept as they were.
		@Override
		public void onClear() {
			activity.hideKeyboard();
			setViewState(stateIdle, null, false);
		}

		@Override
		public void onSearch() {
			startSearch();
		}

		@Override
		public void onCancel() {
			activity.hideKeyboard();
		}
	};
}
