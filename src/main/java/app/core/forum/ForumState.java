package app.core.forum;

public class ForumState {
}
