/*
 * Room reads and writes for the sites table, with each profile's sites read as LiveData sorted by
 * orderNumber.
 */
package id.acip.aios.dao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import id.acip.aios.entity.SiteEntity;

import java.util.List;

@Dao
public interface SiteDao {
    /**
     * Sites that share an orderNumber come back in no set order.
     */
    @Query("SELECT * FROM sites WHERE profileId = :profileId ORDER BY orderNumber")
    LiveData<List<SiteEntity>> getByProfileId(String profileId);

    @Insert
    void insert(SiteEntity site);

    @Update
    void update(SiteEntity site);

    @Delete
    void delete(SiteEntity site);
}
