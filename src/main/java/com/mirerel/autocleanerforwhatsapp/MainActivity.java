/*
 * Scans fixed media folders under external storage, shows each category's file count and byte size
 * in a sorted list with overall totals, and deletes categories on request. onResume starts
 * CalculateTask when FileUtils reports storage permission. Its background phase calls the count
 * methods, which return "count;size" strings, and its UI phase parses them, refills menuItems and
 * fills the total views. DeleteTask, started through launchDeleteTask, deletes matching files per
 * category id, shows a running byte total in a progress dialog, then starts a new CalculateTask.
 * Category ids 1 to 8 tie together buildMenuItems, the drawer's "type" extras and the folder lists
 * in both tasks. onCreate also applies the chosen language before the layout is inflated.
 */
package com.mirerel.autocleanerforwhatsapp;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirerel.autocleanerforwhatsapp.adapter.MenuAdapter;
import com.mirerel.autocleanerforwhatsapp.model.MediaCategory;
import com.mirerel.autocleanerforwhatsapp.shared.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Hosts the drawer, the toolbar menu and the category list, and handles drawer item clicks and
 * permission results itself.
 */
public class MainActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, android.support.v4.app.ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Hidden on every resume and again after each deletion finishes.
     */
    public Button clearButton;
    TextView totalSizeView, totalFilesView, unitView, appVersionView;
    private RecyclerView menuRecycler;
    private RecyclerView.Adapter menuAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Backs the category recycler. CalculateTask clears and refills this same list, so after a
     * scan its order is by descending size rather than by id.
     */
    ArrayList<MediaCategory> menuItems;
    /**
     * Set only by countVideos: the last path it scanned and whether that folder existed, as two
     * text blocks.
     */
    String pathInfo = "";
    private FirebaseAnalytics mFirebaseAnalytics;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String lang;
        // With system_language on, which is the default, the device language is applied. Otherwise
        // the stored language is used, and "def" means the locale is left alone. Example: pref off
        // and language "fr" gives a French locale; pref off and no stored language gives "def" and
        // skips the block.
        if (preferences.getBoolean("system_language", true)) {
            lang = Locale.getDefault().getLanguage();
        } else {
            lang = preferences.getString("language", "def");
        }
        if (!lang.equals("def")) {
            Locale locale = new Locale(lang);
            // Locale.setDefault changes the default for the whole process, so later formatting
            // also follows this language, such as the DecimalFormat in readableFileSize, which may
            // then print "1,5" instead of "1.5".
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            // Updating the base context's resources makes later getString calls in this activity
            // resolve against the chosen locale.
            getBaseContext().getResources().updateConfiguration(config,
                    getBaseContext().getResources().getDisplayMetrics());
        }
        // The layout is inflated after the locale change, so its texts use the chosen language.
        setContentView(R.layout.activity_main);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // The toggle links the drawer to the toolbar's navigation button. syncState aligns the
        // indicator with the drawer's current open or closed state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(
                this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.setDrawerListener(toggle);
        toggle.syncState();
        NavigationView navigationView = (NavigationView) findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        View headerLayout = navigationView.getHeaderView(0);
        // The header view may be absent, in which case no version is shown. If the package lookup
        // fails, appVersion stays "" and the header template is filled with an empty version.
        if (headerLayout != null) {
            appVersionView = ((TextView) headerLayout.findViewById(R.id.app_name_version));
            String appVersion = "";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo
                        (getPackageName(), 0);
                appVersion = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            appVersionView.setText(getString(R.string.app_name_version, appVersion));

        }
        totalFilesView = (TextView) findViewById(R.id.totalFiles);
        totalSizeView = (TextView) findViewById(R.id.totalSize);
        unitView = (TextView) findViewById(R.id.unit);
        menuRecycler = (RecyclerView) findViewById(R.id.rvMenu);
        // Fixed size tells the RecyclerView that changes to its items don't change its own size.
        // Nested scrolling is turned off for this list.
        menuRecycler.setHasFixedSize(true);
        menuRecycler.setNestedScrollingEnabled(false);

        layoutManager = new LinearLayoutManager(this);
        menuRecycler.setLayoutManager(layoutManager);
        // Placeholder entries are shown until the first scan completes and replaces them.
        menuItems = buildMenuItems();
        menuAdapter = new MenuAdapter(menuItems, this);
        menuRecycler.setAdapter(menuAdapter);
        clearButton = (Button) findViewById(R.id.clearData);
        // Used in onResume to log a screen event each time the activity comes to the front.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v("dana", "onresume");
        // Counting runs only when storage permission is held. Without it the list keeps its
        // placeholders or the previous results. Each resume starts a fresh scan, whose results
        // replace the list contents.
        if (FileUtils.checkStoragePermission(this)) {
            new CalculateTask().execute();
        }
        // Hidden on every resume whether or not a scan was started.
        clearButton.setVisibility(View.INVISIBLE);
        Bundle bundle = new Bundle();
        // Logs a select_content event with this screen's name as the item name.
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "MainActivity");
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    /**
     * Builds eight placeholder categories with ids 1 to 8 in a fixed order: images, videos, audio,
     * voice notes, documents, gifs, wallpaper, profile photos. Count -1 sets a placeholder apart
     * from any real count, which is never negative, and size is 0. The ids must match the branches
     * in DeleteTask and the "type" extras in onNavigationItemSelected.
     */
    private ArrayList<MediaCategory> buildMenuItems() {
        Log.v("dana", "IntialiseMenuItems");
        ArrayList<MediaCategory> list = new ArrayList<>();
        MediaCategory category = new MediaCategory();
        category.setName(getString(R.string.menu_images));
        category.setCategoryId(1);
        category.setCount(-1);
        category.setSize(0);
        list.add(category);
        MediaCategory category2 = new MediaCategory();
        category2.setName(getString(R.string.menu_videos));
        category2.setCategoryId(2);
        category2.setCount(-1);
        category2.setSize(0);
        list.add(category2);
        MediaCategory category3 = new MediaCategory();
        category3.setName(getString(R.string.menu_audios));
        category3.setCategoryId(3);
        category3.setCount(-1);
        category3.setSize(0);
        list.add(category3);
        MediaCategory category4 = new MediaCategory();
        category4.setName(getString(R.string.menu_voices));
        category4.setCategoryId(4);
        category4.setCount(-1);
        category4.setSize(0);
        list.add(category4);
        MediaCategory category5 = new MediaCategory();
        category5.setName(getString(R.string.menu_doc));
        category5.setCategoryId(5);
        category5.setCount(-1);
        category5.setSize(0);
        list.add(category5);
        MediaCategory category6 = new MediaCategory();
        category6.setName(getString(R.string.menu_gif));
        category6.setCategoryId(6);
        category6.setCount(-1);
        category6.setSize(0);
        list.add(category6);
        MediaCategory category7 = new MediaCategory();
        category7.setName(getString(R.string.menu_wallpaper));
        category7.setCategoryId(7);
        category7.setCount(-1);
        category7.setSize(0);
        list.add(category7);
        MediaCategory category8 = new MediaCategory();
        category8.setName(getString(R.string.menu_profile));
        category8.setCategoryId(8);
        category8.setCount(-1);
        category8.setSize(0);
        list.add(category8);
        return list;
    }


    // Returns "value;unit", or just "0" for an empty size
    public static String readableFileSize(long size) {
        Log.v("dana", "readableFileSize");
        // Zero and negative sizes return the bare "0" with no ";unit" part, and CalculateTask
        // checks for exactly that string.
        if (size <= 0) return "0";
        final String[] units = new String[]{"B", "kB", "MB", "GB", "TB"};
        // digitGroups is the whole part of log base 1024 of size. For 1536: 3.186 / 3.010 = 1.06,
        // so 1. For 5,000,000: 6.699 / 3.010 = 2.2, so 2. For 1000: 3 / 3.010 = 0.997, so 0.
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        // The value is divided by 1024 to that power and printed with at most one decimal and
        // grouped thousands. 1536 gives "1.5;kB", 5,000,000 gives 4.77 printed as "4.8;MB", and
        // 1000 stays in bytes as "1,000;B".
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + ";" + units[digitGroups];
    }


    /**
     * Counts only the direct children of path whose extension is 3gp, mp4 or mkv. Subfolders are
     * not entered, so a Sent folder has to be counted by its own call. A missing folder gives
     * "0;0".
     */
    public String countVideos(String path) {
        long totalSize = 0;
        long totalCount = 0;
        Log.v("dana", "getWhatsAppVidoes");
        // Records the path, then whether it exists, each followed by a blank line. The whole value
        // is rewritten on each call.
        pathInfo = path + "\n\n";
        File tempFolder = new File(path);
        pathInfo += tempFolder.exists() + "\n\n";
        File[] list = tempFolder.listFiles(new FileFilter() {
            private final List<String> videosExtensionsList = Arrays.asList
                    ("3gp", "mp4", "mkv");

            @Override
            public boolean accept(File file) {
                String filePath = file.getPath();
                // The extension is the text after the last dot of the full path, so "VID-1.mp4"
                // gives "mp4". With no dot, lastIndexOf gives -1 and the whole absolute path is
                // compared, which contains separators and matches nothing. Matching is exact, so
                // "MP4" is not accepted.
                String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                return videosExtensionsList.contains(fileExtension);
            }
        });
        // listFiles returns null when the path is not a readable directory, and then the totals
        // stay at zero.
        if (list != null && list.length > 0) {
            for (File file : list) {
                totalSize += file.length();
                totalCount++;
            }
        }
        // Both values are joined as "count;bytes". For example, two files of 100 and 250 bytes
        // give "2;350", which CalculateTask.onPostExecute splits and parses.
        return totalCount + ";" + totalSize;
    }

    /**
     * Same flat, extension-filtered count as countVideos, using image extensions. CalculateTask
     * also uses it for the wallpaper and profile photo folders. Returns "count;bytes", and "0;0"
     * when the folder can't be listed.
     */
    public String countImages(String path) {
        Log.v("dana", "getWhatsImages");
        File tempFolder = new File(path);
        File[] list = tempFolder.listFiles(new FileFilter() {
            private final List<String> imagesExtensionsList = Arrays.asList
                    ("jpeg", "jpg", "png", "bmp", "gif");

            @Override
            public boolean accept(File file) {
                String filePath = file.getPath();
                String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                return imagesExtensionsList.contains(fileExtension);
            }
        });
        long totalSize = 0;
        long totalCount = 0;
        if (list != null && list.length > 0) {
            for (File file : list) {
                totalSize += file.length();
                totalCount++;
            }
        }
        return totalCount + ";" + totalSize;
    }


    /**
     * Counts direct children with office, text or pdf extensions. The result has the same
     * "count;bytes" form, and subfolders are not entered.
     */
    public String countDocuments(String path) {
        Log.v("dana", "getWhatsDocs");
        File tempFolder = new File(path);
        File[] list = tempFolder.listFiles(new FileFilter() {
            private final List<String> pdfdocExtensionsList = Arrays.asList
                    ("doc", "docx", "txt", "ppt", "xls",
                            "xlsx", "pdf", "pptx");

            @Override
            public boolean accept(File file) {
                String filePath = file.getPath();
                String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                return pdfdocExtensionsList.contains(fileExtension);
            }
        });
        long totalSize = 0;
        long totalCount = 0;
        if (list != null && list.length > 0) {
            for (File file : list) {
                totalSize += file.length();
                totalCount++;
            }
        }
        return totalCount + ";" + totalSize;
    }

    /**
     * Counts direct children whose extension is gif or mp4, using the same "count;bytes" result
     * and the same non-recursive listing.
     */
    public String countGifs(String path) {
        Log.v("dana", "getWhatsGifs");
        File tempFolder = new File(path);
        File[] list = tempFolder.listFiles(new FileFilter() {
            private final List<String> gifExtensionsList = Arrays.asList
                    ("gif", "mp4");

            @Override
            public boolean accept(File file) {
                String filePath = file.getPath();
                String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                return gifExtensionsList.contains(fileExtension);
            }
        });

        long totalSize = 0;
        long totalCount = 0;
        if (list != null && list.length > 0) {
            for (File file : list) {
                totalSize += file.length();
                totalCount++;
            }
        }
        return totalCount + ";" + totalSize;
    }

    /**
     * Counts direct children with audio extensions. The voice notes folder is handled by
     * countVoices instead, which also descends into subfolders.
     */
    public String countAudios(String path) {
        Log.v("dana", "getWhatsAudio");
        File tempFolder = new File(path);
        File[] list = tempFolder.listFiles(new FileFilter() {
            private final List<String> audioExtensionsList = Arrays.asList
                    ("aac", "m4a", "amr", "mp3", "opus", "3gp");

            @Override
            public boolean accept(File file) {
                String filePath = file.getPath();
                String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                return audioExtensionsList.contains(fileExtension);
            }
        });

        long totalSize = 0;
        long totalCount = 0;
        if (list != null && list.length > 0) {
            for (File file : list) {
                totalSize += file.length();
                totalCount++;
            }
        }
        return totalCount + ";" + totalSize;
    }


    /**
     * Scans two levels. CalculateTask calls it with onlyAudios false, so at the top every
     * non-hidden plain file counts whatever its extension, and each non-hidden subfolder is
     * scanned again with onlyAudios true. In that inner call only entries with audio extensions
     * are listed, so deeper folders are reached only if their own name ends in one of those
     * extensions. Example: a root holding note.opus (10 B) and folder F with a.opus (20 B) and
     * b.txt (5 B) gives "1;20" from F and "2;30" overall.
     */
    public String countVoices(String path, boolean onlyAudios) {
        Log.v("dana", "getWhatsVoice");
        long totalCount = 0;
        long totalSize = 0;
        File tempFolder = new File(path);
        File[] list;
        if (onlyAudios) {// all folder's content but only suitable extensions
            list = tempFolder.listFiles(new FileFilter() {
                private final List<String> audioExtensionsList = Arrays.asList
                        ("aac", "m4a", "amr", "mp3", "opus", "3gp");

                @Override
                public boolean accept(File file) {
                    String filePath = file.getPath();
                    String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                    return audioExtensionsList.contains(fileExtension);
                }
            });
        } else {// all files
            list = tempFolder.listFiles();
        }
        if (list != null && list.length > 0) {
            for (File file : list) {
                // Hidden entries are skipped, whether they are folders or files.
                if (file.isDirectory() && !file.isHidden()) {
                    String[] counts = countVoices(file.getPath(), true)
                            .split(";");
                    // The recursive call returns the same "count;bytes" form, so its two parts are
                    // parsed and added to the totals.
                    totalCount += Long.parseLong(counts[0]);
                    totalSize += Long.parseLong(counts[1]);
                } else if (!file.isHidden()) {
                    totalSize += file.length();
                    totalCount++;
                }
            }
        }
        return totalCount + ";" + totalSize;
    }


    @Override
    public void onBackPressed() {
        Log.v("dana", "onBackPressed");
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        // A back press first closes an open drawer. Only when the drawer is closed does it leave
        // the activity.
        if (drawer.isDrawerOpen(Gravity.START)) {
            drawer.closeDrawer(Gravity.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Log.v("dana", "onCreateOptionsMenu");
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v("dana", "onOptionsItemSelected");
        int id = item.getItemId();
        // Settings opens the preferences screen. Share sends plain text with the package name
        // filled into share_text. Rate opens the store app through the market scheme.
        if (id == R.id.action_settings) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        } else if (id == R.id.action_shareapp) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getPackageName()));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            intent.setType("text/plain");
            startActivity(intent);
        } else if (id == R.id.action_rateapp) {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent gotoMarket = new Intent(Intent.ACTION_VIEW, uri);
            // NO_HISTORY keeps the store page out of the back stack after the user leaves it.
            // NEW_DOCUMENT together with MULTIPLE_TASK opens it as a separate task.
            gotoMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                    Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                    Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
            try {
                startActivity(gotoMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
        } else {
            // Items not handled here go to the default handling. The handled ones return true to
            // mark the event as consumed.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }


    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        Log.v("dana", "onNavigationItemSelected");
        // Handle navigation view item clicks here.
        int id = item.getItemId();
        // Each gallery entry passes its category id as "type" (1 to 8, matching buildMenuItems)
        // and its localized name as "name". Ids that match no branch do nothing but still close
        // the drawer.
        if (id == R.id.nav_images) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("type", 1);
            intent.putExtra("name", getResources().getString(R.string.menu_images));
            startActivity(intent);
        } else if (id == R.id.nav_videos) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("type", 2);
            intent.putExtra("name", getResources().getString(R.string.menu_videos));
            startActivity(intent);
        } else if (id == R.id.nav_audios) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("type", 3);
            intent.putExtra("name", getResources().getString(R.string.menu_audios));
            startActivity(intent);
        } else if (id == R.id.nav_voices) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("type", 4);
            intent.putExtra("name", getResources().getString(R.string.menu_voices));
            startActivity(intent);
        } else if (id == R.id.nav_doc) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("type", 5);
            intent.putExtra("name", getResources().getString(R.string.menu_doc));
            startActivity(intent);
        } else if (id == R.id.nav_gif) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("type", 6);
            intent.putExtra("name", getResources().getString(R.string.menu_gif));
            startActivity(intent);
        } else if (id == R.id.nav_wallpaper) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("type", 7);
            intent.putExtra("name", getResources().getString(R.string.menu_wallpaper));
            startActivity(intent);
        } else if (id == R.id.nav_profile) {
            Intent intent = new Intent(this, GalleryActivity.class);
            intent.putExtra("type", 8);
            intent.putExtra("name", getResources().getString(R.string.menu_profile));
            startActivity(intent);
        } else if (id == R.id.nav_share) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_text, getPackageName()));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_subject));
            intent.setType("text/plain");
            startActivity(intent);
        } else if (id == R.id.nav_setting) {
            Intent intent = new Intent(this, PreferencesActivity.class);
            startActivity(intent);
        }
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.drawer_layout);
        drawer.closeDrawer(Gravity.START);
        // Returning true shows the clicked item as selected in the navigation view.
        return true;
    }

    /**
     * Deletes the given categories on a background task. The whole list is passed as the single
     * varargs element that DeleteTask reads.
     */
    public void launchDeleteTask(ArrayList<MediaCategory> pictures) {
        Log.v("dana", "launchDeleteTask");
        new DeleteTask().execute(pictures);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only forwards to the superclass. Counting after a grant starts from onResume's
        // permission check, not from here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Runs on the AsyncTask pattern: the parameter is the category list, progress values are the
     * running byte total, and the result is the total counted before deletion. The dialog is shown
     * in onPreExecute, updated per deleted entry and dismissed in onPostExecute.
     */
    private class DeleteTask extends AsyncTask<ArrayList<MediaCategory>, Long, Long> {
        ProgressDialog progressDialog = new ProgressDialog(MainActivity.this);

        @Override
        protected Long doInBackground(ArrayList<MediaCategory>... categories) {
            Log.v("dana", "doInBackground 2");
            long totalSize = 0;
            // Only the first varargs element is read. Categories are processed in the list's
            // order.
            ArrayList<MediaCategory> list = categories[0];
            for (int i = 0; i < list.size(); i++) {
                int categoryId = list.get(i).getCategoryId();
                ArrayList<String> dirlist = new ArrayList<>();
                // Maps each category id to the same folders CalculateTask scans. Ids outside 1 to
                // 8 leave dirlist empty, so nothing is deleted for them.
                if (categoryId == 1) {
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images");
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images/Sent");
                } else if (categoryId == 2) {
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video");
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video/Sent");
                } else if (categoryId == 3) {
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio");
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio/Sent");
                } else if (categoryId == 4) {
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Voice Notes");
                } else if (categoryId == 5) {
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents");
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents/Sent");
                } else if (categoryId == 6) {
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs");
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs/Sent");
                } else if (categoryId == 7) {
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WallPaper");
                } else if (categoryId == 8) {
                    dirlist.add(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Profile Photos");
                }
                for (int j = 0; j < dirlist.size(); j++) {
                    File directory = new File(dirlist.get(j));
                    // One combined filter covers image, video, audio and document extensions for
                    // every category except voice notes. Because listFiles does not descend, a
                    // Sent folder, whose name has no extension, is never matched while its parent
                    // is processed; that is why each Sent folder is its own dirlist entry.
                    FileFilter filefilter = new FileFilter() {
                        private final List<String> imagesExtensionsList = Arrays.asList
                                ("jpeg", "jpg", "png", "bmp", "gif",
                                        "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3", "opus", "3gp",
                                        "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx");

                        @Override
                        public boolean accept(File file) {
                            String path = file.getPath();
                            String extension = path.substring(path.lastIndexOf(".") + 1);
                            return imagesExtensionsList.contains(extension);
                        }
                    };
                    File[] files;
                    // The voice notes folder is listed without a filter, so every entry in it is
                    // deleted whatever its extension.
                    if (categoryId == 4) {
                        files = directory.listFiles();
                    } else {
                        files = directory.listFiles(filefilter);
                    }
                    if (files != null && files.length > 0) {
                        for (File file : files) {
                            // For voice notes only non-hidden subfolders add to the total, through
                            // folderSize. For other categories each file's length is read before
                            // deleteRecursive runs, because File.length reports 0 once the file is
                            // gone.
                            if (categoryId == 4) {//voice notes
                                if (file.isDirectory() && !file.isHidden()) {
                                    totalSize += folderSize(file);
                                }
                            } else {
                                totalSize += file.length();
                            }
                            deleteRecursive(file);
                            // The running total is published after each entry. Files of 100 and
                            // 300 bytes publish 100, then 400.
                            publishProgress(totalSize);
                        }
                    }
                }
                // Cancellation is checked only between categories, so a category that has started
                // is always finished.
                if (isCancelled()) {
                    break;
                }
            }
            return totalSize;
        }

        @Override
        protected void onPreExecute() {
            Log.v("dana", "onPreExecute 2");
            super.onPreExecute();
            // The message is set before show so the dialog opens with the cleaning text.
            progressDialog.setMessage(getString(R.string.dialog_cleaning));
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Long... values) {
            Log.v("dana", "onProgressUpdate 2");
            // Only the latest running total is used. It is formatted by FileUtils.formatSize and
            // inserted into the dialog_cleaning_var text.
            progressDialog.setMessage(getString(R.string.dialog_cleaning_var, FileUtils.formatSize(values[0])));
        }

        @Override
        protected void onPostExecute(Long result) {
            Log.v("dana", "onPostExecute 2");
            progressDialog.dismiss();
            // After the dialog closes, a new scan runs if permission still holds, so counts and
            // totals reflect the deletions.
            if (FileUtils.checkStoragePermission(MainActivity.this)) {
                new CalculateTask().execute();
            }
            clearButton.setVisibility(View.INVISIBLE);
        }

        /**
         * Sums the lengths of entries with audio extensions. Matching entries that are not files
         * are walked with the same filter. An unlistable directory contributes 0.
         */
        private long folderSize(File directory) {
            Log.v("dana", "folderSize");
            long length = 0;
            File[] list = directory.listFiles(new FileFilter() {
                private final List<String> gifExtensionsList = Arrays.asList
                        ("aac", "m4a", "amr", "mp3", "opus", "3gp");

                @Override
                public boolean accept(File file) {
                    String path = file.getPath();
                    String extension = path.substring(path.lastIndexOf(".") + 1);
                    return gifExtensionsList.contains(extension);
                }
            });
            if (list != null && list.length > 0)
                for (File file : list) {
                    if (file.isFile())
                        length += file.length();
                    else
                        length += folderSize(file);
                }
            return length;
        }

        /**
         * Children are deleted before their directory because File.delete fails on a non-empty
         * directory. delete reports failure by returning false; the catch covers exceptions it
         * throws instead.
         */
        private void deleteRecursive(File fileOrDirectory) {
            Log.v("dana", "deleteRecursive");
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles()) {
                    deleteRecursive(child);
                }
            }
            try {
                fileOrDirectory.delete();
            } catch (Exception e) {
                Log.v("kml_error", e.getMessage());
            } finally {
                // In finally, each path is handed to the media scanner whether or not the delete
                // succeeded, so the media index is refreshed for it. The callback only logs the
                // scanned path and URI.
                MediaScannerConnection.scanFile(MainActivity.this,
                        new String[]{fileOrDirectory.toString()},
                        null,
                        new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                Log.v("kml_ExternalStorage", "Scanned " + path + ":");
                                Log.v("kml_ExternalStorage", "-> uri=" + uri);

                            }
                        });
            }
        }
    }

    /**
     * Runs in three phases in a fixed order. onPreExecute, on the UI thread, shows the calculating
     * text and builds the folder paths. doInBackground fills the result fields through the count
     * methods. onPostExecute, back on the UI thread, parses those fields into menuItems and the
     * total views. The fields below carry the data between the phases.
     */
    public class CalculateTask extends AsyncTask<Void, Void, Void> {
        String imagesPath = "";
        String imagesSentPath = "";
        String videoPath = "";
        String videoSentPath = "";
        String audioPath = "";
        String audioSentPath = "";
        String voiceNotesPath = "";
        String reservedPath = "";
        String documentsPath = "";
        String documentsSentPath = "";
        String gifsPath = "";
        String gifsSentPath = "";
        String wallpaperPath = "";
        String profilePhotosPath = "";
        /**
         * Each result holds "count;bytes". doInBackground assigns every one of them before
         * onPostExecute reads them.
         */
        String videosResult = "";
        String videosSentResult = "";
        String imagesResult = "";
        String imagesSentResult = "";
        String audiosResult = "";
        String audiosSentResult = "";
        String voicesResult = "";
        String documentsResult = "";
        String documentsSentResult = "";
        String gifsResult = "";
        String gifsSentResult = "";
        String wallpaperResult = "";
        String profileResult = "";

        @Override
        protected void onPreExecute() {
            Log.v("dana", "onPreExecute 1");
            // The calculating text stays in place until onPostExecute writes the real total.
            totalSizeView.setText(R.string.calcul);
            // Paths are rebuilt on each run from the current external storage directory. Every
            // Sent folder gets its own path because the count methods don't descend into
            // subfolders.
            videoPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video";
            videoSentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video/Sent";
            imagesSentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images/Sent";
            imagesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images";
            audioPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio";
            audioSentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio/Sent";
            voiceNotesPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Voice Notes";
            documentsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents";
            documentsSentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents/Sent";
            gifsPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs";
            gifsSentPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs/Sent";
            wallpaperPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WallPaper";
            profilePhotosPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Profile Photos";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.v("dana", "doInBackground 1");
            // Main and Sent folders are counted separately and summed later. Wallpaper and profile
            // photos use the image count, and voice notes use the two-level scan.
            videosResult = countVideos(videoPath);
            videosSentResult = countVideos(videoSentPath);
            imagesResult = countImages(imagesPath);
            imagesSentResult = countImages(imagesSentPath);
            audiosResult = countAudios(audioPath);
            audiosSentResult = countAudios(audioSentPath);
            voicesResult = countVoices(voiceNotesPath, false);
            documentsResult = countDocuments(documentsPath);
            documentsSentResult = countDocuments(documentsSentPath);
            gifsResult = countGifs(gifsPath);
            gifsSentResult = countGifs(gifsSentPath);
            wallpaperResult = countImages(wallpaperPath);
            profileResult = countImages(profilePhotosPath);

            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            Log.v("dana", "onPostExecute 1");
            // The same list object is cleared and refilled with eight fresh categories, sorted,
            // and then the adapter is notified.
            menuItems.clear();
            MediaCategory category = new MediaCategory();
            category.setName(getResources().getString(R.string.menu_images));
            category.setCategoryId(1);
            String[] imagesarray = imagesResult.split(";");
            String[] imageSentarray = imagesSentResult.split(";");
            // Combines the main and Sent folders. For example, "3;300" and "2;50" give count 5 and
            // size 350. Counts are parsed as int, while sizes are parsed as long.
            int imagesCount = Integer.parseInt(imagesarray[0]) + Integer.parseInt(imageSentarray[0]);
            long imagesSize = Long.parseLong(imagesarray[1]) + Long.parseLong(imageSentarray[1]);
            category.setCount(imagesCount);
            category.setSize(imagesSize);
            menuItems.add(category);

            MediaCategory category2 = new MediaCategory();
            category2.setName(getResources().getString(R.string.menu_videos));
            category2.setCategoryId(2);
            String[] videosarray = videosResult.split(";");
            String[] videoSentarray = videosSentResult.split(";");
            int videosCount = Integer.parseInt(videosarray[0]) + Integer.parseInt(videoSentarray[0]);
            long videosSize = Long.parseLong(videosarray[1]) + Long.parseLong(videoSentarray[1]);
            category2.setCount(videosCount);
            category2.setSize(videosSize);
            menuItems.add(category2);

            MediaCategory category3 = new MediaCategory();
            category3.setName(getResources().getString(R.string.menu_audios));
            category3.setCategoryId(3);
            String[] audiosarray = audiosResult.split(";");
            String[] audioSentarray = audiosSentResult.split(";");
            int audiosCount = Integer.parseInt(audiosarray[0]) + Integer.parseInt(audioSentarray[0]);
            long audiosSize = Long.parseLong(audiosarray[1]) + Long.parseLong(audioSentarray[1]);
            category3.setCount(audiosCount);
            category3.setSize(audiosSize);
            menuItems.add(category3);

            MediaCategory category4 = new MediaCategory();
            category4.setName(getResources().getString(R.string.menu_voices));
            category4.setCategoryId(4);
            String[] voicesarray = voicesResult.split(";");
            // Voice notes, wallpaper and profile photos each have a single folder, so their values
            // are used without adding a Sent part.
            int voicesCount = Integer.parseInt(voicesarray[0]);
            long voicesSize = Long.parseLong(voicesarray[1]);
            category4.setCount(voicesCount);
            category4.setSize(voicesSize);
            menuItems.add(category4);

            MediaCategory category5 = new MediaCategory();
            category5.setName(getResources().getString(R.string.menu_doc));
            category5.setCategoryId(5);
            String[] documentsarray = documentsResult.split(";");
            String[] docSentarray = documentsSentResult.split(";");
            int documentsCount = Integer.parseInt(documentsarray[0]) + Integer.parseInt(docSentarray[0]);
            long documentsSize = Long.parseLong(documentsarray[1]) + Long.parseLong(docSentarray[1]);
            category5.setCount(documentsCount);
            category5.setSize(documentsSize);
            menuItems.add(category5);

            MediaCategory category6 = new MediaCategory();
            category6.setName(getResources().getString(R.string.menu_gif));
            category6.setCategoryId(6);
            String[] gifsarray = gifsResult.split(";");
            String[] gifsSentarray = gifsSentResult.split(";");
            int gifsCount = Integer.parseInt(gifsarray[0]) + Integer.parseInt(gifsSentarray[0]);
            long gifsSize = Long.parseLong(gifsarray[1]) + Long.parseLong(gifsSentarray[1]);
            category6.setCount(gifsCount);
            category6.setSize(gifsSize);
            menuItems.add(category6);

            MediaCategory category7 = new MediaCategory();
            category7.setName(getResources().getString(R.string.menu_wallpaper));
            category7.setCategoryId(7);
            String[] wallpaperarray = wallpaperResult.split(";");
            int wallpaperCount = Integer.parseInt(wallpaperarray[0]);
            long wallpaperSize = Long.parseLong(wallpaperarray[1]);
            category7.setCount(wallpaperCount);
            category7.setSize(wallpaperSize);
            menuItems.add(category7);

            MediaCategory category8 = new MediaCategory();
            category8.setName(getResources().getString(R.string.menu_profile));
            category8.setCategoryId(8);
            String[] profilearray = profileResult.split(";");
            int profileCount = Integer.parseInt(profilearray[0]);
            long profileSize = Long.parseLong(profilearray[1]);
            category8.setCount(profileCount);
            category8.setSize(profileSize);
            menuItems.add(category8);

            // Sorts by descending size, since rhs is compared with lhs: sizes 50 and 900 put 900
            // first. Collections.sort is stable, so categories of equal size keep their id order.
            Collections.sort(menuItems, new Comparator() {
                @Override
                public int compare(Object lhs, Object rhs) {
                    return compareBySize((MediaCategory) lhs, (MediaCategory) rhs);
                }

                public int compareBySize(MediaCategory lhs, MediaCategory rhs) {
                    return ((Long) rhs.getSize()).compareTo(lhs.getSize());
                }
            });

            // Notified after sorting, so the list is redrawn in its new order.
            menuAdapter.notifyDataSetChanged();
            // Totals are the sums of all eight categories, with main and Sent parts already
            // combined.
            long totalSize = imagesSize + audiosSize + documentsSize + gifsSize + profileSize + voicesSize + videosSize + wallpaperSize;
            long totalCount = imagesCount + audiosCount + documentsCount + gifsCount + profileCount + voicesCount + videosCount + wallpaperCount;
            totalFilesView.setText(getString(R.string.total_media, totalCount));
            // A zero total gives the bare "0", so the unit "B" is set by hand. Otherwise the
            // result is split into value and unit, for example "4.8;MB" into "4.8" and "MB".
            if (readableFileSize(totalSize).equals("0")) {
                totalSizeView.setText("0");
                unitView.setText("B");
            } else {
                totalSizeView.setText(readableFileSize(totalSize).split
                        (";")[0]);
                unitView.setText(readableFileSize(totalSize).split
                        (";")[1]);
            }
        }
    }

}
