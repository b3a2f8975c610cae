/*
 * Plain fastjson data holder for stream-push settings. The field initializers act as defaults:
 * fastjson builds the object with the no-argument constructor and then sets only the keys present
 * in the JSON, so a missing key keeps its value here. Each field also has a getter and setter pair
 * that the serializer can use.
 */
package me.torrenor.mobilecg.net.protocol;

import com.alibaba.fastjson.annotation.JSONField;

import me.torrenor.mobilecg.KeepAll;

@KeepAll
public class PushInfo {
    public int w = 384;    // 编码宽度
    public int h = 640;    // 编码高度
    public int vi = 7;
    public int vr = 384;   // 编码比特率
    public int fr = 20;    // 编码帧率
    public int ai = 10;
    public int ar = 16;    // 编码比特率
    public int as = 16000; // 编码采样率
    public int s = 0;      // 单路推流0，多路推流1

    /**
     * The JSON key url_arr is bound to urlArr by this annotation rather than by the Java field
     * name. There is no initializer, so urlArr stays null when the key is absent.
     */
    @JSONField(name = "url_arr")
    public String[] urlArr;

    public int getW() {
        return w;
    }

    public void setW(int w) {
        this.w = w;
    }

    public int getH() {
        return h;
    }

    public void setH(int h) {
        this.h = h;
    }

    public int getVi() {
        return vi;
    }

    public void setVi(int vi) {
        this.vi = vi;
    }

    public int getVr() {
        return vr;
    }

    public void setVr(int vr) {
        this.vr = vr;
    }

    public int getFr() {
        return fr;
    }

    public void setFr(int fr) {
        this.fr = fr;
    }

    public int getAi() {
        return ai;
    }

    public void setAi(int ai) {
        this.ai = ai;
    }

    public int getAr() {
        return ar;
    }

    public void setAr(int ar) {
        this.ar = ar;
    }

    public int getAs() {
        return as;
    }

    public void setAs(int as) {
        this.as = as;
    }

    public int getS() {
        return s;
    }

    public void setS(int s) {
        this.s = s;
    }

    public String[] getUrlArr() {
        return urlArr;
    }

    public void setUrlArr(String[] urlArr) {
        this.urlArr = urlArr;
    }
}
