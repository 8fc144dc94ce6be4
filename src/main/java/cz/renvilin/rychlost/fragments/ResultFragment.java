/*
 * Drives the result screen. startTest creates a ConnectionAnalyze wired to resultHandler, which
 * turns sub-test messages into status lines. It also starts liveRunnable, which samples the meter
 * test's byte counters every 250 ms for the dial. The "test" message stops the sampler and
 * switches to the final figures through showResult, the same method that shows a stored test.
 * onDestroyView stops the sampler and any running analysis.
 */
package cz.renvilin.rychlost.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import adapters.WorldPingAdapter;

import app.measure.BravoVo;
import app.speedtest.TestResult;

import cz.renvilin.rychlost.ConnectionAnalyze;
import cz.renvilin.rychlost.DatabaseHandler;
import cz.renvilin.rychlost.R;
import cz.renvilin.rychlost.view.SignalyView;
import cz.renvilin.rychlost.view.SpeedoMeterView;

import java.util.LinkedHashMap;

/**
 * Result screen. After Home's start (runNewTest true, showStoredTest false) it runs a new
 * measurement with the sub-tests Home prepared and shows its progress, then the stored figures.
 * After a History tap (showStoredTest true, runNewTest false) it shows the stored test
 * NetworkState.selectedTestId.
 */
public class ResultFragment extends MyFragment {
    /**
     * Null when a stored test is shown, which onDestroyView checks.
     */
    private ConnectionAnalyze analyze;

    /**
     * Sub-test name to its progress line, in the order the sub-tests started.
     */
    private LinkedHashMap<String, String> progress = new LinkedHashMap<>();

    private SpeedoMeterView speedoMeter;
    /**
     * lastBytes, lastTime and lastType hold the previous sample; a change of stage starts the
     * baseline over.
     */
    private long lastBytes = 0;
    private long lastTime = 0;
    private String lastType = "";

    /**
     * Created on the main thread, so its runnables run there.
     */
    Handler handler = new Handler();

    /**
     * Reposts itself every 250 ms while a run lasts, feeding the speed dial.
     */
    private Runnable liveRunnable = new Runnable() {
        @Override
        public void run() {
            showLiveSpeed();
            handler.postDelayed(this, 250);
        }
    };

    /**
     * ConnectionAnalyze calls handleMessage directly, always on the main thread.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String type = msg.getData().getString("type");
            String value = msg.getData().getString("value");

            // "internet " is 9 characters, so substring(9) leaves the server name.
            if (value.startsWith("internet ")) {
                setText(R.id.result_server, getString(R.string.result_server, value.substring(9)));
            } else if (value.equals("test")) {
                handler.removeCallbacks(liveRunnable);
                showResult(settings.testResult);
            } else {
                // A "start" type shows the running text; any other type shows the done text.
                progress.put(value, getString(type.equals("start") ? R.string.result_running : R.string.result_done, getString(subtestName(value))));
                setText(R.id.result_status, TextUtils.join("\n", progress.values()));
            }
        }
    };

    private static int subtestName(String subtest) {
        switch (subtest) {
            case "wifi": return R.string.result_subtest_wifi;
            case "isp": return R.string.result_subtest_isp;
            case "router": return R.string.result_subtest_router;
            case "worldping": return R.string.result_subtest_worldping;
            // Any name not listed is labelled as the internet test.
            default: return R.string.result_subtest_internet;
        }
    }

    private void setText(int id, String text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }

    /**
     * kbit/s, the unit of the measured values, as Mbit/s with two decimals.
     */
    private static String mbit(float kbit) {
        // Example: 12345 kbit/s becomes "12.35".
        return String.format("%.2f", kbit / 1000);
    }

    /**
     * The download or upload phase's speed since the last call, from the bytes the meter test has
     * counted: bytes per ms times 8 is kbit/s.
     */
    private void showLiveSpeed() {
        // Before the meter test exists, or during any other stage, the dial is left untouched.
        if (analyze.meterTest == null) return;

        BravoVo live = analyze.meterTest.getResults();
        String type = analyze.meterTest.isSecondStage() ? "down" : analyze.meterTest.isThirdStage() ? "up" : "";
        if (type.equals("")) return;

        long bytes = type.equals("down") ? live.downloadValues.getTotalBytes() : live.uploadValues.getTotalBytes();
        long now = SystemClock.elapsedRealtime();
        // The first sample of a stage only stores the baseline. Example: 500000 new bytes over 250
        // ms give 500000 × 8 / 250 = 16000 kbit/s, shown as "16.00".
        if (type.equals(lastType) && now > lastTime) {
            int speed = (int) ((bytes - lastBytes) * 8 / (now - lastTime));
            speedoMeter.setType(type);
            speedoMeter.setValue(speed);
            speedoMeter.requestRedraw();
            setText(R.id.result_live, getString(R.string.result_speed, mbit(speed)));
        }
        lastType = type;
        lastBytes = bytes;
        lastTime = now;
    }

    private void showResult(TestResult result) {
        speedoMeter.setVisibility(View.GONE);
        rootView.findViewById(R.id.result_live).setVisibility(View.GONE);
        rootView.findViewById(R.id.result_figures).setVisibility(View.VISIBLE);

        BravoVo internet = result.getInternetResult();
        setText(R.id.result_download, getString(R.string.result_download, mbit(internet.downloadValues.getMedian())));
        setText(R.id.result_upload, getString(R.string.result_upload, mbit(internet.uploadValues.getMedian())));
        // The ping median is shown truncated to an int.
        setText(R.id.result_ping, getString(R.string.result_ping, (int) internet.pingValues.getMedian()));

        // The router line shows the real speed first, then the UDP speed.
        setText(R.id.result_router, getString(R.string.result_router, mbit(result.routerRealSpeed), mbit(result.routerUdpSpeed)));
        rootView.findViewById(R.id.result_router).setVisibility(result.isTestRouter() ? View.VISIBLE : View.GONE);

        ListView worldPing = rootView.findViewById(R.id.result_worldping);
        worldPing.setAdapter(new WorldPingAdapter(getContext(), result.worldPings));
        worldPing.setVisibility(result.isTestWorldping() ? View.VISIBLE : View.GONE);

        SignalyView wifi = rootView.findViewById(R.id.result_wifi);
        wifi.setSignalList(result.wifiList);
        wifi.setVisibility(result.isTestWifi() ? View.VISIBLE : View.GONE);
        wifi.invalidate();

        // The graph's band: 2.4 GHz (mode 24) or, switched on, 5 GHz (mode 5).
        CompoundButton band = rootView.findViewById(R.id.result_wifi_5ghz);
        // The band switch appears only when the Wi-Fi graph does.
        band.setVisibility(wifi.getVisibility());
        band.setOnCheckedChangeListener((button, checked) -> {
            wifi.setFreqMode(checked ? 5 : 24);
            wifi.invalidate();
        });
    }

    /**
     * A new run: a fresh result with the known public address, then the sub-tests Home prepared.
     */
    private void startTest() {
        // A fresh result is created before the analysis, which writes into it.
        settings.initTestResult();
        settings.storePublicIp();

        analyze = new ConnectionAnalyze(settings, getContext());
        analyze.setActivity(requireActivity());
        analyze.setHandler(resultHandler);
        // Connection info is updated before measuring starts.
        analyze.updateConnectionInfo();

        // The sampler starts first, so it is running by the time the meter stages begin.
        handler.post(liveRunnable);
        analyze.startMeasurement();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFragmentType("ResultFragment");

        rootView = inflater.inflate(R.layout.fragment_result, container, false);
        speedoMeter = rootView.findViewById(R.id.result_speedometer);

        // Both flags are checked: if both are true or both false, nothing is run or shown.
        if (settings.runNewTest && !settings.showStoredTest) {
            startTest();
        } else if (settings.showStoredTest && !settings.runNewTest) {
            TestResult stored = new DatabaseHandler(getContext()).listTestResult(settings.getSelectedTestId());
            // When no stored test matches, the screen stays blank.
            if (stored != null) showResult(stored);
        }

        return rootView;
    }

    /**
     * Leaving the screen stops a run that is still going.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        handler.removeCallbacks(liveRunnable);
        // Stops an analysis that is still running when the screen goes away.
        if (analyze != null) analyze.onDestroy();
    }
}
