package id.acip.aios.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * A named set of sites. Exactly one profile is active, and MainActivity shows its sites.
 */
@Entity(tableName = "profiles")
public class ProfileEntity {
    @PrimaryKey
    @NonNull
    public String uuid;
    public String name;
    public boolean isActive;

    public ProfileEntity(String name, boolean isActive) {
        this.uuid = UUID.randomUUID().toString();
        this.name = name;
        this.isActive = isActive;
    }
}
