/*
 * A plain holder with public fields and no behaviour. ForumManager casts server topic pages to
 * lists of this type, and ForumListItem extends it so that a list row can also stand for a forum.
 * Fields left unset keep Java defaults: null for strings and dates, false and 0 for the rest.
 */
package app.data.forum;

import java.util.Date;

/** A topic as the forum's topic lists give it. */
public class ForumTopic {
    public String forumId;
    public String topicId;
    public String title;
    public boolean isSticky;
    public boolean isAnnouncement;
    public boolean isClosed;
    public boolean isDeleted;
    public int replyCount;
    public int viewCount;
    public int likeCount;
    public boolean isUnread;
    public String authorName;
    public String authorDisplayName;
    public String authorId;
    public Date lastPostDate;
    public Date postDate;
    public String shortContent;
    public String avatarUrl;
    public boolean isSubscribed;
    public String firstPostId;
    public String lastPostId;
    public String firstUnreadPostId;
    public String replyId;
    public String categoryId;
    public String categoryName;
    public String categoryAvatar;
}
