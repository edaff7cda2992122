/*
 * Robolectric tests of how the main activity gets its ringtone categories: from the local content
 * server, from XML kept in preferences under musicXmlKey when the server is down or answers badly,
 * and from the categories known without the server when nothing is kept. Each test works through
 * the AppTestSupport helpers (newProcess, start, click, row) and the shared static server field.
 * Tests that stop that server start a new one in finally, so later tests still find it. Assertions
 * read Constants' static category list and flags directly, so the order in which a test changes
 * them and then drives the activity matters.
 */
package com.myapplication;

import android.app.AlertDialog;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.myapplication.adapters.AdapterWithNative;
import com.myapplication.helpers.Constants;
import com.myapplication.helpers.PreferencesManager;
import com.myapplication.launcher.Host;
import com.myapplication.models.Category;
import com.myapplication.models.Ringtone;
import com.myapplication.parsers.AllCategoriesParser;
import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import static com.myapplication.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CategoriesTest extends AppTestSupport {

    @Before
    public void setUp() throws Exception {
        newProcess(false);
    }

    /**
     * Collects the ringtone names of the category at that index of Constants' shared list, in list
     * order; an index past the end throws from List.get.
     */
    private static List<String> names(int category) {
        List<String> names = new ArrayList<>();
        for (Ringtone ringtone : Constants.getInstance().categories.get(category).ringtones) {
            names.add(ringtone.name);
        }
        return names;
    }

    @Test
    public void startLoadsCategoriesFromServerIntoGrid() {
        MainActivity activity = start(true).get();

        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        RecyclerView grid = activity.findViewById(R.id.gridLayout);
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        assertEquals(List.of("Bubblegum", "Sunshine"), names(0));
        // Category 1 lists its two ringtones known without the server first, then the server's
        // two, which the server sends in file-name order, Highway before Thunder.
        assertEquals(List.of("Guitar Intro", "Drum Loop", "Highway", "Thunder"), names(1));
        // The kept XML is the server's answer, whose path attributes end in the mp3 file names,
        // hence Thunder.mp3.
        assertTrue(PreferencesManager.getInstance(activity).getStringValue("musicXmlKey", "").contains("Thunder.mp3"));
    }

    @Test
    public void tappingCategoryOpensItsList() {
        MainActivity activity = start(true).get();
        click(row(activity, R.id.gridLayout, 1).findViewById(R.id.categoryImageView));

        assertTrue(Constants.isListDisplayed);
        assertEquals(1, Constants.SELECTED_CATEGORY_POSITION);
        // Header drawables count categories from one, so grid position 1 gives category_2_header.
        assertEquals(R.drawable.category_2_header, shadowOf(activity.findViewById(R.id.header).getBackground()).getCreatedFromResId());
        RecyclerView list = activity.findViewById(R.id.listLayout);
        // Four ringtones plus one native ad item at index 2, which pushes Highway and Thunder to
        // rows 3 and 4, so row 4 reads Thunder.
        assertEquals(5, list.getAdapter().getItemCount());
        assertTrue(activity.mData.get(2) instanceof AdapterWithNative.NativeAdItem);
        assertEquals("Guitar Intro", ((TextView) row(activity, R.id.listLayout, 0).findViewById(R.id.textName)).getText());
        assertEquals("Thunder", ((TextView) row(activity, R.id.listLayout, 4).findViewById(R.id.textName)).getText());
        assertEquals(0f, activity.findViewById(R.id.secondScreenContainer).getX(), 0.1);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    public void unreachableServerUsesKeptXml() throws Exception {
        start(true).get();
        String kept = PreferencesManager.getInstance(app()).getStringValue("musicXmlKey", "");
        // With the server down, the next start cannot fetch anything; the XML is written back
        // after newProcess, so the stored copy is the only source for category 0.
        server.stop();
        try {
            newProcess(false);
            PreferencesManager.getInstance(app()).setStringValue("musicXmlKey", kept);
            start(true);
            assertEquals(List.of("Bubblegum", "Sunshine"), names(0));
        } finally {
            // Other tests rely on the shared server field, so a fresh server is started even when
            // an assertion fails.
            server = Host.startContentServer();
        }
    }

    @Test
    public void cutOffAnswerKeepsKeptXml() throws Exception {
        start(true);
        String kept = PreferencesManager.getInstance(app()).getStringValue("musicXmlKey", "");
        server.stop();
        // The real server is stopped first because this one binds the same address and port.
        HttpServer cutOff = HttpServer.create(new InetSocketAddress("127.0.0.1", ContentServer.PORT), 0);
        cutOff.createContext("/", exchange -> {
            // The body ends just before the first </category>, so the document is cut off inside
            // the first category and cannot parse as a whole.
            byte[] body = kept.substring(0, kept.indexOf("</category>")).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        cutOff.start();
        try {
            newProcess(false);
            start(true);
            // Categories still come from the earlier answer and the stored XML is unchanged, so a
            // cut-off answer does not replace a good one.
            assertEquals(List.of("Bubblegum", "Sunshine"), names(0));
            assertEquals(kept, PreferencesManager.getInstance(app()).getStringValue("musicXmlKey", ""));
        } finally {
            cutOff.stop(0);
            server = Host.startContentServer();
        }
    }

    @Test
    public void unreachableServerWithNothingKeptShowsSettingsCategories() throws Exception {
        // The server is stopped before the first start, so nothing is stored yet and only
        // categories known without the server appear.
        server.stop();
        try {
            MainActivity activity = start(true).get();
            RecyclerView grid = activity.findViewById(R.id.gridLayout);
            assertEquals(2, grid.getAdapter().getItemCount());
            assertEquals(List.of("Guitar Intro", "Drum Loop"), names(1));

            // No songs came for the first category without the server, so tapping it shows the
            // error dialog instead of opening the list.
            click(row(activity, R.id.gridLayout, 0).findViewById(R.id.categoryImageView));
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("Nesto nije u redu, nije povukao ni jednu pesmu", shadowOf(dialog).getMessage());
            assertFalse(Constants.isListDisplayed);
        } finally {
            server = Host.startContentServer();
        }
    }

    @Test
    public void oneCategoryOpensItsListAtOnce() {
        // Removing the first category and setting categoriesUrl to a single name leaves one
        // category; the focus change, called by hand here, then opens its list without any tap.
        MainActivity activity = start(false).get();
        Constants.getInstance().categories.remove(0);
        Constants.categoriesUrl = "rock;";
        activity.onWindowFocusChanged(true);
        Host.settle();

        assertTrue(Constants.isListDisplayed);
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.gridLayout).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.secondScreenContainer).getVisibility());
        // The four rock ringtones plus the ad item.
        assertEquals(5, ((RecyclerView) activity.findViewById(R.id.listLayout)).getAdapter().getItemCount());
    }

    @Test
    public void categoryWithOneRingtoneOpens() {
        MainActivity activity = start(true).get();
        // Removing Sunshine leaves pop with a single ringtone, which must still open.
        Constants.getInstance().categories.get(0).ringtones.remove(1);
        click(row(activity, R.id.gridLayout, 0).findViewById(R.id.categoryImageView));

        assertTrue(Constants.isListDisplayed);
        assertEquals("Bubblegum", ((TextView) row(activity, R.id.listLayout, 0).findViewById(R.id.textName)).getText());
    }

    @Test
    public void secondStartShowsEachCategoryAndRingtoneOnce() {
        // A full lifecycle to destroy, then a second activity in the same process; the static
        // category list from the first start must not be filled twice.
        start(true).pause().stop().destroy();
        MainActivity activity = start(true).get();

        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.gridLayout)).getAdapter().getItemCount());
        assertEquals(List.of("Guitar Intro", "Drum Loop", "Highway", "Thunder"), names(1));
        // Each category name is followed by a semicolon, the form the server splits on.
        assertEquals("pop;rock;", Constants.categoriesUrl);
    }

    @Test
    public void parserMatchesCategoriesByNameAndAddsNewOnes() throws Exception {
        // The existing category is named "Rock" while the XML says "rock", and attribute order
        // differs between elements; the match must still find it.
        Category rock = new Category();
        rock.nameCategory = "Rock";
        Constants.getInstance().categories.add(rock);
        new AllCategoriesParser(app()).loadCategories(new InputSource(new StringReader("<categories>"
                + "<category displayNameCategory=\"Rock Hits\" nameCategory=\"rock\"><rington path=\"p1\" name=\"One\"/></category>"
                + "<category nameCategory=\"jazz\" displayNameCategory=\"Jazz\"><rington name=\"Two\" path=\"p2\"/></category>"
                + "<category nameCategory=\"blues\" displayNameCategory=\"Blues\"/>"
                + "</categories>")));

        // Three means rock was updated in place rather than added again, and jazz and blues were
        // appended in document order.
        assertEquals(3, Constants.getInstance().categories.size());
        assertEquals("Rock Hits", rock.displayNameCategory);
        assertEquals(List.of("One"), names(0));
        assertEquals("p1", rock.ringtones.get(0).path);
        // Ringtones read from XML get fromApp false.
        assertFalse(rock.ringtones.get(0).fromApp);
        assertEquals("jazz", Constants.getInstance().categories.get(1).nameCategory);
        assertEquals(List.of("Two"), names(1));
        // A category element with no rington children is still added, with an empty list.
        assertEquals(List.of(), names(2));
    }
}
