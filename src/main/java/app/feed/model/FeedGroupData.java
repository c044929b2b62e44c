package app.feed.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A FeedGroup module's JsonData: the Guids of the feeds it gathers. */
public class FeedGroupData {
    @SerializedName("FeedGuids")
    public List<String> feeds;
}
