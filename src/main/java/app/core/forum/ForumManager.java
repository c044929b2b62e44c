package app.core.forum;

public class ForumManager {
}
