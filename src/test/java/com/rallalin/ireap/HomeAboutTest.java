package com.rallalin.ireap;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/** The about screen (menu "About"): the version and the links it opens. */
@RunWith(RobolectricTestRunner.class)
public class HomeAboutTest {

    @Before
    public void setUp() {
        CoreTestDatabase.reset();
    }

    @After
    public void tearDown() {
        CoreTestDatabase.reset();
    }

    @Test
    public void aboutShowsVersionAndOpensLinks() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();

        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());

        about.findViewById(R.id.about_terms).performClick();
        Intent terms = Shadows.shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        assertEquals("https://www.vendor.example/en/term-of-services.html", terms.getDataString());

        about.findViewById(R.id.about_email).performClick();
        assertEquals("mailto:support@vendor.example", Shadows.shadowOf(about).getNextStartedActivity().getDataString());
    }
}
