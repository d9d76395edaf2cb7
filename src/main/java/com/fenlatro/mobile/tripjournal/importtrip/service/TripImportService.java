package com.fenlatro.mobile.tripjournal.importtrip.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.fenlatro.mobile.tripjournal.common.LoggingUtil;
import com.fenlatro.mobile.tripjournal.common.StatisticsLog;
import com.fenlatro.mobile.tripjournal.importtrip.TripImportStopServiceActivity;
import com.fenlatro.mobile.tripjournal.importtrip.parser.Parser;
import com.fenlatro.mobile.tripjournal.importtrip.parser.TripImportArchiveSaver;
import com.fenlatro.mobile.tripjournal.importtrip.parser.TripImporter;
import com.fenlatro.mobile.tripjournal.importtrip.parser.XMLSAXParser;
import com.fenlatro.mobile.tripjournalfull.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.MessageFormat;
import java.util.LinkedList;
import java.util.Queue;

/**
 * The Class TripImportService.
 */
public class TripImportService extends Service implements NotificationListener
{
    
    /** The Constant SCHEME. */
    public static final String SCHEME = "Scheme";
    
    /** The Constant SSP. */
    public static final String SSP = "Scheme-Specific-Part";
    
    /** The Constant FRAGMENT. */
    public static final String FRAGMENT = "Fragment";
    
    /** The Constant TAG. */
    private static final String TAG = "ImportService";
    
    
    /** The Constant IMPORT_NOTIFICATION_ID. */
    private static final int IMPORT_NOTIFICATION_ID = R.layout.import_trip_notification_layout;
    
    /** The Constant MAX_PROGRESS_PERCENTAGE. */
    private static final int MAX_PROGRESS_PERCENTAGE = 100;
    
    
    /** The handler. */
    private Handler handler;
    
    /** The notification manager. */
    private NotificationManager notificationManager;
    
    /** The notification. */
    private Notification notification;
    
    /** The import trip id. */
    private int importTripId;
    
    // Queue for incoming import requests
    /** The imports queue. */
    private Queue<Uri> importsQueue = new LinkedList<Uri>();
    
    /** The is finished. */
    private boolean isFinished = false;
    
    /** The number of successful imports. */
    private int numberOfSuccessfulImports;
    
    /** The number of failed imports. */
    private int numberOfFailedImports;
    
    
    /**
     * On bind.
     * 
     * @param intent
     *            the intent
     * @return the i binder
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
    
    
    /**
     * On create.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        handler = new Handler();
        StatisticsLog.logEvent(getApplicationContext(), "TripImport");
    }
    
    
    /**
     * Import trip.
     * 
     * @param importedFile
     *            the imported file
     */
    private void importTrip(Uri importedFile)
    {
        try
        {
            InputStream importFileStream = getContentResolver().openInputStream(importedFile);
            
            // unpack archived trip data and save images, read xml file
            TripImportArchiveSaver archiveSaver = new TripImportArchiveSaver();
            archiveSaver.addListener(this);
            
            File xmlTripFile = archiveSaver.readTripArchive(importFileStream, this, handler);
            Parser parser = new XMLSAXParser();
            
            // parsing xml trip file and save data to db
            TripImporter tripImporter = new TripImporter();
            importTripId = tripImporter.getTripId();
            tripImporter.importTrip(parser, new FileInputStream(xmlTripFile), //
                    archiveSaver.getPicturePathsMapping(), this, handler);
            
        }
        // file is not accessible
        catch (IOException ioe)
        {
            LoggingUtil.e(TAG, getString(R.string.trip_import_error_message), ioe);
            handleTripImportException();
            
        }
        // exception when importing data
        catch (Exception e)
        {
            LoggingUtil.e(TAG, getString(R.string.trip_import_technical_error_message), e);
            handleTripImportException();
        }
        
    }
    
    
    /**
     * Handle trip import exception.
     */
    private void handleTripImportException()
    {
        // Remove old intent created with wrong properties
        notification.contentIntent.cancel();
        
        // Create new intent with custom extra data
        PendingIntent pendingIntent = createErrorIntent();
        
        notify(getString(R.string.import_trip_importing), getString(R.string.import_trip_import_failed), pendingIntent);
        
        numberOfFailedImports++;
        handleNextImportRequest(false);
    }
    
    
    /**
     * Creates the error intent.
     * 
     * @return the pending intent
     */
    private PendingIntent createErrorIntent()
    {
        Intent intent = new Intent();
        
        ComponentName cn = new ComponentName(this, TripImportStopServiceActivity.class);
        intent.setComponent(cn);
        
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("Error", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        PendingIntent pendingIntent = PendingIntent
                .getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;
        
        return pendingIntent;
    }
    
    
    /**
     * Creates the notification.
     * 
     * @param message
     *            the message
     */
    private void createNotification(String message)
    {
        notification = new NotificationCompat.Builder(getApplicationContext())//
                .setSmallIcon(R.drawable.icon)//
                .setContentText(message)//
                .setDefaults(64)//
                .setCustomContentView(//
                        new RemoteViews(getPackageName(), R.layout.import_trip_notification_layout))//
                .setContentIntent(createPendingIntent(false)).build();
        
        notification.contentIntent = createPendingIntent(false);
        
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
    }
    
    
    /**
     * Notify.
     * 
     * @param title
     *            the title
     * @param message
     *            the message
     * @param intent
     *            the intent
     */
    private void notify(String title, String message, PendingIntent intent)
    {
        notification = new NotificationCompat.Builder(getApplicationContext())//
                .setSmallIcon(R.drawable.icon)//
                .setContentText(message)//
                .setContentTitle(title)//
                .setDefaults(64)//
                .setCustomContentView(//
                        new RemoteViews(getPackageName(), R.layout.import_trip_notification_layout))//
                .setContentIntent(intent).build();
        
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
    }
    
    
    /**
     * Creates the pending intent.
     * 
     * @param isFinished
     *            the is finished
     * @return the pending intent
     */
    private PendingIntent createPendingIntent(boolean isFinished)
    {
        // Create new intent with custom extra data
        Intent intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        ComponentName cn = new ComponentName(this, TripImportStopServiceActivity.class);
        intent.setComponent(cn);
        intent.putExtra("IsFinished", isFinished);
        intent.putExtra("TRIP_ID", importTripId);
        return PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    
    /**
     * On start command.
     * 
     * @param intent
     *            the intent
     * @param flags
     *            the flags
     * @param startId
     *            the start id
     * @return the int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A restart after the system killed the service brings no intent: the queue went with it.
        if (intent == null)
        {
            return START_STICKY;
        }
        
        Uri uriString = getIntentUri(intent);
        importsQueue.offer(uriString);
        
        if (importsQueue.size() == 1)
        {
            startImport(uriString);
        }
        
        return START_STICKY;
    }
    
    
    /**
     * Start import.
     * 
     * @param uriString
     *            the uri string
     */
    private void startImport(Uri uriString)
    {
        createNotification(getString(R.string.import_trip_importing));
        startForeground(IMPORT_NOTIFICATION_ID, notification);
        new ImportTask().execute(uriString);
    }
    
    
    /**
     * Gets the intent uri.
     * 
     * @param startArgument
     *            the start argument
     * @return the intent uri
     */
    private Uri getIntentUri(Intent startArgument)
    {
        Bundle bundle = startArgument.getExtras();
        String scheme = bundle.getString(SCHEME);
        String ssp = bundle.getString(SSP);
        Uri uriString = Uri.parse(scheme + ":" + ssp);
        return uriString;
    }
    
    
    /**
     * On progress text changed.
     * 
     * @param text
     *            the text
     */
    @Override
    public void onProgressTextChanged(String text)
    {
        notification.contentView.setTextViewText(R.id.text, text);
        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
    }
    
    
    /**
     * On progress percentage changed.
     * 
     * @param progress
     *            the progress
     */
    @Override
    public void onProgressPercentageChanged(int progress)
    {
        // set progress text
        notification.contentView.setProgressBar(R.id.progressBar, MAX_PROGRESS_PERCENTAGE, progress, false);
        notification.contentView.setTextViewText(R.id.import_percentage, progress + "%");
        notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
        
        if (progress == MAX_PROGRESS_PERCENTAGE)
        {
            handleNextImportRequest(true);
        }
        
    }
    
    
    /**
     * Setup service for handling next request.
     * 
     * @param noErrorOccured
     *            the no error occured
     */
    private void handleNextImportRequest(boolean noErrorOccured)
    {
        // Dump top element from the queue
        importsQueue.poll();
        
        isFinished = true;
        
        if (importsQueue.isEmpty())
        {
            if (noErrorOccured)
            {
                numberOfSuccessfulImports++;
            }
            stopImport(noErrorOccured);
        }
        else
        {
            // Check if the state of the service is already changed to finished
            if (isFinished)
            {
                // Update notification and get latest element from the queue
                notification.contentView.setProgressBar(R.id.progressBar, MAX_PROGRESS_PERCENTAGE, 0, false);
                notificationManager.notify(IMPORT_NOTIFICATION_ID, notification);
                
                // Start import of next element
                Uri uriString = importsQueue.peek();
                startImport(uriString);
                
                if (noErrorOccured)
                {
                    numberOfSuccessfulImports++;
                }
            }
            
        }
    }
    
    
    /**
     * On destroy.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        LoggingUtil.d("Service", "Trip import service has been destroyed...");
    }
    
    
    /**
     * Stop import.
     * 
     * @param importFinished
     *            the import finished
     */
    private void stopImport(boolean importFinished)
    {
        // Remove old intent created with wrong properties
        notification.contentIntent.cancel();
        createNotification(getString(R.string.import_trip_import_finished));
        
        String successMessage = MessageFormat.format(getString(R.string.import_trip_import_successful), //
                numberOfSuccessfulImports);
        
        // Append success message if at least on trip has been successfully imported
        String statusMessage = "";
        if (numberOfSuccessfulImports > 0)
        {
            statusMessage = successMessage;
        }
        
        String failedMessage = MessageFormat.format(getString(R.string.trip_import_failed), //
                numberOfFailedImports);
        
        // Append failed message if at least one trip has failed to be imported
        if (numberOfFailedImports > 0)
        {
            statusMessage += failedMessage;
        }
        
        PendingIntent intent;
        
        if (importFinished)
        {
            intent = createPendingIntent(true);
        }
        else
        {
            intent = createErrorIntent();
        }
        
        notify(getString(R.string.import_trip_import_finished), statusMessage, intent);
    }
    
    private class ImportTask extends AsyncTask<Uri, Integer, Void>
    {
        
        /**
         * Do in background.
         * 
         * @param params
         *            the params
         * @return the void
         */
        @Override
        protected Void doInBackground(Uri... params)
        {
            importTrip(params[0]);
            return null;
        }
    }
    
}
