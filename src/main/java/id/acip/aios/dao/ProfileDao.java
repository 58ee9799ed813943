/*
 * Room reads and writes for the profiles table. update pairs a bulk deactivation with the row
 * write, so saving an active profile leaves it the only active one.
 */
package id.acip.aios.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

import id.acip.aios.entity.ProfileEntity;

import java.util.List;

@Dao
public abstract class ProfileDao {
    @Query("SELECT * FROM profiles ORDER BY name")
    public abstract LiveData<List<ProfileEntity>> getAll();

    @Query("SELECT * FROM profiles WHERE uuid = :uuid")
    public abstract LiveData<ProfileEntity> getById(String uuid);

    /**
     * LIMIT 1 returns a single match. With true and one active profile, that match is the active
     * profile, and the value is null when no row matches.
     */
    @Query("SELECT * FROM profiles WHERE isActive = :isActive LIMIT 1")
    public abstract LiveData<ProfileEntity> whereActive(boolean isActive);

    /**
     * seed uses this count to skip the default profile once an active profile exists.
     */
    @Query("SELECT COUNT(*) FROM profiles WHERE isActive = 1")
    public abstract int countActive();

    @Insert
    public abstract void insert(ProfileEntity profile);

    @Delete
    public abstract void delete(ProfileEntity profile);

    @Update
    abstract void updateRow(ProfileEntity profile);

    @Query("UPDATE profiles SET isActive = 0 WHERE uuid != :uuid")
    abstract void deactivateOthers(String uuid);

    /**
     * Saves the profile. An active one becomes the only active profile.
     */
    @Transaction
    public void update(ProfileEntity profile) {
        // The others are cleared before this row is written, inside one transaction, so no
        // committed state has two active profiles. An inactive profile is written alone and leaves
        // the others unchanged.
        if (profile.isActive)
            deactivateOthers(profile.uuid);
        updateRow(profile);
    }
}
