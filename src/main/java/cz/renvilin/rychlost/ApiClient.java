/*
 * Wraps the app's HTTP API. Each public method reads the server URL and builds its body on the
 * caller's thread, performs the blocking request on a new thread, then applies the outcome on the
 * main thread through onMain. submitFeedback instead sends a Message to the handler captured when
 * it is called. request is the one transport, and any failure in it is logged or reported. A
 * failure never reaches the caller as an exception; instead it ends in a "loaded" or "answered"
 * flag, so waiting screens move on.
 */
package cz.renvilin.rychlost;

import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import app.speedtest.NearServerTest;
import app.speedtest.NetworkState;
import app.speedtest.TestServer;

/**
 * Client of the app's API server at NetworkState.getServerUrl(). Every call runs on a thread of
 * its own; results are applied to NetworkState on the main thread.
 *
 * Calls (paths relative to the server URL, JSON bodies and replies):
 * GET servers[?lat=&lon=], GET near?lat=&lon=, POST step, POST feedback, POST login.
 */
public class ApiClient {
    /**
     * Read only by submitFeedback, at the moment it is called.
     */
    private Handler handler;

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Loads the test servers, providers, the ISP server and the public address. Ends with
     * setServersLoaded(true) even when the server can't be reached, so Home stops waiting; the
     * old lists stay then and, as nothing is marked refreshed, the next visit asks again.
     */
    public void loadServers(final NetworkState state) {
        // The URL and location are read before the thread starts, so the worker never reads state.
        final String base = state.getServerUrl();
        final String path = "servers" + locationQuery(state.getLocation());
        new Thread(new Runnable() {
            public void run() {
                JSONObject reply = null;
                // The lists are filled on the worker and handed to settings whole, on the main
                // thread.
                final ArrayList<TestServer> servers = new ArrayList<>();
                final ArrayList<TestServer> multiServers = new ArrayList<>();
                final ArrayList<TestServer> providers = new ArrayList<>();
                TestServer isp = null;
                try {
                    reply = new JSONObject(request(base, path, null));
                    // "servers" is required, because getJSONArray throws when it is missing, while
                    // the other two lists are optional. A missing or malformed entry fails the
                    // whole load.
                    addServers(servers, reply.getJSONArray("servers"));
                    addServers(multiServers, reply.optJSONArray("multiServers"));
                    addServers(providers, reply.optJSONArray("providers"));
                    if (reply.has("isp")) isp = server(reply.getJSONObject("isp"));
                } catch (Exception e) {
                    DebugLog.log("ApiClient servers failed: " + e);
                    // Clearing reply means a parse failure after the reply was read also counts as
                    // a failed load, and the half-filled lists are discarded.
                    reply = null;
                }
                final JSONObject loaded = reply;
                final TestServer ispServer = isp;
                onMain(new Runnable() {
                    public void run() {
                        if (loaded != null) {
                            state.settings.servers = servers;
                            state.settings.multiServers = multiServers;
                            state.settings.providers = providers;
                            state.settings.setIsp(ispServer);
                            // The public address arrives as "ip" and is stored through
                            // setRouterAddress; it is empty when absent.
                            state.setRouterAddress(loaded.optString("ip", ""));
                            state.markRefreshed();
                        }
                        // Runs on success and on failure alike, so anything waiting for the load
                        // is always released.
                        state.setServersLoaded(true);
                    }
                });
            }
        }).start();
    }

    /** Reports an intro step; nothing comes back. */
    public void setStep(NetworkState state, int step) {
        final String base = state.getServerUrl();
        final JSONObject body = new JSONObject();
        try {
            body.put("session", state.getSessionId());
            body.put("step", step);
        } catch (JSONException e) {}
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The reply is ignored, and a failure is only logged.
                    request(base, "step", body);
                } catch (Exception e) {
                    DebugLog.log("ApiClient step failed: " + e);
                }
            }
        }).start();
    }

    /**
     * Fetches the past results near the known location into state.results, then sets
     * nearLoaded; a failed request leaves results as they were.
     */
    public void requestScan(final NetworkState state) {
        // Cleared on the caller's thread before the request, so screens see the loading state at
        // once.
        state.setNearLoaded(false);
        final String base = state.getServerUrl();
        final String path = "near" + locationQuery(state.getLocation());
        new Thread(new Runnable() {
            public void run() {
                ArrayList<NearServerTest> found = null;
                try {
                    // A missing "results" array throws, and the fetch then counts as failed.
                    JSONArray results = new JSONObject(request(base, path, null)).getJSONArray("results");
                    found = new ArrayList<>();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject r = results.getJSONObject(i);
                        // Missing numbers default to -1, and missing coordinates to -1000, outside
                        // any real latitude or longitude. version and connectionFlags default to
                        // 0.
                        found.add(new NearServerTest(r.optString("isp"), r.optString("tariff"), r.optString("district"),
                                r.optString("city"), r.optString("connection"), r.optString("connectionEnd"),
                                r.optInt("version"), r.optInt("down", -1), r.optInt("up", -1), r.optInt("ping", -1),
                                r.optInt("jitter", -1), r.optInt("packetLoss", -1), r.optInt("serverId", -1),
                                r.optInt("sampleCount", -1), r.optInt("errorCount", -1), r.optInt("connectionFlags"),
                                (float) r.optDouble("lat", -1000), (float) r.optDouble("lon", -1000),
                                (float) r.optDouble("dist", -1)));
                    }
                } catch (Exception e) {
                    DebugLog.log("ApiClient near failed: " + e);
                    found = null;
                }
                final ArrayList<NearServerTest> loaded = found;
                onMain(new Runnable() {
                    public void run() {
                        if (loaded != null) state.results = loaded;
                        state.setNearLoaded(true);
                    }
                });
            }
        }).start();
    }

    /**
     * Sends the feedback; the handler gets type "sendFeedback" with the server's id for it, or
     * type "error" with the reason.
     */
    public void submitFeedback(NetworkState state, String text, String email) {
        final String base = state.getServerUrl();
        // Captured now, so a later setHandler does not redirect a reply already in flight.
        final Handler target = handler;
        final JSONObject body = new JSONObject();
        try {
            body.put("text", text);
            body.put("email", email);
            body.put("session", state.getSessionId());
        } catch (JSONException e) {}
        new Thread(new Runnable() {
            public void run() {
                String type = "sendFeedback";
                String value;
                try {
                    // A reply without "id" gives an empty string.
                    value = new JSONObject(request(base, "feedback", body)).optString("id");
                } catch (Exception e) {
                    type = "error";
                    // String.valueOf turns a null exception message into the text "null" instead
                    // of a null value.
                    value = String.valueOf(e.getMessage());
                }
                if (target != null) {
                    Bundle data = new Bundle();
                    data.putString("type", type);
                    data.putString("value", value);
                    // Unlike the direct handleMessage calls elsewhere, this queues the message on
                    // the handler's own looper from the worker thread.
                    Message msg = target.obtainMessage();
                    msg.setData(data);
                    target.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * Returns the password as sent and stored: lowercase hex MD5 of "login:password". With check,
     * the account is checked through checkLogin with answer.
     */
    public String encodePassword(final NetworkState state, String login, String password, boolean check) {
        // The hashed text is the login, a colon, then the password, so the same password under
        // another login gives a different hash.
        String encoded = ConnectionAnalyze.md5Hex(login + ":" + password);
        if (check) checkLogin(state, login, encoded, true);
        return encoded;
    }

    /**
     * Checks the login with its password as encodePassword returns it. The answer comes as
     * setNetworkType (1 logged in, 0 not, also when the server can't be reached), with answer
     * followed by setWifiEnabled(true), which Settings waits for after its Check.
     */
    public void checkLogin(final NetworkState state, String login, String encoded, final boolean answer) {
        final String base = state.getServerUrl();
        final JSONObject body = new JSONObject();
        try {
            body.put("login", login);
            body.put("password", encoded);
        } catch (JSONException e) {}
        new Thread(new Runnable() {
            public void run() {
                // Stays false on any failure, so an unreachable server reads as "not logged in".
                boolean ok = false;
                try {
                    ok = new JSONObject(request(base, "login", body)).optBoolean("ok");
                } catch (Exception e) {
                    DebugLog.log("ApiClient login failed: " + e);
                }
                final boolean loggedIn = ok;
                onMain(new Runnable() {
                    public void run() {
                        state.setLoginState(loggedIn ? 1 : 0);
                        // Only the answered flag separates an explicit Check from a silent check.
                        if (answer) state.setLoginAnswered(true);
                    }
                });
            }
        }).start();
    }

    private static String locationQuery(Location location) {
        // With no location the path has no query string.
        if (location == null) return "";
        return "?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();
    }

    private static void addServers(ArrayList<TestServer> list, JSONArray array) throws JSONException {
        if (array == null) return;
        for (int i = 0; i < array.length(); i++) {
            list.add(server(array.getJSONObject(i)));
        }
    }

    private static TestServer server(JSONObject s) throws JSONException {
        // host, port and sslPort are required and throw when missing; the other fields fall back
        // to defaults.
        return new TestServer(s.getString("host"), s.getInt("port"), s.getInt("sslPort"), s.optString("id"),
                s.optInt("distance", -1), s.optString("country"), s.optString("city"), s.optString("title"),
                s.optDouble("lat", 0), s.optDouble("lon", 0));
    }

    private static void onMain(Runnable r) {
        // A new Handler bound to the main looper is created for each post, so callers on any
        // thread can use it.
        new Handler(Looper.getMainLooper()).post(r);
    }

    /** GET (body null) or POST of JSON; returns the reply text of a 200 answer, else throws. */
    private static String request(String base, String path, JSONObject body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(new URL(base), path).openConnection();
        // The timeouts are 5 s to connect and 10 s per read; when one runs out, the call throws.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        try {
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                out.close();
            }
            int code = conn.getResponseCode();
            // For status 400 and above the body is read from the error stream, which may be null
            // and then leaves the text empty.
            InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            if (in != null) {
                byte[] chunk = new byte[4096];
                for (int n; (n = in.read(chunk)) > 0; ) buf.write(chunk, 0, n);
                in.close();
            }
            String text = new String(buf.toByteArray(), StandardCharsets.UTF_8);
            // Every status other than 200, including other 2xx and 3xx codes, throws with the body
            // text attached.
            if (code != 200) throw new IOException("HTTP " + code + " " + text);
            return text;
        } finally {
            // The finally block disconnects even when writing, reading or the status check throws.
            conn.disconnect();
        }
    }
}
