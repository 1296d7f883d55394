/*
 * Holds station statistics as public mutable fields that callers fill in directly; getStationName
 * and toString never give null for the name.
 */
package com.pelvitix.mclan.elyna.app;

/**
 * A live stream's station statistics, as the SHOUTcast statistics page gives them. empty() is one
 * shared instance that stands for "no statistics" (callers compare with it by reference).
 */
public class TrackMetadata {

    /**
     * Created once when the class loads. empty() always returns this same object, which is what
     * makes a reference comparison with it work.
     */
    private static final TrackMetadata EMPTY = new TrackMetadata();

    /** 1 when the station is online, 0 otherwise. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** kbit/s */
    public int bitrate;
    /** The station's current title (the song or the station name). */
    public String stationName = "";

    public TrackMetadata() {
    }

    public String getStationName() {
        // The field is public and can be set to null; the getter maps that to "" so callers can
        // use the result without a null check.
        return stationName != null ? stationName : "";
    }

    public static TrackMetadata empty() {
        return EMPTY;
    }

    @Override
    public String toString() {
        return "TrackMetadata{online=" + online + ", current=" + currentListeners + ", unique="
                + uniqueListeners + ", peak=" + peakListeners + ", max=" + maxListeners + ", bitrate="
                + bitrate + ", name=" + getStationName() + "}";
    }
}
