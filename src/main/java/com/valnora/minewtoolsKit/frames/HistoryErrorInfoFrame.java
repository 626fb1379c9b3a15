/*
 * Frame with no fields whose dealWithData reads nothing; it shares ErrorInfoFrame's type, yet
 * equals never matches the two since their classes differ.
 */
package com.valnora.minewtoolsKit.frames;

import com.valnora.minewtoolsKit.enums.FrameType;

public class HistoryErrorInfoFrame extends MinewFrame{

    public HistoryErrorInfoFrame(){
        super(FrameType.HISTORY_ERROR_INFO_FRAME);
    }

    @Override
    public void dealWithData(byte[] data) {

    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        return frame instanceof HistoryErrorInfoFrame;
    }
}
