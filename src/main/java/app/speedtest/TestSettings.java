package app.speedtest;

import java.util.ArrayList;

public class TestSettings {
    public SubTestState routerTest = new SubTestState();
    public SubTestState ispTest = new SubTestState();
    public SubTestState internetTest = new SubTestState();
    public SubTestState worldpingTest = new SubTestState();
    public SubTestState wifiTest = new SubTestState();
    public SubTestState lanTest = new SubTestState();
    public SubTestState tracerouteTest = new SubTestState();
    private boolean ready = false;
    public String ispName = "";
    public String ispUrl = "";
    public TestServer router;
    public TestServer isp;
    /**
     * Both done and initialDone start as FALSE. initialDone's later declaration has no
     * initializer, so it keeps this value.
     */
    public Boolean done = initialDone = Boolean.FALSE;
    public ArrayList servers = new ArrayList();
    public ArrayList providers = new ArrayList();
    public Boolean initialDone;

    public Boolean getDone() {
        return this.done;
    }

    public boolean isReady() {
        return this.ready;
    }

    /**
     * Setting an ISP marks the settings as done, even when isp is null.
     */
    public void setIsp(TestServer isp) {
        this.isp = isp;
        this.done = true;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public String toString() {
        return "MySetting{testRouter=" + this.routerTest.toString() + ", testISP=" + this.ispTest.toString() + ", testInternet=" + this.internetTest.toString() + ", testWorldping=" + this.worldpingTest.toString() + ", testWifi=" + this.wifiTest.toString() + ", testLan=" + this.lanTest.toString() + ", testTraceroute=" + this.tracerouteTest.toString() + ", ispName='" + this.ispName + '\'' + ", ispURL='" + this.ispUrl + '\'' + '}';
    }
}
