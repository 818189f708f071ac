/*
 * Shows one category of media files from fixed folders under external storage in a paged,
 * three-column grid, and lets the user select files to delete or to move into the shared public
 * folders. The launching intent's "type" extra picks the folder and whether there are two pages
 * (the category's root folder and its Sent subfolder) or one, and its "name" extra becomes the
 * toolbar title. GalleryActivity owns both toolbars and the select-all box; each GalleryFragment
 * reaches them through getActivity() to swap toolbars when selection mode starts or ends, and the
 * activity finds the current fragment by page index to forward page changes, back presses and
 * select-all. Delete and move run in AsyncTasks that show progress in a dialog, drop the handled
 * items from the fragment's adapter and then leave selection mode. A banner ad is requested on
 * resume only for installs after a fixed cutoff, and the pager's bottom margin follows whether the
 * banner loaded.
 */
package com.mirerel.autocleanerforwhatsapp;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.mirerel.autocleanerforwhatsapp.adapter.MediaAdapter;
import com.mirerel.autocleanerforwhatsapp.model.MediaItem;
import com.mirerel.autocleanerforwhatsapp.shared.FileUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Hosts the pager and two toolbars; its fields toolbar, selectionToolbar, selectAllBox and intent
 * are read and changed directly by GalleryFragment, so onCreate must set them before any fragment
 * view or menu is built.
 */
public class GalleryActivity extends AppCompatActivity {

    SectionPagerAdapter sectionAdapter;
    public Intent intent;
    ViewPager viewPager;
    public Toolbar toolbar, selectionToolbar;
    public CheckBox selectAllBox;
    private FirebaseAnalytics analytics;
    private AdView adView;
    /**
     * Install time in epoch milliseconds from PackageInfo; it stays 0 if the package lookup fails,
     * and 0 never passes the cutoff test in onResume, so no ad is requested in that case.
     */
    long firstInstallTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gallery);

        //Admob init
        MobileAds.initialize(this,"ca-app-pub-XXXXXXXXXXXXXXXX~XXXXXXXXXX");
        // Starts as the layout declares it; onResume only requests an ad while this view is GONE.
        adView = (AdView) findViewById(R.id.adView);

        //First Install Time
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            firstInstallTime = pInfo.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Get the intent
        intent = getIntent();
        // Select all box
        selectAllBox = (CheckBox) findViewById(R.id.selectAll);

        // Toolbar
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Set title of page
        toolbar.setTitle(intent.getStringExtra("name"));
        // Comes after the title is set and before getSupportActionBar, which has no action bar to
        // return until one is installed here.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        selectionToolbar = (Toolbar) findViewById(R.id.toolbarSelection);

        // Create the adapter that will return a fragment for each
        // section of the activity.
        sectionAdapter = new SectionPagerAdapter(getSupportFragmentManager(),intent.getIntExtra("type",0));

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.container);
        // Types 4, 7 and 8 give a one-page adapter; the tab check below hides the tab strip for
        // the same three types, so the two checks must stay in step.
        viewPager.setAdapter(sectionAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int position) {
                // Any page change drops selection mode. The fragment is taken from the fragment
                // manager's list at the current page index, which assumes that list holds the
                // pager's fragments in page order.
                GalleryFragment fragment = ((GalleryFragment)getSupportFragmentManager().getFragments().get(viewPager.getCurrentItem()));
                fragment.setSelectionMode(false);
            }
        });

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // These single-page types have nothing to tab between; for the others setupWithViewPager
        // builds the tabs from SectionPagerAdapter.getPageTitle.
        if(intent.getIntExtra("type",0)==4 ||intent.getIntExtra("type",0)==7 || intent.getIntExtra("type",0)==8){
            tabLayout.setVisibility(View.GONE);
        }else{
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setupWithViewPager(viewPager);
        }

        //Listeners
        selectAllBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // This also fires when setSelectionMode unticks the box in code, since
                // CompoundButton notifies its listener on any change of state, so entering
                // selection mode with the box ticked clears every selection.
                GalleryFragment fragment = ((GalleryFragment)getSupportFragmentManager().getFragments().get(viewPager.getCurrentItem()));
                fragment.setAllSelected(isChecked);
            }
        });

        //Firebase goal
        analytics = FirebaseAnalytics.getInstance(this);
        // Logs a select-content analytics event with the page title each time the activity is
        // created, including re-creation after a configuration change.
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, intent.getStringExtra("name"));
        analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The cutoff is compared in epoch milliseconds. Testing for GONE stops a resume after a
        // loaded, now VISIBLE, banner from requesting another ad; after a failed load the view is
        // GONE again, so the next resume retries.
        if(firstInstallTime > Long.parseLong("1498863600000") && adView.getVisibility()== View.GONE){
            AdRequest adRequest = new AdRequest.Builder()
                    .build();
            adView.loadAd(adRequest);
            adView.setVisibility(View.GONE);
            // The two handlers keep the pager's bottom margin in step with the banner: the banner
            // height while it shows, zero when it does not.
            adView.setAdListener(new AdListener(){
                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    Log.v("kml_ad","loaded");
                    adView.setVisibility(View.VISIBLE);
                    // SMART_BANNER height in pixels depends on the screen, so it is measured at
                    // load time; used as the pager's bottom margin it makes the pager end above
                    // the banner.
                    int padding = AdSize.SMART_BANNER.getHeightInPixels(getBaseContext());
                    ViewPager frame = (ViewPager) findViewById(R.id.container);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    params.setMargins(0,0,0,padding);
                    // These params replace the pager's layout params from XML, so any
                    // RelativeLayout rules set there for the pager are not kept; only full width,
                    // full height and this margin apply.
                    frame.setLayoutParams(params);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "banner loaded");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }

                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                }

                @Override
                public void onAdFailedToLoad(int errorCode){
                    super.onAdFailedToLoad(errorCode);
                    Log.v("kml_ad","failed");
                    adView.setVisibility(View.GONE);
                    ViewPager frame = (ViewPager) findViewById(R.id.container);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                    // A zero margin lets the pager fill the space the hidden banner would have
                    // taken.
                    params.setMargins(0,0,0,0);
                    frame.setLayoutParams(params);
                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "banner failed");
                    analytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        // While the selection toolbar shows, back only leaves selection mode; the activity closes
        // only when that toolbar is hidden.
        if(selectionToolbar.getVisibility()==View.VISIBLE){
            selectionToolbar.setVisibility(View.GONE);
            toolbar.setVisibility(View.VISIBLE);
            // Same page-index lookup as onPageSelected; setSelectionMode(false) also turns off the
            // adapter's selection mode and reinstalls the normal toolbar as action bar.
            GalleryFragment fragment = ((GalleryFragment)getSupportFragmentManager().getFragments().get(viewPager.getCurrentItem()));
            fragment.setSelectionMode(false);
        }else {
            super.onBackPressed();
        }
    }

    /**
     * A fragment listing the media files of one section.
     */
    public static class GalleryFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Null when loadFiles found nothing for this section; setSelectionMode and action_select
         * test for null before using it.
         */
        public MediaAdapter adapter;

        public GalleryFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        public static GalleryFragment newInstance(int sectionNumber) {
            // The section number goes into the arguments bundle, which the framework keeps when it
            // re-creates the fragment, so onCreateView can read it again without this factory.
            GalleryFragment fragment = new GalleryFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            View rootView = inflater.inflate(R.layout.fragment_gallery, container, false);

            TextView nothingTxt = (TextView) rootView.findViewById(R.id.nothing);
            // Section 1 is the first page and 2 the second, as numbered by
            // SectionPagerAdapter.getItem. The folder is listed each time the view is created, so
            // the grid shows it as it is at that moment.
            ArrayList<MediaItem> list = loadFiles(getArguments().getInt(ARG_SECTION_NUMBER));

            RecyclerView grid = (RecyclerView) rootView.findViewById(R.id.galleryGrid);
            // An empty list shows the "nothing" text instead of the grid and leaves adapter null.
            if(list.size()>0) {
                nothingTxt.setVisibility(View.GONE);
                grid.setVisibility(View.VISIBLE);
                grid.setHasFixedSize(true);
                grid.setNestedScrollingEnabled(false);
                final int columnCount = 3;
                RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getContext(), columnCount);
                grid.setLayoutManager(layoutManager);

                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                // The saved key picks one of four orders: "1" (also the default) newest first, "2"
                // oldest first, "3" smallest first, "4" largest first. Any other value keeps the
                // order listFiles returned, which is not guaranteed.
                String sort = prefs.getString("sort", "1");
                if (sort.equals("1")) {
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByDateDesc((MediaItem) o1, (MediaItem) o2);
                        }

                        public int compareByDateDesc(MediaItem a, MediaItem b) {
                            // Comparing b to a reverses the order: modified times 100 and 200 sort
                            // as 200, then 100.
                            return Long.valueOf(b.getModified()).compareTo(a.getModified());
                        }
                    });
                } else if (sort.equals("2")) {
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareByDateAsc((MediaItem) o1, (MediaItem) o2);
                        }

                        public int compareByDateAsc(MediaItem a, MediaItem b) {
                            // a against b, so the oldest modified time comes first.
                            return Long.valueOf(a.getModified()).compareTo(b.getModified());
                        }
                    });
                } else if (sort.equals("3")) {
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareBySizeAsc((MediaItem) o1, (MediaItem) o2);
                        }

                        public int compareBySizeAsc(MediaItem a, MediaItem b) {
                            // Ascending by size in bytes: a 5 kB file sorts before a 20 kB one.
                            return Long.valueOf(a.getSize()).compareTo(b.getSize());
                        }
                    });
                } else if (sort.equals("4")) {
                    Collections.sort(list, new Comparator() {
                        @Override
                        public int compare(Object o1, Object o2) {
                            return compareBySizeDesc((MediaItem) o1, (MediaItem) o2);
                        }

                        public int compareBySizeDesc(MediaItem a, MediaItem b) {
                            // b against a again, so the 20 kB file comes before the 5 kB one.
                            return Long.valueOf(b.getSize()).compareTo(a.getSize());
                        }
                    });
                }
                // The adapter is created only for non-empty sections. An empty section leaves
                // adapter null: setSelectionMode then only swaps the toolbars, and action_select
                // reports it with a toast.
                adapter = new MediaAdapter(list, getActivity());
                grid.setAdapter(adapter);
            }else{
                nothingTxt.setVisibility(View.VISIBLE);
                grid.setVisibility(View.GONE);
            }
            // Lets this fragment add its menu through onCreateOptionsMenu; it is set for empty
            // sections as well, so action_select can still answer with a toast.
            setHasOptionsMenu(true);
            return rootView;
        }

        /**
         * Returns the files for one page. Type 4 ignores the section and walks the voice-notes
         * tree with scanFiles; every other type lists one folder without recursion and keeps only
         * files whose extension is in the list below.
         */
        private ArrayList<MediaItem> loadFiles(int sectionNumber) {
            ArrayList<MediaItem> fileList = new ArrayList<>();
            if(((GalleryActivity)getActivity()).intent.getIntExtra("type",0)==4){
                fileList = scanFiles(Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Voice Notes",false);
            }else{
                String savedPath = "";
                // Section 1 is the category's root folder: types 1, 2, 3, 5, 6 and 7 each map to
                // their own folder, and any other type, such as 8, falls through to profile
                // photos.
                if (sectionNumber == 1) {
                    if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 1)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images";
                    else if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 2)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video";
                    else if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 3)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio";
                    else if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 5)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents";
                    else if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 6)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs";
                    else if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 7)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WallPaper";
                    else
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Profile Photos";
                } else {
                    // Section 2 is a Sent subfolder. Only types 1, 2, 3 and 5 are matched; every
                    // other type, including 6, lands on the animated-gif Sent folder. Types 7 and
                    // 8 have a single page and never reach this branch.
                    if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 1)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Images/Sent";
                    else if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 2)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Video/Sent";
                    else if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 3)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Audio/Sent";
                    else if (((GalleryActivity) getActivity()).intent.getIntExtra("type", 0) == 5)
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Documents/Sent";
                    else
                        savedPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/WhatsApp/Media/WhatsApp Animated Gifs/Sent";
                }
                // A folder that is missing or unreadable makes listFiles return null, which the
                // null check below turns into an empty list.
                File folder = new File(savedPath);

                // The filter sees only names, so a subfolder whose name lacks one of these
                // extensions is dropped and its contents are not listed.
                File[] files = folder.listFiles(new FileFilter() {
                    private final List<String> extensions = Arrays.asList("jpeg", "jpg", "png", "bmp", "gif", "3gp", "mp4", "mkv", "aac", "m4a", "amr", "mp3", "opus", "3gp", "doc", "docx", "txt", "ppt", "xls", "xlsx", "pdf", "pptx");

                    public boolean accept(File file) {
                        String filePath = file.getPath();
                        // The extension is everything after the last dot, matched
                        // case-sensitively: "IMG-1.jpg" gives "jpg" and is kept, "IMG-1.JPG" gives
                        // "JPG" and is not. With no dot, lastIndexOf gives -1, so the whole path
                        // is compared and fails.
                        String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                        return extensions.contains(fileExtension);
                    }
                });
                // Each kept file becomes an unselected MediaItem whose label and path both hold
                // the absolute path, with size in bytes and modified time in epoch milliseconds.
                if (files != null && files.length > 0) {
                    for (File f : files) {
                        MediaItem item = new MediaItem();
                        item.setLabel(f.getAbsolutePath());
                        item.setPath(f.getAbsolutePath());
                        item.setSize(f.length());
                        item.setModified(f.lastModified());
                        item.setSelected(false);
                        fileList.add(item);
                    }
                }
            }
            return fileList;
        }

        /**
         * Helper method to scan files
         */
        public ArrayList<MediaItem> scanFiles(String rootPath, boolean onlyAudios) {
            // The top-level call passes onlyAudios=false, so the root folder is listed unfiltered,
            // while every subfolder is scanned with the audio-only filter. Hidden files and hidden
            // folders are skipped at every depth. Recursion has no depth limit.
            ArrayList<MediaItem> fileList = new ArrayList<>();
            // A missing or unreadable folder makes listFiles return null; the null check below
            // turns that into an empty result, which also ends that branch of the recursion.
            File root = new File(rootPath);

            File[] files;
            // In audio-only mode the filter tests names only, so a subfolder is returned, and then
            // recursed into, only if its name itself ends in one of these extensions.
            if (onlyAudios) {
                files = root.listFiles(new FileFilter() {
                    private final List<String> extensions = Arrays.asList("aac", "m4a", "amr", "mp3", "opus", "3gp");

                    public boolean accept(File file) {
                        String filePath = file.getPath();
                        String fileExtension = filePath.substring(filePath.lastIndexOf(".") + 1);
                        return extensions.contains(fileExtension);
                    }
                });
            } else {
                // The root listing is unfiltered, so a file of any type lying directly in the root
                // folder is returned.
                files = root.listFiles();
            }
            if (files != null && files.length > 0) {
                for (File f : files) {
                    // A hidden folder falls to the else branch, where the isHidden test skips it
                    // too, so it is neither scanned nor listed as an item.
                    if (f.isDirectory() && !f.isHidden()) {
                        fileList.addAll(scanFiles(f.getPath(), true));
                    } else {
                        if (!f.isHidden()) {
                            MediaItem item = new MediaItem();
                            item.setLabel(f.getAbsolutePath());
                            item.setPath(f.getAbsolutePath());
                            item.setSize(f.length());
                            item.setModified(f.lastModified());
                            item.setSelected(false);
                            fileList.add(item);
                        }
                    }
                }
            }
            return fileList;
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            // The normal toolbar being visible means browse mode and menu_gallery; otherwise
            // selection mode is on and menu_selection supplies the move and delete items.
            // setSelectionMode sets that visibility before swapping the action bar.
            if(((GalleryActivity)getActivity()).toolbar.getVisibility()==View.VISIBLE){
                inflater.inflate(R.menu.menu_gallery, menu);
            }else{
                inflater.inflate(R.menu.menu_selection, menu);
            }
            super.onCreateOptionsMenu(menu, inflater);
        }

        /**
         * Returns true for the three actions handled here and leaves every other item, such as the
         * up button, to the default handling.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            boolean handled;
            int id = item.getItemId();
            // check actions of the menu
            if (id == R.id.action_select) {
                // A null adapter means the section is empty, so selection mode is refused with a
                // toast.
                if(adapter!=null){
                    setSelectionMode(true);
                }else{
                    Toast.makeText(getActivity(),R.string.nothing_to_select,Toast.LENGTH_LONG).show();
                }
                handled = true;
            }else if (id == R.id.action_move) {
                final ArrayList<MediaItem> selectedItems = adapter.getSelectedItems();
                // With at least one selected item the move_to dialog asks for confirmation; with
                // none, only a toast is shown.
                if(selectedItems.size()>0) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.move_to);
                    TextView message = (TextView) dialog.findViewById(R.id.msgTxt);
                    // Audio (3) and voice notes (4) get the audio wording, documents (5) the
                    // documents wording, and every other type the general one.
                    if(((GalleryActivity)getActivity()).intent.getIntExtra("type",0)!=3 && ((GalleryActivity)getActivity()).intent.getIntExtra("type",0)!=4) {
                        if(((GalleryActivity)getActivity()).intent.getIntExtra("type",0)==5) {
                            message.setText(R.string.sure_move_docs);
                        }else{
                            message.setText(R.string.sure_move);
                        }
                    }else{
                        message.setText(R.string.sure_move_audio);
                    }
                    Button yes = (Button) dialog.findViewById(R.id.move_yes);
                    Button deleteYes = (Button) dialog.findViewById(R.id.delete_yes);
                    // The move_to layout holds both confirm buttons; the move flow hides the
                    // delete one and the delete flow below does the reverse, so one layout serves
                    // both.
                    deleteYes.setVisibility(View.GONE);
                    yes.setVisibility(View.VISIBLE);
                    yes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The task starts before the dialog closes; selectedItems is final so
                            // this listener can capture it, and it arrives in moveFiles as
                            // params[0].
                            new MoveTask().execute(new ArrayList[]{selectedItems});
                            dialog.dismiss();
                        }
                    });
                    Button no = (Button) dialog.findViewById(R.id.move_no);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else{
                    Toast.makeText(getActivity(), R.string.no_file_selected, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }else if (id == R.id.action_delete) {
                final ArrayList<MediaItem> selectedItems = adapter.getSelectedItems();
                if(selectedItems.size()>0) {
                    final Dialog dialog = new Dialog(getActivity());
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.move_to);
                    TextView message = (TextView) dialog.findViewById(R.id.msgTxt);
                    message.setText(R.string.sure_delete);
                    Button yes = (Button) dialog.findViewById(R.id.move_yes);
                    Button deleteYes = (Button) dialog.findViewById(R.id.delete_yes);
                    deleteYes.setVisibility(View.VISIBLE);
                    yes.setVisibility(View.GONE);
                    deleteYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Same shape as the move flow; DeleteTask receives the selected list
                            // as params[0].
                            new DeleteTask().execute(new ArrayList[]{selectedItems});
                            dialog.dismiss();
                        }
                    });
                    Button no = (Button) dialog.findViewById(R.id.move_no);
                    no.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }else{
                    Toast.makeText(getActivity(), R.string.no_file_selected, Toast.LENGTH_LONG).show();
                }
                handled = true;
            }else {
                handled = super.onOptionsItemSelected(item);
            }
            return handled;
        }

        /**
         * Turns the grid's checkboxes on or off and swaps which toolbar is shown and installed as
         * action bar. Works on an empty section too: with a null adapter only the toolbars change.
         */
        public void setSelectionMode(boolean mode){
            if(adapter!=null){
                adapter.selectionMode = mode;
                adapter.notifyDataSetChanged();
            }
            // Entering resets the select-all box to unticked with a count of 0 and "0 kB" and
            // clears the title; leaving sets the up arrow again, since each setSupportActionBar
            // call installs a fresh action bar.
            if(mode){
                //Show selection toolbar
                ((GalleryActivity)getActivity()).toolbar.setVisibility(View.GONE);
                ((GalleryActivity)getActivity()).selectionToolbar.setVisibility(View.VISIBLE);
                ((GalleryActivity)getActivity()).selectionToolbar.setTitle("");
                ((GalleryActivity)getActivity()).selectAllBox.setChecked(false);
                ((GalleryActivity)getActivity()).selectAllBox.setText(String.format(getActivity().getResources().getString(R.string.nb_selection_infos),0,"0 kB"));
                ((GalleryActivity)getActivity()).setSupportActionBar(((GalleryActivity)getActivity()).selectionToolbar);
            }else{
                //Show toolbar
                ((GalleryActivity)getActivity()).selectionToolbar.setVisibility(View.GONE);
                ((GalleryActivity)getActivity()).toolbar.setVisibility(View.VISIBLE);
                ((GalleryActivity)getActivity()).setSupportActionBar(((GalleryActivity)getActivity()).toolbar);
                ((GalleryActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            }
        }

        /**
         * Precondition: adapter is non-null, as it is once the section has files.
         */
        public void setAllSelected(boolean mode){
            adapter.setAllSelected(mode);
        }

        /**
         * Raw AsyncTask: params, progress and result are Objects, cast to ArrayList<MediaItem>[],
         * Long[] and Long. As an inner class it uses the fragment's adapter and setSelectionMode;
         * every callback except doInBackground runs on the UI thread.
         */
        private class DeleteTask extends AsyncTask{

            /**
             * Built with the fragment's context when the task is constructed, which happens in the
             * confirm button's click listener on the UI thread.
             */
            ProgressDialog progressDialog= new ProgressDialog(getContext());
            /**
             * Selection size, set by the worker and read by showProgress for the total part of the
             * message.
             */
            long total = 0;
            // Filled by the worker and taken out of the adapter's list on the UI thread.
            ArrayList<MediaItem> done = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.dialog_deleting));
                progressDialog.show();
                // Fires when the user cancels the progress dialog, for instance with the back key;
                // cancelling also closes the dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling with true interrupts the worker. If it is inside
                        // Thread.sleep, the InterruptedException is caught by the per-item
                        // catch, and the isCancelled check then ends the loop. A cancelled
                        // AsyncTask skips onPostExecute, so selection mode is reset here instead.
                        DeleteTask.this.cancel(true);
                        setSelectionMode(false);
                        Toast.makeText(getContext(),R.string.delete_canceled,Toast.LENGTH_LONG).show();
                    }
                });
            }

            /**
             * Runs on a worker thread; the array given to execute is passed through, and
             * deleteFiles uses only its first element.
             */
            @Override
            protected Object doInBackground(Object[] params) {
                return deleteFiles((ArrayList<MediaItem>[])params);
            }

            /**
             * Removing done before showResult matters: showResult calls setSelectionMode(false),
             * whose notifyDataSetChanged then redraws the grid without the deleted items.
             */
            @Override
            protected void onPostExecute(Object result) { adapter.items.removeAll(done); showResult((Long)result);}

            /**
             * Runs instead of onPostExecute after cancel. The cancel listener already left
             * selection mode, so this notify is what shows the removal of files deleted before the
             * loop stopped.
             */
            @Override
            protected void onCancelled() { adapter.items.removeAll(done); adapter.notifyDataSetChanged();}

            /**
             * Runs on the UI thread with the value the worker gave to publishProgress.
             */
            @Override
            protected void onProgressUpdate(Object[] values) {showProgress((Long[]) values);}

            /**
             * Items are dropped from the adapter's list only when the delete reports success, so
             * files that fail stay visible. An exception on one file is counted as a failure and
             * the loop goes on to the next one. The return value is the number of failures.
             */
            protected Long deleteFiles(ArrayList<MediaItem>... params) {
                // Only the first list passed to execute is processed.
                ArrayList<MediaItem> array = params[0];
                total = array.size();
                long failed = 0;
                for(int i=0;i<array.size();i++) {
                    try {
                        File toDelete = new File(array.get(i).getPath());
                        // Progress is the 1-based position, sent before the delete: with 3 items
                        // the second reports 2, shown against a total of 3.
                        publishProgress(new Long[]{i + 1L});
                        // At 10 ms per file, 200 files add about 2 seconds to the run.
                        Thread.sleep(10);
                        if (FileUtils.deleteFile(toDelete, getContext())){
                            done.add(array.get(i));
                        }else{
                            failed++;
                        }
                    }catch(Exception e){
                        failed++;
                    }
                    // Checked after each file, so a cancel stops the loop once the current file is
                    // done; files already deleted stay in done and leave the grid in onCancelled.
                    if (isCancelled()) {
                        break;
                    }
                }
                return failed;
            }

            protected void showProgress(Long... progress) {
                try {
                    // dialog_deleting_var is formatted with position and total, for example 2 and
                    // 3. Fragment.getString throws IllegalStateException once the fragment is
                    // detached; the catch logs it and that update is skipped.
                    progressDialog.setMessage(getString(R.string.dialog_deleting_var, progress[0], total));
                }catch(Exception e){
                    Log.v("kml_error",e.getMessage());
                }
            }

            /**
             * The toast reports success only when no file failed, else the number of failures.
             */
            protected void showResult(Long result) {
                // Dismisses the progress dialog, then leaves selection mode, which also refreshes
                // the grid.
                progressDialog.dismiss();
                setSelectionMode(false);
                // 0 failures shows delete_ok; 2 failures formats delete_failed with 2.
                Toast.makeText(getContext(),result == 0 ? getString(R.string.delete_ok) : getString(R.string.delete_failed, result),Toast.LENGTH_LONG).show();
            }
        }

        /**
         * Counterpart of DeleteTask that moves each selected file into a public folder picked from
         * its path, with the same progress, cancel and removal handling.
         */
        private class MoveTask extends AsyncTask{

            ProgressDialog progressDialog= new ProgressDialog(getContext());
            long total = 0;
            // Filled by the worker and taken out of the adapter's list on the UI thread.
            ArrayList<MediaItem> done = new ArrayList<>();

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                progressDialog.setMessage(getString(R.string.dialog_deleting));
                progressDialog.show();
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Same cancel handling as DeleteTask: the worker is interrupted, selection
                        // mode is reset at once, and onCancelled removes the files already moved.
                        MoveTask.this.cancel(true);
                        setSelectionMode(false);
                        Toast.makeText(getContext(),R.string.delete_canceled,Toast.LENGTH_LONG).show();
                    }
                });
            }

            @Override
            protected Object doInBackground(Object[] params) {
                // Runs on a worker thread and returns the failure count as a Long.
                return moveFiles((ArrayList<MediaItem>[])params);
            }

            /**
             * As in DeleteTask, removal comes before showResult so its refresh shows the shorter
             * list.
             */
            @Override
            protected void onPostExecute(Object result) { adapter.items.removeAll(done); showResult((Long)result);}

            @Override
            protected void onCancelled() { adapter.items.removeAll(done); adapter.notifyDataSetChanged();}

            @Override
            protected void onProgressUpdate(Object[] values) {showProgress((Long[]) values);}

            /**
             * Follows the same rules as deleteFiles. Items leave the adapter only on a successful
             * move, per-item errors are counted, and the result is the number of failures.
             */
            protected Long moveFiles(ArrayList<MediaItem>... params) {
                // Only the first list passed to execute is used; total feeds showProgress.
                ArrayList<MediaItem> array = params[0];
                total = array.size();
                long failed = 0;
                for(int i=0;i<array.size();i++) {
                    try {
                        File toMove = new File(array.get(i).getPath());
                        File moveTo;
                        // The destination comes from case-sensitive substring tests on the whole
                        // absolute path, first match wins: a path with "Video" anywhere goes to
                        // Movies, even if it also contains "Audio"; "Audio" or "Voice" goes to
                        // Music, "Document" to Downloads, and everything else, such as images,
                        // gifs, wallpapers or profile photos, to Pictures.
                        if (array.get(i).getPath().contains("Video")) {
                            moveTo  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
                        } else if (array.get(i).getPath().contains("Audio") || array.get(i).getPath().contains("Voice")) {
                            moveTo  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);
                        } else if (array.get(i).getPath().contains("Document")) {
                            moveTo  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                        }else{
                            moveTo  = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
                        }
                        // Same 1-based progress as deleteFiles, sent once the destination is
                        // chosen and before the move.
                        publishProgress(new Long[]{i + 1L});
                        Thread.sleep(10);
                        // FileUtils.moveFile's result decides the outcome; false counts as a
                        // failure and the item stays in the grid.
                        if (FileUtils.moveFile(toMove, moveTo, getContext())){
                            done.add(array.get(i));
                        }else{
                            failed++;
                        }
                    }catch(Exception e){
                        failed++;
                    }
                    if (isCancelled()) {
                        break;
                    }
                }
                return failed;
            }

            /**
             * dialog_moving_var is formatted with position and total; a failure such as a detached
             * fragment is logged and that update skipped.
             */
            protected void showProgress(Long... progress) {
                try {
                    progressDialog.setMessage(getString(R.string.dialog_moving_var, progress[0], total));
                }catch(Exception e){
                    Log.v("kml_error",e.getMessage());
                }
            }

            protected void showResult(Long result) {
                progressDialog.dismiss();
                setSelectionMode(false);
                // 0 failures shows move_ok; otherwise move_failed gets the count, for example 1.
                Toast.makeText(getContext(),result == 0 ? getString(R.string.move_ok) : getString(R.string.move_failed, result),Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * A pager adapter that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionPagerAdapter extends FragmentPagerAdapter {

        /**
         * Launch type from the intent; it decides the page count and the tab titles.
         */
        int type;

        public SectionPagerAdapter(FragmentManager fm, int type) {
            super(fm);
            this.type = type;
        }

        /**
         * FragmentPagerAdapter calls this only when no fragment exists yet for the position; page
         * 0 becomes section 1, the root folder, and page 1 section 2, the Sent subfolder.
         */
        @Override
        public Fragment getItem(int position) {
            // Called to instantiate the fragment for the given page.
            return GalleryFragment.newInstance(position + 1);
        }

        /**
         * Must agree with the tab check in onCreate and with loadFiles, whose section 2 paths
         * cover only the two-page types.
         */
        @Override
        public int getCount() {
            // Single page for types without received/sent tabs, otherwise 2 pages.
            if(type==4 || type == 7 || type == 8){
                return 1;
            }else
                return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title=null;
            // Types 7 and 8 get a null title, and their tabs are hidden. Type 4 also has one page
            // and still gets "received", though its tab strip is hidden as well.
            if(type != 7 && type != 8){
                switch (position) {
                    case 0:
                        title = getString(R.string.received);
                        break;
                    case 1:
                        title = getString(R.string.sent);
                        break;
                }
            }
            return title;
        }
    }
}
