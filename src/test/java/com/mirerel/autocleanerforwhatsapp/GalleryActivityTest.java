/*
 * Robolectric tests of GalleryActivity, the per-category file grid opened with an int "type" extra
 * and a "name" extra. Media.file places files under the WhatsApp media folders. open() builds and
 * resumes the activity and drains the main looper so the pages load. The helpers find each page's
 * GalleryFragment by its pager tag to read its adapter items and grid views. The tests cover which
 * files each type and tab lists, the sort preference, tapping to view, selection mode and its
 * toolbar, deleting and moving selected files, and a banner that stays hidden when its request
 * fails.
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
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirerel.autocleanerforwhatsapp.model.MediaItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GalleryActivityTest {

    private Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        // Granted in every test so the gallery lists the media folders instead of asking for
        // access.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void imagesShowReceivedAndSentTabsWithSizes() throws Exception {
        // 1024 bytes shows as "1 kB"; the zip beside it is left out of the images grid.
        Media.file("WhatsApp Images/a.jpg", 1024);
        Media.file("WhatsApp Images/notes.zip", 10);
        Media.file("WhatsApp Images/Sent/b.png", 512);
        // Opened the way the main screen opens it.
        Activity main = StartApp.launch(app);
        RecyclerView rows = (RecyclerView) main.findViewById(R.id.rvMenu);
        // Images is the only non-empty category, so it sorts to row 0 of the main list.
        rows.findViewHolderForAdapterPosition(0).itemView.performClick();
        // The intent the row click started is reused to build the gallery, so its extras are
        // exactly those the main screen sends.
        GalleryActivity gallery = open(shadowOf(main).getNextStartedActivity());
        TabLayout tabs = (TabLayout) gallery.findViewById(R.id.tabs);
        assertEquals(View.VISIBLE, tabs.getVisibility());
        assertEquals("Received", tabs.getTabAt(0).getText().toString());
        assertEquals("Sent", tabs.getTabAt(1).getText().toString());
        // Files directly in the folder fill the first tab and those in Sent fill the second.
        assertEquals(Arrays.asList("a.jpg"), names(gallery, 0));
        assertEquals(Arrays.asList("b.png"), names(gallery, 1));
        View item = grid(gallery, 0).getChildAt(0);
        assertEquals("1 kB", ((TextView) item.findViewById(R.id.sizeInfos)).getText().toString());
    }

    @Test
    public void voiceNotesShowOnePageOfTheSubfoldersFilesAndSkipHiddenOrDeepEntries() throws Exception {
        Media.file("WhatsApp Voice Notes/loose.amr", 1);
        Media.file("WhatsApp Voice Notes/.nomedia", 1);
        Media.file("WhatsApp Voice Notes/.hidden/h.opus", 1);
        Media.file("WhatsApp Voice Notes/201701/a.opus", 1);
        Media.file("WhatsApp Voice Notes/201701/b.jpg", 1);
        Media.file("WhatsApp Voice Notes/201701/deep/c.opus", 1);
        Media.file("WhatsApp Voice Notes/201702/d.opus", 1);
        // Type 4 has one page and no tabs. It keeps the visible loose file and audio one level
        // down in the month folders. It skips .nomedia, the hidden folder, the non-audio b.jpg and
        // anything under deep.
        GalleryActivity gallery = open(4);
        assertEquals(View.GONE, gallery.findViewById(R.id.tabs).getVisibility());
        assertEquals(1, gallery.viewPager.getAdapter().getCount());
        List<String> names = names(gallery, 0);
        // Files from several folders arrive in no fixed order, so the names are sorted before
        // comparing.
        names.sort(null);
        assertEquals(Arrays.asList("a.opus", "d.opus", "loose.amr"), names);
    }

    @Test
    public void eachTypeAndSectionListsItsFolder() throws Exception {
        // Indexed by type - 1, each entry lists the folders behind that type's pages in tab order.
        // Type 4 is null because its layout is tested separately.
        String[][] folders = {
                {"WhatsApp Images", "WhatsApp Images/Sent"},
                {"WhatsApp Video", "WhatsApp Video/Sent"},
                {"WhatsApp Audio", "WhatsApp Audio/Sent"},
                null,
                {"WhatsApp Documents", "WhatsApp Documents/Sent"},
                {"WhatsApp Animated Gifs", "WhatsApp Animated Gifs/Sent"},
                {"WallPaper"},
                {"WhatsApp Profile Photos"}};
        for (String[] pages : folders) {
            if (pages == null) continue;
            for (String folder : pages) {
                // Each file name embeds its folder, for example "in WhatsApp Images Sent.jpg", so
                // a file shown on the wrong page fails the match.
                Media.file(folder + "/in " + folder.replace('/', ' ') + ".jpg", 1);
            }
        }
        for (int type = 1; type <= 8; type++) {
            String[] pages = folders[type - 1];
            if (pages == null) continue;
            GalleryActivity gallery = open(type);
            // Types 7 and 8 have one folder each, so their galleries have a single page.
            assertEquals(pages.length, gallery.viewPager.getAdapter().getCount());
            for (int page = 0; page < pages.length; page++) {
                assertEquals("type " + type + " page " + page,
                        Arrays.asList("in " + pages[page].replace('/', ' ') + ".jpg"), names(gallery, page));
            }
        }
    }

    @Test
    public void emptyOrMissingFolderShowsNothingText() throws Exception {
        // The video folder exists but is empty, while type 7's folder is never created; both show
        // the nothing text.
        new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/WhatsApp Video").mkdirs();
        GalleryActivity gallery = open(2);
        View page = page(gallery, 0).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.nothing).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.galleryGrid).getVisibility());
        page = page(open(7), 0).getView();
        assertEquals(View.VISIBLE, page.findViewById(R.id.nothing).getVisibility());
    }

    @Test
    public void sortPreferenceOrdersTheGrid() throws Exception {
        // Sizes 200, 300 and 100, with b newest, c in the middle and a oldest, make each of the
        // four orders distinct.
        Media.file("WhatsApp Images/a.jpg", 200).setLastModified(1000000000000L);
        Media.file("WhatsApp Images/b.jpg", 300).setLastModified(3000000000000L);
        Media.file("WhatsApp Images/c.jpg", 100).setLastModified(2000000000000L);
        // Traced from those values: "1" is newest first, "2" oldest first, "3" smallest first and
        // "4" largest first.
        String[][] expected = {{"1", "b.jpg", "c.jpg", "a.jpg"}, {"2", "a.jpg", "c.jpg", "b.jpg"},
                {"3", "c.jpg", "a.jpg", "b.jpg"}, {"4", "b.jpg", "a.jpg", "c.jpg"}};
        for (String[] order : expected) {
            PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sort", order[0]).commit();
            // subList(1, 4) drops the sort key, and each open() re-reads the preference.
            assertEquals("sort " + order[0], Arrays.asList(order).subList(1, 4), names(open(1), 0));
        }
    }

    @Test
    public void tapOpensTheFileInAViewerOrToastsWhenNoneCan() throws Exception {
        File video = Media.file("WhatsApp Video/v.mp4", 10);
        GalleryActivity gallery = open(2);
        grid(gallery, 0).getChildAt(0).performClick();
        // The tap starts an ACTION_VIEW intent with a file URI of the absolute path and a MIME
        // type matching the extension.
        Intent view = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("file://" + video.getAbsolutePath(), view.getDataString());
        assertEquals("video/mp4", view.getType());

        // With activity checking on, Robolectric finds no handler for the viewer intent, so the
        // gallery shows a toast instead.
        shadowOf(app).checkActivities(true);
        grid(gallery, 0).getChildAt(0).performClick();
        assertEquals("No app can open this file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void selectionModeEntersTogglesSelectsAllAndLeaves() throws Exception {
        Media.file("WhatsApp Images/a.jpg", 1024);
        Media.file("WhatsApp Images/b.jpg", 2048);
        Media.file("WhatsApp Images/Sent/s.jpg", 1);
        GalleryActivity gallery = open(1);
        RecyclerView grid = grid(gallery, 0);
        // A long press enters selection mode with the pressed item selected and swaps the normal
        // toolbar for the selection one.
        grid.getChildAt(0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, gallery.selectionToolbar.getVisibility());
        assertEquals(View.GONE, gallery.toolbar.getVisibility());
        assertEquals(1, page(gallery, 0).adapter.getSelectedItems().size());
        // Only the prefix is checked, since the test does not fix which of the two files sits at
        // position 0.
        assertTrue(gallery.selectAllBox.getText().toString().startsWith("1 items, "));

        grid.getChildAt(1).performClick();
        // 1024 + 2048 = 3072 bytes gives "3 kB"; the Sent file on the other tab is never counted.
        assertEquals("2 items, 3 kB", gallery.selectAllBox.getText().toString());
        grid.getChildAt(1).performClick();
        // Unselecting the last selected item leaves selection mode on its own.
        grid.getChildAt(0).performClick();
        idle();
        assertEquals(View.GONE, gallery.selectionToolbar.getVisibility());
        assertFalse(page(gallery, 0).adapter.selectionMode);

        // The menu action enters selection mode with nothing selected.
        shadowOf(gallery).clickMenuItem(R.id.action_select);
        idle();
        // Checking the box selects every item of the current page only.
        gallery.selectAllBox.setChecked(true);
        idle();
        assertEquals(2, page(gallery, 0).adapter.getSelectedItems().size());
        assertEquals("2 items, 3 kB", gallery.selectAllBox.getText().toString());
        // In selection mode, back only leaves the mode; the activity keeps running.
        gallery.onBackPressed();
        idle();
        assertFalse(gallery.isFinishing());
        assertFalse(page(gallery, 0).adapter.selectionMode);
        assertEquals(View.VISIBLE, gallery.toolbar.getVisibility());

        grid.getChildAt(0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, gallery.selectionToolbar.getVisibility());
        // Changing tab ends selection mode and brings back the normal toolbar.
        gallery.viewPager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, gallery.selectionToolbar.getVisibility());
        assertEquals(View.VISIBLE, gallery.toolbar.getVisibility());
    }

    @Test
    public void switchingToAnEmptyTabWhileSelectingRestoresTheNormalToolbar() throws Exception {
        Media.file("WhatsApp Images/a.jpg", 10);
        GalleryActivity gallery = open(1);
        grid(gallery, 0).getChildAt(0).performLongClick();
        idle();
        assertEquals(View.VISIBLE, gallery.selectionToolbar.getVisibility());
        // Tab 1 has no files, yet leaving page 0 still restores the normal toolbar.
        gallery.viewPager.setCurrentItem(1);
        idle();
        assertEquals(View.GONE, gallery.selectionToolbar.getVisibility());
        assertEquals(View.VISIBLE, gallery.toolbar.getVisibility());
    }

    @Test
    public void selectOnAnEmptyPageToasts() throws Exception {
        // The audio folder holds no files, so there is nothing to select.
        GalleryActivity gallery = open(3);
        shadowOf(gallery).clickMenuItem(R.id.action_select);
        assertEquals("There is nothing to select", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deletesTheSelectedFilesAfterConfirming() throws Exception {
        File a = Media.file("WhatsApp Images/a.jpg", 10);
        File b = Media.file("WhatsApp Images/b.jpg", 20);
        GalleryActivity gallery = open(1);
        shadowOf(gallery).clickMenuItem(R.id.action_select);
        // Delete with an empty selection is refused with a toast, and no dialog opens.
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        assertEquals("No file selected", ShadowToast.getTextOfLatestToast());
        idle();
        grid(gallery, 0).getChildAt(0).performClick();
        // Which file comes first is not fixed here, so the chosen item is recorded and the kept
        // file is derived from it below.
        MediaItem chosen = page(gallery, 0).adapter.getSelectedItems().get(0);
        shadowOf(gallery).clickMenuItem(R.id.action_delete);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Delete the selected media for good?",
                ((TextView) confirm.findViewById(R.id.msgTxt)).getText().toString());
        // The worker runs within the click; the grid's list changes only on the UI thread.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        confirm.findViewById(R.id.delete_yes).performClick();
        // Two items remain until the posted result runs, and idleUntilTasksEnd below drains it.
        assertEquals(2, page(gallery, 0).adapter.items.size());
        StartApp.idleUntilTasksEnd();

        File gone = new File(chosen.getPath());
        assertFalse(gone.exists());
        // Only the chosen file is gone; the other stays on disk.
        assertTrue((gone.equals(a) ? b : a).exists());
        assertEquals(1, page(gallery, 0).adapter.items.size());
        assertEquals(1, grid(gallery, 0).getChildCount());
        // The confirm dialog is dismissed once the deletion finishes.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Files deleted", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void movesEachKindToItsPublicFolder() throws Exception {
        // Each case gives the type, the file, the public folder and the expected prompt; images
        // and videos share one prompt.
        String[][] cases = {
                {"2", "WhatsApp Video/v.mp4", Environment.DIRECTORY_MOVIES, "Move the selected files to the Pictures or Movies folder?"},
                {"3", "WhatsApp Audio/a.mp3", Environment.DIRECTORY_MUSIC, "Move the selected files to the Music folder?"},
                {"5", "WhatsApp Documents/d.pdf", Environment.DIRECTORY_DOWNLOADS, "Move the selected files to the Download folder?"},
                {"1", "WhatsApp Images/i.jpg", Environment.DIRECTORY_PICTURES, "Move the selected files to the Pictures or Movies folder?"}};
        for (String[] c : cases) {
            // The phone has its public folders.
            File target = Environment.getExternalStoragePublicDirectory(c[2]);
            target.mkdirs();
            File source = Media.file(c[1], 5);
            GalleryActivity gallery = open(Integer.parseInt(c[0]));
            grid(gallery, 0).getChildAt(0).performLongClick();
            idle();
            shadowOf(gallery).clickMenuItem(R.id.action_move);
            Dialog confirm = ShadowDialog.getLatestDialog();
            assertEquals(c[3], ((TextView) confirm.findViewById(R.id.msgTxt)).getText().toString());
            confirm.findViewById(R.id.move_yes).performClick();
            StartApp.idleUntilTasksEnd();
            assertFalse(source.exists());
            // The file keeps its name in the public folder and leaves the grid's list.
            assertTrue(new File(target, source.getName()).exists());
            assertEquals(0, page(gallery, 0).adapter.items.size());
            assertEquals("Files moved", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void bannerRequestIsGatedByInstallTimeAndItsFailureKeepsItHidden() throws Exception {
        Media.file("WhatsApp Images/a.jpg", 10);
        ShadowLog.clear();
        // With the default first-install time no banner is requested, so nothing is logged under
        // kml_ad.
        open(1);
        assertTrue(ShadowLog.getLogsForTag("kml_ad").isEmpty());

        // An earlier first-install time passes the gate, so the next gallery requests a banner.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .firstInstallTime = 1500000000000L;
        GalleryActivity gallery = open(1);
        // The request ends in failure, logged as "failed". The banner stays GONE and the pager
        // keeps no bottom margin for it, while the grid loads as usual.
        assertEquals("failed", ShadowLog.getLogsForTag("kml_ad").get(0).msg);
        assertEquals(View.GONE, gallery.findViewById(R.id.adView).getVisibility());
        ViewPager pager = (ViewPager) gallery.findViewById(R.id.container);
        assertEquals(0, ((RelativeLayout.LayoutParams) pager.getLayoutParams()).bottomMargin);
        assertEquals(1, names(gallery, 0).size());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private GalleryActivity open(int type) {
        // The name extra is set to "t" + type; only type chooses the folders in these tests.
        return open(new Intent(app, GalleryActivity.class).putExtra("type", type).putExtra("name", "t" + type));
    }

    private static GalleryActivity open(Intent intent) {
        // setup() brings the activity to resumed, and idling then runs what loading posted to the
        // main looper, so the grids are filled.
        GalleryActivity gallery = Robolectric.buildActivity(GalleryActivity.class, intent).setup().get();
        idle();
        return gallery;
    }

    private static GalleryActivity.GalleryFragment page(GalleryActivity gallery, int index) {
        // The tag follows the format FragmentPagerAdapter gives its pages, pager id then position,
        // so the fragment is found through the fragment manager.
        return (GalleryActivity.GalleryFragment) gallery.getSupportFragmentManager()
                .findFragmentByTag("android:switcher:" + R.id.container + ":" + index);
    }

    private static RecyclerView grid(GalleryActivity gallery, int index) {
        return (RecyclerView) page(gallery, index).getView().findViewById(R.id.galleryGrid);
    }

    private static List<String> names(GalleryActivity gallery, int index) {
        List<String> names = new ArrayList<>();
        GalleryActivity.GalleryFragment page = page(gallery, index);
        // A page without an adapter yields an empty list rather than failing.
        if (page.adapter != null) {
            for (MediaItem item : page.adapter.items) {
                // Only the last path segment of each label is compared.
                names.add(new File(item.getLabel()).getName());
            }
        }
        return names;
    }
}
