package app.core.forum;

import app.data.forum.ForumListItem;

/** What the forum screens share while the app runs: the topic last tapped. */
public class ForumState {
    public ForumListItem selectedItem;
}
