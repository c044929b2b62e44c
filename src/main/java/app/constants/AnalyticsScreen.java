/*
 * An enum with one constant, FeedArticleView, naming a single screen.
 */
package app.constants;

public enum AnalyticsScreen {
    FeedArticleView
}
