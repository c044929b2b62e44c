package app.data.forum;

/** A forum of the tree: a category, a forum (maybe with sub-forums) or a link to a web address. */
public class ForumEntry {
    public String id;
    /** "-1" for a top forum. */
    public String parentId;
    public String name;
    /** A link forum's web address, else null. */
    public String url;
    public boolean isCategory;
    public boolean hasSubforums;
    /** False when the signed-in user may not view the forum. */
    public boolean canView = true;
    public boolean isUnread;
}
