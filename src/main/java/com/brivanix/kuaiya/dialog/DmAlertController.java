/*
 * Builds a custom alert dialog's content inside a given Window. Callers record title, icon,
 * message, buttons, list and custom view through the setters, usually via AlertParams.apply.
 * installContent then sets layoutId as the window content, and setupView fills the title, content,
 * button and custom panels and hides the empty ones. Button clicks go through a Handler: the
 * button's stored Message is copied and sent so its listener runs, and then a dismiss message
 * follows. AlertParams also builds the list and its adapter. Setters must run before
 * installContent to shape the layout; setTitle, setMessage and setIcon also update views that are
 * already bound.
 */
package com.brivanix.kuaiya.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.brivanix.kuaiya.R;

import java.lang.ref.WeakReference;

public class DmAlertController {

    protected final Context context;
    private final DialogInterface dialogInterface;
    private final Window window;

    private CharSequence title;
    private CharSequence message;
    private ListView listView;
    private View customView;

    private int viewPaddingLeft;
    private int viewPaddingTop;
    private int viewPaddingRight;
    private int viewPaddingBottom;
    /**
     * True only after setViewWithPadding; setView resets it, so earlier padding values are then
     * ignored.
     */
    private boolean viewPaddingSpecified = false;
    private Drawable icon;
    /**
     * Zero means no icon. When a text title shows and no drawable was given, setupTitle hides the
     * icon view.
     */
    private int iconId = 0;

    private Button positiveButton;
    private CharSequence positiveButtonText;
    /**
     * A Message whose target is handler and whose obj is the click listener; it is copied on every
     * click, so this one can be reused.
     */
    private Message positiveButtonMessage;

    private Button negativeButton;
    private CharSequence negativeButtonText;
    private Message negativeButtonMessage;

    private Button neutralButton;
    private CharSequence neutralButtonText;
    private Message neutralButtonMessage;

    private ScrollView scrollView;
    /**
     * -1 keeps the layout's own gravity; only values >= 0 are applied in setupContent.
     */
    private int messageGravity = -1;

    protected boolean inverseBackground;

    private ImageView iconView;
    private TextView titleView;
    private TextView messageView;
    private View customTitleView;

    private ListAdapter adapter;
    /**
     * Position to check and scroll to in the list; -1 means none.
     */
    private int checkedItem = -1;

    private Handler handler;

    /**
     * Static and public, so changing it affects every controller whose installContent runs
     * afterwards.
     */
    public static int layoutId = R.layout.dm_custom_alert_dialog;

    /**
     * Depth-first search that returns true as soon as v or any descendant accepts text input.
     * Children are visited from last to first.
     */
    static boolean hasTextEditor(View v) {
        if (v.onCheckIsTextEditor()) {
            return true;
        } else if (v instanceof ViewGroup) {
            final ViewGroup vg = (ViewGroup) v;
            int i = vg.getChildCount();
            while (i-- > 0) {
                if (hasTextEditor(vg.getChildAt(i))) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    public DmAlertController(Context context, DialogInterface di, Window window) {
        this.context = context;
        this.dialogInterface = di;
        this.window = window;
        // Handler's no-argument constructor binds to the current thread's Looper, so the
        // controller must be created on a thread that has one, usually the main thread.
        this.handler = new DialogHandler(di);
    }

    public void installContent() {
        // Window features must be requested before content is set, so this call comes before
        // setContentView.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Without a text editor in the custom view, FLAG_ALT_FOCUSABLE_IM keeps the focusable
        // dialog from interacting with the input method. The check only sees a custom view set
        // before this call.
        if (customView == null || !hasTextEditor(customView)) {
            window.setFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM,
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        }
        window.setContentView(layoutId);
        setupView();
    }

    public void setTitle(CharSequence title) {
        // titleView stays null until setupTitle binds it, and stays null if the title was empty
        // then. Later calls only update the text when a title existed at setup.
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    public void setCustomTitle(View customTitleView) {
        this.customTitleView = customTitleView;
    }

    public void setMessage(CharSequence message) {
        this.message = message;
        if (messageView != null) {
            messageView.setText(message);
        }
    }

    public void setMessageGravity(int gravity) {
        this.messageGravity = gravity;
    }

    public void setView(View view) {
        customView = view;
        // Clears any padding set by an earlier setViewWithPadding.
        viewPaddingSpecified = false;
    }

    public void setViewWithPadding(View view, int paddingLeft, int paddingTop,
                                   int paddingRight, int paddingBottom) {
        customView = view;
        viewPaddingSpecified = true;
        viewPaddingLeft = paddingLeft;
        viewPaddingTop = paddingTop;
        viewPaddingRight = paddingRight;
        viewPaddingBottom = paddingBottom;
    }

    public void setButton(int whichButton, CharSequence text,
                          DialogInterface.OnClickListener listener, Message msg) {

        // A listener alone is wrapped in a handler Message with what set to whichButton and obj
        // set to the listener. An explicit msg wins, and the listener is then not used.
        if (msg == null && listener != null) {
            msg = handler.obtainMessage(whichButton, listener);
        }

        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                positiveButtonText = text;
                positiveButtonMessage = msg;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                negativeButtonText = text;
                negativeButtonMessage = msg;
                break;

            case DialogInterface.BUTTON_NEUTRAL:
                neutralButtonText = text;
                neutralButtonMessage = msg;
                break;

            default:
                // Only the three DialogInterface button constants are accepted.
                throw new IllegalArgumentException("Button does not exist");
        }
    }

    public void setIcon(int resId) {
        iconId = resId;
        if (iconView != null) {
            // A positive id shows that image and 0 hides the view. A negative id only updates
            // iconId and leaves the view as it is.
            if (resId > 0) {
                iconView.setImageResource(iconId);
            } else if (resId == 0) {
                iconView.setVisibility(View.GONE);
            }
        }
    }

    public void setIcon(Drawable icon) {
        this.icon = icon;
        // A null drawable is stored but does not clear an image already shown.
        if ((iconView != null) && (icon != null)) {
            iconView.setImageDrawable(icon);
        }
    }

    public void setInverseBackground(boolean forceInverseBackground) {
        inverseBackground = forceInverseBackground;
    }

    public ListView getListView() {
        return listView;
    }

    /**
     * Returns null before installContent, since setupButtons binds the buttons.
     */
    public Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return positiveButton;

            case DialogInterface.BUTTON_NEGATIVE:
                return negativeButton;

            case DialogInterface.BUTTON_NEUTRAL:
                return neutralButton;

            default:
                return null;
        }
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Forwards keys to the message ScrollView so arrow keys can scroll long text. Returns
        // false before setup or when no scroll view exists.
        return scrollView != null && scrollView.executeKeyEvent(event);
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return scrollView != null && scrollView.executeKeyEvent(event);
    }

    /**
     * Copies the stored Message with Message.obtain because sending consumes the instance it is
     * given. Both messages go to the same handler in order, so the button's listener runs before
     * the dismiss. Dismiss is sent for every click, even on a button with no listener.
     */
    View.OnClickListener buttonClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            Message m = null;
            if (v == positiveButton && positiveButtonMessage != null) {
                m = Message.obtain(positiveButtonMessage);
            } else if (v == negativeButton && negativeButtonMessage != null) {
                m = Message.obtain(negativeButtonMessage);
            } else if (v == neutralButton && neutralButtonMessage != null) {
                m = Message.obtain(neutralButtonMessage);
            }
            if (m != null) {
                m.sendToTarget();
            }

            handler.obtainMessage(DialogHandler.MSG_DISMISS_DIALOG, dialogInterface)
                    .sendToTarget();
        }
    };

    private static final class DialogHandler extends Handler {
        private static final int MSG_DISMISS_DIALOG = 1;

        /**
         * Held weakly so queued messages do not keep the dialog alive; get() can return null,
         * which the listener then receives.
         */
        private WeakReference<DialogInterface> dialogRef;

        public DialogHandler(DialogInterface di) {
            dialogRef = new WeakReference<DialogInterface>(di);
        }

        @Override
        public void handleMessage(Message msg) {
            // The button constants are negative and MSG_DISMISS_DIALOG is 1, so what values cannot
            // clash.
            switch (msg.what) {
                case DialogInterface.BUTTON_POSITIVE:
                case DialogInterface.BUTTON_NEGATIVE:
                case DialogInterface.BUTTON_NEUTRAL:
                    ((DialogInterface.OnClickListener) msg.obj)
                            .onClick(dialogRef.get(), msg.what);
                    break;

                case MSG_DISMISS_DIALOG:
                    ((DialogInterface) msg.obj).dismiss();
            }
        }
    }

    /**
     * Fills the title panel first because both content and custom panels take top padding only
     * when a title is shown. Buttons and the custom view follow, and panels with nothing to show
     * are hidden.
     */
    private void setupView() {
        LinearLayout topPanel = (LinearLayout)
                window.findViewById(R.id.topPanel);
        boolean hitTitle = setupTitle(topPanel);
        if (!hitTitle) {
            topPanel.setVisibility(View.GONE);
        } else {
            topPanel.setVisibility(View.VISIBLE);
        }

        LinearLayout contentPanel = (LinearLayout)
                window.findViewById(R.id.contentPanel);
        boolean alertContent = setupContent(contentPanel);
        // The spacing below the title is applied only when both a title and content exist.
        if (alertContent && hitTitle) {
            //如果有标题了，那么alert dialog 中的内容区域 上方就和title距离一点间距。
            contentPanel.setPadding(0, window.getContext().getResources().getDimensionPixelOffset(R.dimen.dm_alert_dialog_padding_top), 0, 0);
        }

        boolean hasButtons = setupButtons();

        View buttonPanel = window.findViewById(R.id.buttonPanel);
        // The button panel is hidden when setupButtons found no button text.
        if (!hasButtons) {
            buttonPanel.setVisibility(View.GONE);
        }

        FrameLayout customPanel = null;

        if (customView != null) {
            customPanel = (FrameLayout) window.findViewById(R.id.customPanel);
            FrameLayout custom = (FrameLayout) window.findViewById(R.id.custom);
            // The custom view fills the custom frame. addView throws if customView already has a
            // parent, so installContent can run only once with a given view.
            custom.addView(customView, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
            if (viewPaddingSpecified) {
                custom.setPadding(viewPaddingLeft, viewPaddingTop,
                        viewPaddingRight, viewPaddingBottom);
            }
            // With a list, weight 0 keeps the custom panel at its own height, while the content
            // panel holding the list, given weight 1 in setupContent, takes the rest.
            if (listView != null) {
                ((LinearLayout.LayoutParams) customPanel.getLayoutParams()).weight = 0;
            }
            if (hitTitle) {
                //如果有标题了，那么alert dialog 中的内容区域 上方就和title距离一点间距。
                customPanel.setPadding(0, window.getContext().getResources().getDimensionPixelOffset(R.dimen.dm_alert_dialog_padding_top), 0, 0);
            }
        } else {
            window.findViewById(R.id.customPanel).setVisibility(View.GONE);
        }

        if (hitTitle && message == null && customView != null) {
        }
    }

    /**
     * Returns false only when there is no custom title and the text title is null or empty.
     */
    private boolean setupTitle(LinearLayout topPanel) {
        boolean hasTitle = true;
        if (customTitleView != null) {
            // Add the custom title view directly to the topPanel layout
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);

            // A custom title replaces the text title and icon. iconView stays null, so later
            // setIcon calls change nothing on screen.
            topPanel.addView(customTitleView, lp);
            // Hide the title template
            View titleTemplate = window.findViewById(R.id.title_template);
            titleTemplate.setVisibility(View.GONE);

        } else {
            final boolean hasTextTitle = !TextUtils.isEmpty(title);

            iconView = (ImageView) window.findViewById(R.id.icon);

            if (hasTextTitle) {
                /* Display the title if a title is supplied, else hide it */
                titleView = (TextView) window.findViewById(R.id.alertTitle);
                titleView.setText(title);

                // The priority is iconId > 0, then the drawable, then hiding when iconId is 0.
                // With AlertParams defaults, iconId -1 is never applied, so the controller's 0
                // hides the icon unless a drawable exists.
                if (iconId > 0) {
                    iconView.setImageResource(iconId);
                } else if (icon != null) {
                    iconView.setImageDrawable(icon);
                } else if (iconId == 0) {
                    iconView.setVisibility(View.GONE);
                }
            } else {
                // Hide the title template
                View titleTemplate = window.findViewById(R.id.title_template);
                titleTemplate.setVisibility(View.GONE);
                iconView.setVisibility(View.GONE);
                // Without a title the icon is hidden too, and the caller hides the whole top
                // panel.
                hasTitle = false;
            }
        }
        return hasTitle;
    }

    private boolean setupContent(LinearLayout contentPanel) {
        // Bound before the messageView check so key forwarding works whatever this method returns.
        scrollView = (ScrollView) window.findViewById(R.id.scrollView);
        scrollView.setFocusable(false);

        // Special case for users that only want to display a String
        messageView = (TextView) window.findViewById(R.id.message);
        // A layout without a message view yields no content.
        if (messageView == null) {
            return false;
        }

        if (message != null) {
            messageView.setText(message);
            if (messageGravity >= 0) {
                messageView.setGravity(messageGravity);
            }
        } else {
            messageView.setVisibility(View.GONE);
            // The message view is hidden and also removed from the scroll view.
            scrollView.removeView(messageView);

            if (listView != null) {
                // A list is shown only when message is null. It takes the scroll view's place in
                // the content panel.
                contentPanel.removeView(window.findViewById(R.id.scrollView));
                contentPanel.addView(listView, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT,
                        LayoutParams.FILL_PARENT));
                // The adapter is set here, not in createListView, so onPrepareListView can alter
                // the list before it has data.
                if (adapter != null) {
                    listView.setAdapter(adapter);
                    if (checkedItem > -1) {
                        listView.setItemChecked(checkedItem, true);
                        listView.setSelection(checkedItem);
                    }
                }
                // Zero height with weight 1 lets the content panel fill the space between title
                // and buttons.
                contentPanel.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, 0, 1.0f));
            } else {
                contentPanel.setVisibility(View.GONE);
                // With neither message nor list, the panel is hidden and no content is reported.
                return false;
            }
        }

        return true;
    }

    private boolean setupButtons() {
        boolean hasButtons = false;
        // bit flags: 1 = positive, 2 = negative, 4 = neutral
        int whichButtons = 0;
        positiveButton = (Button) window.findViewById(R.id.button1);
        // Listeners are attached even to buttons that end up hidden.
        positiveButton.setOnClickListener(buttonClickListener);
        if (TextUtils.isEmpty(positiveButtonText)) {
            positiveButton.setVisibility(View.GONE);
        } else {
            positiveButton.setText(positiveButtonText);
            positiveButton.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | 1;
        }

        negativeButton = (Button) window.findViewById(R.id.button2);
        negativeButton.setOnClickListener(buttonClickListener);
        if (TextUtils.isEmpty(negativeButtonText)) {
            negativeButton.setVisibility(View.GONE);
        } else {
            negativeButton.setText(negativeButtonText);
            negativeButton.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | 2;
        }

        neutralButton = (Button) window.findViewById(R.id.button3);
        neutralButton.setOnClickListener(buttonClickListener);
        if (TextUtils.isEmpty(neutralButtonText)) {
            neutralButton.setVisibility(View.GONE);
        } else {
            neutralButton.setText(neutralButtonText);
            neutralButton.setVisibility(View.VISIBLE);
            whichButtons = whichButtons | 4;
        }

        // If we only have 1 button it should be centered on the layout and
        // expand to fill 50% of the available space.
        if (whichButtons == 1) {
            centerButton(positiveButton);
        } else if (whichButtons == 2) {
            centerButton(negativeButton);
        } else if (whichButtons == 4) {
            centerButton(neutralButton);
        }

        hasButtons = whichButtons != 0;
        return hasButtons;
    }

    /**
     * Needs LinearLayout params on the button, or the cast throws. Weight 0.5 with both spacers
     * visible keeps the lone button centred at about half width.
     */
    private void centerButton(Button button) {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) button
                .getLayoutParams();
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.weight = 0.5f;
        button.setLayoutParams(params);
        View leftSpacer = window.findViewById(R.id.leftSpacer);
        leftSpacer.setVisibility(View.VISIBLE);
        View rightSpacer = window.findViewById(R.id.rightSpacer);
        rightSpacer.setVisibility(View.VISIBLE);
    }

    /**
     * A ListView carrying the recycleOnMeasure flag that createListView copies from AlertParams.
     */
    public static class RecycleListView extends ListView {
        boolean recycleOnMeasure = true;

        public RecycleListView(Context context) {
            super(context);
        }

        public RecycleListView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public RecycleListView(Context context, AttributeSet attrs,
                               int defStyle) {
            super(context, attrs, defStyle);
        }
    }

    /**
     * Builder-style option holder. apply turns the set options into controller setter calls, and
     * createListView builds the list and its adapter.
     */
    public static class AlertParams {
        public final Context context;
        public final LayoutInflater inflater;
        /**
         * -1 means not set; apply passes it to setIcon(int) only when it is 0 or more.
         */
        public int iconId = -1;
        public Drawable icon;
        public CharSequence title;
        public CharSequence message;
        public CharSequence positiveButtonText;
        public DialogInterface.OnClickListener positiveButtonListener;
        public CharSequence negativeButtonText;
        public DialogInterface.OnClickListener negativeButtonListener;
        public CharSequence neutralButtonText;
        public DialogInterface.OnClickListener neutralButtonListener;
        public boolean cancelable;
        public DialogInterface.OnCancelListener onCancelListener;
        public DialogInterface.OnDismissListener onDismissListener;
        public DialogInterface.OnKeyListener onKeyListener;
        public CharSequence[] items;
        public ListAdapter adapter;
        public DialogInterface.OnClickListener onClickListener;
        public View view;
        public int viewPaddingLeft;
        public int viewPaddingTop;
        public int viewPaddingRight;
        public int viewPaddingBottom;
        public boolean viewPaddingSpecified = false;
        public boolean[] checkedItems;
        public boolean isMultiChoice;
        public boolean isSingleChoice;
        public int checkedItem = -1;
        public DialogInterface.OnMultiChoiceClickListener onMultiChoiceClickListener;
        public Cursor cursor;
        public String labelColumn;
        public String isCheckedColumn;
        public boolean forceInverseBackground;
        public AdapterView.OnItemSelectedListener onItemSelectedListener;
        public OnPrepareListViewListener onPrepareListViewListener;
        public boolean recycleOnMeasure = true;
        public View customView;
        public int gravity = -1;

        public AlertParams(Context context) {
            this.context = context;
            cancelable = true;
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void apply(DmAlertController dialog) {
            // view is used as a custom title and replaces title and icon; the body view is
            // customView.
            if (view != null) {
                dialog.setCustomTitle(view);
            } else {
                if (title != null) {
                    dialog.setTitle(title);
                }

                // Both icon forms may be passed. With iconId 0 and a drawable, setupTitle shows
                // the drawable, because only iconId > 0 outranks it.
                if (icon != null) {
                    dialog.setIcon(icon);
                }
                if (iconId >= 0) {
                    dialog.setIcon(iconId);
                }
            }

            if (message != null) {
                dialog.setMessage(message);
            }
            // Always passed; the default -1 keeps the layout's gravity.
            dialog.setMessageGravity(gravity);

            // A button is added only when its text is non-null. A null listener then leaves no
            // Message, so a click just dismisses.
            if (positiveButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,
                        positiveButtonText, positiveButtonListener, null);
            }

            if (negativeButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,
                        negativeButtonText, negativeButtonListener, null);
            }

            if (neutralButtonText != null) {
                dialog.setButton(DialogInterface.BUTTON_NEUTRAL,
                        neutralButtonText, neutralButtonListener, null);
            }

            if (forceInverseBackground) {
                dialog.setInverseBackground(true);
            }

            // For a list, the client can either supply an array of items or an
            // adapter or a cursor
            if ((items != null) || (cursor != null) || (adapter != null)) {
                createListView(dialog);
            }

            if (customView != null) {
                if (viewPaddingSpecified) {
                    dialog.setViewWithPadding(customView, viewPaddingLeft,
                            viewPaddingTop, viewPaddingRight, viewPaddingBottom);
                } else {
                    dialog.setView(customView);
                }
            }
        }

        /**
         * Picks an adapter from the choice mode and data source and wires click handling. It hands
         * the adapter and checkedItem to the controller without setting the adapter on the list.
         */
        private void createListView(final DmAlertController dialog) {
            // The root of dm_custom_select_dialog must be a RecycleListView, or this cast throws
            // ClassCastException.
            final RecycleListView listView = (RecycleListView) inflater
                    .inflate(R.layout.dm_custom_select_dialog, null);
            ListAdapter adapter;
            int layout;
            if (isMultiChoice) {
                if (cursor == null) {
                    adapter = new ArrayAdapter<CharSequence>(context,
                            R.layout.dm_custom_select_dialog_multichoice,
                            android.R.id.text1, items) {
                        @Override
                        public View getView(int position, View convertView,
                                            ViewGroup parent) {
                            // Each time a row view is built, checkedItems marks it checked. Only
                            // true is applied, so this never unchecks a row.
                            View view = super.getView(position, convertView,
                                    parent);
                            if (checkedItems != null) {
                                // checkedItems must have at least as many entries as items, or
                                // indexing throws ArrayIndexOutOfBoundsException.
                                boolean isItemChecked = checkedItems[position];
                                if (isItemChecked) {
                                    listView.setItemChecked(position, true);
                                }
                            }
                            return view;
                        }
                    };
                } else {
                    adapter = new CursorAdapter(context, cursor, false) {
                        private final int labelColumnIndex;
                        private final int checkedColumnIndex;

                        {
                            // This initializer runs after the CursorAdapter constructor, so
                            // getCursor returns the cursor passed in. A missing column throws
                            // IllegalArgumentException.
                            final Cursor innerCursor = getCursor();
                            labelColumnIndex = innerCursor
                                    .getColumnIndexOrThrow(labelColumn);
                            checkedColumnIndex = innerCursor
                                    .getColumnIndexOrThrow(isCheckedColumn);
                        }

                        @Override
                        public void bindView(View view, Context context,
                                             Cursor cursor) {
                            ((CheckedTextView) view
                                    .findViewById(android.R.id.text1))
                                    .setText(cursor
                                            .getString(labelColumnIndex));
                            // A row is checked only when its column holds exactly 1.
                            listView.setItemChecked(cursor.getPosition(),
                                    cursor.getInt(checkedColumnIndex) == 1);
                        }

                        @Override
                        public View newView(Context context, Cursor cursor,
                                            ViewGroup parent) {
                            return inflater
                                    .inflate(
                                            R.layout.dm_custom_select_dialog_multichoice,
                                            parent, false);
                        }
                    };
                }
            } else {
                layout = isSingleChoice ? R.layout.dm_custome_select_dialog_singlechoice
                        : R.layout.dm_custom_select_dialog_item;
                if (cursor == null) {
                    // A caller-supplied adapter is used only here, in the non-multi-choice case
                    // without a cursor.
                    adapter = (this.adapter != null) ? this.adapter
                            : new ArrayAdapter<CharSequence>(context, layout,
                            android.R.id.text1, items);
                } else {
                    // Shows labelColumn from each cursor row in text1 of the chosen layout.
                    adapter = new SimpleCursorAdapter(context, layout, cursor,
                            new String[]{labelColumn},
                            new int[]{android.R.id.text1});
                }
            }

            if (this.onPrepareListViewListener != null) {
                this.onPrepareListViewListener.onPrepareListView(listView);
            }

            /*
             * Don't directly set the adapter on the ListView as we might want
			 * to add a footer/header to the ListView first.
			 */
            dialog.adapter = adapter;
            dialog.checkedItem = checkedItem;

            if (onClickListener != null) {
                // onClickListener takes precedence over onMultiChoiceClickListener. After it runs,
                // the dialog is dismissed unless it is single choice, so a single-choice pick
                // keeps the dialog open.
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View v,
                                            int position, long id) {
                        onClickListener.onClick(dialog.dialogInterface,
                                position);
                        if (!isSingleChoice) {
                            dialog.dialogInterface.dismiss();
                        }
                    }
                });
            } else if (onMultiChoiceClickListener != null) {
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView parent, View v,
                                            int position, long id) {
                        // Writes the new state into the caller's checkedItems array in place,
                        // before the listener reads it.
                        if (checkedItems != null) {
                            checkedItems[position] = listView
                                    .isItemChecked(position);
                        }
                        onMultiChoiceClickListener.onClick(
                                dialog.dialogInterface, position,
                                listView.isItemChecked(position));
                    }
                });
            }

            if (onItemSelectedListener != null) {
                listView.setOnItemSelectedListener(onItemSelectedListener);
            }

            if (isSingleChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            } else if (isMultiChoice) {
                listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            }
            // The list is handed to the controller, whose setupContent attaches it when there is
            // no message.
            listView.recycleOnMeasure = recycleOnMeasure;
            dialog.listView = listView;
        }

        public interface OnPrepareListViewListener {
            public void onPrepareListView(ListView listView);
        }
    }
}
