/*
 * Base of all parsed frames: each subclass fixes its FrameType through this constructor and fills
 * its fields in dealWithData.
 */
package com.valnora.minewtoolsKit.frames;

import com.valnora.minewtoolsKit.enums.FrameType;

/**
 * Base class of the frames parsed from device data.
 */
public abstract class MinewFrame {

    protected FrameType frameType;

    public MinewFrame(FrameType frameType){
        this.frameType = frameType;
    }

    public abstract void dealWithData(byte[] data);

    public abstract boolean isSameFrame(MinewFrame frame);

    /**
     * Returns the numeric value, such as 0 for HT_FRAME, not the enum constant.
     */
    public int getFrameType() {
        return frameType.getFrameValue();
    }

    public String getFrameName(){
        return frameType.getFrameName();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        MinewFrame that = (MinewFrame) o;
        return frameType == that.frameType;
    }
}
