package flipboard.model;

/** One search result: a section to open. */
public class SearchResultItem {
    public String title;
    public String remoteid;
    public String feedType;
}
