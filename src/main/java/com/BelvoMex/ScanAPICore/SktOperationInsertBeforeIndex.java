/*
 * Returns a new string in which the text parameter comes just before the character at the numeric
 * index of the first string.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** InsertBeforeIndex(string, index, text): text inserted before the character at index. */
class SktOperationInsertBeforeIndex extends SktOperation
{

    public SktOperationInsertBeforeIndex(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "sns", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String s = p[0].getResultString();
        long index = p[1].getResultNumber();
        // Because the index must be below the length, this can't append at the end;
        // InsertAfterIndex does that.
        if (!isIndex(s, index))
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        // ("AB", 0, "x") gives "xAB".
        return writeResult(result, s.substring(0, (int) index) + p[2].getResultString() + s.substring((int) index));
    }
}
