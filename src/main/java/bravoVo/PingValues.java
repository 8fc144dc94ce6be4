/*
 * Collects ping times in the order measured and computes average, jitter, median and quartiles
 * from them, with -1 standing for a failed ping or a value not yet computed. min and max follow
 * each sample as it arrives. computeStats needs at least two stored samples and ignores every -1
 * entry.
 */
package bravoVo;

import java.util.ArrayList;
import java.util.Collections;

public class PingValues {

    private ArrayList samples;

    private float average = -1;
    private int min = -1;
    private int max = -1;
    private float median = -1;
    private float q1 = -1;
    private float q3 = -1;
    private float jitter = -1;

    /**
     * While true, addSample still counts totalTime but stores nothing.
     */
    private boolean computing = false;
    /**
     * Grows by 50 on every addSample call, even one made during computeStats, so 10 samples give
     * 500.
     */
    private long totalTime = 0;

    public PingValues() {
        samples = new ArrayList();
    }

    public void addSample(int value) {

        totalTime += 50;

        if(computing) return;
        try {
            samples.add(value);
        } catch (Exception e) { }
        // min and max follow each added value here (a -1, a failed ping, is not one); computeStats
        // does not recalculate them.
        if (value != -1 && (value < min || min == -1))
            min = value;
        if (value > max || max == -1)
            max = value;

    }

    public void computeStats() {

        if(computing) return;
        computing = true;

        ArrayList tempSamples = new ArrayList();

        // Fewer than two stored samples leave every computed statistic at -1.
        if(samples.size() > 1) {

            float sum = 0;
            int jitterSum = 0;
            int lastSample = -1;

            for(int f=0; f < samples.size(); f++) {

                int sample = -1;

                try {
                    sample = (int) samples.get(f);
                } catch (Exception e) {
                }

                // Failed pings, stored as -1, add to neither the sum nor the jitter.
                if(sample != -1) {
                    sum += sample;
                    tempSamples.add(sample);

                    // lastSample starts at -1, so the first valid sample adds no jitter; failed
                    // pings between two valid ones are skipped, and those two are compared
                    // directly.
                    if(lastSample >= 0) {
                        jitterSum += Math.abs(sample-lastSample);
                    }

                    lastSample = sample;
                }
            }

            // Divides by the valid samples only, as -1 entries are left out of sum.
            average = sum / Math.max(1, tempSamples.size());

            if(samples.size() >= 2) {

              // Jitter is the sum of absolute changes between consecutive valid samples, divided
              // by the valid sample count: 20, 30, 25 gives (10 + 5) / 3 = 5.
              jitter = (float) jitterSum / Math.max(1, tempSamples.size());

            }

            if(tempSamples.size() >= 2) {

                // median
                Collections.sort(tempSamples);
                    // The even case uses integer division: middle values 20 and 25 give 22, stored
                    // as 22.0.
                    if (tempSamples.size() % 2 == 0) {
                        // Average together the middle 2 items...
                        median = ((int) tempSamples.get(tempSamples.size() / 2) + (int) tempSamples.get((tempSamples.size() / 2) - 1)) / 2;
                    } else {
                        // Return the middle item
                        median = (int) tempSamples.get(tempSamples.size() / 2);
                    }
                // Quartiles come from sorted positions: 4 samples give q1 = s[0], q3 = s[2]; 5
                // give q1 = (s[0]+s[1])/2, q3 = (s[2]+s[3])/2 in integer arithmetic.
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

    public float getAverage() {
        return average;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public float getJitter() {
        return jitter;
    }

    public int getMax() {
        return max;
    }

    public float getMedian() {
        return median;
    }

    public int getMin() {
        return min;
    }

    @Override
    public String toString() {
        return "BravoVoValues{" +
                "average=" + average +
                ", min=" + min +
                ", max=" + max +
                ", jitter=" + jitter +
                ", median=" + median +
                ", q1=" + q1 +
                ", q3=" + q3 +
                '}';
    }

    /**
     * The setters overwrite computed values; a later computeStats replaces average and median, but
     * min and max change only through addSample.
     */
    public void setAverage(float average) {
        this.average = average;
    }

    public void setMax(int max) {
        this.max = max;
    }

    public void setMedian(float median) {
        this.median = median;
    }

    public void setMin(int min) {
        this.min = min;
    }
}
