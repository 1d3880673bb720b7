/*
 * Hosts a single picker fragment chosen by the "type" extra and returns the user's selection to
 * the caller. onCreate reads the extras, then builds the views, the fragment, a loading dialog and
 * a share dialog, in that order. The fragment is added in a transaction and then polled once a
 * second until it is attached, when it is marked visible. updateSelectedCount keeps the counter
 * and the enabled state of the multi button in step with the selection. When isLocal is false,
 * pressing that button packs the selected FileItems into a RESULT_OK intent and finishes.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.adpt.DmCategory;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.ui.fgmt.ChatMoreFragment;
import com.brivanix.kuaiya.ui.fgmt.ResourceBaseFragment;
import com.brivanix.kuaiya.ui.view.LoadingDialog;
import com.brivanix.library.file.FileItem;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class ChatMoreActivity extends BaseStatusBarActivity implements View.OnClickListener {
    public static String TAG = ChatMoreActivity.class.getSimpleName();

    private FragmentManager fragmentManager;
    private ResourceBaseFragment contentFragment;
    private int type;

    private TextView centerTitle;
    private View multiClick;
    private TextView multiCount;
    private TextView rightCancelSelectAll;

    private LoadingDialog progressDialog;
    private AlertDialog shareDialog;

    /**
     * Stays empty unless the launching intent carries a "from" extra.
     */
    private String from = "";

    private boolean isLocal;
    /**
     * Toggled by the right title button, which swaps its icon between the normal and pressed
     * drawables to show the current state.
     */
    private boolean anonymous;

    private boolean ready = true;
    /**
     * Set in onDestroy so the fragment-polling runnable stops rescheduling itself.
     */
    private boolean destroyed = false;

    /**
     * Created with the activity, so its callbacks (dialog dismissals and fragment polling) run on
     * the main thread.
     */
    private Handler handler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A window feature must be requested before any content is set, so this call comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.chat_more);
        Intent intent = getIntent();
        // The default of 2 is the one value setupFragment's switch handles; isLocal defaults to
        // true.
        this.type = intent.getIntExtra("type", 2);
        this.isLocal = intent.getBooleanExtra("isLocal", true);
        if (intent.hasExtra("from")) {
            this.from = intent.getStringExtra("from");
        }

        // initViews must run before setupFragment, because setupFragment rewrites the title in
        // centerTitle.
        this.fragmentManager = getSupportFragmentManager();
        initViews();
        setupFragment();
        initProgressDialog();
        buildShareDialog();
    }

    public boolean isReady() {
        return ready;
    }

    private void buildShareDialog() {
        DmAlertDialog.Builder builder = new DmAlertDialog.Builder(this);
        builder.setTitleText(this.getString(R.string.dm_dialog_share_title));
        builder.setMessageText(this.getString(R.string.dm_dialog_share_message));
        builder.setPositiveButtonText(getResources().getString(R.string.dm_dialog_ok), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                // The dismiss is posted to run on a later main-loop pass, after the click callback
                // has returned, and is skipped if the activity is already finishing.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!isFinishing()) {
                            shareDialog.dismiss();
                        }
                    }
                });

            }

        });

        builder.setNegativeButtonText(getResources().getString(R.string.dm_dialog_cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (!isFinishing()) {
                                    shareDialog.dismiss();
                                }
                            }
                        });

                    }

                });
        shareDialog = builder.create();
    }

    private void initViews() {
        multiClick = findViewById(R.id.multi_click);
        centerTitle = (TextView) findViewById(R.id.center_title);
        // This placeholder title is replaced in setupFragment when type is 2.
        centerTitle.setText(R.string.chat_choose_temp);

        this.multiCount = (TextView) findViewById(R.id.multi_count);
        rightCancelSelectAll = (TextView) findViewById(R.id.right_cancel_select_all);
        this.rightCancelSelectAll.setText(this.getString(R.string.dm_liao_anon));
        rightCancelSelectAll.setOnClickListener(this);
        rightCancelSelectAll.setCompoundDrawablePadding(20);
        rightCancelSelectAll.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.zapya4_liaoni_shangchuan_niming_normal), null, null, null);
        // Starting at zero shows "0" and disables the multi button until the fragment reports a
        // selection.
        updateSelectedCount(0);

        findViewById(R.id.back).setOnClickListener(this);
        multiClick.setOnClickListener(this);
    }

    private void setupFragment() {
        FragmentTransaction t = fragmentManager.beginTransaction();
        Bundle args = new Bundle();
        args.putInt("position", 0);
        switch (type) {
            case 2:
                contentFragment = new ChatMoreFragment();
                DmCategory category = new DmCategory(4, 1, R.string.dm_tab_title_camera);
                args.putParcelable("category", category);
                centerTitle.setText(getResources().getString(R.string.dm_tab_title_photos));
                break;
        }
        args.putBoolean("isLocal", isLocal);
        contentFragment.setArguments(args);
        t.add(R.id.content_fragment, contentFragment, "content");
        t.show(contentFragment);
        // Commits even if the activity's state has already been saved, at the cost that the add
        // may be lost if that state is later restored.
        t.commitAllowingStateLoss();

        // The commit attaches the fragment asynchronously, so setting its visibility hint is
        // deferred to the polling loop.
        showFragmentDelayed();
    }

    // Retries every second until the fragment is attached, then marks it visible.
    private void showFragmentDelayed() {
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // destroyed is checked first because onDestroy also nulls contentFragment, so a
                // late run must stop before it touches the fragment.
                if (!destroyed) {
                    if (contentFragment.isAdded()) {
                        contentFragment.setUserVisibleHint(true);
                    } else {
                        showFragmentDelayed();
                    }

                }

            }
        }, 1000);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.back:
                finish();
                break;
            case R.id.multi_click:
                if (isLocal) {
                    onLocalMultiClick();
                } else {
                    finishWithSelection();
                }
                break;
            case R.id.right_cancel_select_all:
                // The flag and the icon change together. Tapping from normal sets anonymous to
                // true with the pressed icon, and tapping again reverts both.
                if (anonymous) {
                    rightCancelSelectAll.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.zapya4_liaoni_shangchuan_niming_normal), null, null, null);
                    anonymous = false;
                } else {
                    rightCancelSelectAll.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.zapya4_liaoni_shangchuan_niming_press), null, null, null);
                    anonymous = true;
                }
                break;
            default:
                break;
        }
    }

    private void onLocalMultiClick() {
    }

    /**
     * Does nothing when the fragment reports no selection. Otherwise it copies the map's keys into
     * an ArrayList, because the Parcelable list extra needs one, and returns them with the type.
     * For example, two selected files give a two-item "items" list in the map's key iteration
     * order.
     */
    public void finishWithSelection() {
        Map<FileItem, View> selectedItems = contentFragment.getSelectedItems();
        if (selectedItems == null || selectedItems.size() == 0) {
            return;
        }
        Set<FileItem> items = selectedItems.keySet();
        ArrayList<FileItem> itemList = new ArrayList<FileItem>();
        for (FileItem item : items) {
            itemList.add(item);
        }
        Intent intent = new Intent();
        intent.putParcelableArrayListExtra("items", itemList);
        intent.putExtra("type", type);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void initProgressDialog() {
        progressDialog = new LoadingDialog(this);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setLoadingText(getResources().getString(R.string.text_progress_uploading));
    }

    /**
     * The null check covers calls that arrive before initViews has run. A count of 3 shows "3" and
     * enables the button, and a count of 0 shows "0" and disables it.
     */
    public void updateSelectedCount(int count) {
        if (multiClick != null) {
            multiCount.setText("" + count);
            if (count == 0) {
                multiClick.setEnabled(false);
            } else {
                // Enabling only when currently disabled avoids redundant state changes on every
                // count update.
                if (!multiClick.isEnabled()) {
                    multiClick.setEnabled(true);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1000 from a child activity is passed up: this activity reports 1000 as well
        // and closes, so the whole chain unwinds.
        if (resultCode == 1000) {
            setResult(1000);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is set before the fragment reference is cleared, so a pending poll sees
        // destroyed and never reads the null field.
        destroyed = true;
        contentFragment = null;
    }
}
