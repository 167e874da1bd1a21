/*
 * Renders contacts as list rows, reusing recycled rows through a view holder. A contact with no
 * contactId in group "4" shows its number and an invite label. One with no contactId in group "3"
 * shows status, type and number. Every other contact shows type plus either its status or
 * "Typing..." when typingStatus is 2. messageStatus picks a tick icon, a positive unreadCount
 * shows a badge, and the photo comes from ImageLoader when profilePhoto is set, otherwise from an
 * avatar resource.
 */
package com.quarinia.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quarinia.R;
import com.quarinia.model.Contact;
import com.quarinia.util.BitmapUtils;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ImageLoader;

import java.util.List;

/**
 * List adapter for contacts
 */
@SuppressWarnings("deprecation")
public final class ContactAdapter extends ArrayAdapter<Contact> {

    Context context;
    ImageLoader imageLoader;
    public SparseBooleanArray selectedItems;

    public ContactAdapter(Context context, List<Contact> objects) {
        // Resource 0 is never inflated by ArrayAdapter because getView is overridden and inflates
        // contact_item_layout itself.
        super(context, 0, objects);
        this.context = context;
        imageLoader = new ImageLoader(context);
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Contact contact = getItem(position);
        ContactViewHolder holder;
        // Without a recycled row, one is inflated and its views are cached in a holder tag;
        // otherwise the cached holder is reused, and each field below is reset to avoid showing
        // the previous contact's data.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.contact_item_layout, parent, false);
            holder = new ContactViewHolder();

            // Set the views to the ContactViewHolder
            holder.nameText = (TextView) convertView.findViewById(R.id.tvUserName);
            holder.typeText = (TextView) convertView.findViewById(R.id.tvUserType);
            holder.statusText = (TextView) convertView.findViewById(R.id.tvUserStatus);
            holder.mobileNoText = (TextView) convertView.findViewById(R.id.tvUserMobileNo);
            holder.inviteText = (TextView) convertView.findViewById(R.id.tvUserInvite);
            holder.photo = (ImageView) convertView.findViewById(R.id.ivUserProfilePhoto);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.ivChatStatus);
            holder.unreadCountText = (TextView) convertView.findViewById(R.id.tvUnreadCount);
            convertView.setTag(holder);
        } else {
            holder = (ContactViewHolder) convertView.getTag();
        }
        holder.nameText.setText(contact.name);
        // contactId is tested first, so a contact with an id never takes either null branch
        // whatever its group. A null id in group "4" shows only name, number and the invite label.
        if(contact.contactId == null && contact.group.equals("4")) {
            holder.mobileNoText.setText(contact.mobileNo);
            holder.typeText.setVisibility(View.GONE);
            holder.statusText.setVisibility(View.GONE);
            holder.mobileNoText.setVisibility(View.VISIBLE);
            holder.inviteText.setVisibility(View.VISIBLE);
        } else {
            // A null id in group "3" shows status, type and number; the status colour is reset to
            // grey in case the recycled row last showed green "Typing...".
            if (contact.contactId == null && contact.group.equals("3")){
                holder.statusText.setText(contact.status);
                holder.statusText.setTextColor(Color.parseColor("#c5c5c5"));
                holder.typeText.setText(contact.type);
                holder.mobileNoText.setText(contact.mobileNo);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.mobileNoText.setVisibility(View.VISIBLE);
            } else {
                // typingStatus 2 replaces the status with green "Typing..."; any other value shows
                // the stored status in grey.
                if(contact.typingStatus == 2) {
                    holder.statusText.setText("Typing...");
                    holder.statusText.setTextColor(Color.parseColor("#009900"));
                } else {
                    holder.statusText.setText(contact.status);
                    holder.statusText.setTextColor(Color.parseColor("#c5c5c5"));
                }
                holder.typeText.setText(contact.type);
                holder.typeText.setVisibility(View.VISIBLE);
                holder.statusText.setVisibility(View.VISIBLE);
                holder.mobileNoText.setVisibility(View.GONE);
            }
            // Every row that is not an uninvited group "4" entry hides the invite label.
            holder.inviteText.setVisibility(View.GONE);
        }
        // Codes "0" to "3" map to not sent, sent, delivered and read icons; a null or empty status
        // hides the icon.
        if (contact.messageStatus != null && !contact.messageStatus.equals("")) {
            if (contact.messageStatus.equals("0")) {
                // Not sent
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.emoji_recent);
            } else if (contact.messageStatus.equals("1")) {
                // Sent
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.message_got_receipt_from_server);
            } else if (contact.messageStatus.equals("2")) {
                // Delivered
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.delivered);
            } else if (contact.messageStatus.equals("3")) {
                // Read
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.read);
            }
        } else holder.statusIcon.setVisibility(View.GONE);

        if (contact.unreadCount > 0) {
            holder.unreadCountText.setVisibility(View.VISIBLE);
            // The empty-string concatenation turns the int count into text; a count of 3 shows
            // "3".
            holder.unreadCountText.setText(""+contact.unreadCount);
        } else holder.unreadCountText.setVisibility(View.GONE);

        // The path is trimmed before the test, so a whitespace-only profilePhoto falls back to the
        // local avatar.
        if (contact.profilePhoto != null && contact.profilePhoto.trim().length() > 0) {
            // Group "1" selects the group avatar as the loader's placeholder; every other group
            // uses the contact avatar.
            if(contact.group.equals("1"))
                imageLoader.displayImage(DateTimeUtil.imageUrl+contact.profilePhoto, holder.photo, R.drawable.avatar_group, 1, 64);
            else
                imageLoader.displayImage(DateTimeUtil.imageUrl+contact.profilePhoto, holder.photo, R.drawable.avatar_contact, 1, 64);
        }
        else {
            // With no photo, the avatar resource is decoded on each call and passed to
            // BitmapUtils.getRoundedBitmap with the same 64 given to the loader.
            if(contact.group.equals("1"))
                holder.photo.setImageBitmap(BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_group), 64));
            else
                holder.photo.setImageBitmap(BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_contact), 64));
        }

        return convertView;
    }

    /**
     * Contact view holder for holding contact item's views.
     */
    final class ContactViewHolder {
        TextView nameText, statusText, inviteText, mobileNoText, typeText, unreadCountText;
        ImageView photo, statusIcon;
    }
}
