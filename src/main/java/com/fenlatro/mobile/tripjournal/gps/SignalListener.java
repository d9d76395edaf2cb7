package com.fenlatro.mobile.tripjournal.gps;

/**
 * Used by the GPS services to inform the clients about GPS signal strength.
 * 
 */
public interface SignalListener 
{
	/**
	 * Values are ordered so that higher means a better signal; the negative values mean no usable
	 * signal at all.
	 */
	public static final int SIGNAL_QUALITY_OFFLINE = -2;	
	public static final int SIGNAL_QUALITY_UNAVAILABLE = -1;
	public static final int SIGNAL_QUALITY_ACQUIRING = 0;
	public static final int SIGNAL_QUALITY_BAD = 1;
	public static final int SIGNAL_QUALITY_AVERAGE = 2;
	public static final int SIGNAL_QUALITY_GOOD = 3;
	
	/**
	 * Set the current GPS signal quality.
	 * 
	 * @param newSignalQuality signal quality
	 */
	void onSignalQualityChanged(int newSignalQuality);
}
