package flipboard.model;

import java.util.List;

/** A section's metadata: the feed's own (FeedPage.section) and the one a section item links to. */
public class FeedSection {
    public String remoteid;
    public String title;
    /** "topic", "group", "link", "package", "magazine", ... */
    public String feedType;
    public Image tileImage;
    /** Remote id of the topic the section is about, if any. */
    public String rootTopic;
    /** URL of the section, to share. */
    public String sectionLink;
    /** User ids that may edit the section. */
    public List<String> editors;

    public FeedSection() {}
    public FeedSection(String remoteid) { this.remoteid = remoteid; }

    public String getRemoteid() { return remoteid; }
    public boolean isGroup() { return "group".equals(feedType); }
    public boolean isLink() { return "link".equals(feedType); }
}
