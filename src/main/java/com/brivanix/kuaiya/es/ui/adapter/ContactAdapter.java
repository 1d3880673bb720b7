/*
 * Binds ContactItem rows into a contact list with alphabetic headers, a highlight for listed user
 * ids, an optional delete checkbox and a follow button. setItems replaces the rows and reloads the
 * highlight list from ChatSessionManager. getView then draws each row from a recycled ViewHolder
 * and asks ProfileManager for the user's profile. The profile is applied once right away and again
 * through RowProfileCallback when it loads later. getSections builds the section maps that
 * getPositionForSection and getSectionForPosition read, so it must run before either of them.
 */
package com.brivanix.kuaiya.es.ui.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.adapter.ItemChildListener;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.remote.manager.FriendManager.Contact;
import com.brivanix.kuaiya.ui.SwipeMenuView;
import com.brivanix.library.user.UserProfile;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAdapter extends ArrayAdapter implements AbsListView.OnScrollListener, SectionIndexer {
    // ArrayAdapter.addAll is only available from API 11
    private static final boolean supportsAddAll = Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1;

    private LayoutInflater inflater;

    private ProfileManager profileManager;
    protected ItemChildListener actionListener;

    /**
     * When true, getView shows each row's delete checkbox, checked from checkedStates.
     */
    public boolean checkMode = false;
    /**
     * Keyed by list position, not by contact, so entries refer to whatever row sits at that index;
     * a missing key is shown as unchecked.
     */
    public Map<Integer, Boolean> checkedStates = new HashMap<Integer, Boolean>();

    private Context context;

    public ContactAdapter(Context context, ProfileManager profileManager, ItemChildListener actionListener) {
        super(context, 0);
        // The application context is used for strings and Glide loads, while the inflater is built
        // from the context that was passed in.
        this.context = context.getApplicationContext();

        this.inflater = LayoutInflater.from(context);
        this.profileManager = profileManager;
        this.actionListener = actionListener;
    }

    @SuppressLint("NewApi")
    public void setItems(List<ContactItem> items) {
        // A null list leaves the adapter empty, but the highlight ids are still reloaded and
        // observers notified.
        clear();
        if (items != null) {
            if (supportsAddAll) {
                addAll(items);
            } else {
                for (ContactItem item : items)
                    add(item);
            }
        }
        // getView reads this list for every row with a profile, so setItems must run before such
        // rows are drawn.
        excludedIds = ChatSessionManager.getInstance().createHelper().getDiscriminateFriends();
        notifyDataSetChanged();
    }

    public ContactItem getItemAt(int index) {
        // Every element is cast to ContactItem, so only ContactItem objects may be added through
        // the inherited ArrayAdapter methods.
        return (ContactItem) super.getItem(index);
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }


    @Override
    public int getCount() {
        return super.getCount();
    }

    // rows whose user id is in this list get a highlighted background
    private List<String> excludedIds;

    @Override
    @SuppressLint("ResourceAsColor")
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled row already carries its ViewHolder in its tag; new rows are inflated once and
        // all their child views are looked up a single time.
        if (convertView != null) {
            holder = (ViewHolder) convertView.getTag();
        } else {
            convertView = inflater.inflate(R.layout.easemod_row_contact, parent, false);
            holder = new ViewHolder();
            holder.rowLayout = (RelativeLayout) convertView.findViewById(R.id.rl_row_contact);
            holder.avatarImage = (ImageView) convertView.findViewById(R.id.civ_avatar);
            holder.markImage = (ImageView) convertView.findViewById(R.id.iv_mark);
            holder.unreadText = (TextView) convertView.findViewById(R.id.unread_msg_number);
            holder.nameText = (TextView) convertView.findViewById(R.id.name);
            holder.fansCountText = (TextView) convertView.findViewById(R.id.tv_fans_count);
            holder.resCountText = (TextView) convertView.findViewById(R.id.tv_res_count);
            holder.guideImage = (ImageView) convertView.findViewById(R.id.contact_guide);

            holder.headerText = (TextView) convertView.findViewById(R.id.header);
            holder.deleteCheckBox = (CheckBox) convertView.findViewById(R.id.cb_contact_del);
            holder.contactRowLine = convertView.findViewById(R.id.contact_row_line);
            holder.normalAvatar = (ImageView) convertView.findViewById(R.id.avatar_normal);
            holder.actionButton = (TextView) convertView.findViewById(R.id.btn_action);
            holder.rippleView = convertView.findViewById(R.id.ripple);

            // Swiping is turned off for every row when it is created.
            View swipeView = convertView.findViewById(R.id.mv_swipe);
            ((SwipeMenuView) swipeView).setSwipeEnable(false);
            // store the holder with the view.
            convertView.setTag(holder);
        }

        final ContactItem contactItem = getItemAt(position);
        String header = contactItem.getDisplayName();
        String username = contactItem.getRemark();
        if (TextUtils.isEmpty(username)) {
            if (contactItem.hasProfile()) {
                username = contactItem.profile.userId;
            }
        }

        holder.item = contactItem;
        holder.contactRowLine.setVisibility(View.VISIBLE);
        // A header shows on the first row and wherever the display name differs from the row
        // above; the divider line is hidden under a header. For names A, A, B, headers appear at
        // positions 0 and 2. A null name hides the header.
        if (position != 0 && (header == null || header.equals(getItemAt(position - 1).getDisplayName()))) {
            holder.headerText.setVisibility(View.GONE);
        } else {
            holder.headerText.setVisibility(View.VISIBLE);
            holder.headerText.setText(header);
            holder.contactRowLine.setVisibility(View.GONE);
        }
        holder.guideImage.setVisibility(View.GONE);

        // The token saved by this view's previous fetch is passed to cancel before a new fetch
        // replaces it; a new holder passes 0.
        profileManager.cancel(holder.loadToken);

        holder.markImage.setVisibility(View.GONE);
        Contact contact = contactItem.profile;
        // All profile-dependent binding, including the checkbox and the follow button, happens
        // only for items that report a profile.
        if (contactItem.hasProfile()) {
            try {
                // A user id that is not a number becomes -1, so such rows are checked against "-1"
                // in the highlight list; "007" parses to 7 and is checked as "7".
                holder.userId = Integer.parseInt(contact.userId);
            } catch (Exception ex) {
                holder.userId = -1;
            }
            if (excludedIds.contains(String.valueOf(holder.userId))) {
                holder.rippleView.setBackgroundColor(Color.parseColor("#11000000"));
            } else {
                holder.rippleView.setBackgroundColor(Color.TRANSPARENT);
            }
            holder.avatarImage.setVisibility(View.VISIBLE);
            // Clearing Glide first stops an avatar load from an earlier binding of this view from
            // landing on the new contact.
            Glide.clear(holder.avatarImage);
            holder.avatarImage.setImageResource(R.drawable.default_avatar);
            holder.normalAvatar.setVisibility(View.GONE);
            // The raw user id is shown first; bindRow replaces it with the remark when that is
            // non-empty.
            holder.nameText.setText(contact.userId);
            holder.fansCountText.setText(context.getString(R.string.hc_contact_row_fans,
                    String.valueOf(contact.friendFlag)));
            holder.resCountText.setText(context.getString(R.string.hc_contact_row_res,
                    String.valueOf(contact.relation)));
            // The returned profile is bound at once, and RowProfileCallback binds it again if a
            // load finishes later; the version is kept as this view's token.
            ProfileManager.ProfileResult fetchResult = profileManager.fetchProfile(contact.userId, new RowProfileCallback(
                    convertView));
            holder.loadToken = fetchResult.version;
            bindRow(holder, fetchResult.profile);

            if (holder.unreadText != null) {
                holder.unreadText.setVisibility(View.INVISIBLE);
            }

            if (checkMode) {
                holder.deleteCheckBox.setVisibility(View.VISIBLE);
                Boolean savedState = checkedStates.get(position);
                if (savedState == null) {
                    holder.deleteCheckBox.setChecked(false);
                } else {
                    holder.deleteCheckBox.setChecked(savedState);
                }
            } else {
                holder.deleteCheckBox.setVisibility(View.GONE);
            }

            // Follow is offered only to searched non-friends who are not the logged-in user;
            // 0xffef2368 is a fully opaque ARGB color.
            if (contactItem.isNotFriend() && !contactItem.isCurrentUser()) {
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setSelected(false);
                holder.actionButton.setText(R.string.res_detail_follow);
                holder.actionButton.setTextColor(0xffef2368);
            } else {
                holder.actionButton.setVisibility(View.INVISIBLE);
            }
        }
        holder.position = position;
        // Listeners are set on every bind so they capture the current position and item; child id
        // 0 is the row click.
        holder.rowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                actionListener.onItemChildClick(position, 0, view);
            }
        });

        holder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button reports child id 2 for a non-friend and 1 otherwise.
                if (contactItem.isNotFriend()) {
                    actionListener.onItemChildClick(position, 2, v);
                } else {
                    actionListener.onItemChildClick(position, 1, v);
                }
            }
        });

        return convertView;
    }

    /**
     * Holds the row's child views together with the item, position, parsed user id and profile
     * load token from the last bind.
     */
    private class ViewHolder {
        RelativeLayout rowLayout;
        ImageView avatarImage;
        ImageView markImage;
        TextView unreadText;
        TextView nameText;
        TextView fansCountText;
        TextView resCountText;
        ImageView guideImage;
        TextView headerText;
        CheckBox deleteCheckBox;
        View contactRowLine;
        TextView actionButton;
        ImageView normalAvatar;
        View rippleView;

        ContactItem item;
        int position;
        int userId;
        int loadToken;
    }

    /**
     * Holds the row weakly so a pending profile load does not keep a discarded view alive. Because
     * the view may have been rebound to another contact, the profile is applied only when the id
     * matches the user the view shows now.
     */
    private class RowProfileCallback implements ProfileManager.ProfileCallback {

        WeakReference<View> viewRef;

        RowProfileCallback(View view) {
            this.viewRef = new WeakReference<>(view);
        }

        @Override
        public void onProfileLoaded(UserProfile profile, String id) {
            View v = viewRef.get();
            if (v != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                if (holder.item.hasProfile() && id.equals(holder.item.profile.userId)) {
                    bindRow(holder, profile);
                }
            }
        }

        @Override
        public void onProfileError(String id) {
        }

    }

    /**
     * Saves the profile onto the contact, shows the remark if one exists, loads the avatar and
     * shows the verified mark. The mark is only ever made visible here; getView hides it before
     * each bind. A null profile changes only the stored profile and the name.
     */
    private void bindRow(ViewHolder holder, UserProfile profile) {
        if (holder.item.hasProfile()) {
            holder.item.profile.profile = profile;
            String username = holder.item.getRemark();
            if (!TextUtils.isEmpty(username)) {
                holder.nameText.setText(username);
            }

            if (profile != null && !TextUtils.isEmpty(profile.getAvatar())) {
                Glide.with(this.context)
                        .load(profile.getAvatar())
                        .error(R.drawable.default_avatar)
                        .into(holder.avatarImage);
            }

            if (profile != null && (profile.isVerified())) {
                holder.markImage.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both maps are rebuilt by getSections; sectionStarts maps section to first position and
     * sectionOfPosition maps position to section.
     */
    private SparseIntArray sectionStarts;
    private SparseIntArray sectionOfPosition;

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public int getPositionForSection(int section) {
        // SparseIntArray returns 0 for a missing key, so an unknown section maps to position 0.
        int index = sectionStarts.get(section);
        return index;
    }

    @Override
    public int getSectionForPosition(int position) {
        int index = sectionOfPosition.get(position);
        return index;
    }

    @Override
    public Object[] getSections() {
        // Section 0 is always the search header at position 0. For names A, A, B the sections are
        // search, A, B; starts are 0:0, 1:0, 2:2; positions 0 and 1 map to section 1 and position
        // 2 to section 2. The entry for position 0 is overwritten once any row exists.
        sectionStarts = new SparseIntArray();
        sectionOfPosition = new SparseIntArray();
        int count = getCount();
        List<String> sectionNames = new ArrayList<String>();
        sectionNames.add(getContext().getString(R.string.search_header));
        sectionStarts.put(0, 0);
        sectionOfPosition.put(0, 0);
        for (int i = 0; i < count; i++) {
            String header = getItemAt(i).getDisplayName();
            if (sectionNames.size() != 0 && header != null
                    && !sectionNames.get(sectionNames.size() - 1).equals(header)) {
                sectionNames.add(header);
                sectionStarts.put(sectionNames.size() - 1, i);
            }
            sectionOfPosition.put(i, sectionNames.size() - 1);
        }
        return sectionNames.toArray(new String[sectionNames.size()]);
    }

}
