package id.acip.aios.entity;

import androidx.annotation.NonNull;
import androidx.room.Entity;
import androidx.room.ForeignKey;
import androidx.room.Index;
import androidx.room.PrimaryKey;

import java.util.UUID;

/**
 * A web page of a profile. Sites are shown in orderNumber order and go with their profile when
 * it is deleted.
 */
@Entity(tableName = "sites",
        foreignKeys = @ForeignKey(entity = ProfileEntity.class, parentColumns = "uuid",
                childColumns = "profileId", onDelete = ForeignKey.CASCADE),
        indices = @Index("profileId"))
public class SiteEntity {
    @PrimaryKey
    @NonNull
    public String uuid;
    public String profileId;
    public String title;
    public String url;
    public int orderNumber;

    public SiteEntity(String profileId, String title, String url, int orderNumber) {
        this.uuid = UUID.randomUUID().toString();
        this.profileId = profileId;
        this.title = title;
        this.url = url;
        this.orderNumber = orderNumber;
    }
}
