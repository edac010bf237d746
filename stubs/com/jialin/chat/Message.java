package com.jialin.chat;

import java.util.Date;

/**
 * Stand-in for the chat UI library's com.jialin.chat.Message (not served): one chat message as
 * the MessageAdapter shows it. type: 0 text, 1 photo, 2 face, 3 video; content: the text, or the
 * file: or http: address of the picture; status: "1" sent, "2" read, "3" failed.
 */
public class Message {
    private final int type;
    private final int state;
    private final String content;
    private final boolean isSend;
    private final boolean sendSucces;
    private final Date time;
    private final String status;

    public Message(int type, int state, String content, boolean isSend, boolean sendSucces,
            Date time, String status) {
        this.type = type;
        this.state = state;
        this.content = content;
        this.isSend = isSend;
        this.sendSucces = sendSucces;
        this.time = time;
        this.status = status;
    }

    public int getType() {
        return type;
    }

    public String getContent() {
        return content;
    }

    /** Whether this user sent it (shown on the right). */
    public boolean isSend() {
        return isSend;
    }

    public String getStatus() {
        return status;
    }
}
