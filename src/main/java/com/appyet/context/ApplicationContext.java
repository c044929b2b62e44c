package com.appyet.context;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.appyet.analytics.Analytics;
import com.appyet.data.Database;
import com.appyet.data.FeedStore;
import com.appyet.exoplayer.ExoDownLoadManger;
import com.appyet.manager.DisplaySettings;
import com.appyet.manager.MediaManager;
import com.appyet.manager.ModuleManager;
import com.appyet.manager.Preferences;
import com.appyet.manager.SyncManager;
import com.appyet.manager.ThemeManager;
import com.appyet.metadata.Metadata;
import com.appyet.metadata.MetadataModuleFeed;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.ImageTranscoderType;
import com.facebook.imagepipeline.core.MemoryChunkType;
import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import app.core.forum.CredentialStore;
import app.core.forum.ForumManager;
import app.core.forum.ForumState;

/** The app: loads the settings data and holds the managers every screen reads. */
public class ApplicationContext extends Application {

    public Metadata metadata;
    public ThemeManager themeManager;
    public DisplaySettings displaySettings;
    public ModuleManager moduleManager;
    public MediaManager mediaManager;
    public Analytics analytics;

    public ForumManager forumManager;
    public CredentialStore credentialStore;
    public ForumState forumState;

    public Database database;
    public FeedStore feedStore;
    public Preferences preferences;
    public SyncManager syncManager;
    public RecyclerView.RecycledViewPool recycledViewPool;
    /** The item the player has open, and the player's state. */
    public Long playingFeedItemId;
    public int playerState;
    /** Ads stay on: nothing in the app sets this. */
    public boolean adsDisabled;
    public String articleBroadcastAction;

    @Override
    public void onCreate() {
        super.onCreate();
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this).experiment().setNativeCodeDisabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY).setImageTranscoderType(ImageTranscoderType.JAVA_TRANSCODER).build();
        Fresco.initialize(this, config, null, false);

        metadata = loadMetadata();
        themeManager = new ThemeManager(metadata.MetadataTheme);
        displaySettings = new DisplaySettings(metadata.MetadataSetting);
        moduleManager = new ModuleManager(metadata.MetadataModules);
        mediaManager = new MediaManager();
        ExoDownLoadManger.init(this);
        analytics = new Analytics();
        articleBroadcastAction = getPackageName() + ".ARTICLE_BROADCAST";
        recycledViewPool = new RecyclerView.RecycledViewPool();

        forumManager = new ForumManager();
        credentialStore = new CredentialStore();
        forumState = new ForumState();

        database = new Database(this);
        feedStore = new FeedStore(this);
        preferences = new Preferences(this);
        syncManager = new SyncManager(this);
    }

    /** Reads assets/settings.json; the servers it names may be overridden by the system properties news.server and forum.server. */
    private Metadata loadMetadata() {
        try (Reader reader = new InputStreamReader(getAssets().open("settings.json"), StandardCharsets.UTF_8)) {
            Metadata m = new Gson().fromJson(reader, Metadata.class);
            m.MetadataSetting.NewsServer = System.getProperty("news.server", m.MetadataSetting.NewsServer);
            m.MetadataSetting.ForumServer = System.getProperty("forum.server", m.MetadataSetting.ForumServer);
            for (MetadataModuleFeed feed : m.MetadataModuleFeeds) {
                if (!feed.Link.startsWith("http")) feed.Link = m.MetadataSetting.NewsServer + "/" + feed.Link;
            }
            return m;
        } catch (Exception ex) {
            throw new IllegalStateException("settings.json can't be read", ex);
        }
    }

    /** Opens a web address in the browser. */
    public void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    public void clearMemoryCache() {
        Fresco.getImagePipeline().clearMemoryCaches();
    }

    public int getSyncCount() {
        return syncManager.getSyncCount();
    }
}
