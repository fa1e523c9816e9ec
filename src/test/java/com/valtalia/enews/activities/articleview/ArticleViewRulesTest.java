/*
 * Exercises FontSizeHandler and ArticleListViewAdapter without the portal. The font test parses
 * sizes from CSS text. Then, with storage mounted and FileManager initialized on a bare activity,
 * it creates the font size CSS and steps the size to both bounds. The index test builds an Issue
 * from the site's replica cciobjects.json and reads group counts, a desk name and header colours
 * through headerColour.
 */
package com.valtalia.enews.activities.articleview;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.valtalia.enews.Portal;
import com.valtalia.enews.R;
import com.valtalia.enews.model.Issue;
import com.valtalia.enews.protocol.files.FileManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** The rules the article view rests on: font sizes, and the index's desk groups and colours. */
@RunWith(RobolectricTestRunner.class)
public class ArticleViewRulesTest {

    @Test
    public void fontSizeIsReadFromTheCssAndKeptBetween30And200() {
        assertEquals(120, FontSizeHandler.fontSizeFromCss("html {\n    -webkit-text-size-adjust:120%;\n}"));
        // CSS without -webkit-text-size-adjust, such as a zoom rule, gives 100.
        assertEquals(100, FontSizeHandler.fontSizeFromCss("html { zoom: 2; }"));

        Activity activity = Robolectric.buildActivity(Activity.class).get();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        FileManager.initialize(activity);
        FontSizeHandler.createFontSizesCssIfNotExists();
        assertEquals(100, FontSizeHandler.currentFontSize());
        // Twelve steps up from 100 stop at 200.
        for (int i = 0; i < 12; i++) FontSizeHandler.increaseFontSize();
        assertEquals(200, FontSizeHandler.currentFontSize());
        // A second create keeps 200, so an existing CSS file is not reset.
        FontSizeHandler.createFontSizesCssIfNotExists();
        assertEquals(200, FontSizeHandler.currentFontSize());
        // Twenty steps down from 200 stop at 30.
        for (int i = 0; i < 20; i++) FontSizeHandler.decreaseFontSize();
        assertEquals(30, FontSizeHandler.currentFontSize());
    }

    @Test
    public void theIndexGroupsByDeskAndColoursTheSelectedArticleWithShortColoursPaddedAndBadOnesBlack() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        Issue issue = new Issue("replica", new File(Portal.SITE, "issues/replica/OPS/cciobjects.json"));
        ArticleListViewAdapter adapter = new ArticleListViewAdapter(false, issue, activity);
        // Three desk groups; group 1 holds two articles and group 2 is headed NEWS.
        assertEquals(3, adapter.getGroupCount());
        assertEquals(2, adapter.getChildrenCount(1));
        TextView desk = adapter.getGroupView(2, true, null, null).findViewById(R.id.textView);
        assertEquals("NEWS", desk.getText().toString());

        assertEquals(0xFF000C00, headerColour(adapter, "a1", 0, 0));
        assertEquals(0xFF00A050, headerColour(adapter, "a3", 1, 0));
        assertEquals(0xFF000000, headerColour(adapter, "a5", 2, 0));
        // a1 is selected but group 2's first row is read, so a row other than the selected article
        // takes 0xFF333333.
        assertEquals(0xFF333333, headerColour(adapter, "a1", 2, 0));
    }

    static int headerColour(ArticleListViewAdapter adapter, String selected, int group, int child) {
        // The selection is set before the row is built. With null convertView and parent, each
        // call makes a fresh row.
        adapter.setSelectedArticleId(selected);
        View row = adapter.getChildView(group, child, false, null, null);
        return ((TextView) row.findViewById(R.id.header)).getCurrentTextColor();
    }
}
