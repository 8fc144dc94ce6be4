/*
 * Holds the server a meter test ran against, settable through its one setter.
 */
package state;

/**
 * State of the internet meter test kept with its results: the test server it ran against.
 */
public class MeterTestState {
    private String server = "";

    public void setServer(String server) {
        this.server = server;
    }
}
