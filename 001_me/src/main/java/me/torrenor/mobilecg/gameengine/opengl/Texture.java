/*
 * Holds a GL texture id and name with a use count. The count methods are synchronized, so reads
 * and adds from different threads are serialized. A negative argument to addCount lowers the
 * count.
 */
package me.torrenor.mobilecg.gameengine.opengl;

/**
 * Texture
 * 作为渲染引擎，在OpenGL环境中使用到的图片素材。
 */

public class Texture {
    //创建 texture 时的id
    public int id;

    //当前texture被引用数
    private int count;

    //texture 名
    private String name;

    public synchronized int getCount() {
        return count;
    }

    public synchronized void addCount(int count) {
        this.count += count;
    }

    public String getName() {
        return name;
    }

    public Texture(String name) {
        this.name = name;

    }

}
