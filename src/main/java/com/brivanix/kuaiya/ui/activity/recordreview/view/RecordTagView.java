/*
 * Inflates a header layout and fills its flow container with one tappable text chip per tag word.
 * Tapping a chip opens ReviewSearchResultActivity with that word as the search keyword.
 * setTagWords replaces earlier chips, and createTagView builds each chip with dp sizes converted
 * through FileUtils.dpToPx. The constructor's context is kept and reused both for building chips
 * and for starting the activity.
 */
package com.brivanix.kuaiya.ui.activity.recordreview.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.activity.recordreview.activity.ReviewSearchResultActivity;
import com.brivanix.kuaiya.ui.view.flowlayout.FlowLayout;
import com.brivanix.kuaiya.util.FileUtils;

import java.util.List;

public class RecordTagView extends RelativeLayout {

    /**
     * Holds the chips; it is looked up in the inflated layout, so R.id.v_tag_hot_word must exist
     * in hc_online_record_header.
     */
    private FlowLayout tagContainer;

    private Context context;

    public RecordTagView(Context context) {
        this(context, null);
    }

    public RecordTagView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        // Inflation attaches the layout directly under this RelativeLayout, and it must happen
        // before the lookup on the next line.
        inflate(context, R.layout.hc_online_record_header, this);
        tagContainer = (FlowLayout) findViewById(R.id.v_tag_hot_word);
    }

    public void setTagWords(List<String> tagWords) {
        // A null or empty list leaves the current chips in place rather than clearing them; only a
        // non-empty list replaces them.
        if(tagWords != null && tagWords.size()>0){
            tagContainer.removeAllViews();
            for(int i=0; i<tagWords.size(); i++){
                String word = tagWords.get(i);
                tagContainer.addView(createTagView(word));
            }
        }

    }

    private View createTagView(final String text){
        // Each chip asks for full row height, with 11 dp right and 12 dp bottom margins to space
        // chips apart.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        lp.setMargins(0, 0, FileUtils.dpToPx(context,11.0F), FileUtils.dpToPx(context,12.0F));
        TextView tv = new TextView(context);
        tv.setText(text);
        tv.setBackgroundResource(R.drawable.dm_common_gray_radius_2bg);
        int verticalPadding = FileUtils.dpToPx(context, 5.0F);
        int horizontalPadding = FileUtils.dpToPx(context, 10.0F);
        tv.setPadding( horizontalPadding, verticalPadding,  horizontalPadding, verticalPadding);
        tv.setGravity(Gravity.CENTER);
        // One line with an end ellipsis, so a long word is cut short instead of wrapping the chip
        // onto several lines.
        tv.setMaxLines(1);
        tv.setTextColor(Color.parseColor("#FF080B1E"));
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP,12);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setLayoutParams(lp);
        // The final text is captured, so each chip searches for its own word; the flag suppresses
        // the transition animation.
        tv.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, ReviewSearchResultActivity.class);
                intent.putExtra("keyWords",text);
                intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);
            }
        });
        return tv;
    }
}
