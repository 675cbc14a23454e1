/*
 * Keeps the first string up to and including the character at the numeric index, and drops
 * everything after it.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** TruncateAfterIndex(string, index): the string up to the character at index, which stays. */
class SktOperationTruncateAfterIndex extends SktOperation
{

    public SktOperationTruncateAfterIndex(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "sn", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String s = p[0].getResultString();
        long index = p[1].getResultNumber();
        // The index must point at an existing character, so an empty string always fails.
        if (!isIndex(s, index))
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        // ("ABCDE", 1) gives "AB"; using the last index gives back the whole string.
        return writeResult(result, s.substring(0, (int) index + 1));
    }
}
