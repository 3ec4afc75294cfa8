// Stand-in for the Vuforia SDK's Renderer: keeps the video background set; a frame sees no target.
package com.qualcomm.vuforia;

import java.util.ArrayList;

public class Renderer
{
    private static final Renderer instance = new Renderer();

    private VideoBackgroundConfig videoBackgroundConfig = new VideoBackgroundConfig();

    public static Renderer getInstance()
    {
        return instance;
    }

    public VideoBackgroundConfig getVideoBackgroundConfig()
    {
        return videoBackgroundConfig;
    }

    public void setVideoBackgroundConfig(VideoBackgroundConfig config)
    {
        videoBackgroundConfig = config;
    }

    /**
     * Starts a frame. Without camera tracking, the state of the frame holds no result.
     */
    public State begin()
    {
        return new State(new ArrayList<TrackableResult>());
    }

    public void end()
    {
    }
}
