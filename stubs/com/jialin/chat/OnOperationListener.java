package com.jialin.chat;

/**
 * Stand-in for the chat UI library's com.jialin.chat.OnOperationListener (not served): what the
 * MessageInputToolBox hands to its screen.
 */
public interface OnOperationListener {

    /** The typed text, when the send button is pressed. */
    void send(String content);

    /** A chosen face. */
    void selectedFace(String content);

    /** The index of the pressed function button, in the order given to setFunctionData. */
    void selectedFuncation(int index);
}
