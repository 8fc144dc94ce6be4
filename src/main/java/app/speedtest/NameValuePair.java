/*
 * Holds one name string and one value string, both fields package-private.
 */
package app.speedtest;

public class NameValuePair {
    String name;
    String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
