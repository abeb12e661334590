/* Stand-in for Lottie's JsonReader (not served here): only the members the app calls. A small
 * streaming reader over the whole JSON text; input that ends early throws EOFException, malformed
 * input throws IllegalStateException. */
package com.airbnb.lottie.parser.moshi;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

import okio.BufferedSource;

public class JsonReader {

    public enum Token {
        BEGIN_ARRAY, END_ARRAY, BEGIN_OBJECT, END_OBJECT, NAME, STRING, NUMBER, BOOLEAN, NULL, END_DOCUMENT
    }

    public static final class Options {
        final String[] strings;

        private Options(String[] strings) {
            this.strings = strings;
        }

        public static Options of(String... strings) {
            return new Options(strings.clone());
        }
    }

    // Scopes: what the enclosing array, object or document expects next.
    private static final int EMPTY_ARRAY = 1, NONEMPTY_ARRAY = 2, EMPTY_OBJECT = 3, DANGLING_NAME = 4,
            NONEMPTY_OBJECT = 5, EMPTY_DOCUMENT = 6, NONEMPTY_DOCUMENT = 7;

    private final String in;
    private int pos;
    private int[] scopes = {EMPTY_DOCUMENT};
    private int depth = 1;
    private Token peeked;

    private JsonReader(String in) {
        this.in = in;
    }

    /**
     * Reads the whole source into one string at once, where Lottie's reader pulls bytes from the
     * source as it parses.
     */
    public static JsonReader of(BufferedSource source) throws IOException {
        return new JsonReader(source.readUtf8());
    }

    public Token peek() throws EOFException {
        if (peeked != null) {
            return peeked;
        }
        int scope = scopes[depth - 1];
        if (scope == EMPTY_ARRAY || scope == NONEMPTY_ARRAY) {
            if (nextNonWhitespace() == ']') {
                return peeked = Token.END_ARRAY;
            }
            if (scope == NONEMPTY_ARRAY) {
                expect(',');
            }
            scopes[depth - 1] = NONEMPTY_ARRAY;
        } else if (scope == EMPTY_OBJECT || scope == NONEMPTY_OBJECT) {
            if (nextNonWhitespace() == '}') {
                return peeked = Token.END_OBJECT;
            }
            if (scope == NONEMPTY_OBJECT) {
                expect(',');
            }
            if (nextNonWhitespace() != '"') {
                throw syntaxError("Expected a name");
            }
            scopes[depth - 1] = DANGLING_NAME;
            return peeked = Token.NAME;
        } else if (scope == DANGLING_NAME) {
            expect(':');
            scopes[depth - 1] = NONEMPTY_OBJECT;
        } else if (scope == NONEMPTY_DOCUMENT) {
            skipWhitespace();
            if (pos == in.length()) {
                return peeked = Token.END_DOCUMENT;
            }
            throw syntaxError("Expected the end of the document");
        } else {
            scopes[depth - 1] = NONEMPTY_DOCUMENT;
        }
        switch (nextNonWhitespace()) {
            case '{':
                return peeked = Token.BEGIN_OBJECT;
            case '[':
                return peeked = Token.BEGIN_ARRAY;
            case '"':
                return peeked = Token.STRING;
            case 't':
            case 'f':
                return peeked = Token.BOOLEAN;
            case 'n':
                return peeked = Token.NULL;
            // The first character alone picks the token here: t and f count as booleans, n as
            // null, and anything else as a number. Lottie's reader checks the whole literal or
            // number while peeking and fails there on malformed input.
            default:
                return peeked = Token.NUMBER;
        }
    }

    public boolean hasNext() throws EOFException {
        Token token = peek();
        return token != Token.END_OBJECT && token != Token.END_ARRAY && token != Token.END_DOCUMENT;
    }

    public void beginObject() throws EOFException {
        open(Token.BEGIN_OBJECT, EMPTY_OBJECT);
    }

    public void endObject() throws EOFException {
        close(Token.END_OBJECT);
    }

    public String nextName() throws EOFException {
        consume(Token.NAME);
        return readString();
    }

    public void skipName() throws EOFException {
        nextName();
    }

    /** The index of the next name in options; -1 leaves an unknown name unread. */
    public int selectName(Options options) throws EOFException {
        if (peek() != Token.NAME) {
            return -1;
        }
        int start = pos;
        int index = Arrays.asList(options.strings).indexOf(readString());
        if (index == -1) {
            pos = start;
        } else {
            peeked = null;
        }
        return index;
    }

    public String nextString() throws EOFException {
        if (peek() == Token.NUMBER) {
            consume(Token.NUMBER);
            return readNumber();
        }
        consume(Token.STRING);
        return readString();
    }

    public boolean nextBoolean() throws EOFException {
        consume(Token.BOOLEAN);
        if (readLiteral("true")) {
            return true;
        }
        if (readLiteral("false")) {
            return false;
        }
        throw syntaxError("Expected a boolean");
    }

    public double nextDouble() throws EOFException {
        consume(Token.NUMBER);
        return Double.parseDouble(readNumber());
    }

    public int nextInt() throws EOFException {
        double value = nextDouble();
        int result = (int) value;
        if (result != value) {
            throw new NumberFormatException("Expected an int but was " + value);
        }
        return result;
    }

    public void skipValue() throws EOFException {
        switch (peek()) {
            case BEGIN_OBJECT:
                beginObject();
                while (hasNext()) {
                    nextName();
                    skipValue();
                }
                endObject();
                break;
            case BEGIN_ARRAY:
                open(Token.BEGIN_ARRAY, EMPTY_ARRAY);
                while (hasNext()) {
                    skipValue();
                }
                close(Token.END_ARRAY);
                break;
            case NAME:
                nextName();
                break;
            case STRING:
            case NUMBER:
                nextString();
                break;
            case BOOLEAN:
                nextBoolean();
                break;
            case NULL:
                consume(Token.NULL);
                if (!readLiteral("null")) {
                    throw syntaxError("Expected null");
                }
                break;
            default:
                throw syntaxError("Expected a value but was " + peek());
        }
    }

    private void open(Token token, int scope) throws EOFException {
        consume(token);
        pos++;
        if (depth == scopes.length) {
            scopes = Arrays.copyOf(scopes, depth * 2);
        }
        scopes[depth++] = scope;
    }

    private void close(Token token) throws EOFException {
        consume(token);
        pos++;
        depth--;
    }

    private void consume(Token expected) throws EOFException {
        if (peek() != expected) {
            throw new IllegalStateException("Expected " + expected + " but was " + peek() + " at " + pos);
        }
        peeked = null;
    }

    private void skipWhitespace() {
        while (pos < in.length() && Character.isWhitespace(in.charAt(pos))) {
            pos++;
        }
    }

    /** The next character that is not whitespace, left unread. */
    private char nextNonWhitespace() throws EOFException {
        skipWhitespace();
        if (pos == in.length()) {
            throw new EOFException("End of input at " + pos);
        }
        return in.charAt(pos);
    }

    private void expect(char c) throws EOFException {
        if (nextNonWhitespace() != c) {
            throw syntaxError("Expected '" + c + "'");
        }
        pos++;
    }

    private boolean readLiteral(String literal) {
        if (in.startsWith(literal, pos)) {
            pos += literal.length();
            return true;
        }
        return false;
    }

    /**
     * Takes the longest run of sign, digit, dot and exponent characters without checking number
     * grammar, so the run may be empty. Only Double.parseDouble in nextDouble rejects such text;
     * nextString returns it as read.
     */
    private String readNumber() {
        int start = pos;
        while (pos < in.length() && "+-0123456789.eE".indexOf(in.charAt(pos)) >= 0) {
            pos++;
        }
        return in.substring(start, pos);
    }

    /** Reads a quoted string starting at its opening quote. */
    private String readString() throws EOFException {
        StringBuilder out = new StringBuilder();
        pos++;
        while (true) {
            if (pos >= in.length()) {
                throw new EOFException("Unterminated string");
            }
            char c = in.charAt(pos++);
            if (c == '"') {
                return out.toString();
            }
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (pos >= in.length()) {
                throw new EOFException("Unterminated escape");
            }
            char e = in.charAt(pos++);
            switch (e) {
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'n': out.append('\n'); break;
                case 'r': out.append('\r'); break;
                case 't': out.append('\t'); break;
                case 'u':
                    if (pos + 4 > in.length()) {
                        throw new EOFException("Unterminated escape");
                    }
                    out.append((char) Integer.parseInt(in.substring(pos, pos + 4), 16));
                    pos += 4;
                    break;
                default: out.append(e);
            }
        }
    }

    private IllegalStateException syntaxError(String message) {
        return new IllegalStateException(message + " at " + pos);
    }
}
