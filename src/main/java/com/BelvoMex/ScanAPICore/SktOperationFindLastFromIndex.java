/*
 * Searches backward through the first string parameter for the second, starting from a numeric
 * index, and returns the match position as a number.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** FindLastFromIndex(string, search, index): the index of the last search at or before index. */
class SktOperationFindLastFromIndex extends SktOperation
{

    public SktOperationFindLastFromIndex(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "ssn", RESULT_NUMBER);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String s = p[0].getResultString();
        long index = p[2].getResultNumber();
        // The index has to fall inside the string, so an empty string always fails here.
        if (!isIndex(s, index))
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        // This finds the last match that starts at or before index: "a-b-c" with "-" from index 4
        // gives 3. When there is no match, ESKT_NOTFOUND is returned and nothing is written.
        int found = s.lastIndexOf(p[1].getResultString(), (int) index);
        return found < 0 ? SktScanErrors.ESKT_NOTFOUND : writeResult(result, Long.valueOf(found));
    }
}
