/*
 * Drives one chat screen on top of the EaseMob chat SDK. It reads the chat type and the peer or
 * group id from the launching intent, loads that conversation and binds its messages to a
 * ChatAdapter. The list is kept in step with sends, with new-message broadcasts and with local
 * update broadcasts. Text goes straight to EMChatManager, while pictures from the camera, the
 * gallery or the ChatMoreActivity picker are measured on a background task and handed to
 * MessageSender as file messages. A panel with extra buttons and two emoji pages is inflated from
 * a ViewStub the first time it is shown, and every open or close goes through
 * setMorePanelVisibility. Results of child activities return through onActivityResult, keyed by
 * numeric request and result codes.
 */
package com.brivanix.kuaiya.es.ui.activity;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.app.MyApplication;
import com.brivanix.kuaiya.badge.HxChatBadgeProvider;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.session.NotificationHelper;
import com.brivanix.kuaiya.es.ui.adapter.ChatAdapter;
import com.brivanix.kuaiya.es.ui.adapter.EmojiGridAdapter;
import com.brivanix.kuaiya.es.ui.adapter.EmojiPagerAdapter;
import com.brivanix.kuaiya.es.ui.chat2.EmojiHelper;
import com.brivanix.kuaiya.es.ui.chat2.ImageUtils2;
import com.brivanix.kuaiya.es.ui.chat2.MessageSender;
import com.brivanix.kuaiya.es.ui.chat2.MessageUtils;
import com.brivanix.kuaiya.es.ui.message.ImageMessage;
import com.brivanix.kuaiya.es.ui.widget.ExpandGridView;
import com.brivanix.kuaiya.es.ui.widget.ToggleImageView;
import com.brivanix.kuaiya.msg.Conversation;
import com.brivanix.kuaiya.msg.ConversationManager;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.remote.manager.FriendManager.Contact;
import com.brivanix.kuaiya.remote.upload.UploadManager;
import com.brivanix.kuaiya.ui.activity.ChatMoreActivity;
import com.brivanix.kuaiya.ui.activity.base.BaseStatusBarActivity;
import com.brivanix.kuaiya.ui.dialog.DmAlertDialog;
import com.brivanix.kuaiya.util.FileUtils;
import com.brivanix.kuaiya.util.InputMethodUtils;
import com.brivanix.library.context.AppContext;
import com.brivanix.library.download.DownloadHelper;
import com.brivanix.library.event.EventListener;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.user.UserProfile;
import com.brivanix.library.user.UserSession;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
import com.easemob.chat.EMResultCallback;
import com.easemob.chat.TextMessageBody;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Handles clicks for the send button, the picture buttons, the emoji checkbox, the back button and
 * the more button itself; all other views get anonymous listeners.
 */
public class ChatActivity extends BaseStatusBarActivity implements OnClickListener {

    public static final String TAG = ChatActivity.class.getSimpleName();

    /**
     * Assigned in initChat and set back to null in onDestroy.
     */
    public static ChatActivity instance = null;

    /**
     * Adapter position that resetMessageStatus reads when a child activity returns RESULT_OK for
     * request code 5, 7 or 10.
     */
    public static int pendingPosition;
    /**
     * 8 * 1024 * 1024 is evaluated as an int (8,388,608), and the trailing long literal widens the
     * last multiplication, so the result is 8,589,934,592 bytes (8 GiB) without int overflow.
     */
    public static long maxFileSize = 8 * 1024 * 1024 * 1024l;

    private EditText inputEdit;
    private ToggleImageView moreButton;
    private ClipboardManager clipboard;
    private InputMethodManager inputMethodManager;
    private ListView listView;
    private NewMessageReceiver newMessageReceiver;
    private MessageUpdateReceiver messageUpdateReceiver;

    private String userId;
    private Conversation conversation;
    private int chatType;
    private ChatAdapter adapter;
    private LocalBroadcastManager localBroadcastManager;
    private File cameraFile;
    private LinearLayout buttonContainer;
    private ViewPager viewPager;
    LinearLayout pointLayout;
    private List<String> emojiNames;
    /**
     * Maps each emoji resource name to its code text wrapped in brackets. loadEmojiNames fills it
     * and the emoji cell click handler reads it.
     */
    private Map<String, String> emojiMap = new HashMap<String, String>();
    private CheckBox emoticonCheckBox;
    private View morePanel;
    private ArrayList<ImageView> pageIndicators;
    private RelativeLayout faceContainer;

    /**
     * Checked before an older page is loaded, and reset to false after each load.
     */
    private boolean loadingMore;
    private ProgressBar loadMoreProgress;
    /**
     * Number of older messages requested per database page; a page shorter than this marks the
     * start of history.
     */
    private final int pageSize = 20;
    /**
     * Cleared once the database returns a short or empty page. After that, scrolling to the top no
     * longer queries it.
     */
    private boolean hasMoreMessages = true;

    /**
     * Created in initChat; onPause releases it when it is held.
     */
    private PowerManager.WakeLock wakeLock;

    private View voiceButton;
    private View keyboardButton;
    private View sendButton;
    private RelativeLayout editLayout;

    private TextView titleView;
    private View backButton;

    private EventListener transferHelper = new EventListener();
    /**
     * Id of the latest message passed to onMessageSent, exposed through getLastMsgId and cleared
     * by clearLastMsgId.
     */
    private String lastMsgId;

    /**
     * Built by initAdapterOptions before the adapter is constructed; only showNames is set here.
     */
    private ChatAdapter.ChatOptions adapterOptions;
    /**
     * Title fallback for one-to-one chats, taken from the nick extra or from a profile lookup.
     * onResume decides when it is shown.
     */
    private String nickName = null;

    /**
     * Order matters: initViews looks up the views that initChat then reads, such as
     * emoticonCheckBox, titleView and listView. Entry to the screen is reported to Umeng as event
     * chat with label enter.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.easemod_activity_chat);

        localBroadcastManager = LocalBroadcastManager
                .getInstance(this);

        initViews();

        initChat();
        MobclickAgent.onEvent(
                this.getApplicationContext(), "chat", "enter");

    }

    /**
     * Looks up the input bar views and wires the listeners that need only them. The panel views
     * (faceContainer, buttonContainer, viewPager) stay null here, because the panel is inflated
     * later.
     */
    protected void initViews() {
        titleView = (TextView) findViewById(R.id.center_title);
        backButton = findViewById(R.id.back);

        listView = (ListView) findViewById(R.id.list);
        inputEdit = (EditText) findViewById(R.id.et_sendmessage);
        keyboardButton = findViewById(R.id.btn_set_mode_keyboard);
        editLayout = (RelativeLayout) findViewById(R.id.edittext_layout);
        voiceButton = findViewById(R.id.btn_set_mode_voice);
        sendButton = findViewById(R.id.tv_send);
        emoticonCheckBox = (CheckBox) findViewById(R.id.cb_emoticons);
        loadMoreProgress = (ProgressBar) findViewById(R.id.pb_load_more);
        moreButton = (ToggleImageView) findViewById(R.id.iv_more);
        moreButton.setOnClickListener(this);


        emoticonCheckBox.setChecked(false);
        // Fills emojiMap as a side effect. This has to happen before any emoji page is built,
        // because the page click handler reads the map.
        emojiNames = loadEmojiNames(21);

        editLayout.requestFocus();
        // Tapping the text field closes the more panel and unchecks the emoji toggle. The
        // container views exist only after the panel has been inflated, hence the morePanel null
        // check before touching them.
        inputEdit.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                setMorePanelVisibility(View.GONE);

                emoticonCheckBox.setChecked(false);
                if (morePanel != null) {
                    faceContainer.setVisibility(View.GONE);
                    buttonContainer.setVisibility(View.GONE);

                }

            }
        });

        inputEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Shows the send button in place of the more button as soon as the field holds any
                // character, and swaps back when it is emptied, so exactly one of the two is
                // visible.
                if (!TextUtils.isEmpty(s)) {
                    moreButton.setVisibility(View.GONE);
                    sendButton.setVisibility(View.VISIBLE);
                } else {
                    moreButton.setVisibility(View.VISIBLE);
                    sendButton.setVisibility(View.GONE);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        backButton.setOnClickListener(this );
    }

    /**
     * Reads the intent and checks the SDK login. When logged in, it builds the adapter, the list
     * listeners, the receivers and the optional forward and more-panel actions. When not logged
     * in, it opens the login screen and finishes, leaving adapter and both receivers null.
     */
    private void initChat() {
        instance = this;
        emoticonCheckBox.setOnClickListener(this);

        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

        this.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");

        // chatType defaults to 1, a one-to-one chat keyed by the userId extra. Type 2 is a group
        // chat keyed by the groupId extra.
        chatType = getIntent().getIntExtra("chatType", 1);
        // For chatType 1 the userId extra is read; for any other value the groupId extra is read.
        // A missing extra leaves userId null.
        userId = getIntent().getStringExtra(chatType == 1 ? "userId" : "groupId");

        // Only one-to-one chats look up a nickname. The nick extra wins; otherwise a profile fetch
        // starts.
        if (chatType == 1) {
            if (getIntent().hasExtra("nick")) {
                nickName = getIntent().getStringExtra("nick");
            } else {
                ProfileManager profileManager = new ProfileManager(null);
                // The returned result may already carry a profile, which sets nickName at once.
                // The callback writes the display name straight into the title, and onResume can
                // later replace that title with its own choice.
                ProfileManager.ProfileResult result = profileManager.fetchProfile(userId, new ProfileManager.ProfileCallback() {

                    @Override
                    public void onProfileLoaded(UserProfile profile, String status) {
                        titleView.setText(profile.getDisplayName());
                    }

                    @Override
                    public void onProfileError(String status) {

                    }
                });
                if (result != null && result.profile != null) {
                    nickName = result.profile.getDisplayName();
                }
            }
        }

        // On the not-logged-in path nothing below runs. That is why refreshMessages and onDestroy
        // must cope with a null adapter and with receivers that were never registered.
        if (!EMChatManager.getInstance().isLoggedIn()) {
            Intent intent = new Intent(this, DmLoginSnsActivity.class);
            intent.putExtra("login", true);
            startActivity(intent);
            finish();
        } else {
            loadConversation();

            initAdapterOptions();

            // loadConversation and initAdapterOptions must run before this point: the adapter
            // takes the options object, and refreshMessages needs the conversation.
            adapter = new ChatAdapter(this, userId, chatType, adapterOptions);

            refreshMessages();

            // The footer is added before setAdapter, which older ListView versions require. The
            // footer then counts in getCount, so getCount() - 1 is the footer row, the last one.
            View blankView = View.inflate(this, R.layout.easemod_chat_foot_blank, null);
            listView.addFooterView(blankView);
            listView.setAdapter(adapter);
            listView.setOnItemLongClickListener(new OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1,
                                               final int position, long arg3) {

                    // Converts the list position to an adapter index by removing header rows. No
                    // headers are added here, so the two match. The footer row has an index of at
                    // least getCount and gets no menu.
                    int index = position - listView.getHeaderViewsCount();
                    if (index < adapter.getCount()) {
                        EMMessage message = adapter.getMessage(index);
                        // type starts as the SDK type ordinal and is then adjusted: file messages
                        // count as images and custom text messages as -1. Only plain text ends up
                        // with the copy item.
                        int type = message.getType()
                                .ordinal();
                        String[] items = null;
                        boolean isCopy = false;

                        // file messages are treated like images
                        if (MessageUtils.isFileMessage(message)) {
                            type = EMMessage.Type.IMAGE.ordinal();
                        }

                        // text messages carrying a custom message type cannot be copied
                        if (type == EMMessage.Type.TXT.ordinal()
                                && message.getIntAttribute("z_msg_type", 0) != 0) {
                            type = -1;
                        }

                        // Plain text gets two items, copy at 0 and delete at 1; every other
                        // message gets delete alone at 0.
                        if (type == EMMessage.Type.TXT.ordinal()) {
                            items = new String[2];
                            items[0] = getResources().getString(R.string.copy_message);
                            items[1] = getResources().getString(R.string.delete_message);
                            isCopy = true;
                        } else {
                            items = new String[1];
                            items[0] = getResources().getString(R.string.delete_message);
                        }
                        AlertDialog.Builder builder = new AlertDialog.Builder(
                                ChatActivity.this);
                        final boolean copyable = isCopy;
                        builder.setItems(items,
                                new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Item 0 means copy only when copyable. When copyable is
                                        // false, item 0 is the single delete entry, and case 0
                                        // falls through into case 1 because its break sits inside
                                        // the if.
                                        switch (which) {
                                            case 0: {
                                                if (copyable) {
                                                    // The message is read again by position because this
                                                    // handler runs later, after the long-press handler
                                                    // has returned.
                                                    EMMessage message = adapter
                                                            .getMessage(position);
                                                    if (message != null) {
                                                        clipboard
                                                                .setText(((TextMessageBody) message
                                                                        .getBody())
                                                                        .getMessage());
                                                    }

                                                    break;
                                                }
                                            }
                                            case 1: {
                                                EMMessage message = adapter
                                                        .getMessage(position);
                                                if (message != null) {
                                                    // cancel the pending upload or download tied to the message
                                                    if (message.direct == EMMessage.Direct.SEND && !TextUtils.isEmpty(message.getStringAttribute("z_msg_up_id", ""))) {
                                                        // The attribute holds the upload id as text. The -1
                                                        // default and the upId > 0 check skip messages with
                                                        // no valid id, and a non-numeric value is caught and
                                                        // ignored.
                                                        String strId = message.getStringAttribute("z_msg_up_id", "-1");
                                                        try {
                                                            long upId = Long.parseLong(strId);
                                                            if (upId > 0) {
                                                                UploadManager.getInstance(getApplicationContext()).cancelUpload(upId, null);
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    } else if (message.direct == EMMessage.Direct.RECEIVE && !TextUtils.isEmpty(message.getStringAttribute("z_msg_down_id", ""))) {
                                                        // Same pattern for a received file: a positive
                                                        // download id is removed from DownloadHelper before
                                                        // the message is deleted.
                                                        String strId = message.getStringAttribute("z_msg_down_id", "-1");
                                                        try {
                                                            long downId = Long.parseLong(strId);
                                                            if (downId > 0) {
                                                                DownloadHelper.getInstance().remove(new long[]{downId});
                                                            }
                                                        } catch (Exception e) {
                                                        }
                                                    }

                                                    // Removes the message by id, reloads the whole
                                                    // conversation into the adapter and selects the row
                                                    // just above the removed one.
                                                    conversation.removeMessage(message.getMsgId());
                                                    refreshMessages();
                                                    listView.setSelection(position - 1);
                                                }
                                                break;
                                            }
                                        }
                                    }

                                });
                        AlertDialog alertDialog = builder.create();
                        alertDialog.show();
                    }
                    // Returning true consumes the long press, including on the footer row, which
                    // shows no dialog.
                    return true;
                }

            });

            listView.setOnScrollListener(new ScrollListener());

            // Selects the last row, the blank footer, so the newest message is in view when the
            // screen opens.
            int count = listView.getCount();
            if (count > 0) {
                listView.setSelection(count - 1);
            }
            // Any touch on the list hides the keyboard, the panel and the emoji toggle. Returning
            // false lets the list still scroll and handle its own clicks.
            listView.setOnTouchListener(new OnTouchListener() {

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    hideKeyboard();
                    setMorePanelVisibility(View.GONE);

                    emoticonCheckBox.setChecked(false);
                    if (morePanel != null) {
                        faceContainer.setVisibility(View.GONE);
                        buttonContainer.setVisibility(View.GONE);
                    }
                    return false;
                }
            });

            newMessageReceiver = new NewMessageReceiver();
            messageUpdateReceiver = new MessageUpdateReceiver();

            // New messages arrive as an ordered broadcast from the SDK. Priority 5 places this
            // receiver ahead of lower-priority ones, and it aborts the broadcast in onReceive.
            IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance()
                    .getNewMessageBroadcastAction());
            intentFilter.setPriority(5);
            ChatMessageManager.registerAppReceiver(this, newMessageReceiver, intentFilter);

            // App-local broadcast that makes the receiver fetch the conversation again and reload
            // the list.
            IntentFilter updateFilter = new IntentFilter("com.brivanix.kuaiya.msg_update");
            localBroadcastManager.registerReceiver(messageUpdateReceiver, updateFilter);

            // When the extra names a message id, that message is looked up and re-sent into this
            // chat; only text messages go out, see resendMessageById.
            String forward_msg_id = getIntent().getStringExtra("forward_msg_id");

            if (forward_msg_id != null) {
                resendMessageById(forward_msg_id);
            }
            // With showMore set, the more panel opens 200 ms after setup rather than during
            // onCreate.
            if (getIntent().getBooleanExtra("showMore", false)) {
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        toggleMorePanel();
                    }
                }, 200);
            }
        }
    }

    /**
     * Group chats show sender names unless the session helper reports nicknames hidden for this
     * group id; one-to-one chats never show them.
     */
    private void initAdapterOptions() {
        adapterOptions = new ChatAdapter.ChatOptions();
        if (chatType == 2) {
            ChatSessionManager manager = ChatSessionManager.getInstance();
            adapterOptions.showNames = !manager.createHelper().isNicknameHidden(userId);
        } else {
            adapterOptions.showNames = false;
        }
    }

    /**
     * Falls back to a new one-to-one Conversation when the SDK has none for userId, so
     * conversation is non-null after this call. It then marks every message read and sends the
     * chat badge action.
     */
    private void loadConversation() {
        conversation = EMChatManager.getInstance()
                .getConversation(userId);
        if (conversation == null) {
            conversation = new Conversation(userId, EMConversation.EMConversationType.Chat.ordinal());
        }
        if (conversation != null)
            conversation.markAllMessagesAsRead();

        HxChatBadgeProvider.sendChatAction();
    }

    /**
     * Rebuilds the adapter from the whole conversation rather than applying changes. Before the
     * adapter exists, as on the not-logged-in path, it does nothing.
     */
    public void refreshMessages() {
        if (conversation == null) {
            conversation = EMChatManager.getInstance().getConversation(userId);
        }
        if (adapter != null && conversation != null) {
            adapter.setMessages(conversation.getAllMessages());
        }
    }

    /**
     * resultCode 7 from any child takes precedence over the request code: the screen closes with
     * RESULT_OK. Otherwise request 3 is handled by its result code, and then a RESULT_OK result is
     * dispatched by request code.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == 7) {
            setResult(RESULT_OK);
            finish();
        } else {
            // Request 3 returns the tapped row in the position extra: result 1 copies its text,
            // and result 3 opens the forward screen with its message id. Since RESULT_OK is -1,
            // these results never also enter the block below.
            if (requestCode == 3) {
                switch (resultCode) {
                    case 1:
                        EMMessage copyMsg = adapter.getMessage(data
                                .getIntExtra("position", -1));
                        if (copyMsg != null) {
                            clipboard.setText(((TextMessageBody) copyMsg.getBody())
                                    .getMessage());
                        }
                        break;

                    case 3:

                        EMMessage msg = adapter.getMessage(data
                                .getIntExtra("position", 0));
                        if (msg != null) {
                            Intent intent = new Intent(this,
                                    ForwardMessageActivity.class);
                            intent.putExtra("forward_msg_id", msg.getMsgId());
                            startActivity(intent);
                        }
                        break;

                    default:
                        break;
                }
            }

            if (resultCode == RESULT_OK) {
                if (requestCode == 2) {
                    // Request 2 with RESULT_OK clears the stored history of this chat through
                    // ConversationManager.
                    ConversationManager.getInstance().clearConversation(userId, false);
                } else if (requestCode == 18) {
                    // Request 18 is the capture started in takePicture. The photo is sent only if
                    // the camera wrote cameraFile; the flags request upload and tag the analytics
                    // event as takepic.
                    if (cameraFile != null && cameraFile.exists()) {
                        sendImageFile(cameraFile.getAbsolutePath(), true, true, 0);
                    }
                } else if (requestCode == 19) {
                    // Request 19 returns a picked image URI, which sendImageUri resolves to a file
                    // path.
                    if (data != null) {
                        Uri selectedImage = data.getData();
                        if (selectedImage != null) {
                            sendImageUri(selectedImage);
                        }
                    }
                } else if (requestCode == 24) {
                    // Request 24 is the picker opened by openMoreMenu. It returns FileItem entries
                    // and a type, and they go through the mobile-network check before sending.
                    if (data != null) {
                        ArrayList<FileItem> files = data.getParcelableArrayListExtra("items");
                        sendFileItems(files, data.getIntExtra("type", 0));
                    }
                } else if (requestCode == 5 || requestCode == 7
                        || requestCode == 10) {
                    // Requests 5, 7 and 10 set the message at pendingPosition back to the created
                    // state.
                    resetMessageStatus();
                } else if (requestCode == 11) {
                    // Request 11 reads the clipboard. Text starting with the EASEMOBIMG prefix
                    // carries an image path once the prefix is removed, and that image is sent
                    // without the camera tag; other clipboard text is ignored.
                    if (!TextUtils.isEmpty(clipboard.getText())) {
                        String copy = clipboard.getText().toString();
                        if (copy.startsWith("EASEMOBIMG")) {
                            sendImageFile(copy.replace("EASEMOBIMG", ""),
                                    true, false, 0);
                        }

                    }
                } else if (requestCode == 27) {
                    // Request 27 closes this screen and passes the result data up when isRelated
                    // is true.
                    if (data.getBooleanExtra("isRelated", false)) {
                        setResult(RESULT_OK, data);
                        finish();
                    }
                } else {
                    // Any other request code with RESULT_OK refreshes the list and reports
                    // RESULT_OK upward, but only when the conversation holds at least one message.
                    if (conversation.getAllMsgCount() > 0) {
                        refreshMessages();
                        setResult(RESULT_OK);
                    }

                }
            }
        }
    }

    /**
     * The checkbox has already changed state when onClick runs, so checked means show emoji: the
     * panel opens on the face grid and the keyboard hides. Unchecking hides the panel and restores
     * the button grid for its next opening.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.tv_send) {
            // While MyApplication.enableReport is false, sending is refused with the IM-closed
            // toast; toggleMorePanel checks the same flag.
            if (MyApplication.enableReport)
                sendTextMessage(inputEdit.getText().toString());
            else
                Toast.makeText(ChatActivity.this,
                        getResources().getString(R.string.toast_im_closed),
                        Toast.LENGTH_SHORT).show();

        } else if (id == R.id.select_taken_picture) {
            takePicture();
        } else if (id == R.id.select_picture) {
            openMoreMenu(v);
        } else if (id == R.id.cb_emoticons) {
            if (emoticonCheckBox.isChecked()) {
                setMorePanelVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.GONE);
                faceContainer.setVisibility(View.VISIBLE);
                hideKeyboard();
            } else {
                setMorePanelVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);
                faceContainer.setVisibility(View.GONE);
            }
        } else if (v == backButton) {
            onBackPressed();
        } else if (id == R.id.iv_more) {
            toggleMorePanel();
        }
    }

    /**
     * Without a logged-in user, checkLogin has already opened the login screen, so nothing else
     * happens.
     */
    public void takePicture() {
        if (!checkLogin()) {
        } else {
            if (!MessageUtils.isSdCardMounted()) {
                Toast.makeText(
                        getApplicationContext(),
                        getResources().getString(
                                R.string.toast_chat_sdcard_error_message), 0)
                        .show();
            } else {
                // The photo path is the shared directory plus a name formatted from the current
                // time, ending in .jpg. Parent directories are created first because the camera
                // app writes straight to the EXTRA_OUTPUT location.
                cameraFile = StorageFiles.fromPath(PathManager.getInstance().getSharedDir()
                        + File.separator + FileUtils.formatChatMediaDate(getApplicationContext(),
                        System.currentTimeMillis()) + ".jpg");
                cameraFile.getParentFile().mkdirs();
                // Request code 18 routes the result to the camera branch of onActivityResult.
                startActivityForResult(
                        new Intent(

                                MediaStore.ACTION_IMAGE_CAPTURE
                        ).putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(cameraFile)), 18);
            }
        }

    }

    /**
     * Checks the app's UserSession, not the SDK login. On failure it opens the login screen with
     * login and isFinish set and returns false, so callers stop.
     */
    private boolean checkLogin() {
        if (UserSession.getInstance().loadCurrentUser() == null) {
            Intent i = new Intent(getApplicationContext(),
                    DmLoginSnsActivity.class);
            i.putExtra("login", true);
            i.putExtra("isFinish", true);
            startActivity(i);
            return false;
        }
        return true;
    }

    private void openMoreMenu(View view) {
        if (checkLogin()) {
            Intent i = new Intent(getApplicationContext(),
                    ChatMoreActivity.class);
            // Every view id takes the default branch: the picker always opens with type 2 and
            // isLocal false, and its result comes back as request 24.
            switch (view.getId()) {

                default:
                    i.putExtra("type", 2);
                    i.putExtra("isLocal", false);
                    startActivityForResult(i, 24);
            }
        }

    }

    private void sendTextMessage(String content) {
        // Empty text is ignored. The message is inserted into the conversation and the list
        // refreshed before the network send, so it appears at once. Group chats switch the chat
        // type before the body is added.
        if (content.length() > 0) {
            EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);

            if (this.chatType == 2) {
                message.setChatType(ChatType.GroupChat);
            }

            TextMessageBody txtBody = new TextMessageBody(content);

            message.addBody(txtBody);
            // The target is userId, which holds the peer id or the group id depending on chatType.
            message.setReceipt(userId);
            if (conversation != null) {
                conversation.insertMessage(message);
                refreshMessages();
            }
            listView.setSelection(listView.getCount() - 1);
            // Clearing the field makes the TextWatcher bring back the more button;
            // setResult(RESULT_OK) tells the caller that something was sent.
            inputEdit.setText("");
            sendChatMessage(message, true, false);
            setResult(RESULT_OK);
        }
    }

    /**
     * Reads image metadata off the main thread with an AsyncTask, then builds and sends the
     * message on the main thread in onPostExecute. upload and sendMethod pass through unchanged;
     * takePicture only changes the analytics tag.
     */
    private void sendImageFile(final String path, final boolean upload, final boolean takePicture, final int sendMethod) {
        AsyncTask<Void, Void, ImageUtils2.ImageInfo> loader = new AsyncTask<Void, Void, ImageUtils2.ImageInfo>() {
            @Override
            protected ImageUtils2.ImageInfo doInBackground(Void... voids) {
                return doLoad(voids);
            }

            @Override
            protected void onPostExecute(ImageUtils2.ImageInfo info) {
                onInfoLoaded(info);
            }

            protected ImageUtils2.ImageInfo doLoad(Void... params) {
                // Supplies the aspect ratio and rotation stored on the image message.
                return ImageUtils2.getImageInfo(path);
            }

            protected void onInfoLoaded(ImageUtils2.ImageInfo info) {
                sendPreparedFile(path, info, upload, takePicture, sendMethod);
            }
        };
        loader.execute();
    }

    private void sendFileItems(ArrayList<FileItem> files, int type) {
        sendFileItemsChecked(files, type, null, 0);
    }

    /**
     * Reports whether the send went ahead: true after confirmation or on a non-mobile network,
     * false when the mobile-data prompt is cancelled.
     */
    public interface ResultCallback {
        void onResult(boolean success);
    }

    ;

    /**
     * On a mobile connection the user is asked first: confirming sends with upload true, and
     * cancelling sends nothing. With any other network, no network or a failed lookup, the files
     * go out at once with upload false. The callback fires before sending on confirm and after
     * sending otherwise.
     */
    private void sendFileItemsChecked(final ArrayList<FileItem> files, final int type, final ResultCallback callback, final int sendMethod) {
        NetworkInfo info = null;
        try {
            // An exception from the connectivity lookup leaves info null, which is handled like a
            // non-mobile network.
            info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
        }
        // ask before sending over a mobile network
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            DmAlertDialog.Builder builder = new DmAlertDialog.Builder(this);
            builder.setTitleResource(R.string.exchange_phone_dialog_prompt);
            builder.setMessageResource(R.string.alertdialog_message_3g);
            builder.setPositiveButtonResource(R.string.common_ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onResult(true);
                        sendFileItemsNow(files, type, true, sendMethod);
                        dialog.dismiss();
                    }
                });
            builder.setNegativeButtonResource(R.string.common_cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (callback != null) callback.onResult(false);
                        dialog.dismiss();

                    }
                });
            builder.show();
        } else {
            sendFileItemsNow(files, type, false, sendMethod);
            if (callback != null) callback.onResult(true);
        }

    }

    private void sendFileItemsNow(ArrayList<FileItem> files, int type, boolean upload, int sendMethod) {
        // Only type 2 sends anything. Each item becomes its own image message through
        // sendImageFile; other types produce no message.
        if (type == 2) {
            for (FileItem item : files) {
                sendImageFile(item.path, upload, false, sendMethod);
            }
        }
    }

    /**
     * Does nothing if the file no longer exists. Otherwise it fills an ImageMessage with path,
     * size, name, ratio and rotation, converts it to an SDK message, addresses it and passes it to
     * sendChatMessage, which routes file messages to MessageSender.
     */
    private void sendPreparedFile(String path, ImageUtils2.ImageInfo info, boolean upload, boolean takePicture, int sendMethod) {
        File file = StorageFiles.fromPath(path);
        if (file.exists()) {
            String toChatUsername = userId;

            ImageMessage imgMsg = new ImageMessage();
            imgMsg.sendPath = path;
            imgMsg.size = file.length();
            imgMsg.name = file.getName();
            imgMsg.ratio = info.aspectRatio;
            imgMsg.orientation = info.rotation;
            imgMsg.upMb = upload;

            EMMessage imgMessage = imgMsg.toEMMessage();

            if (chatType == 2) {
                imgMessage.setChatType(ChatType.GroupChat);
            }
            imgMessage.setReceipt(toChatUsername);

            refreshMessages();
            listView.setSelection(listView.getCount() - 1);

            sendChatMessage(imgMessage, upload, takePicture);
            setResult(RESULT_OK);
        }

    }

    private void sendImageUri(Uri selectedImage) {
        // Content URIs are resolved through the MediaStore DATA column. When the query returns no
        // cursor, the URI path is used directly as a file path.
        Cursor cursor = getContentResolver().query(selectedImage, null,
                null, null, null);
        String file_path;
        if (cursor != null) {
            int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            // A missing column, an empty cursor or the literal string "null" all count as not
            // found. That case shows a centred toast and sends nothing.
            file_path = cursor.moveToFirst() && columnIndex >= 0 ? cursor.getString(columnIndex) : null;
            // The cursor is closed before sending because only the path string is needed
            // afterwards.
            cursor.close();
            cursor = null;

            if (file_path == null || file_path.equals("null")) {
                Toast toast = Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.toast_chat_findpic_failed),
                                Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;
            }
            sendImageFile(file_path, true, false, 0);
        } else {
            // With no cursor, the URI's path is taken as a local file and checked for existence
            // before sending.
            File file = StorageFiles.fromPath(selectedImage.getPath());
            if (!file.exists()) {
                Toast toast = Toast
                        .makeText(
                                this,
                                getResources().getString(
                                        R.string.toast_chat_findpic_failed),
                                Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                return;

            }
            sendImageFile(file.getAbsolutePath(), true, false, 0);
        }

    }

    /**
     * Routes file messages to MessageSender and all others to EMChatManager. It then logs a
     * sendHXMessage event with the message kind, user or group chat, and m for a mobile network or
     * w for any other or unknown network.
     */
    private void sendChatMessage(EMMessage message, boolean upload, boolean shareIt) {
        String chatTypeName = (message.getChatType() == EMMessage.ChatType.GroupChat ? "group" : "user");
        NetworkInfo info = null;
        try {
            info = ((ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        } catch (Exception e) {
        }
        String type = (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE ? "m" : "w");

        String tag;
        if (MessageUtils.isFileMessage(message)) {
            MessageSender sender = MessageSender.getInstance();
            // MessageSender is a shared instance that is told about this activity; onDestroy
            // clears that link.
            sender.setActivity(this);
            sender.uploadFile(message, false, upload);
            // z_msg_type 1 marks an image, tagged image, or takepic when shareIt is true. Any
            // other file type is tagged msg and skips the extra cloud-file event.
            if (message.getIntAttribute("z_msg_type", 0) == 1) {
                tag = "image";
                if (shareIt)
                    tag = "takepic";
            } else
                tag = "msg";
            // z_msg_size holds the byte size as text. Dividing by 1024 gives whole kilobytes for
            // the event value; for example, 250,000 bytes gives 244.
            long size = Long.parseLong(message.getStringAttribute("z_msg_size", "0")) / 1024;
            if (tag != null && !"msg".equals(tag)) {
                Map<String, String> mapEvent = new HashMap<String, String>();
                mapEvent.put("type", tag);
                mapEvent.put("chattype", chatTypeName);
                mapEvent.put("net", type);
                MobclickAgent.onEventValue(this.getApplicationContext(), "sendCloudFile", mapEvent, (int) size);
            }
        } else {
            // Text goes through the SDK send. On success the list is reloaded so the new status
            // shows; errors are ignored.
            EMChatManager.getInstance().sendMessage(message, new EMResultCallback() {

                @Override
                public void onSuccess(Object t) {
                    EMMessage message = (EMMessage) t;
                    refreshMessages();
                }

                @Override
                public void onError(int code, String error) {

                }
            });
            tag = "msg";
        }
        // Logged for every send, file or text, after the branch-specific work.
        Map<String, String> mapEvent = new HashMap<String, String>();
        mapEvent.put("type", tag);
        mapEvent.put("chattype", chatTypeName);
        mapEvent.put("net", type);
        MobclickAgent.onEvent(this.getApplicationContext(), "sendHXMessage", mapEvent);
    }

    /**
     * Sets the message at the static pendingPosition back to CREATE, redraws and scrolls to it. A
     * message must exist at that position, because the result is used without a null check.
     */
    private void resetMessageStatus() {
        EMMessage pendingMessage = adapter
                .getMessage(pendingPosition);
        pendingMessage.status = EMMessage.Status.CREATE;
        refreshMessages();
        listView.setSelection(pendingPosition);
    }

    /**
     * Remembers the id for getLastMsgId and lets the adapter handle the created message.
     */
    public void onMessageSent(EMMessage msg) {
        lastMsgId = msg.getMsgId();

        adapter.onMessageCreated(msg);
    }

    public String getLastMsgId() {
        return lastMsgId;
    }

    public void clearLastMsgId() {
        lastMsgId = null;
    }

    /**
     * Switches the bar to voice mode: hides the keyboard, the text field, the panel and the send
     * button, and shows the keyboard toggle and the more button. The button grid, not the emoji
     * grid, is left selected for the next panel opening.
     */
    public void setModeVoice(View view) {
        hideKeyboard();
        editLayout.setVisibility(View.GONE);
        setMorePanelVisibility(View.GONE);
        view.setVisibility(View.GONE);
        keyboardButton.setVisibility(View.VISIBLE);
        sendButton.setVisibility(View.GONE);
        moreButton.setVisibility(View.VISIBLE);

        emoticonCheckBox.setChecked(false);
        if (morePanel != null) {
            buttonContainer.setVisibility(View.VISIBLE);
            faceContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Returns to text mode and restores the more-or-send choice from the current text, the same
     * rule the TextWatcher applies.
     */
    public void setModeKeyboard(View view) {
        editLayout.setVisibility(View.VISIBLE);
        setMorePanelVisibility(View.GONE);

        view.setVisibility(View.GONE);
        voiceButton.setVisibility(View.VISIBLE);

        inputEdit.requestFocus();

        if (TextUtils.isEmpty(inputEdit.getText())) {
            moreButton.setVisibility(View.VISIBLE);
            sendButton.setVisibility(View.GONE);
        } else {
            moreButton.setVisibility(View.GONE);
            sendButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Blocked with a toast while enableReport is false. A hidden or never-inflated panel opens on
     * the button grid. An open panel closes, and if it was showing emoji, the grid and checkbox
     * are reset so the next opening starts on the buttons.
     */
    public void toggleMorePanel() {
        if (!MyApplication.enableReport) {
            Toast.makeText(ChatActivity.this,
                    getResources().getString(R.string.toast_im_closed),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        if (morePanel == null || morePanel.getVisibility() == View.GONE) {
            System.out.println("more gone");
            hideKeyboard();
            setMorePanelVisibility(View.VISIBLE);
            buttonContainer.setVisibility(View.VISIBLE);
            faceContainer.setVisibility(View.GONE);

        } else {
            if (faceContainer.getVisibility() == View.VISIBLE) {
                faceContainer.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.VISIBLE);
                emoticonCheckBox.setChecked(false);
            }
            setMorePanelVisibility(View.GONE);

        }

    }

    /**
     * Scrolls to the bottom; if the panel is open, it closes it and unchecks the emoji box.
     */
    public void editClick(View v) {
        listView.setSelection(listView.getCount() - 1);
        if (morePanel != null && morePanel.getVisibility() == View.VISIBLE) {
            setMorePanelVisibility(View.GONE);

            emoticonCheckBox.setChecked(false);
        }
    }

    /**
     * Page 1 takes the first 14 emoji names and page 2 the rest, so emojiNames needs at least 14
     * entries. Each page ends with a delete_expression cell.
     */
    private View createEmojiPage(int i) {


        View view = View.inflate(this, R.layout.easemod_expression_gridview,
                null);
        ExpandGridView gv = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> list = new ArrayList<String>();
        if (i == 1) {
            list.addAll(emojiNames.subList(0, 14));
        } else if (i == 2) {
            list.addAll(emojiNames.subList(14, emojiNames.size()));
        }
        list.add("delete_expression");
        final EmojiGridAdapter gridAdapter = new EmojiGridAdapter(this,
                1, list);
        gv.setAdapter(gridAdapter);
        gv.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                String filename = gridAdapter.getItem(position);


                try {
                    // Emoji input works only in text mode. When the keyboard toggle is visible the
                    // bar is in voice mode, and taps are ignored.
                    if (keyboardButton.getVisibility() != View.VISIBLE) {

                        if (filename != "delete_expression") {
                            // Appends the bracketed code mapped to this name, turned into a
                            // spannable by EmojiHelper.
                            inputEdit.append(EmojiHelper.toEmojiSpannable(
                                    ChatActivity.this, emojiMap
                                            .get(filename)));
                        } else {
                            // remove a whole "[...]" emoji token or a single character before the cursor
                            if (!TextUtils.isEmpty(inputEdit.getText())) {
                                int selectionStart = inputEdit
                                        .getSelectionStart();
                                if (selectionStart > 0) {
                                    String substring = inputEdit
                                            .getText()
                                            .toString()
                                            .substring(0, selectionStart);
                                    // i and j are the last [ and ] before the cursor. The whole
                                    // token is deleted when a [ exists, EmojiHelper recognises the
                                    // text from it to the cursor, and the ] sits just before the
                                    // cursor; otherwise one character is deleted. Example: text
                                    // ab[xyz] with the cursor at 7 gives i = 2 and j = 6 = 7 - 1,
                                    // so if [xyz] is recognised, characters 2 to 7 are removed.
                                    int i = substring.lastIndexOf("[");
                                    int j = substring.lastIndexOf("]");
                                    if (i != -1) {
                                        boolean containsEmoji = EmojiHelper.containsEmoji(substring.substring(i, selectionStart).toString());

                                        if (containsEmoji
                                                && j == selectionStart - 1)
                                            inputEdit
                                                    .getEditableText()
                                                    .delete(i,
                                                            selectionStart);
                                        else
                                            inputEdit.getEditableText().delete(
                                                    selectionStart - 1,
                                                    selectionStart);
                                    } else {
                                        inputEdit.getEditableText().delete(
                                                selectionStart - 1,
                                                selectionStart);
                                    }
                                }
                            }

                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
        return view;
    }

    /**
     * Pairs emoji_res_names with emoji_codes by index. Each name goes into the returned list and
     * is mapped in emojiMap to its code wrapped in brackets. emoji_codes must have at least as
     * many entries as the names, or the loop throws ArrayIndexOutOfBoundsException.
     */
    public List<String> loadEmojiNames(int size) {
        List<String> list = new ArrayList<String>();
        String[] codes = AppContext.getContext()
                .getResources().getStringArray(R.array.emoji_codes);
        String[] res = AppContext.getContext()
                .getResources().getStringArray(R.array.emoji_res_names);
        for (int i = 0, len = res.length; i < len; i++) {
            list.add(res[i]);
            emojiMap.put(res[i], "[" + codes[i] + "]");
        }
        return list;
    }

    /**
     * Loads older history when the list comes to rest at its top; scrolling itself is not tracked.
     */
    private class ScrollListener implements OnScrollListener {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            onScrollStateHandled(scrollState);
            switch (scrollState) {
                case SCROLL_STATE_IDLE:
                    // at the top of the list, load an older page from the database
                    if (view.getFirstVisiblePosition() == 0 && !loadingMore
                            && hasMoreMessages) {
                        loadMoreProgress.setVisibility(View.VISIBLE);
                        // Skipped while the adapter holds no message, since the query needs the
                        // first message id as its anchor.
                        if (conversation != null && adapter.getMessage(0) != null) {
                            // Loads up to pageSize messages older than the current first one from
                            // the local database; refreshMessages then pulls the enlarged
                            // conversation into the adapter.
                            List<EMMessage> messages = conversation
                                    .loadMoreMsgFromDB(adapter.getMessage(0).getMsgId(),
                                            pageSize);
                            if (messages.size() != 0) {
                                refreshMessages();
                                // The new messages sit above the old first row, so selecting
                                // messages.size() - 1 keeps that row in view. After a full page of
                                // 20, row 19 is the last new message and row 20 is the one that
                                // was at the top.
                                listView.setSelection(messages.size() - 1);
                                // A short page, for example 7 of 20, means the start of history
                                // has been reached, so later scrolls to the top stop querying.
                                if (messages.size() != pageSize) {
                                    hasMoreMessages = false;
                                }
                            } else {
                                hasMoreMessages = false;
                            }
                        }
                        // The load runs inside this callback, so the progress bar is hidden and
                        // the flag reset before it returns.
                        loadMoreProgress.setVisibility(View.GONE);
                        loadingMore = false;
                    }
                    break;

                default:
                    break;
            }
        }

        private void onScrollStateHandled(int state) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }

    }

    /**
     * Each unregister has its own try block, so a failure does not skip the other one or the
     * cleanup after it; on the not-logged-in path, for example, the receivers were never created.
     * Pending adapter downloads are then released, and MessageSender drops this activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        instance = null;

        try {
            unregisterReceiver(newMessageReceiver);
            newMessageReceiver = null;
        } catch (Exception e) {
        }
        try {
            localBroadcastManager.unregisterReceiver(messageUpdateReceiver);
            messageUpdateReceiver = null;
        } catch (Exception e) {
        }

        if (adapter != null) {
            adapter.releaseDownloads();
        }
        MessageSender.getInstance().clearActivity();
        InputMethodUtils.clearInputMethodViews(this);
    }

    /**
     * Picks the title: the contact display name if one is known, otherwise userId. nickName
     * replaces it only when userName still equals userId; with a contact name, that name shows
     * even if a nick exists. Then it reloads messages and cancels the notification for this chat.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String userName = userId;
        Contact contact = ChatSessionManager.getInstance()
                .getContacts().get(userId);
        if (contact != null && !TextUtils.isEmpty(contact.getDisplayName())) {
            userName = contact.getDisplayName();
        }
        if (!TextUtils.isEmpty(nickName)) {
            if (userName.equals(userId)) {
                titleView.setText(nickName);
            } else {
                titleView.setText(userName);
            }
        } else {
            titleView.setText(userName);
        }
        refreshMessages();
        NotificationHelper.getInstance().cancelNotification(getChatUserId());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The release is guarded because releasing a wake lock that is not held throws.
        if (wakeLock.isHeld())
            wakeLock.release();

    }


    /**
     * Skipped when the window's soft-input mode is the hidden state or no view has focus, since
     * hiding the keyboard needs the focused view's window token.
     */
    private void hideKeyboard() {
        if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && this.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    this.getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }

    }

    /**
     * The first back press closes an open panel; only with the panel closed does it hide the
     * keyboard and leave the screen.
     */
    @Override
    public void onBackPressed() {
        if (morePanel != null && morePanel.getVisibility() == View.VISIBLE) {
            setMorePanelVisibility(View.GONE);
            emoticonCheckBox.setChecked(false);
        } else {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && inputEdit != null) imm.hideSoftInputFromWindow(inputEdit.getWindowToken(), 0);
            super.onBackPressed();
        }
    }

    /**
     * Aborts every ordered new-message broadcast it receives before checking the sender, so
     * lower-priority receivers never get it while this screen is registered. The message is added
     * only when its sender equals both the conversation id and userId. Then the list scrolls to
     * the bottom and loadConversation marks it read and sends the badge action.
     */
    private class NewMessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            abortBroadcast();
            if (conversation == null) {
                conversation = EMChatManager.getInstance().getConversation(userId);
            }
            EMMessage message = (EMMessage) intent.getParcelableExtra("message");
            String from = message.getFrom();


            String messageId = intent.getStringExtra("msgid");

            if (conversation != null && conversation.conversationId().equals(from) && from.equals(userId)) {
                conversation.insertMessage(message);
                refreshMessages();
                listView.setSelection(listView.getCount() - 1);
                loadConversation();
            }
        }
    }

    /**
     * Fetches the conversation from the SDK on each update, replacing the field, then reloads the
     * list and scrolls to the bottom.
     */
    private class MessageUpdateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            conversation = EMChatManager.getInstance().getConversation(userId);
            refreshMessages();
            listView.setSelection(listView.getCount() - 1);
        }
    }


    /**
     * Without a current chat user name, the screen shows a toast and finishes, and a 20 ms delayed
     * task calls finish again unless the activity is already finishing. Otherwise, an intent for
     * the same userId keeps this screen, and one for another user finishes it and starts a new one
     * with that intent.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (ChatSessionManager.getCurrentUserName() == null) {
            Toast.makeText(getApplicationContext(), getResources().getString(R.string.check_chat_not_login), Toast.LENGTH_LONG).show();
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            }, 20);
            finish();
            return;
        }
        String username = intent.getStringExtra("userId");
        if (userId.equals(username))
            super.onNewIntent(intent);
        else {
            finish();
            startActivity(intent);
        }

    }

    /**
     * Fetches the message from this conversation by id asynchronously. Only TXT messages are
     * re-sent, as new text with the same content; other types and lookup errors produce nothing.
     */
    protected void resendMessageById(String forward_msg_id) {
        EMChatManager.getInstance().getMessage(conversation.conversationId(), forward_msg_id, new EMResultCallback() {

            @Override
            public void onSuccess(Object t) {
                EMMessage forward_msg = (EMMessage) t;

                EMMessage.Type type = forward_msg.getType();
                switch (type) {
                    case TXT:
                        String content = ((TextMessageBody) forward_msg.getBody()).getMessage();
                        sendTextMessage(content);
                        break;
                }

            }

            @Override
            public void onError(int arg0, String arg1) {

            }
        });

    }

    public String getChatUserId() {
        return userId;
    }

    /**
     * Hiding a panel that was never inflated returns at once. The first request to show it
     * inflates the stub and then builds the emoji pager, in that order because the pager uses
     * views and indicators set up by initMorePanel. The more button's state follows the panel: 2
     * when shown, 1 when hidden.
     */
    private void setMorePanelVisibility(int visibility) {
        // the panel is inflated lazily on first show
        if (morePanel == null) {
            if (visibility == View.GONE) {
                return;
            }
            initMorePanel();
            initEmojiPager();
        }
        morePanel.setVisibility(visibility);


        if (visibility == View.VISIBLE) {
            moreButton.setCurMoreState(2);
        } else {
            moreButton.setCurMoreState(1);
        }
    }

    private void initMorePanel() {
        // A ViewStub can be inflated only once; the morePanel null check in setMorePanelVisibility
        // prevents a second call. The inner views are looked up afterwards because they exist only
        // after inflation.
        morePanel = ((ViewStub) findViewById(R.id.vs_more)).inflate();
        viewPager = (ViewPager) findViewById(R.id.vPager);
        pointLayout = (LinearLayout) findViewById(R.id.lay_point);

        faceContainer = (RelativeLayout) findViewById(R.id.ll_face_container);
        buttonContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
        initPageIndicators();
    }

    /**
     * Creates one dot per emoji page, two to match initEmojiPager, with the first marked selected.
     * Sizes and margins are raw pixels: 15 by 15, with 10 on each side.
     */
    private void initPageIndicators() {
        pageIndicators = new ArrayList<>();

        for (int i = 0; i < 2; i++) {
            ImageView img = new ImageView(this);
            img.setBackgroundResource(R.drawable.dm_emoji_page_normal);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            params.leftMargin = 10;
            params.rightMargin = 10;
            params.width = 15;
            params.height = 15;
            pointLayout.addView(img, params);
            if (i == 0) {
                img.setBackgroundResource(R.drawable.dm_emoji_page_selected);
            }
            pageIndicators.add(img);
        }


    }

    /**
     * Builds the two emoji pages and keeps the dots in step. Each page change resets every dot to
     * normal and marks the selected index, which must stay below the dot count.
     */
    private void initEmojiPager() {
        List<View> views = new ArrayList<View>();
        View gv1 = createEmojiPage(1);
        View gv2 = createEmojiPage(2);
        views.add(gv1);
        views.add(gv2);

        viewPager.setAdapter(new EmojiPagerAdapter(views));

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int arg0) {
                for (int i = 0; i < pageIndicators.size(); i++) {
                    pageIndicators.get(i).setBackgroundResource(
                            R.drawable.dm_emoji_page_normal);
                }
                pageIndicators.get(arg0).setBackgroundResource(
                        R.drawable.dm_emoji_page_selected);

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }
}
