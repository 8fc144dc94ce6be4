/*
 * Collects what is recorded for one test run: result identifiers and rank, which sub-tests were
 * selected, device location, connection details, LAN and public addresses, the internet
 * measurement, the Wi-Fi list, world ping servers and router speeds. Setters store values as given
 * and getters return them. The only derived value is getInternetDuration. Several fields are
 * public and written directly, so not every value passes through a setter.
 */
package app.speedtest;

import app.measure.BravoVo;
import cz.renvilin.rychlost.DebugLog;
import java.util.ArrayList;

public class TestResult
{
    /**
     * Stays 0 until setDbId is called.
     */
    long dbId = 0;

    String resultId = "";
    String resultUrl = "";
    String resultCode = "";
    int resultFasterThan = 0;
    public int resultRank = 0;

    int testTime = 0;
    int dateTimeInt = 0;
    public int testIndex = 0;
    /**
     * Starts empty rather than null and is public, so callers add entries directly.
     */
    public ArrayList<TestServer> worldPings = new ArrayList<>();

    boolean testInternet = false;
    boolean testWorldping = false;
    boolean testWifi = false;
    boolean testRouter = false;

    float locLat = 0;
    float locLon = 0;
    float locAlt = 0;
    float locAcc = 0;

    boolean connected = false;
    boolean connIsMobile = false;
    /**
     * Holds -1 until setQualityDbm stores a reading.
     */
    int qualityDbm = -1;
    /**
     * These four stay null until setConnection or their own setters run; the connected flag is set
     * separately through setConnected.
     */
    String connProvider;
    String connSsid;
    String connType;
    String connSubtype;

    /**
     * lanIp starts as null while publicIp starts as "", so the two unset states differ.
     */
    String lanIp;
    String publicIp = "";

    /**
     * Created eagerly so getInternetDuration and toString can reach it before any test runs;
     * because it is public, it may be replaced.
     */
    public BravoVo internetResult = new BravoVo();

    /**
     * Null until a list is assigned to this public field.
     */
    public ArrayList<WifiChannel> wifiList;

    /**
     * The public float router speeds are printed by toString, except routerUdpSpeed. The private
     * long udpSpeed and tcpSpeed have only setters, so they show up only through toString.
     */
    public float routerRealSpeed = 0f;
    public float routerTcpSpeed = 0f;
    public float routerUdpSpeed = 0f;
    private long udpSpeed = 0;
    private long tcpSpeed = 0;
    private String routerHostname = "";


    public TestResult()
    {
        dateTimeInt = 0;
    }

    public void setConnection(boolean connIsMobile, String provider, String ssid, String type,
                              String connectionSubtype)
    {
        this.connIsMobile = connIsMobile;
        this.connProvider = provider;
        this.connSsid = ssid;
        this.connType = type;
        this.connSubtype = connectionSubtype;
    }

    public int getResultRank()
    {
        return resultRank;
    }

    public String getConnProvider()
    {
        return connProvider;
    }

    public String getConnSubtype()
    {
        return connSubtype;
    }

    public int getDateTimeInt()
    {
        return dateTimeInt;
    }

    public long getDbId()
    {
        return dbId;
    }

    public BravoVo getInternetResult()
    {
        return internetResult;
    }

    public String getLanIp()
    {
        return lanIp;
    }

    public String getPublicIp()
    {
        return publicIp;
    }

    public int getQualityDbm()
    {
        return qualityDbm;
    }

    public String getResultCode()
    {
        return resultCode;
    }

    public String getResultId()
    {
        return resultId;
    }

    public long getInternetDuration()
    {
        // Converts each direction from nanoseconds to milliseconds separately, truncating each
        // before adding: 1,500,000 ns and 2,700,000 ns give 1 + 2 = 3 ms, not 4.
        return (this.internetResult.downloadValues.getDurationNanos() / (1000 * 1000)) + (this.internetResult.uploadValues.getDurationNanos() / (1000 * 1000));
    }

    public boolean isConnIsMobile()
    {
        return connIsMobile;
    }

    public boolean isTestInternet()
    {
        return testInternet;
    }

    public boolean isTestRouter()
    {
        return testRouter;
    }

    public boolean isTestWifi()
    {
        return testWifi;
    }

    public boolean isTestWorldping()
    {
        return testWorldping;
    }

    public void setDateTimeInt(int dateTimeInt)
    {
        this.dateTimeInt = dateTimeInt;
    }

    public void setDbId(long dbId)
    {
        this.dbId = dbId;
    }

    @Override
    public String toString()
    {
        // Omits testIndex, resultRank, connected and routerUdpSpeed, and some labels differ from
        // the field names, such as connSSID, lanIP and worldPing.
        return "TestResult{" + "dbId=" + dbId + ", resultId='" + resultId + '\'' + ", resultUrl='" + resultUrl + '\'' + ", resultCode='" + resultCode + '\'' + ", resultFasterThan=" + resultFasterThan + ", testTime=" + testTime + ", dateTimeInt=" + dateTimeInt + ", testInternet=" + testInternet + ", testWorldping=" + testWorldping + ", testWifi=" + testWifi + ", testRouter=" + testRouter + ", locLat=" + locLat + ", locLon=" + locLon + ", locAlt=" + locAlt + ", locAcc=" + locAcc + ", connIsMobile=" + connIsMobile + ", qualityDbm=" + qualityDbm + ", connProvider='" + connProvider + '\'' + ", connSSID='" + connSsid + '\'' + ", connType='" + connType + '\'' + ", connSubtype='" + connSubtype + '\'' + ", lanIP='" + lanIp + '\'' + ", publicIP='" + publicIp + '\'' + ", internetResult=" + internetResult + ", wifiList=" + wifiList + ", worldPing=" + worldPings + ", routerRealSpeed=" + routerRealSpeed + ", routerTcpSpeed=" + routerTcpSpeed + ", udpSpeed=" + udpSpeed + ", tcpSpeed=" + tcpSpeed + ", routerHostname='" + routerHostname + '\'' + '}';
    }

    public void setLanIp(String lanIp)
    {
        this.lanIp = lanIp;
    }

    public void setLocAcc(float locAcc)
    {
        this.locAcc = locAcc;
    }

    public void setLocAlt(float locAlt)
    {
        this.locAlt = locAlt;
    }

    public void setLocLat(float locLat)
    {
        this.locLat = locLat;
    }

    public void setLocLon(float locLon)
    {
        this.locLon = locLon;
    }

    public void setPublicIp(String publicIp)
    {
        this.publicIp = publicIp;
    }

    public void setQualityDbm(int qualityDbm)
    {
        this.qualityDbm = qualityDbm;
    }

    public void setResultCode(String resultCode)
    {
        this.resultCode = resultCode;
    }

    public void setResultFasterThan(int resultFasterThan)
    {
        this.resultFasterThan = resultFasterThan;
    }

    public void setResultId(String resultId)
    {
        this.resultId = resultId;
    }

    /**
     * Sets the three result strings in one call, with the same effect as setResultId, setResultUrl
     * and setResultCode.
     */
    public void setResultIdUrlCode(String resultId, String resultUrl, String resultCode)
    {
        this.resultId = resultId;
        this.resultUrl = resultUrl;
        this.resultCode = resultCode;
    }

    public void setResultUrl(String resultUrl)
    {
        this.resultUrl = resultUrl;
    }

    public void setRouterHostname(String routerHostname)
    {
        this.routerHostname = routerHostname;
    }

    public void setRouterUdpSpeed(float routerUdpSpeed)
    {
        this.routerUdpSpeed = routerUdpSpeed;
    }

    public void setRouterRealSpeed(float routerRealSpeed)
    {
        this.routerRealSpeed = routerRealSpeed;
    }

    public void setRouterTcpSpeed(float routerTcpSpeed)
    {
        this.routerTcpSpeed = routerTcpSpeed;
    }

    public void setTcpSpeed(long tcpSpeed)
    {
        this.tcpSpeed = tcpSpeed;
    }

    public void setTestIndex(int testIndex)
    {
        this.testIndex = testIndex;
    }

    public void setTestInternet(boolean testInternet)
    {
        // Only this setter logs, which leaves a trace of whether the internet sub-test was
        // selected.
        DebugLog.log("setTestInternet: " + testInternet);
        this.testInternet = testInternet;
    }

    public void setTestRouter(boolean testRouter)
    {
        this.testRouter = testRouter;
    }

    public void setTestWifi(boolean testWifi)
    {
        this.testWifi = testWifi;
    }

    public void setTestWorldping(boolean testWorldping)
    {
        this.testWorldping = testWorldping;
    }

    public void setUdpSpeed(long udpSpeed)
    {
        this.udpSpeed = udpSpeed;
    }

    /**
     * resultRank is also public, so it can be written without this setter.
     */
    public void setResultRank(int resultRank)
    {
        this.resultRank = resultRank;
    }
    public void setConnected(boolean connected)
    {
        this.connected = connected;
    }

    public void setConnProvider(String connProvider)
    {
        this.connProvider = connProvider;
    }

    public void setConnSsid(String connSsid)
    {
        this.connSsid = connSsid;
    }

    public void setConnSubtype(String connSubtype)
    {
        this.connSubtype = connSubtype;
    }

    public void setConnType(String connType)
    {
        this.connType = connType;
    }
}
