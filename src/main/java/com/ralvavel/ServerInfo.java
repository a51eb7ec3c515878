package com.ralvavel;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Server name and host string that can be passed between components as a Parcelable.
 */
public class ServerInfo implements Parcelable {
	String name;            //name of the server
    String host;            //server IP address


    //------------------------------------------------
    // Constructors
    //------------------------------------------------

    /**
     * Construct ServerInfo with name and IP address
     * @param name server name
     * @param host IP address
     */
    public ServerInfo(String name, String host)
    {
        this.name = name;
        this.host = host;
    }

    /**
     * Reconstruct ServerInfo from Parcel.
     * @param in parcel
     */
    public ServerInfo(Parcel in) {
        readFromParcel(in);
    }

    //------------------------------------------------
    // Member functions
    //------------------------------------------------


    /**
     * Read the object's data from a Parcel.
     * @param in parcel
     */
    private void readFromParcel(Parcel in)
    {
    	// The read order must match the write order in writeToParcel: name first, then host.
    	name = in.readString();
    	host = in.readString();
    }

    /**
     * Get server name
     * @return name of the server
     */
    public String getName()
    {
    	return name;
    }

    /**
     * Get InetAddress of this server
     * @return InetAddress of this server
     */
    public InetAddress getAddress()
    {
        // Returns null if no host is set or if the host cannot be resolved. getByName may do a DNS
        // lookup, so this call can block.
        InetAddress serverAddress = null;
        if(host != null) {
            try {
                serverAddress = InetAddress.getByName(host);
            } catch (UnknownHostException e) {
                e.printStackTrace();
            }
        }

        return serverAddress;
    }


    //------------------------------------------------
    // Parcelable stuff
    //------------------------------------------------

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#describeContents()
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /*
     * (non-Javadoc)
     * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the contract that readFromParcel relies on.
        dest.writeString(name);
        dest.writeString(host);
      }

    /**
     * Used for auto-creating objects of this type from Parcels.
     */
    public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
        public ServerInfo createFromParcel(Parcel in) {
            return new ServerInfo(in);
        }

        public ServerInfo[] newArray(int size) {
            return new ServerInfo[size];
        }
    };
}
