/*
 * Signs a user in to the forum of the module named by the launching intent. A click makes that
 * module active, then a BackgroundTask calls forumManager.login with the typed name and password.
 * Only a successful login stores the pair in credentialStore under the module's forum data and
 * closes with RESULT_OK. A failure or an exception shows a toast instead.
 */
package com.appyet.activity.forum;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.appyet.context.ApplicationContext;
import com.world.news.appl.R;

import app.core.helper.BackgroundTask;
import app.core.util.ErrorLogger;
import app.service.ForumService;

/** Signs in to a forum module's forum; the account is then kept for the module. */
public class ForumSignInActivity extends AppCompatActivity {

    private ApplicationContext appContext;
    private long moduleId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_sign_in);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        findViewById(R.id.forum_sign_in).setOnClickListener(v -> {
            // login is given no module id, so the module is made active first, before the task
            // starts.
            appContext.moduleManager.setActiveModule(moduleId);
            // The user name is trimmed but the password is passed as typed, so spaces in a
            // password are kept.
            new SignInTask().execute(((EditText) findViewById(R.id.forum_user_name)).getText().toString().trim(),
                    ((EditText) findViewById(R.id.forum_password)).getText().toString());
        });
    }

    class SignInTask extends BackgroundTask<String, Void, ForumService.ActionResult> {
        @Override
        public ForumService.ActionResult doInBackground(String... account) {
            try {
                ForumService.ActionResult result = appContext.forumManager.login(account[0], account[1]);
                // A failed attempt leaves any stored account untouched.
                if (result.success) {
                    appContext.credentialStore.save(appContext.forumManager.getForumData(moduleId), account[0], account[1]);
                }
                return result;
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            if (result != null && result.success) {
                setResult(RESULT_OK);
                finish();
            } else {
                Toast.makeText(ForumSignInActivity.this, result != null && !TextUtils.isEmpty(result.message) ? result.message
                        : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
