/*
 * Robolectric tests of the chat screen, which hosts the shared WebView held in AppConfig.webView.
 * Each test starts from ChatState.reset and initSdk, then opens the screen with arg and title
 * extras. It drives the page through the WebView's chrome client. A file request shows a
 * gallery/camera dialog or a document picker, and the screen starts an activity for result.
 * onActivityResult then answers the page's ValueCallback, whose calls are recorded in answers.
 * Permission requests, cancelling, and back and home navigation are also checked, with PageShadow
 * recording the scripts the page receives.
 */
package com.example.weblibrary.Activity;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import app.config.AppConfig;

import com.example.weblibrary.ChatState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import example.PageShadow;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageShadow.class)
public class KFChatActivityTest {
    private Application app;
    /** What the page's file callback received, one entry per answer. */
    private final List<Uri[]> answers = new ArrayList<>();
    /**
     * Each call the screen makes on the callback appends its Uri array, null included, so the list
     * shows both the order and the number of answers.
     */
    private final ValueCallback<Uri[]> pageCallback = answers::add;

    @Before
    public void initSdk() {
        // Reset comes before initSdk so the SDK starts from empty process-wide state rather than
        // whatever an earlier test left.
        ChatState.reset();
        app = RuntimeEnvironment.getApplication();
        ChatState.initSdk(app);
    }

    @After
    public void reset() {
        ChatState.reset();
    }

    private KFChatActivity open(String arg, String title) {
        // arg selects the shop whose saved title may be used; the title extra, when non-empty,
        // takes precedence.
        Intent intent = new Intent(app, KFChatActivity.class).putExtra("arg", arg).putExtra("title", title);
        return Robolectric.buildActivity(KFChatActivity.class, intent).setup().get();
    }

    /**
     * Only getMode varies here; the other methods return fixed values, and createIntent returns
     * null, so any intent started comes from the screen itself.
     */
    private static WebChromeClient.FileChooserParams params(final int mode) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return mode; }
            public String[] getAcceptTypes() { return new String[]{"*/*"}; }
            public boolean isCaptureEnabled() { return false; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    /** The page asks for a file as the WebView would, through the chat's chrome client. */
    private void pageAsksForAFile(int mode) {
        // Goes through the chrome client the screen installed on the shared WebView, as the real
        // page would.
        shadowOf(AppConfig.webView).getWebChromeClient().onShowFileChooser(AppConfig.webView, pageCallback, params(mode));
    }

    private static ShadowActivity.IntentForResult started(Activity activity) {
        // Takes the next activity started for result, so each call sees the one after the last.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void theChatShowsTheSharedPageUnderTheGivenSavedOrDefaultTitle() {
        // Saves a title for shop2 in the library's preferences file; shop1 and shop3 have none.
        app.getSharedPreferences("KF_WebLibrary", Context.MODE_PRIVATE).edit().putString("shop2", "小李").commit();
        KFChatActivity given = open("shop1", "售后");
        assertEquals("售后", given.titleView.getText().toString());
        assertEquals(Color.BLACK, given.titleView.getCurrentTextColor());
        // A null title falls back to the title saved for shop2.
        assertEquals("小李", open("shop2", null).titleView.getText().toString());
        KFChatActivity fallback = open("shop3", "");
        // An empty title with nothing saved falls back to the default text.
        assertEquals("客服", fallback.titleView.getText().toString());
        // The shared WebView is moved into the screen's container as its first child.
        assertSame(AppConfig.webView, fallback.container.getChildAt(0));
    }

    @Test
    public void aPictureFromTheGalleryReachesThePage() throws Exception {
        // Granting storage read beforehand lets the gallery choice start at once instead of asking
        // for permission.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        KFChatActivity chat = open("shop1", null);
        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN);
        ShadowAlertDialog dialog = shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Item 0 is the gallery and item 1 the camera.
        assertArrayEquals(new CharSequence[]{"相册", "拍照"}, dialog.getItems());
        dialog.clickOnItem(0);
        ShadowActivity.IntentForResult gallery = started(chat);
        // Request code 1 marks the gallery; the tests below use 2 for the camera and 3 for the
        // document picker.
        assertEquals(1, gallery.requestCode);
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());

        File picture = new File(app.getCacheDir(), "cat.jpg");
        Files.write(picture.toPath(), new byte[]{1, 2, 3});
        // A gallery result whose Uri points to an existing file reaches the page as a one-element
        // array.
        chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        assertArrayEquals(new Uri[]{Uri.fromFile(picture)}, answers.get(0));

        // An item with no local file behind it answers the page with null.
        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // gone.jpg never exists, so this answer is null and the list holds the first array
        // followed by null.
        chat.onActivityResult(1, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(new File(app.getCacheDir(), "gone.jpg"))));
        assertEquals(Arrays.asList(answers.get(0), null), answers);
    }

    @Test
    public void aPhotoFromTheCameraReachesThePageThroughTheFileProvider() {
        // Write storage and camera are granted so that choosing the camera starts capture at once.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        KFChatActivity chat = open("shop1", null);
        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        ShadowActivity.IntentForResult camera = started(chat);
        assertEquals(2, camera.requestCode);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The screen supplies the output Uri itself, so it knows where the photo will be.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("content", photo.getScheme());
        // The output Uri is a content Uri under the FileProvider authority, not a raw file Uri.
        assertEquals("com.torredor.hall.fileprovider", photo.getAuthority());

        // A null result intent still answers with the output Uri chosen when capture started.
        chat.onActivityResult(2, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{photo}, answers.get(0));

        // A camera app that returns an empty intent leaves the photo at photoUri too.
        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(1);
        // The second capture's output Uri is read from its own intent and compared with the second
        // answer.
        Uri second = started(chat).intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        chat.onActivityResult(2, Activity.RESULT_OK, new Intent());
        assertArrayEquals(new Uri[]{second}, answers.get(1));
    }

    @Test
    public void aFileFromTheDocumentPickerReachesThePage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        KFChatActivity chat = open("shop1", null);
        // Multiple-selection mode skips the dialog and starts the document picker directly.
        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        ShadowActivity.IntentForResult picker = started(chat);
        assertEquals(3, picker.requestCode);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.getAction());

        // A provider's content Uri, with no file path behind it, is copied to a readable file.
        File shared = new File(app.getFilesDir(), "docs/报价.pdf");
        shared.getParentFile().mkdirs();
        Files.write(shared.toPath(), "%PDF-1.4".getBytes("UTF-8"));
        // The name is Uri-encoded so its non-ASCII characters survive in the path segment.
        Uri content = Uri.parse("content://com.torredor.hall.fileprovider/files/docs/" + Uri.encode("报价.pdf"));
        chat.onActivityResult(3, Activity.RESULT_OK, new Intent().setData(content));
        // The answer is a path Uri to a copy that keeps the original display name and bytes.
        File copy = new File(answers.get(0)[0].getPath());
        assertEquals("报价.pdf", copy.getName());
        assertEquals("%PDF-1.4", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));

        // A result with no data answers the page with null.
        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        // An intent with no data yields a null answer, and the count confirms that exactly one
        // more answer was given.
        chat.onActivityResult(3, Activity.RESULT_OK, new Intent());
        assertEquals(2, answers.size());
        assertNull(answers.get(1));
    }

    private static void answer(KFChatActivity chat, int requestCode, int result) {
        // Replies to the last permission request with the same permission list and a single result
        // code.
        chat.onRequestPermissionsResult(requestCode, shadowOf(chat).getLastRequestedPermission().requestedPermissions, new int[]{result});
    }

    @Test
    public void cancellingOrRefusingAnswersThePageWithNullAndGrantingGoesOn() {
        KFChatActivity chat = open("shop1", null);
        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN);
        // Cancelling the dialog, and then idling the looper so its cancel handling runs, answers
        // the page with null.
        ShadowAlertDialog.getLatestDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();

        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN);
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
        // Without the permission, the gallery choice asks for it with code 257 and gives no answer
        // yet, so the count stays at one.
        assertEquals(257, shadowOf(chat).getLastRequestedPermission().requestCode);
        assertEquals(1, answers.size());
        // A denial answers null, which brings the count to two.
        answer(chat, 257, PackageManager.PERMISSION_DENIED);

        pageAsksForAFile(WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE);
        // The document picker asks with code 259, which differs from the gallery's 257.
        assertEquals(259, shadowOf(chat).getLastRequestedPermission().requestCode);
        assertEquals(2, answers.size());
        // The shadow grant is set before the granted reply, so any permission check the screen
        // makes agrees with it.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        answer(chat, 259, PackageManager.PERMISSION_GRANTED);
        // After the grant, the picker starts with request code 3.
        assertEquals(3, started(chat).requestCode);
        // A cancelled picker result answers null, the third null in a row.
        chat.onActivityResult(3, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList((Uri[]) null, null, null), answers);
    }

    @Test
    public void backAndHomeLeaveTheTalkPageAndDetachThePage() {
        KFChatActivity chat = open("shop1", null);
        // Back sends the leave-page script to the page and detaches the WebView from the screen.
        chat.onBackPressed();
        // Idling the main looper runs any queued work before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one script reached the page: the one telling the socket that the talk page was
        // left.
        assertEquals(Arrays.asList("sdkSocket.outTalkPage()"), PageShadow.scripts);
        assertNull(AppConfig.webView.getParent());
        assertTrue(chat.isFinishing());

        // Opening again reattaches the same shared WebView, which the home button then detaches
        // again.
        KFChatActivity again = open("shop1", null);
        assertTrue(again.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        shadowOf(Looper.getMainLooper()).idle();
        // The home button adds a second script to the list.
        assertEquals(2, PageShadow.scripts.size());
        assertNull(AppConfig.webView.getParent());
        assertTrue(again.isFinishing());
    }
}
