package flipboard.model;

import java.util.List;

/** The parts of a VAST video ad that the app reads. */
public class VAST {
    public static class InLine {
        public List<String> impression;
    }

    public InLine ad;
}
