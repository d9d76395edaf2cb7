/*
 * Maps a location accuracy value to a signal bar length in percent and to an opaque signal color,
 * by linear blending between fixed threshold rows. The parallel arrays share one index: row i
 * pairs threshold accuracyValues[i] with a color and a bar percent. The thresholds ascend, so
 * larger (worse) accuracy values give shorter, redder bars. Both public methods clamp the input to
 * the first and last thresholds, find the row with getIndex, and blend it with the row before it.
 */
package com.fenlatro.mobile.tripjournal.common;

import android.graphics.Color;

/**
 * Utility for mapping location accuracy
 * into signal color or length. 
 * 
 *
 */
public class AccuracyUtil {

	/**
	 * Thresholds must stay ascending and all five arrays the same length, because getIndex scans
	 * them in order and every row index is shared across the arrays.
	 */
	public static final float accuracyValues[] = new float[]{10, 150, 300, 500, 800, 1225, 1600, 3000};
	public static final int[] redValues = new int[]{20, 100, 200, 200, 191, 160, 139, 139};
	public static final int[] greenValues = new int[]{120, 171, 175, 119, 63, 28, 23, 23};
	public static final int[] blueValues = new int[]{0, 0, 0, 0, 0, 0, 0, 0};
	public static final int[] signalBarPercents = new int[]{100, 66, 55, 40, 35, 25, 15, 10};
	public static final float WORST_ACCURACY = accuracyValues[accuracyValues.length-1];
	public static final float BEST_ACCURACY = accuracyValues[0];
	 
	/**
	 * Returns the first row whose threshold is at least the accuracy; both callers clamp first, so
	 * the result stays below the array length.
	 */
	private static int getIndex(float accuracy) {
		int res = 0;
		while(res < accuracyValues.length) {
			if(accuracy <= accuracyValues[res])
				break;
			res++;
		}
		return res;
	}
	
	public static float transposeAccuracyToSignalLength(float accuracy) {
		if(accuracy < 0)
			return 0;
		if(accuracy > WORST_ACCURACY)
			accuracy = WORST_ACCURACY;
		if(accuracy < BEST_ACCURACY)
			accuracy = BEST_ACCURACY;
		
		int index = getIndex(accuracy);
		float smallerValue = accuracyValues[index];
		int percentSmallerValue = signalBarPercents[index];
		if(index == 0)
			return percentSmallerValue;
		// The fraction is measured from the upper threshold: for 200, index 2 (threshold 300) and
		// its neighbour 150 give 100 of 150, so the result is 55 + (66 - 55) * 0.667, about 62.3
		// percent.
		int percentBiggerValue = signalBarPercents[index-1];
		float biggerValue = accuracyValues[index-1];
		float max = smallerValue - biggerValue;
		float diff = smallerValue - accuracy;
		float xPercent = diff/max;
		float res = percentSmallerValue + (percentBiggerValue - percentSmallerValue)*xPercent;
		return res;
	}
	
	public static int transposeAccuracyToSignalColor(float accuracy) {
		int res;
		if(accuracy < 0)
			return 0;
		if(accuracy > WORST_ACCURACY)
			accuracy = WORST_ACCURACY;
		if(accuracy < BEST_ACCURACY)
			accuracy = BEST_ACCURACY;
		
		int index = getIndex(accuracy);
		int redSmaller = redValues[index];
		int greenSmaller = greenValues[index];
		int blueSmaller = blueValues[index];
		float smallerValue = accuracyValues[index];
		if(index == 0)
			return Color.argb(255, redSmaller, greenSmaller, blueSmaller);
		int redBigger = redValues[index-1];
		int greenBigger = greenValues[index-1];
		int blueBigger = blueValues[index-1];
		float biggerValue = accuracyValues[index-1];

		float max = smallerValue - biggerValue;
		// Here the fraction runs from the lower threshold: for 200 it is 50/150, so red is
		// round(100 + 100 * 0.333) = 133 and green is round(171 + 4 * 0.333) = 172.
		float diff = accuracy - biggerValue;
		float xPercent = diff/max;
		int red = Math.round(redBigger + (redSmaller - redBigger)*xPercent);
		int green = Math.round(greenBigger + (greenSmaller - greenBigger)*xPercent);
		int blue = Math.round(blueBigger + (blueSmaller - blueBigger)*xPercent);
		res = Color.argb(255, red, green, blue);
		return res;
	}
}
