package com.jialin.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Stand-in for the chat UI library's com.jialin.chat.MessageInputToolBox (not served): the text
 * field with its send button, a face button, and a panel of function buttons opened by "+".
 */
public class MessageInputToolBox extends LinearLayout {
    public View faceButton;
    private EditText messageEditText;
    private LinearLayout functionLayout;
    private OnOperationListener onOperationListener;

    public MessageInputToolBox(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.message_input_tool_box, this, true);
        faceButton = findViewById(R.id.btnToolBoxFace);
        messageEditText = (EditText) findViewById(R.id.txtToolBoxMessage);
        functionLayout = (LinearLayout) findViewById(R.id.layoutToolBoxFunction);

        findViewById(R.id.btnToolBoxSend).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = messageEditText.getText().toString();
                if (content.trim().length() == 0 || onOperationListener == null) {
                    return;
                }
                messageEditText.setText("");
                onOperationListener.send(content);
            }
        });
        findViewById(R.id.btnToolBoxMore).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                functionLayout.setVisibility(functionLayout.getVisibility() == VISIBLE ? GONE
                        : VISIBLE);
            }
        });
    }

    public EditText getMessageEditText() {
        return messageEditText;
    }

    public void setOnOperationListener(OnOperationListener listener) {
        onOperationListener = listener;
    }

    /** One button per option; pressing the i-th calls selectedFuncation(i). */
    public void setFunctionData(List<Option> options) {
        functionLayout.removeAllViews();
        for (int i = 0; i < options.size(); i++) {
            final int index = i;
            Option option = options.get(i);
            Button button = new Button(getContext());
            button.setText(option.getName());
            button.setCompoundDrawablesWithIntrinsicBounds(null, option.getIcon(), null, null);
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    hide();
                    if (onOperationListener != null) {
                        onOperationListener.selectedFuncation(index);
                    }
                }
            });
            functionLayout.addView(button);
        }
    }

    /** Closes the function panel. */
    public void hide() {
        functionLayout.setVisibility(GONE);
    }
}
