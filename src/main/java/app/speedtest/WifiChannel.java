/*
 * Models one access point from a Wi-Fi scan. The constructor maps the reported frequency to a band
 * (24, 5, or 0 if unknown) and a channel number using the static tables. It then computes the
 * frequency span from the width code, picks the next color in a fixed cycle, seeds a 60-slot
 * sample buffer with the first level and grades security from the capabilities text. The static
 * lookups work without an instance.
 */
package app.speedtest;

public class WifiChannel
{
    /**
     * Instances take entries in turn through the static instanceCounter, so the sixteenth channel
     * created reuses the first color.
     */
    public final int[] colors = {0xffb60000, 0xffc25800, 0xffcfaf00, 0xff9ab700, 0xff008800,
            0xff2c9b9e, 0xff00638f, 0xff2005b6, 0xff6b0088,
            0xff00d400, 0xffea3921, 0xffed7a27, 0xffba6acd, 0xff3881d2, 0xff4ca237};

    /**
     * The index equals the 2.4 GHz channel number, from 2412 at 1 to 2484 at 14; the 0 in slot 0
     * lets a return of 0 mean not found.
     */
    public static int[] freq2Ghz = {0, 2412, 2417, 2422, 2427, 2432, 2437, 2442, 2447, 2452, 2457, 2462, 2467, 2472, 2484};

    /**
     * Parallel to freq5Ghz: the channel for freq5Ghz[i] is channelNumbers[i], e.g. 5180 at index
     * 15 gives 36. Both arrays must keep the same length and order.
     */
    public static int[] channelNumbers = {183, 184, 185, 187, 188, 189, 192, 196, 7, 8, 9, 11, 12, 16, 34, 36, 38, 40, 42, 44, 46, 48, 50, 52, 54, 56, 58, 60, 62, 64,
            100, 102, 104, 106, 108, 110, 112, 114, 116, 118, 120, 122, 124, 126, 128, 132, 134, 136, 138, 140, 142, 144, 149, 151,
            153, 155, 157, 159, 161, 165};

    public static int[] freq5Ghz = { 4915, 4920, 4925, 4935, 4940, 4945, 4960, 4980,
            5035, 5040, 5045, 5055, 5060, 5080,
            5170, 5180, 5190, 5200, 5210, 5220,
            5230, 5240, 5250, 5260, 5270, 5280,
            5290, 5300, 5310, 5320,

            5500, 5510, 5520, 5530, 5540, 5550, 5560, 5570, 5580, 5590,
            5600, 5610, 5620, 5630, 5640, 5660, 5670, 5680, 5690,
            5700, 5710, 5720,

            5745, 5755, 5765, 5775, 5785, 5795, 5805, 5825 };

    private int channelWidth = 0;
    private int centerFrequency = 0;
    private int secondaryFrequency = 0;
    private int frequency;
    private int channelIndex;
    private int secondaryChannelIndex;

    public static int indexOf5GhzFrequency(int frequency)
    {
        for (int idx = 0; idx < freq5Ghz.length; idx++) {
            if (frequency == freq5Ghz[idx])
                return idx;
        }
        // Returns -1 when absent, unlike indexOf2GhzFrequency, which returns 0.
        return -1;
    }

    public static int frequency5GhzAt(int index)
    {
        if (index >= 0 && index < freq5Ghz.length) {
            return freq5Ghz[index];
        } else {
            return 0;
        }
    }

    public static int indexOf2GhzFrequency(int frequency)
    {
        for (int idx = 0; idx < freq2Ghz.length; idx++) {
            if (frequency == freq2Ghz[idx])
                return idx;
        }
        return 0;
    }

    private int band;

    private int signal;

    private int colorIndex;

    static int instanceCounter;

    private String ssid;
    private String bssid;
    private String capabilities;

    public static int smoothingMin = 5;
    public static int smoothingMax = 10;

    public static int minFrequency5 = 4915;
    public static int maxFrequency5 = 5825;

    private int rangeHigh;
    private int rangeLow;
    private int flags = 0;

    private int maxLevel = 0;
    private int sampleCount = 0;


    public static int sampleCapacity = 60;

    public int[] samples = new int[sampleCapacity];

    public int securityLevel = 0;

    public WifiChannel(String ssid, String bssid, String capabilities, int level, int frequency,
                       int channelWidth, int centerFrequency, int secondaryCenterFrequency)
    {
        this.ssid = ssid;
        this.bssid = bssid;
        this.capabilities = capabilities;
        // Must run after capabilities is assigned, because it reads that field; a null
        // capabilities throws.
        parseSecurity();

        this.channelWidth = channelWidth;
        this.centerFrequency = centerFrequency;
        this.secondaryFrequency = secondaryCenterFrequency;

        this.frequency = frequency;
        this.channelIndex = indexOf2GhzFrequency(frequency);
        // A 0 means the frequency is not a 2.4 GHz one, so the 5 GHz table is tried. If that also
        // gives 0, band stays 0 and computeRange treats the channel like a 2.4 GHz one.
        if (this.channelIndex == 0) {
            this.channelIndex = channelNumberOf5Ghz(frequency);
            if (this.channelIndex > 0) {
                if (channelWidth > 0) {
                    // The secondary index comes from centerFrequency, e.g. a center of 5210 gives
                    // channel 42.
                    this.secondaryChannelIndex = channelNumberOf5Ghz(centerFrequency);
                }
                this.band = 5;
            }
        } else {
            if (channelWidth > 0) {
                this.secondaryChannelIndex = indexOf2GhzFrequency(centerFrequency);
            }
            this.band = 24;
        }
        this.signal = level;

        this.channelWidth = channelWidth;
        this.centerFrequency = centerFrequency;

        this.colorIndex = instanceCounter % colors.length;
        instanceCounter++;

        for (int idx = 0; idx < sampleCapacity; idx++) {
            this.samples[idx] = 0;
        }

        // The buffer starts with the current level in slot 0 and sampleCount 1; the other slots
        // are zero.
        this.samples[0] = this.signal;
        this.sampleCount = 1;

        // Must run last because it reads band, channelWidth and centerFrequency, all set above.
        computeRange();
    }

    private void computeRange()
    {
        int halfWidth = (int) (20 / 2.0f);

        int center = frequency;
        boolean computed = false;
        if (this.band == 5) {
            if (this.channelWidth > 0) {
                int delka = 20;
                center = this.centerFrequency;
                // Width codes 1, 2 and 3 mean 40, 80 and 160 MHz around centerFrequency, and any
                // other positive code keeps 20. For example, code 2 with center 5210 spans 5170 to
                // 5250.
                switch (channelWidth) {
                    case 1:
                        delka = 40;
                        break;
                    case 2:
                        delka = 80;
                        break;
                    case 3:
                        delka = 160;
                        break;
                }

                halfWidth = (int) (delka / 2.0f);
            }
            rangeLow = center - halfWidth;
            rangeHigh = center + halfWidth;
        } else {
            if (this.channelWidth > 0) {
                // Only width code 1 is handled here, spanning 20 either side of centerFrequency,
                // so 2422 gives 2402 to 2442. Other cases use frequency plus or minus 10, e.g.
                // 2437 gives 2427 to 2447.
                switch (channelWidth) {
                    case 1:
                        rangeLow = this.centerFrequency - 20;
                        rangeHigh = this.centerFrequency + 20;
                        computed = true;
                        break;
                }

            }
            if (!computed) {
                rangeLow = center - halfWidth;
                rangeHigh = center + halfWidth;
            }
        }
    }

    public int channelNumberOf5Ghz(int frequency)
    {
        for (int idx = 0; idx < freq5Ghz.length; idx++) {
            if (frequency == freq5Ghz[idx]) {
                // Returns 0 when the frequency is not in the table; the constructor relies on this
                // to leave band at 0.
                return channelNumbers[idx];
            }
        }
        return 0;
    }

    public int getCenterFrequency()
    {
        return centerFrequency;
    }

    public int getChannelWidth()
    {
        return channelWidth;
    }

    // 0=freq, 1 = center, 2=secondary
    public int getChannelIndexOf(int type)
    {
        // Any type other than 1 or 2 uses the primary frequency. The result is a position in
        // freq5Ghz, so a 2.4 GHz frequency returns -1.
        int freq = frequency;
        switch (type) {
            case 1:
                freq = centerFrequency;
                break;
            case 2:
                freq = secondaryFrequency;
                break;
        }
        for (int idx = 0; idx < freq5Ghz.length; idx++) {
            if (freq == freq5Ghz[idx]) {
                return idx;
            }
        }

        return -1;
    }

    public int getColor()
    {
        return colors[colorIndex];
    }

    public int getChannelIndex()
    {
        return channelIndex;
    }


    public int getFrequency()
    {
        return frequency;
    }

    public int getSignal()
    {
        return signal;
    }

    public int getBand()
    {
        return band;
    }


    public String getSsid()
    {
        return ssid;
    }

    public void parseSecurity()
    {
        // WPA2 is tested before WPA because "WPA2" also contains "WPA"; if none of the three
        // appears, the level stays 0.
        if (capabilities.contains("WPA2"))
            securityLevel = 3;
        else if (capabilities.contains("WPA"))
            securityLevel = 2;
        else if (capabilities.contains("WEP"))
            securityLevel = 1;
    }
}
