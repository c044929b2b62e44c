package app.constants;

/** The topic lists ForumTopicFragment shows. */
public enum DisplayMode {
    Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
}
