/*
 * A shared NOT_FOUND result with status -2 and no text or start word.
 */
package unnamed;

public interface MatchConstants {
    MatchResult NOT_FOUND = new MatchResult(-2, null, null);
}
