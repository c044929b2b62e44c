package app.feed.parser;

import com.appyet.data.Feed;

/** What a parser made of a feed: its items (Success), nothing new since the last fetch (NoChange), or Failed. */
public class ParseResult {

    public enum Status { Success, Failed, NoChange }

    private final Status status;
    private final Feed feed;
    private final String eTag;

    public ParseResult(Status status, Feed feed, String eTag) {
        this.status = status;
        this.feed = feed;
        this.eTag = eTag;
    }

    public Status getStatus() {
        return status;
    }

    public Feed getFeed() {
        return feed;
    }

    /** The server's ETag for what was fetched; a later parse sends it back to learn of NoChange. */
    public String getETag() {
        return eTag;
    }
}
