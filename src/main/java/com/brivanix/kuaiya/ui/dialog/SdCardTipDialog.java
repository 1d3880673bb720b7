/*
 * Shows a dialog with a grid of four tips, each an image, an HTML-formatted title and a
 * description, which cannot be closed by touching outside it. The constructor sets the layout,
 * wires both buttons to this dialog's onClick, then fills a TipAdapter from buildTips. The confirm
 * button only notifies the listener given to setTipListener and leaves the dialog open. The cancel
 * button dismisses it, so closing after a confirm is up to the caller.
 */
package com.brivanix.kuaiya.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

import java.util.ArrayList;

public class SdCardTipDialog extends Dialog implements View.OnClickListener {
    private OnConfirmListener listener;

    private GridView gridView;

    public SdCardTipDialog(Context context) {
        super(context, R.style.quitDialog);
        // The layout has to be set before bindViews runs, because findViewById searches this
        // content view and would return null views without it.
        setContentView(R.layout.select_sdcard_layout);
        this.setCanceledOnTouchOutside(false);
        bindViews();
        setupAdapter();
    }

    private void bindViews() {
        Button confirmButton = (Button) findViewById(R.id.edit_ok);
        Button cancelButton = (Button) findViewById(R.id.edit_cancel);
        gridView = (GridView) findViewById(R.id.gv_desc);
        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
    }

    /**
     * The adapter is attached first and filled afterwards; setTips ends with notifyDataSetChanged,
     * so the grid redraws with the four tips.
     */
    private void setupAdapter() {
        TipAdapter adapter = new TipAdapter(getContext());
        gridView.setAdapter(adapter);
        adapter.setTips(buildTips());
    }

    /**
     * Can be called any time before the confirm click; while it is null, confirm does nothing.
     */
    public void setTipListener(OnConfirmListener listener) {
        this.listener = listener;
    }

    /**
     * Builds the four tips in display order, each pairing an image, a title and a description
     * resource id; each tip is a fresh TipItem because the list stores references.
     */
    private ArrayList<TipItem> buildTips() {
        ArrayList<TipItem> tips = new ArrayList<TipItem>();
        TipItem tip = new TipItem();
        tip.imageResId = R.drawable.zapya_sd_card_images_01;
        tip.titleResId = R.string.tip_1_1;
        tip.descResId = R.string.tip_1_2;
        tips.add(tip);
        tip = new TipItem();
        tip.imageResId = R.drawable.zapya_sd_card_images_02;
        tip.titleResId = R.string.tip_2_1;
        tip.descResId = R.string.tip_2_2;
        tips.add(tip);
        tip = new TipItem();
        tip.imageResId = R.drawable.zapya_sd_card_images_03;
        tip.titleResId = R.string.tip_3_1;
        tip.descResId = R.string.tip_3_2;
        tips.add(tip);
        tip = new TipItem();
        tip.imageResId = R.drawable.zapya_sd_card_images_04;
        tip.titleResId = R.string.tip_4_1;
        tip.descResId = R.string.tip_4_2;
        tips.add(tip);
        return tips;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.edit_ok:
                // Confirm does not dismiss; with no listener set, the click has no visible effect.
                if (listener != null) {
                    listener.onConfirm();
                }
                break;
            case R.id.edit_cancel:
                dismiss();
                break;
        }
    }

    private class TipItem {
        private int titleResId;
        private int descResId;
        private int imageResId;
    }

    class TipAdapter extends BaseAdapter {

        private Context context;
        private ArrayList<TipItem> tips = new ArrayList<TipItem>();

        public TipAdapter(Context context) {
            this.context = context;
        }

        /**
         * Clears the adapter's own list and copies the given entries into it, so a null or empty
         * argument leaves the grid empty and later changes to the caller's list are not seen.
         */
        public void setTips(ArrayList<TipItem> tips) {
            this.tips.clear();
            if (tips != null && !tips.isEmpty()) {
                this.tips.addAll(tips);
            }
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return tips.size();
        }

        public TipItem getTip(int pos) {
            return tips.get(pos);
        }

        @Override
        public Object getItem(int position) {
            return getTip(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A row is inflated only when no recycled view is passed in; its views are cached in a
            // TipViewHolder tag so recycled rows skip the findViewById lookups.
            if (convertView == null) {
                TipViewHolder holder = new TipViewHolder();
                convertView = View.inflate(context, R.layout.select_sdcard_item, null);
                holder.titleText = (TextView) convertView.findViewById(R.id.tv_desc1);
                holder.descText = (TextView) convertView.findViewById(R.id.tv_desc2);
                holder.imageView = (ImageView) convertView.findViewById(R.id.iv_desc);
                convertView.setTag(holder);
            }
            TipViewHolder holder = (TipViewHolder) convertView.getTag();
            TipItem item = getTip(position);
            // Only the title string is parsed as HTML; the description is set from its resource id
            // as plain text.
            holder.titleText.setText(Html.fromHtml(context.getString(item.titleResId)));
            holder.descText.setText(item.descResId);
            holder.imageView.setImageResource(item.imageResId);
            return convertView;
        }
    }

    static class TipViewHolder {
        private ImageView imageView;
        private TextView titleText;
        private TextView descText;
    }

    public interface OnConfirmListener {
        public void onConfirm();
    }
}
