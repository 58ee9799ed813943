/*
 * Checks the stored-data rules the screens rely on, using the profile and site view models
 * directly under Robolectric. Seeding must add its default profile only once, even when called
 * twice. Updating an inactive profile must leave the active one active. Site queries must return
 * only the given profile's sites, sorted by order number.
 */
package id.acip.aios.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import id.acip.aios.RobolectricTestBase;
import id.acip.aios.entity.ProfileEntity;
import id.acip.aios.entity.SiteEntity;
import id.acip.aios.viewmodel.ProfileViewModel;
import id.acip.aios.viewmodel.SiteViewModel;

import java.util.List;

/**
 * The rules of the stored data that the screens rest on.
 */
public class DatabaseHelperTest extends RobolectricTestBase {
    /**
     * One view model instance serves every getAll read in these tests.
     */
    private final ProfileViewModel profiles = new ProfileViewModel();

    @Test
    public void seedRunsOnlyWithoutAnActiveProfile() throws Exception {
        DatabaseHelper.seed();
        DatabaseHelper.seed();
        // Writes run in order, so the seeds are done once this one is stored.
        ProfileViewModel.insert(new ProfileEntity("Last", false));
        // Exactly two profiles, the seeded one and "Last", show that the second seed call added
        // nothing.
        List<ProfileEntity> all = valueOf(profiles.getAll(), list -> list.size() >= 2);
        assertEquals(2, all.size());
        // The first stored profile is taken as the seeded one and must hold three sites.
        assertEquals(3, valueOf(new SiteViewModel().getByProfileId(all.get(0).uuid), sites -> true).size());
    }

    @Test
    public void savingAnInactiveProfileKeepsTheActiveOne() throws Exception {
        ProfileEntity home = new ProfileEntity("Home", true), work = new ProfileEntity("Work", false);
        ProfileViewModel.insert(home);
        ProfileViewModel.insert(work);
        work.name = "Office";
        ProfileViewModel.update(work);
        List<ProfileEntity> all = valueOf(profiles.getAll(), list -> list.size() == 2 && list.get(1).name.equals("Office"));
        // Renaming and saving the inactive Work profile must not clear Home's active flag.
        assertTrue(all.get(0).isActive);
    }

    @Test
    public void sitesComeInOrderAndOnlyForTheirProfile() throws Exception {
        ProfileEntity home = new ProfileEntity("Home", true), work = new ProfileEntity("Work", false);
        ProfileViewModel.insert(home);
        ProfileViewModel.insert(work);
        // Sites are inserted out of order and mixed with another profile's site; the query must
        // return only Home's two, "First" (order 0) before "Second" (order 1).
        SiteViewModel.insert(new SiteEntity(home.uuid, "Second", "https://two.example.com", 1));
        SiteViewModel.insert(new SiteEntity(work.uuid, "Other", "https://other.example.com", 0));
        SiteViewModel.insert(new SiteEntity(home.uuid, "First", "https://one.example.com", 0));
        List<SiteEntity> sites = valueOf(new SiteViewModel().getByProfileId(home.uuid), list -> list.size() >= 2);
        assertEquals(2, sites.size());
        assertEquals("First", sites.get(0).title);
        assertEquals("Second", sites.get(1).title);
    }
}
