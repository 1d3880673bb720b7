/*
 * Presents a single-choice list for one preference key and writes the chosen value to the default
 * SharedPreferences. For most keys, the labels and values arrive as parallel CharSequence arrays
 * in the intent. For the storage key, the list is built from the device's storage volumes with
 * size figures. A tap marks the row, saves its value, returns the key plus the value when it
 * changed, and finishes. Volumes that need a document-tree grant first show a tip dialog and open
 * the system tree picker; onActivityResult then completes the same steps using the remembered
 * pending row. Cancel and back return RESULT_CANCELED.
 */
package com.brivanix.kuaiya.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.StatFs;
import android.preference.PreferenceManager;
import android.provider.DocumentsContract;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.dialog.SdCardTipDialog;
import com.brivanix.kuaiya.util.StorageNames;
import com.brivanix.library.path.PathManager;
import com.brivanix.library.storage.StorageManager2;
import com.brivanix.library.storage.StorageVolume;

import java.util.ArrayList;
import java.util.List;

public class DmListPreferenceActivity extends BaseActivity implements
        View.OnClickListener, AdapterView.OnItemClickListener {
    LayoutInflater inflater;
    ListView listView;
    SpannableString[] titles;
    /**
     * These pending fields remember the old row, the tapped row and its position while the tree
     * picker is open, for use when its result comes back.
     */
    private View pendingView;
    private View pendingItem;
    private int pendingPosition;
    final int unselectedDrawable = R.drawable.zapya_common_radiobutton_unselected;
    final int selectedDrawable = R.drawable.zapya_common_radiobutton_selected;
    PreferenceAdapter adapter;
    SharedPreferences prefs = null;
    String key = "";
    /**
     * Parallel arrays: index i in entries is the label for the stored value at index i in
     * entryValues.
     */
    CharSequence[] entries = null, entryValues = null;
    String[] summaries = null;
    /**
     * Holds the value in effect when the screen opened. It picks the row marked as selected and
     * decides whether the result carries a "value" extra.
     */
    String defaultValue = "";
    /**
     * Stays -1 until the adapter draws the row matching defaultValue or the user taps a row.
     */
    int selectedIndex = -1;
    /**
     * Makes returnResult set a result only once, even though several paths call it before
     * finishing.
     */
    private boolean finished = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        key = getIntent().getStringExtra("key");
        entries = getIntent().getCharSequenceArrayExtra("entries");
        // Missing entries are tolerated only for the storage key, whose list is built from volumes
        // below.
        if (entries == null && !key.equals("dm_default_disk")) {
            finish();
            return;
        }

        entryValues = getIntent().getCharSequenceArrayExtra("entryValues");
        defaultValue = getIntent().getStringExtra("defaultValue");

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A stored preference overrides the defaultValue passed in the intent.
        defaultValue = prefs.getString(key, defaultValue);

        setContentView(R.layout.dm_set_title);
        listView = ((ListView) findViewById(android.R.id.list));
        listView.setOnItemClickListener(this);
        inflater = LayoutInflater.from(this);

        TextView titleView = (TextView) findViewById(R.id.title);
        if (key.equals("dm_default_disk")) {
            titleView.setText(R.string.dm_storage_title);
            List<StorageVolume> volumes = StorageManager2.getInstance().getVolumes();
            titles = new SpannableString[volumes.size()];
            entries = new CharSequence[volumes.size()];
            entryValues = new CharSequence[volumes.size()];
            summaries = new String[volumes.size()];

            int i = 0;
            for (StorageVolume volume : volumes) {
                entryValues[i] = volume.path;
                entries[i] = StorageNames.getDisplayName(this, volume);
                String title = entries[i] + getStorageSummary(volume.path);
                titles[i] = new SpannableString(title);
                // The 0.7 size span runs from the end of the volume name to the end of the title,
                // so only the appended storage figures are shrunk. For a 7-character name, the
                // span covers index 7 to the end.
                titles[i].setSpan(new RelativeSizeSpan(0.7f), entries[i].length(), title.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
                summaries[i] = volume.path;
                // Volumes that need a document-tree grant get an authorisation hint appended to
                // their summary.
                if (volume.safAccessible)
                    summaries[i] = summaries[i] + this.getString(R.string.storage_authorize);

                i++;
            }

            // For storage, the current selection is taken from the active root path, not from the
            // stored preference.
            defaultValue = PathManager.getInstance().getRootPath();
        } else if (key.equals("dm_default_sort")) {
            titleView.setText(R.string.dm_set_default_sort);
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = Math.round(this.getResources().getDimension(
                    R.dimen.list_prefer_height));
            listView.setLayoutParams(params);
        } else if (key.equals("dm_default_viewmode")) {
            titleView.setText(R.string.dm_set_default_viewmode);
        } else if (key.equals("dm_default_sensitivity")) {
            titleView.setText(R.string.dm_transe_sensitivity);
        }
        findViewById(R.id.cancle).setOnClickListener(this);

        List<String> list = new ArrayList<String>();
        for (int i = 0; i < entries.length; i++) {
            list.add(entries[i].toString());
        }

        adapter = new PreferenceAdapter(this, list);
        listView.setAdapter(adapter);

    }

    /**
     * Total size is blockSize × blockCount and free space is blockSize × availableBlocks. For
     * example, 4096-byte blocks × 1,000,000 blocks gives about 4 GB. Any StatFs failure leaves the
     * summary empty, so the title is just the volume name.
     */
    private String getStorageSummary(String path) {
        String summary = "";
        try {
            StatFs stat = new StatFs(path);
            long blockSize = stat.getBlockSize();
            long blockCount = stat.getBlockCount();
            long availableBlocks = stat.getAvailableBlocks();
            summary = this.getString(R.string.drawer_statistics,
                    Formatter.formatFileSize(this, blockSize * blockCount),
                    Formatter.formatFileSize(this, blockSize * availableBlocks));
        } catch (Exception e) {

        }
        return summary;
    }

    /**
     * The "value" extra is included only when the chosen value differs from defaultValue, so
     * re-picking the current value returns only the key. If selectedIndex is still -1, the lookup
     * throws, setResult is skipped, and the activity ends with the default canceled result.
     */
    private void returnResult(int resultCode) {
        if (!finished) {
            finished = true;
            try {
                Intent result = new Intent();
                result.putExtra("key", key);
                if (!entryValues[selectedIndex].equals(defaultValue)) {
                    result.putExtra("value", entryValues[selectedIndex]);
                }
                setResult(resultCode, result);
            } catch (Exception e) {

            }
        }
    }

    @Override
    public void onItemClick(final AdapterView<?> parent, View view,
                            final int position, long id) {
        if (key.equals("dm_default_disk")) {
            String path = entryValues[position].toString();
            StorageVolume volume = StorageManager2.getInstance().findVolumeByPrefix(path);

            // Only volumes that need a grant go through the tree picker, and only when some
            // activity can handle ACTION_OPEN_DOCUMENT_TREE. Otherwise the tap falls through to
            // plain selection.
            if (volume != null && volume.safAccessible) {
                PackageManager packageManager = getPackageManager();
                final Intent intent = new Intent(
                        Intent.ACTION_OPEN_DOCUMENT_TREE);
                List<ResolveInfo> list = packageManager.queryIntentActivities(
                        intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (list.size() > 0) {
                    pendingView = parent.getChildAt(selectedIndex);
                    pendingItem = view;
                    pendingPosition = position;

                    final SdCardTipDialog tip = new SdCardTipDialog(this);
                    tip.setTipListener(new SdCardTipDialog.OnConfirmListener() {

                        @Override
                        public void onConfirm() {
                            tip.dismiss();

                            // The picker's answer arrives in onActivityResult, which completes the
                            // selection using the pending fields.
                            startActivityForResult(intent, 42);
                        }

                    });
                    tip.show();
                    // Returning keeps the activity open while the tip dialog and picker are in
                    // use.
                    return;
                }
            }
        }

        // The previous row's radio icon is cleared before the tapped row is marked, so only one
        // row shows as selected.
        View oldView = parent.getChildAt(selectedIndex);
        if (oldView != null) {
            ImageView v = (ImageView) oldView
                    .findViewById(R.id.dm_preference_widget);
            v.setBackgroundResource(unselectedDrawable);

        }

        selectedIndex = position;
        view = view.findViewById(R.id.dm_preference_widget);
        ((ImageView) view).setBackgroundResource(selectedDrawable);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, entryValues[selectedIndex].toString());
        // commit writes synchronously, so the new value is stored before the result is returned
        // and the activity closes.
        editor.commit();
        returnResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onClick(View v) {
        returnResult(Activity.RESULT_CANCELED);
        finish();
    }

    @Override
    public void onBackPressed() {
        returnResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Passes 0 as the resource because getView inflates its own row layout.
     */
    class PreferenceAdapter extends ArrayAdapter<String> {

        public PreferenceAdapter(Context context, List<String> list) {
            super(context, 0, list);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = inflater
                        .inflate(R.layout.dm_preference_list_item, null);
            }
            TextView titleView = (TextView) convertView
                    .findViewById(R.id.title);
            // Styled titles exist only for the storage key, and other keys show the plain entry
            // labels.
            if (titles != null)
                titleView.setText(titles[position]);
            else
                titleView.setText(entries[position]);

            ImageView iconView = (ImageView) convertView
                    .findViewById(R.id.dm_preference_widget);
            iconView.setVisibility(View.VISIBLE);

            // Drawing the matching row also sets selectedIndex, so the initial selection is known
            // only after that row has been rendered.
            if (entryValues[position].toString().equals(defaultValue)) {
                selectedIndex = position;
                iconView.setBackgroundResource(selectedDrawable);
            } else {
                iconView.setBackgroundResource(unselectedDrawable);
            }
            return convertView;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            Uri treeUri = data.getData();
            String sdCardUri = DocumentsContract.getTreeDocumentId(treeUri);
            // Tree document ids are split at the colon into a volume part and a path part. "1A2B:"
            // splits to one element and is accepted if that volume is usable, while "1A2B:DCIM"
            // has a non-empty second part and is rejected.
            String[] split = sdCardUri.split(":");
            // Only the root of a known storage volume is accepted
            if (split.length == 0 || split.length > 0
                    && StorageManager2.getInstance().findUsableVolume(split[0]) == null
                    || split.length >= 2 && !TextUtils.isEmpty(split[1])) {
                Toast.makeText(this, getString(R.string.select_sdcard_fail), Toast.LENGTH_SHORT).show();
                return;
            }

            // Taking a persistable grant keeps read and write access to the tree after the app
            // restarts.
            getContentResolver().takePersistableUriPermission(treeUri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            if (pendingView != null) {
                View oldView = pendingView
                        .findViewById(R.id.dm_preference_widget);
                ((ImageView) oldView)
                        .setBackgroundResource(unselectedDrawable);
            }

            // The tapped position saved before opening the picker becomes the selection, and then
            // the same save-and-return steps as a direct tap follow.
            selectedIndex = pendingPosition;
            if (pendingItem != null) {
                View view = pendingItem.findViewById(R.id.dm_preference_widget);
                ((ImageView) view).setBackgroundResource(selectedDrawable);
            }

            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(key, entryValues[selectedIndex].toString());
            editor.commit();
            returnResult(Activity.RESULT_OK);
            finish();
        }
    }
}
