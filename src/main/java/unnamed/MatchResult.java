/*
 * Outcome of a dictionary lookup: a status code plus the matched text and a start word. The status
 * is either a non-negative index, MATCH or NOT_FOUND.
 */
package unnamed;

public class MatchResult {
    /**
     * 未找到
     */
    public static final int NOT_FOUND = -2;

    /**
     * 已在字典中找到
     */
    public static final int MATCH = -1;

    private int status;

    private TextSegment text;

    private TextSegment startWord;

    public MatchResult(int status, TextSegment text, TextSegment startWord) {
        this.status = status;
        this.text = text;
        this.startWord = startWord;
    }

    public TextSegment getText() {
        return text;
    }

    public boolean isFound() {
        // Only index-bearing results count as found; MATCH (-1) and NOT_FOUND (-2) do not.
        return status >= 0;
    }

    private boolean matchesStartWord() {
        if (status == MATCH) {
            return true;
        } else if (startWord == null) {
            return false;
        } else if (startWord.startsWith(text) && startWord.length() >= text.length()) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isNotExist() {
        // Compares status only, so any result with status -2 counts, not just the shared instance.
        return status == MatchConstants.NOT_FOUND.status;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // startWord is left out of hashCode and equals, so results that differ only in it are
        // equal.
        result = prime * result + ((text == null) ? 0 : text.hashCode());
        result = prime * result + status;
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof MatchResult)) {
            return false;
        }
        MatchResult other = (MatchResult) obj;
        if (text == null) {
            if (other.text != null) {
                return false;
            }
        } else if (!text.equals(other.text)) {
            return false;
        }
        if (status != other.status) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        // The start-word check comes first, so a MATCH result prints as [EXIST_START_WORD] rather
        // than as its status.
        if (matchesStartWord()) {
            return "[EXIST_START_WORD]";
        }

        if (isNotExist()) {
            return "[NOT_EXIST]";
        }

        return "[" + status + "]" + text;
    }
}
