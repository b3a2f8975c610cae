/*
 * The at-mention tag. setContact stores the contact's id, its XML-escaped name and an escaped
 * "@name" alt. getDisplayContent prefers the current name from UserHandler, then the stored name,
 * then the alt text. It escapes backslashes and dollar signs and appends a trailing space.
 */
package me.torrenor.mobilecg.richedit;

import android.text.TextUtils;

import me.torrenor.mobilecg.MainApp;
import me.torrenor.mobilecg.database.entity.DuduContact;
import me.torrenor.mobilecg.handler.UserHandler;
import me.torrenor.mobilecg.util.StringUtil;

public class TagAt extends RichEditTag {

    public static final String ATTR_ID = "id";
    public static final String ATTR_NAME = "name";

    public TagAt() {
        super("at");
    }

    public TagAt setContact(DuduContact contact) {

        // A null contact leaves every attribute unset, and the same tag is still returned.
        if (null != contact) {
            setAttribute(ATTR_ID, contact.getDuduUid());
            setAttribute(ATTR_NAME, StringUtil.escapeXml(contact.getShowName()));
            setAttribute(ATTR_ALT, StringUtil.escapeXml("@" + contact.getShowName()));
        }
        return this;
    }

    @Override
    public String getDisplayContent() {
        String displayName = getAttribute(ATTR_NAME);
        String result = !TextUtils.isEmpty(displayName) ? "@" + StringUtil.unescapeXml(displayName) : super.getDisplayContent();

        // 获取最新的显示名称
        String id = getAttribute(ATTR_ID);
        // Whenever the lookup by id finds a contact, its current show name replaces the stored
        // one. That name is used raw, not unescaped.
        DuduContact duduContact = UserHandler.getInstance_(MainApp.getInstance()).getUserInfo(id);

        if (duduContact != null) {
            StringBuilder d = new StringBuilder();
            d.append('@').append(duduContact.getShowName());
            result = d.toString();
        }

        // 转义
        StringBuilder sb = new StringBuilder();
        // Each backslash becomes two backslashes and each $ becomes \$, so @A$b turns into @A\$b.
        // AtSpan strips these escapes again before drawing.
        for (int i = 0; i < result.length(); i++) {
            char c = result.charAt(i);

            if (c == '\\') {
                sb.append("\\\\");
                continue;
            }

            if (c == '$') {
                sb.append("\\$");
                continue;
            }

            sb.append(c);
        }
        result = sb.toString();

        // 加空格
        return result + " ";
    }
}
