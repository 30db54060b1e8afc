/*
 * Each test starts the app in a fresh data folder, stores three snippets, and only then builds
 * SnippetActivity, so its first load lists them. Robolectric records started activities instead of
 * running them. follow checks a recorded intent's class and builds that screen by hand. Menu items
 * are clicked through the shadow, and toasts and dialogs are read from Robolectric's latest
 * records. The main looper is idled by hand so that posted work such as dialogs, snackbars and
 * drawer slides completes before the asserts.
 */
package org.pelvibex.keyboardpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The snippet list and form, started as Android starts them, with three snippets stored. */
public class SnippetActivityTest extends AppHarness {
    DatabaseHelper db;
    SnippetActivity activity;
    ListView list;

    /**
     * startApp runs first so that the import has finished before any snippet is inserted.
     */
    @Before
    public void openWithThreeSnippets() throws Exception {
        startApp();
        db = DatabaseHelper.getInstance(app());
        db.insertSnippet(new Snippet(0, "sig", "sig", "Kind regards", 0));
        db.insertSnippet(new Snippet(0, "addr", "addr", "12 Main St", 0));
        db.insertSnippet(new Snippet(0, "ab", "ab", "it's about", 0));
        // Built after the inserts, so the list loads all three snippets.
        activity = Robolectric.buildActivity(SnippetActivity.class).setup().get();
        list = activity.findViewById(R.id.snippet_list);
    }

    /**
     * The adapter's items are the shown short codes, read as strings.
     */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            rows.add((String) list.getAdapter().getItem(i));
        }
        return rows;
    }

    /**
     * Each call takes the next recorded intent off the queue, so consecutive calls see consecutive
     * starts.
     */
    private Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /**
     * Asserts the intent names the expected screen before building it from that intent.
     */
    private <T extends Activity> T follow(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns the first view whose text contains the given text, ignoring case, and throws when
     * none does.
     */
    private static View withText(Activity screen, String text) {
        ArrayList<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private void longPress(int position) {
        // Calls the long-click listener directly, with the adapter's view for the row and the
        // position also used as the id.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Clicks the menu item, expects the confirmation message, presses the positive button, and
     * idles so the delete and its toast run.
     */
    private void confirm(int menuItem) {
        shadowOf(activity).clickMenuItem(menuItem);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Confirm delete", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The text of the snackbar on show, once it has come up. */
    private String snackbarText() {
        // Idling for a second lets the snackbar come up before its text view, found by the design
        // library id, is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((TextView) activity.findViewById(android.support.design.R.id.snackbar_text)).getText().toString();
    }

    /** Taps the drawer row whose label has that text. */
    private void tapDrawerItem(String text) {
        ((View) withText(activity, text).getParent()).performClick();
    }

    /** Robolectric draws no frames, so the drawer's slide is carried to its end by hand. */
    private static void settle(DrawerLayout drawer) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Scrolling the drawer by hand, between two idles, carries its slide to the end.
        drawer.computeScroll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void listsShortCodesSorted() {
        // Sorted by short code: "ab" before "addr" before "sig", whatever the insert order.
        assertEquals(Arrays.asList("ab", "addr", "sig"), rows());
    }

    @Test
    public void drawerOpensFromToolbarNavigatesAndClosesOnBack() {
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // Clicks every ImageButton child of the toolbar, which includes its navigation button, to
        // open the drawer.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        settle(drawer);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        // "Home" starts MainActivity; after settling, the drawer is closed.
        tapDrawerItem("Home");
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        // Opening without animation needs no settle before the next tap.
        drawer.openDrawer(GravityCompat.START, false);
        tapDrawerItem("Manage snippets");
        assertEquals(SnippetActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        drawer.openDrawer(GravityCompat.START, false);
        tapDrawerItem("Settings");
        // "Settings" starts nothing and only shows a toast.
        assertEquals("Coming soon!", ShadowToast.getTextOfLatestToast());

        drawer.openDrawer(GravityCompat.START, false);
        // The first back press closes the open drawer without finishing the activity; the second
        // press finishes it.
        activity.onBackPressed();
        settle(drawer);
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addFromFloatingButton() {
        // The floating button opens the form for a new snippet, with its delete button invisible.
        activity.findViewById(R.id.fab).performClick();
        SnippetFormActivity form = follow(SnippetFormActivity.class, nextStarted(activity));
        assertEquals(View.INVISIBLE, form.findViewById(R.id.delete_button).getVisibility());
        ((TextView) form.findViewById(R.id.short_code)).setText("brb");
        ((TextView) form.findViewById(R.id.expanded_text)).setText("be right back");
        withText(form, "Save").performClick();
        // Saving starts the list screen again, and the new snippet is in the database.
        follow(SnippetActivity.class, nextStarted(form));
        Snippet added = db.findSnippetByCode("brb").get(0);
        assertEquals("be right back", added.getExpandedText());
        // The first suggestion for "brb" is the snippet added through the form, and it has type
        // "custom".
        assertEquals("custom", db.getSuggestions("brb", "").get(0).getType());
    }

    @Test
    public void editAndDeleteFromTheForm() {
        // Position 2 in the sorted list is "sig".
        list.performItemClick(null, 2, 2);
        SnippetFormActivity form = follow(SnippetFormActivity.class, nextStarted(activity));
        assertEquals("sig", ((TextView) form.findViewById(R.id.short_code)).getText().toString());
        assertEquals("Kind regards", ((TextView) form.findViewById(R.id.expanded_text)).getText().toString());
        ((TextView) form.findViewById(R.id.expanded_text)).setText("Best");
        withText(form, "Save").performClick();
        // The edit updates "sig" in place, so the count stays at 3.
        assertEquals("Best", db.findSnippetByCode("sig").get(0).getExpandedText());
        assertEquals(3, db.getAllSnippets().size());
        assertEquals(SnippetActivity.class.getName(), nextStarted(form).getComponent().getClassName());

        // Position 0 is "ab", which the form's delete button removes, leaving 2.
        list.performItemClick(null, 0, 0);
        form = follow(SnippetFormActivity.class, nextStarted(activity));
        form.findViewById(R.id.delete_button).performClick();
        assertTrue(db.findSnippetByCode("ab").isEmpty());
        assertEquals(2, db.getAllSnippets().size());
    }

    /** The results replace the list, so a tap opens the snippet shown; closing brings all back. */
    @Test
    public void searchFiltersByPrefixAndCloseRestores() {
        SearchView search = activity.findViewById(R.id.search_field);
        // The prefix "s" matches only "sig", so row 0 now opens that snippet by its id in the
        // "snippet_id" extra.
        search.setQuery("s", true);
        assertEquals(Arrays.asList("sig"), rows());
        list.performItemClick(null, 0, 0);
        assertEquals(db.findSnippetByCode("sig").get(0).getId(), nextStarted(activity).getIntExtra("snippet_id", -1));
        // Clearing the query and iconifying the field brings back all three rows.
        search.setQuery("", false);
        search.setIconified(true);
        assertEquals(Arrays.asList("ab", "addr", "sig"), rows());
    }

    /** A long press toggles a snippet by id; Delete asks first, then removes the selected ones. */
    @Test
    public void deleteSelected() {
        // With nothing selected, Delete only shows a toast.
        shadowOf(activity).clickMenuItem(R.id.action_delete);
        assertEquals("Press and hold to select snippet first.", ShadowToast.getTextOfLatestToast());
        // Rows 0, 2, 0: "ab" is selected and then deselected, so only "sig" is deleted, leaving
        // "ab" and "addr".
        longPress(0);
        longPress(2);
        longPress(0);
        confirm(R.id.action_delete);
        assertEquals("1 snippets deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("ab", "addr"), rows());
    }

    @Test
    public void deleteAllAfterConfirmation() {
        // R.id.action_emply removes every snippet after confirmation.
        confirm(R.id.action_emply);
        assertEquals("All snippets deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(rows().isEmpty());
    }

    @Test
    public void exportAsksForPermissionThenExportsOrSaysRefused() {
        shadowOf(activity).clickMenuItem(R.id.action_export);
        // Without the permission, export asks for it under PERMISSION_EXPORT. A refusal shows one
        // snackbar, and a grant exports and shows another.
        assertEquals(activity.PERMISSION_EXPORT, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(activity.PERMISSION_EXPORT,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("You must give permission to export", snackbarText());
        activity.onRequestPermissionsResult(activity.PERMISSION_EXPORT,
                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
        assertTrue(snackbarText().startsWith("Exported to "));
    }

    /** The file is one INSERT, written afresh each time, that loads back the snippets, types and all. */
    @Test
    public void exportWritesAFileThatLoadsBackTheSnippets() throws Exception {
        // The permission is granted up front, so export writes without asking, as the null request
        // below shows.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Exporting once without "addr" and again after re-adding it checks that the file holds
        // the later state: loading it must give back all three snippets.
        db.deleteSnippet(db.findSnippetByCode("addr").get(0).getId());
        shadowOf(activity).clickMenuItem(R.id.action_export);
        db.insertSnippet(new Snippet(0, "addr", "addr", "12 Main St", 0));
        shadowOf(activity).clickMenuItem(R.id.action_export);
        assertNull(shadowOf(activity).getLastRequestedPermission());

        // The snapshot includes ids, types and hit counts, so the reload has to restore them
        // exactly.
        String before = describe(db.getAllSnippets());
        db.deleteAllSnippets();
        // execSQL runs a single statement, so the whole file has to load as one.
        db.getWritableDatabase().execSQL(new String(Files.readAllBytes(
                new File(Environment.getExternalStorageDirectory(), "snippets.sql").toPath())));
        assertEquals(before, describe(db.getAllSnippets()));
        // The snapshot must contain a "custom" type, so types survive the round trip.
        assertTrue(before.contains("custom"));
    }

    private static String describe(List<Snippet> snippets) {
        // Joins the fields without separators, one line per snippet; only equality of the whole
        // text is checked.
        StringBuilder text = new StringBuilder();
        for (Snippet s : snippets) {
            text.append(s.getId()).append(s.getShortCode()).append(s.getSuggestion()).append(s.getExpandedText())
                    .append(s.getType()).append(s.getHits()).append('\n');
        }
        return text.toString();
    }

    @Test
    public void importReloadsTheList() {
        // Stored after the list was built, so "zz" can only appear if the import action reloads
        // the list from the database.
        db.insertSnippet(new Snippet(0, "zz", "zz", "sleep", 0));
        shadowOf(activity).clickMenuItem(R.id.action_import);
        assertEquals(Arrays.asList("ab", "addr", "sig", "zz"), rows());
    }
}
