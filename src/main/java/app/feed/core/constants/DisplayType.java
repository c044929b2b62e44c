package app.feed.core.constants;

/** What an article list shows (FeedArticleListFragment's "DisplayType" argument). */
public enum DisplayType {
    All, Module, Media, Search, FeedQuery, FeedGroup, Download, Preview
}
