/*
 * Lets the user check stored credentials, log out, or reset the first-run choices. A check clears
 * and encodes the typed credentials, stores them and sets pendingCheck. pollTask, run every 500 ms
 * from onCreateView until onDestroyView, waits for settings to report an answer and then switches
 * between the check and logout buttons. Reset clears the intro preferences and navigates to the
 * intro, which then starts again at the welcome slide because the last page is 0 and the form is
 * no longer done.
 */
package cz.renvilin.rychlost.fragments;

import static android.content.Context.MODE_PRIVATE;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.ads.consent.ConsentStatus;

import cz.renvilin.rychlost.R;

public class SettingsFragment extends MyFragment {

    Handler handler = new Handler();
    private int tickCount = 0;
    /**
     * True from a check until pollLogin sees an answer; it blocks repeated checks and stops an
     * answer arriving without a check from changing the buttons.
     */
    private boolean pendingCheck = false;
    private Button resetButton;
    private Button checkButton;
    private Button logoutButton;
    EditText loginInput;
    EditText passwordInput;

    private Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            pollLogin();
            handler.postDelayed(this, 500);
        }
    };

    /**
     * The inputs are read before they are cleared, and the check button stays hidden until
     * pollLogin handles the answer. Failures while hiding the keyboard are ignored.
     */
    private void checkCredentials() {
        if(pendingCheck) return;
        pendingCheck = true;
        checkButton.setVisibility(View.GONE);
        String user = loginInput.getText().toString();
        String pass = passwordInput.getText().toString();
        loginInput.setText("");
        loginInput.clearFocus();
        passwordInput.setText("");
        passwordInput.clearFocus();
        try{
            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(loginInput.getWindowToken(), 0);
            imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
        } catch(Exception e) {}
        // Only the encoded password is saved to preferences and settings; the typed one is not
        // stored.
        String encoded = settings.apiClient.encodePassword(settings, user, pass, true);
        getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().putString("user_login", user).putString("user_passwd", encoded).commit();
        settings.setUserLogin(user);
        settings.setUserPassword(encoded);
    }

    /**
     * Clears the credentials in the fields, in settings and in preferences, and sets login state
     * 0, which pollLogin and onCreateView treat as logged out.
     */
    private void logout() {
        loginInput.setText("");
        passwordInput.setText("");
        settings.setUserLogin("");
        settings.setUserPassword("");
        settings.setLoginState(0);
        getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE).edit().remove("user_login").remove("user_passwd").commit();
        showLoggedIn(false);
    }

    /**
     * Removes every intro answer key, plus mob and pref_mobile_warn_closed, and sets the same
     * defaults in settings so the change applies without a restart; consent returns to UNKNOWN.
     */
    private void resetSettings() {
        settings.generateSessionId();
        getActivity().getSharedPreferences("PREFERENCE", MODE_PRIVATE)
                .edit()
                .remove("pref_form_lp")
                .remove("pref_form_gps")
                .remove("pref_form_networkscanning")
                .remove("pref_form_interestbased")
                .remove("pref_form_done")
                .remove("mob")
                .remove("pref_mobile_warn_closed")
                .commit();
        settings.setPrefFormGps(false);
        settings.setPrefFormNetworkScanning(false);
        settings.setPrefFormInterestBased(false);
        settings.setPrefFormDone(false);
        settings.setPrefFormLastPage(0);
        settings.setSessionId(settings.getSessionId());
        settings.setPrefMobileWarnClosed(false);
        settings.consentStatus = ConsentStatus.UNKNOWN;
        this.navigateTo(R.id.nav_intro);
    }

    /**
     * While a check is pending, isLoginAnswered signals that a result has arrived; a login state
     * above 0 means logged in. The flag is cleared afterwards so the next check waits for a fresh
     * signal.
     */
    private void pollLogin() {
        tickCount++;
        if(settings.isLoginAnswered() && pendingCheck) {
            if (settings.getLoginState() > 0) {
                showLoggedIn(true);
                loginInput.setText(settings.getUserLogin());
            }
            else showLoggedIn(false);
            pendingCheck = false;
            settings.setLoginAnswered(false);
        }
    }

    private void showLoggedIn(boolean loggedIn) {
        if (loggedIn) {
            checkButton.setVisibility(View.GONE);
            logoutButton.setVisibility(View.VISIBLE);
        }
        else {
            logoutButton.setVisibility(View.GONE);
            checkButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        super.onCreateView(inflater, container, bundle);
        setFragmentType("SettingsFragment");
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        handler.post(pollTask);
        loginInput = rootView.findViewById(R.id.settings_userlogin);
        passwordInput = rootView.findViewById(R.id.settings_userpassword);
        resetButton = rootView.findViewById(R.id.reset_settings_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { resetSettings(); }
        });
        checkButton = rootView.findViewById(R.id.user_check);
        checkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { checkCredentials(); }
        });
        logoutButton = rootView.findViewById(R.id.user_logout);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { logout(); }
        });
        // The buttons keep their layout state unless the login state is above 0.
        if(settings.getLoginState() > 0) {
            showLoggedIn(true);
            loginInput.setText(settings.getUserLogin());
        }
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        handler.removeCallbacks(pollTask);
    }
}
