/*
 * Models one self-closing rich-text tag, such as an at-mention, as a tag name plus an attribute
 * map, and converts between that model and XML text. parseText finds self-closing tags in a string
 * with a regex and parses each match through parseXmlNode. It records where each match sat through
 * start and length. createTag picks TagAt for the name at. getXml writes the tag back out, and
 * getDisplayContent returns the alt attribute unescaped.
 */
package me.torrenor.mobilecg.richedit;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.torrenor.mobilecg.util.StringUtil;
import me.torrenor.mobilecg.util.Utils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class RichEditTag {

    public static final String ATTR_ALT = "alt";

    private String tagName;// 标签名
    private Map<String, String> attrs;// 属性
    /**
     * Offset and character count of this tag's match within the text given to parseText. Both stay
     * 0 for tags built any other way.
     */
    private int start;
    private int length;

    public RichEditTag(String tagName) {
        this.tagName = tagName;
        this.attrs = new HashMap<String, String>();
    }

    /**
     * 设置属性
     *
     * @param name
     * @param value
     */
    public void setAttribute(String name, String value) {
        // A repeated name overwrites the earlier value, so the last one wins.
        this.attrs.put(name, value);
    }

    /**
     * 获得属性
     *
     * @param name
     * @return
     */
    public String getAttribute(String name) {
        return attrs.get(name);
    }

    /**
     * 获得标签的xml
     *
     * @return
     */
    public String getXml() {
        // Values are written verbatim between quotes with no escaping here. Attribute order
        // follows HashMap iteration and is not fixed. An at tag holding only id=1 yields <at
        // id="1" />, and a tag with no attributes yields <at />.
        StringBuilder xml = new StringBuilder();
        xml.append("<").append(this.tagName).append(' ');
        Set<Map.Entry<String, String>> attrEntrys = attrs.entrySet();
        for (Map.Entry<String, String> entry : attrEntrys) {
            xml.append(entry.getKey()).append("=");
            xml.append('"');
            xml.append(entry.getValue());
            xml.append('"');
            xml.append(' ');
        }
        xml.append("/>");
        return xml.toString();
    }

    @Override
    public String toString() {
        return getXml();
    }

    public String getDisplayContent() {
        return StringUtil.unescapeXml(getAttribute(ATTR_ALT));
    }

    /****************************************************************************
     * 分析  字符串
     ****************************************************************************/

    public static RichEditTag parseXmlNode(String xmlnode) {
        // Only the first start tag creates the result, but the attributes of every later start tag
        // are merged into that same object, overwriting on duplicate names. Any parse exception is
        // logged, and whatever was built so far is returned: possibly a partly filled tag, or
        // null.
        RichEditTag result = null;
        try {
            XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
            factory.setNamespaceAware(true);
            XmlPullParser xpp = factory.newPullParser();
            xpp.setInput(new StringReader(xmlnode));
            int eventType = xpp.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    if (result == null) {
                        result = createTag(xpp.getName());
                    }
                    int attrCount = xpp.getAttributeCount();
                    for (int i = 0; i < attrCount; i++) {
                        String name = xpp.getAttributeName(i);
                        String value = xpp.getAttributeValue(i);
                        if (result != null) {
                            result.setAttribute(name, value);
                        }
                    }
                }
                eventType = xpp.next();
            }
        } catch (Exception e) {
            Utils.debug("Exception " + e.getMessage());
        }

        return result;
    }

    private static RichEditTag createTag(String tagName) {

        // A null name yields a tag with an empty name instead of null.
        if (tagName == null) {
            return new RichEditTag("");
        }
        if (tagName.equals("at")) {
            return new TagAt();
        }
        return new RichEditTag(tagName);
    }

    /**
     * 分析文本
     *
     * @param text
     * @return
     */
    public static RichEditTag[] parseText(String text) {
        // The pattern matches a tag of the form <, word characters, one whitespace character,
        // non-angle characters, then />. A tag with no attributes, such as <br/>, is therefore
        // never matched. In hi <at id="5" alt="@Bo"/> the match starts at 3 with length 22.
        Pattern r = Pattern.compile("<\\w+\\s[^<>]*/>");
        Matcher m = r.matcher(text);
        ArrayList<RichEditTag> list = new ArrayList<RichEditTag>();
        while (m.find()) {
            RichEditTag tag = RichEditTag.parseXmlNode(m.group());
            // Matches that fail to parse are dropped, so the array can be shorter than the number
            // of regex matches. Text with no matches gives an empty array.
            if (tag != null) {
                tag.start = m.start();
                tag.length = m.group().length();
                list.add(tag);

            }
        }
        RichEditTag[] result = new RichEditTag[list.size()];
        result = list.toArray(result);
        return result;
    }

    public static String getAttrAlt() {
        return ATTR_ALT;
    }

    public String getTagName() {
        return tagName;
    }

    public int getStart() {
        return start;
    }

    public int getLength() {
        return length;
    }
}
