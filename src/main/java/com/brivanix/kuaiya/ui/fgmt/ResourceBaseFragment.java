/*
 * Base fragment for one tab of a local file listing. It loads the tab's DmCategory through a
 * ResourceLoader and shows the items through a BaseFileAdapter in an AbsListView. It also manages
 * a multi-select mode whose bottom bar is added to the activity's multitouch container. Loading is
 * staggered by tab position: tab 0 loads in onActivityCreated, tabs above 2 load after a delay,
 * and others load when first made visible. Tabs 1 and 2 display a result as soon as it arrives.
 * The loader watches the category and throttles reloads, holding them back while multi-select is
 * active. The size of the adapter's selected-views map drives the counters and turns multi-select
 * on or off.
 */
package com.brivanix.kuaiya.ui.fgmt;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.image.ImageLoaderManager;
import com.brivanix.kuaiya.ui.CustomerHeaderScrollView;
import com.brivanix.kuaiya.ui.activity.DmCoverActivity;
import com.brivanix.kuaiya.ui.adpt.BaseFileAdapter;
import com.brivanix.kuaiya.ui.adpt.DmCategory;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.file.DmFileCategory;
import com.brivanix.library.file.DmLocalFileManager;
import com.brivanix.library.file.FileCategorySorter;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.file.observer.CategoryWatcher;
import com.brivanix.library.file.observer.Listener;
import com.brivanix.library.log.Logger;
import com.brivanix.library.network.AppSettings;

import java.io.File;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ResourceBaseFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener, LoaderManager.LoaderCallbacks<ResourceBaseFragment.LoaderResult>, View.OnClickListener,
		CustomerHeaderScrollView.ScrollCondition,SelectionCallback {

	private static final String TAG = ResourceBaseFragment.class.getSimpleName();
	/**
	 * True while multi-select is active. ResourceLoader reads it to decide whether a category
	 * change reloads now or is deferred.
	 */
	protected boolean multiMode;
	private ViewStub loadingStub;
	protected View loadingView;
	protected ViewStub noFileStub;
	protected TextView noFilePrompt;
	protected BaseFileAdapter adapter;
	protected DmCategory category;
	/**
	 * Set for positions 1 and 2; such tabs refresh the list as soon as a result arrives instead of
	 * waiting to be shown.
	 */
	protected boolean preload;
	protected boolean visible;
	/**
	 * True from onActivityCreated until onDetach. It guards loader calls, including the delayed
	 * load, after the fragment leaves its activity.
	 */
	protected boolean attached;
	/**
	 * Wanted state of the loading indicator, kept even when the indicator cannot be shown yet, so
	 * setUserVisibleHint can apply it on first display.
	 */
	private boolean showLoading = true;
	protected ResourceLoader loader;
	protected RelativeLayout bottomBar;
	protected TextView multiCountText;
	protected TextView deleteCountText;
	protected TextView totalPriceText;
	/**
	 * Tab index from the arguments. It stays -1 only when there are no arguments, which matches
	 * none of the position checks in onActivityCreated.
	 */
	protected int position = -1;
	/**
	 * Latest loader result. It may be stored before the list is shown; refreshList displays it.
	 */
	protected LoaderResult result;
	protected boolean userVisible;
	/**
	 * Set the first time the tab is reported visible; after that every loaded result is displayed
	 * at once.
	 */
	private boolean hasLoaded;
	/**
	 * Item whose click opened multi-select; setMultiMode(true) pre-selects it.
	 */
	protected FileItem lastClickedItem;
	protected FrameLayout multiTouchLayout;
	protected RelativeLayout dragLayout = null;
	protected ImageLoaderManager dataManager;
	/**
	 * Set by the loader when a category change arrives during multi-select, and consumed by the
	 * next setUserVisibleHint(true) while attached.
	 */
	private boolean pendingReload;
	/**
	 * Selection limit, enforced in handleItemClick only when userVisible is true.
	 */
	private int maxSelect=9;
	public int getMaxSelect(){
		return maxSelect;
	}
	protected AbsListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getArguments();
		if (bundle != null) {
			category = (DmCategory) bundle.get("category");
			position = bundle.getInt("position");
			// Tabs 1 and 2 display results as soon as they load. Tab 0 starts loading at once, and
			// later tabs start on a delay.
			if(position>=1 && position<3){
				preload = true;
			}
		}
		
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		dragLayout=(RelativeLayout)view.findViewById(R.id.draglayerid);
		dataManager=ImageLoaderManager.getInstance();
		loadingStub = (ViewStub) view.findViewById(R.id.loadingstub);
		noFileStub = (ViewStub) view.findViewById(R.id.no_file);
		listView = (AbsListView)view.findViewById(R.id.abslistid);
		listView.setOnItemClickListener(itemClickListener);
		// Registers for preference changes so onSharedPreferenceChanged can reschedule delivery;
		// onDestroyView unregisters.
		AppSettings.getInstance().registerListener(this);
		EdgeGlowHelper.setEdgeGlowTransparent(listView, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// multi mode layout ,it should be in parent layout
		multiTouchLayout = (FrameLayout) getActivity().findViewById(R.id.multitouch);
		attached = true;
		// Tab 0 starts loading immediately; forceLoad begins a background load even if the loader
		// already exists.
		if(category != null && position == 0){
			getLoaderManager().initLoader(0, null, this).forceLoad();	
		}
		// Later tabs are staggered by (position - 2) * 1000 + 1000 ms, so tab 3 waits 2 s and tab
		// 4 waits 3 s. The attached check skips the load if the fragment was detached in the
		// meantime.
		if(category != null && position > 2){
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					if(attached)
						getLoaderManager().initLoader(0, null, ResourceBaseFragment.this).forceLoad();	
				}
			}, (position - 2) * 1000 + 1000);
		}
		
	}
	
	@Override
	public void onDetach() {
		super.onDetach();
		attached = false;
	}

	@Override
	public void onStart() {
		super.onStart();
	}
	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
	}
	@Override
	public void onStop() {
		super.onStop();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Releasing the loader cancels its load and detaches its category watcher. listView and
		// dragLayout are cleared, so the posted scroll in refreshList sees null.
		if(loader != null){
			loader.release();
			loader = null;
		}
		AppSettings.getInstance().unregisterListener(this);
		
		dragLayout=null;
		listView=null;
	}

	/**
	 * The requested state is stored first so it survives the early returns. The stub is inflated
	 * only to show the indicator, never just to hide it.
	 */
	public void setLoadingVisible(boolean visible) {
		showLoading = visible;

		if (!isAdded() || (loadingStub == null && loadingView == null))
			return;

		if (loadingView == null) {
			if (!visible)
				return;
			loadingView = loadingStub.inflate();
		}

		if (!showLoading)
			loadingView.setVisibility(View.GONE);
		else {
			loadingView.setVisibility(View.VISIBLE);
		}
	}

	private final AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
			handleItemClick(adapterView, view, position, id);
		}
	};

	public void handleItemClick(AdapterView<?> adapterView, View view, int position, long id){
		// Positions past the adapter's count are ignored. An item that is not a FileItem fails the
		// cast, is caught and is treated as null.
		if(position < adapterView.getAdapter().getCount()){
			FileItem info = null;
			try{
			  info = (FileItem) adapterView.getAdapter().getItem(position);
			}catch(Exception e){
				info = null;
			}
			if (info != null) {
				// In a userVisible tab this check comes before the multi-select branch, so visible
				// items navigate even while selecting.
				if (info.visible&&userVisible) {
					// enter a directory, replace list
					navigateTo(info.path);
				} else {
					// The footer is shown exactly when setMultiMode last turned multi-select on,
					// so this branch is the multi-select path.
					if (adapter.isFooterShown()) {
						// add to checked
						CheckBox checkBox = (CheckBox)view.findViewById(R.id.checkbox);
						View selectedView=view.findViewById(R.id.selector_cover);
						boolean selected = !checkBox.isChecked();
						if (selected) {
							// The limit applies only in userVisible tabs. With maxSelect 9, the
							// tenth pick shows the toast and leaves the checkbox unchanged.
							if(userVisible&&(adapter.getSelectedViews().size()>=maxSelect)){
								Toast.makeText(getActivity().getApplicationContext(), String.format(getActivity().getResources().getString(R.string.image_seletct_max), maxSelect),
										0).show();
							return;
							}
							if(isHiddenFileBlocked(info))
								return;
							View thumbView = view.findViewById(R.id.thumb);
							if (thumbView == null) {
								thumbView = view.findViewById(R.id.icon);
							}
							// The map value is the row view when it has a thumb or icon.
							// Otherwise, a select_click row stores its holder's placeholder, and
							// any other row adds nothing to the map, though the count is still
							// updated.
							if (thumbView != null) {
								adapter.getSelectedViews().put(info, view);
							} else {
								BaseFileAdapter.FileViewHolder holder = (BaseFileAdapter.FileViewHolder) view.getTag();
								if (view.getId() == R.id.select_click) {
									adapter.getSelectedViews().put(info, holder.placeholder);
								}
							}
							// Updating the count with setmode true turns multi-select on if it was
							// off.
							updateSelectCount(adapter.getSelectedViews().size());
							checkBox.setChecked(selected);
							if(selectedView!=null)
								selectedView.setVisibility(View.VISIBLE);
						} else {
							adapter.getSelectedViews().remove(info);
							// Deselecting the last item gives a count of 0, which leaves
							// multi-select through updateCount.
							updateSelectCount(adapter.getSelectedViews().size());
							checkBox.setChecked(selected);
							if(selectedView!=null)
								selectedView.setVisibility(View.INVISIBLE);
						}
					} else {
						// Outside multi-select, a visible item clicked anywhere but select_click
						// navigates. A click on select_click, or on a non-visible item, enters
						// multi-select with that item pre-selected.
						if (info.visible&&view.getId() != R.id.select_click) {
							navigateTo(info.path);
						} else {// open multimode
							if(isHiddenFileBlocked(info))
								return;
							lastClickedItem = info;
							setMultiMode(true);
						}
					}
				}
			}
		}
	}
	/**
	 * Only visible items are checked. One whose File reports isHidden shows a toast, and the
	 * caller then refuses the selection.
	 */
	private boolean isHiddenFileBlocked(FileItem info) {
		if (info.visible) {
			File f = new File(info.path);
			if (f.isHidden()) {
				Toast.makeText(getActivity(), R.string.select_hidefile_send_tip, 0).show();
				return true;
			}
		}
		return false;
	}
	/**
	 * Carries the path to list in the category's title, creating a new DmCategory if there is
	 * none. needRefresh makes the next refreshList scroll to the top, and onContentChanged on
	 * loader 0 starts the reload.
	 */
	protected void navigateTo(String dir) {
		setLoadingVisible(true);
		if (category == null) {
			category = new DmCategory(7, 0, R.string.dm_tab_title_sdcard, "...");
		}
		category.setTitle(dir);
		needRefresh = true;
		if (getActivity() != null) {
			getLoaderManager().getLoader(0).onContentChanged();
			onNavigated(dir);
		}
	}
	protected void onNavigated(String dir){

	}
	
	/**
	 * Tells a parent that implements FragmentVisibilityListener when multi-select turns on or off.
	 */
	protected void notifyParent(boolean flag) {
		Fragment f = getParentFragment();
		if (f instanceof ResourceHost.FragmentVisibilityListener) {
			((ResourceHost.FragmentVisibilityListener) f).onFragmentVisibilityChanged(this, flag);
		}
	}

	@Override
	public Loader<LoaderResult> onCreateLoader(int id, Bundle args) {
		Context context = getActivity().getApplicationContext();
		ResourceLoader rloader = new ResourceLoader(context, category, this);
		rloader.position = position;
		loader = rloader;
		return rloader;
	}

	/**
	 * Does nothing after detach. Otherwise it hides the loading indicator, and when both a result
	 * and an adapter exist, it hands the items over and toggles the empty prompt.
	 */
	protected void refreshList() {
		if(!attached){
			return;
		}
		setLoadingVisible(false);

		if (result == null || adapter == null) {
			return;
		}
		adapter.setFileItems(result.items);

		// The scroll to the top is posted so it runs after the new items are applied; listView may
		// be null by then if the view was destroyed.
		if (needRefresh) {
			needRefresh = false;
			listView.post(new Runnable() {
				@Override
				public void run() {
					if(listView!=null)
					  listView.setSelection(0);
				}
			});
		}

		// A null or empty item list shows the empty prompt; a non-empty one hides it.
		if (result.items == null || result.items.size() == 0) {
			showEmptyPrompt(true);
		} else {
			showEmptyPrompt(false);
		}
	}

	/**
	 * The stub is inflated only when the prompt must be shown, so hiding it before its first use
	 * inflates nothing.
	 */
	protected void showEmptyPrompt(boolean show) {
		if (noFilePrompt == null && !show) {
			return;
		}
		if (noFilePrompt == null) {
			noFilePrompt = (TextView) noFileStub.inflate();
		}
		noFilePrompt.setText(getEmptyPromptRes());
		if (show) {
			noFilePrompt.setVisibility(View.VISIBLE);
		} else {
			noFilePrompt.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoadFinished(Loader<LoaderResult> loader, LoaderResult data) {
		onResultLoaded(loader, data);		
	}
	

	
	
	public void onResultLoaded(Loader<LoaderResult> loader, LoaderResult data) {
		result = data;
		// Preloaded tabs and tabs already shown once display the result immediately.
		if (preload || hasLoaded) {
			refreshList();
		} else {
			// A non-preloaded tab that has not been shown yet only stores the result here. It is
			// displayed the first time setUserVisibleHint reports the tab as visible.
			showLoading = false;
		}
	}

	@Override
	public void onLoaderReset(Loader<LoaderResult> loader) {
		// Clears the adapter so it holds no items from the reset loader.
		if (adapter != null) {
			adapter.setFileItems(null);
		}
	}

	/**
	 * On the first visible call, it displays any stored result, marks the tab loaded and shows the
	 * loading indicator if still wanted. While attached, it creates loader 0 if missing and passes
	 * visibility to the loader. When the tab becomes visible, it replays a reload that was
	 * deferred during multi-select.
	 */
	@Override
	public void setUserVisibleHint(boolean visible) {
		super.setUserVisibleHint(visible);
		this.visible = visible;
		if (!hasLoaded) {
			if (visible) {
				if (result != null) {
					refreshList();
				}
				hasLoaded = true;
				// showLoading is false when a result arrived before the tab was first shown, so
				// the indicator is not brought back.
				if (showLoading) {
					setLoadingVisible(true);
				}
			}
		}
		if (attached && visible && getLoaderManager().getLoader(0) == null) {
			// start load
			getLoaderManager().initLoader(0, null, this);
		}
		if (hasLoaded && attached) {
			Loader loader = getLoaderManager().getLoader(0);
			if (loader != null) {
				if (loader instanceof ResourceLoader) {
					((ResourceLoader) loader).visibleToUser = visible;
				}
			}

		}
		
		if(visible && pendingReload){
			if(attached){
				pendingReload =false;
				// forceLoad is needed because initLoader on an existing loader only reuses its
				// data without loading again.
				getLoaderManager().initLoader(0, null, this).forceLoad();	
			}
		}
	}

	/**
	 * Gallery and video categories get their own text; every other category gets the folder text.
	 */
	protected int getEmptyPromptRes() {
		if (category.isGallery()) {
			return R.string.dm_no_file_prompt_gallery;
		} else if (category.isVideo()) {
			return R.string.dm_no_file_prompt_video;
		}
		return R.string.dm_no_file_prompt_folder;
	}

	/**
	 * Set by navigateTo so the next refreshList scrolls to the top; refreshList clears it.
	 */
	private boolean needRefresh;

	/**
	 * The flag is set before notifyIfVisible so the loader sees the new mode. Leaving clears the
	 * selection and lastClickedItem; entering pre-selects lastClickedItem with a null view. The
	 * adapter footer and the bottom bar then follow the flag.
	 */
	public void setMultiMode(boolean multi) {
		if (getActivity() == null) {
			return;
		}	
		multiMode = multi;
		
		if (loader != null) {
			loader.notifyIfVisible();	
		}
		notifyParent(multiMode);
		if (!multiMode) {
			if (adapter != null) {
				adapter.getSelectedViews().clear();
			}
			lastClickedItem = null;
		} else {
			if (lastClickedItem != null && adapter != null) {
				adapter.getSelectedViews().put(lastClickedItem, null);
			}
		}
		if (adapter != null) {
			adapter.setFooterShown(multi);
		}
		refreshMultiBar();
	}

	/**
	 * Builds the bar only while bottomBar is null, and bottomBar stays set until hideMultiBar, so
	 * repeated calls do not add a second bar. If the multitouch container is missing, the bar is
	 * built but never added.
	 */
	public void showMultiBar() {
		if (bottomBar == null) {
			Animation slideUp = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_bottom);
			LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			bottomBar = (RelativeLayout) inflater.inflate(R.layout.multi_bottom_layout, null, false);
			multiCountText = (TextView) bottomBar.findViewById(R.id.multi_count);
			deleteCountText = (TextView) bottomBar.findViewById(R.id.delete_count);
			totalPriceText = (TextView) bottomBar.findViewById(R.id.tv_price_total);
			RelativeLayout cancelLayout = (RelativeLayout) bottomBar.findViewById(R.id.cancel);
			RelativeLayout deleteLayout = (RelativeLayout) bottomBar.findViewById(R.id.delete_click);
			RelativeLayout multiLayout=(RelativeLayout)bottomBar.findViewById(R.id.multi_click);
			multiLayout.setOnClickListener(this);
			cancelLayout.setOnClickListener(this);
			deleteLayout.setOnClickListener(this);
			FrameLayout.LayoutParams multiBarParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			multiBarParams.gravity = Gravity.BOTTOM;
			FrameLayout container = (FrameLayout) getActivity().findViewById(R.id.multitouch);
			if (container != null) {
				container.addView(bottomBar, multiBarParams);
				updateCount(adapter.getSelectedViews().size(), false);
				// With a category, the multi and cancel buttons are hidden. Only without one is
				// the delete button made visible.
				if (category != null) {
					multiLayout.setVisibility(View.INVISIBLE);
					cancelLayout.setVisibility(View.INVISIBLE);
				} else {
					deleteLayout.setVisibility(View.VISIBLE);
				}
				bottomBar.startAnimation(slideUp);
			}
		}
	}
	public void updateSelectCount(int count){
		updateCount(count,true);
	}
	/**
	 * The price text is shown only when the adapter's total parses to a non-zero number. With
	 * setmode true, a count of 0 leaves multi-select and a positive count enters it if needed,
	 * e.g. a first pick with count 1. showMultiBar passes false, which keeps this from calling
	 * setMultiMode again.
	 */
	public void updateCount(int count,boolean setmode) {
		if(totalPriceText!=null){
			if(Double.parseDouble(adapter.getTotalSize())==0){
				totalPriceText.setVisibility(View.GONE);
			}else{
				totalPriceText.setVisibility(View.VISIBLE);
				totalPriceText.setText(getString(R.string.money_price, adapter.getTotalSize()));
			}	
		}
		if(multiCountText!=null)
       	 multiCountText.setText(String.valueOf(count));
		if(deleteCountText!=null)
			deleteCountText.setText(String.valueOf(count));
		if(setmode){
		if (count == 0) {
			setMultiMode(false);
		} else {
			if (!multiMode) {
				setMultiMode(true);
			}
		}}
	}

	/**
	 * Starts the slide-out animation and removes the bar at once. Clearing bottomBar makes the
	 * next showMultiBar rebuild it.
	 */
	public void hideMultiBar() {
		if (bottomBar != null) {
			ViewGroup container = (ViewGroup) getActivity().findViewById(R.id.multitouch);
			Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_bottom);
			bottomBar.startAnimation(slideOut);

			container.removeView(bottomBar);
			bottomBar = null;
		}
	}

	private void refreshMultiBar() {
		if (multiMode) {
			showMultiBar();
		} else {
			hideMultiBar();
		}
	}

	public Map<FileItem, View> getSelectedItems() {
		return adapter != null ?adapter.getSelectedViews():null;
	}

	@Override
	public void onClick(View v) {
		// The bar routes all three buttons here, but only cancel does anything in this class.
		switch (v.getId()) {
		case R.id.cancel:
			setMultiMode(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Default instance has count 0 and an empty item list, which is what cancelled and failed
	 * loads return.
	 */
	public static class LoaderResult implements Serializable{
		private static final long serialVersionUID = -2677496257656237735L;
		FileCategorySorter sorter;
		List<Object> extras;
		int count=0;
		ArrayList<FileItem> items=new ArrayList<FileItem>();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Either hide-related preference triggers a throttled content change through the loader.
		if (key.equalsIgnoreCase("dm_pref_show_hide_image") && loader != null) {
			loader.scheduleDeliver();
		}
		if (key.equalsIgnoreCase("dm_pref_show_system_hide_file") && loader != null) {
			loader.scheduleDeliver();
		}
	}

	/**
	 * Connects the category watcher to the loader. The ResourceLoader constructor fills its
	 * category field.
	 */
	public static class CategoryListener implements Listener<DmFileCategory> {
		ResourceLoader loader;
		DmCategory category;

		public CategoryListener(ResourceLoader loader) {
			this.loader = loader;
		}

		@Override
		public void onChanged(DmFileCategory category) {
			// Categories are compared only by primaryType and secondaryType, so changes to other categories do
			// not trigger a reload.
			DmCategory otherCategory = new DmCategory(category.primaryType, category.secondaryType, 0);
			if (otherCategory.equals(this.category)) {
				loader.needsDeliver = true;
				loader.requestReload();
			}
		}
	}

	/**
	 * Loader that reads the category's files through DmLocalFileManager, keeps the last result in
	 * cachedResult, and starts a CategoryWatcher on its first load. Watcher and preference changes
	 * go through DeliveryHandler to onContentChanged. While the fragment is in multi-select, they
	 * are held as hasPendingUpdate until notifyIfVisible or a visible reload.
	 */
	public static class ResourceLoader extends AsyncTaskLoader implements SharedPreferences.OnSharedPreferenceChangeListener{
		protected DmCategory category;
		private boolean cancelled;
		private CategoryWatcher<DmFileCategory> categoryWatcher;
		protected boolean visibleToUser;
		boolean needsDeliver = true;
		/**
		 * Weak, so the fragment can be collected while the loader lives; loadResults returns null
		 * once it is gone.
		 */
		protected WeakReference<ResourceBaseFragment> fragmentRef;
		/**
		 * Last published result; onStartLoading republishes it, and loadResults hands it to the
		 * base deliverResult before reading files.
		 */
		LoaderResult cachedResult;
		private int showFlag;
		protected boolean hasPendingUpdate = false;
		private CategoryListener categoryListener;
		protected Handler deliveryHandler;		
		int position=0;

		// Throttles content-change notifications to at most one per second.
		static class DeliveryHandler extends Handler {
			private long lastDeliverTime = 0;
			
			private Loader loader;

			public DeliveryHandler (Loader loader) {
				this.loader = loader;
			}
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				// If less than a second has passed since the last delivery, queued messages are
				// dropped and one is rescheduled after DmCoverActivity.splashDelay minus the
				// elapsed time. Otherwise the time is recorded and the loader's content is marked
				// changed.
				long deliver = System.currentTimeMillis() - lastDeliverTime;
				if(deliver<1000){
					removeMessages(0);
					sendEmptyMessageDelayed(0,DmCoverActivity.splashDelay - deliver);
				}else{
					lastDeliverTime = System.currentTimeMillis();
					loader.onContentChanged();
				}
			}
		}
		
		private AppSettings fileEventBus = AppSettings.getInstance();	
		public ResourceLoader(Context context, DmCategory category,ResourceBaseFragment fragment) {
			super(context);
			this.category = category;			
			this.fragmentRef = new WeakReference<ResourceBaseFragment>(fragment);
			
			categoryListener = new CategoryListener(this);
			categoryListener.category = this.category;
			
			
			deliveryHandler = new DeliveryHandler (this);
		}

		@Override
		public void onCanceled(Object result) {
			onResultDelivered((LoaderResult) result);
		}

		@Override
		public void deliverResult(Object result) {
			publishResult((LoaderResult) result);
		}

		@Override
		public Object loadInBackground() {
			return loadResults();
		}

		@Override
		public void onContentChanged() {
			needsDeliver = true;
			super.onContentChanged();			
		}

		/**
		 * Nothing happens once the fragment is gone. In multi-select the change is only recorded
		 * in hasPendingUpdate and the fragment's pendingReload, and any queued delivery is
		 * dropped. Otherwise a throttled delivery is queued.
		 */
		public void requestReload(){
			ResourceBaseFragment fragment = fragmentRef.get();
			if(fragment!=null){
				if(fragment.multiMode){
					hasPendingUpdate = true;
					fragment.pendingReload = true;				
					deliveryHandler.removeMessages(0);
				}else{
					deliveryHandler.sendEmptyMessage(0);				
				}			
			}				
		}
		private void scheduleDeliver() {	
			deliveryHandler.sendEmptyMessage(0);
		}

		public LoaderResult loadResults() {
			if(cachedResult != null){
				super.deliverResult(cachedResult);
			}
			ResourceBaseFragment fragment = fragmentRef.get();
			
			if(fragment == null)
				return null;
			
			// After release the loader returns an empty result instead of reading files.
			if (cancelled) {
				return new LoaderResult();
			}
			hasPendingUpdate = false;

			LoaderResult results;
			try {
				List<FileItem> fileItems = new ArrayList<FileItem>();
				Context context = AppContext.getContext().getApplicationContext();
				DmLocalFileManager.LocalFileResult result = DmLocalFileManager.loadLocalFiles(context, category);
				// The watcher is created once, after the first file read. The second cancelled
				// check keeps a watcher created during release from being started.
				if (categoryWatcher == null) {
					categoryWatcher = DmLocalFileManager.createCategoryWatcher(context, category);
					if (cancelled) {
						return new LoaderResult();
					}
					categoryWatcher.addListener(categoryListener);
					categoryWatcher.start();
				}

				List<FileItem> items = result.items;
				int totalCount = result.items.size();

				if (items != null) {
					fileItems = items;
				}

				results = new LoaderResult();
				results.count = totalCount;
				results.items=(ArrayList<FileItem>) fileItems;
				results.sorter = result.sorter;
				results.extras = result.extras;
				
				final ResourceBaseFragment owner = fragment;
				final LoaderResult loaded = results;
				// Runs on the handler's thread and sets the fragment's result only if it has none
				// yet.
				deliveryHandler.post(new Runnable() {
					@Override
					public void run() {
						if(owner.result==null)
							owner.result=loaded;
					}
				});
				
			} catch (Exception e) {
				// Any failure is logged and yields an empty result with count 0.
				Logger.logWarnWithException(TAG,"resource", e);
				results = new LoaderResult();
				results.count = 0;
			}		
			return results;
		}

		public void publishResult(LoaderResult result) {			
			// Swaps in the new result and delivers it only while started. A result being replaced,
			// or the cache when reset, goes to onResultReady, which does nothing in this class.
			if(isReset() && cachedResult!=null){
				onResultReady(cachedResult);
			}
			LoaderResult old = cachedResult;
			cachedResult = result;
			if(isStarted()){
				super.deliverResult(cachedResult);
			}
			if(old!=null){
				onResultReady(old);
			}
		}

		@Override
		protected void onStartLoading() {
			// Republishes the cache, then loads only if content changed while stopped or nothing
			// is cached yet.
			if(cachedResult!=null){
				publishResult(cachedResult);
			}

			if (takeContentChanged() || cachedResult == null) {
				forceLoad();
			} 
		}

		@Override
		protected void onStopLoading() {
			// Stopping cancels any running load.
			cancelLoad();
		}

		public void onResultDelivered(LoaderResult result) {
			super.onCanceled(result);			
			onResultReady(result);
		}

		@Override
		protected void onReset() {
			// Stops loading, passes the cached result to onResultReady, then clears the cache and
			// detaches the watcher, so a restarted loader reads and watches from scratch.
			super.onReset();
			onStopLoading();
			if(cachedResult!=null){
				onResultReady(cachedResult);
				cachedResult = null;
			}
			releaseWatcher();
		}
		
		protected void onResultReady(LoaderResult result) {
		}
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			showFlag = Integer.parseInt(fileEventBus.getDefaultSort());
			if (showFlag == 0) {
			}
		}

		protected void notifyIfVisible(){
			ResourceBaseFragment fragment = fragmentRef.get();
			// Sends the held update once the fragment is out of multi-select; setMultiMode calls
			// this on every mode change.
			if(fragment!=null && !fragment.multiMode && hasPendingUpdate){
				deliveryHandler.sendEmptyMessage(0);
			}
					
		}
		
		public void release(){
			// cancelled makes later loadResults calls return an empty result before any file read;
			// the watcher is then detached.
			cancelled = true;
			cancelLoad();
			releaseWatcher();			
		}
		private void releaseWatcher(){
			if(categoryWatcher!=null){
				categoryWatcher.removeListener(categoryListener);
				categoryWatcher.stop();
				categoryWatcher = null;
			}
		}
	}

	/**
	 * A send broadcast applies the selection in userVisible tabs and leaves multi-select in
	 * others. Any other broadcast applies it only when its remote flag equals userVisible.
	 */
	protected void handleBroadcast(Intent intent){
		boolean isSend = intent.getBooleanExtra("send", false);
		
		boolean isP2P = intent.getBooleanExtra("remote", false);
		if(isSend){
			if(userVisible){
				applySelectedInfos(intent);
			}else{
				setMultiMode(false);
			}
		}else{
			if(isP2P == userVisible){
				applySelectedInfos(intent);
			}
		}
	}
	
	@SuppressWarnings("unchecked")
	protected void applySelectedInfos(Intent intent){
		Bundle bundle = intent.getBundleExtra("infos");
		if(bundle!=null){
			boolean parentCategory = this.category.equals(bundle.getSerializable("category"));
			if(parentCategory){
				HashMap<FileItem, View> infos = (HashMap<FileItem, View>) bundle.getSerializable("infos");
				adapter.getSelectedViews().clear();
				if(infos!=null && infos.size()>0){
					adapter.getSelectedViews().putAll(infos);
				}
				adapter.notifyDataSetChanged();
				if(infos!=null)
				  updateSelectCount(infos.size());
			}
		}
	}
	protected BroadcastReceiver itemClickReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Only the gallery infos action is handled; other actions are ignored.
			if("com.brivanix.kuaiya.gallery.infos".equals(action)){
				handleBroadcast(intent);
			}
		}
	};
	@Override
	public boolean onBackPressed(boolean fromKey) {
		// Back first leaves multi-select and reports the press as consumed; otherwise it is left
		// to the caller.
		if(multiMode){
			setMultiMode(false);
			return true;
		}
		return false;
	}
	@Override
	public boolean canScroll() {
		// Before API 14, the list can scroll up when it has children and either the first visible
		// position is past 0 or the first child's top is above the top padding. Newer versions ask
		// ViewCompat, where -1 means upward.
		if(Build.VERSION.SDK_INT< Build.VERSION_CODES.ICE_CREAM_SANDWICH){
			return !(listView==null || listView.getChildCount()<=0 || 
					(listView.getFirstVisiblePosition()<=0 &&
					listView.getChildAt(0).getTop()>=listView.getPaddingTop()));			
		}else{
			return ViewCompat.canScrollVertically(listView, -1);
		}
	}

}
