package cz.renvilin.rychlost;

import android.os.Handler;

import app.speedtest.NetworkState;

/**
 * Client of the app's API server.
 */
public class ApiClient {
    public void setHandler(Handler handler) {
    }

    public void runTest(NetworkState state) {
    }

    public void setStep(NetworkState state, int step) {
    }

    public void requestScan(NetworkState state) {
    }

    public void submitFeedback(NetworkState state, String text, String email) {
    }

    public String encodePassword(NetworkState state, String login, String password, boolean check) {
        return password;
    }
}
