/*
 * Defines how the host supplies emoticon pages. getSmallEmoticons returns tabs of locally stored
 * emoticon images, and getGifEmoticons returns tabs of GIF emoticons, each with a thumbnail URL
 * and a full URL. Each EmoticonTab pairs one tab icon, given as a file path or a resource id, with
 * the emoticons shown on that tab. Its type parameter keeps every tab to a single emoticon kind,
 * and both kinds share the name field of EmoticonData.
 */
package me.torrenor.mobilecg.sdk;

import java.util.List;

public interface EmoticonHandler {

    /**
     * 获取小表情数据（分页）
     *
     * @return 小表情数据（分页）
     */
    public List<EmoticonTab<SmallEmotionData>> getSmallEmoticons();

    /**
     * 获取gif动画表情数据（分页）
     *
     * @return gif动画表情数据（分页）
     */
    public List<EmoticonTab<GifEmotionData>> getGifEmoticons();

    public static class EmoticonTab<DATA extends EmoticonData> {

        // 标签图标路径
        private String tabIconPath;

        /**
         * Set only by the resource-id constructor or its setter. It stays 0 when the path
         * constructor is used, while tabIconPath stays null after the resource-id constructor, so
         * a reader must check which of the two is set.
         */
        private int tabIconResId;

        // 标签内容
        private List<DATA> emoticonDatas;

        /**
         * Leaves icon and list unset; they must be filled through the setters before the tab is
         * useful.
         */
        public EmoticonTab() {
        }

        public EmoticonTab(String tabIconPath, List<DATA> emoticonDatas) {
            this.tabIconPath = tabIconPath;
            this.emoticonDatas = emoticonDatas;
        }

        public EmoticonTab(int tabIconResId, List<DATA> emoticonDatas){
            this.tabIconResId = tabIconResId;
            this.emoticonDatas = emoticonDatas;
        }

        public String getTabIconPath() {
            return tabIconPath;
        }

        public void setTabIconPath(String tabIconPath) {
            this.tabIconPath = tabIconPath;
        }

        public List<DATA> getEmoticonDatas() {
            return emoticonDatas;
        }

        public void setEmoticonDatas(List<DATA> emoticonDatas) {
            this.emoticonDatas = emoticonDatas;
        }

        public int getTabIconResId() {
            return tabIconResId;
        }

        public void setTabIconResId(int tabIconResId) {
            this.tabIconResId = tabIconResId;
    }
    }

    /**
     * Abstract, so only the concrete kinds, such as small and GIF, are created. The shared name is
     * what identifies an emoticon.
     */
    public static abstract class EmoticonData {
        // 表情名称，类似"[微笑]"，"[大笑]"
        private String name;

        public EmoticonData() {
        }

        public EmoticonData(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }

    public static class SmallEmotionData extends EmoticonData {
        // 小表情图片local地址
        private String iconPath;

        /**
         * Leaves both name and iconPath null until the setters are called.
         */
        public SmallEmotionData(){
            super();
        }

        public SmallEmotionData(String name, String iconPath) {
            super(name);
            this.iconPath = iconPath;
        }

        public String getIconPath() {
            return iconPath;
        }

        public void setIconPath(String iconPath) {
            this.iconPath = iconPath;
        }
    }

    public static class GifEmotionData extends EmoticonData {
        // 表情缩略图片url
        private String thumbUrl;
        // 表情gif图片url
        private String url;

        /**
         * Leaves name, thumbUrl and url null until the setters are called.
         */
        public GifEmotionData() {
        }

        public GifEmotionData(String name, String thumbUrl, String url) {
            super(name);
            this.thumbUrl = thumbUrl;
            this.url = url;
        }

        public String getThumbUrl() {
            return thumbUrl;
        }

        public void setThumbUrl(String thumbUrl) {
            this.thumbUrl = thumbUrl;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }
    }
}
