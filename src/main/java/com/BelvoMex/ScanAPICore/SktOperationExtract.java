/*
 * Takes a string and two numbers, start and end, and returns the characters between them with both
 * ends included.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** Extract(string, start, end): the characters from index start to index end, both included. */
class SktOperationExtract extends SktOperation
{

    public SktOperationExtract(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "snn", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String s = p[0].getResultString();
        long start = p[1].getResultNumber(), end = p[2].getResultNumber();
        // Because end is included, the substring ends at end + 1: Extract("ABCDE", 1, 3) gives
        // "BCD". An end before start or past the last character fails.
        if (start < 0 || end < start || end >= s.length())
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        return writeResult(result, s.substring((int) start, (int) end + 1));
    }
}
