/*
 * Wraps a Reader and replaces occurrences of configured key strings with their values while
 * characters stream through. At each position it prefers the longest key that fully matches. The
 * keys are sorted so that search can narrow a contiguous index range one character level at a
 * time. read pulls characters from its own buffer of the wrapped input, or from a stack of
 * already-consumed characters that must be scanned again after a partial match fails. A chosen
 * replacement is emitted across as many read calls as needed through the RETURN_REPLACED state,
 * and per-key replacement counts feed the occurrence getters.
 */
package de.sytavia.sst.shared.io;

import java.io.FilterReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Arrays;
import java.util.Map;
import java.util.Stack;

public class ReplacingReader extends FilterReader {
    
    /**
     * Mappings sorted by key through Mapping.compareTo, so keys sharing a prefix lie in one
     * contiguous index range, which search relies on.
     */
    private final Mapping[] mappings;
    /**
     * Holds characters read from the wrapped reader; buffOffset is the next unread one and
     * buffLimit the end of valid data, and decrementing buffOffset pushes back the single
     * character that ended a match.
     */
    private final char[] buff;
    private int buffLimit;
    private int buffOffset;
    
    /**
     * READ scans input for keys; RETURN_REPLACED streams the chars of replacementMapping before
     * scanning resumes.
     */
    private enum State {
        READ, RETURN_ORIGINAL, RETURN_REPLACED;
    }

    /**
     * Pairs a key with its replacement as char arrays and counts how many times read has chosen
     * this replacement.
     */
    private static class Mapping implements Comparable<Mapping> {

        char[] oldChars;
        char[] newChars;
        int occurrences = 0;

        public Mapping(char[] oldChars, char[] newChars) {
            this.oldChars = oldChars;
            this.newChars = newChars;
        }

        @Override
        public String toString() {
            return new String(oldChars) + " -> " + new String(newChars);
        }

        @Override
        public int compareTo(Mapping o) {
            // Orders keys lexicographically by char, with a key that is a prefix of another
            // sorting first: "ab" against "abc" returns -1, and "ab" against "ac" returns 'b' -
            // 'c' = -1.
            char[] thisChars = oldChars, otherChars = o.oldChars;
            for (int i = 0;; i++) {
                if (i == thisChars.length) {
                    if (i == otherChars.length) {
                        return 0;
                    } else {
                        return -1;
                    }
                } else if (i == otherChars.length) {
                    return 1;
                }
                int diff;
                if ((diff = thisChars[i] - otherChars[i]) != 0) {
                    return diff;
                }
            }
        }
        
    }
    
    /**
     * Replays the chars of a mapping's key from offset up to limit; these equal input characters
     * already consumed, so they can be scanned again without re-reading the wrapped reader.
     */
    private static class MappingInput {
        
        Mapping mapping;
        int offset;
        int limit;
        
        MappingInput(Mapping mapping, int offset, int limit) {
            this.mapping = mapping;
            this.offset = offset;
            this.limit = limit;
        }
        
        boolean isEmpty() {
            return offset >= limit;
        }
        
        char next() {
            return mapping.oldChars[offset++];
        }
        
        void back() {
            offset--;
        }
    }
    
    // characters of partially matched keys, which have to be examined again
    private final Stack<MappingInput> mappingInputs = new Stack<>();
    
    /**
     * Replacement being emitted while state is RETURN_REPLACED, and the index of its next char.
     */
    private Mapping replacementMapping;
    private int replacementOffset;
    
    /**
     * Number of chars matched in the current attempt, which is also the level passed to search.
     */
    private int comparisonOffset;
    /**
     * Index of the longest key fully matched in the current attempt, or -1; deeper levels
     * overwrite it, so a longer complete key wins.
     */
    private int exactMatch;
    /**
     * Half-open range lowMatch to highMatch of mappings agreeing with every char matched so far;
     * currentMatch is the highest index that matched the last char, or -1 before any match.
     */
    private int lowMatch, highMatch, currentMatch;
    
    private State state;
    
    private boolean eof;

    public ReplacingReader(Reader in, Map<String, String> replacements) {
        this(in, 8192, replacements);
    }

    public ReplacingReader(Reader in, int bufferSize, Map<String, String> replacements) {
        super(in);
        buff = new char[bufferSize];
        mappings = new Mapping[replacements.size()];
        int n = 0;
        for (Map.Entry<String, String> e : replacements.entrySet()) {
            mappings[n++] = new Mapping(e.getKey().toCharArray(), e.getValue().toCharArray());
        }
        Arrays.sort(mappings);
        state = State.READ;
        resetState();
    }
    
    /**
     * Starts a new match attempt over the whole mapping array.
     */
    private void resetState() {
        comparisonOffset = 0;
        exactMatch = -1;
        currentMatch = -1;
        lowMatch = 0;
        highMatch = mappings.length;
    }

    /**
     * Returns -1 at end of input, because the bulk read returns 0 only when asked for zero chars.
     */
    @Override
    public int read() throws IOException {
        char[] buff = new char[1];
        int n = read(buff, 0, 1);
        return n <= 0 ? n : buff[0];
    }

    /**
     * Each pass of the outer loop does one of three things: it emits one replacement char, it
     * chooses a replacement, or it emits one original char. Match state is reset after the latter
     * two.
     */
    @Override
    public int read(char[] cbuf, int off, int len) throws IOException {
        int copiedCharCount = 0;
        
        read: while (len > 0) {
            if (state == State.RETURN_REPLACED) {
                char[] replacementChars = replacementMapping.newChars;
                if (replacementOffset == replacementChars.length) {
                    state = State.READ;
                    replacementMapping = null;
                    replacementOffset = 0;
                    continue;
                }
                cbuf[off++] = replacementChars[replacementOffset++];
                len--;
                copiedCharCount++;
                continue;
            }

            char nextChar;
            boolean hasNextChar;
            MappingInput mappingInput;

            for(;;) {
                // Re-examined chars take priority over new input, so they are scanned in their
                // original order.
                if (!mappingInputs.isEmpty() && !(mappingInput = mappingInputs.peek()).isEmpty()) {
                    nextChar = mappingInput.next();
                    hasNextChar = true;

                } else {
                    hasNextChar = false;
                    mappingInput = null;

                    if (state == State.RETURN_ORIGINAL) {
                        break read;
                    }

                    // Refills only when the buffer is exhausted; a read of zero chars is retried,
                    // and -1 sets eof, which stays set.
                    if (!eof && buffLimit - buffOffset == 0) {
                        refill: while (true) {
                            if ((buffLimit = this.in.read(buff, 0, buff.length)) < 0) {
                                buffLimit = 0;
                                eof = true;
                                break refill;
                            } else if (buffLimit > 0) {
                                break refill;
                            }
                        }
                        buffOffset = 0;
                    }
                    
                    if (eof) {
                        nextChar = 0;
                    } else {
                        nextChar = buff[buffOffset++];
                        hasNextChar = true;
                    }
                }
                
                // Extending the match stops at end of input or at the first char no remaining key
                // has at this level; that char is already consumed and is pushed back below when a
                // match is used.
                if (!hasNextChar || !search(nextChar, comparisonOffset)) {
                    break;
                }
                // Drops a replay source once all its chars have matched, so peek moves to the one
                // beneath.
                if (mappingInput != null && mappingInput.isEmpty()) {
                    mappingInputs.pop();
                }
                comparisonOffset++;
            }
            
            try {
                // With keys "ab" and "abcd" and input "abcx", 'x' fails at level 3 with exactMatch
                // on "ab", currentMatch on "abcd" and comparisonOffset 3. 'x' is pushed back, "ab"
                // is replaced, and the chars of "abcd" from 2 to 3, that is 'c', are queued to be
                // scanned again.
                if (exactMatch >= 0) {
                    if (mappingInput == null) {
                        if (hasNextChar) {
                            buffOffset--;
                        }
                    } else {
                        mappingInput.back();
                    }
                    replacementMapping = mappings[exactMatch];
                    replacementMapping.occurrences++;
                    replacementOffset = 0;
                    if (currentMatch != exactMatch && comparisonOffset > replacementMapping.oldChars.length) {
                        mappingInputs.push(new MappingInput(mappings[currentMatch], replacementMapping.oldChars.length, comparisonOffset));
                    }
                    state = State.RETURN_REPLACED;

                } else if (currentMatch >= 0) {
                    if (mappingInput == null) {
                        if (hasNextChar) {
                            buffOffset--;
                        }
                    } else {
                        mappingInput.back();
                    }
                    mappingInput = new MappingInput(mappings[currentMatch], 0, comparisonOffset);
                    cbuf[off++] = mappingInput.next();
                    len--;
                    copiedCharCount++;
                    if (!mappingInput.isEmpty()) {
                        mappingInputs.push(mappingInput);
                    }

                } else {
                    // No key starts with this char, so it is copied unchanged; at end of input
                    // with nothing pending the read ends.
                    if (!hasNextChar) {
                        break read;
                    }
                    if (mappingInput != null && mappingInput.isEmpty()) {
                        mappingInputs.pop();
                    }
                    cbuf[off++] = nextChar;
                    len--;
                    copiedCharCount++;
                }
                
            } finally {
                // Runs on every path, including exceptions, so the next attempt starts with the
                // full range.
                resetState();
            }
        }
        
        // Returns -1 only when chars were requested and none could be produced, that is at end of
        // input; a call with len 0 returns 0.
        return len > 0 && copiedCharCount == 0 ? -1 : copiedCharCount;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public void mark(int readAheadLimit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reset() {
        throw new UnsupportedOperationException();
    }

    @Override
    public long skip(long n)
            throws IOException {

        return IOUtils.skip(this, n);
    }

    public int getOccurences(String target) {
        return getOccurrences(target);
    }

    /**
     * Linear lookup by key; returns -1 when target is not a configured key, and 0 for a key never
     * replaced.
     */
    public int getOccurrences(String target) {
        for (Mapping m : mappings) {
            if (String.valueOf(m.oldChars).equals(target)) {
                return m.occurrences;
            }
        }
        return -1;
    }

    public int getTotalOccurences() {
        return getTotalOccurrences();
    }

    public int getTotalOccurrences() {
        int n = 0;
        for (Mapping m : mappings) {
            n += m.occurrences;
        }
        return n;
    }

    /**
     * Searches the mappings within the current range of possible matches for
     * keys having the given character at the given level (index in the
     * char-array) and narrows the range to these mappings.
     *
     * @param key the character to search
     * @param level the index of the character within the mapping-keys
     * @return whether at least one mapping-key has the character at the given
     * level
     */
    private boolean search(char key, int level) {
        boolean found = false;
        int i;

        // Below five candidates a linear scan is used; matching keys are contiguous, so lowMatch
        // becomes the first and highMatch one past the last matching index.
        if (highMatch - lowMatch < 5) {
            int newLastMatch = 0;
            for (i = lowMatch; i < highMatch; i++) {
                char[] chars = mappings[i].oldChars;
                if (level >= chars.length || chars[level] != key) {
                    continue;
                }
                if (!found) {
                    found = true;
                    lowMatch = i;
                }
                currentMatch = i;
                newLastMatch = i;
                // Keys come from a map and are distinct, so at most one key in the range ends at
                // this level.
                if (level == chars.length - 1) {
                    exactMatch = i;
                }
            }
            if (found) {
                highMatch = newLastMatch + 1;
            }
            return found;
        }

        i = 0;
        int low = lowMatch, high = highMatch - 1;

        while (low <= high) {
            i = (low + high) / 2;
            char[] chars;
            // Keys too short to have a char at this level sort before longer keys with the same
            // prefix, so they count as smaller than key.
            if (level >= (chars = mappings[i].oldChars).length || key > chars[level]) {
                low = i + 1;
                continue;
            }
            if (key < chars[level]) {
                high = i - 1;
            } else {
                found = true;
                break;
            }
        }

        // The binary search lands on any matching index. The two loops then walk outward to the
        // edges of the matching block; the upward loop runs last, so currentMatch ends at the
        // highest matching index.
        if (found) {
            int mid = i;
            char[] chars;
            /*
             * find matches at lower indices
             */
            for (i = mid; i >= lowMatch && (chars = mappings[i].oldChars).length > level && chars[level] == key; i--) {
                if (level == chars.length - 1) {
                    exactMatch = i;
                }
                currentMatch = i;
            }
            /*
             * narrow the lower bound of the range
             */
            if (i >= lowMatch) {
                lowMatch = i + 1;
            }
            /*
             * find matches at higher indices, including the found index
             */
            for (i = mid; i < highMatch && (chars = mappings[i].oldChars).length > level && chars[level] == key; i++) {
                if (level == chars.length - 1) {
                    exactMatch = i;
                }
                currentMatch = i;
            }
            /*
             * narrow the upper bound of the range
             */
            if (i < highMatch) {
                highMatch = i;
            }
        }
        return found;
    }
    
}
