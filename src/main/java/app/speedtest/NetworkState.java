/*
 * Holds app-wide mutable state for a speed test: preference-form flags, login and session values,
 * server choice, measured results and network details. getInstance lazily creates one shared
 * object that callers reach. Most members are plain getters and setters, but a few have side
 * effects. setLoginState and setConnectionChanged zero the refresh clock so isTimedOut reports
 * true, and setNetworkTypeName raises serverChanged, which consumeServerChange reads and clears
 * once. setServersLoaded picks bestServer and serverHost from settings, and setRouterAddress
 * forwards the address into the current testResult.
 */
package app.speedtest;

import android.location.Location;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;

import com.google.ads.consent.ConsentStatus;

import cz.renvilin.rychlost.ApiClient;
import cz.renvilin.rychlost.DebugLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NetworkState {
    /**
     * Null until the first getInstance call creates the shared object.
     */
    private static NetworkState instance = null;
    public int prefFormLastPage = 0;
    public boolean prefFormGps = false;
    public boolean prefFormNetworkScanning = false;
    public boolean prefFormInterestBased = false;
    public boolean prefFormDone = false;
    /**
     * Stays null until setRouterAddress runs, and each set is also copied into testResult.
     */
    private String routerAddress;
    /**
     * rating, speed, ping and latency all start at -1 and keep that value until their setters run.
     */
    private int rating = -1;
    private boolean locked = false;
    public boolean prefMobileWarnClosed = false;
    private float speed = -1.0F;
    private int ping = -1;
    private int latency = -1;
    private boolean serversLoaded = false;
    private boolean uploading = false;
    private boolean nearLoaded = false;
    /**
     * Window in seconds after markRefreshed during which isTimedOut stays false; it is compared
     * against lastRefresh, which is also in seconds.
     */
    private final int timeoutSeconds = 30;
    /**
     * Epoch seconds of the last markRefreshed; 0 forces isTimedOut to true, because any current
     * time is far more than 30 seconds past 0.
     */
    private long lastRefresh = 0L;
    /**
     * Epoch seconds written by markStartTime.
     */
    private long lastStart = 0L;
    private int loginState = 0;
    private boolean loginAnswered = false;
    public boolean runNewTest = false;
    public boolean showStoredTest = false;
    /**
     * Index into settings.servers, chosen in setServersLoaded; getServerValue checks it against
     * the list size before reading.
     */
    private int bestServer = 0;
    /**
     * Country of the chosen provider or server, written only by setServersLoaded.
     */
    private String serverHost = "";
    /**
     * Hostname that setServersLoaded looks for among settings.servers; the empty string means no
     * preference and the first provider is kept.
     */
    private String preferredServer = "";
    public String fragmentType = "";
    public String hostName = "";
    private long totalDownload = 0L;
    private long downloadBytes = 0L;
    private long uploadTime = 0L;
    private long requestCount = 0L;
    private String userLogin = "";
    private String userPassword = "";
    private long selectedTestId = 0L;
    private boolean adsInitialized = false;
    private String resultText = "";
    private boolean scanning = false;
    private boolean locationPermitted = false;
    private boolean stopped = false;
    public String clientId = "";
    public String clientKey = "";
    /**
     * minSignal, bestSignal, channel and scanCount start at -1 until set.
     */
    public int minSignal = -1;
    public int bestSignal = -1;
    public int channel = -1;
    public int scanCount = -1;
    public boolean connectionChanged = false;
    public boolean serverChanged = false;
    public String networkTypeName = "";
    /**
     * Last name given to setNetworkTypeName; it is empty until the first call, so that first call
     * can never raise serverChanged.
     */
    public String previousNetwork = "";
    /**
     * Filled by addHeader; nothing in this class removes entries.
     */
    public ArrayList<NameValuePair> headers = new ArrayList();
    private String serverListRaw = "";
    private String resultUrl = "";
    public DhcpInfo dhcpInfo;
    /**
     * setServerList appends to this list and never clears it, so entries from earlier calls stay.
     */
    public ArrayList<SignalInfo> servers = new ArrayList();
    public WifiInfo wifiInfo;
    public List adProviders;
    private Location location;
    public String sessionId = "";
    public String sessionKey = "";
    private String testUrl = "";
    private String uploadUrl = "";
    private String pingUrl = "";
    private String clientVersion = "";
    private int downloadThreads = 0;
    private int uploadThreads = 0;
    private int packetSize = 0;
    private int quality = 0;
    private String publicIp = "";
    private String localIp = "";
    private String appSecret = "";
    private String pingHost = "";
    private String country = "";
    private boolean cacheEnabled = false;
    private boolean locationEnabled = false;
    public ConsentStatus consentStatus;
    public WifiNet pingTester;
    public TestSettings settings;
    public ApiClient apiClient;
    public TestResult testResult;
    public ArrayList results;
    /**
     * Cleared to null by reset.
     */
    private String session;
    private String operator;
    private String deviceKey;
    private int retryCount;
    private String serverUrl;

    /**
     * Every reference field set here starts non-null, so callers can use pingTester, settings,
     * apiClient and results without a null check.
     */
    public NetworkState() {
        this.consentStatus = ConsentStatus.UNKNOWN;
        this.pingTester = new WifiNet();
        this.settings = new TestSettings();
        this.apiClient = new ApiClient();
        this.testResult = new TestResult();
        this.results = new ArrayList();
        // This replaces the TestResult created two lines above, so testResult ends up as the
        // object from initTestResult.
        this.initTestResult();
    }

    /**
     * Synchronized so two threads calling at once cannot each build an instance; no other member
     * of this class takes a lock.
     */
    public static synchronized NetworkState getInstance() {
        if (instance == null) {
            instance = new NetworkState();
        }

        return instance;
    }

    public long getRequestCount() {
        return this.requestCount;
    }

    public void setHostName(String hostName) {
        this.hostName = hostName;
    }

    public int getScanCount() {
        return this.scanCount;
    }

    public void setPrefFormDone(boolean prefFormDone) {
        this.prefFormDone = prefFormDone;
    }

    public int getQuality() {
        return this.quality;
    }

    public void setPrefFormGps(boolean prefFormGps) {
        this.prefFormGps = prefFormGps;
    }

    public int getLoginState() {
        return this.loginState;
    }

    public void setPrefFormInterestBased(boolean prefFormInterestBased) {
        this.prefFormInterestBased = prefFormInterestBased;
    }

    public String getUserLogin() {
        return this.userLogin;
    }

    public void setPrefFormNetworkScanning(boolean prefFormNetworkScanning) {
        this.prefFormNetworkScanning = prefFormNetworkScanning;
    }

    public String getUserPassword() {
        return this.userPassword;
    }

    public void setPrefFormLastPage(int prefFormLastPage) {
        this.prefFormLastPage = prefFormLastPage;
    }

    public boolean isConnectionChanged() {
        return this.connectionChanged;
    }

    public void setPrefMobileWarnClosed(boolean prefMobileWarnClosed) {
        this.prefMobileWarnClosed = prefMobileWarnClosed;
    }

    /**
     * Returns true once per raised change and then false until setNetworkTypeName raises
     * serverChanged again.
     */
    public boolean consumeServerChange() {
        if (this.serverChanged) {
            this.serverChanged = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds 16 characters, each drawn from the 16 lowercase hex digits by a new java.util.Random,
     * and overwrites any earlier sessionId.
     */
    public void generateSessionId() {
        Random random = new Random();
        StringBuilder builder = new StringBuilder(16);

        for(int i = 0; i < 16; ++i) {
            builder.append("0123456789abcdef".charAt(random.nextInt("0123456789abcdef".length())));
        }

        this.sessionId = builder.toString();
    }

    public boolean isScanning() {
        return this.scanning;
    }

    public void setSelectedTestId(long selectedTestId) {
        this.selectedTestId = selectedTestId;
    }

    public boolean isUploading() {
        return this.uploading;
    }

    public void setUploadUrl(String uploadUrl) {
        this.uploadUrl = uploadUrl;
    }

    public boolean isServersLoaded() {
        return this.serversLoaded;
    }

    public void setTestUrl(String testUrl) {
        this.testUrl = testUrl;
    }

    public boolean isAdsInitialized() {
        return this.adsInitialized;
    }

    public void setUploadThreads(int uploadThreads) {
        this.uploadThreads = uploadThreads;
    }

    public boolean isNearLoaded() {
        return this.nearLoaded;
    }

    public void setPacketSize(int packetSize) {
        this.packetSize = packetSize;
    }

    /**
     * Exact, case-sensitive match, so a stored name of "wifi" returns false.
     */
    public boolean isWifi() {
        return this.getNetworkTypeName().equals("WIFI");
    }

    public void setDownloadThreads(int downloadThreads) {
        this.downloadThreads = downloadThreads;
    }

    public boolean isPrefFormDone() {
        return this.prefFormDone;
    }

    public void setPublicIp(String publicIp) {
        this.publicIp = publicIp;
    }

    public boolean isPrefFormGps() {
        return this.prefFormGps;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public boolean isPrefFormInterestBased() {
        return this.prefFormInterestBased;
    }

    public void setPingHost(String pingHost) {
        this.pingHost = pingHost;
    }

    public boolean isPrefFormNetworkScanning() {
        return this.prefFormNetworkScanning;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public boolean isPrefMobileWarnClosed() {
        return this.prefMobileWarnClosed;
    }

    public void setClientVersion(String clientVersion) {
        this.clientVersion = clientVersion;
    }

    public boolean isLocked() {
        return this.locked;
    }

    public void setBestServer(int bestServer) {
        this.bestServer = bestServer;
    }

    public boolean isLocationEnabled() {
        return this.locationEnabled;
    }

    public void setPreferredServer(String preferredServer) {
        this.preferredServer = preferredServer;
    }

    public void resetScanCount(String value) {
        this.scanCount = 0;
    }

    public void setUploadTime(long uploadTime) {
        this.uploadTime = uploadTime;
    }

    public boolean isLoginAnswered() {
        return this.loginAnswered;
    }

    public void setRequestCount(long requestCount) {
        this.requestCount = requestCount;
    }

    public boolean isLocationPermitted() {
        return this.locationPermitted;
    }

    public void setLocationEnabled(boolean locationEnabled) {
        this.locationEnabled = locationEnabled;
    }

    /**
     * Any exception from pingTester.reset is swallowed, so reset returns normally with session
     * already set to null.
     */
    public void reset() {
        this.session = null;

        try {
            this.pingTester.reset();
        } catch (Exception e) {
        }

    }

    public void setQuality(int quality) {
        this.quality = quality;
    }

    /**
     * Passes the router address to testResult, which may be null if none was set.
     */
    public void storePublicIp() {
        this.testResult.setPublicIp(this.routerAddress);
    }

    public void setAppSecret(String appSecret) {
        this.appSecret = appSecret;
    }

    /**
     * Appends without checks, so duplicates and null entries are kept.
     */
    public void addHeader(NameValuePair header) {
        this.headers.add(header);
    }

    public void setDeviceKey(String deviceKey) {
        this.deviceKey = deviceKey;
    }

    /**
     * A changed state zeroes lastRefresh, so isTimedOut returns true until markRefreshed runs.
     */
    public void setLoginState(int loginState) {
        if (this.loginState != loginState) {
            this.lastRefresh = 0L;
        }

        this.loginState = loginState;
    }

    /**
     * Pre-increment returns the new count: a count of 4 becomes 5 and 5 is returned.
     */
    public long incrementRequestCount() {
        return ++this.requestCount;
    }

    /**
     * Only true zeroes lastRefresh; passing false leaves the refresh clock as it was, and every
     * call is logged.
     */
    public void setConnectionChanged(boolean connectionChanged) {
        DebugLog.log("setConnectionChangedRedirected " + connectionChanged);
        if (connectionChanged) {
            this.lastRefresh = 0L;
        }

        this.connectionChanged = connectionChanged;
    }

    public void setLoginAnswered(boolean loginAnswered) {
        this.loginAnswered = loginAnswered;
    }

    /**
     * The new TestResult does not receive the router address given earlier, because
     * setRouterAddress and storePublicIp wrote it only into the object held at that time.
     */
    public void initTestResult() {
        this.testResult = new TestResult();
    }

    /**
     * A change is flagged only against a non-empty earlier name: "WIFI" then "MOBILE" raises
     * serverChanged, "WIFI" twice does not, and the very first call never does.
     */
    public void setNetworkTypeName(String networkTypeName) {
        this.networkTypeName = networkTypeName;
        if (!this.previousNetwork.equals("") && !this.networkTypeName.equals(this.previousNetwork)) {
            this.serverChanged = true;
        }

        this.previousNetwork = this.networkTypeName;
    }

    public void setUserLogin(String userLogin) {
        this.userLogin = userLogin;
    }

    /**
     * Compares whole epoch seconds with a strict greater-than: with lastRefresh 1000, time 1030
     * gives false and time 1031 gives true.
     */
    public boolean isTimedOut() {
        return System.currentTimeMillis() / 1000L > this.lastRefresh + this.timeoutSeconds;
    }

    public void setLatency(int latency) {
        this.latency = latency;
    }

    public void setBestSignal(int bestSignal) {
        this.bestSignal = bestSignal;
    }

    /**
     * Joins deviceKey, clientVersion, a fixed package-name string and appSecret; Java string
     * concatenation writes a null field as "null", and false leaves resultUrl unchanged.
     */
    public void buildResultUrl(boolean build) {
        if (build) {
            this.resultUrl = this.deviceKey + this.clientVersion + "com.example.app" + this.appSecret;
        }

    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getResultUrl() {
        return this.resultUrl;
    }

    public void setPing(int ping) {
        this.ping = ping;
    }

    public void setLocationPermitted(boolean locationPermitted) {
        this.locationPermitted = locationPermitted;
    }

    public String getNetworkTypeName() {
        return this.networkTypeName;
    }

    public void setScanning(boolean scanning) {
        this.scanning = scanning;
    }

    /**
     * Stores whole epoch seconds, dropping milliseconds.
     */
    public void markStartTime() {
        this.lastStart = System.currentTimeMillis() / 1000L;
    }

    public int getLatency() {
        return this.latency;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    /**
     * Restarts the 30-second window that isTimedOut checks, in the same epoch-second units.
     */
    public void markRefreshed() {
        this.lastRefresh = System.currentTimeMillis() / 1000L;
    }

    public float getSpeed() {
        return this.speed;
    }

    public void setUploading(boolean uploading) {
        this.uploading = uploading;
    }

    public int getPing() {
        return this.ping;
    }

    /**
     * Loaded servers reset bestServer to 0. serverHost is taken from the first provider, and
     * then a preferred server may replace both.
     */
    public void setServersLoaded(boolean serversLoaded) {
        this.serversLoaded = serversLoaded;
        // Passing false only records the flag and leaves bestServer and serverHost unchanged.
        if (serversLoaded) {
            this.bestServer = 0;
            if (this.settings.providers.size() > 0) {
                this.bestServer = 0;
                // providers is a raw list, so its first element is cast to TestServer, and an
                // element of another type throws ClassCastException.
                this.serverHost = ((TestServer) this.settings.providers.get(0)).getCountry();
                if (!this.preferredServer.equals("")) {
                    int index;
                    // With an empty servers list, bestServer stays 0 and serverHost keeps the
                    // provider's country.
                    if (this.settings.servers.size() > 0) {
                        // the last server whose hostname matches the preferred one is chosen
                        for (index = 0; index < this.settings.servers.size(); ++index) {
                            // With hostnames x, y, x and preferredServer x, bestServer ends as 2
                            // and serverHost as that entry's country.
                            if (this.settings.servers.get(index).getHostname().equals(this.preferredServer)) {
                                this.bestServer = index;
                                this.serverHost = this.settings.servers.get(index).getCountry();
                            }
                        }
                    }
                }
            }
        }

    }

    public void setCacheEnabled(boolean cacheEnabled) {
        this.cacheEnabled = cacheEnabled;
    }

    public String getRouterAddress() {
        return this.routerAddress;
    }

    /**
     * Also pushes the address into the current testResult through storePublicIp.
     */
    public void setRouterAddress(String routerAddress) {
        this.routerAddress = routerAddress;
        this.storePublicIp();
    }

    public String getServerListRaw() {
        return this.serverListRaw;
    }

    /**
     * For "a,b,c", serverListRaw becomes "a" and three SignalInfo entries are added, one of them
     * for "a"; a string with no comma is kept whole and adds nothing, and null is stored as is.
     */
    public void setServerList(String serverList) {
        this.serverListRaw = serverList;
        if (serverList != null) {
            String[] parts = serverList.split(",");
            if (parts.length > 1) {
                this.serverListRaw = parts[0];

                for (int i = 0; i < parts.length; ++i) {
                    this.servers.add(new SignalInfo(parts[i]));
                }
            }
        }

    }

    public long getTotalDownload() {
        return this.totalDownload;
    }

    public void setTotalDownload(long totalDownload) {
        this.totalDownload = totalDownload;
    }

    public String getFragmentType() {
        return this.fragmentType;
    }

    public void setSession(String session) {
        this.session = session;
    }

    public Location getLocation() {
        return this.location;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public long getDownloadBytes() {
        return this.downloadBytes;
    }

    public String getServerUrl() {
        return this.serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public void setFragmentType(String fragmentType) {
        this.fragmentType = fragmentType;
    }

    public int getRating() {
        return this.rating;
    }

    public void setShowStoredTest(boolean showStoredTest) {
        this.showStoredTest = showStoredTest;
    }

    public int getPrefFormLastPage() {
        return this.prefFormLastPage;
    }

    public void setRunNewTest(boolean runNewTest) {
        this.runNewTest = runNewTest;
    }

    public long getSelectedTestId() {
        return this.selectedTestId;
    }

    /**
     * location must be non-null, because toString is called on it for the log before it is stored.
     */
    public void setLocation(Location location) {
        DebugLog.log("GPS: " + location.toString());
        this.location = location;
    }

    public String getLocalIp() {
        return this.localIp;
    }

    public void setDownloadBytes(long downloadBytes) {
        this.downloadBytes = downloadBytes;
    }

    public String getPublicIp() {
        return this.publicIp;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public int getBestServer() {
        return this.bestServer;
    }

    public void setAdsInitialized(boolean adsInitialized) {
        this.adsInitialized = adsInitialized;
    }

    /**
     * Returns the empty string when the list is null, bestServer is past its end or the entry is
     * null; otherwise the chosen server builds the value for key.
     */
    public String getServerValue(String key) {
        return this.settings.servers != null && this.bestServer < this.settings.servers.size() && this.settings.servers.get(this.bestServer) != null ? this.settings.servers.get(this.bestServer).buildLabel(key) : "";
    }

    public void setNearLoaded(boolean nearLoaded) {
        this.nearLoaded = nearLoaded;
    }

    public long getUploadTime() {
        return this.uploadTime;
    }

    public void setRating(int rating) {
        this.rating = rating;
    }
}
