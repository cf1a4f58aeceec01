package flipboard.model;

import java.util.List;

/** The signed-in user's record. */
public class UserInfo {
    public String userid;
    /** Id of the read-later service the user saves to, and its display name. */
    public String readLaterService;
    public String readLaterServiceName;
    public List<Magazine> magazines;
}
