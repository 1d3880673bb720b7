/*
 * Shows a full-width sheet anchored to the bottom of the screen, with a grid of share targets, and
 * reports the user's choice through a ShareListener. The constructor stores the activity and runs
 * init, which builds the item list, sets the layout and window attributes, and hands the same list
 * to both the adapter and the item-click handler, so a grid position maps to the same ShareItem in
 * each. Picking a target whose client check passes dismisses the sheet and then calls
 * onShareSelected; otherwise a toast appears and the sheet stays open. Each dismiss calls
 * onDismissed when a listener is set.
 */
package com.brivanix.kuaiya.ui.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.facebook.Facebook;
import cn.sharesdk.google.GooglePlus;
import cn.sharesdk.instagram.Instagram;
import cn.sharesdk.twitter.Twitter;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.share.ShareItem;
import com.brivanix.kuaiya.remote.share.SharePlatforms;
import com.brivanix.kuaiya.util.PackageUtils;

import java.util.ArrayList;
import java.util.List;

public class ShareDialog extends Dialog implements View.OnClickListener {

    private GridView gridView;

    private ShareListener shareListener;

    private List<String> shareNames;

    /**
     * Holds the showCount value passed to the constructor through init.
     */
    private int boardType = 0;
    /**
     * Gates the onDismissed callback in dismiss; it starts true and this class never changes it.
     */
    private boolean notifyOnDismiss = true;

    private Activity activity;

    public ShareDialog(Activity activity, int showCount, List<String> shareNames) {
        super(activity, R.style.quitDialog);
        this.activity = activity;
        init(showCount, shareNames);
    }

    private void init(int boardType, List<String> names) {
        this.boardType = boardType;
        this.shareNames = names;
        List<ShareItem> items = buildShareItems();
        // The content view must be set before findViewById looks up gridView below.
        setContentView(R.layout.custom_board_new);
        Window window = getWindow(); // 得到对话框窗口
        WindowManager.LayoutParams wl = window.getAttributes();
        // Bottom gravity with MATCH_PARENT width and WRAP_CONTENT height pins the dialog to the
        // bottom edge across the full width, only as tall as its content.
        wl.gravity = Gravity.BOTTOM; // 设置为底部
        wl.width = ViewGroup.LayoutParams.MATCH_PARENT;
        wl.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        window.setAttributes(wl);
        setCanceledOnTouchOutside(true);

        gridView = (GridView) findViewById(R.id.gridView);
        ShareAdapter shareAdapter = new ShareAdapter(activity);
        gridView.setAdapter(shareAdapter);
        shareAdapter.setItems(items);
        bindItemClicks(items);
    }

    @Override
    public void dismiss() {
        // The window closes first and the listener is told afterwards, so onDismissed runs before
        // the onShareSelected or onMoreSelected call that follows dismiss() in the click handler.
        super.dismiss();
        if (notifyOnDismiss && shareListener != null) {
            shareListener.onDismissed();
        }
    }

    private void bindItemClicks(final List<ShareItem> items) {
        if (gridView != null) {
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The position indexes the same list the adapter shows, so it picks the item
                    // drawn in the tapped cell.
                    ShareItem item = items.get(position);
                    switch (item.type) {
                        // Type 100 dismisses and asks the listener for more options, with no
                        // client check.
                        case 100:
                            dismiss();
                            shareListener.onMoreSelected();
                            break;
                        case 106:
                            // A target counts as available when the share SDK reports a valid
                            // client for the platform name or the named package is installed;
                            // either check alone is enough.
                            if (SharePlatforms.isClientValid(activity.getApplicationContext(),
                                    Facebook.NAME)
                                    || PackageUtils.isAppInstalled(
                                    activity.getApplicationContext(), "com.facebook.katana")) {
                                dismiss();
                                shareListener.onShareSelected(item);
                            } else {
                                // Shown when both checks fail; the dialog stays open so another
                                // target can be picked.
                                Toast.makeText(activity, R.string.share_not_installed,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 107:
                            if (SharePlatforms.isClientValid(activity.getApplicationContext(),
                                    Twitter.NAME)
                                    || PackageUtils.isAppInstalled(
                                    activity.getApplicationContext(), "com.twitter.android")) {
                                dismiss();
                                shareListener.onShareSelected(item);
                            } else {
                                Toast.makeText(activity, R.string.share_not_installed,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 108:
                            if (SharePlatforms.isClientValid(activity.getApplicationContext(),
                                    GooglePlus.NAME)
                                    || PackageUtils.isAppInstalled(
                                    activity.getApplicationContext(),
                                    "com.google.android.apps.plus")) {

                                dismiss();
                                shareListener.onShareSelected(item);
                            } else {
                                Toast.makeText(activity, R.string.share_not_installed,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 110:
                            if (SharePlatforms.isClientValid(activity.getApplicationContext(),
                                    Instagram.NAME)
                                    || PackageUtils.isAppInstalled(
                                    activity.getApplicationContext(),
                                    "com.instagram.android")) {

                                dismiss();
                                shareListener.onShareSelected(item);
                            } else {
                                Toast.makeText(activity, R.string.share_not_installed,
                                        Toast.LENGTH_SHORT).show();
                            }
                            break;

                        // Any other type is ignored: no dismiss and no callback.
                        default:
                            break;
                    }
                }

            });
        }
    }

    @Override
    public void onClick(View v) {
        // Any view routed to this listener closes the dialog, which also triggers onDismissed.
        dismiss();
    }

    /**
     * The item-click handler calls this listener directly, so it needs to be set before the grid
     * is used; dismiss checks for null itself.
     */
    public void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    /**
     * Builds two items in display order, and each item's label and subtitle come from the same
     * string resource. Types 106 and 107 match the click branches whose checks use Facebook.NAME
     * and Twitter.NAME.
     */
    private List<ShareItem> buildShareItems() {
        List<ShareItem> items = new ArrayList<ShareItem>();
        ShareItem item = new ShareItem();
        item.type = 106;
        item.label = activity.getResources().getString(R.string.login_facebook);
        item.subtitle = activity.getString(R.string.login_facebook);
        item.icon = ContextCompat.getDrawable(activity, R.drawable.openid_btn_facebook);
        items.add(item);
        item = new ShareItem();
        item.type = 107;
        item.label = activity.getResources().getString(R.string.login_twitter);
        item.subtitle = activity.getResources().getString(R.string.login_twitter);
        item.icon = ContextCompat.getDrawable(activity, R.drawable.openid_btn_twitter);
        items.add(item);
        return items;
    }

    class ShareAdapter extends BaseAdapter {
        private List<ShareItem> items;
        private Context context;

        public ShareAdapter(Context context) {
            this.context = context;
            items = new ArrayList<ShareItem>();
        }

        public void setItems(List<ShareItem> items) {
            // Keeps the caller's list by reference rather than copying it, which lets
            // bindItemClicks index the same list; later edits to it need another
            // notifyDataSetChanged to show.
            this.items = items;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return items.size();
        }

        public ShareItem getItemAt(int pos) {
            return items.get(pos);
        }

        @Override
        public Object getItem(int position) {
            return getItemAt(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ShareViewHolder holder;
            // Inflates when there is no recycled view or the recycled view has no holder tag;
            // otherwise the cached views are reused.
            if (convertView == null || convertView.getTag() == null) {
                holder = new ShareViewHolder();
                convertView = View.inflate(context, R.layout.custom_board_gride_item, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_share_item);
                holder.iconView = (ImageView) convertView.findViewById(R.id.iv_share_icon);
                convertView.setTag(holder);
            } else {
                holder = (ShareViewHolder) convertView.getTag();
            }
            ShareItem item = getItemAt(position);
            // Only the label and icon are shown in a cell; the subtitle is not used here.
            holder.nameText.setText(item.label);
            holder.iconView.setImageDrawable(item.icon);
            return convertView;
        }

        class ShareViewHolder {
            public TextView nameText;
            public ImageView iconView;
        }
    }

    /**
     * Callbacks to the owner: onShareSelected for an available target, onMoreSelected for type
     * 100, and onDismissed after each dismiss.
     */
    public interface ShareListener {
        public void onShareSelected(ShareItem item);

        public void onMoreSelected();

        public void onDismissed();
    }
}
