/*
 * Backs a picker list whose rows show an icon and label from each PickerItem. The row whose text
 * equals the localized "remove profile photo" string is colored dark pink. Each row's content
 * description is its label followed by the button string.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.common.PickerItem;

import io.id123.responderid.R;

import java.util.ArrayList;

public class SelectPickerAdapter extends ArrayAdapter<PickerItem> {


    private ArrayList<PickerItem> items;

    public SelectPickerAdapter(Context context, ArrayList<PickerItem> items) {
        super(context, 0, items);
        this.items = items;
        
    }

    @Override
    public PickerItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) getContext().
                getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent, so the row XML root's layout params are dropped, and a new view
        // is built on every call.
        View view = inflater.inflate(R.layout.item_select_picker, null);
        try {
            ImageView img = (ImageView) view.findViewById(R.id.icon);
            TextView tv = (TextView) view.findViewById(R.id.name);
            RelativeLayout root_layout = (RelativeLayout) view.findViewById(R.id.root_layout);
            img.setImageDrawable(items.get(position).getIcon());
            tv.setText(items.get(position).getLabel());
            // Matching is by shown text, case ignored, so any item whose label equals that string
            // is colored, wherever it sits.
            if(tv.getText().toString().equalsIgnoreCase(view.getResources().getString(R.string.remove_profile_photo))){
                tv.setTextColor(view.getResources().getColor(R.color.dark_pink));
            }
            root_layout.setContentDescription(items.get(position).getLabel() + getContext().getString(R.string.button));
        } catch (Exception e) {
        }
        return view;
    }
}
