package com.mirerel.autocleanerforwhatsapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.support.v7.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Application app;

    @Before
    public void grantStorage() {
        app = RuntimeEnvironment.getApplication();
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void launcherFromManifestShowsEightCategoryRows() throws Exception {
        Activity activity = StartApp.launch(app);
        assertTrue(activity instanceof MainActivity);
        RecyclerView rows = (RecyclerView) activity.findViewById(R.id.rvMenu);
        assertEquals(8, rows.getAdapter().getItemCount());
        assertEquals(8, rows.getChildCount());
    }
}
