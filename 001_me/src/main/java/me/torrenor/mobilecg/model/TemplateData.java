/*
 * The identity values (index, name, alias, resName, color) are set once by the constructor and
 * have no setters. select, showBorder, strength and enable change as the list is used. enable
 * starts true and is the only state not taken from the constructor.
 */
package me.torrenor.mobilecg.model;

/**
 * One beauty template of the template list: its index for the camera, names, icon string
 * resource name, colour and strength, and its state in the list.
 */
public class TemplateData {
    private int index;
    private String name;
    private String alias;
    private String resName;
    private boolean select;
    private boolean showBorder;
    /**
     * The only number besides the flags that can change after construction; nothing in this class
     * limits its range.
     */
    private int strength;
    private int color;
    private boolean enable = true;

    /**
     * Eight positional arguments, including two adjacent booleans and adjacent ints, so a swapped
     * pair compiles without any warning.
     */
    public TemplateData(int index, String name, String alias, String resName, boolean select,
                        boolean showBorder, int strength, int color) {
        this.index = index;
        this.name = name;
        this.alias = alias;
        this.resName = resName;
        this.select = select;
        this.showBorder = showBorder;
        this.strength = strength;
        this.color = color;
    }

    public int getIndex() {
        return index;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }

    public String getResName() {
        return resName;
    }

    public boolean isSelect() {
        return select;
    }

    public void setSelect(boolean select) {
        this.select = select;
    }

    public boolean isShowBorder() {
        return showBorder;
    }

    public void setShowBorder(boolean showBorder) {
        this.showBorder = showBorder;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }

    public int getColor() {
        return color;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
