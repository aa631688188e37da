/*
 * Maps an Atom feed, parsed by Simple XML, to a list of entries and turns each entry's HTML into
 * display text. Both roots are non-strict, so unknown elements are skipped, while each entry must
 * carry title, summary and content elements. The summary text and the first image URL are worked
 * out lazily on first read and cached in the fields. Two flags mark that work as done, and the
 * setters clear them. Entries are Parcelable, and the flags travel with the cached values so that
 * a restored entry does not parse again.
 */
package com.renvovia.pbso.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spanned;

import com.renvovia.pbso.helpers.HtmlHelper;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

@Root(strict = false)
public class RssFeedModel {

    /**
     * Inline means the entry elements sit directly under the feed root, not inside a wrapper
     * element.
     */
    @ElementList(inline = true, name = "entry", required = true)
    private List<RssEntryModel> itemList;

    public List<RssEntryModel> getItemList() {
        return itemList;
    }

    public void setItemList(List<RssEntryModel> itemList) {
        this.itemList = itemList;
    }

    @Root(strict = false, name = "entry")
    public static class RssEntryModel implements Parcelable {

        @Element(name = "title")
        private String title;

        @Element(name = "summary")
        private String summary;

        @Element(name = "content")
        private String content;

        /**
         * Not mapped from XML; filled by getImageUrl or read back from a parcel, and stays null
         * when content has no matching img tag.
         */
        private String imageUrl;

        /**
         * Captures the src value of an img tag, single- or double-quoted, also when the tag spans
         * lines; the lazy quantifiers stop at the first closing quote and the first tag end.
         */
        private static final Pattern IMG_SRC_PATTERN = Pattern.compile("<img.+?src=[\"'](.+?)[\"'].*?>", Pattern.DOTALL);
        /**
         * Set once getImageUrl has searched content; setContent clears it so the next read
         * searches again.
         */
        private boolean imageUrlParsed = false;
        /**
         * Set once getSummary has cut summary down; setSummary clears it so a new value is
         * processed again.
         */
        private boolean descriptionExtracted = false;

        public RssEntryModel() {
        }

        public String getTitle() {
            return HtmlHelper.fromHtml(title).toString();
        }

        public void setTitle(String title) {
            this.title = title;
        }

        /**
         * Replaces summary in place with the trimmed text between the first <p> and the first
         * </p>, then crops it to 247 characters plus an ellipsis, and finally strips the remaining
         * markup. For "<p> Hi </p>", startIndex is 3 and endIndex is 7, giving "Hi"; a
         * 300-character paragraph becomes 250 characters.
         */
        public String getSummary() {
            if (!descriptionExtracted) {
                if (summary != null) {
                    int startIndex = summary.indexOf("<p>") + "<p>".length();
                    int endIndex = summary.indexOf("</p>");
                    if (startIndex >= 0 && endIndex >= 0 && endIndex > startIndex) {
                        summary = summary.substring(startIndex, endIndex).trim();
                        // Crop long summaries and append an ellipsis
                        if (summary.length() > 247) {
                            summary = summary.substring(0, 247) + "...";
                        }
                    }
                }
                // The flag is set even when no paragraph was found, so the raw summary is then
                // kept and only converted from HTML on each read.
                descriptionExtracted = true;
            }
            return HtmlHelper.fromHtml(summary).toString();
        }

        public void setSummary(String summary) {
            this.summary = summary;
            descriptionExtracted = false;
        }

        public String getImageUrl() {
            if (!imageUrlParsed) {
                // Only the first img tag counts; for <img alt="x" src='a.png'>, group 1 is a.png.
                Matcher m = IMG_SRC_PATTERN.matcher(content);
                if (m.find()) {
                    imageUrl = m.group(1);
                }
                imageUrlParsed = true;
            }
            return imageUrl;
        }

        /**
         * Removes every img tag the pattern matches, then renders the rest as styled text; content
         * itself is left unchanged, so this work repeats on each call.
         */
        public Spanned getContent() {
            return HtmlHelper.fromHtml(IMG_SRC_PATTERN.matcher(content).replaceAll(""));
        }

        public void setContent(String content) {
            this.content = content;
            imageUrlParsed = false;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.title);
            dest.writeByte(this.descriptionExtracted ? (byte) 1 : (byte) 0);
            dest.writeString(this.summary);
            dest.writeByte(this.imageUrlParsed ? (byte) 1 : (byte) 0);
            dest.writeString(this.imageUrl);
            dest.writeString(this.content);
        }

        protected RssEntryModel(Parcel in) {
            this.title = in.readString();
            this.descriptionExtracted = in.readByte() != 0;
            this.summary = in.readString();
            this.imageUrlParsed = in.readByte() != 0;
            this.imageUrl = in.readString();
            this.content = in.readString();
        }

        public static final Creator<RssEntryModel> CREATOR = new Creator<RssEntryModel>() {
            @Override
            public RssEntryModel createFromParcel(Parcel source) {
                return new RssEntryModel(source);
            }

            @Override
            public RssEntryModel[] newArray(int size) {
                return new RssEntryModel[size];
            }
        };
    }
}
