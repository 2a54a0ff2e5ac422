/*
 * Reports whether a voice file is cached under the voices folder of the cache path.
 */
package com.caltatec.util;

import com.caltatec.Common;

import java.io.File;

public class VoiceFileUtil {
    
    public static int getVoiceFileName(String mVoiceUrl) {
        // Stays 1 for a null or empty name, a missing or zero-length file, or any exception; 0
        // means the file is ready.
        int mVoiceState = 1;
        try {
            if (mVoiceUrl != null
                    && !"".equals(mVoiceUrl)) {
                File mVoiceFile = new File(Common.mCachePath + "/voices/",
                        mVoiceUrl);
                if (mVoiceFile.exists() && mVoiceFile.length() != 0) {
                    mVoiceState = 0;
                }
            }
        } catch (Exception e) {

        }
        return mVoiceState;
    }
    
}
