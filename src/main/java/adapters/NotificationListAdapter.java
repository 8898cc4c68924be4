/*
 * Lists notifications, marks unread ones with a dot, and lets the user open or archive them.
 * getView reuses row views through a holder kept in the tag and sets the listeners per row. A tap
 * cancels the matching system notification. Online, it either marks the notification read, through
 * the NotificationListener and a server request, or opens its content. Offline, it marks the
 * notification read in the local DashboardDatabase and opens the content at once. A long press
 * highlights the row through the shared selecting and selectedPosition fields and asks for
 * confirmation before sending an "archive" request through NotificationArchiver.
 */
package adapters;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.fragments.NotificationDetailFragment;

import io.id123.responderid.R;

import java.util.ArrayList;

import app.common.AppDialogs;
import app.common.AppUtils;
import app.common.DateFormatter;
import app.common.DialogCallback;

import app.auth.AuthView;
import app.db.DashboardDatabase;
import app.notification.NotificationArchiver;
import app.notification.NotificationListener;

import prefs.SharedPreferenceData;
import organizations.Organization;
import app.notification.model.Notification;

public class NotificationListAdapter extends BaseAdapter {

    private final Context context;
    /**
     * Index of the last long-pressed row; it stays set after the dialog closes, while selecting
     * tells whether the highlight is active.
     */
    private int selectedPosition;
    private boolean selecting = false;
    private final SharedPreferenceData prefs;
    private final AuthView authProvider;
    private DashboardDatabase notificationStore;
    private final LayoutInflater inflater;
    private final NotificationArchiver requestHelper;
    private final ArrayList<Notification> notifications;
    private final NotificationListener readMarker;
    public NotificationListAdapter(Context context, ArrayList<Notification> items, AuthView provider, NotificationListener readMarker) {
        this.context = context;
        this.notifications = items;
        this.authProvider = provider;
        this.readMarker = readMarker;
        this.prefs = new SharedPreferenceData();
        // Used here only for the offline read update in onNotificationClick.
        this.notificationStore = new DashboardDatabase(context);
        this.requestHelper = new NotificationArchiver();
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    @Override
    public int getCount() {
        return notifications.size();
    }

    @Override
    public Object getItem(int position){
        return notifications.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // Reused rows keep their holder in the tag, so every view below is written on each bind to
        // avoid showing a previous notification's data.
        NotificationViewHolder holder = new NotificationViewHolder();
        if(convertView == null) {
            convertView = this.inflater.inflate(R.layout.list_item_notification_data, parent, false);
            holder.parentLayout = convertView.findViewById(R.id.linear_noti_item_parent);
            holder.instituteName = convertView.findViewById(R.id.institute_name);
            holder.dateText = convertView.findViewById(R.id.date_of_notification);
            holder.messageText = convertView.findViewById(R.id.notification_message);
            holder.dotImage = convertView.findViewById(R.id.dot_image);
            convertView.setTag(holder);
        } else{
            holder = (NotificationViewHolder) convertView.getTag();
        }
        holder.instituteName.setText(notifications.get(position).getInstituteName());
        try {
            String date = new DateFormatter().formatNotificationDate(notifications.get(position).getDate());
            holder.dateText.setText(date);
        } catch (Exception e) {
            // Clearing the date on failure stops a reused row from keeping another notification's
            // date.
            holder.dateText.setText("");
            e.printStackTrace();
        }
        holder.messageText.setText(notifications.get(position).getMessage());
        // Boolean.parseBoolean is true only for "true" in any case, so a null or other status
        // counts as unread and shows the theme dot.
        if(Boolean.parseBoolean(notifications.get(position).getReadStatus())) {
            holder.dotImage.setImageResource(R.drawable.ic_dot_for_notification_white);
        } else{
            holder.dotImage.setImageResource(R.drawable.ic_responder_dot_theme);
        }
        holder.parentLayout.setOnClickListener(v -> onNotificationClick(position, v));
        // confirmArchive returns true, which consumes the long press so the click listener is not
        // also fired.
        holder.parentLayout.setOnLongClickListener(v -> confirmArchive(position, v));
        // Every other row is set back to white, which matters because row views are reused.
        if(selecting && position == selectedPosition){
            holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.red_light));
        } else {
            holder.parentLayout.setBackgroundColor(context.getResources().getColor(R.color.white));
        }
        return convertView;
    }

    /**
     * Highlights the row first so it stays marked while the dialog is open. Confirming sends
     * "archive" with the notification id, the stored user and device tokens and the current
     * timestamp; the row is not removed from notifications here.
     */
    private boolean confirmArchive(final int position, View view) {
        selecting = true;
        selectedPosition = position;
        notifyDataSetChanged();
        new AppDialogs(context, context.getResources().getString(R.string.confirmed_required_revoke),
                context.getResources().getString(R.string.are_you_sure_you_want_to_archive_this_notification),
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
                        // Exceptions from building or sending the request are printed and
                        // swallowed after the highlight has been cleared.
                        try {
                            selecting = false;
                            notifyDataSetChanged();
                            String version = AppUtils.getVersionString(context, false);
                            sendNotificationRequest(version, context.getResources().getString(R.string.app_type),
                                    notifications.get(position).getNotificationId(), prefs.getString(context, "USER_TOKEN"),
                                    prefs.getString(context, "DEVICE_TOKEN"), "archive", new DateFormatter().getCurrentTimestamp());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onNegativeButton() {
                        selecting = false;
                        notifyDataSetChanged();
                    }
                });
        return true;
    }

    /**
     * Online and unread: the notification is only marked read, through readMarker and a "read"
     * request, and nothing opens. Online and already read: the content opens. Offline: it is
     * marked read in the database and opens on the same tap.
     */
    private void onNotificationClick(int position, View view) {
        String input = notifications.get(position).getNotificationId();
        // The system notification id is built from the first four digits of the notification id
        input = input.replaceAll("[^\\d]", "");
        // Precondition: the id must contain at least four digits, or substring throws. Example:
        // "n-12-3456" keeps "123456" and gives nid 1234.
        int nid = Integer.parseInt (input.substring(0,4));
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, and the cancel is then skipped.
        if (notificationManager != null) {
            notificationManager.cancel(nid);
        }
        if(AppUtils.isNetworkConnected(context)){
            if(!Boolean.parseBoolean(notifications.get(position).getReadStatus())) {
                this.readMarker.handleResponse(notifications.get(position));
                String version = AppUtils.getVersionString(context, false);
                this.sendNotificationRequest(version, context.getResources().getString(R.string.app_type),
                        notifications.get(position).getNotificationId(), this.prefs.getString(context, "USER_TOKEN"),
                        this.prefs.getString(context, "DEVICE_TOKEN"), "read", new DateFormatter().getCurrentTimestamp());
            }
            else {
                // Content opens in the browser only when a URL is present and the action type
                // equals "view_in_browser" in any case; otherwise the detail fragment is shown for
                // this notification.
                if (!AppUtils.isEmptyOrNull(notifications.get(position).getUrl()) &&
                        notifications.get(position).getActionType().equalsIgnoreCase("view_in_browser")) {
                    AppUtils.openUrl(context, notifications.get(position).getUrl());
                } else {
                    AppUtils.replaceFragmentNotification(context, new NotificationDetailFragment(), new Bundle(),
                            notifications.get(position), "Notification");
                }
            }
        } else {
            // Offline: mark as read locally only
            notificationStore.updateNotificationReadLocal(notifications.get(position), "true");
            if (!AppUtils.isEmptyOrNull(notifications.get(position).getUrl()) &&
                    notifications.get(position).getActionType().equalsIgnoreCase("view_in_browser")) {
                AppUtils.openUrl(context, notifications.get(position).getUrl());
            } else {
                AppUtils.replaceFragmentNotification(context, new NotificationDetailFragment(), new Bundle(),
                        notifications.get(position), "Notification");
            }
        }
    }

    /**
     * The notification id arrives in the cardSerialNumber parameter, and the saved default region
     * is read at send time.
     */
    private void sendNotificationRequest(String version, String type, String cardSerialNumber,
                                         String userToken, String pushToken,
                                         String request, String readTime) {
        requestHelper.updateNotification("YOUR_APP_ID", version, type, cardSerialNumber, userToken, pushToken, request, readTime, authProvider, prefs.getString(context, "DEFAULT_REGION"));
    }

    /**
     * Returns 0 before any long press, the field's default value.
     */
    public int getSelectedPosition() {
        return selectedPosition;
    }

    private class NotificationViewHolder {
        LinearLayout parentLayout;
        TextView instituteName;
        TextView dateText;
        TextView messageText;
        ImageView dotImage;
    }


}
