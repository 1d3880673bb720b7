/*
 * Shows a ranking of users fetched with UserApi.getPlayTop. The first three results fill a podium
 * header with avatars, names, play counts and follow labels, and the rest become rows in
 * HotUserAdapter. The contacts map from ChatSessionManager decides, for each podium user, whether
 * the follow or the followed label shows. A tap on follow goes through followUser; on success it
 * re-reads the contacts and redraws the header from the stored champion, silver and bronze fields.
 * The header view is inflated once and reused on every redraw.
 */
package com.brivanix.kuaiya.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.remote.api.UserApi;
import com.brivanix.kuaiya.remote.manager.FriendManager;
import com.brivanix.kuaiya.session.ChatMessageManager;
import com.brivanix.kuaiya.session.ChatSessionManager;
import com.brivanix.kuaiya.es.ui.chat.ProfileIntents;
import com.brivanix.kuaiya.mvp.bean.UserPlaceBean;
import com.brivanix.kuaiya.ui.activity.base.BaseWhiteActivity;
import com.brivanix.kuaiya.ui.adpt.HotUserAdapter;
import com.brivanix.kuaiya.ui.view.CircleImageView;
import com.brivanix.kuaiya.ui.view.recyclerview.DmRecyclerView;
import com.brivanix.library.log.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class QjHotUserActivity extends BaseWhiteActivity {

    private HotUserAdapter adapter;
    private DmRecyclerView recyclerView;
    private View headerView;


    /**
     * Keyed by user id. A podium user whose userId is a key is shown as already followed. The
     * whole map is replaced after each successful follow.
     */
    private Map<String, FriendManager.Contact> followedUsers;
    /**
     * These three fields hold the podium entries from the latest showTopThree call. The follow
     * listeners and the redraw after a follow read them, not the method parameters.
     */
    private UserPlaceBean champion;
    private UserPlaceBean silver;
    private UserPlaceBean bronze;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hot_user);

        initViews();
        loadData();
    }

    private void initViews() {
        ((TextView) findViewById(R.id.center_title)).setText(R.string.qj_hot_user);
        findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        recyclerView = (DmRecyclerView) findViewById(R.id.rcv_list);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        adapter = new HotUserAdapter(this, Glide.with(this));

        // Inflated without a parent and kept for the activity's lifetime; it is attached only when
        // showTopThree adds it to the adapter.
        headerView = View.inflate(this, R.layout.hot_user_header, null);
    }

    private void loadData() {
        // showTopThree calls containsKey on this map, so it has to be set before any response is
        // handled; a null map there would throw.
        followedUsers = ChatSessionManager.getInstance().getContacts();
        requestHotUsers();

        // The adapter is attached while still empty. Rows and the header arrive later, through
        // replaceData and addHeaderView in the response path.
        recyclerView.setAdapter(adapter);
    }

    private void showTopThree(final UserPlaceBean champion, final UserPlaceBean silver, final UserPlaceBean bronze) {
        // The header is taken out here and added back on the last line, so the same view goes
        // through this method on each call: the first load and every redraw after a follow.
        adapter.removeHeaderView(headerView);

        // The parameters shadow the fields of the same name; these assignments are what the click
        // listeners below see.
        this.champion = champion;
        this.silver = silver;
        this.bronze = bronze;

        final CircleImageView championAvatar = (CircleImageView) headerView.findViewById(R.id.civ_champion);
        TextView tvChampName = (TextView) headerView.findViewById(R.id.tv_champion_name);
        final TextView tvChampTalkBack = (TextView) headerView.findViewById(R.id.tv_action_champion);
        TextView tvChampTalkBacked = (TextView) headerView.findViewById(R.id.tv_action_champion_followed);
        TextView tvChampPlayCount = (TextView) headerView.findViewById(R.id.tv_play_champion);

        final CircleImageView silverAvatar = (CircleImageView) headerView.findViewById(R.id.civ_silver);
        TextView tvSilverName = (TextView) headerView.findViewById(R.id.tv_silver_name);
        final TextView tvSilverTalkBack = (TextView) headerView.findViewById(R.id.tv_action_silver);
        TextView tvSilverTalkBacked = (TextView) headerView.findViewById(R.id.tv_action_silver_followed);
        TextView tvSilverPlayCount = (TextView) headerView.findViewById(R.id.tv_play_silver);

        final CircleImageView bronzeAvatar = (CircleImageView) headerView.findViewById(R.id.civ_bronze);
        TextView tvBronzeName = (TextView) headerView.findViewById(R.id.tv_bronze_name);
        final TextView tvBronzeTalkBack = (TextView) headerView.findViewById(R.id.tv_action_bronze);
        TextView tvBronzeTalkBacked = (TextView) headerView.findViewById(R.id.tv_action_bronze_followed);
        TextView tvBronzePlayCount = (TextView) headerView.findViewById(R.id.tv_play_bronze);

        // Image loads are skipped once the activity is finishing, but the text and listeners below
        // are still bound.
        if (!isFinishing()){
            Glide.with(this).load(champion.getAvatar()).error(R.drawable.default_avatar).into(championAvatar);
            Glide.with(this).load(silver.getAvatar()).error(R.drawable.default_avatar).into(silverAvatar);
            Glide.with(this).load(bronze.getAvatar()).error(R.drawable.default_avatar).into(bronzeAvatar);
        }

        tvChampName.setText(champion.getNickname());
        tvSilverName.setText(silver.getNickname());
        tvBronzeName.setText(bronze.getNickname());

        // The play count shown is the bean's place field, formatted through the
        // hot_user_play_count string.
        tvChampPlayCount.setText(getString(R.string.hot_user_play_count, champion.place));
        tvSilverPlayCount.setText(getString(R.string.hot_user_play_count, silver.place));
        tvBronzePlayCount.setText(getString(R.string.hot_user_play_count, bronze.place));

        // For each rank exactly one of the two labels is visible. INVISIBLE rather than GONE keeps
        // the hidden label's space, so the header layout does not shift.
        if (followedUsers.containsKey(champion.userId)) {
            tvChampTalkBack.setVisibility(View.INVISIBLE);
            tvChampTalkBacked.setVisibility(View.VISIBLE);
        } else {
            tvChampTalkBack.setVisibility(View.VISIBLE);
            tvChampTalkBacked.setVisibility(View.INVISIBLE);
        }

        if (followedUsers.containsKey(silver.userId)) {
            tvSilverTalkBack.setVisibility(View.INVISIBLE);
            tvSilverTalkBacked.setVisibility(View.VISIBLE);
        } else {
            tvSilverTalkBack.setVisibility(View.VISIBLE);
            tvSilverTalkBacked.setVisibility(View.INVISIBLE);
        }

        if (followedUsers.containsKey(bronze.userId)) {
            tvBronzeTalkBack.setVisibility(View.INVISIBLE);
            tvBronzeTalkBacked.setVisibility(View.VISIBLE);
        } else {
            tvBronzeTalkBack.setVisibility(View.VISIBLE);
            tvBronzeTalkBacked.setVisibility(View.INVISIBLE);
        }

        // A tap on an avatar opens that user's profile. createProfileIntent may return null, and
        // then the tap does nothing.
        championAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myProfIntent = ProfileIntents.createProfileIntent(QjHotUserActivity.this, champion.userId, champion);
                if (myProfIntent != null) {
                    startActivity(myProfIntent);
                }
            }
        });
        silverAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myProfIntent = ProfileIntents.createProfileIntent(QjHotUserActivity.this, silver.userId, silver);
                if (myProfIntent != null) {
                    startActivity(myProfIntent);
                }
            }
        });
        bronzeAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent myProfIntent = ProfileIntents.createProfileIntent(QjHotUserActivity.this, bronze.userId, bronze);
                if (myProfIntent != null) {
                    startActivity(myProfIntent);
                }
            }
        });

        // The follow listeners use the fields rather than the parameters, so they act on whatever
        // podium the most recent showTopThree call stored.
        tvChampTalkBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followUser(QjHotUserActivity.this.champion);
            }
        });
        tvSilverTalkBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followUser(QjHotUserActivity.this.silver);
            }
        });
        tvBronzeTalkBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                followUser(QjHotUserActivity.this.bronze);
            }
        });

        adapter.addHeaderView(headerView);
    }

    /**
     * The JSON array is parsed into UserPlaceBean entries in the order received, so index 0 is
     * shown as the champion. On error the failure is only logged, and the list stays as it was.
     */
    private void requestHotUsers() {
        UserApi.getPlayTop(0, new Response.Listener<JSONArray>(){

            @Override
            public void onResponse(JSONArray json) {
                List<UserPlaceBean> result = UserPlaceBean.parseList(json);
                // With fewer than three entries, for example two, all of them go to the list and
                // no podium header is built.
                if (result.size() < 3) {
                    adapter.replaceData(result);
                    return;
                }
                showTopThree(result.get(0), result.get(1), result.get(2));

                // With 10 entries, indices 0 to 2 fill the header and subList(3, 10) gives the
                // remaining 7 rows; subList is a view backed by result.
                adapter.replaceData(result.subList(3, result.size()));
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Logger.logError("gq", volleyError.toString());
            }
        });
    }

    /**
     * A friend request is sent only when checkLoginOrPrompt(true) returns true; otherwise nothing
     * is sent.
     */
    protected void followUser(final UserPlaceBean userPlaceBean) {
        String userId = userPlaceBean.userId;
        if (ChatMessageManager.getInstance(this).checkLoginOrPrompt(true)) {
            UserApi.addFriend(this, userId, null, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // After success the contacts map is re-read and the whole header is redrawn,
                    // so each label shows what the contacts now hold. The redraw uses the stored
                    // podium fields, not userPlaceBean.
                    followedUsers = ChatSessionManager.getInstance().getContacts();
                    showTopThree(champion, silver, bronze);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Toast.makeText(QjHotUserActivity.this, R.string.easemod_net_error_conn_and_retry, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Glide's image requests for this activity are paused when it leaves the foreground.
        Glide.with(QjHotUserActivity.this).pauseRequests();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
