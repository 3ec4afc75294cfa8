// Stand-in for the Vuforia sample's VideoPlayerHelper (a media player drawing to a GL texture): it keeps
// the state of one video but decodes and shows nothing. Having no frames to play, a played video that does
// not loop reaches its end at once; a looping one plays until paused or stopped.
package com.qualcomm.vuforia.samples.VideoPlayback.app.VideoPlayback;

import java.io.File;

public class VideoPlayerHelper
{
    public enum MEDIA_STATE
    {
        NOT_READY, READY, PLAYING, PAUSED, STOPPED, REACHED_END, ERROR
    }

    private MEDIA_STATE mState = MEDIA_STATE.NOT_READY;
    private boolean mLoop = false;

    // A file that cannot be read leaves the helper in ERROR.
    public boolean load(String path, boolean loop)
    {
        mLoop = loop;
        mState = new File(path).canRead() ? MEDIA_STATE.READY : MEDIA_STATE.ERROR;
        return mState == MEDIA_STATE.READY;
    }

    public boolean play()
    {
        if (mState == MEDIA_STATE.NOT_READY || mState == MEDIA_STATE.ERROR)
            return false;
        mState = mLoop ? MEDIA_STATE.PLAYING : MEDIA_STATE.REACHED_END;
        return true;
    }

    public boolean pause()
    {
        if (mState != MEDIA_STATE.PLAYING)
            return false;
        mState = MEDIA_STATE.PAUSED;
        return true;
    }

    public boolean stop()
    {
        if (mState != MEDIA_STATE.PLAYING && mState != MEDIA_STATE.PAUSED)
            return false;
        mState = MEDIA_STATE.STOPPED;
        return true;
    }

    public boolean deinit()
    {
        mState = MEDIA_STATE.NOT_READY;
        return true;
    }

    public MEDIA_STATE getStatus()
    {
        return mState;
    }
}
