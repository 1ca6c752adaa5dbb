/*
 * Splits incoming bytes into lines at CR or LF and passes each non-empty line as a String to the
 * given DeviceFunction's checkSupportedResponseList, counting the lines it accepts. A partial line
 * is kept in lineBuffer between calls, so a reply split across chunks is rebuilt; resetParserData
 * drops it and zeroes the count.
 */
package com.syrovio.devicetesterclone.diagnostics;

import android.content.Context;

import java.util.Arrays;

public class TerminalParser {
    /**
     * Longest line held; the 256th byte without a terminator takes the overflow path.
     */
    private static final int LINE_BUFFER_SIZE = 256;

    /* Line Buffer for parsing */
    private byte lineBuffer[]       = new byte[LINE_BUFFER_SIZE];
    private int lineBufferIndex     = 0;
    /**
     * Accepted lines since construction or the last reset, not per call.
     */
    private int numOfParsedLines;

    private Context mContext;

    byte parseStatus;

    public TerminalParser(Context context) {
        mContext = context;
        numOfParsedLines = 0;
        lineBufferIndex = 0;
        parseStatus = 0;
        Arrays.fill(lineBuffer, (byte)0);
    }

    int parseLine(byte[] receivedData, DeviceFunction deviceFunction){

        /* Parse input */
        for (int i = 0; i < receivedData.length; ++i) {
            /* End-of-line (CR, LF). */
            if ( (receivedData[i] == 0x0D)||
                 (receivedData[i] == 0x0A)){

                /* the terminating line character is not included the line buffer */
                for(int j = lineBufferIndex+1; j <LINE_BUFFER_SIZE; j++){
                    lineBuffer[j] = 0;
                }

                // CRLF ends the line at CR and then meets an empty line at LF, which this skips,
                // so each line is checked once.
                if (lineBufferIndex != 0) {
                    //process line ...
                    byte[] tmp_line = Arrays.copyOfRange(lineBuffer, 0, lineBufferIndex);

                    if(deviceFunction.checkSupportedResponseList(new String(tmp_line))){
                        numOfParsedLines++;
                    }
                }

                /* reset line index, split lines */
                lineBufferIndex = 0;


            } else {
                /* Other character */
                /* Store in line buffer */
                lineBuffer[lineBufferIndex] = receivedData[i];
                /* Increment index */
                ++lineBufferIndex;

                /* Check for buffer overflow */
                if (lineBufferIndex >= LINE_BUFFER_SIZE) {

                    for(int j = lineBufferIndex+1; j <LINE_BUFFER_SIZE; j++){
                        lineBuffer[j] = 0;
                    }
                    // The partial line is dropped and the break discards the rest of this chunk;
                    // the next call starts a new line.
                    lineBufferIndex = 0;
                    Main2Activity.showToast(mContext,"Line Buffer Overflow");
                    break;
                }
            }
        }
        // Cumulative count, the same value getNumOfParsedLines returns.
        return numOfParsedLines;
    }

    void resetParserData(){
        numOfParsedLines = 0;
        lineBufferIndex = 0;
        parseStatus = 0;
        Arrays.fill(lineBuffer, (byte)0);
    }

    int getNumOfParsedLines(){
        return numOfParsedLines;
    }
}
