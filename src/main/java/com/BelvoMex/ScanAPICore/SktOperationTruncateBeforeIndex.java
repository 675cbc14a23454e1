/*
 * Keeps the first string from the character at the numeric index to the end, and drops the
 * characters before it.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** TruncateBeforeIndex(string, index): the string from the character at index on. */
class SktOperationTruncateBeforeIndex extends SktOperation
{

    public SktOperationTruncateBeforeIndex(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "sn", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String s = p[0].getResultString();
        long index = p[1].getResultNumber();
        // The index must be inside the string, so the result is never empty.
        if (!isIndex(s, index))
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        // ("ABCDE", 1) gives "BCDE"; index 0 gives back the whole string.
        return writeResult(result, s.substring((int) index));
    }
}
