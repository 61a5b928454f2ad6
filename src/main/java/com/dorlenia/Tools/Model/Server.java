/*
 * Holds one server's list fields plus its built config, and carries them between screens as a
 * Parcelable. The Parcel constructor must read the fields in exactly the order writeToParcel
 * writes them, with the protocol int in its place and config last. Reordering one side without the
 * other shifts every value. The public constructor leaves config null; it is set later through
 * setConfig.
 */
package com.dorlenia.Tools.Model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One server of the downloaded lists. Travels between screens as an intent extra.
 */
public class Server implements Parcelable {

    private String id;
    private String name;
    private String location;
    private String ipAddress;
    /** 1 TCP, 0 UDP. */
    private int protocol;
    /** The name of its CA file on the config host. */
    private String configFileName;
    /** The Base64 OpenVPN config, set once it is built. */
    private String config;

    public Server(String id, String name, String location, String ipAddress, int protocol, String configFileName) {
        this.id = id;
        this.name = name;
        this.location = location;
        this.ipAddress = ipAddress;
        this.protocol = protocol;
        this.configFileName = configFileName;
    }

    /**
     * Reads the fields back in writeToParcel's order. A config written as null is read back as
     * null.
     */
    protected Server(Parcel in) {
        id = in.readString();
        name = in.readString();
        location = in.readString();
        ipAddress = in.readString();
        protocol = in.readInt();
        configFileName = in.readString();
        config = in.readString();
    }

    /**
     * Parcelable needs this static field under this exact name to rebuild servers from an intent
     * extra or a parcelled array.
     */
    public static final Creator<Server> CREATOR = new Creator<Server>() {
        @Override
        public Server createFromParcel(Parcel in) {
            return new Server(in);
        }

        @Override
        public Server[] newArray(int size) {
            return new Server[size];
        }
    };

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getLocation() {
        return location;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public int getProtocol() {
        return protocol;
    }

    public String getConfigFileName() {
        return configFileName;
    }

    public String getConfig() {
        return config;
    }

    public void setConfig(String config) {
        this.config = config;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(location);
        dest.writeString(ipAddress);
        dest.writeInt(protocol);
        dest.writeString(configFileName);
        dest.writeString(config);
    }
}
