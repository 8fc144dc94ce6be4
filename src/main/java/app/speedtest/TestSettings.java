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
    public ArrayList<TestServer> servers = new ArrayList<>();
    /**
     * The servers that a "multiserver" entry of servers stands for, one measuring step each.
     */
    public ArrayList<TestServer> multiServers = new ArrayList<>();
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

    /**
     * Prepares the router, ISP, internet, world ping and Wi-Fi tests to run or not.
     */
    public void setAll(boolean willRun) {
        routerTest.prepare(willRun);
        ispTest.prepare(willRun);
        internetTest.prepare(willRun);
        worldpingTest.prepare(willRun);
        wifiTest.prepare(willRun);
    }

    /**
     * True when any test server is loaded, so the internet test has a server to measure against.
     */
    public boolean isAnyEnabled() {
        return !servers.isEmpty();
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    @Override
    public String toString() {
        return "MySetting{testRouter=" + this.routerTest.toString() + ", testISP=" + this.ispTest.toString() + ", testInternet=" + this.internetTest.toString() + ", testWorldping=" + this.worldpingTest.toString() + ", testWifi=" + this.wifiTest.toString() + ", testLan=" + this.lanTest.toString() + ", testTraceroute=" + this.tracerouteTest.toString() + ", ispName='" + this.ispName + '\'' + ", ispURL='" + this.ispUrl + '\'' + '}';
    }
}
