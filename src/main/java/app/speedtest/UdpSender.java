/*
 * Sends fixed-size random UDP packets to one address and port on its own thread until
 * requestStop() is called, optionally throttled by a bytes-per-millisecond limit. The loop
 * measures throughput in samples and stores each sample's rate, which a caller reads and clears
 * with takeRate(). The running, error and elapsed fields let a caller watch progress and failures.
 */
package app.speedtest;

import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Random;

public class UdpSender extends Thread {
	private InetAddress address;
	private int port;
	private int packetSize;
	public volatile boolean running=false;
	public long bytesSent=0;
	private long packetCount=0;
	public long startTime;
	public long elapsed;
	public volatile boolean stopRequested;
	public Exception error;
	private long lastRate=0;
	private int pacingDivisor=100;

	private int delayMs=0;
	private int speedLimit=0;

	private final int sampleSize=50;

	public UdpSender(InetAddress address, int port, int packetSize) {
		this.packetSize=packetSize;
		this.port = port;
		this.address = address;
		this.stopRequested = false;
		this.packetCount = 0;
	}

	public void requestStop(){
		stopRequested=true;
	}

	/**
	 * Returns the latest rate in bytes per ms only once and then zeroes it, so polling faster than
	 * samples arrive gives 0 instead of a repeat; returns 0 when not running.
	 */
	public synchronized long takeRate(){
		if(!isRunning()){
			return 0;
		}
		long rate=lastRate;
		lastRate=0;
		return rate;
	}

	public boolean isRunning(){
		return running;
	}
	public synchronized void setRate(long rate){
		lastRate=rate;
	}

	/**
	 * Caps the send rate at this many bytes per millisecond, the unit of takeRate; 0 sends at full
	 * speed.
	 */
	public void setSpeedLimit(int speedLimit){
		this.speedLimit=speedLimit;
	}

	public void setDelay(int delayMs){
		this.delayMs=delayMs;
	}
	public void run(){
		running=true;
		DatagramSocket udpSocket=null;
		try{
			byte[] data=new byte[this.packetSize];
			Random random = new Random();
			random.nextBytes(data);
			DatagramPacket packet=new DatagramPacket(data, data.length, this.address, this.port);

			udpSocket=new DatagramSocket();
			Log.d("mojx","new connection "+udpSocket.getLocalPort());
			this.startTime=System.currentTimeMillis();

			int reportEvery=100;

			while(!this.stopRequested){
				packet.setData(data);
				udpSocket.send(packet);
				this.bytesSent+=this.packetSize;
				this.packetCount++;
				// Sleeps off the time by which the bytes sent in this sample run ahead of the limit.
				if(this.speedLimit>0){
					// Bytes sent divided by the limit is the time they should have taken: at a
					// limit of 1000, 150000 bytes after 100 ms means a 50 ms sleep.
					long ahead=this.bytesSent/this.speedLimit-(System.currentTimeMillis()-this.startTime);
					if(ahead>0){
						Thread.sleep(ahead);
					}
				}

				if(this.packetCount%reportEvery==0){
					long now=System.currentTimeMillis();
					long elapsed=now-this.startTime;
					
					this.elapsed=elapsed;
					// Samples shorter than 50 ms are skipped, and the counters keep accumulating
					// until the next check.
					if(elapsed>=sampleSize) {
						long datarate=this.bytesSent/ elapsed;

						setRate(datarate);
						// adapt the reporting interval so that one sample takes about pacingDivisor ms
						float elapsedPerOne=((float) elapsed / pacingDivisor);
						// Ratios are clamped to 0.6–1.4, which bounds the change per sample: 140
						// ms gives 100/1.4 = 71 packets, and 50 ms is clamped to 0.6, giving 166.
						if(elapsedPerOne>1.2){
							if(elapsedPerOne>1.4f){
								elapsedPerOne=1.4f;
							}
							reportEvery=Math.max(1,(int)(reportEvery/elapsedPerOne));
						}else if(elapsedPerOne<0.8){
							if(elapsedPerOne<0.6f){
								elapsedPerOne=0.6f;
							}
							reportEvery/=elapsedPerOne;
						}

						// Resetting the counters makes each rate cover only the latest sample and
						// restarts the speed-limit accounting.
						this.packetCount=0;
						this.bytesSent=0;
						this.startTime=now;
					}
				}
			}
			udpSocket.close();
			if(this.stopRequested){
				return;
			}

		}catch(Exception e){
			this.error=e;
			if(udpSocket!=null) udpSocket.close();
			e.printStackTrace();
		}
		this.running=false;
	}
}
