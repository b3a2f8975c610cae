/*
 * Describes one slide scene, its current page and total pages, group, contact and scene ids and a
 * url, built with newInstance followed by chained setters that each return this.
 */
package me.torrenor.mobilecg.events;

public class SlideSceneInfo {

    /**
     * No setter validates its value; any relation between page and totalPage is left to callers.
     */
    int page;
    int totalPage;
    String groupId;
    String contactId;
    String sceneId;
    String url;

    /**
     * Does the same as the default constructor, which stays public; each call returns a new object
     * with zero pages and null strings, used as
     * SlideSceneInfo.newInstance().setPage(2).setTotalPage(5).
     */
    public static SlideSceneInfo newInstance() {
        return new SlideSceneInfo();
    }

    public int getPage() {
        return page;
    }

    public SlideSceneInfo setPage(int page) {
        this.page = page;
        return this;
    }

    public int getTotalPage() {
        return totalPage;
    }

    public SlideSceneInfo setTotalPage(int totalPage) {
        this.totalPage = totalPage;
        return this;
    }

    public String getGroupId() {
        return groupId;
    }

    public SlideSceneInfo setGroupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public String getContactId() {
        return contactId;
    }

    public SlideSceneInfo setContactId(String contactId) {
        this.contactId = contactId;
        return this;
    }

    public String getSceneId() {
        return sceneId;
    }

    public SlideSceneInfo setSceneId(String sceneId) {
        this.sceneId = sceneId;
        return this;
    }

    public String getUrl() {
        return url;
    }

    public SlideSceneInfo setUrl(String url) {
        this.url = url;
        return this;
    }

    @Override
    public String toString() {
        return "SlideSceneInfo{" +
                "page=" + page +
                ", totalPage=" + totalPage +
                ", groupId='" + groupId + '\'' +
                ", contactId='" + contactId + '\'' +
                ", sceneId='" + sceneId + '\'' +
                ", url='" + url + '\'' +
                '}';
    }
}
