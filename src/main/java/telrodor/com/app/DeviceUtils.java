package telrodor.com.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.net.ssl.HttpsURLConnection;

public class DeviceUtils {

    /* Gets the size of the screen/display
    */
    public static Point getScreenSize(Context context) {

        Point point = null;

        WindowManager windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        int width  = metrics.widthPixels;
        int height = metrics.heightPixels;

        point = new Point(width, height);

        return point;
    }

    // #########################################################

    /*
     *  Converts a dimension value in the sp format to pixels.
     */
    public static float spToPx(int sp, Context context) {
        // sp values also follow the user's font scale; dp values follow density only.
        return (float)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp, context.getResources().getDisplayMetrics());
    }

    /*
     *  Converts a dimension value in the dp format to pixels.
     */
    public static float dpToPx(int dp, Context context) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /* Reads the system status bar height
     * from the platform resources
     */
    public static int getStatusBarHeight(Context context) {

        // getIdentifier returns 0 for a missing resource, which yields 0 here.
        int resourceID = context.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if(resourceID > 0) {

            return context.getResources().getDimensionPixelSize(resourceID);
        }

        return 0;
    }

    // ####################################

    /* Formats a timestamp with the given pattern,
     * returns an empty string on error
     */
    public static String formatDate(long timestamp, String dateFormat) {

        String dateStr = "";

        try {

            // Uses the default locale. An invalid or null pattern throws inside the try and yields
            // "".
            SimpleDateFormat dateFormatter = new SimpleDateFormat(dateFormat);

            dateStr = dateFormatter.format(new Date(timestamp));

        } catch (Exception ex) { }

        return dateStr;
    }

    /* Scales a drawable down to fit into the given bounds,
     * keeping its aspect ratio
     */
    public static Drawable shrinkDrawable(Context context, Drawable drawable, int width, int height) {
        // Only shrinks, never enlarges. The side with the tighter bound takes it and the other is scaled in
        // proportion with integer division: 400x200 into 100x100 gives 100x50. Square images take
        // the height branch, and drawables reporting -1 are returned unchanged.
        int oldWidth = drawable.getIntrinsicWidth();
        int oldHeight = drawable.getIntrinsicHeight();

        if (oldWidth > width || oldHeight > height) {
            int newWidth = width;
            int newHeight = height;

            if ((long) oldWidth * height > (long) oldHeight * width) {
                newHeight = Math.max(1, (oldHeight * newWidth) / oldWidth);
            } else {
                newWidth = Math.max(1, (oldWidth * newHeight) / oldHeight);
            }

            return scaleBitmapDrawable(context, drawable, newWidth, newHeight);
        }

        return drawable;
    }

    public static Drawable scaleBitmapDrawable(Context context, Drawable drawable, int width, int height) {

        // Non-bitmap drawables come back unscaled, so shrinkDrawable can return them at full size.
        if (drawable == null || !(drawable instanceof BitmapDrawable)) {
            return drawable;
        }

        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        // With filter false the bitmap is scaled without bilinear filtering.
        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);

        return new BitmapDrawable(context.getResources(), bitmap);
    }

    // ##################################

    /* Scanner with the given delimiter
     */
    public static Scanner scannerWithDelimiter(String input , String delimiter) {
        Scanner scanner = null;
        // The delimiter is a regex pattern.
        scanner = new Scanner(input).useDelimiter(delimiter);
        return scanner;
    }

    public static Scanner numberScanner(String input) {

        Scanner scanner = null;
        // Any run of non-digits separates tokens, so "v1.2-rc3" yields 1, 2 and 3; signs and
        // decimal points are lost.
        scanner = new Scanner(input).useDelimiter("[^0-9]+");
        return scanner;
    }

    public static Scanner scannerWithEscapedDelimiter(String input, String delimiter) {

        Scanner scanner = null;

        if(input == null) {
            scanner = new Scanner("");
            return scanner;
        }

        // Without delimiter the default whitespace delimiter is used
        if(delimiter.isEmpty()) {
            scanner = new Scanner(input);
            return scanner;
        }

        // The backslash makes one metacharacter literal, e.g. "." or "|". Before a letter or digit
        // it forms a regex escape or an invalid pattern, and a longer delimiter has only its first
        // character escaped.
        scanner = new Scanner(input).useDelimiter("\\" + delimiter);
        return scanner;
    }

    /* Sleeps in steps of sleepMs until timeMs has passed or the current
     *  thread is interrupted; returns true if the full time has passed.
     *  Parameters are milliseconds
     */
    public static boolean waitWithTimeout(int timeMs, int sleepMs) {

        // Example: timeMs 1000 and sleepMs 300 sleep four times, 1200 ms in all. An interrupt
        // thrown by sleep sets the flag again, so the loop ends and false is returned.
        int sleepTime     = 0;
        boolean cancelled = false;

        final Thread activeThread = Thread.currentThread();

        while (activeThread != null &&
               activeThread.isAlive() == true &&
               activeThread.isInterrupted() == false) {

            if (timeMs <= sleepTime) {
                break;
            }

            try {

                Thread.sleep(sleepMs);
                sleepTime += sleepMs;

            } catch (InterruptedException iEx) {
                iEx.printStackTrace();
                activeThread.interrupt();
            }
        }

        if (activeThread != null &&
                activeThread.isAlive() == true &&
                activeThread.isInterrupted() == false &&
                timeMs <= sleepTime) {

            // True only if the full time elapsed and the interrupt flag is clear at the end.
            cancelled = true;
        }

        return cancelled;
    }

    /**
     * @return true if an 'su' binary exists in one of the common binary paths, otherwise false
     */
    public static boolean isRooted() {

        // Checks only that a file named su exists in these dirs, not that it runs.
        String[] binPaths = {
                "/sbin/",
                "/system/bin/",
                "/system/xbin/",
                "/data/local/xbin/",
                "/data/local/bin/",
                "/system/sd/xbin/",
                "/system/bin/failsafe/",
                "/data/local/"
        };

        for(final String p : binPaths) {

            final String path = p + "su";

            final File checkFile = new File(path);

            if(checkFile != null && checkFile.exists() == true) {
                
                return true;
            }
        }

        return false;
    }

    /* Description:
    *  Checks for redirect by using HttpsUrlConn.
    *  Returns the 'Location' field for a 301/302/303 response,
    *  otherwise the given address; empty on error.
    */
    public static String resolveRedirect(String urlStr, int timeoutMs) {

        if(urlStr == null || urlStr.isEmpty() == true) {
            return "";
        }

        if(timeoutMs <= 0) {
            return "";
        }

        try {
            
            // urlStr must be https. Otherwise the cast throws ClassCastException, which neither
            // catch handles.
            HttpsURLConnection conn = (HttpsURLConnection)new URL(urlStr).openConnection();

            if(conn != null) {

                int respCode             = -1;
                boolean redirect         = false;
                String target            = "";

                try {

                    conn.setReadTimeout(timeoutMs);
                    conn.setConnectTimeout(timeoutMs);
                    // Don't follow redirects, the target is read below
                    conn.setInstanceFollowRedirects(false);
                    conn.connect();
                    respCode = conn.getResponseCode();

                    // Any other status, such as 307 or 404, returns urlStr unchanged. An exception
                    // in this block returns "".
                    if(respCode != HttpURLConnection.HTTP_OK) {

                        // Redirect
                        if(respCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                                respCode == HttpURLConnection.HTTP_MOVED_PERM ||
                                respCode == HttpURLConnection.HTTP_SEE_OTHER) {

                            redirect = true;
                        }
                    }

                    conn.disconnect();

                    if(redirect == true) {

                        // Yields null when the header is missing, and a relative Location as it
                        // is.
                        target = conn.getHeaderField("Location");
                    }
                    else {

                        target = urlStr;
                    }
                }

                catch(Exception ex) {

                    ex.printStackTrace();
                }
                finally {
                    conn.disconnect();
                }

                return target;
            }
        }

        catch (IOException ioEx) {

            ioEx.printStackTrace();
        }

        return "";
    }

    /* Description:
    *  Simplified method that dispatches a HttpConnection
    *  and reads/returns the HttpStatus
    */
    public static int getHttpStatus(String urlStr, int timeoutMs) {

        if (urlStr == null || urlStr.isEmpty() == true) {
            return -1;
        }

        if (timeoutMs <= 0) {
            return -1;
        }

        try {
            // Returns -1 for bad arguments, a malformed URL or a failed request. Redirects show up
            // as 3xx since they are not followed.
            HttpURLConnection conn = (HttpURLConnection)new URL(urlStr).openConnection();

            if(conn != null) {

                int respCode   = -1;

                try {
                    conn.setReadTimeout(timeoutMs);
                    conn.setConnectTimeout(timeoutMs);
                    conn.setInstanceFollowRedirects(false); // Don't follow redirects
                    conn.setRequestMethod("GET");
                    conn.connect();
                    respCode = conn.getResponseCode();
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
                finally {
                    conn.disconnect();
                }
                return respCode;
            }
        }
        catch (IOException ioEx) {
            ioEx.printStackTrace();
        }
        return -1;
    }

    /* Resolves a redirect for the given url, posts the payload
    * to the target and returns the response stream.
    * The 'connection' parameter is not used.
    */
    public static InputStream postAndOpenStream(HttpsURLConnection connection,
                                                String urlStr,
                                                int timeoutMs,
                                                StringWriter payload,
                                                String appVersionParam) {

        // appVersionParam must be non-null. Returns null on bad arguments, an empty redirect
        // lookup or a request error; otherwise the caller must close the stream.
        if( urlStr == null ||
                urlStr.isEmpty() == true ||
                timeoutMs <= 0 ||
                payload == null) {

            return null;
        }

        InputStream inputStream = null;

        try {

            // 1. Check response code if redirect
            String reference = DeviceUtils.resolveRedirect(urlStr, timeoutMs);

            // 2.
            if(reference != null &&
                    reference.isEmpty() == false) {

                if(!appVersionParam.isEmpty()) {

                    // "?" is always used, so the target must carry no query yet. The value is not
                    // URL-encoded.
                    reference = reference + "?AppVersion=" + appVersionParam;
                }

                HttpsURLConnection conn = (HttpsURLConnection) new URL(reference).openConnection();

                if (conn != null) {

                    OutputStream writeBuf = null;
                    try {
                        conn.setReadTimeout(timeoutMs);
                        conn.setConnectTimeout(timeoutMs);
                        conn.setInstanceFollowRedirects(false); // Don't follow redirects
                        conn.setRequestMethod("POST");

                        writeBuf = new BufferedOutputStream(conn.getOutputStream());

                        if (writeBuf != null) {

                            // getBytes uses the platform default charset.
                            writeBuf.write(payload.toString().getBytes());
                            writeBuf.flush();
                            inputStream = conn.getInputStream();
                        }
                        writeBuf.close();
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                        if (writeBuf != null) {
                            try { writeBuf.close(); } catch (IOException closeEx) { }
                        }
                        if (inputStream == null) {
                            conn.disconnect();
                        }
                    }
                }
            }
        }
        catch(IOException ioEx) {

            ioEx.printStackTrace();
        }

        return inputStream;
    }

    // ############################
    //  Geocoder
    public static Address reverseGeocode(Context context, double latitude, double longitude) {

        Address address = null;

        if(context == null) {
            return address;
        }

        Geocoder geocoder = null;

        try {
            // Asks for one result only; null when there is none, on IOException or without a
            // context. The call blocks until the lookup ends.
            geocoder  = new Geocoder(context.getApplicationContext(), Locale.getDefault());

            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if(addresses != null &&
                    addresses.size() > 0) {

                address = addresses.get(0);
            }
        }
        catch(IOException ex) {

            ex.printStackTrace();
        }

        return address;
    }

    /* Tags the text and runs it through the codec helpers
    */
    public static String tagText(String message) {

        // The markers wrap message before both helpers run, so they pass through the helpers too.
        String resultMessage = "#exampleco#" + message + "#!#";

        return new String(org.apache.commons.codec.binary.Hex.encodeHex(org.apache.commons.codec.digest.DigestUtils.sha1(resultMessage)));
    }
}
