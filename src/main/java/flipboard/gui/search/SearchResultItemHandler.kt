/*
 * Carries a nullable query together with a search result item, as a SearchLambda.
 */
package flipboard.gui.search

import flipboard.model.SearchResultItem

class SearchResultItemHandler(val query: String?, val searchResultItem: SearchResultItem) : SearchLambda(2)
