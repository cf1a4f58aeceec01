package flipboard.model;

/** A link from an item to a section (its author, a topic, ...). */
public class FeedSectionLink {
    public static final String TYPE_AUTHOR = "author", TYPE_TOPIC = "topic";

    public String remoteid;
    public String title;
    public String description;
    public Image image;
    /** "author", "topic", ... */
    public String type;

    @Override public String toString() { return title != null ? title : String.valueOf(remoteid); }
}
