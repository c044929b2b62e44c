package app.feed.provider;

import android.content.SearchRecentSuggestionsProvider;

/** The article search's recent queries, offered as suggestions (authority <package>.suggestion.provider, mode 1: queries). */
public class SuggestionProvider extends SearchRecentSuggestionsProvider {

    public SuggestionProvider() {
        setupSuggestions("com.world.news.appl.suggestion.provider", DATABASE_MODE_QUERIES);
    }
}
