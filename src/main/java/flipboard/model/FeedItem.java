package flipboard.model;

import com.facebook.ads.NativeAd;
import flipboard.service.User;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** One entry of a section feed, as the content server sends it (parsed with Gson). */
public class FeedItem {
    public static class Reason { public String text; }

    /** Kinds carried in {@link #type}. */
    public static final String TYPE_STATUS = "status", TYPE_SECTION = "section", TYPE_GROUP = "group",
            TYPE_IMAGE = "image", TYPE_VIDEO = "video", TYPE_SECTION_COVER = "sectionCover", TYPE_AD = "ad";

    public String id;
    public String type;
    public String title;
    public String text;
    public String description;
    public String excerptText;
    public String sourceURL;
    public String socialId;
    public String service;
    public String contentQuality;
    /** Creation time, milliseconds since the epoch; 0 when unknown. */
    public long dateCreated;
    public String authorDisplayName;
    public String authorUsername;
    public String authorUserid;
    public Image authorImage;
    public Image image;
    /** More images of the item, beside {@link #image}. */
    public List<Image> images;
    /** Playable video URL of a video item. */
    public String h264URL;
    /** Linked section, for section, section cover and group items. */
    public FeedSection section;
    /** Children of a group (or the pages of a multi-page item). */
    public List<FeedItem> items;
    public List<FeedSectionLink> sectionLinks;
    public Customizer customizer;
    public List<OverlayCustomizations> overlayCustomizations;
    public boolean canLike = true;
    public boolean isLiked;
    // Ads
    public FeedItem refersTo;
    public Reason reason;
    public String callToActionText;
    public Ad flintAd;
    public VAST VAST;
    public String clickValue;
    public List<String> clickTrackingUrls;
    /** The native ad object an ad network hands over; never part of the JSON. */
    public transient NativeAd facebookNativeAd;

    public String getTitle() { return title; }
    public String getDescription() { return description; }

    public boolean isSectionCover() { return TYPE_SECTION_COVER.equals(type); }
    public boolean isSection() { return TYPE_SECTION.equals(type); }
    public boolean isStatus() { return TYPE_STATUS.equals(type); }
    public boolean isGroup() { return TYPE_GROUP.equals(type); }
    public boolean isImage() { return TYPE_IMAGE.equals(type); }
    public boolean isVideo() { return TYPE_VIDEO.equals(type); }
    public boolean isAd() { return TYPE_AD.equals(type); }
    public boolean isMultiPage() { return items != null && items.size() > 1; }

    public String getStrippedTitle() { return strip(title); }
    public String getStrippedExcerptText() { return strip(excerptText != null ? excerptText : description); }

    /** The item that social actions apply to: the content an ad refers to, else this item. */
    public FeedItem getPrimaryItem() { return refersTo != null ? refersTo : this; }

    public Image getAvailableImage() {
        if (image != null) return image;
        if (images != null && !images.isEmpty()) return images.get(0);
        return refersTo != null ? refersTo.getAvailableImage() : null;
    }

    /** Up to max images of this item, its main image first. */
    public List<Image> getCroppableImages(int max) {
        List<Image> list = new ArrayList<>();
        if (image != null) list.add(image);
        if (images != null) for (Image i : images) if (i != null && !list.contains(i)) list.add(i);
        return list.size() > max ? list.subList(0, max) : list;
    }

    /** The first link of type "author". */
    public FeedSectionLink getAuthorSectionLink() {
        if (sectionLinks != null) for (FeedSectionLink l : sectionLinks) if (FeedSectionLink.TYPE_AUTHOR.equals(l.type)) return l;
        return null;
    }

    /** The links of type "topic"; empty when there are none. */
    public List<FeedSectionLink> getRelatedTopics() {
        if (sectionLinks == null) return Collections.emptyList();
        List<FeedSectionLink> list = new ArrayList<>();
        for (FeedSectionLink l : sectionLinks) if (FeedSectionLink.TYPE_TOPIC.equals(l.type)) list.add(l);
        return list;
    }

    /** Host of the source URL without a leading "www.", or null. */
    public String getSourceDomain() {
        if (sourceURL == null) return null;
        try {
            String host = new URI(sourceURL).getHost();
            return host == null ? null : host.startsWith("www.") ? host.substring(4) : host;
        } catch (Exception e) {
            return null;
        }
    }

    public boolean canShareUrl() { return sourceURL != null && !sourceURL.isEmpty() && !isAd(); }

    public boolean isAuthor(User user) { return user != null && authorUserid != null && authorUserid.equals(user.getUid()); }

    /** This item when it plays inline (an H.264 URL or a YouTube service), else the first child that does. */
    public FeedItem getInlineH264OrYoutubeVideoItem() {
        if (isVideo() && (h264URL != null || "youtube".equals(service))) return this;
        if (items != null) for (FeedItem child : items) if (child.isVideo() && (child.h264URL != null || "youtube".equals(child.service))) return child;
        return null;
    }

    private static String strip(String s) {
        return s == null ? null : s.replaceAll("<[^>]*>", "").replace("&nbsp;", " ").replace("&amp;", "&").trim();
    }
}
