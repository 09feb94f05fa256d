/*
 * Downloads audio files on background threads and reports progress through status-bar
 * notifications; also holds a fixed list of tag names. The URL form of downloadFile opens an HTTP
 * GET and writes the body into the FreeMusic folder on external storage. It creates a notification
 * with initNotification and updates it through publishProgress as bytes arrive. The stream form
 * copies an already opened stream into a given file and reports amounts instead of percentages.
 * Both reuse one Notification object under the notifId they are given, so each update replaces the
 * previous one.
 */
package com.fendevex;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;

public class Utils {
    
    private static final String TAGS_STRING = "electronic,rock,ambient,experimental,pop,techno,metal,dance,trance,hip hop,classical,indie,punk,jazz,folk,industrial,lounge,trip hop,funk,blues,world,sewage,reggae,pop rock,grunge,ska,easy listening,disco,country,rnb,latin,celtic,african,asian,middle eastern,island";
    /**
     * The string is split on commas only, so multi-word entries such as "hip hop" stay whole; the
     * result has 36 entries.
     */
    public static final String[] TAGS = TAGS_STRING.split(",");
    
	/**
	 * Nothing is saved unless the server reports a positive content length, so an unknown length
	 * (-1) skips the download. The target is resolved inside the folder and checked with
	 * isInsideFolder first; a name leading outside, such as one containing "../", stops the
	 * download before any file is created. Any exception is printed and ends the thread, and a
	 * partly written file is left in place.
	 */
	public static void downloadFile(final Context ctx, final int notifId, final String fileName, final String urlToDownload){
        new Thread(){
            @Override
            public void run(){
                try {
                    URL url = new URL(urlToDownload);
                    HttpURLConnection connection = (HttpURLConnection) url
                            .openConnection();
                    connection.setRequestMethod("GET");
                    connection.connect();
                    final int lengthOfFile = connection.getContentLength();
                    // this will be useful so that you can show a tipical 0-100% progress bar
                    Log.d("length of file ", lengthOfFile+" ");

                    if(lengthOfFile > 0){

                        File sdrFolder = new File(Environment.getExternalStorageDirectory() + "/FreeMusic/");
                        // mkdirs also creates missing parent folders. Its result is not checked,
                        // so a failure shows up later as an exception when the file is created.
                        if(!sdrFolder.exists())
                            sdrFolder.mkdirs();

                        File outputFile = new File(sdrFolder, fileName);
                        if(!isInsideFolder(sdrFolder, outputFile)){
                            connection.disconnect();
                            return;
                        }
                        if(!outputFile.exists()){
                            outputFile.createNewFile();
                            Log.d("Created new file ", "created new file");
                        }

                        // The notification appears at 0% before any byte is read.
                        final Notification notif = initNotification(ctx, "notification", notifId, fileName, outputFile);

                        FileOutputStream fos = new FileOutputStream(outputFile);

                        InputStream input = connection.getInputStream();
                        byte[] data = new byte[1024];
                        long total = 0;
                        long counter = 0;
                        int count;
                        while ((count = input.read(data)) != -1) {
                            total += count;
                            counter += count;
                            // publishing the progress....
                            if(counter > count*10){
                                publishProgress(ctx, (int)(total*100/lengthOfFile)+"", notifId, notif, fileName);
                                counter = 0;
                            }
                            // writing data to file
                            fos.write(data, 0, count);
                        }

                        // A final 100% is posted after the loop, wherever the last periodic update
                        // landed.
                        publishProgress(ctx, 100+"", notifId, notif, fileName);

                        // flushing output
                        fos.close();

                        // closing streams
                        input.close();

                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * The caller opens the stream, builds the notification and chooses the file; this thread only
     * copies and closes the stream. Above 1050000 bytes the progress shows total/1050000 with two
     * decimals in MB, otherwise whole KB as total/1024. For example, 2100000 bytes shows 2.00 MB
     * and 51200 bytes shows 50 KB.
     */
    public static void downloadFile(final Context ctx, final int notifId, final String fileName, final InputStream input, final Notification notif, final File outputFile){
        new Thread(){
            @Override
            public void run(){
                Log.d("STARTED DOWNLAODDDDDDDDDDDDDDDDDDD ", "STARTEDDDDDDD DOWNLOAAAAAD " + fileName );

                try {

                    FileOutputStream fos = new FileOutputStream(outputFile);
                    byte[] data = new byte[1024];
                    long total = 0;
                    long counter = 0;
                    int count;
                    while ((count = input.read(data)) != -1) {
                        total += count;
                        counter += count;
                        Log.d("total size ", total+" ");
                        // publishing the progress....
                        if(counter > count*10){

                            if(total > 1050000L){
                                DecimalFormat df = new DecimalFormat();
                                df.setMinimumFractionDigits(2);
                                df.setMaximumFractionDigits(2);
                                publishProgress(ctx, "", notifId, notif, fileName, " " + df.format(total/1050000f) + " MB downloaded");
                            }else{
                                publishProgress(ctx, "", notifId, notif, fileName, " " + total/1024L +" KB downloaded");
                            }
                            counter = 0;
                        }
                        // writing data to file
                        fos.write(data, 0, count);
                    }
                    publishProgress(ctx, "", notifId, notif, fileName, "100%");
                    // flushing output
                    fos.close();
                    // closing streams
                    input.close();

                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    
    /**
     * Canonical paths resolve "..", "." and symbolic links. The appended separator stops a sibling
     * folder whose name only begins the same way, such as FreeMusic2, from passing.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath() + File.separator;
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * progress must be an integer string; it is parsed and shown as "N% complete". Posting the
     * same notif under the same notifId replaces the shown notification instead of adding another.
     */
    public static void publishProgress(Context ctx, String progress, int notifId, Notification notif, String title){
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        
        CharSequence contentText = Integer.parseInt(progress)+"% complete";
        notif.setLatestEventInfo(ctx, title, contentText, notif.contentIntent);
        notificationManager.notify(notifId, notif);
    }
    /**
     * progress is not read here; text is shown exactly as given.
     */
    public static void publishProgress(Context ctx, String progress, int notifId, Notification notif, String title, String text){
        NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        
        notif.setLatestEventInfo(ctx, title, text, notif.contentIntent);
        notificationManager.notify(notifId, notif);
    }
    
    /**
     * ns is not read. FLAG_AUTO_CANCEL removes the notification when it is tapped, and
     * FLAG_INSISTENT repeats its sound until the user attends to it. Tapping sends ACTION_VIEW for
     * the output file with an audio type. The returned object is what publishProgress must
     * receive, so that later updates keep this content intent.
     */
    public static Notification initNotification(Context ctx, String ns, int notifId, String name, File outputFile ){
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

            int icon = R.drawable.notif_download;        // icon from resources
            CharSequence tickerText = "downloading...";              // ticker-text
            long when = System.currentTimeMillis();         // notification time
            CharSequence contentTitle = name;  // message title
            CharSequence contentText = "0% complete";      // message text

            Notification notification = new Notification(icon, tickerText, when);
            
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT; 
            
            Intent notificationIntent = new Intent();
            notificationIntent.setAction(android.content.Intent.ACTION_VIEW);
            notificationIntent.setDataAndType(Uri.fromFile(outputFile), "audio/*");
            PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, notificationIntent, 0);
            notification.setLatestEventInfo(ctx, contentTitle, contentText, contentIntent);

            // pass notification to notificationManager
            notificationManager.notify(notifId, notification);
            
            return notification;
    }

}
