/*
 * Composite audio player view that wraps a MediaPlayer with a seek bar and a pause/play button
 * inflated from a layout. setAudioURI or changeAudioMode call load, which releases any previous
 * player, builds a new one on the current stream type and prepares it asynchronously. Requests
 * made before preparation finishes are recorded in mStartWhenPrepared and mSeekWhenPrepared and
 * carried out by the prepared listener. A Handler task reposts itself every 100 ms to move the
 * seek bar while a player exists. A "server died" error resets the system audio mode, broadcasts
 * FORCE_AUDIO_MODE_NORMAL, warns the optional AudioPlayerManager and reloads.
 */
package com.oblavan.base.components;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;

import java.io.IOException;

public class AudioPlayerCustomView  extends  RelativeLayout {
    // settable by the client
    private Uri mUri;

    /**
     * Set by play() or changeAudioMode and cleared by pause(), setAudioURI and a successful
     * play(); the prepared listener starts playback only when it is true.
     */
    private boolean mStartWhenPrepared;
    /**
     * Cleared on every load; most player accessors act only once it is true and otherwise return
     * defaults.
     */
    private boolean mIsPrepared;
    private int mSeekWhenPrepared;  // recording the seek position while preparing

    private MediaPlayer mMediaPlayer=null;
	
	
    /**
     * Stream type given to each new MediaPlayer; changing it needs a reload because load sets the
     * type before prepareAsync.
     */
    protected int audioMode = AudioManager.STREAM_MUSIC;
	
    private int mCurrentBufferPercentage;
    private MediaPlayer.OnCompletionListener mOnCompletionListener;
    private MediaPlayer.OnPreparedListener mOnPreparedListener;
    private MediaPlayer.OnErrorListener mOnErrorListener;
    /**
     * Optional callback target, told when a sound completes or when the server-died error forces
     * normal audio mode.
     */
    public AudioPlayerManager audioPlayerManagerToWarn = null;

    /**
     * Forwards to the client listener first, then applies the recorded stream type, seek position
     * and start request.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() 
    {
        public void onPrepared(MediaPlayer mp) 
        {
            mIsPrepared = true;
            		
            if (mOnPreparedListener != null) {
                mOnPreparedListener.onPrepared(mMediaPlayer);
            }
            		
            if (mStartWhenPrepared) 
            {
                mMediaPlayer.setAudioStreamType(audioMode);
                mMediaPlayer.seekTo(mSeekWhenPrepared);
				mMediaPlayer.start();
            }
        }
    };
    
    /**
     * Calls pause() so the button shows the play icon and any pending start request is dropped
     * before the listeners are notified.
     */
    private MediaPlayer.OnCompletionListener mCompletionListener =
        new MediaPlayer.OnCompletionListener() 
        {
        	public void onCompletion(MediaPlayer mp) 
        	{
                pause();
                if (mOnCompletionListener != null) {
                    mOnCompletionListener.onCompletion(mMediaPlayer);
                }
                if(audioPlayerManagerToWarn!=null)
                {
                	audioPlayerManagerToWarn.soundCompleted();
                }
        	}
        };
 
    private SeekBar.OnSeekBarChangeListener mOnSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener()
    {

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			// remove message Handler from updating progress bar
        	mHandler.removeCallbacks(mUpdateTimeTask);
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
	    	// Uses mMediaPlayer directly, so nothing happens while no player is prepared.
	    	mHandler.removeCallbacks(mUpdateTimeTask);
	    	if (mMediaPlayer == null || !mIsPrepared)
	    		return;
	        // For example, progress 50 of a 125400 ms track gives 62000 ms through
	        // progressToTimer.
	        int totalDuration = mMediaPlayer.getDuration();
	        int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

	        // forward or backward to certain seconds
	        mMediaPlayer.seekTo(currentPosition);

	        // Dragging the bar also resumes a paused track.
	        if (!mMediaPlayer.isPlaying())
	        	mMediaPlayer.start();
	        // update timer progress again
	        updateProgressBar();			
		}
    	
    };
 
    private MediaPlayer.OnErrorListener mErrorListener =
    	new MediaPlayer.OnErrorListener() 
    {
        public boolean onError(MediaPlayer mp, int framework_err, int impl_err) {
            Log.d("MyAudioView", "Error: " + framework_err + "," + impl_err);
            
            // 100 is MediaPlayer.MEDIA_ERROR_SERVER_DIED; the player cannot be reused, so a fresh
            // one is built.
            if(framework_err == 100)
            {
            	AudioManager am = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
				if(am.getMode()!=AudioManager.MODE_NORMAL)
					am.setMode(AudioManager.MODE_NORMAL);
				ActivityReceiver.fireEvent("com.oblavan.base.FORCE_AUDIO_MODE_NORMAL");
				if(audioPlayerManagerToWarn!=null)
                {
                	audioPlayerManagerToWarn.FORCE_AUDIO_MODE_NORMAL();
                }
            	
            	// load leaves the start and seek requests untouched, so the reloaded player
            	// resumes as they say.
            	load();
            } else if (mOnErrorListener == null || !mOnErrorListener.onError(mMediaPlayer, framework_err, impl_err)) {
    			if (getWindowToken() != null) {
    				new AlertDialog.Builder(getContext())
    				.setTitle("Error") 
    				.setMessage("This track could not be played")
    				.setPositiveButton("OK",
    						new DialogInterface.OnClickListener() {
    							public void onClick(DialogInterface dialog,
    									int whichButton) {
    								/* If we get here, there is no onError listener, so
    								 * at least inform them that the track is over.
    								 */
    								if (mOnCompletionListener != null) {
    									mOnCompletionListener.onCompletion(mMediaPlayer);
    								}
    							}
    						}
					).setCancelable(false).show();
    			}
    		}
            // Returning true marks the error as handled, so MediaPlayer does not call the
            // completion listener itself; the dialog button does that instead.
            return true;
        }
    };

    private MediaPlayer.OnBufferingUpdateListener mBufferingUpdateListener =
    	new MediaPlayer.OnBufferingUpdateListener() 
    {
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            // Keeps the last percentage reported by the player; load resets it to 0.
            mCurrentBufferPercentage = percent;
        }
    };
    
    private Handler mHandler = new Handler();
	protected SeekBar songProgressBar;
	protected ImageButton pausePlayButton;
 
	public AudioPlayerCustomView(Context context) {
		super(context);
		createView();
	}
	
	public AudioPlayerCustomView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		createView();
	}

	public AudioPlayerCustomView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	protected void togglePausePlay() {
		if(!this.isPlaying())
			this.play();
		else 
			this.pause();
	}
	
	/**
	 * Every constructor calls this, so the seek bar and button exist before any play or pause call
	 * uses them.
	 */
	protected void createView() {
		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(Settings.getLayoutId("jdp_audioplayercustom"), this, true);
		songProgressBar = (SeekBar) v.findViewById(Settings.getResourceId("jdp_songProgressBar"));
		songProgressBar.setProgress(0);
		songProgressBar.setMax(100);
        songProgressBar.setOnSeekBarChangeListener(mOnSeekBarChangeListener);
        pausePlayButton = (ImageButton) v.findViewById(Settings.getResourceId("jdp_audiopauseplay"));
        pausePlayButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				togglePausePlay();				
			}
		});
        // The button stays hidden until play() is first called.
        pausePlayButton.setVisibility(View.INVISIBLE);
	}

    /**
     * Sets audio path.
     *
     * @param path the path of the audio.
     */
    public void setAudioPath(String path) {
        setAudioURI(Uri.parse(path));
    }

    /**
     * Sets audio URI.
     *
     * @param uri the URI of the audio.
     */
    public void setAudioURI(Uri uri) {
        // A new URI drops any earlier start or seek request, so a caller must call play() after
        // this to start.
        mUri = uri;
        mStartWhenPrepared = false;
        mSeekWhenPrepared = 0;
        load();
        requestLayout();
        invalidate();
    }

    /**
     * After this mMediaPlayer is null, so the update task stops reposting itself on its next run.
     */
    public void stopPlayback() {
    	this.pause();
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    private void load() {
        if(mUri!=null)
        {
        // Tell the music playback service to pause
        Intent i = new Intent("com.android.music.musicservicecommand");
        i.putExtra("command", "pause");
        getContext().sendBroadcast(i);
        
        // we shouldn't clear the target state, because somebody might have
        // called start() previously
        if (mMediaPlayer != null) {
            // The old player is released before a new one is created, so at most one player is
            // held at a time.
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        try {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(mPreparedListener);
            mIsPrepared=false;
            mMediaPlayer.setOnCompletionListener(mCompletionListener);
            mMediaPlayer.setOnErrorListener(mErrorListener);
            mMediaPlayer.setOnBufferingUpdateListener(mBufferingUpdateListener);
            mCurrentBufferPercentage = 0;
            mMediaPlayer.setDataSource(getContext(), mUri);
          
            // The stream type must be set before preparing, which is why changing the mode goes
            // through a full reload.
            mMediaPlayer.setAudioStreamType(audioMode);
            mMediaPlayer.setScreenOnWhilePlaying(true);
            // Returns at once; mIsPrepared becomes true only in mPreparedListener.
            mMediaPlayer.prepareAsync();
            
            updateProgressBar();

        } catch (IOException ex) {
            Log.w("MyAudioView", "Unable to open content: " + mUri, ex);
        } catch (IllegalArgumentException ex) {
            Log.w("MyAudioView", "Unable to open content: " + mUri, ex);
        }
        }
    }
    
     /**
     * Function to change progress to timer
     * @param progress -
     * @param totalDuration
     * returns current duration in milliseconds
     * */
    public  int progressToTimer(int progress, int totalDuration) {
        // Whole seconds are used: progress 50 of 125400 ms gives 125 s, times 0.5 is 62.5,
        // truncated to 62, so 62000 ms.
        return (int)( (progress / 100.0)*(totalDuration/1000))* 1000;
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener l)
    {
        mOnPreparedListener = l;
    }
    public void setOnCompletionListener(MediaPlayer.OnCompletionListener l)
    {
        mOnCompletionListener = l;
    }
    
    public  void updateProgressBar() {
        // Removing first keeps at most one pending update task.
        mHandler.removeCallbacks(mUpdateTimeTask);
        mHandler.postDelayed(mUpdateTimeTask, 100);           
    }	
    
    /**
     * Periodically updates the progress bar
     * */
    private Runnable mUpdateTimeTask = new Runnable() {
           public void run() {
        	   // Reposts only while a player exists; stopPlayback ends the loop by nulling the
        	   // player.
        	   if(mMediaPlayer!=null)
        	   {
	               long totalDuration = getDuration();
	               long currentDuration = getCurrentPosition();
	               
	               // Updating progress bar
	               int progress = getProgressPercentage(currentDuration, totalDuration);
	               if (songProgressBar!=null)
	               {
	            	   songProgressBar.setProgress(progress);
	               }
	           
	               // Running again after 100 milliseconds
	               mHandler.postDelayed(this, 100);
        	   }
           }
        };
        
    /**
     * Get percentage of how many have been played
     * @param currentDuration
     * @param totalDuration
     */
    public int getProgressPercentage(long currentDuration, long totalDuration){
        Double percentage = (double) 0;
        
        // Both values are cut to whole seconds: 62500 of 125400 ms gives 62/125, so 49 percent.
        // Before preparation the duration is -1, giving 0 seconds, and 0/0 is NaN, which intValue
        // turns into 0.
        long currentSeconds = (int) (currentDuration / 1000);
        long totalSeconds = (int) (totalDuration / 1000);
        
        // calculating percentage
        percentage =(((double)currentSeconds)/totalSeconds)*100;
        
        // return percentage
        return percentage.intValue();
    }	
    
    
        
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false leaves touches to the child seek bar and button; the view itself never
        // consumes them.
        return false;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent ev) {
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	return super.onKeyDown(keyCode, event);
    }
    
    
    public void changeAudioMode(int pAudioMode)
    {
    	// Setting the current mode again does nothing; otherwise a playing track is reloaded and
    	// resumes at the same position on the new stream, while a stopped one restarts from 0
    	// without playing.
    	if (pAudioMode != audioMode) 
    	{
    		audioMode = pAudioMode;
    		if (isPlaying()) {
    			mStartWhenPrepared = true;
    			mSeekWhenPrepared = getCurrentPosition();
    		} else {
    			mStartWhenPrepared = false;
    			mSeekWhenPrepared = 0;
    		}
    		load();
    	} 
    }
    
    public boolean isAudioModeStreamMusic()
    {
    	return audioMode==AudioManager.STREAM_MUSIC;
    }
    
    public void play() {
        // A finished track is rewound first, so pressing play after completion starts from the
        // beginning.
        if(reachedEnd())
            seekTo(0);
        
		pausePlayButton.setVisibility(View.VISIBLE);
        pausePlayButton.setImageDrawable(Settings.getDrawable("jdp_audio_pause"));
        // If the player is not ready yet, the start is deferred to the prepared listener.
        if (mMediaPlayer != null  && mIsPrepared)
        {
            mMediaPlayer.setAudioStreamType(audioMode);
        	mMediaPlayer.start();
            mStartWhenPrepared = false;
        } 
        else 
        {
            mStartWhenPrepared = true;
        }
       
   }

    /**
     * Always clears the pending start request, even when no player is prepared.
     */
    public void pause() {
        pausePlayButton.setImageDrawable(Settings.getDrawable("jdp_audio_play"));
        if (mMediaPlayer != null  && mIsPrepared) 
        {
            if (mMediaPlayer.isPlaying()) 
            {
                mMediaPlayer.pause();
            }
        }
        mStartWhenPrepared = false;
    }

    public int getDuration() {
        if (mMediaPlayer != null && mIsPrepared) 
        {
            return mMediaPlayer.getDuration();
        }
        // -1 marks a duration that is not yet known.
        return -1;
    }
    
    public boolean reachedEnd()
    {
        if (mMediaPlayer != null && mIsPrepared) 
        {
            // Only true once a prepared player's position has reached or passed its duration.
            return getCurrentPosition() >= mMediaPlayer.getDuration();
        }
        return false;
    }

    public int getCurrentPosition() {
        if (mMediaPlayer != null  && mIsPrepared) 
        {
            return mMediaPlayer.getCurrentPosition();
        }
        return 0;
    }

    public void seekTo(int msec) {
        if (mMediaPlayer != null  && mIsPrepared) 
        {
             mMediaPlayer.seekTo(msec);
        } 
        else 
        {
             // Before preparation the position is stored and applied by the prepared listener, but
             // only when a start has also been requested.
             mSeekWhenPrepared = msec;
        }
    }

    public boolean isPlaying() 
    {
        return  (mMediaPlayer != null  && mIsPrepared) && mMediaPlayer.isPlaying();
    }

    public int getBufferPercentage() 
    {
        // Reports the last buffering value while any player exists, prepared or not.
        if (mMediaPlayer != null) 
        {
            return mCurrentBufferPercentage;
        }
        return 0;
    }

	public boolean canPause() {
		return true;
	}

	public boolean canSeekBackward() {
		return true;
	}

	public boolean canSeekForward() {
		return true;
	}

	public int getAudioSessionId() {
		return 0;
	}

}
