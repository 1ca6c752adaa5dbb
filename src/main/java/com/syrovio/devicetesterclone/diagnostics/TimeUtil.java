/*
 * Turns an elapsed number of seconds into a short "ago" text.
 */
package com.syrovio.devicetesterclone.diagnostics;

public class TimeUtil {

    /**
     * Picks the unit by range: 45 gives "45 sec ago", 3725 gives "01 hr 02 min 05 sec ago", 172800
     * gives "02 day(s) ago".
     */
    public static final String timeFormat(int responseTime) {

        if(responseTime > 59 && responseTime < 3600) {
            return String.format("%02d min %02d sec ago", (responseTime % 3600) / 60, (responseTime%60));
        }else if(responseTime > 3599 && responseTime < 86400) {
            return String.format("%02d hr %02d min %02d sec ago", responseTime / 3600, (responseTime % 3600) / 60, (responseTime%60));
        }else if(responseTime > 86399){
            return String.format("%02d day(s) ago", responseTime / 86400);
        }else if(responseTime < 60 || responseTime == 0){
            return String.format("%02d sec ago", (responseTime%60));
        }else{
            return "Failed formatting time";
        }
    }
}
