/*
 * Collects the measurements of one speed test: download and upload throughput from running byte
 * counters, ping statistics from up to 20 samples, and descriptive strings about the server and
 * connection. A caller marks a phase start with markDownloadStart or markUploadStart before
 * feeding data through onDownloadData or onUploadData, since each rate divides by the time elapsed
 * since that mark. Ping samples go through onPingSample, which recomputes minimum, maximum,
 * average and jitter. Each feed also sets status and raises the load counter, and finish records
 * the total time since construction.
 */
package app.sptest;

public class SpeedResult {
    public String clientIP = "";
    public String testServer = "";
    public String testServerName = "";
    public final int bufferCapacity = 100;
    /**
     * Ten fixed slots filled by addEntry. Entries beyond the tenth are dropped.
     */
    public String[] entries = new String[10];
    public int entryCount = 0;
    public boolean finished = false;
    public String rawInfo = "";

    public String serverPath = "";

    public String providerInfo = "";

    public int flags = 0;
    public int startSecond = 0;
    public long downloadStart = 0;
    public long uploadStart = 0;

    public float dataDownload = 0;
    public float dataDownloadMax = -1;
    public float dataUpload = 0;
    public float dataUploadMax = -1;
    public float dataPing = 0;
    public float dataPingMin = 0;
    public float dataPingAvg = 0;
    public float dataPingMax = 0;

    /**
     * Stays -1 until at least two stored ping samples differ.
     */
    public float dataJitter = -1;

    public int downloadCount = 0;
    public int uploadCount = 0;
    public int pingCount = 0;

    public long downloadFirstTime = 0; // první přijatý byte
    public long uploadFirstTime = 0; // první poslaný byte

    /**
     * downloadLimit and uploadLimit size the sample arrays. pingLimit caps how many ping samples
     * are stored.
     */
    public final int downloadLimit = 1000, uploadLimit = 1000, pingLimit = 20;

    public float downloadSamples[] = new float[downloadLimit];
    public float uploadSamples[] = new float[uploadLimit];
    public float pingSamples[] = new float[pingLimit]; // milisekundy

    private int pingCapacity = pingLimit;

    private long downloadTick = 0;
    private long uploadTick = 0;

    public String status = "";

    /**
     * Long counters. Adding a float byte count converts the sum back to long, dropping any
     * fraction.
     */
    private long downloaded = 0;
    private long uploaded = 0;

    long lastUpdate = 0;

    long startTime = 0;
    long elapsed = 0;

    double sumS = 0;
    double sumT = 0;

    /**
     * An int counter, so each float increment is truncated by the compound assignment.
     */
    int load = 0; // zátěž v jednotkách (data a pingy)

    public int spare = 0;

    String publicIP = "";
    String localIP = "";

    String connectionInfo = "";
    String connectionType = "";
    String connectionSubType = "";
    String connectionProvider = "";
    String connectionSSID = "";

    public SpeedResult() {
        startTime = System.currentTimeMillis();
        // Unix time in whole seconds, taken from the same clock reading as startTime.
        startSecond = (int)(startTime / 1000);
    }

    /**
     * Keeps at most ten entries. The first one also overwrites testServerName, including a value
     * set earlier through setTestServerName.
     */
    public void addEntry(String s) {
        if (entryCount >= 10) {
            return;
        }
        // první záznam je zároveň název testovacího serveru
        if (entryCount == 0) {
            this.testServerName = s;
        }
        this.entries[entryCount] = s;
        entryCount++;
    }

    /** Nastaví elapsed a status */
    public void finish() {
        // Measured from construction, so it covers all phases together.
        this.elapsed = System.currentTimeMillis() - startTime;
        this.status = "fin";
    }

    public float getPingMin() {
        return dataPingMin;
    }

    public void markDownloadStart() {
        downloadStart = System.currentTimeMillis();
    }
    public void markUploadStart() {
        uploadStart = System.currentTimeMillis();
    }

    /**
     * Call markDownloadStart first. Otherwise downloadStart stays 0 and the divisor becomes the
     * whole epoch time in milliseconds.
     */
    public void onDownloadData(float bytes) {


        this.status = "down";
        lastUpdate = System.currentTimeMillis();
        downloaded += bytes;
        // Example: a 4096-byte chunk adds 512 to load.
        load += bytes / 8.0f; // jedna jednotka zátěže za 8 bajtů
        // The guard skips the division when no whole millisecond has passed since the mark. So
        // downloadFirstTime records the first update with positive elapsed time.
        if (lastUpdate - downloadStart > 0) {
            // Gives bytes per millisecond, using long division before the float assignment.
            // Example: 50000 bytes after 200 ms gives 250.
            dataDownload = downloaded / (lastUpdate - downloadStart);
            if (downloadFirstTime == 0) {
                downloadFirstTime = lastUpdate;
            }

        }

    }

    /**
     * Status and load change on every call, but samples past the 20th are not stored and leave the
     * statistics unchanged.
     */
    public void onPingSample(float ms) {

        this.status = "ping";
        load += 25;
        if (pingCount < pingCapacity) {
            pingSamples[pingCount] = ms;
            pingCount++;

            // -1 marks minimum and maximum as unset, so the first stored sample always replaces
            // them. Both are rescanned over all stored samples on each call.
            dataPingMin = -1;
            dataPingMax = -1;
            for (int i = 0; i < pingCount; i++) {
                if (dataPingMin == -1 || dataPingMin > pingSamples[i]) {
                    dataPingMin = pingSamples[i];
                }
                if (dataPingMax == -1 || dataPingMax < pingSamples[i]) {
                    dataPingMax = pingSamples[i];
                }
            }
        }

        if (pingCount > 1) {

            int count = 0;
            float sum = 0;
            // The mean absolute difference of consecutive samples. For samples 10, 30, 20, the
            // sum is 30 over 2 differences, giving 15. A zero sum leaves dataJitter unchanged
            // (initially -1).
            for (int i = 1; i < pingCount; i++) {
                sum += Math.abs(pingSamples[i] - pingSamples[i - 1]);
                count++;
            }

            if (sum > 0 && count > 0) {
                dataJitter = sum / count;
            }
        }

        // The average needs at least two samples, so after a single ping dataPingAvg is still 0.
        // Example: samples 10, 30 and 20 give 60 / 3 = 20.
        if (pingCount > 1) {

            int count = 0;
            float sum = 0;
            for (int i = 0; i < pingCount; i++) {
                sum += pingSamples[i];
                count++;
            }

            if (sum > 0 && count > 0) {
                dataPingAvg = sum / count;
            }
        }


        // The reported ping is the lowest sample, not the average.
        dataPing = dataPingMin;


    }

    /**
     * Same scheme as onDownloadData, timed from uploadStart, so markUploadStart must run first.
     */
    public void onUploadData(float bytes) {


        this.status = "up";
        lastUpdate = System.currentTimeMillis();
        uploaded += bytes;
        load += bytes / 8.0f; // jedna jednotka zátěže za 8 bajtů
        if (lastUpdate - uploadStart > 0) {
            dataUpload = uploaded / (lastUpdate - uploadStart);
            if (uploadFirstTime == 0) {
                uploadFirstTime = lastUpdate;
            }
        }

    }

    public void setTestServer(String testServer) {
        this.testServer = testServer;
    }

    public void setTestServerName(String testServerName) {
        this.testServerName = testServerName;
    }


    /**
     * Leaves out the counts, samples, jitter, average and timing fields.
     */
    @Override
    public String toString() {
        return "SpeedResult{" +
                "clientIP='" + clientIP + '\'' +
                ", testServer='" + testServer + '\'' +
                ", testServerName='" + testServerName + '\'' +
                ", dataDownload=" + dataDownload +
                ", dataDownloadMax=" + dataDownloadMax +
                ", dataUpload=" + dataUpload +
                ", dataUploadMax=" + dataUploadMax +
                ", dataPing=" + dataPing +
                ", dataPingMin=" + dataPingMin +
                ", dataPingMax=" + dataPingMax +
                ", downloaded=" + downloaded +
                ", uploaded=" + uploaded +
                ", publicIP='" + publicIP + '\'' +
                ", localIP='" + localIP + '\'' +
                ", connectionInfo='" + connectionInfo + '\'' +
                ", connectionType='" + connectionType + '\'' +
                ", connectionSubType='" + connectionSubType + '\'' +
                ", connectionProvider='" + connectionProvider + '\'' +
                ", connectionSSID='" + connectionSSID + '\'' +
                '}';
    }
}
