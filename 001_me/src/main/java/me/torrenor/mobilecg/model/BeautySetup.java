/*
 * A bean of four int levels, filled from JSON by field name with no renames, so the keys must be
 * "light", "color", "epo" and "strength". Any level whose key is absent stays 0.
 */
package me.torrenor.mobilecg.model;

import me.torrenor.mobilecg.KeepAll;

/**
 * Default face beauty levels the server suggests for a region (/api/beauty/region/{country}).
 */
@KeepAll
public class BeautySetup {
    private int light;
    private int color;
    private int epo;
    private int strength;

    public int getLight() {
        return light;
    }

    public void setLight(int light) {
        this.light = light;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getEpo() {
        return epo;
    }

    public void setEpo(int epo) {
        this.epo = epo;
    }

    public int getStrength() {
        return strength;
    }

    public void setStrength(int strength) {
        this.strength = strength;
    }
}
