/*
 * Shows a paged feed of subscribed users' posts in a pull-to-refresh RecyclerView, with a header
 * of three recommended-user avatars, inline video playback with danmaku, likes and sharing.
 * setupList, run from onViewCreated, builds the adapters, the main-thread handler and the video
 * controller, registers the listeners and starts the first feed and avatar requests, and the rest
 * of the class depends on that order. loadData is the single path for feed requests. The offset,
 * cursor, loading and refreshing fields are shared between it and the refresh, load-more, login
 * and retry callbacks, which set refreshing to choose whether a response replaces or extends the
 * list. Likes travel through a local broadcast that this fragment also receives, so like counts
 * change in one place, zanReceiver.
 */
package com.brivanix.kuaiya.fgmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.ActivityLifecycleHelper;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.act.DmResDetailActivity;
import com.brivanix.kuaiya.act.ShareContent;
import com.brivanix.kuaiya.adpt.HomeSubscribeAdapter;
import com.brivanix.kuaiya.danmaku.DanmakuListener;
import com.brivanix.kuaiya.danmaku.DanmakuVideoPlayer;
import com.brivanix.kuaiya.data.DmZapyaUserShareModel;
import com.brivanix.kuaiya.data.HomeDataModel;
import com.brivanix.kuaiya.data.RefreshEvent;
import com.brivanix.kuaiya.es.LoginManager;
import com.brivanix.kuaiya.es.listener.OnItemActionListener;
import com.brivanix.kuaiya.es.ui.activity.AddContactActivity;
import com.brivanix.kuaiya.es.ui.activity.DmLoginSnsActivity;
import com.brivanix.kuaiya.es.ui.helper.ProfileIntentHelper;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.remote.manager.model.UserInfo;
import com.brivanix.kuaiya.remote.net.NetworkUtils;
import com.brivanix.kuaiya.remote.net.ShareApi;
import com.brivanix.kuaiya.remote.share.sns.ShareHelper;
import com.brivanix.kuaiya.stats.EventReporter;
import com.brivanix.kuaiya.stats.ZanReporter;
import com.brivanix.kuaiya.util.FeedVideoController;
import com.brivanix.kuaiya.util.ToastUtil;
import com.brivanix.kuaiya.view.CircleImageView;
import com.brivanix.kuaiya.view.HcSwipeRefreshLayout;
import com.brivanix.kuaiya.view.LoadingDialog;
import com.brivanix.kuaiya.view.recyclerview.DmRecyclerView;
import com.brivanix.kuaiya.view.recyclerview.LoadMoreAdapter;
import com.brivanix.kuaiya.view.recyclerview.SnappingLinearLayoutManager;
import com.brivanix.kuaiya.zan.ZanRequest;
import com.brivanix.library.app.AppContext;
import com.brivanix.library.log.DmLog;
import com.brivanix.library.util.PreferenceUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubscribeFragment extends Fragment implements
		View.OnClickListener {
	DmRecyclerView recyclerView;
	HcSwipeRefreshLayout swipeRefreshLayout;
	LoadMoreAdapter recyclerAdapter;
	HomeSubscribeAdapter homeAdapter;
	AnimationDrawable refreshAnimation;
	private LinearLayoutManager layoutManager;
	private ImageView addButton;
	private CircleImageView avatar1;
	private CircleImageView avatar2;
	private CircleImageView avatar3;
	private ProfileManager profileManager;
	/**
	 * True while a feed request is in flight. loadData returns early while it is set, and both
	 * response listeners clear it.
	 */
	private boolean loading;
	private ImageView topButton;
	private View noDataView;
	private View netErrorView;
	private TextView noDataText;
	private InputMethodManager inputMethodManager;
	private Handler handler;
	/**
	 * Set in onCreate so that setUserVisibleHint, which can be called before the fragment is
	 * created, skips its work until then.
	 */
	protected boolean created = false;
	/**
	 * Feed paging position sent with each request. It is raised by 10 on every response and reset
	 * to 0 only by a refresh or a login.
	 */
	private int offset = 0;
	/**
	 * When true, the next feed response replaces the list instead of appending to it, and stops
	 * the pull-to-refresh spinner.
	 */
	private boolean refreshing = false;
	/**
	 * Running sum of vertical scroll deltas from the scroll listener. A sum of zero hides the
	 * back-to-top button, and the back-to-top click resets it.
	 */
	int scrollY = 0;
	/**
	 * Timestamps for the 800 ms share debounce in share and the 500 ms like debounce in toggleZan.
	 */
	private long lastShareClickTime = 0;
	private long lastZanClickTime = 0;
	/**
	 * Pull-to-refresh restarts paging from scratch: offset and cursor go back to 0, and refreshing
	 * is set so that loadData's response replaces the current list. The avatar header is reloaded
	 * as well.
	 */
	private HcSwipeRefreshLayout.OnPullRefreshListener refreshListener = new HcSwipeRefreshLayout.OnPullRefreshListener() {

		@Override
		public void onRefresh() {
			refreshing = true;
			offset = 0;
			cursor = 0;
			loadData();
			loadSubscribeAvatars();
		}

		@Override
		public void onPullEnable(boolean bottom) {

		}

		@Override
		public void onPullDistance(int y) {
		}
	};
	View rootView;
	/**
	 * Login callbacks are posted to handler, which setupList creates on the main thread, so
	 * adapter and view changes run on the UI thread whatever thread LoginManager calls from.
	 */
	private LoginManager.LoginListener loginListener = new LoginManager.LoginListener() {

		@Override
		public void onLogin(boolean loggedIn) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// A login reloads the first page in replace mode, like a pull-to-refresh but
					// without reloading the avatars.
					refreshing = true;
					offset = 0;
					cursor = 0;
					loadData();
				}
			});
		}

		@Override
		public void onLogout() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					// On logout the feed is emptied and the no-data view is shown. Nothing is
					// requested until the next load.
					homeAdapter.clear();
					recyclerAdapter.e();
					showEmptyState(true);
				}
			});
		}
	};
	/**
	 * Both retry and load-more continue from the current offset and cursor. Clearing refreshing
	 * makes the response append to the list.
	 */
	private LoadMoreAdapter.LoadMoreListener loadMoreListener = new LoadMoreAdapter.LoadMoreListener() {

		@Override
		public void onRetry() {
			refreshing = false;
			loadData();
		}

		@Override
		public void onLoadMore() {
			refreshing = false;
			loadData();
		}
	};

	/**
	 * Receives every like broadcast on the shared action, including those sent by toggleZan here,
	 * and is where like counts change: it adds or removes one from supportCount and sets the zan
	 * flag. For example, liking an item with supportCount 5 sends isZan true, and this receiver
	 * raises the count to 6. Broadcasts with no resId, or for a resource not in the loaded list,
	 * are ignored, and the supportCount extra is not read.
	 */
	public BroadcastReceiver zanReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String resId = intent.getStringExtra("resId");
			if (TextUtils.isEmpty(resId)) {
				return;
			}

			boolean zan = intent.getBooleanExtra("isZan", false);
			int position = findPositionByResId(resId);
			if (position == -1) {
				return;
			}

			if (zan) {
				homeAdapter.getData().get(position).resource.supportCount++;
				homeAdapter.getData().get(position).setZan(true);
			} else {
				homeAdapter.getData().get(position).resource.supportCount--;
				homeAdapter.getData().get(position).setZan(false);
			}
			homeAdapter.refreshItem(position);
			recyclerAdapter.e();
		}
	};
	private FeedVideoController feedVideoController;
	/**
	 * Server-issued paging cursor sent along with offset. A response replaces it only when it
	 * carries a non-zero value.
	 */
	private int cursor;
	/**
	 * Handles actions reported by the feed items. Every action, including hiding the keyboard,
	 * first requires login and otherwise opens the login screen. Code 1 opens the author's
	 * profile, 2 stops any inline video and opens the detail screen, 3 plays the item inline and
	 * loads its danmaku, 4 hides the keyboard, 5 shares and 6 toggles the like. Any other code
	 * does nothing.
	 */
	private OnItemActionListener itemClickListener = new OnItemActionListener() {
		@Override
		public void onItemAction(int position, int action, View view) {
			LoginManager loginManager = LoginManager.getInstance(getActivity());
			if (!loginManager.isLogin()) {
				Intent intent = new Intent(AppContext.getContext(), DmLoginSnsActivity.class);
				intent.putExtra("login", true);
				startActivity(intent);
				return;
			}
			// The position comes from the adapter callback and is passed to homeAdapter.getItem
			// unchanged.
			HomeDataModel homeModel = (HomeDataModel) homeAdapter.getItem(position);
			switch (action) {
				case 1:
					Intent intent = ProfileIntentHelper.getIntent(getActivity(), homeModel.resource.uid, 0);
					if (intent != null) {
						startActivity(intent);
					}
					break;
				case 2:
					// The inline player is released and stopped before the detail screen opens, so
					// the video does not keep playing behind it.
					ActivityLifecycleHelper.releaseVideo(getActivity());
					feedVideoController.stop();
					recyclerAdapter.e();
					homeAdapter.e();
					openDetail(homeModel, false);
					break;

				case 3:
					homeAdapter.e();
					recyclerAdapter.e();
					// The item is tagged home_subscribe so that the scroll listener only stops
					// videos this list started.
					feedVideoController.setPlayingItem(position, "home_subscribe");
					feedVideoController.play(homeModel.resource.mUrl, homeModel.resource.resId);
					loadDanmaku(String.valueOf(homeModel.resource.resId), feedVideoController.getPlayer());
					try {
						JSONObject object = new JSONObject();
						object.put("name", homeModel.resource.name);
						object.put("id", homeModel.resource.resId);
						object.put("action", "订阅");
						EventReporter.report(getActivity(), "QJ-150-0018", object.toString());
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;
				case 4:
					hideKeyboard();
					break;
				case 5:
					share(homeModel);
					break;
				case 6:
					// The direction is taken from the model's current zan flag, and only a new
					// like is reported to ZanReporter.
					if (homeModel.isZan()) {
						toggleZan(homeModel, false);
					} else {
						toggleZan(homeModel, true);
						ZanReporter.report(getActivity(), homeModel.resource.name, homeModel.resource.id, "订阅");
					}
					break;
			}
		}
	};
	/**
	 * Runs on the main thread through handler. Message 100 carries the list built by
	 * loadSubscribeAvatars, which always holds four entries, so indexes 0 to 2 exist even when the
	 * server sent fewer users. Returning false leaves the message to the Handler's own
	 * handleMessage as well.
	 */
	private Handler.Callback messageCallback = new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			// 100: recommended users loaded, show the first three avatars
			if (msg.what == 100) {
				List<UserInfo> userInfos = (List<UserInfo>) msg.obj;
				Glide.with(SubscribeFragment.this).load(userInfos.get(0).avatar).a(R.drawable.default_avatar)
						.b(R.drawable.default_avatar).into(avatar1);

				Glide.with(SubscribeFragment.this).load(userInfos.get(1).avatar).a(R.drawable.default_avatar)
						.b(R.drawable.default_avatar).into(avatar2);

				Glide.with(SubscribeFragment.this).load(userInfos.get(2).avatar).a(R.drawable.default_avatar)
						.b(R.drawable.default_avatar).into(avatar3);

				homeAdapter.e();
				recyclerAdapter.e();
			}

			return false;
		}
	};
	/**
	 * Called for the video player's action. If checkLogin(true) passes, it shares the item at the
	 * controller's current playing position.
	 */
	private DanmakuListener danmakuListener = new DanmakuListener() {
		@Override
		public void onAction(int action) {
			LoginManager loginManager = LoginManager.getInstance(getActivity());
			if (loginManager.checkLogin(true)) {
				int position = feedVideoController.getPlayingPosition();
				HomeDataModel homeModel = (HomeDataModel) homeAdapter.getItem(position);
				share(homeModel);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		created = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.subscribe_fragment, container, false);
		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		recyclerView = (DmRecyclerView) rootView
				.findViewById(R.id.gs_home_content);
		swipeRefreshLayout = (HcSwipeRefreshLayout) rootView
				.findViewById(R.id.swipe_refresh);
		addButton = (ImageView) view.findViewById(R.id.iv_add);
		addButton.setOnClickListener(this);
		topButton = (ImageView) rootView.findViewById(R.id.iv_top);
		topButton.setOnClickListener(this);
		noDataView = rootView.findViewById(R.id.ll_no_data);
		// Tapping the no-data view retries with the current offset, cursor and refreshing values
		// rather than starting a refresh.
		noDataView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadData();
			}
		});
		netErrorView = rootView.findViewById(R.id.iv_net_error);
		netErrorView.setOnClickListener(this);
		noDataText = (TextView) rootView.findViewById(R.id.tv_no_data);
		setupList();
		// Reports that the subscribe tab was shown. A JSON failure only skips the report.
		try {
			JSONObject object = new JSONObject();
			object.put("action", "订阅");
			EventReporter.report(getActivity(), "QJ-150-0003", object.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// Same action string that toggleZan sends, so this fragment also receives its own like
		// broadcasts. Unregistered in onDestroyView.
		IntentFilter filter = new IntentFilter("com.brivanix.groupshare.zan.action");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(zanReceiver, filter);
	}

	private void setupList() {
		// Html.fromHtml with a flags argument exists only from API 24, so older releases use the
		// single-argument form.
		if (Build.VERSION.SDK_INT >= 24) {
			noDataText.setText(Html.fromHtml(getString(R.string.leya_no_data), Html.FROM_HTML_MODE_COMPACT));
		} else {
			noDataText.setText(Html.fromHtml(getString(R.string.leya_no_data)));
		}
		recyclerView.setItemAnimator(null);
		// handler is bound to the thread running setupList, the main thread. It must exist before
		// loadSubscribeAvatars and the login listener post to it further down.
		handler = new Handler(messageCallback);
		inputMethodManager = (InputMethodManager) getActivity().getSystemService(
				Context.INPUT_METHOD_SERVICE);
		profileManager = new ProfileManager(null);
		layoutManager = new SnappingLinearLayoutManager(AppContext.context, 1, false);

		recyclerView.setLayoutManager(layoutManager);
		homeAdapter = new HomeSubscribeAdapter(AppContext.context, Glide.with(this),
				itemClickListener, profileManager);
		recyclerAdapter = new LoadMoreAdapter(getActivity(), homeAdapter);
		recyclerView.setAdapter(recyclerAdapter);
		View headerView = LayoutInflater.from(getContext()).inflate(R.layout.hc_subscribe_header_layout,
				null);
		avatar1 = (CircleImageView) headerView.findViewById(R.id.civ_avatar1);
		avatar2 = (CircleImageView) headerView.findViewById(R.id.civ_avatar2);
		avatar3 = (CircleImageView) headerView.findViewById(R.id.civ_avatar3);
		avatar1.setImageResource(R.drawable.default_avatar);
		avatar2.setImageResource(R.drawable.default_avatar);
		avatar3.setImageResource(R.drawable.default_avatar);
		headerView.setOnClickListener(this);
		// The header holds the three recommended-user avatars that message 100 fills in. Clicking
		// it goes through onClick.
		homeAdapter.addHeaderView(headerView);
		View refreshView = LayoutInflater.from(getContext()).inflate(R.layout.pull_to_refresh,
				null);
		ImageView refreshImage = (ImageView) refreshView.findViewById(R.id.iv_refresh);
		// The refresh animation starts at once and keeps running inside the pull-to-refresh
		// header.
		refreshImage.setImageResource(R.drawable.refresh_anim);
		refreshAnimation = (AnimationDrawable) refreshImage.getDrawable();
		refreshAnimation.start();
		swipeRefreshLayout.setHeaderView(refreshView);
		recyclerAdapter.setLoadMoreListener(loadMoreListener);
		swipeRefreshLayout.setOnPullRefreshListener(refreshListener);
		// The listener reads feedVideoController only when a scroll happens. The controller is
		// assigned further down in this method, before control returns to the main loop.
		recyclerView.a(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				// While the video is full screen, scroll events are ignored, so scrollY stops
				// counting and the video is not stopped.
				if (feedVideoController.isFullScreen()) {
					return;
				}
				// The back-to-top button is visible whenever the summed scroll is non-zero.
				scrollY = scrollY + dy;
				if (scrollY == 0) {
					if (topButton.getVisibility() == View.VISIBLE) {
						topButton.setVisibility(View.INVISIBLE);
					}
				} else {
					if (topButton.getVisibility() == View.INVISIBLE) {
						topButton.setVisibility(View.VISIBLE);
					}
				}
				int first = layoutManager.n();
				int end = layoutManager.o();
				// stop the playing video once its item (shifted by the header) scrolls out of view
				if (feedVideoController.getPlayingPosition() >= 0 && feedVideoController.getPlayingTag().equals("home_subscribe")) {
					// Example: playing position 3 gives next 4. If first and end are 6 and 9, then
					// 4 is below 6, so the video is released and stopped.
					int next = feedVideoController.getPlayingPosition() + 1;
					if (next < first || next > end) {
						ActivityLifecycleHelper.releaseVideo(getActivity());
						feedVideoController.stop();
						// The adapter calls are posted to handler rather than made inside the
						// scroll callback.
						handler.post(new Runnable() {
							@Override
							public void run() {
								recyclerAdapter.e();
								homeAdapter.e();
							}
						});
					}
				}
			}
		});
		// The controller gets the activity's content view as its container, plays once without
		// looping, shows danmaku and share, and reports player actions to danmakuListener.
		feedVideoController = new FeedVideoController(getActivity());
		feedVideoController.setContainer((ViewGroup) getActivity().findViewById(android.R.id.content));
		feedVideoController.setLooping(false);
		feedVideoController.setShowDanmaku(true);
		feedVideoController.setShowShare(true);
		feedVideoController.setDanmakuListener(danmakuListener);
		homeAdapter.setVideoController(feedVideoController);
		// The login listener and the EventBus registration are paired with removals in onDestroyView.
		LoginManager.getInstance(getActivity()).addLoginListener(loginListener);
		EventBus.a().a(this);
		// The avatars and the first feed page are requested one after the other without waiting,
		// and each answer arrives through its own listener.
		loadSubscribeAvatars();
		loadData();
	}

	@Override
	public void onPause() {
		super.onPause();
		Glide.with(this).b();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Receivers and listeners are removed along with the view, because their callbacks touch
		// views and adapters built in onViewCreated.
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zanReceiver);
		LoginManager.getInstance(getActivity()).removeLoginListener(loginListener);
		EventBus.a().b(this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// The same removals are repeated here. Any exception from unregistering the receiver a
		// second time is caught and ignored, and the field is then cleared.
		try {
			LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(zanReceiver);
		} catch (Exception e) {

		}
		zanReceiver = null;
		LoginManager.getInstance(getActivity()).removeLoginListener(loginListener);
		EventBus.a().b(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(RefreshEvent event) {
		// Type 2 stops and releases the inline video. Type 4 shows the refresh spinner only when
		// this fragment is the visible page. Other types are ignored.
		if (event.type == 2) {
			ActivityLifecycleHelper.releaseVideo(getActivity());
			feedVideoController.stop();
			homeAdapter.e();
			recyclerAdapter.e();
		} else if (event.type == 4) {
			if (getUserVisibleHint()) {
				swipeRefreshLayout.setRefreshing(true);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		// Runs only after onCreate and setupList, and only when the list has data. It stores the
		// first item's num under qj_last_subscribe_num and posts RefreshEvent 3, as a replacing
		// feed load does.
		if (created && isVisibleToUser && homeAdapter != null && homeAdapter.getDataCount() > 0) {
			PreferenceUtil.put(getActivity(), null, "qj_last_subscribe_num",
					((HomeDataModel) homeAdapter.getItem(0)).num);
			RefreshEvent event = new RefreshEvent(3);

			EventBus.a().c(event);
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (homeAdapter != null) {
			homeAdapter.e();
		}
	}

	/**
	 * Activity results are not handled by this fragment.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	private void loadData() {
		// Without a network only a toast is shown. The request is still attempted, and its failure
		// goes through the error listener.
		if (!NetworkUtils.isNetworkAvailable(getContext()))
			Toast.makeText(getActivity(), getResources().getString(R.string.no_network), Toast.LENGTH_SHORT).show();
		// Calls from refresh, load-more or retry are dropped while a request is out. A refresh
		// dropped this way has already set refreshing, so the pending response replaces the list
		// and stops the spinner.
		if (loading) {
			return;
		}
		loading = true;
		ShareApi.getSubscribeFeed(offset, cursor, new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				loading = false;
				// offset advances by the page size of 10 for every response, including an empty
				// body, before anything is parsed.
				offset += 10;
				Gson gson = new Gson();
				if (!TextUtils.isEmpty(response)) {
					JSONArray jsonArray = null;
					try {
						JSONObject result = new JSONObject(response);
						// A missing act array throws JSONException. The catch below then stops the
						// spinner and updates the empty state.
						jsonArray = result.getJSONArray("act");
						// optInt yields 0 when cursor is absent, and 0 keeps the previous cursor.
						int c = result.optInt("cursor");
						if (c != 0) {
							cursor = c;
						}
						List<HomeDataModel> homeDataModels = gson.fromJson(jsonArray.toString(),
								new TypeToken<List<HomeDataModel>>() {
								}.getType());
						// A page shorter than 10 items ends paging. For example, 7 items mark no
						// more data but still show the normal footer, while 0 items show the
						// no-more footer.
						if (homeDataModels.size() < 10) {
							recyclerAdapter.setNoMoreData();
						}
						if (homeDataModels.isEmpty()) {
							recyclerAdapter.showNoMoreFooter();
						} else {
							recyclerAdapter.showNormalFooter();
						}
						// In refresh mode the list is replaced, and when the page is non-empty its
						// first item's num is stored and RefreshEvent 3 is posted. Otherwise the
						// page is appended.
						if (offset == 0 || refreshing) {
							if (!homeDataModels.isEmpty()) {
								PreferenceUtil.put(getActivity(), null, "qj_last_subscribe_num",
										homeDataModels.get(0).num);
								RefreshEvent event = new RefreshEvent(3);
								EventBus.a().c(event);
							}
							homeAdapter.setData(homeDataModels);
							recyclerAdapter.e();
						} else {
							homeAdapter.addData(homeDataModels);
							recyclerAdapter.e();
						}
						if (refreshing) {
							swipeRefreshLayout.setRefreshing(false);
							refreshing = false;
						}
						// The empty state follows the total list size, not this page, so an empty
						// later page keeps the loaded items visible.
						showEmptyState(homeAdapter.getData().size() == 0);
					} catch (JSONException e) {
						e.printStackTrace();
						if (refreshing) {
							swipeRefreshLayout.setRefreshing(false);
							refreshing = false;
						}
						showEmptyState(homeAdapter.getData().size() == 0);
					}

				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				loading = false;
				if (refreshing) {
					swipeRefreshLayout.setRefreshing(false);
					refreshing = false;
				}
				// In Volley a null networkResponse means no HTTP response arrived, so the
				// network-error view, which retries on tap, is shown. An HTTP error status shows
				// the no-data view and the no-more footer instead.
				if (error.networkResponse == null) {
					recyclerAdapter.showErrorFooter();
					topButton.setVisibility(View.INVISIBLE);
					noDataView.setVisibility(View.INVISIBLE);
					netErrorView.setVisibility(View.VISIBLE);
				} else {
					recyclerAdapter.showNoMoreFooter();
					topButton.setVisibility(View.INVISIBLE);
					noDataView.setVisibility(View.VISIBLE);
					netErrorView.setVisibility(View.INVISIBLE);
				}
			}
		});

	}

	/**
	 * Returns the index in homeAdapter.getData() of the first loaded item whose resId, as a
	 * string, equals the argument. It returns -1 for an empty argument or when nothing matches,
	 * and zanReceiver uses the index directly.
	 */
	public int findPositionByResId(String resId) {
		List<HomeDataModel> list = homeAdapter.getData();
		int size = list.size();
		if (TextUtils.isEmpty(resId)) {
			return -1;
		}
		for (int i = 0; i < size; i++) {
			if (String.valueOf(list.get(i).resource.resId).equals(resId)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * showKeyboard adds the comment extra. Every call in this class passes false.
	 */
	private void openDetail(HomeDataModel homeModel, boolean showKeyboard) {
		Intent intent = new Intent(getActivity(), DmResDetailActivity.class);
		intent.putExtra("rid", String.valueOf(homeModel.resource.resId));
		intent.putExtra("count", homeModel.resource.commentCount);
		intent.putExtra("uid", homeModel.resource.uid);
		if (showKeyboard) {
			intent.putExtra("comment", true);
		}

		startActivity(intent);
	}

	private void hideKeyboard() {
		// The whole softInputMode value is compared with SOFT_INPUT_STATE_HIDDEN. The keyboard is
		// hidden only when a view has focus, because that view's window token is needed.
		if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getActivity().getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	private void showEmptyState(boolean show) {
		// When there is data, the back-to-top button is made visible regardless of scrollY, and
		// both placeholder views are hidden.
		if (show) {
			topButton.setVisibility(View.INVISIBLE);
			noDataView.setVisibility(View.VISIBLE);
			netErrorView.setVisibility(View.INVISIBLE);
		} else {
			topButton.setVisibility(View.VISIBLE);
			noDataView.setVisibility(View.INVISIBLE);
			netErrorView.setVisibility(View.INVISIBLE);
		}
	}

	private void loadDanmaku(String resId, final DanmakuVideoPlayer player) {
		// Danmaku go to the player captured at request time. An empty response or an error leaves
		// that player without danmaku.
		ShareApi.getDanmaku(resId, new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				if (!TextUtils.isEmpty(response)) {
					player.setDanmakuList(response);
				}

			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

			}
		});
	}

	private void toggleZan(final HomeDataModel homeModel, final boolean up) {
		long currentTime = System.currentTimeMillis();
		// Taps within 500 ms of the last accepted tap are ignored, for likes and unlikes alike, so
		// a tap at 1000 ms followed by one at 1300 ms drops the second. The timestamp advances
		// even when sending fails.
		if ((currentTime - lastZanClickTime) < (long) 500) {
			return;
		}
		lastZanClickTime = currentTime;
		// ZanRequest.send returns whether the request was sent. On false only a toast is shown and
		// the model is left unchanged.
		if (!ZanRequest.send(String.valueOf(homeModel.resource.resId), up)) {
			Toast.makeText(getActivity(), R.string.dm_action_faild, Toast.LENGTH_SHORT).show();
		} else {
			if (up) {
				homeModel.setZan(true);
			} else {
				homeModel.setZan(false);
			}

			// The count is not changed here. The broadcast reaches zanReceiver in this fragment,
			// which adjusts supportCount.
			Intent intent = new Intent("com.brivanix.groupshare.zan.action");
			intent.putExtra("isZan", up);
			intent.putExtra("resId", String.valueOf(homeModel.resource.resId));
			intent.putExtra("supportCount", homeModel.resource.supportCount);
			LocalBroadcastManager.getInstance(getActivity()).a(intent);
		}
	}

	private void loadSubscribeAvatars() {
		ShareApi.getRecommendUsers(new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				JSONArray users = response.optJSONArray("users");
				List<UserInfo> userInfoList = new ArrayList<UserInfo>();
				// Exactly four users are always built. Missing entries become empty objects, which
				// give userId 0, an empty name and avatar and zero counts, so message 100 can read
				// indexes 0 to 2.
				for (int i = 0; i < 4; i++) {
					JSONObject user = users != null ? users.optJSONObject(i) : null;
					if (user == null) {
						user = new JSONObject();
					}
					UserInfo userInfo = new UserInfo();
					userInfo.userId = String.valueOf(user.optLong("id"));
					userInfo.nickName = user.optString("n");
					userInfo.avatar = user.optString("a");
					userInfo.fansCount = user.optInt("f");
					userInfo.resCount = user.optInt("r");
					userInfoList.add(userInfo);
				}
				handler.sendMessage(Message.obtain(handler, 100, userInfoList));
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed request is only logged, and the header keeps its current avatars.
				DmLog.d("gq", error.toString());
			}
		});
	}

	private void share(final HomeDataModel homeModel) {
		if (homeModel == null)
			return;
		// The network check runs before the debounce, so offline taps do not move
		// lastShareClickTime.
		if (!NetworkUtils.isNetworkAvailable(getActivity())) {
			Toast.makeText(getActivity(), R.string.easemod_net_error_conn_and_retry, Toast.LENGTH_SHORT)
					.show();
			return;
		}
		long currentTime = System.currentTimeMillis();
		// Taps within 800 ms of the last accepted share are ignored.
		if ((currentTime - lastShareClickTime) < (long) 800) {
			return;
		}

		lastShareClickTime = currentTime;
		final LoadingDialog dialog = new LoadingDialog(getActivity());
		dialog.setLoadingText(getResources().getString(R.string.dm_create_share_url));
		dialog.show();
		ShareApi.getShareUrl(getActivity(), homeModel.resource.uid, String.valueOf(homeModel.resource.resId),
				new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(final JSONObject response) {
						// If the fragment has been detached, the dialog is left as it is and no
						// share follows.
						if (isAdded() && dialog.isShowing()) {
							dialog.dismiss();
						}
						if (!isAdded()) {
							return;
						}
						// optString yields an empty string when url is missing, and
						// shareToPlatform is called either way.
						String url = response.optString("url");
						shareToPlatform(homeModel, url);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						if (dialog.isShowing()) {
							dialog.dismiss();
						}
						if (!isAdded()) {
							return;
						}
						if (isAdded()) {
							// The toast wording depends on connectivity at the time of the error,
							// not at the time of the tap.
							if (!NetworkUtils.isNetworkAvailable(AppContext.context)) {
								Toast.makeText(AppContext.context, getResources().getString(R.string.bind_no_web),
										Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(AppContext.context, getResources().getString(R.string.share_fail),
										Toast.LENGTH_SHORT).show();
							}
						}
					}
				});
	}

	/**
	 * Builds share content from the feed item. shareData.url is the media URL, while the url
	 * argument from getShareUrl is the link passed to ShareContent.
	 */
	private void shareToPlatform(HomeDataModel homeModel, String url) {
		DmZapyaUserShareModel shareData = new DmZapyaUserShareModel();
		shareData.category = DmZapyaUserShareModel.getCategory("video");
		shareData.thumbUrl = homeModel.resource.thumbUrl;
		shareData.url = homeModel.resource.mUrl;
		shareData.size = homeModel.resource.size;
		shareData.title = homeModel.resource.name;
		// duration is multiplied by 1000, so 15 becomes 15000.
		shareData.duration = homeModel.resource.duration * 1000;
		ShareContent content = new ShareContent(getResources().getString(
				R.string.share_content), shareData.title, shareData.thumbUrl, url, shareData);
		ShareHelper shareHelper = new ShareHelper(getActivity());
		shareHelper.setSource(3, "detail");
		shareHelper.setContent(content);
		// The listener shows a toast on error, and on completion when a platform is given. Cancel
		// does nothing.
		shareHelper.setListener(new PlatformActionListener() {

			@Override
			public void onError(Platform platform, int action, Throwable throwable) {
				ToastUtil.show(getActivity(), R.string.dm_action_faild, 0);
			}

			@Override
			public void onComplete(Platform platform, int action, HashMap<String, Object> result) {
				if (platform != null) {
					ToastUtil.show(getActivity(), R.string.dm_share_success, 0);

				}
			}

			@Override
			public void onCancel(Platform platform, int action) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.iv_top:
				// Back to top also resets scrollY to 0, so the scroll listener's sum starts over.
				if (recyclerView != null) {
					recyclerView.a(0);
					recyclerView.a(0);
					topButton.setVisibility(View.INVISIBLE);
					scrollY = 0;
				}
				break;
			case R.id.iv_net_error:
				// The retry continues from the current offset and cursor, and appends unless
				// refreshing is still set.
				loadData();
				break;
			case R.id.subscribe_header:
				// Opening AddContactActivity requires checkLogin(true) to pass.
				LoginManager loginManager = LoginManager.getInstance(getActivity());
				if (loginManager.checkLogin(true)) {
					Intent intent = new Intent(getActivity(), AddContactActivity.class);
					startActivity(intent);
				}
				break;
		}

	}
}
