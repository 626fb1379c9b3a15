/*
 * Reads a 16-byte error payload as four groups of four bytes, keeping each group as the text of a
 * number.
 */
package com.valnora.minewtoolsKit.frames;

import com.valnora.minewtoolsKit.enums.FrameType;

public class ErrorInfoFrame extends MinewFrame {

    private String resetReason;
    private String lineNumber;
    private String fileName;
    private String errorCode;

    public ErrorInfoFrame(){
        super(FrameType.HISTORY_ERROR_INFO_FRAME);
    }

    @Override
    public void dealWithData(byte[] data) {
        // Addition runs left to right before the empty string is appended, so each field is the
        // decimal sum of four signed bytes: 1,2,3,4 gives "10". Fewer than 16 bytes throws.
        resetReason = data[0] + data[1] + data[2] + data[3] + "";
        lineNumber = data[4] + data[5] + data[6] + data[7] + "";
        fileName = data[8] + data[9] + data[10] + data[11] + "";
        errorCode = data[12] + data[13] + data[14] + data[15] + "";
    }

    @Override
    public boolean isSameFrame(MinewFrame frame) {
        return frame instanceof ErrorInfoFrame;
    }

    public String getResetReason() {
        return resetReason;
    }

    public String getLineNumber() {
        return lineNumber;
    }

    public String getFileName() {
        return fileName;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
