/*
 * Holds one measurement taken near a test server. The constructor fills every field once, and the
 * public methods only read values back, since there are no setters. Text fields are normalized to
 * empty strings, numeric fields keep whatever the caller passed, and toString prints a subset for
 * logging. The fields are package-private, so same-package code can still read or change them
 * directly.
 */
package app.speedtest;

public class NearServerTest
{
    /**
     * The defaults mark a value as not measured: -1 for distance and the metrics, 0 for version
     * and flags, and -1000 for both coordinates, which lies outside any valid latitude or
     * longitude. The constructor overwrites all of them.
     */
    float dist = -1;
    String isp = "";
    String tariff = "";
    String district = "";
    String city = "";
    String connection = "";
    String connectionEnd = "";
    int version = 0;
    int down = -1;
    int up = -1;
    int ping = -1;
    int jitter = -1;
    int packetLoss = -1;
    int serverId = -1;
    int sampleCount = -1;
    int errorCount = -1;
    int connectionFlags = 0;
    float gpsLat = -1000;
    float gpsLng = -1000;

    public NearServerTest(String isp, String tariff, String district, String city, String connection,
                          String connectionEnd, int version, int down, int up, int ping, int jitter,
                          int packetLoss, int serverId, int sampleCount, int errorCount,
                          int connectionFlags, float gpsLat, float gpsLng, float dist)
    {
        // A null string argument becomes "", so the string getters return "" rather than null for
        // any value passed as null.
        this.isp = isp == null ? "" : isp;
        this.tariff = tariff == null ? "" : tariff;
        this.district = district == null ? "" : district;
        this.city = city == null ? "" : city;
        this.connection = connection == null ? "" : connection;
        this.connectionEnd = connectionEnd == null ? "" : connectionEnd;
        this.version = version;
        this.down = down;
        this.up = up;
        this.ping = ping;
        this.jitter = jitter;
        this.packetLoss = packetLoss;
        this.serverId = serverId;
        this.sampleCount = sampleCount;
        this.errorCount = errorCount;
        this.connectionFlags = connectionFlags;

        this.gpsLat = gpsLat;
        this.gpsLng = gpsLng;
        this.dist = dist;
    }

    public float getDist()
    {
        return dist;
    }

    public int getDown()
    {
        return down;
    }

    public int getPacketLoss()
    {
        return packetLoss;
    }

    public String getIsp()
    {
        return isp;
    }

    public String getCity()
    {
        return city;
    }

    public int getPing()
    {
        return ping;
    }

    public int getSampleCount()
    {
        return sampleCount;
    }

    public int getConnectionFlags()
    {
        return connectionFlags;
    }

    public String getConnection()
    {
        return connection;
    }

    public String getTariff()
    {
        return tariff;
    }

    public int getUp()
    {
        return up;
    }

    public int getServerId()
    {
        return serverId;
    }

    public int getVersion()
    {
        return version;
    }

    @Override
    public String toString()
    {
        // The labels differ from the field names (tarif, okres, obec, pripojeni, verze), and
        // packetLoss, serverId, sampleCount, errorCount and connectionFlags are left out, so log
        // output does not show those values.
        return "NearTest{" +
                "isp='" + isp + '\'' +
                ", tarif='" + tariff + '\'' +
                ", okres='" + district + '\'' +
                ", obec='" + city + '\'' +
                ", pripojeni='" + connection + '\'' +
                ", pripojeniEnd='" + connectionEnd + '\'' +
                ", verze=" + version +
                ", down=" + down +
                ", up=" + up +
                ", ping=" + ping +
                ", jitter=" + jitter +
                ", gpsLat=" + gpsLat +
                ", gpsLng=" + gpsLng +
                ", dist=" + dist +
                '}';
    }
}
