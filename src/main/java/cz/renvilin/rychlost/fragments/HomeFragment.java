/*
 * Home screen that gets a speed test ready and starts it. onResume wires the buttons, restores the
 * saved sub-test switches, may start a GPS fix, detects the network type and addresses, and starts
 * a poll loop that runs every 200 ms until onPause. poll decides when to send the server-load
 * request, waiting for a location when one is being fetched. Once servers are available it enables
 * the start and server buttons. It also jumps back to Home when the server changes. Pressing start
 * sets the run flags, may show a one-time mobile-data warning, saves the switches for the current
 * network kind and opens the result screen. The poll and location callbacks share state through
 * the requested, serverLoaded, locating, locationFound, ticks and pollLimit fields.
 */
package cz.renvilin.rychlost.fragments;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import adapters.ServerListAdapter;

import app.speedtest.NameValuePair;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import cz.renvilin.rychlost.DebugLog;
import cz.renvilin.rychlost.R;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

public class HomeFragment extends MyFragment {
    /**
     * Unit passed to the server adapter and to getServerValue when building the server title.
     */
    private String unit = "km";

    private ServerListAdapter serverAdapter;
    private View serverOverlay;
    private Button startButton;

    /**
     * Created on the main thread with the fragment, so pollRunnable and the poll it calls run on
     * the UI thread.
     */
    Handler handler = new Handler();

    /**
     * Number of poll calls since the last reset; the server-load request waits until it exceeds
     * pollLimit * 25.
     */
    private int ticks = 0;
    /**
     * At 0 the threshold is 0, so the first poll already sends the request. Once set to 2, the
     * request goes out on the 51st poll after ticks resets, about 10 s at 200 ms per poll.
     */
    private int pollLimit = 0;
    /**
     * Local copy of "servers ready"; once true, poll stops checking both the load state and the
     * upload state.
     */
    private boolean serverLoaded = false;
    /**
     * True while getCurrentLocation is pending; the cancel, success and failure listeners all
     * clear it.
     */
    private boolean locating = false;
    private boolean locationFound = false;
    /**
     * Makes doInitRequest act once per cycle; onResume and the upload reset in poll clear it.
     */
    private boolean requested = false;
    /**
     * Read by the back-press callback to close the list instead of finishing the activity.
     */
    private boolean serverListShown = false;

    private FusedLocationProviderClient locationClient;
    private LocationRequest locationRequest;
    private LocationCallback locationCallback;

    /**
     * Reposts itself 200 ms after each poll. onPause is the only place that removes it, and
     * onResume posts it again.
     */
    private Runnable pollRunnable = new Runnable() {
        @Override
        public void run() {
            poll();
            handler.postDelayed(this, 200);
        }
    };

    /**
     * Failures are swallowed so a missing view does not break polling.
     */
    private void showIp() {
        try {
            TextView tv = rootView.findViewById(R.id.home_ip);
            tv.setText(settings.getRouterAddress());
        } catch (Exception e) {}
    }

    /**
     * Called once servers are available, from both the cached path in doInitRequest and poll. It
     * builds the list adapter from settings, hides the wait indicator, and makes the start button
     * enabled and fully opaque.
     */
    private void setupServerAdapter() {
        try {
            serverAdapter = new ServerListAdapter(getContext(), settings);
            serverAdapter.setUnit(unit);
            rootView.findViewById(R.id.button_test_start_wait).setVisibility(View.GONE);
            rootView.findViewById(R.id.server_button).setEnabled(true);
            startButton.setEnabled(true);
            startButton.setAlpha(1f);
        } catch (Exception e) {}
    }

    /**
     * Asks for a single high-accuracy update with maxUpdates 1, a 200 ms interval and a 100 ms
     * minimum interval. The client, request and callback are created on first use and kept, so
     * later calls reuse the same callback object, which stopLocationUpdates passes when removing
     * it.
     */
    @SuppressLint("MissingPermission")
    private void startLocationUpdates() {
        // onResume clears the GPS answer when fine location is not granted, so both checks
        // gate the same permission.
        if (!settings.isPrefFormGps()) return;

        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // onResume assigns locationClient when GPS is on, so this usually reuses that client.
        if (locationClient == null) {
            locationClient = LocationServices.getFusedLocationProviderClient(requireContext());
        }
        if (locationRequest == null) {
            locationRequest = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 200L)
                    .setMinUpdateIntervalMillis(100L)
                    .setMaxUpdates(1)
                    .build();
        }

        // Jednorázový lokační callback
        if (locationCallback == null) {
            locationCallback = new LocationCallback() {
                @Override public void onLocationResult(@NonNull LocationResult res) {
                    // A fix stored here sets locationFound, which lets poll send the server
                    // request without waiting for the tick limit.
                    Location loc = res.getLastLocation();
                    if (loc != null) {
                        settings.setLocation(loc);
                        locationFound = true;
                    }
                }
            };
        }

        // Results arrive on the main looper, the same thread poll runs on, so the flags need no
        // synchronisation.
        locationClient.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper());
    }

    /**
     * When updates were never started, locationClient can still be null; the catch absorbs the
     * resulting exception.
     */
    private void stopLocationUpdates() {
        try {
            locationClient.removeLocationUpdates(locationCallback);
        } catch (Exception e) {}
    }

    /**
     * Saves the warn-closed flag both in preferences and in settings before showing the dialog, so
     * it appears only once. The positive button calls onStartTestClick again, which now passes the
     * warn-closed check and goes straight to saveTestSettings.
     */
    private void showMobileWarning() {
        SharedPreferences.Editor editor = getActivity().getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).edit();
        editor.putBoolean("pref_mobile_warn_closed", true).commit();
        settings.setPrefMobileWarnClosed(true);
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        dialog.setMessage(R.string.warn_mobile);
        dialog
            .setPositiveButton(R.string.button_start_test, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onStartTestClick();
                }
            });
        dialog
            .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which) {}
            });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }
    /**
     * Order of checks: on Wi-Fi, or after the warning was dismissed once, the test starts at once;
     * otherwise the mobile warning is shown first. The run and show flags are set first either
     * way.
     */
    private void onStartTestClick()
    {
        settings.setRunNewTest(true);
        settings.setShowStoredTest(false);

        if (settings.isWifi()) {
            saveTestSettings();
            return;
        }

        if (settings.isPrefMobileWarnClosed()) {
            saveTestSettings();
            return;
        }

        showMobileWarning();
    }

    /**
     * All sub-tests are turned off first and then set again one by one. The internet test is
     * prepared only when isAnyEnabled reports true after that reset. Router and Wi-Fi tests follow
     * their switches only on Wi-Fi and are forced off on other networks. World ping always follows
     * its switch.
     */
    private void saveTestSettings()
    {
        settings.settings.setAll(false);

        if (settings.settings.isAnyEnabled()) settings.settings.internetTest.prepare(true);

        if (settings.isWifi()) {
            SwitchCompat sc;

            sc = rootView.findViewById(R.id.switch_router);
            settings.settings.routerTest.prepare(sc.isChecked());

            sc = rootView.findViewById(R.id.switch_wifi);
            settings.settings.wifiTest.prepare(sc.isChecked());
        } else {
            settings.settings.routerTest.prepare(false);
            settings.settings.wifiTest.prepare(false);
        }

        SwitchCompat sc = rootView.findViewById(R.id.switch_worldping);
        settings.settings.worldpingTest.prepare(sc.isChecked());

        // Separate key sets keep Wi-Fi choices apart from other networks. For example, on mobile
        // with world ping on, this stores rest_worldpipng=true, rest_router=false and
        // rest_wifi=false. onResume reads back the same keys.
        String pref = settings.isWifi() ? "wifi_" : "rest_";

        getActivity().getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).edit().
            putBoolean(pref + "worldpipng", settings.settings.worldpingTest.isToRun()).
            putBoolean(pref + "router", settings.settings.routerTest.isToRun()).
            putBoolean(pref + "wifi", settings.settings.wifiTest.isToRun()).apply();

        navigateTo(R.id.nav_result);
    }

    /**
     * Rebinds the adapter on each open; a tap on the overlay closes the list.
     */
    private void showServerList()
    {
        serverListShown = true;

        setupServerList();
        this.serverOverlay.setVisibility(View.VISIBLE);

        this.serverOverlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideServerList();
            }
        });
    }

    /**
     * Maps the active network to "MOBILE" or "WIFI". Any other type, no active network, or an
     * exception gives "NONE".
     */
    private void detectNetworkType()
    {
        try {
            ConnectivityManager connManager = (ConnectivityManager)rootView.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connManager != null && connManager.getActiveNetworkInfo() != null) {
                if (connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_MOBILE) {
                    settings.setNetworkTypeName("MOBILE");
                } else if (connManager.getActiveNetworkInfo().getType() == ConnectivityManager.TYPE_WIFI) {
                    settings.setNetworkTypeName("WIFI");
                } else {
                    settings.setNetworkTypeName("NONE");
                }
            } else {
                settings.setNetworkTypeName("NONE");
            }
        } catch (Exception e) {
            settings.setNetworkTypeName("NONE");
        }
    }

    private void detectIpAddresses()
    {
        detectNetworkType();
        if (settings.getNetworkTypeName().equals("WIFI")) {
            try {
                Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();

                while (interfaces.hasMoreElements()) {
                    NetworkInterface networkInterface = interfaces.nextElement();
                    Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();

                    while (addresses.hasMoreElements()) {
                        InetAddress address = addresses.nextElement();

                        if (!address.isLoopbackAddress()) {
                            settings.addHeader(new NameValuePair(networkInterface.getName(), address.getHostAddress()));
                        }
                    }
                }
            } catch (SocketException e) {}
        }
    }

    /**
     * When settings report a timeout, a fresh server list is requested and poll later sees
     * isServersLoaded. Otherwise the cached servers are used at once, taking the same steps poll
     * takes after a load.
     */
    private void doInitRequest()
    {
        DebugLog.log("doInitRequest " + requested);

        if (requested) {
            return;
        }

        requested = true;

        if (settings.isTimedOut()) {
            settings.apiClient.loadServers(settings);
        } else {
            serverLoaded = true;
            setupServerAdapter();
            showIp();
            setServerTitle(settings.getServerValue(unit));
        }
    }

    /**
     * A tap selects the server and then hides the list; hiding refreshes the title with the new
     * choice.
     */
    private void setupServerList()
    {
        ListView serverListView = rootView.findViewById(R.id.startTestServer);
        serverListView.setAdapter(serverAdapter);

        serverListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectServer(position);
                hideServerList();
            }
        });
    }

    /**
     * Runs every 200 ms and does three things in order: it handles a server change, sends the
     * initial request when due, and watches for the load to finish or for an upload in progress.
     */
    private void poll()
    {
        ticks++;

        // auto-navigate back to Home on connection change
        if (resumed && settings.consumeServerChange()) {
            try {
                // This flag makes the next onResume show the connection-changed dialog.
                // getActivity can be null once the fragment is detached, and the catch covers that
                // case.
                settings.setConnectionChanged(true);
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        navigateTo(R.id.nav_home);
                    }
                });
            } catch (Exception e) {}
        }

        // initial server-load request
        if (!requested) {
            // While a fix is pending the request waits for it, but only up to the tick limit. With
            // no fix pending, only the tick limit applies.
            if (locating) {
                if (locationFound || ticks > pollLimit * 25) {
                    doInitRequest();
                }
            } else if (ticks > pollLimit * 25) {
                doInitRequest();
            }
        }

        // normal polling operations
        if (!serverLoaded) {
            // after loading
            if (settings.isServersLoaded()) {
                // The local flag is set first so this block runs once per load.
                serverLoaded = true;

                setupServerAdapter();
                showIp();
                setServerTitle(settings.getServerValue(unit));
            }

            // reset the counters so the init request is sent again
            if (settings.isUploading()) {
                pollLimit = 1;
                pollLimit = 2;
                // Ticks stay at 0 and requested stays false while uploading. When the upload ends,
                // counting starts over and a new request goes out after 50 polls.
                ticks = 0;
                requested = false;
            }
        }
    }

    /**
     * Persists the chosen server's hostname, or "" when the index lookup throws. onResume passes
     * this value to setPreferredServer.
     */
    private void selectServer(int index)
    {
        settings.setBestServer(index);

        String sname = "";
        try { sname = settings.settings.servers.get(index).getHostname(); } catch (Exception e) {}

        getActivity().getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).edit().putString("selectedServer", sname).apply();
    }

    private void setServerTitle(String s)
    {
        TextView serverTitle = rootView.findViewById(R.id.server_title);
        serverTitle.setText(s);
    }

    /**
     * Plain message dialog with only a close button; it shows the sub-test help texts and the
     * connection-changed notice.
     */
    private void showHelpDialog(String s)
    {
        AlertDialog.Builder dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogCustom);
        dialog.setMessage(s);
        dialog.setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which) {}
        });
        AlertDialog alertDialog = dialog.create();
        alertDialog.show();
    }

    public void hideServerList() {
        serverListShown = false;
        setServerTitle(settings.getServerValue(unit));
        serverOverlay.setVisibility(View.GONE);
    }

    /**
     * Servers-loaded is cleared so that poll waits for a fresh result. The back callback is tied
     * to the view lifecycle and is removed with the view. Back first closes an open server list;
     * otherwise it finishes the activity.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        setFragmentType("HomeFragment");
        settings.setServersLoaded(false);

        rootView = inflater.inflate(R.layout.fragment_home, container, false);

        // Nový zpětný callback
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (serverListShown) {
                    hideServerList();
                } else {
                    requireActivity().finish();
                }
            }
        };
        requireActivity().getOnBackPressedDispatcher().addCallback(getViewLifecycleOwner(), callback);

        return rootView;
    }


    /**
     * Stops location updates and the poll loop together; onResume restarts both.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        stopLocationUpdates();
        handler.removeCallbacks(pollRunnable);
    }

    /**
     * For request code 1, a single granted result marks location as permitted; a denial changes
     * nothing. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results)
    {
        if (code == 1) {
            if (results.length == 1 && results[0] == PackageManager.PERMISSION_GRANTED) {
                settings.setLocationPermitted(true);
            }
            return;
        }

        super.onRequestPermissionsResult(code, permissions, results);
    }

    /**
     * Rebinds listeners and refreshes the screen state on each resume, because these views and
     * flags can change while the fragment is paused.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        // Only ever sets locationPermitted to true; it never clears it.
        checkLocationPermission();

        settings.buildResultUrl(true);

        serverOverlay = rootView.findViewById(R.id.overcontent_servers);
        startButton = rootView.findViewById(R.id.button_test_start);

        startButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                onStartTestClick();
            }
        });

        String vname = getString(R.string.version_production);
        String vcode = "7.01";
        String vtext = getString(R.string.home_text_version, vcode, vname);

        TextView vmessage = rootView.findViewById(R.id.home_text_version);
        vmessage.setText(vtext);

        Button routerButton = rootView.findViewById(R.id.helper_button_router);

        routerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelpDialog(getString(R.string.subtest_item_router_help));
            }
        });

        Button internetButton = rootView.findViewById(R.id.helper_button_internet);

        internetButton.setOnClickListener(new View.OnClickListener() {
           public void onClick(View v) {
               showHelpDialog(getString(R.string.subtest_item_internet_help));
           }
        });

        Button worldPingButton = rootView.findViewById(R.id.helper_button_worldping);

        worldPingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelpDialog(getString(R.string.subtest_item_worldping_help));
            }
        });

        Button wifiButton = rootView.findViewById(R.id.helper_button_wifi);

        wifiButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showHelpDialog(getString(R.string.subtest_item_wifi_help));
            }
        });

        Button serverButton = rootView.findViewById(R.id.server_button);

        serverButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showServerList();
            }
        });

        // Without fine location the GPS preference is switched off. That skips the location fetch
        // below, hides the Wi-Fi row, and makes startLocationUpdates return early.
        if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            settings.setPrefFormGps(false);
        }

        DebugLog.log("dataRepository.isPrefFormGPS(): " + settings.isPrefFormGps());

        if (settings.isPrefFormGps()) {
            DebugLog.log("getLocation x: 1");

            if (ContextCompat.checkSelfPermission(requireContext(), android.Manifest.permission.ACCESS_FINE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                DebugLog.log("getLocation x: 2");

                // locating is set before the asynchronous call so that poll waits for the result.
                locationFound = false;
                locating = true;

                locationClient = LocationServices.getFusedLocationProviderClient(requireContext());
                CancellationTokenSource cts = new CancellationTokenSource();
                this.locationClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, cts.getToken())
                    .addOnCanceledListener(() -> {
                        DebugLog.log("getCurrentLocation canceled");
                        locating = false;
                    }).addOnSuccessListener(loc -> {
                        if (loc != null) {
                            settings.setLocation(loc);
                            locationFound = true;
                            DebugLog.log("getCurrentLocation: " + loc);
                        } else {
                            // When no current fix is available, the last known location is tried
                            // instead; a null result there only logs.
                            this.locationClient.getLastLocation()
                                    .addOnSuccessListener(lastLocation -> {
                                        if (lastLocation != null) {
                                            settings.setLocation(lastLocation);
                                            locationFound = true;
                                            DebugLog.log("getLastLocation (fallback): " + lastLocation);
                                        } else {
                                            DebugLog.log("getCurrentLocation & getLastLocation: null");
                                        }
                                    })
                                    .addOnFailureListener(e -> DebugLog.log("getLastLocation fail: " + e.getMessage()));

                            }
                            // Cleared as soon as getCurrentLocation answers. A fallback fix that
                            // arrives later still sets the location and locationFound.
                            locating = false;
                    }).addOnFailureListener(e -> {
                                DebugLog.log("getCurrentLocation fail: " + e.getMessage());
                                locating = false;
                    });
            }
        }

        detectIpAddresses();

        String pref = settings.isWifi() ? "wifi_" : "rest_";

        // The stored values only turn switches on; a false or missing key leaves the switch in its
        // layout state.
        if (getActivity().getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).getBoolean(pref + "worldpipng", false)) {
            SwitchCompat sc = rootView.findViewById(R.id.switch_worldping);
            sc.setChecked(true);
        }

        if (getActivity().getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).getBoolean(pref + "router", false)) {
            SwitchCompat sc = rootView.findViewById(R.id.switch_router);
            sc.setChecked(true);
        }

        if (getActivity().getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).getBoolean(pref + "wifi", false)) {
            SwitchCompat sc = rootView.findViewById(R.id.switch_wifi);
            sc.setChecked(true);
        }

        settings.setPreferredServer(getActivity().getSharedPreferences("PREFERENCE", Activity.MODE_PRIVATE).getString("selectedServer", ""));

        // The router row is shown only on Wi-Fi.
        if (settings.isWifi()) {
            rootView.findViewById(R.id.line_router).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.rl_router).setVisibility(View.VISIBLE);

            // The Wi-Fi row also needs the GPS answer, which requires fine location.
            if (settings.isPrefFormGps()) {
                rootView.findViewById(R.id.line_wifi).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.rl_wifi).setVisibility(View.VISIBLE);
            }
        }

        // Shown once per change, since the flag set in poll is cleared right after the dialog
        // appears.
        if (settings.isConnectionChanged()) {
            showHelpDialog(getString(R.string.connection_changed));
            settings.setConnectionChanged(false);
        }

        // The post runs on this same main thread only after onResume returns, so the resets below
        // are already in place when poll first runs.
        handler.post(pollRunnable);

        // Resets the load state so each resume starts a new load cycle through poll and
        // doInitRequest.
        settings.setServersLoaded(false);
        serverLoaded = false;
        requested = false;

        // Started after the getCurrentLocation request above, so a later update can also set the
        // location.
        startLocationUpdates();
    }

    public void checkLocationPermission() {
        if (ContextCompat.checkSelfPermission(
                getContext(),
                Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED) {
           settings.setLocationPermitted(true);
        }
    }
}
