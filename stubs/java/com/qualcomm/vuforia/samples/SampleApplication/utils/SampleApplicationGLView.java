// Stand-in for the Vuforia sample framework's SampleApplicationGLView: no EGL surface; the renderer's
// callbacks are run on the main thread, a frame every 33 ms from setRenderer until onPause (again from
// onResume), the way a GLSurfaceView's render thread calls them. The GL10 argument is null.
package com.qualcomm.vuforia.samples.SampleApplication.utils;

import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;

public class SampleApplicationGLView extends GLSurfaceView
{
    private static final long FRAME_MILLIS = 33;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private Renderer mRenderer = null;
    private boolean mRunning = false;
    private boolean mSurfaceCreated = false;
    private int mSurfaceWidth = -1;
    private int mSurfaceHeight = -1;

    private final Runnable mFrame = new Runnable()
    {
        @Override
        public void run()
        {
            if (!mSurfaceCreated)
            {
                mRenderer.onSurfaceCreated(null, null);
                mSurfaceCreated = true;
            }
            if (getWidth() != mSurfaceWidth || getHeight() != mSurfaceHeight)
            {
                mSurfaceWidth = getWidth();
                mSurfaceHeight = getHeight();
                mRenderer.onSurfaceChanged(null, mSurfaceWidth, mSurfaceHeight);
            }
            mRenderer.onDrawFrame(null);
            mHandler.postDelayed(this, FRAME_MILLIS);
        }
    };

    public SampleApplicationGLView(Context context)
    {
        super(context);
        // No render thread exists to hear about the surface.
        getHolder().removeCallback(this);
    }

    public void init(boolean translucent, int depth, int stencil)
    {
        getHolder().setFormat(translucent ? PixelFormat.TRANSLUCENT : PixelFormat.OPAQUE);
    }

    @Override
    public void setRenderer(Renderer renderer)
    {
        mRenderer = renderer;
        start();
    }

    @Override
    public void onResume()
    {
        start();
    }

    @Override
    public void onPause()
    {
        mHandler.removeCallbacks(mFrame);
        mRunning = false;
    }

    private void start()
    {
        if (mRenderer != null && !mRunning)
        {
            mRunning = true;
            mHandler.post(mFrame);
        }
    }
}
