/*
 * Exposes a profile's sites from SiteDao as LiveData and queues each insert, update and delete
 * through DatabaseHelper.write. Writes return at once and reach observers later, in submission
 * order.
 */
package id.acip.aios.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import id.acip.aios.dao.SiteDao;
import id.acip.aios.entity.SiteEntity;
import id.acip.aios.helper.DatabaseHelper;

import java.util.List;

/**
 * Reads a profile's sites as LiveData that follows the table. The static writes run off the main
 * thread.
 */
public class SiteViewModel extends ViewModel {
    /**
     * Requires DatabaseHelper.init to have run before construction.
     */
    private final SiteDao dao = DatabaseHelper.getInstance().siteDao();

    /**
     * The profile's sites in orderNumber order.
     */
    public LiveData<List<SiteEntity>> getByProfileId(String profileId) {
        return dao.getByProfileId(profileId);
    }

    /**
     * profileId must name a stored profile, or the foreign key fails the insert on the writer
     * thread. Queuing the insert after that profile's insert is enough, because writes run in
     * order.
     */
    public static void insert(final SiteEntity site) {
        DatabaseHelper.write(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().siteDao().insert(site);
            }
        });
    }

    public static void update(final SiteEntity site) {
        DatabaseHelper.write(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().siteDao().update(site);
            }
        });
    }

    public static void delete(final SiteEntity site) {
        DatabaseHelper.write(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().siteDao().delete(site);
            }
        });
    }
}
