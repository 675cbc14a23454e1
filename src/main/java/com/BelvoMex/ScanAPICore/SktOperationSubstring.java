/*
 * Takes a start index and a length and returns that many characters of the string from the start
 * on.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** Substring(string, index, length): the length characters from index on. */
class SktOperationSubstring extends SktOperation
{

    public SktOperationSubstring(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "snn", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        String s = p[0].getResultString();
        long index = p[1].getResultNumber(), length = p[2].getResultNumber();
        // The sum stays in long and may equal the length: Substring("ABCDE", 3, 2) gives "DE", and
        // a length of 0 gives an empty string.
        if (index < 0 || length < 0 || index + length > s.length())
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        return writeResult(result, s.substring((int) index, (int) (index + length)));
    }
}
