package flipboard.model;

/** A service items come from (FeedItem.service), with its attribution icon. */
public class ConfigService {
    public String id;
    public String iconAttributionGrayURL;
}
