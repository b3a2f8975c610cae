/*
 * Holds the text, color and position of one scrolling text item and draws it onto a canvas. A
 * caller advances it with computeX using elapsed time and then calls draw. The item moves left by
 * speed each time enough time has built up. length is only stored here.
 */
package me.torrenor.mobilecg.bean;

import android.graphics.Canvas;
import android.graphics.Paint;

public class Danmaku {
    private String text;
    private int x;
    private int y;
    private int length;
    private int color;
    private int speed;
    private int intervalTime;
    private int accumulationTime;

    public Danmaku(String text, int color){
        this.text = text;
        this.color = color;
    }

    public Danmaku(String text, int color, int speed, int intervalTime){
        this.text = text;
        this.color = color;
        this.speed = speed;
        this.intervalTime = intervalTime;
    }

    public String getText() {
        return text;
    }

    public Danmaku setText(String text) {
        this.text = text;
        return this;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public int getColor() {
        return color;
    }

    public Danmaku setColor(int color) {
        this.color = color;
        return this;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setIntervalTime(int intervalTime) {
        this.intervalTime = intervalTime;
    }

    /**
     * Moves at most one step per call and resets the total to 0, which drops any overshoot.
     * Example: with intervalTime 50 and deltas of 20, the totals are 20, 40 and 60, and only the
     * third call moves x left by speed. The two-argument constructor leaves speed and intervalTime
     * at 0, so the item does not move until they are set.
     */
    public void computeX(int deltaTime){
        accumulationTime += deltaTime;
        if(accumulationTime >= intervalTime){
            x -= speed;
            accumulationTime = 0;
        }
    }

    public void draw(Canvas canvas, Paint paint){
        // A null paint skips setting the color.
        if(paint != null){
            paint.setColor(color);
        }
        canvas.drawText(text, x, y, paint);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("[danmaku");
        sb.append(" x: ").append(x).append(" ");
        sb.append("y: ").append(y).append(" ");
        sb.append("length: ").append(length).append(" ");
        sb.append("speed: ").append(speed).append(" ");
        sb.append("interval: ").append(intervalTime).append("]");
        return sb.toString();
    }
}
