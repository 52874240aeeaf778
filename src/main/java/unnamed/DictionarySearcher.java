/*
 * Binary-searches a sorted word buffer for the word matching the input from startPos over
 * maxLength chars. An exact hit returns the index after it, together with the matched word and the
 * word that follows it. Otherwise the word at the insertion point is tested as one that starts
 * with that input slice, which gives MATCH, or else NOT_FOUND.
 */
package unnamed;

public class DictionarySearcher {

    public static MatchResult search(char[] inputChars, WordBufferView wordBuffer, int startPos, int maxLength) {
        int[] offsets = wordBuffer.getOffsets();
        byte[] lengths = wordBuffer.getLengths();
        if (offsets == null || lengths == null || inputChars == null) {
            return MatchConstants.NOT_FOUND;
        }

        int low = 0;
        int size = wordBuffer.size();
        int high = size - 1;
        char[] middleWord = null;
        while (low <= high) {
            int middle = (low + high) >>> 1;
            if (middle >= 0 && middle < size) {
                middleWord = wordBuffer.getChars(offsets[middle], lengths[middle]);
            }
            // Only chars up to maxLength are compared; when they tie, word length decides the
            // direction.
            int compareValue = compareChars(inputChars, middleWord, startPos, maxLength);
            if (compareValue == 0) {
                // The returned status is the index after the hit, so even a hit at 0 gives status
                // 1 and isFound holds.
                middle++;
                if (middle <= 0 || middle > size) {
                    return MatchConstants.NOT_FOUND;
                }

                char[] nextMiddleWord = wordBuffer.getChars(offsets[middle], lengths[middle]);
                return buildResult(middleWord, nextMiddleWord, size, middle);
            } else if (compareValue < 0) {
                high = middle - 1;
            } else {
                low = middle + 1;
            }
        }

        if (low >= size) {
            return MatchConstants.NOT_FOUND;
        }

        // low is now the first word ordering after the input slice, and that word can still extend
        // the slice.
        middleWord = wordBuffer.getChars(offsets[low], lengths[low]);
        return matchPrefix(new String(inputChars), new String(middleWord), startPos, maxLength);
    }

    private static int compareChars(char[] inputChars, char[] wordChars, int startPos, int maxLength) {
        int totalLen = inputChars.length;
        int wordLen = wordChars.length;

        // Compares at most the shortest of the remaining input, maxLength and the word; if all
        // those chars agree, maxLength - wordLen decides. For input "abcd", startPos 1 and
        // maxLength 2, the word "bc" gives 2 - 2 = 0, and "bcd" gives -1, so the search moves
        // left.
        int limit = Math.min(totalLen - startPos, Math.min(maxLength, wordLen));
        for (int i = 0; i < limit; i++) {
            if (inputChars[startPos + i] < wordChars[i]) {
                return -1;
            } else if (inputChars[startPos + i] > wordChars[i]) {
                return 1;
            }
        }
        return maxLength - wordLen;
    }

    private static MatchResult matchPrefix(String input, String prefix, int startPos, int maxLength) {
        boolean isMatch = true;
        // A prefix shorter than maxLength can never match.
        isMatch = (isMatch && prefix.length() >= maxLength);
        isMatch = (isMatch && input.substring(startPos, startPos + maxLength)
            .compareTo(prefix.substring(0, maxLength)) == 0);
        if (isMatch) {
            // start with the prefix word
            return new MatchResult(MatchResult.MATCH, new TextSegment(), new TextSegment(prefix));
        }

        return MatchConstants.NOT_FOUND;
    }

    private static MatchResult buildResult(char[] matchedWord, char[] wordInfo, int size, int index) {
        if (index >= size) {
            return new MatchResult(index, new TextSegment(new String(matchedWord)), new TextSegment());
        }

        return new MatchResult(index, new TextSegment(new String(matchedWord)), new TextSegment(new String(wordInfo)));
    }
}
