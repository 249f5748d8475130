package net.bridario.core.v1.commons.streaming;

/**
 * An audio stream: the label of its category and the url it plays.
 */
public class StreamStation {

    private String stationLabel;
    private String stationUrl;

    public StreamStation(String stationLabel, String stationUrl) {
        this.stationLabel = stationLabel;
        this.stationUrl = stationUrl;
    }

    public String getStationLabel() {
        return stationLabel;
    }

    public void setStationLabel(String stationLabel) {
        this.stationLabel = stationLabel;
    }

    public String getStationUrl() {
        return stationUrl;
    }

    public void setStationUrl(String stationUrl) {
        this.stationUrl = stationUrl;
    }
}
