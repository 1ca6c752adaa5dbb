/*
 * Contract for parsers that consume device response lines and report an expected response count.
 */
package com.syrovio.devicetesterclone.diagnostics;

public interface DeviceFunction {
    boolean checkSupportedResponseList(String recvData);
    int getNumOfResponses();
}
