package com.brivanix.kuaiya.ui.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brivanix.kuaiya.R;
import com.brivanix.kuaiya.dialog.DmAlertController;

/**
 * AlertDialog whose content is laid out by a {@link DmAlertController}.
 */
public class DmAlertDialog extends AlertDialog implements DialogInterface {

    /**
     * Owns all content layout; every setter below writes here, not into AlertDialog's built-in
     * controller.
     */
    private DmAlertController alertController;

    protected DmAlertDialog(Context context) {
        this(context, R.style.CustomThemeAlertDialog);
    }

    /**
     * Both cancel flags start true, so tapping outside or pressing back closes the dialog unless
     * the caller turns this off. Builder.create() resets the cancelable flag from its params.
     */
    protected DmAlertDialog(Context context, int theme) {
        super(context, theme);
        setCanceledOnTouchOutside(true);
        setCancelable(true);

        // Created after super() so that getWindow() returns this dialog's window. Every delegating
        // method below relies on this field being non-null.
        alertController = new DmAlertController(context, this, getWindow());
    }

    @Override
    public Button getButton(int whichButton) {
        // Buttons exist only in the controller's layout, so any lookup must go through it.
        return alertController.getButton(whichButton);
    }

    /**
     * Gets the list view used in the dialog.
     *
     * @return The {@link ListView} from the dialog.
     */
    @Override
    public ListView getListView() {
        return alertController.getListView();
    }

    @Override
    public void setTitle(CharSequence title) {
        // super.setTitle keeps the Dialog's own window title in step with the title drawn by the
        // controller.
        super.setTitle(title);
        alertController.setTitle(title);
    }

    @Override
    public void setCustomTitle(View customTitleView) {
        // The setters from here down do not call super. AlertDialog's own controller is never
        // filled in, and only the layout installed in onCreate shows these values.
        alertController.setCustomTitle(customTitleView);
    }

    @Override
    public void setMessage(CharSequence message) {
        alertController.setMessage(message);
    }


    @Override
    public void setView(View view) {
        alertController.setView(view);
    }


    @Override
    public void setView(View view, int viewSpacingLeft, int viewSpacingTop,
                        int viewSpacingRight, int viewSpacingBottom) {
        alertController.setViewWithPadding(view, viewSpacingLeft, viewSpacingTop,
                viewSpacingRight, viewSpacingBottom);
    }

    /**
     * Set a message to be sent when the given button of the dialog is pressed.
     *
     * @param whichButton Which button to set the message on, can be one of
     *                    {@link DialogInterface#BUTTON_POSITIVE},
     *                    {@link DialogInterface#BUTTON_NEGATIVE},
     *                    {@link DialogInterface#BUTTON_NEUTRAL}
     * @param text        The text to display in the button.
     * @param msg         The {@link Message} to be sent when clicked.
     */
    @Override
    public void setButton(int whichButton, CharSequence text, Message msg) {
        // The Message and the listener share one controller entry point; the unused one is passed
        // as null.
        alertController.setButton(whichButton, text, null, msg);
    }

    /**
     * Set a listener to be invoked when button of the dialog is pressed.
     *
     * @param whichButton Which button to set the listener on, can be one of
     *                    {@link DialogInterface#BUTTON_POSITIVE},
     *                    {@link DialogInterface#BUTTON_NEGATIVE},
     *                    {@link DialogInterface#BUTTON_NEUTRAL}
     * @param text        The text to display in the button.
     * @param listener    The {@link DialogInterface.OnClickListener} to use.
     */
    @Override
    public void setButton(int whichButton, CharSequence text,
                          OnClickListener listener) {
        // Passing a null Message means the listener alone reacts to the click.
        alertController.setButton(whichButton, text, listener, null);
    }

    /**
     * This method has been deprecated in favor of using
     * {@link #setButton(int,CharSequence,Message)} with {@link
     * DialogInterface#BUTTON_POSITIVE DialogInterface.BUTTON_POSITIVE}.
     * <p/>
     * Set a message to be sent when the button is pressed.
     *
     * @param text The text to display on the button.
     * @param msg  The message to send when the button is pressed.
     * @see #setButton(int, CharSequence, Message)
     */
    @Override
    @Deprecated
    public void setButton(CharSequence text, Message msg) {
        // Legacy overloads map onto BUTTON_POSITIVE, BUTTON_NEGATIVE and BUTTON_NEUTRAL in that
        // order: setButton, setButton2, setButton3.
        setButton(DialogInterface.BUTTON_POSITIVE, text, msg);
    }

    /**
     * This method has been deprecated in favor of using
     * {@link #setButton(int,CharSequence,Message)} with {@link
     * DialogInterface#BUTTON_NEGATIVE DialogInterface.BUTTON_NEGATIVE}.
     * <p/>
     * Set a message to be sent when the button is pressed.
     *
     * @param text The text to display on the button.
     * @param msg  The message to send when the button is pressed.
     * @see #setButton(int, CharSequence, Message)
     */
    @Override
    @Deprecated
    public void setButton2(CharSequence text, Message msg) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, msg);
    }

    /**
     * This method has been deprecated in favor of using
     * {@link #setButton(int,CharSequence,Message)} with {@link
     * DialogInterface#BUTTON_NEUTRAL DialogInterface.BUTTON_NEUTRAL}.
     * <p/>
     * Set a message to be sent when the button is pressed.
     *
     * @param text The text to display on the button.
     * @param msg  The message to send when the button is pressed.
     * @see #setButton(int, CharSequence, Message)
     */
    @Override
    @Deprecated
    public void setButton3(CharSequence text, Message msg) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, msg);
    }

    /**
     * This method has been deprecated in favor of using
     * {@link #setButton(int,CharSequence,DialogInterface.OnClickListener)} with
     * {@link DialogInterface#BUTTON_POSITIVE DialogInterface.BUTTON_POSITIVE}.
     * <p/>
     * Set a listener to be invoked when the positive button of the dialog is pressed.
     *
     * @param text     The text to display on the button.
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     */
    @Override
    @Deprecated
    public void setButton(CharSequence text, final OnClickListener listener) {
        setButton(DialogInterface.BUTTON_POSITIVE, text, listener);
    }

    /**
     * This method has been deprecated in favor of using
     * {@link #setButton(int,CharSequence,DialogInterface.OnClickListener)} with
     * {@link DialogInterface#BUTTON_NEGATIVE DialogInterface.BUTTON_NEGATIVE}.
     * <p/>
     * Set a listener to be invoked when the negative button of the dialog is pressed.
     *
     * @param text     The text to display on the button.
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     */
    @Override
    @Deprecated
    public void setButton2(CharSequence text, final OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEGATIVE, text, listener);
    }

    /**
     * This method has been deprecated in favor of using
     * {@link #setButton(int,CharSequence,DialogInterface.OnClickListener)} with
     * {@link DialogInterface#BUTTON_NEUTRAL DialogInterface.BUTTON_NEUTRAL}.
     * <p/>
     * Set a listener to be invoked when the neutral button of the dialog is pressed.
     *
     * @param text     The text to display on the button.
     * @param listener The {@link DialogInterface.OnClickListener} to use.
     */
    @Override
    @Deprecated
    public void setButton3(CharSequence text, final OnClickListener listener) {
        setButton(DialogInterface.BUTTON_NEUTRAL, text, listener);
    }

    /**
     * Sets the icon from a drawable resource.
     *
     * @param resId the resource ID of the Drawable to be used as an icon.
     */
    @Override
    public void setIcon(int resId) {
        alertController.setIcon(resId);
    }


    @Override
    public void setIcon(Drawable icon) {
        alertController.setIcon(icon);
    }

    @Override
    public void setInverseBackgroundForced(boolean forceInverseBackground) {
        alertController.setInverseBackground(forceInverseBackground);
    }

    /**
     * super.onCreate is left out, so AlertDialog does not install its own layout on top of the
     * controller's.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs when the dialog is first created, so every setter called before show() is already
        // in the controller by this point.
        alertController.installContent();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The controller gets the key first. super only sees keys the controller does not consume,
        // such as back when it is not handled.
        return alertController.onKeyDown(keyCode, event) ? true :
                super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return alertController.onKeyUp(keyCode, event) ? true :
                super.onKeyUp(keyCode, event);
    }

    /**
     * Helper class for building a custom AlertDialog. You can specify various elements
     * in it, i.e. title, message, buttons, list, etc.
     * <p/>
     * Once you have configured everything you want in this Builder, call
     * {@link #create} to get the custom AlertDialog without displaying it and use
     * {@link #show} to create the AlertDialog and display it immediately.
     *
     * @see AlertDialog
     */
    public static class Builder extends AlertDialog.Builder {
        /**
         * Final and filled only by this builder's setters. The base class's own parameter store is
         * never consulted.
         */
        private final DmAlertController.AlertParams params;

        /**
         * Each override below forwards to a differently named method that writes params. The
         * distinct names stop the overrides from calling themselves.
         */
        @Override
        public AlertDialog.Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
            return setItemsAdapter(adapter, listener);
        }

        @Override
        public AlertDialog.Builder setCancelable(boolean cancelable) {
            return setCancelableFlag(cancelable);
        }

        @Override
        public AlertDialog.Builder setCursor(Cursor cursor, OnClickListener listener,
                                             String labelColumn) {
            return setItemsCursor(cursor, listener, labelColumn);
        }

        @Override
        public AlertDialog.Builder setCustomTitle(View customTitleView) {
            return setCustomView(customTitleView);
        }

        @Override
        public AlertDialog.Builder setIcon(int iconId) {
            return setIconResource(iconId);
        }

        @Override
        public AlertDialog.Builder setIcon(Drawable icon) {
            return setIconDrawable(icon);
        }

        @Override
        public AlertDialog.Builder setInverseBackgroundForced(boolean useInverseBackground) {
            return setInverseBackground(useInverseBackground);
        }

        @Override
        public AlertDialog.Builder setItems(int itemsId, OnClickListener listener) {
            return setItemsResource(itemsId, listener);
        }

        @Override
        public AlertDialog.Builder setItems(CharSequence[] items, OnClickListener listener) {
            return setItemsArray(items, listener);
        }

        @Override
        public AlertDialog.Builder setMessage(int messageId) {
            return setMessageResource(messageId);
        }

        @Override
        public AlertDialog.Builder setMessage(CharSequence message) {
            return setMessageText(message);
        }

        @Override
        public AlertDialog.Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
                                                       OnMultiChoiceClickListener listener) {
            return setMultiChoiceResource(itemsId, checkedItems, listener);
        }

        @Override
        public AlertDialog.Builder setMultiChoiceItems(Cursor cursor, String isCheckedColumn,
                                                       String labelColumn,
                                                       OnMultiChoiceClickListener listener) {
            return setMultiChoiceCursor(cursor, isCheckedColumn, labelColumn, listener);
        }

        @Override
        public AlertDialog.Builder setMultiChoiceItems(CharSequence[] items, boolean[] checkedItems,
                                                       OnMultiChoiceClickListener listener) {
            return setMultiChoiceArray(items, checkedItems, listener);
        }

        @Override
        public AlertDialog.Builder setNegativeButton(int textId, OnClickListener listener) {
            return setNegativeButtonResource(textId, listener);
        }

        @Override
        public AlertDialog.Builder setNegativeButton(CharSequence text, OnClickListener listener) {
            return setNegativeButtonText(text, listener);
        }

        @Override
        public AlertDialog.Builder setNeutralButton(int textId, OnClickListener listener) {
            return setNeutralButtonResource(textId, listener);
        }

        @Override
        public AlertDialog.Builder setNeutralButton(CharSequence text, OnClickListener listener) {
            return setNeutralButtonText(text, listener);
        }

        @Override
        public AlertDialog.Builder setOnCancelListener(OnCancelListener listener) {
            return setCancelCallback(listener);
        }

        @Override
        public AlertDialog.Builder setOnDismissListener(OnDismissListener listener) {
            return setDismissCallback(listener);
        }

        @Override
        public AlertDialog.Builder setOnItemSelectedListener(
                AdapterView.OnItemSelectedListener listener) {
            return setItemSelectedCallback(listener);
        }

        @Override
        public AlertDialog.Builder setOnKeyListener(OnKeyListener listener) {
            return setKeyCallback(listener);
        }

        @Override
        public AlertDialog.Builder setPositiveButton(int textId, OnClickListener listener) {
            return setPositiveButtonResource(textId, listener);
        }

        @Override
        public AlertDialog.Builder setPositiveButton(CharSequence text, OnClickListener listener) {
            return setPositiveButtonText(text, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(int itemsId, int checkedItem,
                                                        OnClickListener listener) {
            return setSingleChoiceResource(itemsId, checkedItem, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(Cursor cursor, int checkedItem,
                                                        String labelColumn,
                                                        OnClickListener listener) {
            return setSingleChoiceCursor(cursor, checkedItem, labelColumn, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
                                                        OnClickListener listener) {
            return setSingleChoiceAdapter(adapter, checkedItem, listener);
        }

        @Override
        public AlertDialog.Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
                                                        OnClickListener listener) {
            return setSingleChoiceArray(items, checkedItem, listener);
        }

        @Override
        public AlertDialog.Builder setTitle(int titleId) {
            return setTitleResource(titleId);
        }

        @Override
        public AlertDialog.Builder setTitle(CharSequence title) {
            return setTitleText(title);
        }

        @Override
        public AlertDialog.Builder setView(View view) {
            return setViewContent(view);
        }

        /**
         * Constructor using a context for this builder and the {@link com.brivanix.kuaiya.ui.dialog.DmAlertDialog}
         * it creates.
         */
        public Builder(Context context) {
            super(context);
            // Uses the same context as super, so resource lookups and the dialog built in create()
            // share one theme and resource set.
            params = new DmAlertController.AlertParams(context);
        }

        /**
         * Set the title using the given resource id.
         *
         * @return This Builder object to allow for chaining of calls to set
         * methods
         */
        public Builder setTitleResource(int titleId) {
            // The text is resolved at call time, so an unknown id throws here rather than when the
            // dialog is shown. Later calls to setTitleText replace it.
            params.title = params.context.getText(titleId);
            return this;
        }

        /**
         * Set the title displayed in the {@link AlertDialog}.
         *
         * @return This Builder object to allow for chaining of calls to set
         * methods
         */
        public Builder setTitleText(CharSequence title) {
            params.title = title;
            return this;
        }

        /**
         * Set a custom view to be used as the title.
         *
         * @return This Builder object to allow for chaining of calls to set
         * methods
         */
        public Builder setCustomView(View customView) {
            // Stored as the custom title view; the controller decides whether it takes the place
            // of the plain title.
            params.customView = customView;
            return this;
        }

        /**
         * Set the resource id for the message to display in the AlertDialog.
         *
         * @return This Builder object to allow for chaining of calls to set
         * methods
         */
        public Builder setMessageResource(int messageId) {
            // Resolved now through params.context; a missing id fails at this call.
            params.message = params.context.getText(messageId);
            return this;
        }

        /**
         * Set the message to display in the AlertDialog.
         *
         * @return This Builder object to allow for chaining of calls to set
         * methods
         */
        public Builder setMessageText(CharSequence message) {
            params.message = message;
            return this;
        }

        /**
         * Set the id of the drawable to be used in the AlertDialog's title.
         *
         * @return This Builder object to allow for chaining of calls to set
         * methods
         */
        public Builder setIconResource(int iconId) {
            // Only the id is stored; the drawable is loaded when params are applied. iconId and
            // icon are separate fields, so setting one does not clear the other.
            params.iconId = iconId;
            return this;
        }

        /**
         * Set the drawable to be used in the AlertDialog's title.
         *
         * @return This Builder object to allow for chaining of calls to set
         * methods
         */
        public Builder setIconDrawable(Drawable icon) {
            params.icon = icon;
            return this;
        }

        /**
         * Set a listener to be invoked when the positive button of the dialog is pressed.
         *
         * @param textId   The resource id of the text to display in the positive button
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setPositiveButtonResource(int textId, OnClickListener listener) {
            // Text and listener are replaced together. Calling again with a null listener keeps
            // the button but drops the callback.
            params.positiveButtonText = params.context.getText(textId);
            params.positiveButtonListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the positive button of the dialog is pressed.
         *
         * @param text     The text to display in the positive button
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setPositiveButtonText(CharSequence text, final OnClickListener listener) {
            params.positiveButtonText = text;
            params.positiveButtonListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when dialog is dismissed.
         *
         * @param listener The {@link DialogInterface.OnDismissListener} to use.
         */
        public Builder setDismissCallback(OnDismissListener listener) {
            // Applied in create() only when non-null, so passing null leaves the dialog with no
            // dismiss listener rather than clearing one.
            params.onDismissListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the negative button of the dialog is pressed.
         *
         * @param textId   The resource id of the text to display in the negative button
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setNegativeButtonResource(int textId, OnClickListener listener) {
            params.negativeButtonText = params.context.getText(textId);
            params.negativeButtonListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the negative button of the dialog is pressed.
         *
         * @param text     The text to display in the negative button
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setNegativeButtonText(CharSequence text,
                                             final OnClickListener listener) {
            params.negativeButtonText = text;
            params.negativeButtonListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is pressed.
         *
         * @param textId   The resource id of the text to display in the neutral button
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setNeutralButtonResource(int textId, OnClickListener listener) {
            params.neutralButtonText = params.context.getText(textId);
            params.neutralButtonListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when the neutral button of the dialog is pressed.
         *
         * @param text     The text to display in the neutral button
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setNeutralButtonText(CharSequence text, final OnClickListener listener) {
            params.neutralButtonText = text;
            params.neutralButtonListener = listener;
            return this;
        }

        /**
         * Sets whether the dialog is cancelable.
         *
         * @param canceled If {@code true} the dialog can be canceled.
         */
        public Builder setCancelableFlag(boolean canceled) {
            // Copied onto the dialog in create(), overriding the constructor's default of true.
            params.cancelable = canceled;
            return this;
        }

        /**
         * Set a listener to be invoked when the dialog is canceled.
         *
         * @param listener The {@link DialogInterface.OnCancelListener} to use.
         */
        public Builder setCancelCallback(OnCancelListener listener) {
            // Always set in create(), even when null.
            params.onCancelListener = listener;
            return this;
        }

        /**
         * Set a listener to be invoked when a key is dispatched to the dialog.
         *
         * @param listener The {@link DialogInterface.OnKeyListener} to use.
         */
        public Builder setKeyCallback(OnKeyListener listener) {
            // Applied only when non-null; see create().
            params.onKeyListener = listener;
            return this;
        }

        /**
         * Set a list of items to be displayed in the dialog as the content, you will be notified of
         * the user's choice via the supplied listener.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setItemsResource(int itemsId, final OnClickListener listener) {
            // getTextArray throws for an unknown id at call time. The array feeds the same items
            // field as setItemsArray, so the later call wins.
            params.items = params.context.getResources().getTextArray(itemsId);
            params.onClickListener = listener;
            return this;
        }

        /**
         * Set a list of items to be displayed in the dialog as the content, you will be notified of
         * the user's choice via the supplied listener.
         *
         * @param items    The items to be displayed.
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         */
        public Builder setItemsArray(CharSequence[] items, final OnClickListener listener) {
            params.items = items;
            params.onClickListener = listener;
            return this;
        }

        /**
         * Set a list of items, which are supplied by the given {@link ListAdapter}, to be
         * displayed in the dialog as the content, you will be notified of the
         * user's choice via the supplied listener.
         *
         * @param adapter  The {@link ListAdapter} to supply the list of items
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         */
        public Builder setItemsAdapter(ListAdapter adapter,
                                       final OnClickListener listener) {
            // Shares itemsListener with the array and cursor variants; the most recent setter
            // decides which callback fires.
            params.adapter = adapter;
            params.onClickListener = listener;
            return this;
        }

        /**
         * Set a list of items, which are supplied by the given {@link Cursor}, to be
         * displayed in the dialog as the content, you will be notified of the
         * user's choice via the supplied listener.
         *
         * @param cursor   The {@link Cursor} to supply the list of items
         * @param listener The {@link DialogInterface.OnClickListener} to use.
         * @param labelColumn The column name on the cursor containing the string to display in the
         *                    label.
         */
        public Builder setItemsCursor(Cursor cursor, final OnClickListener listener,
                                      String labelColumn) {
            // The cursor is kept as given and is not closed here. labelColumn must name a column
            // that exists in it.
            params.cursor = cursor;
            params.labelColumn = labelColumn;
            params.onClickListener = listener;
            return this;
        }

        /**
         * <p>Set a list of items to be displayed in the dialog as the content,
         * you will be notified of the user's choice via the supplied listener.
         * Several items can be checked.</p>
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setMultiChoiceResource(int itemsId, boolean[] checkedItems,
                                              OnMultiChoiceClickListener listener) {
            // Sets isMultiChoice, which switches the list to checkbox callbacks through
            // multiChoiceListener instead of itemsListener.
            params.items = params.context.getResources().getTextArray(itemsId);
            params.onMultiChoiceClickListener = listener;
            // The caller's array is stored, not a copy. Its length is expected to match the number
            // of items.
            params.checkedItems = checkedItems;
            params.isMultiChoice = true;
            return this;
        }

        /**
         * <p>Set a list of items to be displayed in the dialog as the content,
         * you will be notified of the user's choice via the supplied listener.
         * Several items can be checked.</p>
         *
         * @param items        The text of the items to be displayed in the list.
         * @param checkedItems Specifies which items are checked.
         * @param listener     Notified when an item on the list is clicked.
         */
        public Builder setMultiChoiceArray(CharSequence[] items, boolean[] checkedItems,
                                           final OnMultiChoiceClickListener listener) {
            params.items = items;
            params.onMultiChoiceClickListener = listener;
            // Same array reference as the caller's, so changes the caller makes before create()
            // are seen when params are applied.
            params.checkedItems = checkedItems;
            params.isMultiChoice = true;
            return this;
        }

        /**
         * <p>Set a list of items to be displayed in the dialog as the content,
         * you will be notified of the user's choice via the supplied listener.
         * Several items can be checked.</p>
         *
         * @param cursor             the cursor used to provide the items.
         * @param isCheckedColumn    specifies the column name on the cursor to use to determine
         *                           whether a checkbox is checked or not.
         * @param labelColumn        The column name on the cursor containing the string to display
         *                           in the label.
         * @param listener           Notified when an item on the list is clicked.
         */
        public Builder setMultiChoiceCursor(Cursor cursor, String isCheckedColumn,
                                            String labelColumn,
                                            final OnMultiChoiceClickListener listener) {
            params.cursor = cursor;
            params.onMultiChoiceClickListener = listener;
            // Column read per row to decide the checked state; it must exist in the cursor along
            // with labelColumn.
            params.isCheckedColumn = isCheckedColumn;
            params.labelColumn = labelColumn;
            params.isMultiChoice = true;
            return this;
        }

        /**
         * Set a list of items to be displayed in the dialog as the content, you will be notified of
         * the user's choice via the supplied listener.
         * A single item can be checked.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setSingleChoiceResource(int itemsId, int checkedItem,
                                               OnClickListener listener) {
            params.items = params.context.getResources().getTextArray(itemsId);
            params.onClickListener = listener;
            // hasCheckedItem marks single-choice mode; checkedItem is a position in the list, and
            // any value out of range selects nothing visible.
            params.checkedItem = checkedItem;
            params.isSingleChoice = true;
            return this;
        }

        /**
         * Set a list of items to be displayed in the dialog as the content, you will be notified of
         * the user's choice via the supplied listener.
         *
         * @param cursor      the cursor to retrieve the items from.
         * @param checkedItem specifies which item is checked.
         * @param labelColumn The column name on the cursor containing the string to display in the
         *                    label.
         * @param listener    notified when an item on the list is clicked.
         */
        public Builder setSingleChoiceCursor(Cursor cursor, int checkedItem,
                                             String labelColumn, final OnClickListener listener) {
            params.cursor = cursor;
            params.onClickListener = listener;
            params.checkedItem = checkedItem;
            params.labelColumn = labelColumn;
            // Same single-choice flags as the array form; the cursor supplies rows through
            // labelColumn.
            params.isSingleChoice = true;
            return this;
        }

        /**
         * Set a list of items to be displayed in the dialog as the content, you will be notified of
         * the user's choice via the supplied listener.
         * A single item can be checked.
         *
         * @param items       the text of the items to be displayed in the list.
         * @param checkedItem specifies which item is checked.
         * @param listener    notified when an item on the list is clicked.
         */
        public Builder setSingleChoiceArray(CharSequence[] items, int checkedItem,
                                            final OnClickListener listener) {
            params.items = items;
            params.onClickListener = listener;
            params.checkedItem = checkedItem;
            params.isSingleChoice = true;
            return this;
        }

        /**
         * Set a list of items to be displayed in the dialog as the content, you will be notified of
         * the user's choice via the supplied listener.
         * A single item can be checked.
         *
         * @param adapter     the ListAdapter to provide access to the data in the items.
         * @param checkedItem specifies which item is checked.
         * @param listener    notified when an item on the list is clicked.
         */
        public Builder setSingleChoiceAdapter(ListAdapter adapter, int checkedItem,
                                              final OnClickListener listener) {
            // The adapter supplies rows as-is; only the checked position and the click listener
            // are added.
            params.adapter = adapter;
            params.onClickListener = listener;
            params.checkedItem = checkedItem;
            params.isSingleChoice = true;
            return this;
        }

        /**
         * Set a listener to be invoked when an item in the list or grid is
         * selected.
         *
         * @param listener The listener to be invoked.
         */
        public Builder setItemSelectedCallback(AdapterView.OnItemSelectedListener listener) {
            params.onItemSelectedListener = listener;
            return this;
        }

        /**
         * Set the content View to display in the dialog.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setViewContent(View view) {
            // Resets spacingSpecified. No setter on this builder sets it back to true, so a view
            // given here never uses explicit spacing.
            params.view = view;
            params.viewPaddingSpecified = false;
            return this;
        }

        /**
         * Set the background to be inverse or not.
         *
         * @return This Builder object to allow for chaining of calls to set methods
         */
        public Builder setInverseBackground(boolean useInverseBackground) {
            params.forceInverseBackground = useInverseBackground;
            return this;
        }

        /**
         * Creates a {@link com.brivanix.kuaiya.ui.dialog.DmAlertDialog} with the arguments supplied to this builder. It does
         * not {@link android.app.Dialog#show()} the dialog. This allows the user to do any extra processing
         * before displaying the dialog. Use {@link #show()} if you don't have any other processing
         * to do
         * and want this to be created and displayed.
         */
        @Override
        public AlertDialog create() {
            // A new dialog on every call, so calling create() twice yields two independent dialogs
            // sharing the same listeners.
            final DmAlertDialog dialog = new DmAlertDialog(params.context);
            // Params go in before the flags below. The dialog's onCreate later installs the
            // content from the controller filled here.
            params.apply(dialog.alertController);
            // Replaces the true set in the DmAlertDialog constructor; cancel-on-touch-outside
            // stays true.
            dialog.setCancelable(params.cancelable);
            dialog.setOnCancelListener(params.onCancelListener);

            // Guarded so that a builder without these listeners leaves the dialog's defaults
            // untouched.
            if (params.onKeyListener != null) {
                dialog.setOnKeyListener(params.onKeyListener);
            }
            if (params.onDismissListener != null) {
                dialog.setOnDismissListener(params.onDismissListener);
            }
            return dialog;
        }

        /**
         * Creates a {@link com.brivanix.kuaiya.ui.dialog.DmAlertDialog} with the arguments supplied to this
         * builder and
         * {@link android.app.Dialog#show()}'s the dialog.
         */
        @Override
        public AlertDialog show() {
            // Returned so the caller can dismiss the dialog later; it is already showing at this
            // point.
            final AlertDialog dialog = create();
            dialog.show();
            return dialog;
        }
    }
}
