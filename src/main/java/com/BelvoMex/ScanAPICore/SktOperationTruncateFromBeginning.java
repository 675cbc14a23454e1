/*
 * Removes a number of characters from the front of the first string.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** TruncateFromBeginning(string, count): the string less its first count characters. */
class SktOperationTruncateFromBeginning extends SktOperation
{

    public SktOperationTruncateFromBeginning(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "sn", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String s = p[0].getResultString();
        long count = p[1].getResultNumber();
        // count may equal the length, which gives an empty string, and a negative count or one
        // that is too large fails.
        if (count < 0 || count > s.length())
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        // ("ABCDE", 2) gives "CDE".
        return writeResult(result, s.substring((int) count));
    }
}
