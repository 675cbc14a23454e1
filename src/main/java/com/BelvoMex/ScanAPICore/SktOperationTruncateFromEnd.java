/*
 * Removes a number of characters from the end of the first string.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** TruncateFromEnd(string, count): the string less its last count characters. */
class SktOperationTruncateFromEnd extends SktOperation
{

    public SktOperationTruncateFromEnd(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "sn", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String s = p[0].getResultString();
        long count = p[1].getResultNumber();
        // A count from 0 up to the length is accepted, and a count equal to the length gives an
        // empty string.
        if (count < 0 || count > s.length())
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        // ("ABCDE", 2) gives "ABC".
        return writeResult(result, s.substring(0, s.length() - (int) count));
    }
}
