/*
 * Robolectric tests of MainActivity, the launcher screen that lists eight WhatsApp media
 * categories largest first, with counts, sizes and totals. StartApp.launch starts it from the
 * manifest, Media.file creates files under the media folders, and the helpers read a row by
 * adapter position. The tests also cover the permission request, cleaning ticked categories, the
 * gallery, settings, share and rate intents, the drawer on back, the stored language and the size
 * formatters.
 */
package com.mirerel.autocleanerforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;
    /**
     * The default locale is captured at construction so restoreLocale can undo the language test's
     * change.
     */
    private final Locale locale = Locale.getDefault();

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void launcherFromManifestShowsEightCategoryRows() throws Exception {
        Activity activity = StartApp.launch(app);
        assertTrue(activity instanceof MainActivity);
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.rvMenu);
        // All eight rows are bound as views, not just counted by the adapter.
        assertEquals(8, rows.getAdapter().getItemCount());
        assertEquals(8, rows.getChildCount());
    }

    @Test
    public void countsEachCategorySortedBySizeWithTotals() throws Exception {
        // Images hold 512 + 512 = 1024 bytes and lead. Documents count only the 412-byte pdf; the
        // zip is left out. Voice notes count the 100-byte file in a month folder.
        Media.file("WhatsApp Images/a.jpg", 512);
        Media.file("WhatsApp Images/Sent/b.png", 512);
        Media.file("WhatsApp Documents/d.pdf", 412);
        Media.file("WhatsApp Documents/x.zip", 5000);
        Media.file("WhatsApp Voice Notes/201701/v.opus", 100);
        Activity activity = StartApp.launch(app);
        assertRow(activity, 0, "Images", "2 files, 1 kB");
        assertRow(activity, 1, "Documents", "1 file, 412 B");
        assertRow(activity, 2, "Voice notes", "1 file, 100 B");
        assertRow(activity, 3, "Videos", "empty");
        assertRow(activity, 7, "Profile photos", "empty");
        // The totals are four files and 1024 + 412 + 100 = 1536 bytes, split into the number 1.5
        // and the unit kB.
        assertEquals("4 media files", text(activity, R.id.totalFiles));
        assertEquals("1.5", text(activity, R.id.totalSize));
        assertEquals("kB", text(activity, R.id.unit));
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        assertEquals("Auto Cleaner 1.0",
                ((TextView) nav.getHeaderView(0).findViewById(R.id.app_name_version)).getText().toString());
    }

    @Test
    public void withoutPermissionAsksForItAndRowsStayCalculating() throws Exception {
        // With access denied, launch asks for the permission and the rows keep their placeholder,
        // since nothing is counted.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Media.file("WhatsApp Images/a.jpg", 512);
        Activity activity = StartApp.launch(app);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertRow(activity, 0, "Images", "calculating");
        assertRow(activity, 7, "Profile photos", "calculating");
    }

    @Test
    public void cleansTheTickedCategoriesAndCountsAgain() throws Exception {
        File image = Media.file("WhatsApp Images/a.jpg", 2048);
        File sentImage = Media.file("WhatsApp Images/Sent/b.png", 2048);
        File doc = Media.file("WhatsApp Documents/d.pdf", 1024);
        File video = Media.file("WhatsApp Video/v.mp4", 100);
        // Images (4096 bytes) sort to row 0 and Documents (1024) to row 1, ahead of Videos (100).
        Activity activity = StartApp.launch(app);
        View clear = activity.findViewById(R.id.clearData);
        // The clear button shows only while at least one row is ticked.
        assertEquals(View.INVISIBLE, clear.getVisibility());
        row(activity, 0).findViewById(R.id.checkFolder).performClick();
        row(activity, 1).findViewById(R.id.checkFolder).performClick();
        assertEquals(View.VISIBLE, clear.getVisibility());

        clear.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        confirm.findViewById(R.id.delete_yes).performClick();
        // Runs the background cleaning and the recount it starts to completion.
        StartApp.idleUntilTasksEnd();

        assertFalse(image.exists());
        assertFalse(sentImage.exists());
        assertFalse(doc.exists());
        assertTrue(video.exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // After the recount, Videos is the largest category and moves to row 0. Ticks are reset,
        // so the button hides again.
        assertRow(activity, 0, "Videos", "1 file, 100 B");
        assertEquals("1 media files", text(activity, R.id.totalFiles));
        assertEquals(View.INVISIBLE, clear.getVisibility());

        // Ticking and then unticking the same row shows and then hides the button.
        row(activity, 0).findViewById(R.id.checkFolder).performClick();
        assertEquals(View.VISIBLE, clear.getVisibility());
        row(activity, 0).findViewById(R.id.checkFolder).performClick();
        assertEquals(View.INVISIBLE, clear.getVisibility());
    }

    /**
     * A screen 400dp tall cannot show all eight rows, so scrolling recycles row 0's view. The tick
     * survives only if it is kept outside the recycled view.
     */
    @Test
    @Config(qualifiers = "w411dp-h400dp")
    public void tickedRowScrolledAwayAndBackStillShowsTicked() throws Exception {
        Activity activity = StartApp.launch(app);
        row(activity, 0).findViewById(R.id.checkFolder).performClick();
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.rvMenu);
        rows.scrollBy(0, 10000);
        rows.scrollBy(0, -10000);
        assertTrue(((CheckBox) row(activity, 0).findViewById(R.id.checkFolder)).isChecked());
    }

    @Test
    public void tappingARowOpensItsGallery() throws Exception {
        Media.file("WhatsApp Video/v.mp4", 100);
        Activity activity = StartApp.launch(app);
        // Videos, the only non-empty category, is row 0 and opens type 2 with its display name.
        row(activity, 0).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(2, started.getIntExtra("type", 0));
        assertEquals("Videos", started.getStringExtra("name"));
    }

    @Test
    public void drawerAndOptionsMenuStartTheirScreens() throws Exception {
        Activity activity = StartApp.launch(app);
        NavigationView nav = (NavigationView) activity.findViewById(R.id.nav_view);
        // Drawer items in this order must open gallery types 1 to 8.
        int[] galleries = {R.id.nav_images, R.id.nav_videos, R.id.nav_audios, R.id.nav_voices,
                R.id.nav_doc, R.id.nav_gif, R.id.nav_wallpaper, R.id.nav_profile};
        for (int i = 0; i < galleries.length; i++) {
            nav.getMenu().performIdentifierAction(galleries[i], 0);
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(GalleryActivity.class.getName(), started.getComponent().getClassName());
            assertEquals(i + 1, started.getIntExtra("type", 0));
        }
        nav.getMenu().performIdentifierAction(R.id.nav_share, 0);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The share text carries the package name, so it points at this app's listing.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(app.getPackageName()));
        nav.getMenu().performIdentifierAction(R.id.nav_setting, 0);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        shadowOf(activity).clickMenuItem(R.id.action_settings);
        assertEquals(PreferencesActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_shareapp);
        assertEquals("text/plain", shadowOf(activity).getNextStartedActivity().getType());
    }

    @Test
    public void rateOpensTheStoreAndElseTheWebPage() throws Exception {
        Activity activity = StartApp.launch(app);
        // Without activity checking, the market: details URI is started directly.
        shadowOf(activity).clickMenuItem(R.id.action_rateapp);
        assertEquals("market://details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());

        // No store app: only a browser answers.
        shadowOf(app).checkActivities(true);
        // This component handles only http VIEW intents, so the market URI finds no handler and
        // the activity falls back to the web store page.
        ComponentName browser = new ComponentName("web.browser", "web.browser.Browser");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addDataScheme("http");
        web.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(activity).clickMenuItem(R.id.action_rateapp);
        assertEquals("http://play.google.com/store/apps/details?id=" + app.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void backClosesTheOpenDrawerFirst() throws Exception {
        Activity activity = StartApp.launch(app);
        DrawerLayout drawer = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(Gravity.START, false);
        activity.onBackPressed();
        // Closing is animated, so the loop advances the clock in 50 ms steps for a second and lets
        // the drawer compute each step.
        for (int frame = 0; frame < 20; frame++) { // the drawer slides shut as it is drawn
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            drawer.computeScroll();
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertFalse(activity.isFinishing());
        // With the drawer shut, back finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void storedLanguageSetsTheLocaleAndDefLeavesIt() {
        // With the system language turned off and "fr" stored, creation sets both the JVM default
        // locale and the activity's resource configuration.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("system_language", false).putString("language", "fr").commit();
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", activity.getBaseContext().getResources().getConfiguration().locale.getLanguage());

        Locale.setDefault(Locale.GERMAN);
        // "def" leaves whatever default locale is set, here German.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("language", "def").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("de", Locale.getDefault().getLanguage());
    }

    @Test
    public void readableSizesAtZeroBelowAndAcross1024() {
        // readableFileSize joins number and unit with ";", groups digits below 1024 ("1,023") and
        // drops trailing zeros ("1"). Zero gives a bare "0".
        assertEquals("0", MainActivity.readableFileSize(0));
        assertEquals("1,023;B", MainActivity.readableFileSize(1023));
        assertEquals("1;kB", MainActivity.readableFileSize(1024));
        assertEquals("1.5;kB", MainActivity.readableFileSize(1536));
        assertEquals("1;MB", MainActivity.readableFileSize(1048576));
        // formatSize follows the same rules with a space between number and unit; 1310720 /
        // 1048576 = 1.25 MB.
        assertEquals("0", com.mirerel.autocleanerforwhatsapp.shared.FileUtils.formatSize(0));
        assertEquals("1,023 B", com.mirerel.autocleanerforwhatsapp.shared.FileUtils.formatSize(1023));
        assertEquals("1.5 kB", com.mirerel.autocleanerforwhatsapp.shared.FileUtils.formatSize(1536));
        assertEquals("1.25 MB", com.mirerel.autocleanerforwhatsapp.shared.FileUtils.formatSize(1310720));
    }

    @Test
    public void voiceNoteCountKeepsVisibleTopFilesAndAudioInSubfolders() throws Exception {
        // Visible top-level files count whatever their type (loose.txt, 10 bytes), while .nomedia
        // and the hidden folder are skipped. In month folders only audio counts (a.opus, 100
        // bytes), and c.opus two levels down is skipped, giving "2;110".
        Media.file("WhatsApp Voice Notes/loose.txt", 10);
        Media.file("WhatsApp Voice Notes/.nomedia", 20);
        Media.file("WhatsApp Voice Notes/.hidden/h.opus", 40);
        Media.file("WhatsApp Voice Notes/201701/a.opus", 100);
        Media.file("WhatsApp Voice Notes/201701/b.jpg", 200);
        Media.file("WhatsApp Voice Notes/201701/deep/c.opus", 400);
        // create() is enough, since countVoices is called directly on the path.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().get();
        assertEquals("2;110", activity.countVoices(Environment.getExternalStorageDirectory()
                + "/WhatsApp/Media/WhatsApp Voice Notes", false));
    }

    private static View row(Activity activity, int index) {
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.rvMenu);
        // Returns the view only for rows that are laid out, so callers pass positions currently on
        // screen.
        return rows.findViewHolderForAdapterPosition(index).itemView;
    }

    private static void assertRow(Activity activity, int index, String name, String size) {
        View row = row(activity, index);
        assertEquals(name, ((TextView) row.findViewById(R.id.menuName)).getText().toString());
        assertEquals(size, ((TextView) row.findViewById(R.id.sizeInfos)).getText().toString());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
