/*
 * Follows a deep link: JumpActivity, started with a VIEW intent carrying a path query parameter,
 * finishes itself and starts eGuideActivity, which is then launched from that intent and loads the
 * path under the asset root.
 */
package com.lanneria.zanao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.lanneria.zanao.presentation.JumpActivity;
import com.lanneria.zanao.presentation.eGuideActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class JumpTest {
    @Test
    public void linkPathOpensTheEntryScreenOnThatPage() {
        // The path value holds its own "?tab=mine", and it must reach the page whole.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("zanao://open?path=/index.html?tab=mine"));
        JumpActivity jump = Robolectric.buildActivity(JumpActivity.class, link).setup().get();
        // JumpActivity only forwards, so it is already finishing once setup completes.
        assertTrue(jump.isFinishing());
        Intent guide = shadowOf(jump).getNextStartedActivity();
        assertEquals(eGuideActivity.class.getName(), guide.getComponent().getClassName());
        eGuideActivity entry = Robolectric.buildActivity(eGuideActivity.class, guide).setup().get();
        assertEquals("file:///android_asset/prod/index.html?tab=mine", entry.webView.getUrl());
    }
}
