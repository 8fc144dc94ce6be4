/*
 * Named signal record whose level starts at -1 and enabled at false; only same-package code can
 * change them.
 */
package app.speedtest;

public class SignalInfo
{
    String name;
    int level = -1;
    boolean enabled = false;

    public SignalInfo(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public int getLevel()
    {
        return level;
    }

    public boolean isEnabled()
    {
        return enabled;
    }
}
