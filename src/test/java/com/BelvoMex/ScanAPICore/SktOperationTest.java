/*
 * Checks the data-editing operations on one scan, "AB-1234-xy" with the trailer "\r". The helpers
 * build an operation tree from nested operations and literals, assert that its parameters pass the
 * type check, run it and read the result as text. The three tests cover chaining, zero-based index
 * arithmetic, and the error codes that a failing step passes up through the operations that use
 * it.
 */
package com.BelvoMex.ScanAPICore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.BelvoMex.ScanAPI.SktScanErrors;

import org.junit.Test;

/** The data-editing operations, called in their own package as a profile would chain them. */
public class SktOperationTest {

    /**
     * data() yields the 10 characters AB-1234-xy at indexes 0 to 9, while DecodedData keeps the
     * trailing "\r".
     */
    private static final SktDataEditingProfile SCAN = new SktDataEditingProfile("AB-1234-xy\r", "\r");

    /** The operation with its parameters: operations, or literals (String, Long). */
    private static SktOperation op(SktOperation operation, Object... parameters) {
        for (Object p : parameters)
            operation.addParameter(p instanceof SktOperation ? (SktOperation) p : new SktOperation.Constant(p));
        assertTrue(operation.checkIfParametersAreCorrect());
        return operation;
    }

    private static String text(SktOperation operation) {
        SktOperationResult[] result = new SktOperationResult[1];
        assertEquals(0, operation.run(result));
        // Numeric results, such as a found index, come back as decimal text, so index 2 compares
        // as "2".
        return operation.canResultBeAString() ? result[0].getResultString() : String.valueOf(result[0].getResultNumber());
    }

    private static SktOperation data() {
        return op(new SktOperationDecodedDataWithoutTrailer(SCAN));
    }

    @Test
    public void chainedOperationsEditTheDecodedData() {
        // The inner find gives 7, the last "-" at or before index 9; Extract then takes indexes 3
        // to 7 inclusive, which is "1234-".
        SktOperation number = op(new SktOperationExtract(SCAN), data(), 3L,
                op(new SktOperationFindLastFromIndex(SCAN), data(), "-", 9L));
        assertEquals("1234-", text(number));
        assertEquals("ab-1234-xy", text(op(new SktOperationMakeLowerCase(SCAN), data())));
        assertEquals("AB-1234-XY\r", text(op(new SktOperationMakeUpperCase(SCAN), op(new SktOperationDecodedData(SCAN)))));
        assertEquals("AB-1234-xy ", text(op(new SktOperationReplaceNonPrintableCharacters(SCAN), op(new SktOperationDecodedData(SCAN)), " ")));
        SktOperation replaced = op(new SktOperationReplace(SCAN), data(), "-", "+");
        SktOperation newline = op(new SktOperationEscapeCharacter(SCAN), 10L);
        // Index 9 is the last character of "AB+1234+xy", so the escape character 10, a newline,
        // lands at the end.
        assertEquals("AB+1234+xy\n", text(op(new SktOperationInsertAfterIndex(SCAN), replaced, 9L, newline)));
        // Substitute maps characters by position (A to B, B to A, 1 to 4 and so on) and leaves the
        // dashes and xy alone.
        assertEquals("BA-4321-xy", text(op(new SktOperationSubstitute(SCAN), data(), "AB1234", "BA4321")));
    }

    @Test
    public void indexesNameCharactersFromZero() {
        // The search includes its start index: from 2 it finds the dash at 2, and from 3 the next
        // one at 7.
        assertEquals("2", text(op(new SktOperationFindFirstFromIndex(SCAN), data(), "-", 2L)));
        assertEquals("7", text(op(new SktOperationFindFirstFromIndex(SCAN), data(), "-", 3L)));
        assertEquals("2", text(op(new SktOperationFindLastFromIndex(SCAN), data(), "-", 6L)));
        assertEquals("AB#-1234-xy", text(op(new SktOperationInsertAfterIndex(SCAN), data(), 1L, "#")));
        assertEquals("A#B-1234-xy", text(op(new SktOperationInsertBeforeIndex(SCAN), data(), 1L, "#")));
        // TruncateAfterIndex keeps indexes 0 to 2 and TruncateBeforeIndex keeps 2 to the end, so
        // the named index survives in both.
        assertEquals("AB-", text(op(new SktOperationTruncateAfterIndex(SCAN), data(), 2L)));
        assertEquals("-1234-xy", text(op(new SktOperationTruncateBeforeIndex(SCAN), data(), 2L)));
        assertEquals("1234-xy", text(op(new SktOperationTruncateFromBeginning(SCAN), data(), 3L)));
        assertEquals("AB-1234", text(op(new SktOperationTruncateFromEnd(SCAN), data(), 3L)));
        // Unlike Extract, Substring takes a start and a length: 4 characters from index 3.
        assertEquals("1234", text(op(new SktOperationSubstring(SCAN), data(), 3L, 4L)));
    }

    @Test
    public void notFoundAndBadParametersFailTheWholeChain() {
        SktOperationResult[] result = new SktOperationResult[1];
        SktOperation missing = op(new SktOperationFindFirstFromIndex(SCAN), data(), "#", 0L);
        assertEquals(SktScanErrors.ESKT_NOTFOUND, missing.run(result));
        // The inner find's not-found code becomes the outer result, instead of a truncation at
        // some default index.
        assertEquals(SktScanErrors.ESKT_NOTFOUND, op(new SktOperationTruncateAfterIndex(SCAN), data(), missing).run(result));
        // A start of 8 plus a length of 3 runs past the 10 characters; in the next line, index 10
        // is one past the last.
        assertEquals(SktScanErrors.ESKT_INVALIDPARAMETER, op(new SktOperationSubstring(SCAN), data(), 8L, 3L).run(result));
        assertEquals(SktScanErrors.ESKT_INVALIDPARAMETER, op(new SktOperationTruncateBeforeIndex(SCAN), data(), 10L).run(result));
        // The two character sets differ in length (2 and 1); in the next line, an empty search
        // text is refused.
        assertEquals(SktScanErrors.ESKT_INVALIDPARAMETER, op(new SktOperationSubstitute(SCAN), data(), "AB", "C").run(result));
        assertEquals(SktScanErrors.ESKT_INVALIDPARAMETER, op(new SktOperationReplace(SCAN), data(), "", "C").run(result));
        assertEquals(-18, op(new SktOperationMakeLowerCase(SCAN), data()).run(null));

        // Built by hand, because op() asserts that the check passes; here the start index is the
        // String "3" instead of a Long.
        SktOperation wrongType = new SktOperationSubstring(SCAN);
        wrongType.addParameter(data());
        wrongType.addParameter(new SktOperation.Constant("3"));
        wrongType.addParameter(new SktOperation.Constant(4L));
        assertFalse(wrongType.checkIfParametersAreCorrect());
        SktOperation tooFew = new SktOperationMakeUpperCase(SCAN);
        assertFalse(tooFew.checkIfParametersAreCorrect());
    }
}
