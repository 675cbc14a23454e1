/*
 * Replaces each occurrence of the second string parameter inside the first with the third.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** Replace(string, old, new): each occurrence of old replaced by new. */
class SktOperationReplace extends SktOperation
{

    public SktOperationReplace(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "sss", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        // An empty search string is rejected, because String.replace with an empty target would
        // put the new text between every pair of characters.
        if (p[1].getResultString().length() == 0)
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        return writeResult(result, p[0].getResultString().replace(p[1].getResultString(), p[2].getResultString()));
    }
}
