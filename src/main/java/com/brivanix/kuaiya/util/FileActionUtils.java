/*
 * Routes a file item action either to opening the file in an external app or to a confirmed
 * deletion that runs in the background. handleFileAction chooses the path by action code. For a
 * delete it shows a confirmation dialog built by createDialog, and that dialog's OK button hands
 * off to deleteFileWithProgress. deleteFileWithProgress deletes off the UI thread, removes the
 * matching media store row, shows a toast with the outcome and reports success through
 * ActionCallback. Opening goes through FileUtils.createViewIntent and shows a toast for any
 * failure.
 */
package com.brivanix.kuaiya.util;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.ui.adpt.DmCategory;
import com.brivanix.library.file.FileItem;
import com.brivanix.library.storage.StorageFiles;
import com.brivanix.library.util.ModernAsyncTask;

import java.io.File;

/**
 * 文件操作相关工具类
 */
public class FileActionUtils {

    /**
     * Receives delete results. In the shown code dataType is always -100; id is an empty string
     * when the file was already gone and null after a successful delete.
     */
    public interface ActionCallback{
        void onResult(int dataType, String id);
    }

    public static void handleFileAction(final Context context, final FileItem item,
                                        int itemAction,
                                        ActionCallback callback /*删除动作完成反馈*/,
                                        DmCategory category,
                                        int category_id ) {
        String path = item.path;
        // Only codes 1 (open) and 8 (delete) do anything; any other code returns without action.
        switch (itemAction) {
            case 1:
                openFile(context, item);
                break;
            case 8:
                final File file = StorageFiles.fromPath(path);
                final String fileDeleteTip = context.getResources().getString(R.string.dm_dialog_delete);
                // A file that no longer exists skips the dialog: the user gets a toast, and the
                // callback still fires, as it does after a real delete.
                if(!file.exists()){
                    Toast.makeText(context, R.string.dm_data_delete_non_exists, Toast.LENGTH_SHORT).show();
                    if(callback != null) callback.onResult(-100, "");
                    return;
                }
                View deleteOtherView = LayoutInflater.from(context).inflate(R.layout.dm_delete_other_dialog_layout, null);
                // Any id other than 0 selects the quitDialog style; see createDialog.
                final Dialog dialog = createDialog(context,deleteOtherView, 1);
                deleteOtherView.findViewById(R.id.edit_cancel).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });
                deleteOtherView.findViewById(R.id.edit_ok).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // deleteFileWithProgress returns right after queuing the background task,
                        // so this confirmation closes while the progress dialog is already
                        // showing.
                        deleteFileWithProgress(context,item, file, callback);
                        dialog.dismiss();
                    }
                });
                dialog.show();
                break;
        }

    }

    /**
     * Builds a centered dialog around the given view: id 0 picks the EditUserNameDialog style and
     * any other id picks the quitDialog style. A touch outside dismisses it, and the caller still
     * has to call show().
     */
    public static Dialog createDialog(Context activity, View view, int id) {
        Dialog dialog = id == 0 ? new Dialog(activity,
                R.style.EditUserNameDialog) : new Dialog(activity,
                R.style.quitDialog);
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.gravity = Gravity.CENTER;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setContentView(view);
        return dialog;
    }

    /**
     * Any failure to start the viewer ends in the same toast instead of propagating, whether no
     * activity matches or some other exception or error is thrown.
     */
    public static void openFile(Context mContext,FileItem item) {
        try {
            mContext.startActivity(FileUtils.createViewIntent(item));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(mContext, mContext
                    .getString(R.string.msg_cannot_find_app_to_open_file),
                    Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            Toast.makeText(mContext, mContext
                    .getString(R.string.msg_cannot_find_app_to_open_file),
                    Toast.LENGTH_SHORT).show();
        } catch (Throwable e) {
            Toast.makeText(mContext, mContext
                    .getString(R.string.msg_cannot_find_app_to_open_file),
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a non-cancelable spinner, deletes in the doInBackground step of the async task, and
     * reports in onPostExecute. The spinner is dismissed only in onDeleteResult, so the user
     * cannot back out in the middle of a delete.
     */
    private static void deleteFileWithProgress(final Context mContext, final FileItem item, final File file,
                                               final ActionCallback callback) {
        final ProgressDialog progressDialog = new ProgressDialog(mContext);
        progressDialog.setMessage(mContext.getString(R.string.dm_processing_delete));
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });
        progressDialog.show();

        new ModernAsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                return deleteItem(params);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                onDeleteResult(result);
            }

            protected Boolean deleteItem(Void... arg0) {
                boolean success = false;
                // Visible items go through FileUtils.deleteFile, which also empties directories.
                // Other items use File.delete, which removes only a file or an empty directory.
                if (item.isVisible()) {
                    success = FileUtils.deleteFile(item.path);
                } else {
                    success = file.delete();
                }
                if (success) {
                    // After a successful delete, image and video items also lose their media store
                    // row, matched by the id column against the item's artist field. Other types
                    // get a null Uri and skip this step.
                    Uri uri = FileUtils.getMediaUri(item);
                    if (uri != null) {
                        mContext.getContentResolver().delete(uri, FileUtils.getIdColumn(item) + "=" + item.artist, null);
                    }
                }
                return success;
            }

            protected void onDeleteResult(Boolean result) {
                if (result) {
                    Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.dm_data_delete_success), item.title), Toast.LENGTH_SHORT)
                            .show();
                    // The callback fires only on success; a failed delete shows a toast and
                    // nothing else.
                    if(callback != null) callback.onResult(-100, null);
                } else {
                    Toast.makeText(mContext, String.format(mContext.getResources().getString(R.string.dm_data_delete_failed), item.title), Toast.LENGTH_SHORT)
                            .show();
                }
                progressDialog.dismiss();
            }
        }.execute();
    }
}
