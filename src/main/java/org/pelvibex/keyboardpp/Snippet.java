/*
 * Holds one suggestion entry: an id, a short code, a suggestion string, the expanded text, a hit
 * count and a type. Values are set only in the constructors and exposed through getters. The
 * five-argument constructor leaves type null.
 */
package org.pelvibex.keyboardpp;

public class Snippet {
    private int id;
    private String shortCode;
    private String suggestion;
    private String expandedText;
    private int hits ;
    private String type;

    public Snippet(int id, String shortCode, String suggestion, String expandedText, int hits) {
        this.id = id;
        this.shortCode = shortCode;
        this.suggestion = suggestion;
        this.expandedText = expandedText;
        this.hits = hits;
    }

    public Snippet(int id, String shortCode, String suggestion, String expandedText, int hits, String type) {
        this.id = id;
        this.shortCode = shortCode;
        this.suggestion = suggestion;
        this.expandedText = expandedText;
        this.hits = hits;
        this.type = type;
    }

    public String getExpandedText() {
        return expandedText;
    }

    public int getHits() {
        return hits;
    }

    public int getId() {
        return id;
    }

    public String getShortCode() {
        return shortCode;
    }

    public String getSuggestion() {
        return suggestion;
    }

    /**
     * Null for snippets from findSnippetByCode, findSnippetsByPrefix and getSnippetById, which use
     * the five-argument constructor.
     */
    public String getType() {
        return type;
    }
}
