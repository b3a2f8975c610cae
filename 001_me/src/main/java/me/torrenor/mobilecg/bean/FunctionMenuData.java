/*
 * Describes one function menu entry: a title, an icon given either as an icon-font character or as
 * a resource id, a numeric code, and flags for disabled state and for use in video living. Each
 * constructor fills only one icon form and leaves the other null.
 */
package me.torrenor.mobilecg.bean;

public class FunctionMenuData {
    private String title;
    private String iconFontChar;
    /**
     * Integer rather than int, so it stays null when the icon-font constructor is used.
     */
    private Integer iconResId;
    private int code;
    /**
     * Neither constructor sets this, so entries start enabled until setDisable(true) is called.
     */
    private boolean disable;
    private boolean useInVideoLiving;

    public FunctionMenuData(String title, String iconFontChar, int code, boolean useInVideoLiving) {
        this.title = title;
        this.iconFontChar = iconFontChar;
        this.code = code;
        this.useInVideoLiving = useInVideoLiving;
    }

    public FunctionMenuData(String title, int iconResId, int code, boolean useInVideoLiving) {
        this.title = title;
        this.iconResId = iconResId;
        this.code = code;
        this.useInVideoLiving = useInVideoLiving;
    }

    public boolean isUseInVideoLiving() {
        return useInVideoLiving;
    }

    public void setUseInVideoLiving(boolean useInVideoLiving) {
        this.useInVideoLiving = useInVideoLiving;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIconFontChar() {
        return iconFontChar;
    }

    public void setIconFontChar(String iconFontChar) {
        this.iconFontChar = iconFontChar;
    }

    public Integer getIconResId() {
        return iconResId;
    }

    public void setIconResId(Integer iconResId) {
        this.iconResId = iconResId;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public boolean isDisable() {
        return disable;
    }

    public void setDisable(boolean disable) {
        this.disable = disable;
    }
}
