package app.data.forum;

/** A row of a topic list: a forum (name) or a topic. */
public class ForumListItem extends ForumTopic {
    public enum ItemType { Forum, Topic }

    public ItemType type;
    public String name;
}
