/*
 * Renders conversation summaries as list rows, reusing recycled rows through a view holder. Each
 * row shows the name and a time label derived from sentOn: "Yesterday", "Today, <time>" or the
 * plain date. It also shows the last message, or "typing..." when typingStatus is 2, plus a tick
 * icon chosen by messageStatus, an unread badge and a profile photo. A conversation with no id in
 * group "4" hides its time and message lines.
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
import com.quarinia.model.Conversation;
import com.quarinia.util.BitmapUtils;
import com.quarinia.util.DateTimeUtil;
import com.quarinia.util.ImageLoader;

import java.util.List;

/**
 * List adapter for conversations
 */
@SuppressWarnings("deprecation")
public final class ConversationAdapter extends ArrayAdapter<Conversation> {

    Context context;
    ImageLoader imageLoader;
    SparseBooleanArray selectedItems;

    public ConversationAdapter(Context context, List<Conversation> objects) {
        // Resource 0 is never used, since getView inflates chat_contact_item_layout itself.
        super(context, 0, objects);
        this.context = context;
        imageLoader = new ImageLoader(context);
        selectedItems = new SparseBooleanArray();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Conversation conversation = getItem(position);
        ConversationViewHolder holder;

        // Rows are recycled, so the holder is created only for new rows; every view below is set
        // again on each call.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            convertView = inflater.inflate(R.layout.chat_contact_item_layout, parent, false);
            holder = new ConversationViewHolder();
            // Set the views to the ConversationViewHolder
            holder.nameText = (TextView) convertView.findViewById(R.id.tvUserName);
            holder.timeText = (TextView) convertView.findViewById(R.id.tvUserConversationTime);
            holder.messageText = (TextView) convertView.findViewById(R.id.tvUserConversation);
            holder.photo = (ImageView) convertView.findViewById(R.id.ivUserProfilePhoto);
            holder.statusIcon = (ImageView) convertView.findViewById(R.id.ivChatStatus);
            holder.unreadCountText = (TextView) convertView.findViewById(R.id.tvUnreadCount);
            convertView.setTag(holder);
        } else {
            holder = (ConversationViewHolder) convertView.getTag();
        }

        holder.nameText.setText(conversation.name);
        // formatDate and getYesterdayDate are called on an instance, while formatTime and
        // getTodayDate are called statically.
        DateTimeUtil dateTimeUtil = new DateTimeUtil();
        String conversationDate = dateTimeUtil.formatDate(conversation.sentOn);
        String conversationTime = DateTimeUtil.formatTime(conversation.sentOn);

        // Yesterday is checked first and shows no time. A sentOn that formats to today's date
        // shows "Today, " plus the formatted time, and any other date shows the date string alone.
        if (dateTimeUtil.getYesterdayDate().equals(conversationDate))
            holder.timeText.setText("Yesterday");
        else if (DateTimeUtil.getTodayDate().equals(conversationDate))
            holder.timeText.setText("Today, "+conversationTime);
        else holder.timeText.setText(conversationDate);

        // A null id in group "4" hides the time and message lines; the label computed above is
        // still set but not shown.
        if(conversation.id == null && conversation.group.equals("4")){
            holder.timeText.setVisibility(View.GONE);
            holder.messageText.setVisibility(View.GONE);
        } else
        {
            // The last message is shown whenever typingStatus is not 2, and also for a null id in
            // group "3" even when it is 2. For example, an id with typingStatus 2 shows green
            // "typing...".
            if((conversation.id == null && conversation.group.equals("3")) || conversation.typingStatus != 2)
            {
                holder.messageText.setText(conversation.lastMessage);
                holder.messageText.setTextColor(Color.parseColor("#c5c5c5"));
            }
            else
            {
                holder.messageText.setText("typing...");
                holder.messageText.setTextColor(Color.parseColor("#009900"));
            }
            // Both lines are made visible again because a recycled row may have hidden them in the
            // group "4" branch.
            holder.timeText.setVisibility(View.VISIBLE);
            holder.messageText.setVisibility(View.VISIBLE);
        }

        // Codes "0" to "3" map to not sent, sent, delivered and read icons; null or empty hides
        // the icon.
        if (conversation.messageStatus != null && !conversation.messageStatus.equals("")) {
            if (conversation.messageStatus.equals("0")) {
                // Not sent
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.emoji_recent);
            } else if (conversation.messageStatus.equals("1")) {
                // Sent
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.message_got_receipt_from_server);
            } else if (conversation.messageStatus.equals("2")) {
                // Delivered
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.delivered);
            } else if (conversation.messageStatus.equals("3")) {
                // Read
                holder.statusIcon.setVisibility(View.VISIBLE);
                holder.statusIcon.setImageResource(R.drawable.read);
            }
        } else holder.statusIcon.setVisibility(View.GONE);

        if (conversation.unreadCount > 0) {
            holder.unreadCountText.setVisibility(View.VISIBLE);
            // Concatenating with "" turns the int count into badge text.
            holder.unreadCountText.setText(""+conversation.unreadCount);
        } else holder.unreadCountText.setVisibility(View.GONE);

        // A trimmed, non-empty profilePhoto is appended to DateTimeUtil.imageUrl and loaded, with
        // the group avatar as placeholder for group "1" and the contact avatar otherwise.
        if (conversation.profilePhoto != null && conversation.profilePhoto.trim().length() > 0) {
            if(conversation.group.equals("1"))
                imageLoader.displayImage(DateTimeUtil.imageUrl+conversation.profilePhoto, holder.photo, R.drawable.avatar_group, 1, 64);
            else
                imageLoader.displayImage(DateTimeUtil.imageUrl+conversation.profilePhoto, holder.photo, R.drawable.avatar_contact, 1, 64);
        }
        else {
            // With no photo, the matching avatar resource is decoded and passed to
            // BitmapUtils.getRoundedBitmap on every call.
            if(conversation.group.equals("1"))
                holder.photo.setImageBitmap(BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_group), 64));
            else
                holder.photo.setImageBitmap(BitmapUtils.getRoundedBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.avatar_contact), 64));
        }
        return convertView;
    }

    /**
     * Conversation view holder for holding conversation item's views.
     */
    final class ConversationViewHolder {
        TextView nameText, timeText, messageText, unreadCountText;
        ImageView photo, statusIcon;
    }
}
