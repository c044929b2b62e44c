/*
 * Collects a subject and a text, checks that both are present, then passes them to
 * forumManager.newTopic inside a BackgroundTask, together with the forum module id and forum id
 * from the launching intent. The result decides the outcome: a success sets the activity result
 * and closes the screen, and anything else shows a toast and leaves the form open for another try.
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

/** Posts a new topic (subject and text) to a forum; a posted topic gives result 1. */
public class ForumNewTopicActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.forum_new_topic);
        findViewById(R.id.forum_post).setOnClickListener(v -> {
            String subject = ((EditText) findViewById(R.id.forum_subject)).getText().toString().trim();
            String text = ((EditText) findViewById(R.id.forum_text)).getText().toString().trim();
            // Both fields are trimmed first, so input made only of spaces counts as empty and
            // nothing is sent.
            if (subject.isEmpty() || text.isEmpty()) {
                Toast.makeText(this, R.string.forum_new_topic_incomplete, Toast.LENGTH_LONG).show();
            } else {
                new PostTask().execute(subject, text);
            }
        });
    }

    /**
     * Takes the subject and the text as its two parameters, in that order. onPostExecute shows the
     * same toast for a null result (an exception) and for a failed one.
     */
    class PostTask extends BackgroundTask<String, Void, ForumService.ActionResult> {
        @Override
        public ForumService.ActionResult doInBackground(String... topic) {
            try {
                // A missing ARG_MODULE_ID extra yields 0 here.
                return ((ApplicationContext) getApplicationContext()).forumManager.newTopic(getIntent().getLongExtra("ARG_MODULE_ID", 0),
                        getIntent().getStringExtra("ARG_FORUM_ID"), topic[0], topic[1]);
            } catch (Exception ex) {
                ErrorLogger.log(ex);
                return null;
            }
        }

        @Override
        public void onPostExecute(ForumService.ActionResult result) {
            if (result != null && result.success) {
                setResult(RESULT_FIRST_USER);
                finish();
            } else {
                Toast.makeText(ForumNewTopicActivity.this, result != null && !TextUtils.isEmpty(result.message) ? result.message
                        : getString(R.string.standard_error_message), Toast.LENGTH_LONG).show();
            }
        }
    }
}
