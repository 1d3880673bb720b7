/*
 * Wraps a FriendManager Contact with a state: 0 for a friend and 1 for a searched user who is not
 * a friend. Any other state, or a null contact, counts as having no profile, so name and remark
 * read as empty strings. sortedItems builds items from a contact list, marks those missing from
 * ChatSessionManager's contacts map as searched, and sorts them by display name. fromMap leaves
 * every item in state 0 and does not sort.
 */
package com.brivanix.kuaiya.es.ui.adapter;

import android.text.TextUtils;

import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.remote.manager.FriendManager.Contact;
import com.easemob.chat.EMChatManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class ContactItem {

    public int state;

    public Contact profile;

    public ContactItem(Contact profile) {
        if (profile != null) {
            this.state = 0;
            this.profile = profile;
        }
    }
    
    public boolean hasProfile() {
        // State 0 or 1 with a contact present is required; any other state reads as no profile.
        return (state == 0 || state == 1) && profile != null;
    }

    public boolean isNotFriend() {
        return state == 1 && profile != null;
    }
    
    public String getDisplayName() {
        return hasProfile() ? profile.getDisplayName() : "";
    }

    public void markSearched() {
        state = 1;
    }

    public String getRemark() {
        return hasProfile() ? profile.remark : "";
    }

    public boolean isCurrentUser() {
        // The contact's user id is compared with EMChatManager's username; a null contact is never
        // the current user.
        return profile == null ? false : TextUtils.equals(profile.userId, EMChatManager.getInstance().username);
    }

    public static List<ContactItem> sortedItems(List<Contact> contacts) {
        List<ContactItem> items = new ArrayList<>();
        ChatSessionManager manager = ChatSessionManager.getInstance();
        Map<String, Contact> friends = manager.getContacts();
        if (contacts != null && !contacts.isEmpty()) {
            for (Contact contact : contacts) {
                ContactItem item = new ContactItem(contact);
                // Contacts whose user id is not a key of the friends map become searched items
                // (state 1), which ContactAdapter offers to follow.
                if (!friends.containsKey(contact.userId)) {
                    item.markSearched();
                }
                items.add(item);
            }
        }

        // String.compareTo orders by UTF-16 code unit and is case-sensitive, so "Zoe" sorts before
        // "adam". Collections.sort is stable, so equal names keep input order. Display names must
        // be non-null.
        Collections.sort(items, new Comparator<ContactItem>() {
            @Override
            public int compare(ContactItem lhs, ContactItem rhs) {
                return compareByName(lhs, rhs);
            }

            public int compareByName(ContactItem lhs, ContactItem rhs) {
                String lhsName = lhs.getDisplayName();
                String rhsName = rhs.getDisplayName();
                return lhsName.compareTo(rhsName);
            }
        });
        return items;
    }

    public static List<ContactItem> fromMap(Map<String, Contact> list) {
        List<ContactItem> result = new ArrayList<>();
        if (list != null && !list.isEmpty()) {
            // Item order follows the map's key iteration order.
            for (String k : list.keySet()) {
                result.add(new ContactItem(list.get(k)));
            }
        }
        return result;
    }

}
