/*
 * Tests RssEntryModel: the summary it keeps from HTML, and the first image URL and image-free
 * spanned content it takes from the content HTML.
 */
package com.renvovia.pbso.models;

import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;

import backend.StandInRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

@RunWith(StandInRunner.class)
public class RssFeedModelTest {

    private static String summary(String html) {
        RssFeedModel.RssEntryModel entry = new RssFeedModel.RssEntryModel();
        entry.setSummary(html);
        return entry.getSummary();
    }

    @Test
    public void summaryIsTheFirstParagraphCutTo247CharactersWithAnEllipsis() {
        // A new char array is all NUL characters; replacing them gives 247 letters.
        String a247 = new String(new char[247]).replace('\0', 'a');
        assertEquals("Short text", summary("<p>Short text</p><p>More</p>"));
        assertEquals(a247, summary("<p>" + a247 + "</p>"));
        // 247 letters plus bbb is 250 characters, cut back to the first 247 with three dots added.
        assertEquals(a247 + "...", summary("<p>" + a247 + "bbb</p>"));
        // Longer than 247 only with its surrounding blanks: kept whole.
        assertEquals("a b", summary("<p>" + new String(new char[250]).replace('\0', ' ') + "a b\n</p>"));
    }

    @Test
    public void imageUrlIsTheFirstImageAndContentKeepsTextAndLinksWithoutImages() {
        RssFeedModel.RssEntryModel entry = new RssFeedModel.RssEntryModel();
        entry.setContent("<p>Intro</p><img class=\"x\" src='http://host/a.png' alt=\"\"/>"
                + "<p>See <a href=\"http://host/more\">more</a></p><img src=\"http://host/b.png\">");
        // The first img wins even with single-quoted src and other attributes before it; b.png is
        // ignored.
        assertEquals("http://host/a.png", entry.getImageUrl());
        Spanned content = entry.getContent();
        assertEquals("Intro\n\nSee more", content.toString().trim());
        // No ImageSpan survives in the content, while the link keeps its URL.
        assertEquals(0, content.getSpans(0, content.length(), ImageSpan.class).length);
        assertEquals("http://host/more", content.getSpans(0, content.length(), URLSpan.class)[0].getURL());

        RssFeedModel.RssEntryModel textOnly = new RssFeedModel.RssEntryModel();
        textOnly.setContent("<p>No picture</p>");
        // Content without any img gives a null image URL.
        assertNull(textOnly.getImageUrl());
    }
}
