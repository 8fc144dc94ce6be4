/*
 * Holds one speed-test server's location data and measures its latency over a secure WebSocket.
 * start() runs a PingTask on the shared thread-pool executor and posts a main-thread watchdog that
 * calls cancelPing() after timeoutMs if the task has not finished. The task sends up to five
 * numbered messages, times each reply, and reports a running average; updatePing keeps the lowest
 * reported value. The task's completion and a failed cancel both set finished, which callers poll
 * with isFinished(). reset() clears the flags so start() can run again, while ping keeps its
 * earlier best.
 */
package app.speedtest;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketFactory;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;

import cz.renvilin.rychlost.DebugLog;

public class TestServer{
	private boolean skipPing=false;
	private String hostname="";
	private String ip="";
	private int port=8080;
	private int securePort=8443;
	private String testServer="";
	/**
	 * -1 means no known distance, so buildLabel adds no distance suffix; the three-argument
	 * constructor keeps -1, while the no-argument constructor sets 0.
	 */
	private int distance=-1;
	private String country="";
	private String city="";

	private String title="";
	/**
	 * Stays -1 until a reply arrives; updatePing treats -1 as unset.
	 */
	private float ping=-1;
	private double latitude=0;
	private double longitude=0;
	/**
	 * start() replaces this with a new task on each run, since an AsyncTask can be executed only
	 * once.
	 */
	private transient PingTask pingTask=new PingTask();
	private boolean started=false;

	private boolean finished=false;
	/**
	 * Overall watchdog for start(), in ms; separate from the task's own 3000 ms wait per message.
	 */
	private int timeoutMs=5000;

	class PingTask extends AsyncTask<Void, Long, Boolean> {
		private final Object lock=new Object();
		private int count=0;
		private long totalRtt=0;
		/**
		 * The reply handler sets this to -1, so a value still positive after the wait means no
		 * reply came.
		 */
		private long sentAt;
		private WebSocket socket;
		private boolean cancelled=false;
		private int timeoutMs=3000;


		/**
		 * Sets the flag the send loop checks and closes the socket; if the socket was never
		 * created the call throws, and cancelPing catches that.
		 */
		public void stopPing(){
			cancelled=true;
			try{
				socket.disconnect();
			}catch(Exception e){}

		}
		@Override
		protected Boolean doInBackground(Void... params) {
			String url="";
			try{
				int pings=5;
				url="wss://"+hostname+":"+securePort+"/wsping";
				DebugLog.log("testserver ping "+url);

				WebSocketFactory factory = new WebSocketFactory();

				socket = factory.createSocket(url);
				// Set the URL of Origin request header which is sent during the WebSocket handshake.
				socket.addHeader("Origin", "http://www.speedtest.example");

				WebSocketAdapter adapter=new WebSocketAdapter() {
					@Override
					public void onTextMessage(WebSocket websocket, String message) {
						// Uses the same lock the send loop waits on, so the reply is timed and
						// signalled before the next message can be sent.
						synchronized (lock) {
							long rtt = System.currentTimeMillis() - sentAt;
							totalRtt += rtt;
							// The published average is in tenths of a millisecond: 95 ms over 2
							// replies gives 47.5, published as 475.
							publishProgress((long) (count), (long) (((float) totalRtt / count) * 10));
							sentAt = -1;
							lock.notifyAll();
						}
					}
				};

				socket.addListener(adapter);
				socket.connect();

				totalRtt=0;
				// Each pass sends one message under the lock and waits for its reply, so at most
				// one message is outstanding at a time.
				while(count<pings){
					synchronized (lock) {
						if(!cancelled) {
							int actualCount=count+1;
							sentAt=System.currentTimeMillis();
							count=actualCount;
							socket.sendText(""+actualCount);
							try {
								lock.wait(timeoutMs);
								// no answer within the timeout
								if(sentAt>0){
									// sentAt still positive means no reply within timeoutMs (3000
									// ms per message). The task disconnects and ends early, still
									// reporting true.
									socket.disconnect();
									return true;
								}
							} catch (InterruptedException e) {}
						}else{
							break;
						}
					}
				}

				socket.disconnect();

			} catch (WebSocketException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));

				DebugLog.log("testserver (WebSocketException "+url+"): "+sw.toString());

				// Connection and I/O failures still report true; the result only reaches the log
				// in onPingFinished.
				return true;
			} catch (IOException e) {
				StringWriter sw = new StringWriter();
				e.printStackTrace(new PrintWriter(sw));

				DebugLog.log("testserver (IOException "+url+"): "+sw.toString());
				return true;
			}

			return true;
		}
		// Called on UI thread when the background task is finished.
		@Override
		protected void onPostExecute(Boolean result) {
			onPingFinished(result);
		}

		protected void onPingFinished(Boolean result){
			DebugLog.log("onPostExecute "+getHostname()+": "+result);

			markFinished();
		}
		protected void onProgressUpdate(Long... progress) {
			onPingProgress(progress);
		}
		protected void onPingProgress(Long... progress){
			// Undoes the tenths scaling, so 475 becomes 47.5 ms.
			float pingResult=(((float)progress[1])/10);
			updatePing(pingResult);
		}
	}

	public TestServer(){
		hostname="";
		port=0;
		testServer="";
		distance=0;
	}
	public TestServer(String hostname, int port, int securePort){
		this.hostname=hostname;
		this.port=port;
		this.securePort=securePort;
	}
	/**
	 * The Double coordinates are unboxed on assignment, so a null argument throws
	 * NullPointerException.
	 */
	public TestServer(String hostname, int port, int securePort, String testServer, int distance, String testCountry, String testCity, String testTitle, Double latitude, Double longitude){
		this.hostname=hostname;
		this.port=port;
		this.securePort=securePort;
		this.testServer=testServer;
		this.distance=distance;
		this.country=testCountry;
		this.city=testCity;
		this.title=testTitle;
		this.latitude=latitude;
		this.longitude=longitude;
	}
	/**
	 * skipPing true makes start() mark the server finished without any measurement.
	 */
	public TestServer(String hostname, int port, int securePort, String testServer, int distance, String testCountry, String testCity, String testTitle, Double latitude, Double longitude,boolean skipPing){
		this.hostname=hostname;
		this.port=port;
		this.securePort=securePort;
		this.testServer=testServer;
		this.distance=distance;
		this.country=testCountry;
		this.city=testCity;
		this.title=testTitle;
		this.latitude=latitude;
		this.longitude=longitude;
		this.skipPing=skipPing;
	}

	public double getLatitude(){
		return latitude;
	}
	public double getLongitude(){
		return longitude;
	}

	public String getHostname() {
		return hostname;
	}
	public float getPing() {
		return ping;
	}
	public int getPort() {
		return port;
	}
	public int getSecurePort(){
		return securePort;
	}
	public String getCity(){
		return city;
	}
	public String getCountry() {
		return country;
	}
	public String getTitle() {
		return title;
	}
	public boolean isFinished() {
		return finished;
	}

	/**
	 * For "mi", converts with the kilometres-to-miles factor, so 100 gives about 62.14; any other
	 * unit returns the stored value unchanged, and a null unit throws.
	 */
	public float distanceIn(String unit){
		if(unit.equals("mi")){
			return distance*0.6213712f;
		}
		return distance;
	}

	/**
	 * Rounds to a whole number, so 100 with "mi" gives "62 mi". Any exception, such as from a null
	 * unit, yields "?".
	 */
	public String formatDistance(String unit){
		try {
			return Math.round(distanceIn(unit)) + " " + unit;
		}catch(Exception e){
			return "?";
		}
	}

	/**
	 * A server whose hostname is "multiserver" shows only its title; otherwise the parts join as
	 * "Country - City - Title (12 km)", and trim removes outer spaces.
	 */
	public String buildLabel(String unit){
		String label="";
		if(hostname.equals("multiserver")){
			label=title;
		}else{
			if(country.length()>0) {
				label += country;
			}
			if (city.length() > 0) {
				label += " - "+city;
			}
			if (title.length() > 0) {
				label += " - "+title;
			}
			if(distance>=0){
				label += " ("+formatDistance(unit)+")";
			}
		}
		label=label.trim();
		return label;
	}
	public void reset(){
		this.finished=false;
		this.started=false;
	}
	public void start(){
		if(skipPing){
			this.started=true;
			this.finished=true;
			return;
		}
		this.started=true;

		// The watchdog runs on the main looper, the same thread as onPostExecute, so its check of
		// finished and the task's markFinished cannot run at the same time.
		final Handler handler = new Handler(Looper.getMainLooper());
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if(!finished){
					cancelPing();
				}
			}
		}, timeoutMs);
		pingTask=new PingTask();
		try{
			// The thread pool lets several servers ping in parallel. If execution throws, the
			// watchdog's cancel later marks the server finished.
			pingTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}catch (Exception e){

		}
	}
	public boolean isStarted() {
		return started;
	}
	public void setHostname(String hostname){
		this.hostname=hostname;
	}
	public String toString(){
		return "TestServer{" +
				"hostname='" + hostname + '\'' +
				", ip='" + ip + '\'' +
				", port=" + port +
				", testServer='" + testServer + '\'' +
				", dist=" + distance +
				", testCountry='" + country + '\'' +
				", testCity='" + city + '\'' +
				", testTitle='" + title + '\'' +
				", ping=" + ping +
				'}';
	}

	public void markFinished(){
		this.finished=true;
	}
	/**
	 * Keeps the smallest non-negative value: reports of 60 and then 47.5 leave 47.5, and a later
	 * 52 is ignored.
	 */
	public void updatePing(float ping){
		if((this.ping==-1 || this.ping>ping) && ping>=0){
			this.ping=ping;
		}
	}
	/**
	 * If stopPing throws, for example because no socket exists yet, the server is marked finished
	 * here so callers polling isFinished stop waiting.
	 */
	public void cancelPing(){
		try {
			pingTask.stopPing();
		}catch(Exception e){
			markFinished();
		}
	}
}
