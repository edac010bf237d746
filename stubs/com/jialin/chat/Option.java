package com.jialin.chat;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Stand-in for the chat UI library's com.jialin.chat.Option (not served): one function button of
 * the MessageInputToolBox, a name and an icon.
 */
public class Option {
    private final String name;
    private final Drawable icon;

    public Option(Context context, String name, int iconRes) {
        this.name = name;
        this.icon = context.getResources().getDrawable(iconRes);
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return icon;
    }
}
