/*
 * Checks that VideoActivity shows the training-video URL from resources in a single WebView inside
 * its layout_video frame, and that the screen closes when its close button is clicked.
 */
package au.com.selrenor.android.merchant.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import au.com.selrenor.android.merchant.R;

@RunWith(RobolectricTestRunner.class)
public class VideoActivityTest {

    @Test
    public void showsTheTrainingVideoInAWebViewUntilClosed() {
        ActivityController<VideoActivity> controller = Robolectric.buildActivity(VideoActivity.class).setup();
        VideoActivity activity = controller.get();
        ViewGroup frame = activity.findViewById(R.id.layout_video);
        // Leaving the screen and coming back keeps one video.
        controller.pause().stop().start().resume();
        // A second child would mean a new WebView was added on restart or resume.
        assertEquals(1, frame.getChildCount());
        WebView video = (WebView) frame.getChildAt(0);
        assertEquals(activity.getString(R.string.train_video_url), shadowOf(video).getLastLoadedUrl());
        activity.findViewById(R.id.close_video).performClick();
        // The close click finishes the activity.
        assertTrue(activity.isFinishing());
    }
}
