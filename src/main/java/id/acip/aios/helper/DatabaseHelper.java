/*
 * A Room database over the profiles and sites tables, built by init and reached through a static
 * instance. All writes share one single-thread executor, so they run in the order they were
 * submitted. A caller can therefore queue a profile insert and then inserts of its sites without
 * breaking the sites' foreign key. seed adds the default data through the same queue.
 */
package id.acip.aios.helper;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import id.acip.aios.dao.ProfileDao;
import id.acip.aios.dao.SiteDao;
import id.acip.aios.entity.ProfileEntity;
import id.acip.aios.entity.SiteEntity;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * The app's one database. Writes go through write(), which runs them one by one off the main
 * thread.
 */
@Database(entities = {ProfileEntity.class, SiteEntity.class}, version = 1, exportSchema = false)
public abstract class DatabaseHelper extends RoomDatabase {
    private static final String DEFAULT_PROFILE = "Default";
    /**
     * Title and URL of each site of the default profile, in order.
     */
    private static final String[][] DEFAULT_SITES = {
            {"Google", "https://www.google.com"},
            {"Wikipedia", "https://www.wikipedia.org"},
            {"YouTube", "https://m.youtube.com"}
    };
    // One thread, so queued writes never run at the same time and keep their submission order.
    private static final Executor writer = Executors.newSingleThreadExecutor();
    private static DatabaseHelper instance;

    public abstract ProfileDao profileDao();

    public abstract SiteDao siteDao();

    public static void init(Context context) {
        // Must run before getInstance is used, and App calls it in onCreate. Calling it again
        // replaces the instance.
        instance = Room.databaseBuilder(context, DatabaseHelper.class, "aios.db").build();
    }

    public static DatabaseHelper getInstance() {
        return instance;
    }

    public static void write(Runnable write) {
        writer.execute(write);
    }

    /**
     * Stores an active default profile with its sites, unless an active profile exists already.
     */
    public static void seed() {
        // Captured now, so the queued write uses this database even if init later replaces the
        // instance.
        final DatabaseHelper db = instance;
        write(new Runnable() {
            @Override
            public void run() {
                // One transaction makes the count check and the inserts atomic, and observers see
                // the profile and its sites appear together.
                db.runInTransaction(new Runnable() {
                    @Override
                    public void run() {
                        if (db.profileDao().countActive() > 0)
                            return;
                        ProfileEntity profile = new ProfileEntity(DEFAULT_PROFILE, true);
                        db.profileDao().insert(profile);
                        // The array index becomes orderNumber, so the sites sort 0, 1, 2 in the
                        // order they are listed.
                        for (int i = 0; i < DEFAULT_SITES.length; i++)
                            db.siteDao().insert(new SiteEntity(profile.uuid, DEFAULT_SITES[i][0], DEFAULT_SITES[i][1], i));
                    }
                });
            }
        });
    }
}
