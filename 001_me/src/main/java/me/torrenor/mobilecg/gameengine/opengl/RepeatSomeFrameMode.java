/*
 * Maps a running frame index to a frame slot. The first repeatFrom-1 rounds of count frames play
 * in order, and after that only the range repeatStart..repeatEnd loops. The final %size keeps
 * every result within the frame list.
 */
package me.torrenor.mobilecg.gameengine.opengl;

public class RepeatSomeFrameMode implements RepeatMode {

    private int repeatFrom;//从第几轮开始重复
    private int repeatStart;//重复开始下标
    private int repeatEnd;//重复结束下标

    public RepeatSomeFrameMode(int repeatFrom, int repeatStart, int repeatEnd) {

        this.repeatFrom = repeatFrom;
        this.repeatStart = repeatStart;
        this.repeatEnd = repeatEnd;
    }

    @Override
    public int getFramePos(int count, int pos,int size) {
        // Example: count=10, repeatFrom=2, start=5, end=7. pos 3 gives 3, while pos 12 becomes
        // 12-10=2, then 2%3+5=7.
        if(pos>=(count*(repeatFrom-1))){
            pos -= (count*(repeatFrom-1));
            pos = pos%(repeatEnd - repeatStart + 1) + repeatStart;
            return pos%size;
        }else {
            pos = pos % count;
            return pos%size;
        }
    }
}
