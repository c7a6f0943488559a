/*
 * Base class for stored rows, holding a row index and insert and update times. The constructor
 * sets both times to the current time, and subclasses reuse the two protected helpers to write and
 * read these three fields in a Parcel.
 */
package ks.yang.secondsim.data;

import android.os.Parcel;

public class Dto {
    private int idx;
    private long insertTime;
    private long updateTime;

    public Dto() {
        insertTime = System.currentTimeMillis();
        updateTime = System.currentTimeMillis();
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public long getInsertTime() {
        return insertTime;
    }

    public void setInsertTime(long insertTime) {
        this.insertTime = insertTime;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    /**
     * Reads an int and then two longs, the same order superWriteToParcel writes them, so both
     * helpers must change together.
     */
    protected void superReadFromParcel(Parcel in) {
        idx = in.readInt();
        insertTime = in.readLong();
        updateTime = in.readLong();
    }

    protected void superWriteToParcel(Parcel dest, int flags) {
        dest.writeInt(idx);
        dest.writeLong(insertTime);
        dest.writeLong(updateTime);
    }
}
