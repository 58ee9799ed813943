/*
 * Exposes ProfileDao reads as LiveData for screens, and wraps each write in a Runnable queued on
 * DatabaseHelper.write. The static calls therefore return before the row changes, and observers of
 * the LiveData reads see the change afterwards, in submission order.
 */
package id.acip.aios.viewmodel;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import id.acip.aios.dao.ProfileDao;
import id.acip.aios.entity.ProfileEntity;
import id.acip.aios.helper.DatabaseHelper;

import java.util.List;

/**
 * Reads profiles as LiveData that follows the table. The static writes run off the main thread.
 */
public class ProfileViewModel extends ViewModel {
    /**
     * Read at construction, so DatabaseHelper.init must have run before this view model is
     * created.
     */
    private final ProfileDao dao = DatabaseHelper.getInstance().profileDao();

    public LiveData<List<ProfileEntity>> getAll() {
        return dao.getAll();
    }

    public LiveData<ProfileEntity> getById(String uuid) {
        return dao.getById(uuid);
    }

    /**
     * whereActive(true) follows the active profile and emits the new one when the active profile
     * changes.
     */
    public LiveData<ProfileEntity> whereActive(boolean isActive) {
        return dao.whereActive(isActive);
    }

    public static void insert(final ProfileEntity profile) {
        DatabaseHelper.write(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().profileDao().insert(profile);
            }
        });
    }

    /**
     * An active profile becomes the only active one.
     */
    public static void update(final ProfileEntity profile) {
        DatabaseHelper.write(new Runnable() {
            @Override
            public void run() {
                DatabaseHelper.getInstance().profileDao().update(profile);
            }
        });
    }

    public static void delete(final ProfileEntity profile) {
        DatabaseHelper.write(new Runnable() {
            @Override
            public void run() {
                // The foreign key cascade on sites also deletes this profile's sites.
                DatabaseHelper.getInstance().profileDao().delete(profile);
            }
        });
    }
}
