package app.core.forum;

import android.content.Context;
import android.content.SharedPreferences;

import app.data.forum.ForumData;

/** The forum account kept for each forum module; a module without one is used as a guest. */
public class CredentialStore {

    private final SharedPreferences prefs;

    public CredentialStore(Context context) {
        prefs = context.getSharedPreferences("forum_accounts", Context.MODE_PRIVATE);
    }

    public String getUsername(ForumData forum) {
        return prefs.getString("user_" + forum.moduleId, null);
    }

    public String getPassword(ForumData forum) {
        return prefs.getString("password_" + forum.moduleId, null);
    }

    public void save(ForumData forum, String username, String password) {
        prefs.edit().putString("user_" + forum.moduleId, username).putString("password_" + forum.moduleId, password).apply();
    }
}
