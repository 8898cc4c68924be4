package model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One attached image or file of a card. Lists of them are sorted by position and passed to
 * MediaScreenActivity as a Serializable extra.
 */
public class CardMedia implements Serializable, Comparable<CardMedia> {

    @Expose
    @SerializedName("url")
    private String url;
    @Expose
    @SerializedName("title")
    private String title;
    @Expose
    @SerializedName("position")
    private int position;

    public String getUrl() {
        return url;
    }

    public String getImageUrl() {
        return url;
    }

    public String getMediaUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int compareTo(CardMedia other) {
        return Integer.compare(position, other.position);
    }
}
