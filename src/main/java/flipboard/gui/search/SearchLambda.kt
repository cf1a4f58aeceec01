package flipboard.gui.search

/** A row of the search result list; viewType picks its layout (2: a result row). */
abstract class SearchLambda(val viewType: Int)
