/*
 * Receives import progress as text and percentage; TripImportService treats 100 as completion.
 */
package com.fenlatro.mobile.tripjournal.importtrip.service;

public interface NotificationListener
{
    public void onProgressTextChanged(String text);
    
    
    public void onProgressPercentageChanged(int progress);
}
