/*
 * Turns one numeric parameter into a one-character string, so the result can be used wherever an
 * operation expects a string parameter.
 */
package com.BelvoMex.ScanAPICore;

import com.BelvoMex.ScanAPI.SktScanErrors;

/** EscapeCharacter(code): the one character with that code, e.g. 13 for a carriage return. */
class SktOperationEscapeCharacter extends SktOperation
{

    public SktOperationEscapeCharacter(SktDataEditingProfile dataEditingProfile)
    {
        super(dataEditingProfile, "n", RESULT_STRING);
    }

    @Override
    protected long edit(SktOperationResult[] p, SktOperationResult[] result)
    {
        long code = p[0].getResultNumber();
        // The code must fit in a char before the cast, since a cast would wrap it: 65536 would
        // become character 0.
        if (code < 0 || code > Character.MAX_VALUE)
            return SktScanErrors.ESKT_INVALIDPARAMETER;
        return writeResult(result, String.valueOf((char) code));
    }
}
