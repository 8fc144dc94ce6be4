/*
 * Sends usage reports about the app and the device to a statistics server, up to a set number per
 * instance. sendReport gathers the installer package, screen size in pixels, physical diagonal and
 * rotation on the calling thread. It then hands everything to a ReportTask, an AsyncTask whose
 * background step builds a GET URL and reads the reply. count tracks how many reports were
 * started, not how many succeeded, and the last started task is kept in task.
 */
package report;

import android.content.Context;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import cz.renvilin.rychlost.MainActivity;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Locale;

public class StatsReporter {
    boolean sent;
    int count = 0;
    int limit;
    AsyncTask task=null;
    private MainActivity activity;

    public StatsReporter(MainActivity activity, int maxCount){
        limit = maxCount;
        sent = false;
        this.activity = activity;
    }

    /**
     * Divides the pixel size by the dots per inch on each axis and takes the hypotenuse. For
     * example, 1080x1920 at 420 dpi gives 2.57 by 4.57 inches and a diagonal of about 5.24.
     */
    private float getDiagonalInches() {
        DisplayMetrics dm = new DisplayMetrics();
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(dm);

        float widthDpi = dm.xdpi;
        float heightDpi = dm.ydpi;
        float widthInches = dm.widthPixels / widthDpi;
        float heightInches = dm.heightPixels / heightDpi;
        return (float)Math.sqrt(
            Math.pow(widthInches, 2) + Math.pow(heightInches, 2)
        );
    }

    /**
     * Returns the default display's rotation, or -1 if reading it throws.
     */
    private int getRotation() {
        int rotation;

        try {
            WindowManager wm =
                    (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
            rotation = wm.getDefaultDisplay().getRotation();
        }catch (Exception e){
            rotation = -1;
        }
        return rotation;
    }

    public void sendReport(Context context, int appId, String appName, String packageName, String appVersion, String referrer) {
        if (sent && count > 0) {
            return;
        }
        // a non-positive limit means no limit on the number of reports
        if (!(limit <= 0 || count < limit)) {
            // With limit 3, calls pass while count is 0 to 2, so up to three reports start.
            return;
        }

        // A failed installer lookup leaves an empty string, while a null result becomes "unknown",
        // so the two cases send different values.
        String installer = "";
        try {
            installer = context.getPackageManager().getInstallerPackageName(packageName);
        } catch (Exception e2) {
        }
        if (installer == null) {
            installer = "unknown";
        }

        // The size is the display's pixel width and height joined as in "1080x1920". If reading it
        // throws, an empty string is sent.
        String screenSize = "";
        try {
            Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            screenSize = size.x + "x" + size.y;
        } catch (Exception e3) {
        }
        if (screenSize == null) {
            screenSize = "unknown";
        }

        // The task runs in the background, so count rises as soon as a report starts, whether or
        // not the request later succeeds.
        task = new ReportTask(
                packageName, appVersion, appId, appName, installer,
                Build.MANUFACTURER, Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE, screenSize,
                getDiagonalInches(), getRotation(), referrer
        ).execute(new Boolean[]{Boolean.FALSE});
        count++;
    }

    // Sends app and device details as query parameters of a GET request
    private class ReportTask extends AsyncTask {
        String packageName;
        String appVersion;
        int appId;
        String appName;
        String installer;
        String manufacturer;
        String model;
        String product;
        String version;
        String size;

        float diag;
        int orient;
        String referrer;

        public ReportTask(String packageName, String appVersion, int appId, String appName, String installer,
                   String manufacturer, String model, String product, String rel, String size,
                   float diag, int orient, String referrer)
        {
            this.packageName = packageName;
            this.appVersion = appVersion;
            this.appId = appId;
            this.appName = appName;
            this.installer = installer;
            this.manufacturer = manufacturer;
            this.model = model;
            this.product = product;
            this.version = rel;
            this.size = size;

            this.diag = diag;
            this.orient = orient;
            this.referrer = referrer;
        }

        /**
         * Each value is URL-encoded as UTF-8 and appended as a query parameter, along with the
         * default locale's language. The diagonal is formatted to one decimal in the default
         * locale, so it may carry a comma. A null value makes URLEncoder throw, which lands in the
         * catch and returns false.
         */
        protected Boolean sendRequest(Boolean... params) {
            HttpURLConnection conn = null;
            try {
                String urlString = "https://stats.example/a.php?i=" + appId;
                urlString = urlString + "&p=" + URLEncoder.encode(packageName, "utf-8");
                urlString = urlString + "&v=" + URLEncoder.encode(appVersion, "utf-8");
                urlString = urlString + "&n=" + URLEncoder.encode(appName, "utf-8");
                urlString = urlString + "&as=" + URLEncoder.encode(installer, "utf-8");
                urlString = urlString + "&dm=" + URLEncoder.encode(manufacturer, "utf-8");
                urlString = urlString + "&dd=" + URLEncoder.encode(model, "utf-8");
                urlString = urlString + "&dp=" + URLEncoder.encode(product, "utf-8");
                urlString = urlString + "&dv=" + URLEncoder.encode(version, "utf-8");
                urlString = urlString + "&dl=" + URLEncoder.encode(Locale.getDefault().getLanguage(), "utf-8");

                urlString = urlString + "&sr=" + URLEncoder.encode(size, "utf-8");
                urlString = urlString + "&sd=" + URLEncoder.encode(String.format("%.1f", this.diag), "utf-8");
                urlString = urlString + "&so=" + URLEncoder.encode(String.valueOf(this.orient), "utf-8");

                urlString = urlString + "&ra=" + URLEncoder.encode(this.referrer, "utf-8");

                if (urlString.length() > 0) {
                    URL url = new URL(urlString);
                    conn = (HttpURLConnection) url.openConnection();
                    // Both connecting and reading give up after 10 seconds, and the catch below
                    // treats a timeout as a failure.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(10000);
                    conn.setRequestMethod("GET");

                    // The reply is read in 4096-byte chunks and discarded; only reaching its end
                    // counts as success. A cancel seen between chunks closes the stream and
                    // returns false.
                    InputStream input = conn.getInputStream();
                    byte[] buffer = new byte[4096];
                    while (input.read(buffer) != -1) {
                        if (isCancelled()) {
                            input.close();
                            return false;
                        }
                    }
                    input.close();

                    return true;
                }

            } catch (Exception e) {
                if (conn != null) conn.disconnect();
                return false;
            }

            return false;
        }

        @Override
        protected Object doInBackground(Object[] params) {
            // The cast works because execute received a Boolean[] as its varargs array, so params
            // is that array itself. sendRequest never reads the flag inside it.
            return this.sendRequest((Boolean[]) params);
        }
    }

}
