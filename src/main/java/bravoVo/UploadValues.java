/*
 * Turns byte counts sent during upload into throughput statistics. addSample adds bytes to a
 * running window. Once more than 500 ms have passed since the window began, it stores the window's
 * rate as one integer sample and starts a new window. computeStats drops edge samples when more
 * than four exist and derives average, min, max, median and quartiles from the rest; each stays -1
 * until enough samples exist.
 */
package bravoVo;

import java.util.ArrayList;
import java.util.Collections;

public class UploadValues {

    private ArrayList samples;

    private final int sampleInterval = 500;
    private float average = -1;
    private int min = -1;
    private int max = -1;
    private float median = -1;
    private long startTime = 0;
    private long firstTime = 0;
    private long lastTime = 0;
    private long lastInterval = 0;
    private float q1 = -1;
    private float q3 = -1;

    private long accumulatedBytes = 0;
    /**
     * True while computeStats runs; addSample then updates only totalBytes.
     */
    private boolean computing = false;
    /**
     * Sum of every txDiff passed in, including the bytes of a window not yet closed.
     */
    private long totalBytes = 0;


    public UploadValues() {
        samples = new ArrayList();
    }

    public void addSample(long now, long txDiff) {

        totalBytes += txDiff;

        if(computing) return;

        accumulatedBytes += txDiff;
        lastTime = now;

        // 0 means unset: startTime begins the current window, firstTime the first sample, which
        // getDurationNanos measures from.
        if(startTime==0) startTime = now;
        if(firstTime==0) firstTime = now;

        lastInterval = (now-startTime);

        if(lastInterval > sampleInterval) {
            // Integer bytes per ms times 8 gives kbit/s: 300000 bytes over 600 ms is 500 * 8 =
            // 4000.
            int value = (int) ((accumulatedBytes / (int)lastInterval) * 8);
            try {
                samples.add(value);
            } catch (Exception e) {
            }
            accumulatedBytes = 0;
            // This sample's bytes closed the window, so the next one starts empty at its time.
            startTime = lastTime;
        }

    }

    public void computeStats() {

        if(computing) return;
        computing = true;

        ArrayList tempSamples = new ArrayList();

        if(samples.size() > 0) {

            int count = 0;
            float sum = 0;
            // Reset so each call rebuilds min and max from the samples kept.
            min = -1;
            max = -1;

            for(int f=0; f < samples.size(); f++) {

                int sample = -1;

                try {
                    sample = (int) samples.get(f);
                } catch (Exception e) {
                }

                // An entry stays -1 if it cannot be read as an int, and is then skipped.
                if(sample != -1) {

                    // vyloucit prvni/posledni vzorek pokud je celkem vzorku vic
                    if(samples.size() > 4) {
                        // With no -1 entries count equals f, so of 6 samples positions 0 and 5 are
                        // dropped and 4 kept; with 4 or fewer nothing is dropped.
                        if (count<=0) {
                            count += 1;
                            continue;
                        }

                        if(count>=samples.size()-1) {
                            count += 1;
                            continue;
                        }
                    }

                    sum += sample;
                    tempSamples.add(sample);

                    if(min == -1 || min > sample) {
                        min = sample;
                    }

                    if(max == -1 || max < sample) {
                        max = sample;
                    }

                    count += 1;

                }
            }

            average = sum / tempSamples.size();

            if(tempSamples.size() >= 2) {
                // median
                Collections.sort(tempSamples);
                // Kept values 10, 20, 30, 40 give (30 + 20) / 2.0 = 25.0; the odd case takes the
                // middle value.
                if(tempSamples.size() % 2 == 0) {
                    // Average together the middle 2 items...
                    median = ((int) tempSamples.get(tempSamples.size() / 2) + (int) tempSamples.get((tempSamples.size() / 2) - 1)) / 2.0f;
                } else {
                    // Return the middle item
                    median = (int) tempSamples.get(tempSamples.size() / 2);
                }
                // 4 sorted samples give q1 = s[0], q3 = s[2]; 5 give q1 = (s[0]+s[1])/2 and q3 =
                // (s[2]+s[3])/2, rounded down by integer division.
                if(tempSamples.size() >= 4) {
                    // q1 q3
                    if(tempSamples.size() % 2 == 1) {
                        q1 = ((int) tempSamples.get(tempSamples.size() / 4) + (int) tempSamples.get((tempSamples.size() / 4) - 1)) / 2;
                        q3 = ((int) tempSamples.get((int)(tempSamples.size() * 0.75f)) + (int) tempSamples.get((int)(tempSamples.size() * 0.75f) - 1)) / 2;
                    } else {
                        q1 = (int) tempSamples.get(tempSamples.size() / 4 - 1);
                        q3 = (int) tempSamples.get((int)(tempSamples.size() * 0.75f) - 1);
                    }
                }
            }

        }

        computing = false;

    }

    /**
     * Time from the first to the last sample, in nanoseconds (the samples' times are in ms).
     */
    public long getDurationNanos() {
        return (lastTime - firstTime) * 1000000L;
    }

    public float getAverage() {
        return average;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public int getMax() {
        return max;
    }

    public float getMedian() {
        return median;
    }

    public float getQ1() {
        return q1;
    }

    public float getQ3() {
        return q3;
    }

    public void setMedian(float median) {
        this.median = median;
    }

    @Override
    public String toString() {
        return "BravoVoValues{" +
                "average=" + average +
                ", min=" + min +
                ", max=" + max +
                ", median=" + median +
                ", q1=" + q1 +
                ", q3=" + q3 +
                '}';
    }
}
