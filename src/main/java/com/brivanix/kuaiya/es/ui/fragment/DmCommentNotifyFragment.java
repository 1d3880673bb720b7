/*
 * Shows the notification messages held in the "notify" conversation as a list, with a comment
 * input bar and an emoji panel below it. onViewCreated wires the views, then setupRecyclerView
 * creates the presenter and adapter before loading the conversation. Results come back through
 * showMessages or showNotifications, which replace the adapter data and toggle the empty view. The
 * emoji panel is inflated from a ViewStub only the first time it is shown, so its containers stay
 * null until then. Tapping an emoji inserts "[code]" text that EmojiHelper renders as an image,
 * and the delete key removes a whole code at once.
 */
package com.brivanix.kuaiya.es.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.data.video.RecommendModel;
import com.brivanix.kuaiya.es.ui.adapter.EmojiGridAdapter;
import com.brivanix.kuaiya.es.ui.adapter.EmojiPagerAdapter;
import com.brivanix.kuaiya.es.ui.adapter.NotifyMessageAdapter;
import com.brivanix.kuaiya.es.ui.activity.ChatActivity;
import com.brivanix.kuaiya.es.ui.activity.CommentNotifyActivity;
import com.brivanix.kuaiya.es.ui.chat.ToastUtils;
import com.brivanix.kuaiya.es.ui.chat2.EmojiHelper;
import com.brivanix.kuaiya.es.ui.widget.ExpandGridView;
import com.brivanix.kuaiya.mvp.contract.MessageContract;
import com.brivanix.kuaiya.mvp.presenter.ConversationMessageLoader;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.ProfileManager;
import com.brivanix.kuaiya.ui.activity.actingplay.ActingPlayActivity;
import com.brivanix.kuaiya.ui.activity.videodetail.VideoDetailActivity;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.HCNotifyMessage;
import com.easemob.chat.TonghaoConversation;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class DmCommentNotifyFragment extends Fragment implements MessageContract.MessageView {

    /**
     * Message category passed to the presenter. It is read from the fragment arguments and is 0
     * when absent.
     */
    private int type;
    private RecyclerView recyclerView;
    protected NotifyMessageAdapter adapter;
    private ProfileManager profileManager;
    private MessageContract.MessageLoader presenter;
    private View emptyView;
    private EditText inputEditText;
    private View sendButton;
    /**
     * Maps each emoji resource name to its bracketed code text. loadEmojiNames fills it and the
     * grid click handler reads it.
     */
    private Map<String, String> emojiCodeMap = new HashMap();
    private ImageView emoticonsNormalButton;
    private ImageView emoticonsCheckedButton;
    private ViewPager emojiPager;
    private ViewGroup pointContainer;
    /**
     * This and buttonContainer stay null until initMorePanel inflates the panel, which is why
     * callers test moreView before touching them.
     */
    private ViewGroup faceContainer;
    private ViewGroup buttonContainer;
    private InputMethodManager inputMethodManager;
    private List<String> emojiNames;
    /**
     * One dot per emoji page. onPageSelected indexes this list by page number, so its size must
     * match the two pages built in initEmojiPager.
     */
    private List<ImageView> pageIndicators;
    private View bottomBar;
    /**
     * Root of the inflated emoji panel; null means the ViewStub has not been inflated yet.
     */
    private View moreView;

    /**
     * Stores the type in the arguments bundle, which the platform keeps when it re-creates the
     * fragment, so onCreate can read it back.
     */
    public static DmCommentNotifyFragment newInstance(int type) {
        DmCommentNotifyFragment fragment = new DmCommentNotifyFragment();
        Bundle args = new Bundle();
        args.putInt("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            type = getArguments().getInt("type", 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dm_fragment_comment_notify, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        recyclerView = (RecyclerView) view.findViewById(R.id.rv_comment);
        bottomBar = view.findViewById(R.id.bar_bottom);
        emptyView = view.findViewById(R.id.empty_view);
        inputEditText = (EditText) view.findViewById(R.id.et_sendmessage);
        emoticonsNormalButton = (ImageView) view.findViewById(R.id.iv_emoticons_normal);
        emoticonsNormalButton.setOnClickListener(clickListener);
        emoticonsCheckedButton = (ImageView) view.findViewById(R.id.iv_emoticons_checked);
        emoticonsCheckedButton.setOnClickListener(clickListener);
        sendButton = view.findViewById(R.id.tv_send);
        sendButton.setOnClickListener(clickListener);

        getView().post(new Runnable() {
            @Override
            public void run() {
                Rect r = new Rect();
                getView().getWindowVisibleDisplayFrame(r);
            }
        });
        inputMethodManager = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
        // Must run before any emoji page is built, because it also fills emojiCodeMap.
        emojiNames = loadEmojiNames(21);
        // Tapping the text field hides the emoji panel and restores the show-emoji button. The
        // containers are touched only once the panel exists.
        inputEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setMorePanelVisibility(View.GONE);
                emoticonsNormalButton.setVisibility(View.VISIBLE);
                emoticonsCheckedButton.setVisibility(View.INVISIBLE);
                if (moreView != null) {
                    faceContainer.setVisibility(View.GONE);
                    buttonContainer.setVisibility(View.GONE);
                }
            }
        });
        // The input field and send button are handed to the host activity only when it is a
        // CommentNotifyActivity; other hosts skip this.
        registerExcludedView(inputEditText);
        registerExcludedView(sendButton);
        setupRecyclerView();
    }

    private void registerExcludedView(View view) {
        if (getActivity() instanceof CommentNotifyActivity) {
            ((CommentNotifyActivity) getActivity()).addExcludeView(view);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinds all rows on every resume. The null check covers a resume before
        // setupRecyclerView has run.
        if (null != adapter) {
            adapter.notifyDataSetChanged();
        }
    }

    private void initPresenter() {
        presenter = new ConversationMessageLoader(this);
    }

    /**
     * The presenter must exist before loadConversation calls it, and the adapter must be attached
     * before results arrive through showMessages.
     */
    private void setupRecyclerView() {
        initPresenter();
        profileManager = new ProfileManager(null);
        adapter = new NotifyMessageAdapter(getActivity(), profileManager, adapterListener);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(adapter);
        loadConversation();
    }

    protected void loadConversation() {
        // Looks up the conversation by the fixed id "notify". When it does not exist, nothing is
        // loaded and the list keeps its initial state.
        TonghaoConversation conversation = (TonghaoConversation) EMChatManager.getInstance().getConversation("notify");
        if (conversation != null) {
            conversation.resetLikeMessageRead();
            presenter.loadMessages(conversation, type);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Row callbacks from the adapter: onFollow branches on the action type, and onItemClick asks
     * the server what kind of content the video is before opening a screen.
     */
    private NotifyMessageAdapter.ActionListener adapterListener = new NotifyMessageAdapter.ActionListener() {
        @Override
        public void onFollow(String userId, int type) {
            // Type 0 goes through sendComment, which calls UserApi.addFriend. Type 1 opens a
            // ChatActivity with the user, and other values do nothing.
            if (type == 0) {
                sendComment(userId);
            } else if (type == 1) {
                Intent intent = new Intent(getActivity(), ChatActivity.class);
                intent.putExtra("chatType", 1);
                intent.putExtra("userId", userId);
                startActivity(intent);
            }
        }

        @Override
        public void onItemClick(final String userId, final String videoId) {
            UserApi.getRecommendUsers(videoId, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject jsonRequested) {
                    // The response can arrive after the fragment has left its activity, when
                    // getActivity would be null, so it is ignored then.
                    if (isAdded()) {
                        Gson gson = new Gson();
                        RecommendModel model = gson.fromJson(jsonRequested.toString(), RecommendModel.class);
                        // Type 0 opens the video detail screen with source "notify", type 1 passes
                        // the whole model to the acting-play screen, and any other type is
                        // ignored.
                        if (model.type == 0) {
                            VideoDetailActivity.start(getActivity(), videoId, userId, "notify");
                        } else if (model.type == 1) {
                            ActingPlayActivity.start(getActivity(), model);
                        }
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    // Any request failure shows the same "resource gone" toast, unless the
                    // fragment has left its activity.
                    if (isAdded()) {
                        ToastUtils.showToast(getContext(), R.string.leya_res_gone);
                    }
                }
            });

        }
    };

    /**
     * Inflates the panel on the first request that is not GONE and builds its pager. A GONE
     * request before inflation returns early, so hiding never inflates the stub.
     */
    private void setMorePanelVisibility(int visibility) {
        if (moreView == null) {
            if (visibility == View.GONE) {
                return;
            }
            initMorePanel();
            initEmojiPager();
        }
        moreView.setVisibility(visibility);
    }

    /**
     * ViewStub.inflate replaces the stub, so this may run only once; setMorePanelVisibility guards
     * that by checking moreView. The indicators are built here because the listener set in
     * initEmojiPager reads pageIndicators.
     */
    private void initMorePanel() {
        moreView = ((ViewStub) getView().findViewById(R.id.vs_more)).inflate();
        emojiPager = (ViewPager) getView().findViewById(R.id.vPager);
        pointContainer = (LinearLayout) getView().findViewById(R.id.lay_point);
        faceContainer = (RelativeLayout) getView().findViewById(R.id.ll_face_container);
        buttonContainer = (LinearLayout) getView().findViewById(R.id.ll_btn_container);

        initPageIndicators();
    }

    private void initEmojiPager() {
        List<View> pagerViews = new ArrayList<>();
        View emojiPage1 = createEmojiPage(1);
        View emojiPage2 = createEmojiPage(2);
        pagerViews.add(emojiPage1);
        pagerViews.add(emojiPage2);
        emojiPager.setAdapter(new EmojiPagerAdapter(pagerViews));
        // Highlights only the dot for the selected page by resetting all dots first.
        emojiPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int arg0) {
                for (int i = 0; i < pageIndicators.size(); i++) {
                    pageIndicators.get(i).setBackgroundResource(R.drawable.dm_emoji_page_normal);
                }
                pageIndicators.get(arg0).setBackgroundResource(R.drawable.dm_emoji_page_selected);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {

            }

            @Override
            public void onPageScrollStateChanged(int arg0) {

            }
        });
    }

    /**
     * Builds two dots, 15 by 15 pixels with 10-pixel side margins. The first is shown selected to
     * match the pager's starting page.
     */
    private void initPageIndicators() {
        pageIndicators = new ArrayList<ImageView>();
        for (int i = 0; i < 2; i++) {
            ImageView imageView = new ImageView(getActivity());
            imageView.setBackgroundResource(R.drawable.dm_emoji_page_normal);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            layoutParams.leftMargin = 10;
            layoutParams.rightMargin = 10;
            layoutParams.width = 15;
            layoutParams.height = 15;
            pointContainer.addView(imageView, layoutParams);
            if (i == 0) {
                imageView.setBackgroundResource(R.drawable.dm_emoji_page_selected);
            }
            pageIndicators.add(imageView);
        }
    }

    /**
     * Page 1 takes names 0 to 13 and page 2 takes the rest, which is 7 of 21 names. Each page ends
     * with a delete key. subList(0, 14) requires at least 14 names.
     */
    private View createEmojiPage(int pageNumber) {
        View view = View.inflate(getActivity(), R.layout.easemod_expression_gridview, null);
        ExpandGridView gridview = (ExpandGridView) view.findViewById(R.id.gridview);
        List<String> expressionNames = new ArrayList<String>();
        if (pageNumber == 1) {
            expressionNames.addAll(emojiNames.subList(0, 14));
        } else if (pageNumber == 2) {
            expressionNames.addAll(emojiNames.subList(14, emojiNames.size()));
        }
        expressionNames.add("delete_expression");
        final EmojiGridAdapter emojiGridAdapter = new EmojiGridAdapter(getActivity(), 1, expressionNames);
        gridview.setAdapter(emojiGridAdapter);
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                String filename = emojiGridAdapter.getItem(position);
                // Exceptions from a failed lookup or span conversion are caught and printed, so a
                // bad tap does not crash the panel.
                try {
                    if (filename != "delete_expression") { // 不是删除键，显示表情
                        // Appends the tapped name's "[code]" text, already turned into an image
                        // span, at the end of the field rather than at the cursor.
                        inputEditText.append(EmojiHelper.toEmojiSpannable(getActivity(), emojiCodeMap.get(filename)));
                    } else { // 删除文字或者表情
                        deleteLastChar();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Deletes backwards from the cursor and removes a whole emoji code when the text just
            // before the cursor ends with one. With "ab[xy]" and the cursor at 6, "[" is at 2 and
            // "]" at 5 = 6 - 1. If "[xy]" is a known code, positions 2 to 6 go; otherwise only the
            // character at 5 is deleted.
            private void deleteLastChar() {
                if (!TextUtils.isEmpty(inputEditText.getText())) {
                    int start = inputEditText.getSelectionStart();
                    // A cursor at 0, or no selection (-1), deletes nothing.
                    if (start > 0) {
                        String preTextString = inputEditText.getText().toString().substring(0, start);
                        int index = preTextString.lastIndexOf("[");
                        int lastIndex = preTextString.lastIndexOf("]");
                        if (index != -1) {
                            CharSequence codeString = preTextString.substring(index, start);
                            // containsEmoji looks anywhere in the substring, so the check that "]"
                            // sits right before the cursor is what ties the match to the end.
                            if (EmojiHelper.containsEmoji(codeString.toString()) && lastIndex == start - 1) {
                                inputEditText.getEditableText().delete(index, start);
                            } else {
                                inputEditText.getEditableText().delete(start - 1, start);
                            }
                        } else {
                            inputEditText.getEditableText().delete(start - 1, start);
                        }
                    }
                }
            }
        });

        return view;
    }

    /**
     * Handles the three bottom-bar buttons by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.iv_emoticons_normal: // 点击显示表情框
                    // Called first so the panel is inflated and buttonContainer and faceContainer
                    // are not null below.
                    setMorePanelVisibility(View.VISIBLE);
                    hideKeyboard();
                    emoticonsNormalButton.setVisibility(View.INVISIBLE);
                    emoticonsCheckedButton.setVisibility(View.VISIBLE);
                    buttonContainer.setVisibility(View.GONE);
                    faceContainer.setVisibility(View.VISIBLE);
                    break;
                case R.id.iv_emoticons_checked:  // 点击隐藏表情框
                    // Keeps the panel visible but hides both its containers, then focuses the
                    // field and opens the keyboard.
                    setMorePanelVisibility(View.VISIBLE);
                    emoticonsNormalButton.setVisibility(View.VISIBLE);
                    emoticonsCheckedButton.setVisibility(View.INVISIBLE);
                    if (moreView != null) {
                        faceContainer.setVisibility(View.GONE);
                        buttonContainer.setVisibility(View.GONE);
                    }
                    inputEditText.requestFocus();
                    inputMethodManager.showSoftInput(inputEditText, 0);
                    break;
                case R.id.tv_send:
                    // Empty input only shows a toast. Otherwise resetInput clears the field and
                    // hides the bar and the panel.
                    if (TextUtils.isEmpty(inputEditText.getText())) {
                        Toast.makeText(getActivity(), R.string.dm_res_commend_toast_text_empty, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    String s = inputEditText.getText().toString();
                    resetInput(s);
                    break;
                default:
                    break;
            }
        }
    };


    private void hideKeyboard() {
        // Skips when the window's soft-input mode is exactly STATE_HIDDEN, and needs a focused
        // view to supply the window token.
        if (getActivity().getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getActivity().getCurrentFocus() != null) {
                inputMethodManager.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    /**
     * Pairs emoji_res_names and emoji_codes by index, so each resource name maps to "[" + code +
     * "]". emoji_codes must be at least as long as emoji_res_names.
     */
    public List<String> loadEmojiNames(int emojiCount) {
        List<String> list = new ArrayList<>();
        String[] emojiCodeData = com.brivanix.library.context.AppContext.getContext().getResources().getStringArray(R.array.emoji_codes);
        String[] emojiResourceData = com.brivanix.library.context.AppContext.getContext().getResources().getStringArray(R.array.emoji_res_names);
        int count = emojiResourceData.length;
        for (int i = 0; i < count; i++) {
            list.add(emojiResourceData[i]);
            emojiCodeMap.put(emojiResourceData[i], ("[" + emojiCodeData[i] + "]"));
        }
        return list;
    }

    /**
     * Clears the text and hint, hides the keyboard, then hides the whole bottom bar and the emoji
     * panel.
     */
    private void resetInput(String s) {
        inputEditText.setText("");
        inputEditText.setHint("");
        hideKeyboard();
        bottomBar.setVisibility(View.GONE);
        setMorePanelVisibility(View.GONE);
    }

    /**
     * Calls UserApi.addFriend for the user. On success the rows are rebound; on failure a retry
     * toast appears.
     */
    protected void sendComment(String userId) {
        UserApi.addFriend(getContext(), userId, null, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                adapter.notifyDataSetChanged();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Toast.makeText(getContext(), R.string.easemod_net_error_conn_and_retry, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * showMessages and showNotifications both replace the whole list and then update the empty
     * view, so either presenter callback leaves the screen in the same state.
     */
    @Override
    public void showMessages(List<HCNotifyMessage> messageList) {
        adapter.replaceData(messageList);
        updateEmptyView();
    }

    @Override
    public void onMessage(String messageId) {

    }

    /**
     * The empty view shows only when the adapter holds no data.
     */
    private void updateEmptyView() {
        if (adapter.getDataCount() == 0) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showNotifications(List<HCNotifyMessage> messageList) {
        adapter.replaceData(messageList);
        updateEmptyView();
    }
}
