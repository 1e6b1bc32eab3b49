/*
 * Turns the tag markup that the plugin writes (hex colours such as <#FF5555>, <bold>,
 * <gradient:...>, <underlined>, newlines) into Adventure components through MiniMessage.
 */
package com.dradevan.ban.util;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

public final class TextUtil {

    private TextUtil() {
    }

    public static Component parse(String text) {
        return MiniMessage.miniMessage().deserialize(text);
    }

    /**
     * For item names, lore and menu titles: the client shows item text in italics by default, so
     * italic is turned off wherever the markup does not set it.
     */
    public static Component parseGui(String text) {
        return parse(text).decorationIfAbsent(TextDecoration.ITALIC, TextDecoration.State.FALSE);
    }
}
