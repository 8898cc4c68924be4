/*
 * Shows the user's registered devices, marks the row for the device the app runs on, and lets a
 * long press revoke a device after confirmation. getView builds each row from the Device at its
 * index and installs a long-click listener. That listener and the dialog callbacks set the shared
 * selecting and selectedPosition fields and call notifyDataSetChanged, so the next getView pass
 * repaints the chosen row as highlighted or plain. A confirmed revoke hands the device id to the
 * DeviceIdCallback given at construction and logs an analytics event.
 */
package adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import io.id123.responderid.R;

import java.text.ParseException;
import java.util.ArrayList;

import analytics.Analytics;
import app.common.AppDialogs;
import app.common.DateFormatter;
import app.common.DeviceIdProvider;
import app.common.DialogCallback;
import unlink.DeviceIdCallback;
import organizations.Organization;
import model.Device;

public class DeviceListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Index of the row whose revoke dialog is open; it only matters while selecting is true.
     */
    private int selectedPosition;
    private boolean selecting = false;
    private final LayoutInflater inflater;
    /**
     * Held by reference, so changes the caller makes to this list show up after
     * notifyDataSetChanged.
     */
    private ArrayList<Device> devices;
    /**
     * Receives the id of a device the user confirmed to revoke; the adapter itself never removes
     * the entry from devices.
     */
    private final DeviceIdCallback deviceRemover;

    public DeviceListAdapter(Context context, ArrayList<Device> devices, DeviceIdCallback deviceRemover) {
        this.context = context;
        this.devices = devices;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.deviceRemover = deviceRemover;
    }

    @Override
    public int getCount() {
        return devices.size();
    }

    @Override
    public Object getItem(int position) {
        return devices.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call and convertView is never reused, which is what the
        // ViewHolder suppression covers. The holder is stored as the tag and read back, which
        // gives the same object.
        DeviceViewHolder holder = new DeviceViewHolder();
        convertView = this.inflater.inflate(R.layout.list_item_my_device, parent, false);
        holder.parentLayout = convertView.findViewById(R.id.device_linear_parent);
        holder.backgroundView = convertView.findViewById(R.id.view_bg);
        holder.icon = convertView.findViewById(R.id.device_icon);
        holder.name = convertView.findViewById(R.id.device_name);
        holder.currentLabel = convertView.findViewById(R.id.current_device);
        holder.registeredText = convertView.findViewById(R.id.device_on_registered);
        convertView.setTag(holder);
        holder = (DeviceViewHolder) convertView.getTag();
        // Device id of the current install, compared case-insensitively below. An entry with a
        // null id counts as another device, since equalsIgnoreCase returns false for null.
        String UUID = new DeviceIdProvider().getDeviceId(context);
        // Mark the entry that belongs to this device
        if (UUID.equalsIgnoreCase(devices.get(position).getDeviceId())) {
            holder.name.setText(devices.get(position).getName());
            holder.currentLabel.setVisibility(View.VISIBLE);
        } else {
            holder.name.setText(devices.get(position).getName());
            holder.currentLabel.setVisibility(View.GONE);
        }
        // Platform "android" in any case gives the Android icon, any other non-null value gives
        // the Apple icon, and a null platform leaves the layout's default image.
        if (devices.get(position).getPlatform() != null && devices.get(position).getPlatform().equalsIgnoreCase("android")) {
            holder.icon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_android_svg, null));
        } else if (devices.get(position).getPlatform() != null) {
            holder.icon.setImageDrawable(VectorDrawableCompat.create(context.getResources(), R.drawable.ic_apple_svg, null));
        }
        // If the registered date fails to parse, the stack trace is printed and the row keeps the
        // layout's default text.
        try {
            String registeredText = context.getResources().getString(R.string.registered) + " " +
                    new DateFormatter().formatRegisteredDate(devices.get(position).getRegisteredDate());
            holder.registeredText.setText(registeredText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        holder.parentLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // The selection is set before the dialog opens, so the refresh highlights this row
                // while the dialog is shown. position is the index captured when this row was
                // bound.
                selecting = true;
                selectedPosition = position;
                notifyDataSetChanged();
                new AppDialogs(context, context.getResources().getString(R.string.confirmed_required_revoke),
                        context.getResources().getString(R.string.are_you_sure_you_want_to_link),
                        context.getResources().getString(R.string.yes_continue),
                        context.getResources().getString(android.R.string.cancel),
                        new DialogCallback() {
                            @Override
                            public void onTextEntered(CharSequence input) {

                            }

                            @Override
                            public void onOptionSelected(int which, String subject, String message, Organization organization) {

                            }

                            @Override
                            public void onPositiveButton() {
                                // The selection is cleared and the list refreshed before the
                                // callback runs. Any exception from the lookup, the callback or
                                // the logging is printed and swallowed, so the dialog closes
                                // without further feedback.
                                try {
                                    selecting = false;
                                    notifyDataSetChanged();
                                    String revokedDeviceId = devices.get(position).getDeviceId();
                                    deviceRemover.onDeviceIdReceived(revokedDeviceId);
                                    // The logged id is the id of the revoked device.
                                    Analytics.logEvent(Analytics.DEVICE_REVOKED, "device-id", revokedDeviceId);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onNegativeButton() {
                                // Cancelling only clears the highlight; nothing is sent.
                                selecting = false;
                                notifyDataSetChanged();
                            }
                        });
                return true;
            }
        });
        // Highlight the row whose revoke dialog is open
        if (selecting && position == selectedPosition) {
            holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.sky_cyn_blue));
            holder.backgroundView.setVisibility(View.VISIBLE);
        } else {
            holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
            holder.backgroundView.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Caches the row's views for a single getView call, since every row is newly inflated.
     */
    private class DeviceViewHolder {
        LinearLayout parentLayout;
        ImageView icon;
        TextView name;
        TextView registeredText;
        TextView currentLabel;
        View backgroundView;
    }
}
