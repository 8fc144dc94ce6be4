/*
 * Mutable record for one network entry, holding its identity, addresses, signal and subnet range,
 * filled through public fields or setters.
 */
package app.speedtest;

import java.util.ArrayList;

public class WifiNet {
	public long updatedAt=0;
	public String ssid="";
	public String mac="";
	public long ip=0;
	public long myIp=0;

	public String name="";
	public float signal=0;
	public float quality=0;
	public long baseIp=0;
	public long ipCount=0;
	public int bitmask=0;
	public int prefixLength=0;

	public int flags=0;
	public int type=0;
	public String lan="";
	public String vendor="";
	public int channel=0;
	public ArrayList<Integer> neighbors=new ArrayList<>();

	public boolean matchesMac(String mac){
		// Returns false when either MAC is null; otherwise requires an exact, case-sensitive
		// match.
		if(mac!=null && this.mac!=null && this.mac.equals(mac)){
			return true;
		}
		return false;
	}
	/**
	 * Leaves name, channel and neighbors unchanged.
	 */
	public void reset(){
		this.updatedAt=0;
		this.ssid="";
		this.mac="";
		this.ip=0;
		this.myIp=0;


		this.signal=0;
		this.quality=0;
		this.prefixLength=0;

		this.flags=0;
		this.type=0;
		this.vendor="";

		this.baseIp=0;
		this.ipCount=0;
		this.bitmask=0;
		this.lan="";
	}
	public String toString(){
		return "WifiNet{" +
				"mac='" + mac + '\'' +
				", ip=" + ip +
				", myIp=" + myIp +
				", baseIp=" + baseIp +
				", ipCount=" + ipCount +
				", bitmask=" + bitmask +
				", lan='" + lan + '\'' +
				'}';
	}
	public long getIp(){
		return this.ip;
	}
	public void setBaseIp(long baseIp){
		this.baseIp=baseIp;
	}
	public void setBitmask(int bitmask){
		this.bitmask=bitmask;
	}
	/**
	 * Keeps lan in step with ip; writing the public ip field directly skips this.
	 */
	public void setIp(long ip){
		this.ip=ip;
		this.lan= SubnetUtils.longToDottedIp(ip);
	}
	public void setIpCount(long ipCount){
		// Caps the range at 65536 (2^16) addresses.
		if(ipCount>65536){
			ipCount=65536;
		}
		this.ipCount=ipCount;
	}
	public void setMyIp(long myIp){
		this.myIp=myIp;
	}


	public void setName(String name){
		this.name=name;
	}
	public void setVendor(String vendor){

		this.vendor=vendor;
	}
}
