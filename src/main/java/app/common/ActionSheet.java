package app.common;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import io.id123.responderid.R;

/**
 * A sheet that slides up from the bottom of the screen with one row per option of the adapter and
 * a Cancel row below them. A tap on an option goes to the listener, which closes the sheet itself;
 * Cancel, Back and a tap outside just close it.
 */
public class ActionSheet extends Dialog {
    private ListView listView;
    private AdapterView.OnItemClickListener itemClickListener;

    public ActionSheet(Activity activity, ListAdapter adapter, AdapterView.OnItemClickListener listener) {
        super(activity);
        this.itemClickListener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        int padding = AppUtils.dpToPx(activity, 8);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        listView = new ListView(activity);
        listView.setBackgroundColor(activity.getResources().getColor(R.color.white_invert_gray));
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(parent, view, position, id);
            }
        });
        root.addView(listView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView cancel = new TextView(activity);
        cancel.setText(activity.getResources().getString(R.string.cancel));
        cancel.setGravity(Gravity.CENTER);
        cancel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        cancel.setTextColor(activity.getResources().getColor(R.color.ada_blue_color_contrast_4_5));
        cancel.setBackgroundColor(activity.getResources().getColor(R.color.white_invert_gray));
        cancel.setPadding(padding, padding * 2, padding, padding * 2);
        cancel.setContentDescription(activity.getResources().getString(R.string.cancel)
                + activity.getResources().getString(R.string.button));
        cancel.setOnClickListener(v -> dismiss());
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        cancelParams.topMargin = padding;
        root.addView(cancel, cancelParams);

        setContentView(root);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.BOTTOM);
            window.setWindowAnimations(R.style.DialogStyle);
        }
    }

    /**
     * Lets go of the adapter and the listener once the sheet has been closed, so the activity and
     * the caller's objects are not kept alive by a dismissed sheet.
     */
    public void cleanup() {
        itemClickListener = null;
        if (listView != null) {
            listView.setOnItemClickListener(null);
            listView.setAdapter(null);
            listView = null;
        }
    }
}
