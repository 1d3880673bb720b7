/*
 * Shows the material library entry screen: a search box, a row of hot-word tags and an entry for
 * picking a local video. Hot words come from the hc_search_hw preference as a cached JSON array.
 * When any exist, the first becomes the search box text and all of them are shown as tags;
 * otherwise the tag view is hidden. Every click is routed through onClick by view id to open
 * search, open video selection or go back.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.base.BaseFragment;
import com.brivanix.kuaiya.ui.activity.recordreview.activity.DmSelectVideoActivity;
import com.brivanix.kuaiya.ui.activity.recordreview.activity.ReviewMaterialSearchActivity;
import com.brivanix.kuaiya.ui.activity.recordreview.view.RecordTagView;
import com.brivanix.library.util.PreferenceUtils;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.reflect.TypeToken;

import java.util.List;

/**
 * 录制复盘素材库
 */
public class ReviewMaterialFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Parsed in onViewCreated; the null check below covers a parse that yields no list.
     */
    private List<String> hotWords;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvSearch = (TextView) view.findViewById(R.id.tv_search);
        RecordTagView hotTag = (RecordTagView) view.findViewById(R.id.hot_tag);

        View videoListView = view.findViewById(R.id.video_list_sel);
        videoListView.setOnClickListener(this);
        // always hidden in this build
        if ("oversea".equals("oversea")) {
            videoListView.setVisibility(View.GONE);
        }
        String hotWordStr = PreferenceUtils.getString(getActivity(), null, "hc_search_hw", new JsonArray().toString());
        hotWords = new Gson().fromJson(hotWordStr, new TypeToken<List<String>>() {
        }.getType());
        // For example, a stored array of two words puts the first in the search box and shows both
        // as tags.
        if (hotWords != null && hotWords.size() > 0) {
            tvSearch.setText(hotWords.get(0));
            hotTag.setVisibility(View.VISIBLE);
            hotTag.setTagWords(hotWords);
        } else {
            hotTag.setVisibility(View.GONE);
        }
        view.findViewById(R.id.back).setOnClickListener(this);
        view.findViewById(R.id.search_zone).setOnClickListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dm_select_record_video, container, false);
    }

    @Override
    public void onClick(View v) {
        // Only the three views registered in onViewCreated send clicks here; any other id is
        // ignored.
        switch (v.getId()) {
            case R.id.search_zone:
                Intent intent = new Intent(getActivity(), ReviewMaterialSearchActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            case R.id.video_list_sel:
                // Opens video selection through the host activity, without animation, like the
                // search entry.
                Intent selectIntent = new Intent(getActivity(), DmSelectVideoActivity.class);
                selectIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getActivity().startActivity(selectIntent);
                break;
            case R.id.back:
                // Back is delegated to the host activity's back handling.
                getActivity().onBackPressed();
                break;
        }
    }
}
