/*
 * Robolectric test of AttachmentOneFragment's three attachment buttons. Gallery starts ACTION_PICK
 * and camera starts an image capture with an output file. Each result reaches the matching
 * listener as a scaled jpg under Constant.SaveImgPath. The file button opens FileActivity.
 */
package chat.icloudsoft.userwebchatlib.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import chat.icloudsoft.userwebchatlib.R;
import chat.icloudsoft.userwebchatlib.file.activity.FileActivity;
import chat.icloudsoft.userwebchatlib.utils.Constant;
import chat.icloudsoft.userwebchatlib.utils.ScaleBitmapUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AttachmentOneFragmentTest {
    /**
     * Slot 0 receives the gallery file and slot 1 the camera file, as the lambdas below assign.
     */
    private final File[] handed = new File[2];

    @Test
    public void galleryAndCameraHandOnAScaledJpgAndFileOpensTheBrowser() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AttachmentOneFragment fragment = new AttachmentOneFragment();
        fragment.setOnChoosePictureListener(file -> handed[0] = file);
        fragment.setOnTakePictureListener(file -> handed[1] = file);
        activity.getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();

        File picked = new File(activity.getFilesDir(), "picked.jpg");
        // A 1000 by 1600 bitmap is saved as the picked image, so the scaled result can be checked
        // against a height of 400.
        ScaleBitmapUtil.saveFile(Bitmap.createBitmap(1000, 1600, Bitmap.Config.ARGB_8888), picked);
        fragment.rootView.findViewById(R.id.session_detail_attache_gallery_tv).performClick();
        assertEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivity().getAction());
        // Simulates the picker returning a file URI with RESULT_OK, using the fragment's own
        // request-code constant.
        fragment.onActivityResult(AttachmentOneFragment.CHOOSE_PHOTO, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picked)));
        assertScaledJpg(handed[0]);

        fragment.rootView.findViewById(R.id.session_detail_attache_pic_tv).performClick();
        Intent camera = shadowOf(activity).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // The capture intent names its own output file, and the test writes the shot there.
        File shot = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        ScaleBitmapUtil.saveFile(Bitmap.createBitmap(1000, 1600, Bitmap.Config.ARGB_8888), shot);
        // The camera result carries no data intent, so the fragment must read the file it chose
        // itself, and the listener gets that same path.
        fragment.onActivityResult(AttachmentOneFragment.TAKE_PHOTO, Activity.RESULT_OK, null);
        assertEquals(shot, handed[1]);
        assertScaledJpg(handed[1]);

        fragment.rootView.findViewById(R.id.session_detail_attache_file_tv).performClick();
        assertEquals(FileActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static void assertScaledJpg(File file) {
        assertTrue(file.getName().endsWith(".jpg"));
        assertTrue(file.getPath().contains(Constant.SaveImgPath));
        // Both sources are 1600 pixels high, so a height of 400 shows the handed image was scaled
        // down rather than copied.
        assertEquals(400, BitmapFactory.decodeFile(file.getPath()).getHeight());
    }
}
