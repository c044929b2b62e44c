package com.appyet.data;

import com.appyet.context.ApplicationContext;

import java.util.Date;
import java.util.Objects;

/** An article of a feed; its enclosure (when it has one) is a podcast or video file. */
public class FeedItem {

    public enum FlagEnum { None, New, Updated }

    private Long feedItemId;
    private Feed feed;
    private String title;
    private String link;
    private String guid;
    private String description;
    private Date pubDate;
    private String imageLink;
    private String enclosureLink;
    private String enclosureType;
    private Long enclosureLength;
    private Integer enclosureDuration;
    private Integer enclosureCurrentPosition;
    private boolean isRead;
    private boolean isStar;
    private boolean isDeleted;
    private FlagEnum flag = FlagEnum.None;

    /** The download's state (exoplayer Download.STATE_*; -1 none, -2 not looked up yet) and percent, as the list last drew them. */
    public int DownloadState = -2;
    public float PercentDownloaded;
    /** Whether the row was drawn as the playing item, and with which player state. */
    public boolean isPlaying;
    public int playState;

    public Long getFeedItemId() { return feedItemId; }
    public void setFeedItemId(Long feedItemId) { this.feedItemId = feedItemId; }
    public Feed getFeed() { return feed; }
    public void setFeed(Feed feed) { this.feed = feed; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public String getLink() { return link; }
    public void setLink(String link) { this.link = link; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    /** The item's key in its feed, stored as its Guid: the guid, else the link, else the title and text. */
    public String getKey() { return guid != null ? guid : link != null ? link : title + "\n" + description; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public Date getPubDate() { return pubDate; }
    public void setPubDate(Date pubDate) { this.pubDate = pubDate; }
    public String getImageLink() { return imageLink; }
    public void setImageLink(String imageLink) { this.imageLink = imageLink; }
    public String getEnclosureLink() { return enclosureLink; }
    public void setEnclosureLink(String enclosureLink) { this.enclosureLink = enclosureLink; }
    /** The address the player and the downloads use for the enclosure. */
    public String getMediaUrl() { return enclosureLink; }
    public String getEnclosureType() { return enclosureType; }
    public void setEnclosureType(String enclosureType) { this.enclosureType = enclosureType; }
    public Long getEnclosureLength() { return enclosureLength; }
    public void setEnclosureLength(Long enclosureLength) { this.enclosureLength = enclosureLength; }
    public Integer getEnclosureDuration() { return enclosureDuration; }
    public void setEnclosureDuration(Integer enclosureDuration) { this.enclosureDuration = enclosureDuration; }
    public Integer getEnclosureCurrentPosition() { return enclosureCurrentPosition; }
    public void setEnclosureCurrentPosition(Integer enclosureCurrentPosition) { this.enclosureCurrentPosition = enclosureCurrentPosition; }
    public boolean getIsRead() { return isRead; }
    public void setIsRead(boolean isRead) { this.isRead = isRead; }
    public boolean getIsStar() { return isStar; }
    public void setIsStar(boolean isStar) { this.isStar = isStar; }
    public boolean getIsDeleted() { return isDeleted; }
    public void setIsDeleted(boolean isDeleted) { this.isDeleted = isDeleted; }
    public FlagEnum getFlag() { return flag; }
    public void setFlag(FlagEnum flag) { this.flag = flag; }

    /** True when the states the list shows (read, star, deleted, play position) are those of other. */
    public boolean compare(FeedItem other, ApplicationContext context) {
        return isRead == other.isRead && isStar == other.isStar && isDeleted == other.isDeleted
                && Objects.equals(enclosureCurrentPosition, other.enclosureCurrentPosition);
    }

    /** Takes over those states from a fresh copy of this item. */
    public void applyChange(FeedItem fresh) {
        isRead = fresh.isRead;
        isStar = fresh.isStar;
        isDeleted = fresh.isDeleted;
        enclosureCurrentPosition = fresh.enclosureCurrentPosition;
    }
}
