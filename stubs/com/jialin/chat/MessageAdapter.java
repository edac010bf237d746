package com.jialin.chat;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.AbstractList;
import java.util.List;

/**
 * Stand-in for the chat UI library's com.jialin.chat.MessageAdapter (not served): a row per
 * message, its text or its picture, own messages on the right with their status icon.
 */
public class MessageAdapter extends BaseAdapter {
    private final Context context;
    private final List<Message> data;

    // Callers add to getData() without notifying; adding through this view of the list notifies.
    private final List<Message> notifyingData = new AbstractList<Message>() {
        @Override
        public Message get(int index) {
            return data.get(index);
        }

        @Override
        public int size() {
            return data.size();
        }

        @Override
        public void add(int index, Message message) {
            data.add(index, message);
            notifyDataSetChanged();
        }
    };

    public MessageAdapter(Context context, List<Message> data) {
        this.context = context;
        this.data = data;
    }

    public List<Message> getData() {
        return notifyingData;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.chat_message_item, parent, false);
        }
        Message message = data.get(position);
        TextView tvContent = (TextView) row.findViewById(R.id.tvMessageContent);
        ImageView photoImageView = (ImageView) row.findViewById(R.id.photoImageView);
        ImageView ivStatus = (ImageView) row.findViewById(R.id.ivStatus);

        ((LinearLayout) row).setGravity((message.isSend() ? Gravity.RIGHT : Gravity.LEFT)
                | Gravity.CENTER_VERTICAL);

        boolean isPicture = message.getType() == 1 || message.getType() == 3;
        if (isPicture) {
            tvContent.setVisibility(View.GONE);
            photoImageView.setVisibility(View.VISIBLE);
            UrlImageViewHelper.setUrlDrawable(photoImageView, message.getContent(),
                    R.drawable.gallery2);
        } else {
            photoImageView.setVisibility(View.GONE);
            tvContent.setVisibility(View.VISIBLE);
            tvContent.setText(message.getContent());
            tvContent.setBackgroundColor(message.isSend() ? Color.rgb(220, 248, 198)
                    : Color.rgb(238, 238, 238));
        }

        int statusIcon = 0;
        if (message.isSend()) {
            if ("1".equals(message.getStatus())) {
                statusIcon = R.drawable.send1;
            } else if ("2".equals(message.getStatus())) {
                statusIcon = R.drawable.send2;
            } else if ("3".equals(message.getStatus())) {
                statusIcon = R.drawable.msg_state_fail_resend;
            }
        }
        if (statusIcon == 0) {
            ivStatus.setVisibility(View.GONE);
        } else {
            ivStatus.setImageResource(statusIcon);
            ivStatus.setVisibility(View.VISIBLE);
        }
        return row;
    }
}
