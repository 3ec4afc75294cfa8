package com.oblavan.base.components;

//------------------------------------------------------------------------------------------------------------------------------------
/**
 * Interface for the audio player manager listener - used to define the callback
 * called when the sound is over.
 */
public interface AudioPlayerManagerListener {

	//--------------------------------------------------------------------------------------------------------------------------------
	public void soundOver();
}
